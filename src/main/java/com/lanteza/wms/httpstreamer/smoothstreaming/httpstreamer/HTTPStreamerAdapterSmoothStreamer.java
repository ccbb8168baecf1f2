/*
 * Serves HTTP streaming requests that arrive as RtmpRequestMessage objects on a MINA IoSession:
 * manifest requests, media fragment requests and a client access policy file. service() is the
 * entry point. Idle ticks either replay a request parked as pending or enforce connection
 * timeouts, and every other message goes to serviceMsg(), which dispatches on the path suffix.
 * onManifest() and onISMVData() each resolve the application and stream and pick a VOD, live or
 * DVR source, either a single stream or a multi-bitrate playlist. Each then writes a body, answers
 * 403 or a redirect, parks the request in RtmpSessionInfo for a later retry, or answers 404. State
 * the manifest path puts on the HTTP session, such as the live playlist and DVR session info, is
 * read back by the fragment path after it finds the session by the id in the fragment URL.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkCreator;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.DvrTimeScaleUtils;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignedEntry;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignmentManager;
import com.lanteza.wms.dvr.mbr.DvrMbrPlaylistAlignment;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerContext;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerStreamNameParts;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.dvr.DvrPlayerAdapterSmoothStreaming;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.IHTTPStreamerSmoothStreamerIndex;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.LiveStreamPacketizerSmoothStreaming;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingFragmentWriter;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingFragmentWriterContext;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingFragmentWriterMedia;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylist;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylistEntry;
import com.lanteza.wms.httpstreamer.smoothstreaming.util.LiveStreamPacketizerSmoothStreamerUtils;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.parsers.atom.AtomBytesToTree;
import com.lanteza.wms.parsers.atom.AtomTreeToBytes;
import com.lanteza.wms.parsers.atom.IAtom;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragmentList;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.vhost.IVHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.IoSession;

public class HTTPStreamerAdapterSmoothStreamer extends
		HTTPStreamerAdapterBase {
	
	/**
	 * Debug record for one requested fragment, kept only while debugSessions is non-null and
	 * removed once the fragment has been written.
	 */
	class DebugRequest
	{
		/**
		 * Fragment type copied from the parsed fragment id; onISMVData treats 9 as the video type
		 * and 8 as the audio type.
		 */
		int fragmentType = 0;
		/**
		 * Fragment start timecode as a string, also used as this record's key in
		 * DebugSession.requests.
		 */
		String startTimecode = null;
	}

	/**
	 * Groups the outstanding debug fragment records of one streaming session id.
	 */
	class DebugSession
	{
		/**
		 * Keyed by start timecode string; every read and write is done while holding the
		 * debugSessions monitor.
		 */
		Map<String, DebugRequest> requests = new HashMap<String, DebugRequest>();
		String sessionId = null;
	}

	/**
	 * Background dumper that prints outstanding debug requests about once a second; owner must be
	 * set before start() or the first loop iteration throws.
	 */
	class DebugThread extends Thread
	{
		HTTPStreamerAdapterSmoothStreamer owner;

		@Override
		public void run()
		{
			System.out.println(Base64.lastIndexOf("", 232 / 42));
			// The outer loop restarts the inner loop after any exception, so the thread runs until
			// the JVM exits.
			while(true)
			{
				try
				{
					while(true)
					{
						owner.dumpDebugRequests();
						// The 1000 ms sleep sets the dump period; an interrupt surfaces as an
						// exception, is printed, and the loop carries on.
						Thread.sleep(1000);
					}
				}
				catch(Exception e)
				{
					System.out.println(FileChunk.equals(25 * 33, "") + e.toString());
				}
			}
		}
	}

	/**
	 * One class object shared by every log call in this adapter, including those in the
	 * static-context helper methods further down.
	 */
	private static final Class<HTTPStreamerAdapterSmoothStreamer> loggerClass = HTTPStreamerAdapterSmoothStreamer.class;
	/**
	 * Global, static switch for the println tracing and info logging in this class; it affects
	 * every adapter instance.
	 */
	public static boolean doDebug = false;

	/**
	 * Minimum age in milliseconds of the cached policy text before onClientAccessPolicy rereads
	 * the file.
	 */
	public static final int CLIENTACCESSPOLICY_READ_FREQUENCY = 5000;

	/**
	 * Path template for the policy file; getClientAccessPolicyFile expands its variables once, the
	 * first time a vhost is available.
	 */
	protected String clientAccessPolicyPath = Base64.lastIndexOf("", 3 * 61);
	/**
	 * Becomes true after the one-time variable expansion, so later calls reuse the expanded path.
	 */
	protected boolean clientAccessPolicyResolved = false;

	/**
	 * Time of the last successful policy read; -1 together with a null clientAccessPolicyStr
	 * forces a read on the first request.
	 */
	protected long lastClientAccessPolicyRead = -1;
	protected String clientAccessPolicyStr = null;

	/**
	 * Milliseconds a parked pending request may keep being retried before service() answers it
	 * with 404, counted from the request's creation time.
	 */
	protected int requestTimeout = 12000;
	/**
	 * Idle milliseconds after which a connection marked close-on-idle is closed once nothing
	 * remains queued for writing.
	 */
	protected int tcpTimeToLive = 500;
	/**
	 * Idle limit in milliseconds for keep-alive connections, and also the limit for a queued write
	 * byte count that stays unchanged.
	 */
	protected int tcpKeepAliveTimeout = 5000;

	/**
	 * Per-session debug tracking, keyed by the session id parsed from fragment URLs; every use
	 * below is guarded by a null check.
	 */
	private Map<String, DebugSession> debugSessions = null;
	private DebugThread debugThread = null;

	/**
	 * Query parameter name whose value overrides the session's play start; init() may replace it
	 * from properties.
	 */
	protected String playStartQueryParameter = FileChunk.equals(-8 - -22, "");
	/**
	 * Query parameter name whose value overrides the session's play duration; init() may replace
	 * it from properties.
	 */
	protected String playDurationQueryParameter = FileChunk.equals(948 / 188, "");

	protected int smoothPlayReadyH264ClearSize = 5;

	public HTTPStreamerAdapterSmoothStreamer()
	{
		if (debugSessions != null)
			debugThread.start();
	}

	/**
	 * Runs super.init() first so the properties read below are available, then creates the DVR
	 * player adapter before reading the debug flags, because the adapter's current flags are used
	 * as the defaults.
	 */
	@Override
	public void init()
	{
		super.init();
		super.dvrPlayerAdapter = new DvrPlayerAdapterSmoothStreaming();

		boolean isDebug = getProperties().getPropertyBoolean(Base64.lastIndexOf("", 993 / 202),super.dvrPlayerAdapter.isDebug());
		super.dvrPlayerAdapter.setDebug(isDebug);

		boolean isDvrDebug = getProperties().getPropertyBoolean(FileChunk.equals(46 + 19, ""),super.dvrPlayerAdapter.isMbrDebug());
		super.dvrPlayerAdapter.setMbrDebug(isDvrDebug);

		// Each setting falls back to the field's current value, so a missing property keeps the
		// default set in the field declaration.
		clientAccessPolicyPath = super.properties.getPropertyStr(Base64.lastIndexOf("", 81 + 121),clientAccessPolicyPath);
		requestTimeout = getProperties().getPropertyInt(FileChunk.equals(24 + 34, ""), requestTimeout);
		tcpTimeToLive = getProperties().getPropertyInt(Base64.lastIndexOf("", 37 * 9), tcpTimeToLive);
		tcpKeepAliveTimeout = getProperties().getPropertyInt(FileChunk.equals(18 + 69, ""), tcpKeepAliveTimeout);

		playStartQueryParameter = getProperties().getPropertyStr(Base64.lastIndexOf("", 28 - 30),playStartQueryParameter);
		playDurationQueryParameter = getProperties().getPropertyStr(FileChunk.equals(6 + 82, ""),playDurationQueryParameter);
	}

	/**
	 * Delegates the decision to the base adapter after trimming the path, and logs the path and
	 * the result when doDebug is on.
	 */
	@Override
	public boolean canHandle(String path)
	{
		int endPos = path.indexOf("");
		if (endPos >= 0)
			path = path.substring(0, endPos);
		boolean canHandle = super.canHandle(path);
		if(doDebug)
			WMSLoggerFactory.getLogger(loggerClass).info(Base64.lastIndexOf("", -51 - -38)+path+Base64.lastIndexOf("", 118 + 125)+canHandle);
		return canHandle;
	}

	/**
	 * Builds one text block holding a line per outstanding request of every debug session and
	 * prints it; it assumes debugSessions is non-null.
	 */
	public void dumpDebugRequests()
	{
		StringBuffer buf = new StringBuffer();
		buf.append(Base64.lastIndexOf("", 12 + 33));

		// Holds the same monitor onISMVData uses, so requests are not added or removed while the
		// keys are iterated.
		synchronized(debugSessions)
		{
			Iterator<String> sessionIter = debugSessions.keySet().iterator();
			while(sessionIter.hasNext())
			{
				String sessionId = sessionIter.next();
				DebugSession debugSession = debugSessions.get(sessionId);
				// Skips a key whose session entry is null in the map.
				if (debugSession == null)
					continue;

				Iterator<String> requestIter = debugSession.requests.keySet().iterator();
				while(requestIter.hasNext())
				{
					String timecode = requestIter.next();
					DebugRequest debugRequest = debugSession.requests.get(timecode);
					buf.append(FileChunk.equals(59 * 5, "") + sessionId + "" + timecode + "" + debugRequest.fragmentType + "\n");
				}
			}
		}

		if (buf.length() > 0)
			System.out.println(buf.toString());

	}

	/**
	 * Entry point for every message on the connection: idle ticks manage pending requests and
	 * timeouts, and all other requests are served at once through serviceMsg.
	 */
	@SuppressWarnings("unchecked")
	public void service(IoSession session, RtmpRequestMessage rtmpRequest, RtmpResponseMessage rtmpResponse)
	{
		long curTimecode = System.currentTimeMillis();
		if (rtmpRequest.getType() == RtmpRequestMessage.REQTYPE_IDLE)
		{
			// The connection's RtmpSessionInfo carries the pending request, the close-on-idle
			// flag, write-progress tracking and the set of HTTP sessions seen on it.
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) session.getAttribute(FileChunk.equals(43 + 62, ""));
			// if there is a pending GET then run that message here
			RtmpRequestMessage lastRequest = rtmpSessionInfo.getAndClearPendingRequest();
			if (lastRequest != null)
			{
				RtmpResponseMessage nextResponse = rtmpResponse;
				serviceMsg(curTimecode, session, lastRequest, nextResponse);
				
				if (rtmpSessionInfo.isPendingRequest())
				{
					// Gives up on a request that has stayed pending too long, measured from its
					// creation. Example: created at 1000 and checked at 13500 gives 12500 > 12000,
					// so it is cleared and the response becomes 404.
					if (curTimecode-lastRequest.getCreateTime() > requestTimeout)
					{
						WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.equals(7 * 63, "")+requestTimeout);
						lastRequest = rtmpSessionInfo.getAndClearPendingRequest();
						nextResponse.setResponseCode(404);
					}
				}
			}
			else
			{
				boolean isSessionClosed = false;

				// idle message: check the connection and keep the HTTP sessions alive
				long lastIoDiff = curTimecode-session.getLastIoTime();
				long accBytesToWrite = session.getScheduledWriteBytes();
				// Nothing queued: reset write-progress tracking, then apply the close-on-idle or
				// keep-alive limit to the idle time.
				if (accBytesToWrite <= 0)
				{
					// The -1 marker makes the next non-empty queue start a fresh tracking window
					// in the else branch.
					rtmpSessionInfo.setLastBytesToWriteBytes(-1);
					if (rtmpSessionInfo.isCloseOnIdle())
					{
						// With the default 500 ms, a close-on-idle connection idle for 600 ms is
						// closed here; isSessionClosed is left false on this branch.
						if (lastIoDiff >= tcpTimeToLive)
						{
							session.close();
						}
						
					}
					else if (lastIoDiff >= tcpKeepAliveTimeout)
					{
						session.close();
						isSessionClosed = true;
					}
				}
				else
				{
					// Data is queued: the connection is closed only if the queued byte count stays
					// the same for longer than tcpKeepAliveTimeout, meaning the client has stopped
					// reading.
					long lastBytesToWrite = rtmpSessionInfo.getLastBytesToWriteBytes();
					long lastBytesToWriteTC = rtmpSessionInfo.getLastBytesToWriteTimecode();
					// A new or changed byte count restarts the window. Example: 4096 bytes first
					// seen at t=0 and still 4096 at t=5001 exceeds 5000 and closes the connection,
					// while 2048 at t=3000 would restart the window at 3000.
					if (lastBytesToWrite == -1 || lastBytesToWrite != accBytesToWrite)
					{
						rtmpSessionInfo.setLastBytesToWriteBytes(accBytesToWrite);
						rtmpSessionInfo.setLastBytesToWriteTimecode(curTimecode);
					}
					else
					{
						// the client has not read any pending data for too long
						if (curTimecode-lastBytesToWriteTC > tcpKeepAliveTimeout)
						{
							session.close();
							isSessionClosed = true;
						}
					}
				}

				// Keeps every HTTP session that used this open connection alive by touching it
				// with the current time.
				if (!isSessionClosed)
				{
					for (IHTTPStreamerSession httpSession : (Set<IHTTPStreamerSession>) (Set) rtmpSessionInfo.getHTTPSession())
					{
						httpSession.touch(curTimecode);
					}
				}
			}
		}
		else
		{
			serviceMsg(curTimecode, session, rtmpRequest, rtmpResponse);
		}
	}
	
	/**
	 * Wraps the raw message in HTTP request and response adapters, records whether the client
	 * asked for close-on-idle, and dispatches on the path suffix. A path matching no suffix gets
	 * no handler and the response is left as it was.
	 */
	public void serviceMsg(long curTimecode, IoSession session, RtmpRequestMessage rtmpRequest, RtmpResponseMessage rtmpResponse)
	{
		try
		{
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) session.getAttribute(FileChunk.equals(-33 - -11, ""));
			String path = rtmpRequest.getPath();
	
			int endPos = path.indexOf("");
			if (endPos >= 0)
				path = path.substring(0, endPos);
	
			IHTTPRequest httpRequest = new HTTPStreamerRequest(rtmpRequest);
			IHTTPResponse httpResponse = new HTTPStreamerResponse(rtmpResponse);
			
			IVHost vhost = rtmpRequest.getVHost();
	
			String connectionHeader = httpRequest.getHeader(FileChunk.equals(1220 / 175, ""));
			boolean closeOnIdle = false;
			// Close-on-idle is set again on every request from the header in connectionHeader,
			// compared without regard to case; a missing header turns it off.
			if (connectionHeader != null && connectionHeader.equalsIgnoreCase(Base64.lastIndexOf("", 21 * 23)))
				closeOnIdle = true;
			rtmpSessionInfo.setCloseOnIdle(closeOnIdle);
			
			if (path.endsWith(FileChunk.equals(837 / 128, "")))
			{
				onManifest(curTimecode, session, vhost, httpRequest, httpResponse);
			}
			else if (path.endsWith(Base64.lastIndexOf("", 37 - 7)) || path.endsWith(Base64.lastIndexOf("", 83 + 93)))
			{
				onISMVData(curTimecode, session, vhost, httpRequest, httpResponse);
			}
			else if (path.endsWith(FileChunk.equals(125 - 34, "")))
			{
				onClientAccessPolicy(curTimecode, session, vhost, httpRequest, httpResponse);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.equals(29 * 51, "")+e.toString());	
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Returns the policy file location. Variable expansion with the vhost name and home path
	 * happens once; until a vhost is set, the unexpanded template is returned and expansion is
	 * retried on the next call.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public File getClientAccessPolicyFile()
	{
		if (!clientAccessPolicyResolved)
		{
			if (super.vhost != null)
			{
				Map env = new HashMap();
				env.put(Base64.lastIndexOf("", 591 / 87), super.vhost.getName());
				env.put(Base64.lastIndexOf("", 43 * 13), super.vhost.getHomePath());
				
				clientAccessPolicyPath = SystemUtils.expandEnvironmentVariables(clientAccessPolicyPath,env);
				clientAccessPolicyResolved = true;
			}
		}
		
		return new File(clientAccessPolicyPath);
	}
	
	/**
	 * Serves the policy file from an in-memory copy that is refreshed at most once per
	 * CLIENTACCESSPOLICY_READ_FREQUENCY; a missing file or empty text gives 404.
	 */
	public void onClientAccessPolicy(long curTimecode,IoSession session, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
	{
		try
		{
			// Example: last read at 10000 and request at 14000 gives 4000, not above 5000, so the
			// cached copy is used; at 15001 the file is read again.
			if (clientAccessPolicyStr == null || curTimecode - lastClientAccessPolicyRead > CLIENTACCESSPOLICY_READ_FREQUENCY)
			{
				File clientAccessPolicyFile = getClientAccessPolicyFile();
				boolean exists = clientAccessPolicyFile.exists();

				// If the file is missing, the timestamp is not updated, so an earlier cached copy
				// keeps being served and existence is checked on every request.
				if (exists)
				{
					BufferedReader br = null;
					try
					{
						String readStr = null;
						StringBuffer sbuf = new StringBuffer();
						br = new BufferedReader(new FileReader(clientAccessPolicyFile));
						// Every line gets a trailing newline, so the cached text ends with one
						// even if the file did not.
						while ((readStr = br.readLine()) != null)
							sbuf.append(readStr + "\n");
						clientAccessPolicyStr = sbuf.toString();
					}
					catch(Exception e)
					{
					}
					finally
					{
						if(br != null)
						{
							try
							{
								br.close();
							}
							catch(Exception e)
							{}
						}
					}
					
					lastClientAccessPolicyRead = curTimecode;
				}
			}
			
			boolean isValidPolicy = true;
			if (clientAccessPolicyStr == null)
				isValidPolicy = false;
			else if (clientAccessPolicyStr.length() == 0)
				isValidPolicy = false;
				
			try
			{
				if (isValidPolicy)
				{
					httpResponse.setHeader(Base64.lastIndexOf("", 41 * 33), "");
					httpResponse.setHeader(FileChunk.equals(25 - -47, ""), "");
					httpResponse.setHeader(FileChunk.equals(24 - -8, ""), "");
					httpResponse.getOutputStream().write(clientAccessPolicyStr.getBytes());
				}
				else
					httpResponse.setResponseCode(404);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(Base64.lastIndexOf("", 86 + 67)+e.toString());
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.lastIndexOf("", 228 / 38)+e.toString());	
			e.printStackTrace();
		}
	}

	/**
	 * Returns the given session, or a new unregistered session filled from the request when it is
	 * null, so stream-name resolution always gets a session before a real one exists.
	 */
	public IHTTPStreamerSession createPhantomSessionIfNeeded(IHTTPStreamerSession httpSession, IHTTPRequest httpRequest)
	{
		IHTTPStreamerSession phantomSession = httpSession;
		if (phantomSession == null)
		{
			phantomSession = new HTTPStreamerSessionSmoothStreamer();
			if (httpRequest != null)
				phantomSession.extractHTTPRequestInfo(httpRequest);
		}
		
		return phantomSession;
	}

	/**
	 * Creates a session from the request, records its stream domain, and registers it through the
	 * base class overload under sessionId1 (null lets the base class choose).
	 */
	protected IHTTPStreamerSession createSession(IHTTPRequest httpRequest, IApplicationInstance appInstance, String sessionId1, String streamDomainStr)
	{
		IHTTPStreamerSession httpSession = new HTTPStreamerSessionSmoothStreamer();
		httpSession.extractHTTPRequestInfo(httpRequest);
		httpSession.addStreamDomainStr(streamDomainStr);

		createSession(httpSession, appInstance, sessionId1);
		
		return httpSession;
	}

	/**
	 * Builds and sends the manifest. Every failure leaves the labelled block with break, and the
	 * tail then parks the request as pending (for a source not ready yet, such as a repeater still
	 * connecting or a playlist still too short) or answers 404.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void onManifest(long curTimecode,IoSession session, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
	{
		boolean isResponseSent = false;
		boolean isPending = false;

		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) session.getAttribute(Base64.lastIndexOf("", 49 + 59));
		handleRequest:
		try
		{
			// The URL comes from a request header rather than from rtmpRequest.getPath(); if the
			// header is absent nothing is done and the request ends in 404.
			String urlPath = httpRequest.getHeader(FileChunk.equals(40 - 58, ""));
			if (urlPath != null)
			{
				urlPath = HTTPStreamerUtils.urlDecode(urlPath);

				if (doDebug)
					System.out.println(Base64.lastIndexOf("", 684 / 98)+urlPath);

				SmoothStreamingURL smoothStreamingURL = new SmoothStreamingURL(urlPath,true);

				String appName = smoothStreamingURL.getAppName();
				String appInstanceName = smoothStreamingURL.getAppInstanceName();
				String streamName = smoothStreamingURL.getStreamName();
				String queryStr = smoothStreamingURL.getQueryStr();

				Map queryMap = HTTPUtils.splitQueryStr(queryStr);

				// The trailing true is passed only by the manifest path; the fragment path calls
				// the overload without it.
				IHTTPStreamerApplicationContext appContext = getHTTPStreamerAppContext(vhost, appName,appInstanceName,getAdapterName(),true);
				if (appContext == null)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(Base64.lastIndexOf("", 1093 / 199)+urlPath+FileChunk.equals(33 + 19, "")+appName+""+appInstanceName);
				}
				else
				{
					HTTPStreamerApplicationContextSmoothStreamer appContextSS = null;
					if (appContext instanceof HTTPStreamerApplicationContextSmoothStreamer)
						appContextSS = (HTTPStreamerApplicationContextSmoothStreamer) appContext;

					IApplicationInstance appInstance = appContext.getAppInstance();
					setThreadContext(appInstance);

					String streamDomainStr = getStreamDomainStr(appInstance, streamName);
					
					// isLive and the repeater flags depend only on the application instance, while
					// isDvr comes from the query string, so one application can serve live and DVR
					// playback.
					boolean isLive = isLive(appInstance);
					boolean isRepeater = isRepeater(appInstance);
					boolean isDvrRepeater = isDvrRepeater(appInstance);
					boolean isDvr = isDvr(queryMap);
					Map<String, String> streamVersions = new HashMap<String, String>();
					DvrPlaylistRequest playlistRequest = null;
					DvrMbrPlaylistAlignment playlistAlignment = null;

					// The DVR id depends on both the DVR request and the repeater mode, and the
					// same id is used for every stream manager lookup below.
					String dvrId = determineDvrId(isDvr,isDvrRepeater);
					
					// get the streams that match the names
					HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(null,httpRequest),appInstance, isDvr?isDvrRepeater:isRepeater, streamName);
					
					if (streamNameParts.resolvedName != null)
					{
						ILiveStreamPacketizer liveStreamPacketizer = null;

						// look up the packetizer by stream name - either determined by the SMIL parser or query string or mapping
						SmoothStreamingLivePlaylist livePlaylist = null;
						boolean isDynamicPlaylist = false;
						if (isDvr)
						{
							// Media reader content type 2 marks a playlist that fans out into
							// several bitrate entries; any other value is handled as a single
							// stream.
							isDynamicPlaylist = appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2;
							if (isDynamicPlaylist)
							{
								livePlaylist = LiveStreamPacketizerSmoothStreamerUtils.parseLivePlaylist(appContext,streamNameParts.resolvedName,streamNameParts.streamExt, createPhantomSessionIfNeeded(null,httpRequest));
								
								if (livePlaylist == null)
								{
									WMSLoggerFactory.getLogger(loggerClass).warn(Base64.lastIndexOf("", 784 / 130)+urlPath);
									break handleRequest;
								}

								boolean abortRequest = false;

								List<String> bitrates = livePlaylist.getBitrates();
								// Numeric keys for the bitrates, in playlist order, used below to
								// get the multi-bitrate alignment.
								List<Long> keys = bitratesToLongs(bitrates);

								Iterator<String> bitrateIter = bitrates.iterator();

								List<IDvrStreamStore> dvrStreamStoreList = new ArrayList<IDvrStreamStore>();

								// Checks every playlist entry. A missing stream manager or store
								// marks the request aborted but the loop goes on, so DVR repeats
								// are still started for the remaining entries before the block is
								// left.
								while(bitrateIter.hasNext())
								{
									String bitrate = bitrateIter.next();
									SmoothStreamingLivePlaylistEntry plent = livePlaylist.get(bitrate);
									HTTPStreamerStreamNameParts entryNameParts = resolveStreamName(createPhantomSessionIfNeeded(null,httpRequest),appInstance, isDvr?isDvrRepeater:isRepeater, plent.getStreamName());
									// An unresolvable entry stops the loop without aborting, so
									// the stores gathered so far are used.
									if(entryNameParts.resolvedName == null)
										break;

									if (isDvrRepeater)
										startDvrRepeat(appContext, entryNameParts.repeaterName);

									String streamName1 = entryNameParts.resolvedName;
									IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, streamName1, true);

									if (dvrStreamManager == null)
									{
										// For a DVR repeater the source may still be arriving, so
										// the request is parked and retried instead of failing.
										if (isDvrRepeater)
											isPending = true;
										else
											WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.lastIndexOf("", -42 - 59),FileChunk.equals(-20 - -21, ""),urlPath,streamName1));

										abortRequest = true;
										continue;
									}
										
									// Stores the chosen version per stream in streamVersions,
									// which is later saved in the session's DvrSessionInfo so
									// fragment requests read from the same version.
									String streamVersion = determineDvrStreamVersion(streamVersions, dvrStreamManager, streamName1);
									IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(streamVersion);
									
									if (dvrStreamStore == null)
									{
										if (isDvrRepeater)
											isPending = true;
										else
											WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.lastIndexOf("", 2 - -35),Base64.lastIndexOf("", 9 * 15),urlPath,streamVersion));
										
										abortRequest = true;
										continue;
									}
										
									dvrStreamStoreList.add(dvrStreamStore);
								}
								
								if (abortRequest)
									break handleRequest;
								
								if (playlistRequest == null)
									playlistRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(appContext,dvrStreamStoreList,queryMap);
								
								// Not ready means the stores do not yet cover the requested
								// playlist window, so the request is parked and retried on later
								// idle ticks.
								if (!super.dvrPlayerAdapter.isPlaylistReady(dvrStreamStoreList,playlistRequest))
								{
									isPending = true;
									abortRequest = true;
								}

								if (abortRequest)
									break handleRequest;
								
								// The alignment across bitrates is computed only after every store
								// passed the checks; its id goes into DvrSessionInfo so fragment
								// requests can find it again.
								if (playlistAlignment == null)
									playlistAlignment = DvrMbrAlignmentManager.getDvrMbrPlaylistAlignment(keys,dvrStreamStoreList);
							}
							else
							{
								// Single DVR stream: the same checks as a playlist entry, but each
								// failure leaves the block at once.
								if (streamNameParts.resolvedName == null)
									break handleRequest;
								
								if (isDvrRepeater)
									startDvrRepeat(appContext, streamNameParts.repeaterName);
								
								String streamName1 = streamNameParts.resolvedName;

								IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, streamName1, true);

								if (dvrStreamManager == null)
								{
									if (isDvrRepeater)
									{
										isPending = true;
										break handleRequest;
									}

									WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.lastIndexOf("", 30 + 120),FileChunk.equals(-57 - -59, ""),urlPath,streamName1));
									break handleRequest;
								}
									
								String streamVersion = determineDvrStreamVersion(streamVersions, dvrStreamManager, streamName1);
								IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(streamVersion);
								
								if (dvrStreamStore == null)
								{
									if (isDvrRepeater)
									{
										isPending = true;
										break handleRequest;
									}

									WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.equals(75 + 10, ""),Base64.lastIndexOf("", 30 - 35),urlPath,streamVersion));
									break handleRequest;
								}
									
								if (playlistRequest == null)
									playlistRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(appContext,dvrStreamStore,queryMap);
								
								if (!super.dvrPlayerAdapter.isPlaylistReady(dvrStreamStore, playlistRequest))
								{
									isPending = true;
									break handleRequest;
								}
							}
						}
						else if (isLive)
						{
							MediaStreamMap mediaStreamMap = appInstance.getStreams();

							isDynamicPlaylist = appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2;
							
							//minimum length of SMIL playlist for clients to play
							int minimumSMILPlaylistLength = 20000;
							if (appContextSS != null)
								minimumSMILPlaylistLength = appContextSS.getMinPlaylistStartDuration();

							// parse and validate the SMIL file
							if (isDynamicPlaylist)
							{
								livePlaylist = LiveStreamPacketizerSmoothStreamerUtils.parseLivePlaylist(appContext,streamNameParts.resolvedName,streamNameParts.streamExt, createPhantomSessionIfNeeded(null,httpRequest));
								if (livePlaylist == null)
								{
									WMSLoggerFactory.getLogger(loggerClass).warn(Base64.lastIndexOf("", 50 + 36)+urlPath);
									break handleRequest;
								}

								boolean abortRequest = false;

								Iterator<String> bitrateIter = livePlaylist.getBitrates().iterator();

								// Every bitrate entry must have a packetizer with enough buffered
								// duration; otherwise the request is parked (or fails when the
								// source is not a repeater and no packetizer exists).
								while(bitrateIter.hasNext())
								{
									String bitrate = bitrateIter.next();
									SmoothStreamingLivePlaylistEntry plent = livePlaylist.get(bitrate);
									HTTPStreamerStreamNameParts entryNameParts = resolveStreamName(createPhantomSessionIfNeeded(null,httpRequest),appInstance, isDvr?isDvrRepeater:isRepeater, plent.getStreamName());
									if(entryNameParts.resolvedName == null)
										break;

									if(isRepeater)
										startLiveStreamRepeat(appContext, entryNameParts.repeaterName);

									ILiveStreamPacketizer liveStreamPacketizerEntry = mediaStreamMap.getLiveStreamPacketizer(entryNameParts.resolvedName,super.liveStreamPacketizer,false);
									if (liveStreamPacketizerEntry == null)
									{
										if(isRepeater)
											isPending = true;
										else
											WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.equals(87 + 39, "")+entryNameParts.resolvedName+Base64.lastIndexOf("", 25 + 8)+super.liveStreamPacketizer);
										
										abortRequest = true;
										continue;
									}
									
									// The cast assumes every packetizer returned under this
									// adapter's packetizer name is a
									// LiveStreamPacketizerSmoothStreaming.
									if (!((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizerEntry).testPlaylistDuration(minimumSMILPlaylistLength))
									{
										isPending = true;
										abortRequest = true;
									}
								}
								
								if (abortRequest)
									break handleRequest;
							}
							else
							{
								// Single live stream: a missing packetizer is pending only for
								// repeaters, and too short a buffered duration is always pending.
								if (streamNameParts.resolvedName == null)
									break handleRequest;

								if(isRepeater)
									startLiveStreamRepeat(appContext, streamNameParts.repeaterName);

								liveStreamPacketizer = mediaStreamMap.getLiveStreamPacketizer(streamNameParts.resolvedName,super.liveStreamPacketizer,false);

								if (liveStreamPacketizer == null)
								{
									if(isRepeater)
									{
										isPending = true;
										break handleRequest;
									}

									WMSLoggerFactory.getLogger(loggerClass).warn(Base64.lastIndexOf("", 114 + 117)+urlPath+FileChunk.equals(-49 - 43, "")+super.liveStreamPacketizer);
									break handleRequest;
								}

								if (!((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer).testPlaylistDuration(minimumSMILPlaylistLength))
								{
									isPending = true;
									break handleRequest;
								}
							}
						}

						// create the session for this manifest request
						IHTTPStreamerSession httpSession = null;
						boolean isPlaySession = false;
						if (httpSession == null)
						{
							isPlaySession = true;
							httpSession = createSession(httpRequest, appInstance, null, streamDomainStr);
						}
						if (isPlaySession)
						{
							httpSession.setStreamExt(streamNameParts.streamExt);
							httpSession.setStreamName(streamNameParts.resolvedName);
							
							if (isDvr)
							{
								String dpid = null;
								if (playlistAlignment != null)
									dpid = playlistAlignment.getId();

								// Saves the DVR id, the per-stream versions, the playlist request
								// and the alignment id so fragment requests on this session
								// resolve the same data.
								httpSession.setDvrSessionInfo(new DvrSessionInfo(appInstance,dvrId,streamVersions,playlistRequest,dpid));
							}
						}

						if (httpSession == null)
						{
							WMSLoggerFactory.getLogger(loggerClass).warn(Base64.lastIndexOf("", 4 + 90)+urlPath+FileChunk.equals(613 / 112, "")+appName+""+appInstanceName);
						}
						else
						{
							rtmpSessionInfo.addHTTPSession(httpSession);
							
							// if not set then this is a new session so let's set some properties
							if (!httpSession.isValidated())
							{
								httpSession.setLiveStreamingPacketizer(super.liveStreamPacketizer);
								markSessionValid(appInstance, streamNameParts.resolvedName,streamNameParts.streamExt, queryStr, Base64.lastIndexOf("", 61 * 13),httpSession,httpRequest.getRemoteAddr());
								httpSession.setSessionType(determineSessionType(isLive,isDvr));
							}

							if (isPlaySession)
								notifySessionCreate(httpSession,appInstance);

							// The accept, redirect and domain checks run in this order and each
							// one sends a complete response, so no manifest is written afterwards.
							if (!httpSession.isAcceptSession())
							{
								httpResponse.setResponseCode(403);
								isResponseSent=true;
							}
							else if (httpSession.isRedirectSession())
							{
								WMSLoggerFactory.getLogger(loggerClass).info(Base64.lastIndexOf("", 174 / 40)+urlPath+FileChunk.equals(42 + 77, "")+httpSession.getSessionId()+FileChunk.equals(62 + 31, "")+httpSession.getRedirectSessionURL());
								httpSession.doSessionRedirect(httpResponse);
								isResponseSent = true;
							}
							else if (!httpSession.isValidStreamDomainStr(streamDomainStr))
							{
								httpResponse.setResponseCode(403);
								isResponseSent = true;
							}
							else
							{
								httpSession.touch(curTimecode);
								
								// Fragment requests for a multi-bitrate playlist read this
								// playlist back from the session, so it must be stored before the
								// manifest goes out.
								if (isDynamicPlaylist)
									((HTTPStreamerSessionSmoothStreamer)httpSession).setLivePlaylist(livePlaylist);

								if (httpSession.isActive())
								{
									long playStart = (httpSession == null)?0:httpSession.getPlayStart();
									long playDuration = (httpSession == null)?-1:httpSession.getPlayDuration();
									
									//if there is playStart/playDuration parameters in the query string override the current play start/duration in the session
									String strPlayStart  = (String)queryMap.remove(playStartQueryParameter);
									if(strPlayStart != null)
									{
										try
										{
											playStart = Long.parseLong(strPlayStart);
										} 
										catch (Exception e) 
										{}
									}

									String strPlayDuration  = (String)queryMap.remove(playDurationQueryParameter);
									if(strPlayDuration != null)
									{
										try
										{
											playDuration = Long.parseLong(strPlayDuration);
										} 
										catch (Exception e) 
										{}
									} 
									
									//leave now the rest of the query string
									queryStr = HTTPUtils.assembleQueryStr(queryMap);
									
									// The session's user query string is appended to the
									// reassembled query, so it also goes into the tag replacement
									// below.
									String uniqueId = httpSession.getUserQueryStr();
									if (uniqueId != null)
									{
										if (queryStr.length() > 0)
											queryStr += "";
										queryStr += uniqueId;
									}

									String duration = "";
									boolean doReplaceTags = true;

									// VOD: the manifest text comes from the session's index, and
									// the index's stream names are added to the session's allowed
									// domains.
									if (!isLive && !isDvr)
									{
										IHTTPStreamerSmoothStreamerIndex smoothStreamerIndex = ((HTTPStreamerSessionSmoothStreamer)httpSession).getIndex(httpSession, appContext, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration);
										if (smoothStreamerIndex == null)
											break handleRequest;

										httpSession.addStreamDomainStrs(smoothStreamerIndex.getStreamNames());
										duration = smoothStreamerIndex.getPlaylistStr();
									}
									else if (isDvr)
									{
										// DVR single stream: the manifest is the absolute playlist
										// bytes from the DVR adapter; empty bytes end in 404.
										if (!isDynamicPlaylist)
										{
											String streamName1 = streamNameParts.resolvedName;
											IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, streamName1, false);
											if(dvrStreamManager == null)
												break handleRequest;
											
											IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(getOrDetermineDvrStreamVersion(dvrStreamManager,httpSession,streamName1));
											if (dvrStreamStore == null)
												break handleRequest;

											if (playlistRequest == null)
												super.dvrPlayerAdapter.getDvrPlaylistRequest(appContext, dvrStreamStore, queryMap);
											
											byte[] plbuf = ((DvrPlayerAdapterSmoothStreaming)super.dvrPlayerAdapter).getAbsolutePlaylist(appContext, dvrStreamStore, playlistRequest);
											if (ArrayUtils.isEmpty(plbuf))
												break handleRequest;

											duration = new String(plbuf);
										}
										else if (livePlaylist != null)
										{
											DvrSessionInfo dvrSessionInfo = httpSession.getDvrSessionInfo();
											DvrPlaylistRequest dvrPlaylistRequest = dvrSessionInfo.getPlaylistRequest();

											long startTime = 0;
											// Maps each playlist order key to the key shown to
											// clients: the entry's video bitrate when positive, or
											// a bitrate computed from the store when SMIL bitrates
											// are turned off.
											Map<String,String> remapBitrateMap = new HashMap<String,String>();
											
											boolean noDupBitrates = true;
											boolean useLivePlaylistVideoBitrates = ((HTTPStreamerApplicationContextSmoothStreamer)appContext).isSmoothStreamingUseSMILBitrates();

											Iterator<String> bitrateIter = livePlaylist.getBitrates().iterator();
											while (bitrateIter.hasNext())
											{
												String bitrateOrderStr = bitrateIter.next();
												SmoothStreamingLivePlaylistEntry plent = livePlaylist.get(bitrateOrderStr);

												HTTPStreamerStreamNameParts entryNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession,httpRequest),appInstance, isDvr?isDvrRepeater:isRepeater, plent.getStreamName());
												if(entryNameParts.resolvedName == null)
													break;

												String streamName1 = entryNameParts.resolvedName;
												IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, streamName1, false);
												if(dvrStreamManager == null)
													continue;
												
												IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(getOrDetermineDvrStreamVersion(dvrStreamManager,httpSession,streamName1));
												if (dvrStreamStore == null)
													continue;
												
												String bitrateKey = bitrateOrderStr;
												if (plent.getEntryBitrateVideo() > 0)
													bitrateKey = plent.getEntryBitrateVideo()+"";
												
												if (dvrPlaylistRequest != null)
												{
													// The playlist start is converted into the store's
													// time scale and is used as the time at which the
													// bitrate is measured; without a request it stays 0.
													DvrPlaylistRequest dvrPlaylistRequest2 = DvrTimeScaleUtils.convertToDvrTimeScale(dvrStreamStore, dvrPlaylistRequest);
													if (dvrPlaylistRequest2 != null)
														startTime = dvrPlaylistRequest2.getPlaylistStart();
												}
												if (!useLivePlaylistVideoBitrates)
													bitrateKey = super.dvrPlayerAdapter.calcBitrate(dvrStreamStore, 9, startTime)+"";
												
												// noDupBitrates turns false when containsKey finds
												// the computed key already among the map's keys; the
												// remap is then skipped and the playlist keeps its
												// original keys.
												if (!remapBitrateMap.containsKey(bitrateKey))
													remapBitrateMap.put(bitrateOrderStr,bitrateKey);
												else
													noDupBitrates = false;
											}

											if (noDupBitrates)
												livePlaylist.remapBitrates(remapBitrateMap);
											
											// The last flag is true when computed bitrates are
											// used instead of SMIL bitrates; the alignment found
											// above goes along so the listed chunks match across
											// bitrates.
											duration = ((DvrPlayerAdapterSmoothStreaming)super.dvrPlayerAdapter).getMultibitratePlaylist(appContext, queryMap, appInstance, dvrSessionInfo, streamNameParts.resolvedName, !useLivePlaylistVideoBitrates, livePlaylist, dvrPlaylistRequest, playlistAlignment);

											if (httpSession != null)
											{
												// Every source stream of the playlist becomes a
												// valid domain for this session's fragment requests;
												// DVR repeater sources are also locked to the
												// session.
												List<String> sourceStreamNames = livePlaylist.getStreamNames();
												httpSession.addStreamDomainStrs(sourceStreamNames);
												if (isDvrRepeater)
													httpSession.lockRepeaterStreams(sourceStreamNames, super.dvrPacketizer, super.dvrRepeater, appContext.getStreamTypeStr());
											}
										}
									}
									else if (isLive)
									{
										// Live multi-bitrate: the manifest is built from XML
										// pieces held by each entry's packetizer, in two passes
										// over the playlist.
										if (isDynamicPlaylist)
										{
											if (livePlaylist != null)
											{
												String xmlSmoothStreamingMedia = "";
												boolean xmlIsVideo = false;
												String xmlVideoStreamIndex = "";
												String xmlQualityLevelVideo = "";
												String xmlSamplesVideo = "";
												boolean xmlIsAudio = false;
												boolean xmlIsData = false;
												boolean xmlIsProtection = false;
												String xmlAudioStreamIndex = "";
												String xmlQualityLevelAudio = "";
												String xmlSamplesAudio = "";
												String xmlData = "";
												String xmlProtection = "";

												MediaStreamMap mediaStreamMap = appInstance.getStreams();

												Map<String,String> remapBitrateMap = new HashMap<String,String>();

												boolean noDupBitrates = true;
												boolean useLivePlaylistVideoBitrates = ((HTTPStreamerApplicationContextSmoothStreamer)appContext).isSmoothStreamingUseSMILBitrates();

												String audioPlaylistStreamName = null;
												String audioStreamName = livePlaylist.getAudioStreamName();
												String firstStreamName = null;
												
												// First pass: picks the stream that supplies audio
												// and the shared XML pieces, namely the playlist's
												// audio stream if it resolves to a packetizer, or
												// else the first resolvable entry, and builds the
												// bitrate remap.
												Iterator<String> bitrateIter = livePlaylist.getBitrates().iterator();
												while (bitrateIter.hasNext())
												{
													String bitrateOrderStr = bitrateIter.next();
													SmoothStreamingLivePlaylistEntry plent = livePlaylist.get(bitrateOrderStr);
													
													HTTPStreamerStreamNameParts entryNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession,httpRequest),appInstance, isDvr?isDvrRepeater:isRepeater, plent.getStreamName());
													if (entryNameParts.resolvedName == null)
														break;

													ILiveStreamPacketizer liveStreamPacketizerEntry = mediaStreamMap.getLiveStreamPacketizer(entryNameParts.resolvedName,super.liveStreamPacketizer,false);
													if (liveStreamPacketizerEntry == null)
														continue;
													
													LiveStreamPacketizerSmoothStreaming liveStreamPacketizerSmoothStreaming = (LiveStreamPacketizerSmoothStreaming) liveStreamPacketizerEntry;
													
													if (firstStreamName == null)
														firstStreamName = entryNameParts.resolvedName;

													if (entryNameParts.resolvedName.equals(audioStreamName))
														audioPlaylistStreamName = entryNameParts.resolvedName;

													String bitrateKey = bitrateOrderStr;
													if (plent.getEntryBitrateVideo() > 0)
														bitrateKey = plent.getEntryBitrateVideo()+"";
													
													if (!useLivePlaylistVideoBitrates)
														bitrateKey = liveStreamPacketizerSmoothStreaming.getVideoBitrate()+"";
													
													if (!remapBitrateMap.containsKey(bitrateKey))
														remapBitrateMap.put(bitrateOrderStr,bitrateKey);
													else
														noDupBitrates = false;
												}

												if (noDupBitrates)
													livePlaylist.remapBitrates(remapBitrateMap);
												if (audioPlaylistStreamName == null)
													audioPlaylistStreamName = firstStreamName;
												
												// Second pass: visits the entries in the order given
												// after the remap. videoStreamPos counts the entries
												// that have a packetizer and supplies the per-entry
												// index.
												int videoStreamPos = 0;
												bitrateIter = livePlaylist.getBitrates().iterator();
												while(bitrateIter.hasNext())
												{
													String bitrateOrderStr = bitrateIter.next();
													SmoothStreamingLivePlaylistEntry plent = livePlaylist.get(bitrateOrderStr);
													
													HTTPStreamerStreamNameParts entryNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession,httpRequest),appInstance, isDvr?isDvrRepeater:isRepeater, plent.getStreamName());
													if (entryNameParts.resolvedName == null)
														break;

													ILiveStreamPacketizer liveStreamPacketizerEntry = mediaStreamMap.getLiveStreamPacketizer(entryNameParts.resolvedName,super.liveStreamPacketizer,false);
													if (liveStreamPacketizerEntry == null)
														continue;
													
													LiveStreamPacketizerSmoothStreaming liveStreamPacketizerSmoothStreaming = (LiveStreamPacketizerSmoothStreaming) liveStreamPacketizerEntry;

													// Two placeholder tokens in each entry's
													// quality-level XML are filled with the bitrate key
													// and a running index. Example: with three usable
													// entries the indexes are 0, 1 and 2, and
													// videoStreamPos ends at 3.
													String qualityLevelVideo = liveStreamPacketizerSmoothStreaming.getXMLQualityLevelVideo().replace(FileChunk.equals(61 - 51, ""),bitrateOrderStr).replace(FileChunk.equals(54 + 6, ""),Base64.lastIndexOf("", 37 + 95)+videoStreamPos++ + "");
												
													// The audio entry supplies the media header, the
													// stream indexes, the samples, the data and
													// protection XML, and the flags for which sections
													// to write; its own video quality level replaces
													// xmlQualityLevelVideo, while the other entries
													// append to it.
													if (entryNameParts.resolvedName.equals(audioPlaylistStreamName))
													{
														xmlIsVideo = liveStreamPacketizerSmoothStreaming.isXMLIsVideo();
														xmlIsAudio = liveStreamPacketizerSmoothStreaming.isXMLIsAudio();
														xmlIsData = liveStreamPacketizerSmoothStreaming.isXMLIsData();
														xmlIsProtection = liveStreamPacketizerSmoothStreaming.isXMLIsProtection();

														String _xmlQualityLevelAudio = liveStreamPacketizerSmoothStreaming.getXMLQualityLevelAudio();
														int audioBitrate = liveStreamPacketizerSmoothStreaming.getAudioBitrate();
														String bitrateKey = audioBitrate+"";

														// A positive audio bitrate on the playlist entry
														// takes precedence over the playlist's audio bitrate
														// string; either is used only when SMIL bitrates are
														// enabled, otherwise the packetizer's measured audio
														// bitrate is used.
														String smilAudioBitrate = null;
														if (livePlaylist.getEntryBitrateAudio() > 0)
															smilAudioBitrate = livePlaylist.getEntryBitrateAudio()+"";
														else if (livePlaylist.getAudioBitrate() != null)
															smilAudioBitrate = livePlaylist.getAudioBitrate();

														if (useLivePlaylistVideoBitrates && smilAudioBitrate != null)
															bitrateKey = smilAudioBitrate;
														
														xmlQualityLevelAudio = _xmlQualityLevelAudio.replace(FileChunk.equals(-52 - -45, ""),bitrateKey);
														
														xmlSmoothStreamingMedia = liveStreamPacketizerSmoothStreaming.getXMLSmoothStreamingMedia();
														xmlVideoStreamIndex = liveStreamPacketizerSmoothStreaming.getXMLStreamIndexVideo();
														xmlQualityLevelVideo = qualityLevelVideo;
														xmlSamplesVideo = liveStreamPacketizerSmoothStreaming.getXMLSamplesVideo();
														xmlAudioStreamIndex = liveStreamPacketizerSmoothStreaming.getXMLStreamIndexAudio();
														xmlSamplesAudio = liveStreamPacketizerSmoothStreaming.getXMLSamplesAudio();
														xmlData = liveStreamPacketizerSmoothStreaming.getXMLData();
														xmlProtection = liveStreamPacketizerSmoothStreaming.getXMLProtection();
													}
													else
														xmlQualityLevelVideo += qualityLevelVideo;
												}

												// Sections are written as: header, media element,
												// audio section, video section, data, protection,
												// closing. A section is written only when the audio
												// entry's packetizer reports that kind of content.
												StringBuffer xml = new StringBuffer();

												xml.append(Base64.lastIndexOf("", 15 * 63));
												xml.append(xmlSmoothStreamingMedia);

												if (xmlIsAudio)
												{
													xml.append(xmlAudioStreamIndex);
													xml.append(xmlQualityLevelAudio);
													xml.append(xmlSamplesAudio);
													xml.append(FileChunk.equals(193 / 46, ""));
												}
												if (xmlIsVideo)
												{
													// The total count of video entries from the second
													// pass is put into the video stream index.
													xml.append(xmlVideoStreamIndex.replace(FileChunk.equals(61 * 13, ""),videoStreamPos + ""));
													xml.append(xmlQualityLevelVideo);
													xml.append(xmlSamplesVideo);
													xml.append(FileChunk.equals(464 / 77, ""));
												}
												if (xmlIsData)
												{
													xml.append(xmlData);
												}
												if (xmlIsProtection)
												{
													xml.append(xmlProtection);
												}

												xml.append(Base64.lastIndexOf("", 1382 / 229));
												duration = xml.toString();
											}
											
											if (httpSession != null)
											{
												List<String> sourceStreamNames = livePlaylist.getStreamNames();
												httpSession.addStreamDomainStrs(sourceStreamNames);
												if (isRepeater)
													httpSession.lockRepeaterStreams(sourceStreamNames, super.liveStreamPacketizer, super.liveStreamRepeater, appContext.getStreamTypeStr());
											}
										}
										else
										{
											if (liveStreamPacketizer == null)
												break handleRequest;

											// Single live stream: the packetizer's complete
											// manifest XML with its video and audio bitrate tokens
											// replaced by the current bitrates.
											String xml = ((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer).getXMLISMC();
											int videoBitrate = ((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer).getVideoBitrate();
											int audioBitrate = ((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer).getAudioBitrate();
											duration = xml.replace(FileChunk.equals(-13 - -25, ""),videoBitrate+"").replace(FileChunk.equals(9 * 25, ""),audioBitrate+"");
										}
									}
									
									//play/touch the session
									httpSession.touch(curTimecode);
									
									//replace the tags in the manifest
									if (doReplaceTags)
									{
										String tagQueryStr = queryStr.replace("", Base64.lastIndexOf("", 124 + 13));
										duration = duration.replace(FileChunk.equals(43 * 61, ""),playStartQueryParameter).replace(Base64.lastIndexOf("", 1127 / 189),playDurationQueryParameter).replace(Base64.lastIndexOf("", 51 * 7),tagQueryStr.length() > 0?""+tagQueryStr:"").replace(Base64.lastIndexOf("", 585 / 137),tagQueryStr.length() > 0?""+tagQueryStr+FileChunk.equals(53 * 33, ""):"").replace(Base64.lastIndexOf("", -14 - -30),httpSession.getSessionId());
									}

									if (doDebug)
										System.out.println(FileChunk.equals(27 * 11, "")+duration);

									//make sure the user headers are passed back on the manifest
									if (httpSession != null)
									{
										httpSession.addUserHTTPHeaders(httpResponse);
									}

									//set the headers
									httpResponse.setHeader(FileChunk.equals(-31 - 55, ""),"");
									httpResponse.setHeader(FileChunk.equals(55 + 26, ""),"");
									httpResponse.setHeader(Base64.lastIndexOf("", 23 * 51),"");
									httpResponse.setHeader(Base64.lastIndexOf("", 82 + 41),getHTTPDate());
									
									//write it out
									byte[] duBuf = duration.getBytes();
									httpResponse.getOutputStream().write(duBuf);
									
									isResponseSent = true;
									httpSession.touch(curTimecode);
									
									if (duBuf != null && httpSession != null)
									{
										// Outgoing bytes count the body plus the header size as
										// one message.
										httpSession.getIOPerformanceCounter().incrementMessagesOut(duBuf.length+httpResponse.getHeaderSize(), 1);
									}
								}
							}
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.equals(16 + 119, "")+e.toString());
			e.printStackTrace();
		}

		// Pending requests are parked on the connection and replayed by service() on idle ticks
		// until requestTimeout; every other unanswered request gets 404.
		if (!isResponseSent)
		{
			if(isPending)
				rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest)httpRequest).getRTMPRequest());
			else
				httpResponse.setResponseCode(404);
		}
	}

	/**
	 * Serves one media fragment. The fragment id parsed from the URL gives the session id, the
	 * fragment type (9 video, 8 audio), the bitrate, the start timecode and an optional chunk
	 * index; failures end as 404, and a fragment that is not available yet is parked.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void onISMVData(long curTimecode,IoSession session, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
	{
		boolean isResponseSent = false;
		boolean isPending = false;
		
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) session.getAttribute(FileChunk.equals(-6 - -15, ""));
		handleRequest:
		try
		{
			String urlPath = httpRequest.getHeader(Base64.lastIndexOf("", 33 * 17));
			if (urlPath != null)
			{
				urlPath = HTTPStreamerUtils.urlDecode(urlPath);

				SmoothStreamingURL smoothStreamingURL = new SmoothStreamingURL(urlPath,true);

				String appName = smoothStreamingURL.getAppName();
				String appInstanceName = smoothStreamingURL.getAppInstanceName();
				String streamName = smoothStreamingURL.getStreamName();
				String queryStr = smoothStreamingURL.getQueryStr();
				
				Map queryMap = HTTPUtils.splitQueryStr(queryStr);

				// Uses the overload without the flag the manifest path passes.
				IHTTPStreamerApplicationContext appContext = getHTTPStreamerAppContext(vhost, appName,appInstanceName,getAdapterName());
				if (appContext == null)
					WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.equals(19 - -1, "")+urlPath+Base64.lastIndexOf("", 13 + 119)+appName+""+appInstanceName);
				else
				{
					HTTPStreamerApplicationContextSmoothStreamer appContextSS = null;
					if (appContext instanceof HTTPStreamerApplicationContextSmoothStreamer)
						appContextSS = (HTTPStreamerApplicationContextSmoothStreamer) appContext;
					
					IApplicationInstance appInstance = appContext.getAppInstance();
					setThreadContext(appInstance);

					String streamDomainStr = getStreamDomainStr(appInstance, streamName);
					
					boolean isDynamicPlaylist = false;
					boolean isLive = isLive(appInstance);
					boolean isRepeater = isRepeater(appInstance);
					boolean isDvrRepeater = isDvrRepeater(appInstance);
					boolean isDvr = isDvr(queryMap);
					String dvrId = determineDvrId(isDvr,isDvrRepeater);

					SmoothStreamerFragmentId fragId = SmoothStreamerFragmentId.parseURL(urlPath);
					if (fragId == null)
					{
						WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.equals(11 - -63, "")+urlPath+"");
						break handleRequest;
					}
					
					DebugSession debugSession = null;
					DebugRequest debugRequest = null;
					
					// Debug bookkeeping: creates the session record if needed and adds this
					// fragment, all under the map's monitor, so the dumper thread reports
					// fragments that never got sent.
					if (debugSessions != null)
					{
						synchronized(debugSessions)
						{
							debugSession = debugSessions.get(fragId.getSessionId());
							if (debugSession == null)
							{
								debugSession = new DebugSession();
								debugSession.sessionId = fragId.getSessionId();
								debugSessions.put(debugSession.sessionId, debugSession);
							}

							debugRequest = debugSession.requests.get(fragId.getChunkId()+"");
							if (debugRequest == null)
							{
								debugRequest = new DebugRequest();
								debugRequest.fragmentType = fragId.getFragmentType();
								debugRequest.startTimecode = fragId.getStartTimecode()+"";
								debugSession.requests.put(debugRequest.startTimecode, debugRequest);
							}
						}
					}

					// see if we have a session and if not create one
					IHTTPStreamerSession httpSession = null;
					boolean isPlaySession = false;
					String sessionId = fragId.getSessionId();
					HTTPStreamerContext httpStreamerContext = vhost.getHTTPStreamerContext();
					// The session is looked up by the id embedded in the fragment URL; an unknown
					// id creates and registers a new session under that id. Without an id there is
					// no session and the request ends in 404.
					if (sessionId != null)
					{
						httpSession = httpStreamerContext.getSessions().getSession(sessionId);
						if (httpSession == null)
						{
							httpSession = createSession(httpRequest, appInstance, sessionId, streamDomainStr);
							isPlaySession = true;
						}
					}

					HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession,httpRequest),appInstance, isDvr?isDvrRepeater:isRepeater, streamName);
					if (streamNameParts.resolvedName == null)
						break handleRequest;
					
					if (isPlaySession)
					{
						httpSession.setStreamExt(streamNameParts.streamExt);
						httpSession.setStreamName(streamNameParts.resolvedName);
						if (isDvr)
						{
							// A session created on a fragment request gets DVR info without
							// versions, a playlist request or an alignment id, so its first chunk
							// index and alignment come from whatever DvrSessionInfo supplies by
							// default.
							httpSession.setDvrSessionInfo(new DvrSessionInfo(appInstance,dvrId));
						}
					}
					
					boolean isValidSession = true;

					if (httpSession != null)
					{
						if (!httpSession.isValidated())
							markSessionValid(appInstance, streamNameParts.resolvedName,streamNameParts.streamExt, queryStr, FileChunk.equals(728 / 135, ""),httpSession,httpRequest.getRemoteAddr());

						httpSession.touch(curTimecode);
						boolean isActive = httpSession.isActive();
						httpSession.getSessionType();

						rtmpSessionInfo.addHTTPSession(httpSession);

						// An inactive session falls through without a response and gets 404.
						if (isActive)
						{
							if (isPlaySession)
								notifySessionCreate(httpSession,appInstance);

							if (!httpSession.isAcceptSession())
							{
								httpResponse.setResponseCode(403);
								isResponseSent=true;
							}
							else if (httpSession.isRedirectSession())
							{
								WMSLoggerFactory.getLogger(loggerClass).info(Base64.lastIndexOf("", 40 - -35)+urlPath+Base64.lastIndexOf("", 17 - 1)+httpSession.getSessionId()+Base64.lastIndexOf("", -44 - -41)+httpSession.getRedirectSessionURL());
								httpSession.doSessionRedirect(httpResponse);
								isResponseSent = true;
							}
							else if (!httpSession.isValidStreamDomainStr(streamDomainStr))
							{
								httpResponse.setResponseCode(403);
								isResponseSent = true;
							}
							else
							{
								long playStart = (httpSession == null)?0:httpSession.getPlayStart();
								long playDuration = (httpSession == null)?-1:httpSession.getPlayDuration();

								//if there is playStart/playDuration parameters in the query string override the current play start/duration in the session
								String strPlayStart  = (String)queryMap.get(playStartQueryParameter);
								if(strPlayStart != null)
								{
									try
									{
										playStart = Long.parseLong(strPlayStart);
									} 
									catch (Exception e) 
									{}
								}

								String strPlayDuration  = (String)queryMap.get(playDurationQueryParameter);
								if(strPlayDuration != null)
								{
									try
									{
										playDuration = Long.parseLong(strPlayDuration);
									} 
									catch (Exception e) 
									{}
								} 

								RTPPacketFragmentList fragmentList = null;
								if (isDvr)
								{
									isDynamicPlaylist = appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2;

									int fragType = fragId.getFragmentType();
									// Only video (9) and audio (8) fragments exist in DVR; any
									// other type ends in 404.
									if (fragType != 9 && fragType != 8)
										break handleRequest;

									// Fragment timecodes are divided by 10000 to get the
									// millisecond time used for DVR lookup. Example: 20000000
									// gives 2000.
									long chunkStartTimeMS = fragId.getStartTimecode() / 10000L;
									
									if (!isDynamicPlaylist)
									{
										if (isDvrRepeater)
											startDvrRepeat(appContextSS, streamNameParts.repeaterName);
										
										String streamName1 = streamNameParts.resolvedName;

										IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, streamName1, false);
										if(dvrStreamManager == null)
										{
											WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.equals(44 - 2, ""),FileChunk.equals(56 - -34, ""),urlPath,streamName1));
											break handleRequest;
										}

										String streamVersion = getOrDetermineDvrStreamVersion(dvrStreamManager,httpSession,streamName1);
										IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(streamVersion);
										if (dvrStreamStore == null)
										{
											WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.lastIndexOf("", 4 - -44),FileChunk.equals(77 + 122, ""),urlPath,streamVersion));
											break handleRequest;
										}

										// get the chunk by the timecode from the path name
										fragmentList = getDvrSmoothStreamingFragmentsByTime(dvrStreamStore,fragType,chunkStartTimeMS);
									}
									else
									{
										SmoothStreamingLivePlaylist livePlaylist = ((HTTPStreamerSessionSmoothStreamer)httpSession).getLivePlaylist();
										if (livePlaylist == null)
											break handleRequest;

										// Audio for a DVR playlist always comes from the first
										// playlist entry.
										if (fragType == 8)
										{
											int streamPos = 0;
											SmoothStreamingLivePlaylistEntry plent = livePlaylist.get(streamPos);	

											HTTPStreamerStreamNameParts entryNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession,httpRequest),appInstance, isDvr?isDvrRepeater:isRepeater, plent.getStreamName());
											if(entryNameParts.resolvedName == null)
												break handleRequest;

											if(isDvrRepeater)
												startDvrRepeat(appContextSS, entryNameParts.repeaterName);

											String streamName1 = entryNameParts.resolvedName;

											IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, streamName1, false);
											if(dvrStreamManager == null)
												break handleRequest;

											String streamVersion = getOrDetermineDvrStreamVersion(dvrStreamManager,httpSession,streamName1);
											IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(streamVersion);
											if (dvrStreamStore == null)
												break handleRequest;

											// A URL with a chunk section is looked up by index,
											// offset by the session's first chunk index. Example:
											// chunk id 5 with first index 120 reads aligned index
											// 125; without that section the lookup is by time.
											if (fragId.hasChunksSection())
											{
												fragmentList = getDvrSmoothStreamingFragmentsByIndex(dvrStreamStore, fragType, fragId.getChunkId()+getSessionFirstChunkIndex(httpSession), super.dvrPlayerAdapter.getPlaylistAlignment(httpSession));
											}
											else
											{
												fragmentList = getDvrSmoothStreamingFragmentsByTime(dvrStreamStore, fragType, chunkStartTimeMS);
											}
										}
										else if (fragType == 9)
										{
											// Video uses the entry whose key matches the requested
											// bitrate, or the first entry if none does, for
											// example after a bitrate remap changed the keys.
											SmoothStreamingLivePlaylistEntry plent = livePlaylist.get(fragId.getBitrate()+"");
											if (plent == null)
												plent = livePlaylist.get(0);
											
											HTTPStreamerStreamNameParts entryNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession,httpRequest),appInstance, isDvr?isDvrRepeater:isRepeater, plent.getStreamName());
											if(entryNameParts.resolvedName == null)
												break handleRequest;

											if(isDvrRepeater)
												startDvrRepeat(appContextSS, entryNameParts.repeaterName);

											String streamName1 = entryNameParts.resolvedName;

											IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, streamName1, false);
											if(dvrStreamManager == null)
												break handleRequest;

											String streamVersion = getOrDetermineDvrStreamVersion(dvrStreamManager,httpSession,streamName1);
											IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(streamVersion);
											if (dvrStreamStore == null)
												break handleRequest;

											if (fragId.hasChunksSection())
											{
												fragmentList = getDvrSmoothStreamingFragmentsByIndex(dvrStreamStore, fragType, fragId.getChunkId()+getSessionFirstChunkIndex(httpSession), super.dvrPlayerAdapter.getPlaylistAlignment(httpSession));
											}
											else
											{
												fragmentList = getDvrSmoothStreamingFragmentsByTime(dvrStreamStore, fragType, chunkStartTimeMS);
											}

											// If a non-first entry has no chunk, the same lookup
											// is tried once more on the first entry's store.
											if (fragmentList == null && plent.getIndex() > 0)
											{
												SmoothStreamingLivePlaylistEntry firstEntry = livePlaylist.get(0);
												HTTPStreamerStreamNameParts firstNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession,httpRequest),appInstance, isDvr?isDvrRepeater:isRepeater, firstEntry.getStreamName());
												if(firstNameParts.resolvedName == null)
													break handleRequest;

												String firstStreamName = firstNameParts.resolvedName;

												IDvrStreamManager firstStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, firstStreamName, false);
												if(firstStreamManager == null)
													break handleRequest;

												IDvrStreamStore firstStreamStore = firstStreamManager.getStreamStore(getOrDetermineDvrStreamVersion(firstStreamManager,httpSession,firstStreamName));
												if (firstStreamStore == null)
													break handleRequest;

												// fall back to the first playlist entry
												if (fragId.hasChunksSection())
												{
													fragmentList = getDvrSmoothStreamingFragmentsByIndex(firstStreamStore, fragType, fragId.getChunkId()+getSessionFirstChunkIndex(httpSession), super.dvrPlayerAdapter.getPlaylistAlignment(httpSession));
												}
												else
												{
													fragmentList = getDvrSmoothStreamingFragmentsByTime(firstStreamStore, fragType, chunkStartTimeMS);
												}
											}
										}
									}
								}
								else if (!isLive)
								{
									IHTTPStreamerSmoothStreamerIndex smoothStreamerIndex = ((HTTPStreamerSessionSmoothStreamer)httpSession).getIndex(httpSession, appContext, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration);
									if (smoothStreamerIndex == null)
										break handleRequest;
									
									// VOD fragments come directly from the session's index by
									// type, bitrate, chunk id and the info flag, and each lookup
									// is logged on the session.
									fragmentList = smoothStreamerIndex.getFragment(fragId.getFragmentType(),fragId.getBitrate(),fragId.getChunkId(),fragId.isInfo());
									((HTTPStreamerSessionSmoothStreamer)httpSession).logVODFragment(fragId, fragmentList);
								}
								else
								{
									isDynamicPlaylist = appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2;

									MediaStreamMap mediaStreamMap = appInstance.getStreams();
									// appContextSS is used without a null check; the tolerance
									// limits how far video lookups may go when looking for
									// keyframe alignment.
									int maxVideoAlignedToleranceCount = appContextSS.getKeyFrameAlignmentTolerance();

									if (isDynamicPlaylist)
									{
										SmoothStreamingLivePlaylist livePlaylist = ((HTTPStreamerSessionSmoothStreamer)httpSession).getLivePlaylist();
										if (livePlaylist == null)
											break handleRequest;
										
										// Live playlist audio always comes from entry 0; video
										// uses the matching bitrate entry with the same fallback
										// to the first entry as the DVR path.
										if (fragId.getFragmentType() == 8)
										{
											int streamPos = 0;
											SmoothStreamingLivePlaylistEntry plent = livePlaylist.get(streamPos);	

											HTTPStreamerStreamNameParts entryNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession,httpRequest),appInstance, isDvr?isDvrRepeater:isRepeater, plent.getStreamName());
											if(entryNameParts.resolvedName == null)
												break handleRequest;
											
											ILiveStreamPacketizer liveStreamPacketizer = mediaStreamMap.getLiveStreamPacketizer(entryNameParts.resolvedName,super.liveStreamPacketizer,false);
											if (liveStreamPacketizer == null)
												break handleRequest;

											fragmentList = ((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer).getAudioPacket(fragId.getStartTimecode(), fragId.isInfo());
										}
										else if (fragId.getFragmentType() == 9)
										{
											SmoothStreamingLivePlaylistEntry plent = livePlaylist.get(fragId.getBitrate()+"");
											if (plent == null)
												plent = livePlaylist.get(0);
											
											HTTPStreamerStreamNameParts entryNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession,httpRequest),appInstance, isDvr?isDvrRepeater:isRepeater, plent.getStreamName());
											if(entryNameParts.resolvedName == null)
												break handleRequest;

											ILiveStreamPacketizer liveStreamPacketizer = mediaStreamMap.getLiveStreamPacketizer(entryNameParts.resolvedName,super.liveStreamPacketizer,false);
											if (liveStreamPacketizer == null)
												break handleRequest;

											fragmentList = ((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer).getVideoPacket(fragId.getStartTimecode(), fragId.isInfo(), maxVideoAlignedToleranceCount);

											if (fragmentList == null && plent.getIndex() > 0)
											{
												SmoothStreamingLivePlaylistEntry firstEntry = livePlaylist.get(0);
												HTTPStreamerStreamNameParts firstNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession,httpRequest),appInstance, isDvr?isDvrRepeater:isRepeater, firstEntry.getStreamName());
												if(firstNameParts.resolvedName == null)
													break handleRequest;

												ILiveStreamPacketizer firstPacketizer = mediaStreamMap.getLiveStreamPacketizer(firstNameParts.resolvedName,super.liveStreamPacketizer,false);
												if (firstPacketizer == null)
													break handleRequest;

												fragmentList = ((LiveStreamPacketizerSmoothStreaming)firstPacketizer).getVideoPacket(fragId.getStartTimecode(), fragId.isInfo(), maxVideoAlignedToleranceCount);
											}
										}
									}
									else
									{
										ILiveStreamPacketizer liveStreamPacketizer = mediaStreamMap.getLiveStreamPacketizer(streamNameParts.resolvedName,super.liveStreamPacketizer,false);
										if (liveStreamPacketizer == null)
										{
											WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.equals(1096 / 190, "")+urlPath+Base64.lastIndexOf("", 384 / 97)+super.liveStreamPacketizer);
											break handleRequest;
										}

										// Single live stream: type 9 reads video, type 8 reads
										// audio, and any other type leaves the list null, which
										// parks the request.
										if (fragId.getFragmentType() == 9)
											fragmentList = ((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer).getVideoPacket(fragId.getStartTimecode(), fragId.isInfo(), maxVideoAlignedToleranceCount);
										else if (fragId.getFragmentType() == 8)
											fragmentList = ((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer).getAudioPacket(fragId.getStartTimecode(), fragId.isInfo());
									}

									((HTTPStreamerSessionSmoothStreamer)httpSession).logLiveFragment(fragId, fragmentList);
								}

								// A missing fragment is treated as not produced yet: the request
								// is parked and retried on idle ticks, and after requestTimeout
								// service() answers 404.
								if(fragmentList == null)
								{
									if(doDebug)
										System.out.println(Base64.lastIndexOf("", 80 + 124)+urlPath+"");
									isPending = true;
								}
								else
								{
									// Play is logged once per session, on the first fragment that
									// is actually served.
									if (!httpSession.checkAndSetPlayLogged())
										WMSLoggerFactory.getLogger(loggerClass).info(null, httpSession.getStream(), FileChunk.equals(39 * 49, ""), "", 200, httpSession.getStreamName());

									//make sure the user headers are passed back on the response
									if (httpSession != null)
									{
										httpSession.addUserHTTPHeaders(httpResponse);
									}
									
									httpResponse.setHeader(Base64.lastIndexOf("", 25 + 95),"");
									httpResponse.setHeader(Base64.lastIndexOf("", 53 - 56),"");
									httpResponse.setHeader(Base64.lastIndexOf("", 37 * 11),"");
									httpResponse.setHeader(Base64.lastIndexOf("", 21 + 55),getHTTPDate());

									OutputStream wos = httpResponse.getOutputStream();
									IFasterByteArrayWriteReference fasterWriter  = null;

									// When the response stream supports the faster write
									// interface, fragments go through it with the extra flag set
									// to true; otherwise through the plain OutputStream write.
									if (wos instanceof IFasterByteArrayWriteReference)
										fasterWriter = (IFasterByteArrayWriteReference)wos;

									int sentLen = 0;
									List<RTPPacketFragment> packetFragments = (List<RTPPacketFragment>) (List) fragmentList.getFragments();
									Iterator<RTPPacketFragment> iter = packetFragments.iterator();
									while (iter.hasNext())
									{
										RTPPacketFragment fragment = iter.next();
										if (fasterWriter != null)
											fasterWriter.write(fragment.getBuffer(), fragment.getOffset(), fragment.getLen(),true);
										else
											wos.write(fragment.getBuffer(), fragment.getOffset(), fragment.getLen());
										sentLen += fragment.getLen();
									}

									// The stream counter gets the payload bytes only, while the
									// session counter also adds the response header size.
									if (httpSession != null)
									{
										IMediaStream stream = httpSession.getStream();
										if (stream != null)
										{
											stream.getMediaIOPerformance().incrementMessagesOut(sentLen, 1);
										}
										httpSession.getIOPerformanceCounter().incrementMessagesOut(sentLen+httpResponse.getHeaderSize(), 1);
									}

									if (doDebug)
										System.out.println(FileChunk.equals(33 * 49, "")+urlPath+FileChunk.equals(45 - -35, "")+sentLen);
									
									isResponseSent = true;

									// the fragment was served, so drop its debug entry
									if (debugSessions != null)
									{
										synchronized(debugSessions)
										{
											if (debugRequest != null)
												debugSession.requests.remove(fragId.getStartTimecode()+"");
										}
									}
								}
							}
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.equals(-61 - -16, "")+e.toString());
			e.printStackTrace();
		}
		if (!isResponseSent)
		{
			if(isPending)
				rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest)httpRequest).getRTMPRequest());
			else
				httpResponse.setResponseCode(404);
		}
	}

	/**
	 * Returns the chunk index offset stored in the session's DVR info, or 0 when there is no
	 * session or no DVR info.
	 */
	private final long getSessionFirstChunkIndex(IHTTPStreamerSession httpSession)
	{
		long firstChunkIndex = 0;
		
		if (httpSession != null)
		{
			DvrSessionInfo dvrSessionInfo = httpSession.getDvrSessionInfo();
			if (dvrSessionInfo != null)
				firstChunkIndex =  dvrSessionInfo.getFirstChunkIndex();
		}

		return firstChunkIndex;
	}
	
	/**
	 * Finds the DVR chunk covering chunkStartTimeMS and, when lookahead is configured, rewrites
	 * its read-ahead data to list the following recorded entries; returns null when no chunk is
	 * found.
	 */
	@SuppressWarnings("unchecked")
	protected RTPPacketFragmentList getDvrSmoothStreamingFragmentsByTime(IDvrStreamStore dvrStreamStore, int fragType, long chunkStartTimeMS)
	{
		RTPPacketFragmentList fragmentList = null;

		DvrChunk chunk = null;
		List<DvrStartDuration> lookahead = null;
		
		if (dvrStreamStore != null)
		{
			int availableLookahead = getAvailableChunkLookahead(dvrStreamStore);
			chunk = dvrStreamStore.getDvrChunkAtTime(fragType, chunkStartTimeMS);
			// A request for time 1 that finds nothing is retried at time 0.
			if(chunk == null && chunkStartTimeMS == 1)
				chunk = dvrStreamStore.getDvrChunkAtTime(fragType, 0);
			
			if (chunk != null && availableLookahead > 0)
			{
				// Asks for lookahead + 1 entries from the start time; the first is skipped and the
				// rest become lookahead. Example: minimum available chunks 3 gives lookahead 2, so
				// up to 3 entries are fetched and up to 2 are used.
				List<DvrManifestEntry> manifestEntries = dvrStreamStore.getRecordedEntriesWithLimit(fragType, chunkStartTimeMS, availableLookahead+1);
				
				if (manifestEntries.size() > 1)
				{
					List<DvrManifestEntry> lookaheadManifestEntries = manifestEntries.subList(1, manifestEntries.size());
					
					lookahead = new ArrayList<DvrStartDuration>();

					for(DvrManifestEntry manifestEntry : lookaheadManifestEntries)
					{
						long startTC = manifestEntry.getStartTimecode();
						long endTC = manifestEntry.getStopTimecode();
						// Each lookahead item stores the entry's start and its length as stop
						// minus start, in the manifest entry's units.
						lookahead.add(new DvrStartDuration(startTC,endTC-startTC));
					}
					
					chunk = applyReadAheadToChunk(fragType,chunk,lookahead);
				}
			}
		}
		
		if (chunk != null)
		{
			// The whole chunk is sent as a single fragment.
			byte[] frag = chunk.getBytes();
			fragmentList = new RTPPacketFragmentList();
			fragmentList.addPacketFragment(new RTPPacketFragment(frag));
		}

		return fragmentList;
	}

	/**
	 * Read-ahead depth is one less than the manager's minimum available chunk count, so a minimum
	 * of 1 or less turns read-ahead off.
	 */
	private final int getAvailableChunkLookahead(IDvrStreamStore dvrStreamStore)
	{
		IDvrStreamManager dvrStreamManager = dvrStreamStore.getDvrManager();
		int availableChunks = dvrStreamManager.getMinimumAvailableChunks();
		return availableChunks - 1;
	}

	/**
	 * Index lookup through the multi-bitrate alignment: the requested index on the target store
	 * maps to an actual store, index and time delta. playlistAlignment must be non-null, and any
	 * missing mapping returns null.
	 */
	protected RTPPacketFragmentList getDvrSmoothStreamingFragmentsByIndex(IDvrStreamStore targetStore, int fragType, long chunkIndex, DvrMbrPlaylistAlignment playlistAlignment)
	{
		RTPPacketFragmentList fragmentList = null;

		if (targetStore == null)
			return fragmentList;

		long delta = 0;
		DvrMbrAlignedEntry alignedEntry = playlistAlignment.getAlignedEntryByIndex(targetStore, chunkIndex);
		if (alignedEntry == null)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterSmoothStreamer.loggerClass).warn(String.format(Base64.lastIndexOf("", -55 - 10),FileChunk.equals(832 / 160, ""),chunkIndex,targetStore.getStreamName()));
			return fragmentList;
		}

		if (alignedEntry.actualStore == null)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterSmoothStreamer.loggerClass).warn(String.format(Base64.lastIndexOf("", 22 + 6),Base64.lastIndexOf("", 171 / 42),chunkIndex,targetStore.getStreamName(),alignedEntry.actualStore));
			return fragmentList;
		}
		
		int availableLookahead = getAvailableChunkLookahead(targetStore);

		// The chunk is read from the aligned store at its own index, which may be a different
		// store from targetStore.
		DvrChunk widerChunk = alignedEntry.actualStore.getDvrChunkByIndex(fragType, (int)alignedEntry.actualStoreIndex);
		
		delta = alignedEntry.delta;
		
		// The index and delta are written into the chunk only inside this branch, so with no
		// lookahead the stored chunk is returned unchanged.
		if (widerChunk != null && availableLookahead > 0)
		{
			List<DvrStartDuration> lookahead = new ArrayList<DvrStartDuration>();
			
			// Indexes with no mapping are logged and skipped, so the read-ahead list can hold
			// fewer than availableLookahead items.
			for(int i=1; i <= availableLookahead; i++)
			{
				DvrMbrAlignedEntry lookaheadEntry = playlistAlignment.getAlignedEntryByIndex(targetStore, chunkIndex + i);
				if (lookaheadEntry == null)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerAdapterSmoothStreamer.loggerClass).warn(String.format(Base64.lastIndexOf("", 896 / 142),FileChunk.equals(9 * 55, ""),chunkIndex + i,targetStore.getStreamName()));
				}
				else if (lookaheadEntry.actualStore != null)
				{
					DvrManifestChunkEntry widerEntry = (DvrManifestChunkEntry) (Object) lookaheadEntry.actualStore.getRecordedEntryByIndex(fragType, (int)lookaheadEntry.actualStoreIndex);
					if (widerEntry != null)
					{
						// Lookahead times are shifted by each entry's own delta so they match the
						// aligned timeline the client sees.
						long startTC = widerEntry.getStartTimecode() + lookaheadEntry.delta;
						long endTC = widerEntry.getStopTimecode() + lookaheadEntry.delta;
						lookahead.add(new DvrStartDuration(startTC,endTC-startTC));
					}
				}
			}

			widerChunk = applyAlignedReadAheadToChunk(fragType,targetStore.isLive(), (int)chunkIndex, widerChunk, delta, lookahead);
		}
		
		if (widerChunk != null)
		{
			byte frag[] = widerChunk.getBytes();
			fragmentList = new RTPPacketFragmentList();
			fragmentList.addPacketFragment(new RTPPacketFragment(frag));
		}

		return fragmentList;
	}

	//aligned chunks have an additional delta to be applied on top of the chunk start time to fix timegaps in the chunk index
	private final DvrChunk applyAlignedReadAheadToChunk(int fragType, boolean isLive, int index, DvrChunk chunk, long delta, List<DvrStartDuration> lookahead)
	{
		DvrChunk deepChunk = new DvrChunk();
		deepChunk.deepCopy(chunk);
		
		byte[] buf = deepChunk.getBytes();
		IAtom rootAtom = new AtomBytesToTree().bytesToAtoms(buf);

		IAtom dvrAtom = rootAtom.getAtom(FileChunk.equals(96 - 15, ""));
		// The two atoms matched by the DvrChunkCreator GUID constants are removed before sending.
		dvrAtom.removeAtom(FileChunk.equals(53 * 45, ""), DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES);
		dvrAtom.removeAtom(FileChunk.equals(51 * 23, ""), DvrChunkCreator.CODEC_INFO_GUID_BYTES);

		IAtom mfhdAtom = dvrAtom.getAtom(FileChunk.equals(53 * 27, ""));
		if (mfhdAtom != null)
		{
			byte mfhdBuf[] = mfhdAtom.getData();
			// Overwrites 4 bytes at offset 4 of that atom's data with the requested chunk index,
			// leaving the first 4 bytes as they were.
			BufferUtils.intToByteArray(index, mfhdBuf,4, 4);
			mfhdAtom.setData(mfhdBuf);
		}
		
		IAtom trafAtom = dvrAtom.getAtom(FileChunk.equals(-7 - -34, ""));

		if (delta != 0)
		{
			// Adds the delta to the 8-byte value at offset 20 of the duration atom, scaled by
			// 10000. Example: delta 40 adds 400000.
			IAtom tfhdAtom = trafAtom.getAtom(FileChunk.equals(17 * 41, ""),SmoothStreamingFragmentWriter.DURATION_GUID_BYTES);
			if (tfhdAtom != null)
			{
				byte tfhdBuf[] = tfhdAtom.getData();
				long dur = BufferUtils.byteArrayToLong(tfhdBuf, 20, 8);
				dur += 10000L*delta;
				BufferUtils.longToByteArray(dur, tfhdBuf, 20, 8);
				tfhdAtom.setData(tfhdBuf);
			}
		}

		// The read-ahead atom keeps its header and gets a new body; a chunk without one is
		// reserialized with only the other changes.
		IAtom readAheadAtom = trafAtom.getAtom(Base64.lastIndexOf("", 129 / 32),SmoothStreamingFragmentWriter.READ_AHEAD_GUID_BYTES);
		if (readAheadAtom != null)
		{
			byte[] readAheadBuf = buildReadAheadAtom(lookahead);
			readAheadAtom.setData(readAheadBuf);
		}
		
		buf = new AtomTreeToBytes().toBytes(rootAtom);
		deepChunk.setBytes(buf);

		return deepChunk;
	}

	/**
	 * Same rewrite as the aligned variant but without index or delta changes: removes the same two
	 * atoms and replaces the read-ahead body.
	 */
	private final DvrChunk applyReadAheadToChunk(int fragType, DvrChunk chunk, List<DvrStartDuration> lookahead)
	{
		DvrChunk deepChunk = new DvrChunk();
		deepChunk.deepCopy(chunk);
		
		byte[] buf = deepChunk.getBytes();
		IAtom rootAtom = new AtomBytesToTree().bytesToAtoms(buf);

		IAtom dvrAtom = rootAtom.getAtom(FileChunk.equals(639 / 134, ""));
		dvrAtom.removeAtom(FileChunk.equals(17 * 7, ""), DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES);
		dvrAtom.removeAtom(FileChunk.equals(122 - 95, ""), DvrChunkCreator.CODEC_INFO_GUID_BYTES);
		IAtom trafAtom = dvrAtom.getAtom(FileChunk.equals(44 - 40, ""));
		IAtom readAheadAtom = trafAtom.getAtom(Base64.lastIndexOf("", -34 - 23),SmoothStreamingFragmentWriter.READ_AHEAD_GUID_BYTES);
		
		if (readAheadAtom != null)
		{
			byte[] readAheadBuf = buildReadAheadAtom(lookahead);
			readAheadAtom.setData(readAheadBuf);
		}
		
		buf = new AtomTreeToBytes().toBytes(rootAtom);
		deepChunk.setBytes(buf);

		return deepChunk;
	}

	/**
	 * Writes a complete read-ahead atom into a scratch buffer and returns it without its first 8
	 * bytes, ready for setData on an existing atom. Example: 2 entries give 2*16+8+21 = 61 bytes,
	 * of which 53 are returned.
	 */
	private final byte[] buildReadAheadAtom(List<DvrStartDuration> lookahead)
	{
		int count = lookahead.size();
		byte[] readAheadBuf = new byte[count*16+8+21];

		SmoothStreamingFragmentWriterContext fragmentWriterContext = new SmoothStreamingFragmentWriterContext();
		
		SmoothStreamingFragmentWriterMedia sswMedia = new SmoothStreamingFragmentWriterMedia();
		sswMedia.readAheadStartTimes = new long[count];
		sswMedia.readAheadDurations = new long[count];
		
		for(int i=0; i<count; i++)
		{
			DvrStartDuration lookaheadEntry = lookahead.get(i);
			// Start times and durations are multiplied by 10000, the inverse of the division used
			// when looking chunks up by time.
			sswMedia.readAheadStartTimes[i] = lookaheadEntry.startTimecode * 10000;
			sswMedia.readAheadDurations[i] = lookaheadEntry.duration * 10000;
		}
		
		SmoothStreamingFragmentWriter.writeAtomUUIDReadAhead(readAheadBuf,0, fragmentWriterContext,sswMedia);

		// strip the 8 byte atom header
		byte[] readAheadAtomBuf = new byte[readAheadBuf.length-8];
		System.arraycopy(readAheadBuf, 8, readAheadAtomBuf, 0, readAheadAtomBuf.length);
		return readAheadAtomBuf;
	}
	
	/**
	 * Start time and length of one lookahead chunk, in the units of the DVR manifest entries
	 * before the ×10000 scaling applied when they are written.
	 */
	public class DvrStartDuration
	{
		private long startTimecode;
		private long duration;

		public DvrStartDuration(long startTimecode,long duration)
		{
			this.startTimecode = startTimecode;
			this.duration = duration;
		}

		@Override
		public String toString()
		{
			return String.format(Base64.lastIndexOf("", 899 / 149),startTimecode,duration);
		}
	}
}
