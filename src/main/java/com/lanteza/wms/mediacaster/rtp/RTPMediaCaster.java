/*
 * Pulls a live stream over RTP by asking a pluggable data provider for a session description,
 * turning it into an RTP session, and keeping that session alive. `init` loads the provider by
 * reflection and calls `connect`, which queues one `Reconnector` on the virtual host's thread
 * pool. The `Reconnector` retries `getStreamInfo` and `openRTPSession` until a session exists or
 * connecting is no longer wanted. `doWatchdog` watches packet sequence numbers and, after
 * `streamTimeout` ms without progress, calls `forceReset`, which closes the session and queues a
 * new `Reconnector`. `lock` guards the session, the provider and `connectRequested`, while
 * `reconnectLock` guards only the scheduling and watchdog flags, so the watchdog and the
 * reconnector never run their checks at the same time.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.util.RTPUtils;

import java.util.List;

import org.apache.mina.common.IoSession;

public class RTPMediaCaster extends MediaCaster
{
	/**
	 * Set when a `Reconnector` is queued and cleared only by that `Reconnector` when it stops, so
	 * at most one is queued; `doWatchdog` does nothing while it is set.
	 */
	private boolean				reconnectScheduled = false;
	/**
	 * True while `doWatchdogInternal` runs; the `Reconnector` skips its attempt and sleeps again
	 * while it is set.
	 */
	private boolean				watchdogRunning = false;
	private Object				reconnectLock = new Object();
	private String				streamName = null;
	/**
	 * Set by `connect` and cleared by `disconnect`; the `Reconnector` stops when it is false, and
	 * provider disconnects trigger a reset only when it is true.
	 */
	private boolean				connectRequested = false;
	/**
	 * Non-null only after `openRTPSession` produced a working stream; the `Reconnector` treats
	 * non-null as a successful connect.
	 */
	private RTPSession			session = null;
	
	private IRTPSessionDescriptionDataProvider dataProvider = null;
	private IRTPSessionDescriptionSessionHandler sessionHandler = new RTPSessionDescriptionSessionHandler(); 
	/**
	 * Default provider class, replaced by a property value in `init` when one is configured.
	 */
	private String dataProviderClassName = Base64.lastIndexOf("", -48-44);
	
	/**
	 * Counts `Reconnector` runs under `lock`; used only in log lines.
	 */
	private int reconnectCount = 0;
	
	/**
	 * Turned off after a failed port check so repeated attempts don't repeat the warnings, and
	 * back on after a successful connect.
	 */
	private boolean logPortWarnings = true;
	
	public RTPMediaCaster()
	{
		super();
		mediaCasterType = 3;
        WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(FileChunk.equals(23*7, "")+this.hashCode()+"");
	}
	
	@Override
	public void init(MediaCasterStreamItem mediaCasterStreamItem, MediaCasterItem mediaCasterItem, IApplicationInstance appInstance, String streamName, String streamExt)
	{
		super.init(mediaCasterStreamItem, mediaCasterItem, appInstance, streamName, streamExt);
        WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(FileChunk.equals(58+63, "")+this.hashCode()+"");
		// Keeps the inherited value when the property is absent; a value of zero or below turns
		// off the data timeout in the watchdog.
		streamTimeout = getProperties().getPropertyInt(Base64.lastIndexOf("", 33*31), streamTimeout);
		dataProviderClassName = getProperties().getPropertyStr(Base64.lastIndexOf("", 53*63), dataProviderClassName);
		
		// The provider is loaded before `connect` so the first reconnect attempt can query it.
		initDataProvider();
		
		this.streamName = streamName;
		// `connect` only queues the work; the connection itself is made later on a pool thread.
		connect();
	}
	
	private final void initDataProvider()
	{
		try
		{
			// Any failure to load, instantiate or cast the class is caught below and logged, which
			// leaves `dataProvider` null.
			Class<?> cls = Class.forName(dataProviderClassName);
			if (cls != null)
			{
				synchronized(lock)
				{
					// `newInstance` needs a public no-argument constructor; the provider gets this
					// caster so it can call back into it.
					dataProvider = (IRTPSessionDescriptionDataProvider)cls.newInstance();
					dataProvider.init(this);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMediaCaster.class).error(Base64.lastIndexOf("", -37-21)+dataProviderClassName+Base64.lastIndexOf("", -18+2)+e.toString());
		}
	}
	
	/**
	 * Passes the inner session handler so the provider can report disconnects back; returns null
	 * when no provider was loaded.
	 */
	public RTPSessionDescriptionData getStreamInfo(String streamName, int connectAttempts)
	{
		if (dataProvider != null)
			return dataProvider.getSessionDescriptionData(getAppInstance(), streamName, connectAttempts, this.sessionHandler, this);
		return null;
	}
	
	public void onSessionStart(RTPSession rtpSession)
	{
		if (dataProvider != null)
			dataProvider.sessionStart(rtpSession);
	}
	
	/**
	 * Replaces any current session, decodes the SDP into an `RTPStream`, and, when ports were not
	 * negotiated, checks and reserves local ports. It then registers the session, creates the
	 * stream, and sets up and plays every track before recording starts. `session` is assigned
	 * only when the stream exists; otherwise the reserved session ID is removed again.
	 */
	public void openRTPSession(RTPSessionDescriptionData sessionDescriptionData)
	{
		synchronized(lock)
		{
			if (this.session != null)
				closeRTPSession();
			
			String sdp = sessionDescriptionData.getSessionDescriptionData();
			
			IApplicationInstance appInstance = getAppInstance();
			RTPContext rtpContext = appInstance.getVHost().getRTPContext();
			RTPSessions rtpSessions = rtpContext.getSessions();
			String sessionID = rtpSessions.getNextSessionId();
	        // The parts are joined with empty separators, e.g. app `live`, instance `_definst_`
	        // and stream `cam1` give `live_definst_cam1`.
	        String streamID = appInstance.getApplication().getName()+""+appInstance.getName()+""+this.streamName;
	        RTPStream rtpStream = RTPUtils.decodeStreamInfo(rtpContext, streamID, sdp);
	        rtpStream.setRTSPPull(sessionDescriptionData.isPortsNegotiated());
	        
			// Without negotiation the SDP ports are fixed local ports, so each track's RTP port,
			// and its RTCP port when RTCP is used, must be accepted by the application instance; a
			// port of zero or below is not checked.
			if (!sessionDescriptionData.isPortsNegotiated())
			{
		    	boolean valid = true;
				List<String> trackNames = rtpStream.getTrackNames();
				for(String trackName : trackNames)
				{
					RTPTrack track = rtpStream.getTrack(trackName);
					if (track==null)
						continue;

					int rtpPort = track.getRTPInPortNum();
					int rtcpPort = track.getRTCPInPortNum();

					boolean portValid = true;
					boolean controlPortValid = true;
					
					if (rtpPort > 0)
						portValid = appInstance.isRTPIncomingDatagramPortValid(rtpPort);

					if (track.isRTCP() && rtcpPort > 0)
						controlPortValid = appInstance.isRTPIncomingDatagramPortValid(rtcpPort);

					if (!portValid)
					{
						if (logPortWarnings)
							WMSLoggerFactory.getLogger(RTPMediaCaster.class).warn(FileChunk.equals(724/145, "")+streamID+Base64.lastIndexOf("", 88+67)+rtpPort);
						valid = false;
					}

					if (!controlPortValid)
					{
						if (logPortWarnings)
							WMSLoggerFactory.getLogger(RTPMediaCaster.class).warn(FileChunk.equals(59*45, "")+streamID+Base64.lastIndexOf("", 1144/228)+rtcpPort);
						valid = false;
					}
				}

				// Any rejected port aborts before a session is built, releasing the reserved
				// session ID.
				if (!valid)
				{
					logPortWarnings = false;
					if (session==null)
						rtpSessions.removeSession(sessionID);
					return;
				}

				// Ports are reserved only after every track passed the check, so a failed check
				// never leaves some ports held.
				for(String trackName : trackNames)
				{
					RTPTrack track = rtpStream.getTrack(trackName);
	
					if (track==null)
						continue;

					int rtpPortNum = track.getRTPInPortNum();

					if (rtpPortNum > 0)
						rtpContext.acquireUDPPortPair(rtpPortNum);
				}
			}
 
			//
			// Open the session data
			//
			RTPSession rtpSession = new RTPSession(sessionID);
			rtpSessions.addSession(rtpSession);
			rtpStream.setMode(2);
			rtpSession.addRTSPStream(rtpStream);
			rtpSession.setAppInstance(appInstance);
			rtpStream.setAppName(appInstance.getApplication().getName());
			rtpStream.setAppInstanceName(appInstance.getName());
			
			// Splits the caster's stream name into base name and extension, using the configured
			// extension.
			String[] streamNameSet = ModuleUtils.decodeStreamExtension(streamName, mediaCasterStreamItem.getStreamExt());
			String streamNameBase = streamNameSet[0];
			String streamExt = streamNameSet[1];
			rtpStream.setStreamName(streamNameBase);
			rtpStream.setStreamNameLogging(streamNameBase);
			rtpStream.setStreamExt(streamExt);
			rtpStream.setStreamType(mediaCasterDef.getStreamType());
			
			rtpStream.setCheckSSRC(false);
			rtpStream.setCheckIpAddr(true);
			rtpSessions.notifySessionCreate(appInstance, rtpSession);

			RTPRequestStatus rtpRequestStatus = new RTPRequestStatus();
			// `announce` may already create the stream; `createStream` runs only if it did not.
			rtpStream.announce(rtpRequestStatus);
			if (!rtpStream.streamExists())
				rtpStream.createStream(rtpRequestStatus);

			// If no stream exists here, `session` stays null and the ID is removed below, which
			// the `Reconnector` counts as a failed attempt.
			if (rtpStream.streamExists())
			{
				this.setStream(rtpStream.getStream());
				
				//
				// Configure all tracks
				//
				for(String trackName : rtpStream.getTrackNames())
				{
					RTPTrack rtpTrack = rtpStream.getTrack(trackName);
					if (rtpTrack==null)
						continue;

					// Each track is set up and set playing before `record` starts reading packets
					// from the sockets.
					rtpTrack.setup(rtpRequestStatus, null);

					rtpTrack.play(rtpRequestStatus, false);
				}
		
				//
				// Start reading packets from sockets
				//
				rtpStream.record(rtpRequestStatus);

				//
				// Create the onMetaData for this stream
				//
				rtpStream.getMetadataPacket();

				// Assigned last, after tracks and recording are running, so a non-null `session`
				// always means a started stream.
				session = rtpSession;
				onSessionStart(session);
			}
			
			if (session==null)
				rtpSessions.removeSession(sessionID);
		}
	}
	
	/**
	 * Tells the provider first, even when `session` is null, then shuts down the RTP session,
	 * removes the live packetizer for the stream's name and clears the stream. Resetting the two
	 * watchdog markers to -1 makes the next session's timeout measurement start fresh.
	 */
	public void closeRTPSession()
	{
		WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(Base64.lastIndexOf("", 1111/162)+this.hashCode()+""+appInstance.getContextStr()+""+streamName+"");
		synchronized(lock)
		{
			if (dataProvider != null)
				dataProvider.sessionStop(session);
			
			if (session != null)
			{
				IApplicationInstance appInstance = getAppInstance();
				RTPContext rtpContext = appInstance.getVHost().getRTPContext();
				rtpContext.shutdownRTPSession(session);

				IMediaStream inStream = getStream();
				if (inStream != null)
				{
			        String name = inStream.getName();
			        appInstance.getStreams().removeLiveStreamPacketizer(name);
					
				}
				setStream(null);
			}
			session = null;
			streamMissingTime = -1;
			streamLastSeq = -1;
		}
	}
	
	/**
	 * Always returns true; success or failure is reported later through the application's connect
	 * notifications.
	 */
	public boolean connect()
	{
		synchronized(lock)
		{
			connectRequested = true;
			
			scheduleReconnect();
		}
		
		return true;
	}
	
	/**
	 * The flag is tested and set under `reconnectLock` so only one `Reconnector` is queued, while
	 * the pool call itself runs outside that lock.
	 */
	private final void scheduleReconnect()
	{
		boolean doReconnect = false;
		synchronized(reconnectLock)
		{
			if (!reconnectScheduled)
			{
		        reconnectScheduled = true;
		        doReconnect = true;
			}
		}
		
		if (doReconnect)
			getAppInstance().getVHost().getThreadPool().execute(new Reconnector(this));
	}
	
	/**
	 * The provider calls `onDisconnect` when its side drops; a reset follows only while a
	 * connection is still requested, so nothing reconnects after `disconnect`.
	 */
	class RTPSessionDescriptionSessionHandler implements IRTPSessionDescriptionSessionHandler
	{
		public void onDisconnect()
		{
			synchronized(lock)
			{
				if (connectRequested)
					forceReset(); 
			}
		}
	}

	public void registerPlayer(IMediaStreamPlay player)
	{
	}

	public void unregisterPlayer(IMediaStreamPlay player)
	{
	}

	public void sessionOpened(IoSession session)
	{
        WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(Base64.lastIndexOf("", 1580/250));
	}

	public void sessionClosed(IoSession session)
	{
        WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(Base64.lastIndexOf("", 28+29));
	}

	/**
	 * `connectRequested` is cleared before closing so a pending `Reconnector` exits at its next
	 * check instead of reopening the session.
	 */
	public void disconnect()
	{
		synchronized(lock)
		{
	        WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(FileChunk.equals(590/162, "")+this.hashCode()+""+appInstance.getContextStr()+""+streamName+"");
			connectRequested = false;
			closeRTPSession();
		}
	}

	@Override
	public void forceReset()
	{
		synchronized(lock)
		{
	        WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(Base64.lastIndexOf("", 39*63)+this.hashCode()+""+appInstance.getContextStr()+""+streamName+FileChunk.equals(53+17, ""));
	        
			closeRTPSession();
			
			scheduleReconnect();
		}
	}

	/**
	 * Only streams implementing `IMediaStreamTimecodeControl` can reset timecodes; other stream
	 * types log a warning, and a null stream is ignored.
	 */
	public void resetStreamTimecodes()
	{
		IMediaStream mediaStream = getStream();
		if (mediaStream != null)
		{
			if (mediaStream instanceof IMediaStreamTimecodeControl)
			{
		        WMSLoggerFactory.getLogger(RTPMediaCaster.class).debug(Base64.lastIndexOf("", -77+121));
		        ((IMediaStreamTimecodeControl)mediaStream).resetTimecodes();
			}
			else
			{
		        WMSLoggerFactory.getLogger(RTPMediaCaster.class).warn(Base64.lastIndexOf("", 948/228));
			}
		}		
	}

	/**
	 * Delegates to `disconnect` without reading the flag.
	 */
	public void shutdown(boolean lockAlreadyLock)
	{
        WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(FileChunk.equals(40+3, "")+this.hashCode()+""+appInstance.getContextStr()+""+streamName+Base64.lastIndexOf("", 11-59)+streamName);
	    
		disconnect();
	}
    
    @Override
    public boolean doWatchdog()
    {
    	synchronized(reconnectLock)
    	{
    		if (reconnectScheduled)
    			return false;
    		watchdogRunning = true;
    	}
    	
    	boolean res = false;
    	
        try
		{
        	res = doWatchdogInternal();
		}
        catch (Exception e)
		{
            WMSLoggerFactory.getLogger(MediaCaster.class).error(FileChunk.equals(35+87, "")+e.toString());
		}
		
    	synchronized(reconnectLock)
    	{
    		watchdogRunning = false;
    	}

    	return res;
    }
    
    public boolean doWatchdogInternal()
    {
    	boolean idle = false;
    	synchronized(lock)
    	{
    		// A provider reporting idle leaves the reason at 0 and skips all timeout checks.
    		if (dataProvider != null)
    			idle = dataProvider.doIdle(this);
    	}

        if (validateMediaCaster())
        {
			boolean doReconnect = false; //force a connection shutdown
			int reason = 0;
			long missingForMS = 0;
			
			long now = System.currentTimeMillis();
			
			// Reason codes recorded at the end: 0 idle, 1 timeout off, 6 no session, 4 no stream,
			// 100 data flowing, 101 data missing.
			if (!idle)
			{
				if (streamTimeout <= 0)
				{
					reason = 1;
				}
				else
				{
					synchronized(lock)
			    	{
						if (session == null)
							reason = 6;
						else
						{
			                IMediaStream inStream = getStream();
			                if (inStream == null)
			                	reason = 4;
			                else
			                {
			                	reason = 100;
			                	
			                    // Progress is judged by the sequence number of the newest play
			                    // packet; an empty list, or the same number as the previous check,
			                    // counts as missing data.
			                    List<AMFPacket> lastReadPackets = inStream.getPlayPackets();
			                    boolean streamMissingData = false;
			                    if (lastReadPackets.size() == 0)
			                    	streamMissingData = true;
			    				else
			    				{
			    					long lastSeq = lastReadPackets.get(lastReadPackets.size()-1).getSeq();
			    					if (lastSeq != streamLastSeq)
			    						streamLastSeq = lastSeq;
				                    else
				                    	streamMissingData = true;
			    				}
			    				
			    				if (streamMissingData)
			    				{
			    					reason = 101;
			    					// The first check with missing data only records the start
			    					// time. With `streamTimeout` 12000 and a start at 1000, a
			    					// check at 14000 gives 13000, which is above 12000, so a
			    					// reconnect follows.
			    					if (streamMissingTime == -1)
			    						streamMissingTime = now;
			    					else
			    					{
			    						missingForMS = now - streamMissingTime; 
				                        if ((missingForMS) > streamTimeout)
				                        	doReconnect = true;
			    					}
			    				}
			    				else
			    					streamMissingTime = -1;
			    				
			        			if (doReconnect)
			        			{
			                		// The reset proceeds only when `resetMediaCaster` returns
			                		// true; `forceReset` re-enters `lock`, which Java monitors
			                		// allow.
			                		if (resetMediaCaster())
			                		{
			                            WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(FileChunk.equals(855/197, "")+this.hashCode()+""+appInstance.getContextStr()+""+streamName+Base64.lastIndexOf("", 1287/232)+streamTimeout+FileChunk.equals(58+41, "")+missingForMS+FileChunk.equals(356/111, "")+reason);
			                            setStreamRunning(false);
			                            setStreamTimeoutLastReset(now);
			                            forceReset();
			                		}
			        			}
			        			else if (!streamMissingData)
			        				setStreamRunning(true);
			                }
						}
			    	}
				}
			}
			setStreamTimeoutReason(reason);
			setStreamTimeoutLastTime(now);
        }
    	
        return false;
    }
    
    /**
     * Runs on a pool thread and retries the connect until a session opens, `connectRequested` is
     * cleared or the stream item becomes invalid.
     */
    class Reconnector implements Runnable
    {
    	private RTPMediaCaster mediaCaster = null;
    	
    	public Reconnector(RTPMediaCaster mediaCaster)
    	{
    		this.mediaCaster = mediaCaster;
    	}
    	
		public void run()
		{
			int reconnectCountLocal = 0;
			synchronized(lock)
			{
				reconnectCount++;
				reconnectCountLocal = reconnectCount;
			}
	        WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(Base64.lastIndexOf("", 303/64)+mediaCaster.hashCode()+""+appInstance.getContextStr()+""+streamName+FileChunk.equals(520/111, "")+reconnectCountLocal);

			try
			{
				int connectAttempts = 0;
				resetStreamTimecodes();
				setStreamRunning(false);
				while (true)
				{
					long now = System.currentTimeMillis();

					// Waits at least 100 ms per pass, so the loop never spins, even when
					// `getReconnectDelay` returns zero.
					int sleepFor = Math.max(getReconnectDelay(now), 100);
					WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf("", 27*27)+sleepFor);
					if (sleepFor > 0)
						Thread.sleep(sleepFor);
					
					synchronized(reconnectLock)
					{
						if (watchdogRunning) // only do reconnects without the watchdog running
							continue;
					}
					
					boolean mediaCasterValid = getMediaCasterStreamItem().isValid();
					
					long attemptTimeMS = System.currentTimeMillis();
					
					setConnectLastAttempt(attemptTimeMS);

					resetStreamTimeout();
					
					synchronized(lock)
					{
						// On exit the scheduling flag is cleared so a later `scheduleReconnect`
						// can queue a new run.
						if (mediaCaster == null || !connectRequested || !mediaCasterValid)
						{
							synchronized(reconnectLock)
							{
								reconnectScheduled = false;
							}
							break;
						}
						
						((ApplicationInstance)appInstance).notifyMediaCasterConnectStart(mediaCaster);
						
						// `connectAttempts` counts attempts within this run, starting at 0, so the
						// provider can vary its answer on each retry.
						RTPSessionDescriptionData sessionDescriptionData = getStreamInfo(streamName, connectAttempts);
						// An invalid description counts as a failed attempt without touching the
						// current session.
						if (sessionDescriptionData.isValid())
							openRTPSession(sessionDescriptionData);
						connectAttempts++;
						
						if (session != null)
						{
							setConnectLastSuccess(attemptTimeMS);
							synchronized(reconnectLock)
							{
								reconnectScheduled = false;
							}
							((ApplicationInstance)appInstance).notifyMediaCasterConnectSuccess(mediaCaster);

							logPortWarnings = true;
							break;
						}
						else
							((ApplicationInstance)appInstance).notifyMediaCasterConnectFailure(mediaCaster);
					}
				}
			}
			catch (Exception e)
			{
				// Any exception, including an interrupted sleep, ends this run after logging.
				WMSLoggerFactory.getLogger(RTPMediaCaster.class).error(Base64.lastIndexOf("", 30+32)+e.toString());
				e.printStackTrace();
			}			
			WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(FileChunk.equals(1458/244, "")+mediaCaster.hashCode()+""+appInstance.getContextStr()+""+streamName+Base64.lastIndexOf("", 28+60)+reconnectCountLocal);
		}
    }
}
