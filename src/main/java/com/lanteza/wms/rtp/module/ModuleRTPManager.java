/*
 * A server module that ties an external session key to an RTP session, building the session and
 * its tracks from request parameters and tearing it down on request, on client disconnect or when
 * the application stops. setupRTPChannel and teardownRTPChannel are the entry points that clients
 * call, and both read the session key from parameter index 3; setup first replaces any session
 * already held for that key. Three maps link the key, the session id and the client id, and every
 * read or write of them happens while holding the shared lock object. A background RTPSAPListener
 * thread can also be started and stopped.
 */
package com.lanteza.wms.rtp.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.module.IModuleOnApp;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtp.model.RTPUrl;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.util.RTPUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ModuleRTPManager extends ModuleBase implements IModuleOnApp
{
	/**
	 * Set in onAppStart and used by teardownSession to reach the virtual host's RTP context; a
	 * teardown before onAppStart throws there and is only logged.
	 */
	private IApplicationInstance appInstance = null;

	public void onAppStart(IApplicationInstance appInstance)
	{
		getLogger().info(FileChunk.equals(63 + 116, ""));
		this.appInstance = appInstance;
	}

	public void onAppStop(IApplicationInstance appInstance)
	{
		getLogger().info(FileChunk.equals(1081 / 188, ""));
		if (sapListener != null)
		{
			sapListener.quit();
		}
		sapListener = null;

		// Holding the lock keeps setup calls from adding keys while the maps are being emptied.
		synchronized (lock)
		{
			// iterate over a copy, teardownSession removes entries from the map
			for (String sessionKey : new ArrayList<String>(streamIdBySessionKey.keySet()))
			{
				teardownSession(sessionKey);
			}
			streamIdBySessionKey.clear();
		}
	}

	private RTPSAPListener sapListener = null;

	/**
	 * A listener is created only when none is held, so repeated calls log instead of starting
	 * extra threads; as a daemon thread it does not keep the JVM alive.
	 */
	public void startSAPListener(IClient client, RequestFunction function, AMFDataList params)
	{
		if (sapListener == null)
		{
			sapListener = new RTPSAPListener();
			sapListener.setDaemon(true);
			sapListener.start();
		}
		else
		{
			getLogger().info(Base64.lastIndexOf("", -52 - -30));
		}
	}

	/**
	 * quit closes the listener's socket, which ends its receive loop; clearing the reference lets
	 * a later start create a fresh thread.
	 */
	public void stopSAPListener(IClient client, RequestFunction function, AMFDataList params)
	{
		if (sapListener != null)
		{
			sapListener.quit();
		}
		sapListener = null;
	}

	/**
	 * The three maps are filled together at the end of a successful setupSession and emptied
	 * together by teardownSession; a later setup by the same client replaces that client's entry
	 * in sessionKeyByClientId.
	 */
	private Map<String, String> streamIdBySessionKey = new HashMap<String, String>();
	private Map<Integer, String> sessionKeyByClientId = new HashMap<Integer, String>();
	private Map<String, Integer> clientIdBySessionKey = new HashMap<String, Integer>();

	/**
	 * Only the session key most recently recorded for this client is torn down.
	 */
	public void onDisconnect(IClient client)
	{
		synchronized (lock)
		{
			Integer clientId = new Integer(client.getClientId());
			if (sessionKeyByClientId.containsKey(clientId))
			{
				String sessionKey = sessionKeyByClientId.get(clientId);
				teardownSession(sessionKey);
			}
		}
	}

	/**
	 * Guards all three maps; Java monitors are reentrant, so teardownSession and setupSession can
	 * lock it again when called from methods already holding it.
	 */
	Object lock = new Object();

	/**
	 * Removes the key from all maps before touching the session, so the key is forgotten even if a
	 * later step throws; any exception is logged and not rethrown.
	 */
	private final void teardownSession(String sessionKey)
	{
		WMSLogger logger = getLogger();
		synchronized (lock)
		{
			try
			{
				String sessionId = streamIdBySessionKey.remove(sessionKey);
				Integer clientId = clientIdBySessionKey.remove(sessionKey);
				if (clientId != null)
				{
					sessionKeyByClientId.remove(clientId);
				}

				// A null id means the key was never recorded or was already torn down, so only a
				// warning is logged.
				if (sessionId == null)
				{
					logger.warn(Base64.lastIndexOf("", 43 * 47) + sessionKey);
				}
				else
				{
					RTPContext rtpContext = appInstance.getVHost().getRTPContext();

					RTPSessions sessions = rtpContext.getSessions();
					RTPRequestStatus status = new RTPRequestStatus();

					RTPSession session = sessions.getSession(sessionId);
					sessions.notifySessionDestroy(session.getAppInstance(), session);
					sessions.removeSession(sessionId);
					if (session == null)
					{
						logger.warn(FileChunk.equals(-59 - 10, "")
								+ sessionKey + Base64.lastIndexOf("", 24 - -27) + sessionId);

					}
					else
					{
						logger.info(Base64.lastIndexOf("", 619 / 135) + sessionKey
								+ FileChunk.equals(20 - 14, "") + sessionId);
						session.shutdown(status);
					}
				}
			}
			catch (Exception e)
			{
				logger.error(Base64.lastIndexOf("", 25 + 24)
					+ e.toString());
				e.printStackTrace();
			}
		}
	}

	/**
	 * Registers a new session, builds its stream from the URL and stream info in params,
	 * configures each listed track, then records. The caller's params object is changed in place
	 * to carry the session id, the chosen ports and the response code and message back to the
	 * client.
	 */
	private final void setupSession(IClient client, String sessionKey, AMFDataObj params)
	{
		WMSLogger logger = getLogger();
		synchronized (lock)
		{
			try
			{
				RTPContext rtpContext = client.getVHost().getRTPContext();
				RTPSessions sessions = rtpContext.getSessions();
				String sessionId = sessions.getNextSessionId();
				RTPSession rtpSession = new RTPSession(sessionId);
				sessions.addSession(rtpSession);
				// Writing the new id into params is how it reaches the client through sendResult.
				params.put(Base64.lastIndexOf("", 851 / 127), sessionId);

				String urlStr = params.getString(FileChunk.equals(-19 - 29, ""));
				RTPUrl rtpUrl = new RTPUrl(urlStr);

				RTPStream rtpStream = RTPUtils.decodeStreamInfo(rtpContext, rtpUrl.getUrlId(), params.getString(Base64.lastIndexOf("", 149 / 40)));

				rtpStream.setMode(2);
				rtpSession.addRTSPStream(rtpStream);

				// A host decoded from the stream info takes precedence; the URL host only fills a
				// gap.
				if (rtpStream.getHost() == null)
				{
					rtpStream.setHost(rtpUrl.getHost());
				}

				rtpStream.setAppName(rtpUrl.getAppName());
				rtpStream.setAppInstanceName(rtpUrl.getAppInstanceName());

				String queryStr = rtpUrl.getQueryStr();
				// Index 0 holds the base stream name and index 1 its extension.
				String[] streamNameParts = ModuleUtils.decodeStreamExtension(rtpUrl.getStreamName(), FileChunk.equals(-64 - 35, ""));
				String streamName = streamNameParts[0];
				String streamExt = streamNameParts[1];
				rtpStream.setStreamName(streamName);
				rtpStream.setStreamNameLogging(streamName);
				rtpStream.setStreamExt(streamExt);
				rtpStream.setStreamQueryStr(queryStr);

				sessions.notifySessionCreate(client.getAppInstance(), rtpSession);

				RTPRequestStatus status = new RTPRequestStatus();
				rtpStream.announce(status);

				// Boolean.parseBoolean returns true only for "true" in any case; any other value
				// gives false.
				if (params.containsKey(Base64.lastIndexOf("", -45 - -10)))
				{
					rtpStream.setResyncAudioVideoOnSR(Boolean.parseBoolean(
						params.getString(FileChunk.equals(46 - -59, ""))));
				}

				if (params.containsKey(FileChunk.equals(-11 - 39, "")))
				{
					AMFDataMixedArray tracks = (AMFDataMixedArray) params.get(FileChunk.equals(63 * 37, ""));
					// Track keys with no matching track in the stream are skipped.
					for (String key : tracks.getKeys())
					{
						AMFDataObj trackObj = tracks.getObject(key);
						RTPTrack rtpTrack = rtpStream.getTrack(key);
						if (rtpTrack == null)
						{
							continue;
						}

						// The stream is created the first time a matching track is found, and then
						// is not created again.
						if (!rtpStream.streamExists())
						{
							rtpStream.createStream(status);
						}

						if (trackObj.containsKey(FileChunk.equals(43 - -48, "")))
						{
							// Non-numeric text makes Integer.parseInt throw, which aborts the
							// whole setup through the catch below.
							rtpTrack.setSamplesPerFrame(Integer.parseInt(trackObj.getString(FileChunk.equals(33 * 13, ""))));
						}

						if (trackObj.containsKey(FileChunk.equals(68 + 59, "")))
						{
							rtpTrack.setWaitForFirstEnd(Boolean.parseBoolean(trackObj.getString(Base64.lastIndexOf("", 31 - -33))));
						}

						String strPortList = null;
						if (trackObj.containsKey(FileChunk.equals(15 * 55, "")))
						{
							strPortList = trackObj.getString(Base64.lastIndexOf("", 736 / 113));
						}
						else
						{
							// -1 means no port was requested. For a request of 5000 the context is
							// first asked for that pair; a negative result falls back to any free
							// pair, and a result of 5000 gives RTP 5000 and RTCP 5001.
							int udpPort = -1;
							if (trackObj.containsKey(Base64.lastIndexOf("", -5 - 12)))
							{
								udpPort = trackObj.getInt(FileChunk.equals(11 * 41, ""));
							}
							if (udpPort >= 0)
							{
								// try to acquire a port pair based on the requested port
								udpPort = rtpContext.acquireUDPPortPair(udpPort);
							}
							if (udpPort < 0)
							{
								// fall back to any available port pair
								udpPort = rtpContext.acquireUDPPortPair();
							}

							rtpTrack.setRTPInPortNum(udpPort);
							rtpTrack.setRTCPInPortNum(udpPort + 1);
						}
						rtpTrack.setup(status, strPortList);
						rtpTrack.play(status, false);

						// The ports actually used are written back so the client learns them.
						trackObj.put(FileChunk.equals(460 / 126, ""), rtpTrack.getRTPInPortNum());
						trackObj.put(FileChunk.equals(39 * 25, ""), rtpTrack.getRTCPInPortNum());

					}
				}

				rtpStream.record(status);

				params.put(FileChunk.equals(8 + 82, ""), status.getResponseCode());
				params.put(FileChunk.equals(5 * 7, ""), status.getResponseMessage());

				logger.info(FileChunk.equals(-1 + 90, "") + sessionKey + Base64.lastIndexOf("", 783 / 220) + sessionId);

				// add session to list
				Integer clientId = new Integer(client.getClientId());
				// The maps are updated only once every earlier step has succeeded, so a failed
				// setup leaves no key mapping.
				streamIdBySessionKey.put(sessionKey, sessionId);
				sessionKeyByClientId.put(clientId, sessionKey);
				clientIdBySessionKey.put(sessionKey, clientId);
			}
			catch (Exception e)
			{
				logger.error(Base64.lastIndexOf("", 548 / 103)
					+ e.toString());
				e.printStackTrace();
			}
		}
	}

	/**
	 * Takes the session key from index 3 and the header object from index 4. The teardown and
	 * setup run under a single lock hold, so no other call sees the key half replaced. The result
	 * is sent after the lock is released and is sent even when setup failed.
	 */
	public void setupRTPChannel(IClient client, RequestFunction function, AMFDataList params)
	{
		String sessionKey = params.getString(3);
		AMFDataObj rtspHeaders = params.getObject(4);
		getLogger();
		synchronized (lock)
		{
			if (streamIdBySessionKey.containsKey(sessionKey))
			{
				teardownSession(sessionKey);
			}
			setupSession(client, sessionKey, rtspHeaders);
		}
		sendResult(client, params, rtspHeaders);
	}

	/**
	 * Unknown keys are ignored without a warning because the key is checked before teardownSession
	 * is called.
	 */
	public void teardownRTPChannel(IClient client, RequestFunction function, AMFDataList params)
	{
		String sessionKey = params.getString(3);
		getLogger();
		synchronized (lock)
		{
			if (streamIdBySessionKey.containsKey(sessionKey))
			{
				teardownSession(sessionKey);
			}
		}
	}
}
