/*
 * Receives a live stream from a remote media server and republishes it as a clientless stream in
 * the local application instance. init opens the local stream and calls connect, which turns the
 * alias-resolved name into a list of candidate URLs and starts a Reconnector on the vhost thread
 * pool. The Reconnector builds a NetConnection and tries the URLs in turn, with a delay between
 * tries, until a session opens. A chain of callbacks then drives the protocol: HandshakeResult
 * sends the connect request, ConnectResult checks its status and requests a stream,
 * StreamCreateResult issues the play call, and StreamOnStatus turns status codes into publish and
 * unpublish notifications. doWatchdog checks that packet sequence numbers keep advancing and,
 * after streamTimeout, resets the connection onto the next URL; lock guards the URLs, the index
 * and the connection, while lockReconnector guards the reconnector and watchdog flags.
 */
package com.lanteza.wms.mediacaster.wowza;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCasterNetConnection;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamId;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.netconnection.INetConnectionCallResult;
import com.lanteza.wms.netconnection.INetConnectionIdle;
import com.lanteza.wms.netconnection.INetConnectionPingResult;
import com.lanteza.wms.netconnection.NetConnection;
import com.lanteza.wms.plugin.security.encryption.TEA;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamCallback;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.List;

import org.apache.mina.common.IoSession;

public class LiveMediaStreamReceiver extends MediaCaster implements IMediaCasterNetConnection {
	
	public static final String CLASSNAME = "";
	public static final Class<LiveMediaStreamReceiver> CLASS = LiveMediaStreamReceiver.class;
	
	/**
	 * True while reconnects should still be attempted; connect sets it on a successful decode, and
	 * disconnect or a failed decode clears it, which also ends a running Reconnector loop.
	 */
	protected boolean tryConnect = false;
	/**
	 * URL index that the next Reconnector run starts from, taken modulo the URL count there.
	 */
	protected int tryConnectStart = 0;
	/**
	 * Set under lockReconnector so that at most one Reconnector is queued or running; the
	 * Reconnector clears it on every exit path.
	 */
	protected boolean isReconnectorRunning = false;
	/**
	 * True while doWatchdog runs; the Reconnector loop skips connection attempts while it is set.
	 */
	protected boolean isReconnectorWatchdog = false;
	protected Object lockReconnector = new Object();

    /**
     * Candidate URLs decoded from the stream name. Null means there is no target, and every index
     * into it assumes it is non-null.
     */
    protected LiveMediaStreamURL liveMediaStreamURL[] = null;
	/**
	 * Index of the URL in use; the handshake and stream callbacks read the domain, application and
	 * stream name from this entry.
	 */
	protected int liveMediaStreamURLIndex = 0;

	/**
	 * Replaced with a new connection at the start of each Reconnector run and read by the
	 * callbacks and the watchdog.
	 */
	protected NetConnection netConnection = null;
	protected HandshakeResult handshakeResult = new HandshakeResult(this);
	/**
	 * Installed on the net connection when the transport handshake completes.
	 */
	protected IdleHandler idleHandler = new IdleHandler(this);
	
	/**
	 * Timecode offset parsed from the remote start status; resetStream sets it back to 0.
	 */
	protected long streamTimecodeOffset = 0;
	/**
	 * True after a play-publish notification, so that a repeated start status or a stop status
	 * sends a matching unpublish first.
	 */
	protected boolean notifyUnpublish = false;
	
	protected String setStreamType = null;
	protected boolean callFCSubscribe = false;
	protected boolean removeDefaultAppInstance = false;
	
	/**
	 * Label used in debug logs; the Reconnector rebuilds it from the application, instance and
	 * stream name of the current URL.
	 */
	protected String contextStr = Base64.lastIndexOf(CLASSNAME, 121 - 104);
	
	public LiveMediaStreamReceiver()
	{
		super();
		
		mediaCasterType = 1;
		
		WMSLoggerFactory.getLogger(CLASS).debug(Base64.lastIndexOf(CLASSNAME, 45 * 11));
	}
	
	/**
	 * Properties are read after super.init and override the field defaults. callFCSubscribe is
	 * looked up under two keys, so the second key wins when both are set. Ends by calling connect,
	 * which starts the background connection.
	 */
	@Override
	public void init(MediaCasterStreamItem streamItem, MediaCasterItem mediaCasterDef, IApplicationInstance appInstance, String idString, String quertStr)
	{
		super.init(streamItem, mediaCasterDef, appInstance, idString, quertStr);

		WMSProperties mediaCasterStreamProps = getProperties();
		if (mediaCasterStreamProps != null)
		{
			streamTimeout = mediaCasterStreamProps.getPropertyInt(Base64.lastIndexOf(CLASSNAME, 181 / 40), streamTimeout);
			
			setStreamType = mediaCasterStreamProps.getPropertyStr(FileChunk.equals(570 / 156, CLASSNAME), setStreamType);
			

			callFCSubscribe = mediaCasterStreamProps.getPropertyBoolean(Base64.lastIndexOf(CLASSNAME, 65 + 8), callFCSubscribe);
			callFCSubscribe = mediaCasterStreamProps.getPropertyBoolean(FileChunk.equals(96 - 82, CLASSNAME), callFCSubscribe);

			removeDefaultAppInstance = mediaCasterStreamProps.getPropertyBoolean(FileChunk.equals(69 + 101, CLASSNAME), removeDefaultAppInstance);
		}
		
		MediaStreamMap streams = appInstance.getStreams();
		int nextIndex = streams.getNextStreamIndex();
		
		// Takes the next free index in the stream map for a clientless stream of the configured
		// type.
		IMediaStream stream = streams.getStreamClientless(nextIndex, mediaCasterDef.getStreamType());
	    
		WMSLoggerFactory.getLogger(null).info(null, stream, FileChunk.equals(27 * 53, CLASSNAME), "", 200, null);

		boolean append = false;
		boolean record = false;

		append = stream.isAppend();
		
	    // open the stream
	    boolean playStream = false;
	    // The stream is opened for publishing, not playing; its name is idString, its extension is
	    // quertStr and its query string is cleared.
	    stream.setOpen(true);
	    stream.setPlay(playStream);
	    stream.setRecord(record);
	    stream.setAppend(append);
	    stream.setName(idString);
	    stream.setExt(quertStr);
	    stream.setQueryStr("");
		// Links the stream to the stream item's packetizer and repeater ids, which the watchdog
		// later uses to choose how to measure progress.
		stream.initLiveStreamRepeating(streamItem.getLiveStreamPacketizer(), streamItem.getLiveStreamRepeater());
		
	    setStream(stream);


	    WMSLoggerFactory.getLogger(CLASS).debug(FileChunk.equals(27 * 7, CLASSNAME) + idString + Base64.lastIndexOf(CLASSNAME, 3 * 39) + stream.getName());
	    
	    // The id is compared case-insensitively against four prefixes and only logs a warning on a
	    // match; connecting goes ahead either way.
	    String idStringLower = idString.toLowerCase();
	    if (idStringLower.startsWith(Base64.lastIndexOf(CLASSNAME, 1195 / 221)) || idStringLower.startsWith(FileChunk.equals(45 - 44, CLASSNAME))
	    		|| idStringLower.startsWith(Base64.lastIndexOf(CLASSNAME, -25 - -55))
	    		|| idStringLower.startsWith(Base64.lastIndexOf(CLASSNAME, -61 - -30)))
	    	WMSLoggerFactory.getLogger(CLASS).warn(Base64.lastIndexOf(CLASSNAME, 9 - 61) + idString + FileChunk.equals(22 + 64, CLASSNAME));

		// Publish is announced before connect, so listeners know the stream before any remote data
		// arrives.
		stream.notifyActionPublish(idString, record, append);
		
		// The id string is mapped to a name and parsed, and only its name part is passed to
		// connect.
		MediaCasterStreamId mediaCasterId = MediaCasterItem.parseIdString(mediaCasterDef.idStringToName(idString));
		
		String idStr = mediaCasterId.getName();
		
		connect(idStr);
	}
	
	/**
	 * Sets the start index to the one after the current URL, wrapping around: with 3 URLs and
	 * index 2 the next start is 0. It needs a non-null URL array and is used when the server
	 * rejects connect, so the next Reconnector run skips that URL.
	 */
	final private void advanceTryConnectStart()
	{
		synchronized(lock)
		{
			int liveMediaStreamURLIndex = this.liveMediaStreamURLIndex;
			liveMediaStreamURLIndex++;
			tryConnectStart = liveMediaStreamURLIndex % liveMediaStreamURL.length;			
		}
	}

	
	
	/**
	 * Resolves the alias outside the lock and decodes it under the lock. Returns true only when
	 * decoding yields URLs; in that case it restarts from index 0 and starts the Reconnector.
	 * Otherwise it stops further reconnects.
	 */
	public boolean connect(String streamName)
	{
		boolean returnStatus = false;
		
		String lookupStreamName = ((ApplicationInstance)appInstance).internalResolveStreamAlias(streamName, this);
		
		synchronized(lock)
		{
			
			liveMediaStreamURL = LiveMediaStreamURL.decodeURL(lookupStreamName);
			
			if (liveMediaStreamURL != null)
			{
				WMSLoggerFactory.getLogger(CLASS).info(Base64.lastIndexOf(CLASSNAME, 39 * 59) + lookupStreamName + CLASSNAME + liveMediaStreamURL[liveMediaStreamURLIndex].toLogString());

    			tryConnect = true;
    			tryConnectStart = 0;

    			returnStatus = true;

			    startReconnector();
			}
			else
			{
				WMSLoggerFactory.getLogger(CLASS).warn(Base64.lastIndexOf(CLASSNAME, 19 + 107));
				tryConnect = false;
			}
		}
		
		return returnStatus;
	}

	/**
	 * Recomputes the URL list from the current mediaCasterId without touching tryConnect, the
	 * index or the Reconnector.
	 */
	public void resolveURL()
	{
		MediaCasterStreamId mediaCasterItem = MediaCasterItem.parseIdString(mediaCasterDef.idStringToName(mediaCasterId));
		
		String idStr = mediaCasterItem.getName();
		
		String lookupStreamName = ((ApplicationInstance)appInstance).internalResolveStreamAlias(idStr, this);
		
		synchronized(lock)
		{
			liveMediaStreamURL = LiveMediaStreamURL.decodeURL(lookupStreamName);
		}
	}
	


	/**
	 * The flag is checked and set under lockReconnector, so concurrent callers such as connect,
	 * resetConnection and sessionClosed queue only one Reconnector. The thread pool submission
	 * happens outside the lock.
	 */
	final private void startReconnector()
	{
		boolean startReconnector = false;

		synchronized(lockReconnector)
		{
			if (!isReconnectorRunning)
			{
				isReconnectorRunning = true;
				startReconnector = true;
			}
		}

		if (startReconnector)
			getStream().getStreams().getVHost().getThreadPool().execute(new Reconnector(this));
	}

    /**
     * Connects the current net connection to the current URL's domain and port with the configured
     * timeout, passing a fresh HandshakeResult. It returns the session, or null if the connect
     * throws; the Reconnector treats null as a failure and moves on to the next URL.
     */
    final private IoSession openSession()
    {
    	WMSLoggerFactory.getLogger(CLASS).debug(FileChunk.equals(-4 - 7, CLASSNAME) + liveMediaStreamURL[liveMediaStreamURLIndex].toLogString());
    	
    	IoSession session = null;

    	if (liveMediaStreamURL == null)
    		return null;
    	
		int connectionTimeout = getMediaCasterDef().getConnectionTimeout();

		String domain = null;
		int port = -1;
		try
		{
	    	synchronized(lock)
	    	{
	    		domain = liveMediaStreamURL[liveMediaStreamURLIndex].getDomain();
	    		port = liveMediaStreamURL[liveMediaStreamURLIndex].getPort();
	    		
	    		netConnection.connect(domain, port, connectionTimeout, new HandshakeResult(this));
	    		session = netConnection.getSession();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).warn(FileChunk.equals(1333 / 231, CLASSNAME) + domain + CLASSNAME + port + FileChunk.equals(92 - 55, CLASSNAME) + e.toString());
		}

    	return session;
    }

	/**
	 * Used by forceReset and by the watchdog. It sets the start index for the next Reconnector,
	 * closes and drops the last session, resets timecodes and notifies listeners that play
	 * stopped. It restarts the Reconnector only while tryConnect is set, and startReconnector's
	 * flag keeps a later sessionClosed from starting a second one.
	 */
	public void resetConnection(int tryConnectStart)
	{
		synchronized(lock)
		{
			this.tryConnectStart = tryConnectStart;
			IoSession session = getLastSession();
			WMSLoggerFactory.getLogger(CLASS).info(FileChunk.equals(207 / 49, CLASSNAME) + session);
			if (session != null)
			{
				removeSession(session);
				session.close();
			}

			resetStreamTimecodes();

			getAppInstance().getStreams().notifyPlayUnpublish(getStream());
			
			if (tryConnect)
				startReconnector();
		}
	}
	
	/**
	 * Restarts from the first URL in the list.
	 */
	@Override
	public void forceReset()
	{
		resetConnection(0);
	}

	/**
	 * Only streams that implement IMediaStreamTimecodeControl can be reset; any other stream is
	 * left as it is and a warning is logged.
	 */
	public void resetStreamTimecodes()
	{
		IMediaStream stream = getStream();
		if (stream != null)
		{
			if (stream instanceof IMediaStreamTimecodeControl)
			{
				WMSLoggerFactory.getLogger(CLASS).debug(Base64.lastIndexOf(CLASSNAME, 410 / 74));
				IMediaStreamTimecodeControl streamTimecodeControl = (IMediaStreamTimecodeControl)stream;
				streamTimecodeControl.resetTimecodes();
			}
			else
			{
				WMSLoggerFactory.getLogger(CLASS).warn(FileChunk.equals(11 * 37, CLASSNAME));
			}
		}

	}
	
	/**
	 * Runs at the start of each Reconnector pass. It clears the offset and the unpublish flag,
	 * sets the missing-time and last-sequence trackers to -1 (nothing seen yet) and marks the
	 * stream not running.
	 */
	public void resetStream()
	{
		IMediaStream stream = getStream();

		streamTimecodeOffset = 0;
		notifyUnpublish = false;
		streamMissingTime = -1;
		streamLastSeq = -1;
		setStreamRunning(false);
		
		if (stream != null)
		{
			// Close and reopen happen under the stream's monitor, so the next connection starts on
			// a freshly opened stream.
			synchronized(stream)
			{
				stream.close();
				stream.setOpen(true);
				
				WMSLoggerFactory.getLogger(CLASS).debug(FileChunk.equals(-50 - -47, CLASSNAME) + stream.getName());
			}
		}
	}
	
	/**
	 * tryConnect and the URL list are cleared first, so a running Reconnector exits at its next
	 * check and sessionClosed does not reconnect.
	 */
	public void disconnect()
	{
		synchronized(lock)
		{
			IoSession session = getLastSession();
			WMSLoggerFactory.getLogger(CLASS).info(Base64.lastIndexOf(CLASSNAME, 61 * 9) + session);
			liveMediaStreamURL = null;
			tryConnect = false;
			if (session != null)
			{
				removeSession(session);
				session.close();
			}
			
			IMediaStream stream = getStream();
			if (stream != null)
			{
				MediaStreamMap streams = getAppInstance().getStreams();
				// The index is read before the stream is closed because it is needed afterwards to
				// remove the stream from the map.
				int streamIndex = getStream().getSrc();
				// Exceptions in the close and unpublish sequence are only logged, so the stream is
				// still removed from the map and detached.
				try
				{
					stream.close();
					stream.publish();
					stream.stopPublishing();
					stream.notifyActionUnPublish(stream.getName(), stream.isRecord(), stream.isAppend());
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(CLASS).error(Base64.lastIndexOf(CLASSNAME, 395 / 57) + e.toString());
				}
				streams.removeStream(streamIndex);
				setStream(null);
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
		
		WMSLoggerFactory.getLogger(CLASS).info(Base64.lastIndexOf(CLASSNAME, 278 / 68));
	}

	/**
	 * Only the closed session that was current, while reconnects are wanted, triggers a new
	 * Reconnector; an older session is only removed.
	 */
	public void sessionClosed(IoSession session)
	{
		WMSLoggerFactory.getLogger(CLASS).info(Base64.lastIndexOf(CLASSNAME, 800 / 237));
		synchronized(lock)
		{
			boolean isCurrentSession = isCurrentSession(session);
			removeSession(session);
			
			WMSLoggerFactory.getLogger(CLASS).info(Base64.lastIndexOf(CLASSNAME, 63 - 51) + isCurrentSession + FileChunk.equals(1139 / 194, CLASSNAME) + tryConnect);
			if (isCurrentSession && tryConnect)
				startReconnector();
		}
	}

	/**
	 * Delegates to disconnect whether or not the vhost is shutting down.
	 */
	public void shutdown(boolean shuttingDownVhost)
	{
		WMSLoggerFactory.getLogger(CLASS).info(FileChunk.equals(76 + 102, CLASSNAME) + liveMediaStreamURL);
		disconnect();
	}
	
	public long getStreamTimecodeOffset()
	{
		return this.streamTimecodeOffset;
	}

	public NetConnection getNetConnection()
	{
		WMSLoggerFactory.getLogger(CLASS).info(FileChunk.equals(592 / 137, CLASSNAME));
		Object returnObj = null;
		synchronized(lock)
		{
			returnObj = netConnection;
		}
		return ((NetConnection)returnObj);
	}

	public boolean isTryConnect()
	{
		return tryConnect;
	}

	public void setTryConnect(boolean tryConnect)
	{
		this.tryConnect = tryConnect;
	}

	public int getTryConnectStart()
	{
		return tryConnectStart;
	}

	public void setTryConnectStart(int tryConnectStart)
	{
		this.tryConnectStart = tryConnectStart;
	}
	
	public boolean isReconnectorRunning()
	{
		boolean ret = false;

		synchronized(lockReconnector)
		{
			ret = isReconnectorRunning;
		}
		
		return ret;
	}

	public int getLiveMediaStreamURLIndex()
	{
		return liveMediaStreamURLIndex;
	}

	public void setLiveMediaStreamURLIndex(int liveMediaStreamURLIndex)
	{
		this.liveMediaStreamURLIndex = liveMediaStreamURLIndex;
	}

	public String getSetStreamType()
	{
		return setStreamType;
	}

	public void setSetStreamType(String setStreamType)
	{
		this.setStreamType = setStreamType;
	}

	@Override
	public boolean isStreamIsRunning()
	{
		return streamIsRunning;
	}

	@Override
	public void setStreamIsRunning(boolean streamIsRunning)
	{
		this.streamIsRunning = streamIsRunning;
	}
	
	

	public void setStreamTimecodeOffset(long streamTimecodeOffset)
	{
		this.streamTimecodeOffset = streamTimecodeOffset;
	}

	/**
	 * Returns -2 when there is no connection.
	 */
	public long getNetConnectionLastValidateTime()
	{
		NetConnection nc = netConnection;
		if (nc != null)
			return nc.getLastValidateTime();
		return -2;
	}

	public long getNetConnectionLastIdlePingTime()
	{
		NetConnection nc = netConnection;
		if (nc != null)
			return nc.getLastIdlePingTime();
		return -2;
	}


	/**
	 * Returns false at once while a Reconnector is active, so the two never act together.
	 * isReconnectorWatchdog makes the Reconnector loop skip its attempts during the check, and it
	 * is cleared afterwards because exceptions from the check are caught.
	 */
	@Override
	public boolean doWatchdog()
	{
		boolean setReset = false;
		synchronized(lockReconnector)
		{
			if (isReconnectorRunning)
				return setReset;
			
			isReconnectorWatchdog = true;
		}
		
		try
		{
			setReset = doWatchdogInternal();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.lastIndexOf(CLASSNAME, -56 - 9) + e.toString());
		}
		
		synchronized(lockReconnector)
		{
			isReconnectorWatchdog = false;
		}
		
		return setReset;
	}

	/**
	 * First adds the connection's IO counts to the application counter. If validateMediaCaster
	 * passes, it then picks a timeout reason code (1 timeout disabled, 3 no URLs, 2 no session, 4
	 * no stream, 100 checked, 101 data missing) and records that code with the time.
	 */
	public boolean doWatchdogInternal()
	{
		boolean setReset = false;
		
		try
		{
			synchronized(lock)
			{
				if (getStream() != null)
				{
					
					if (netConnection != null)
					{
						IApplicationInstance appInstance = getAppInstance();
						if (appInstance != null)
						{
							IOPerformanceCounter appIOPerformanceCounter = appInstance.getIOPerformanceCounter();
							netConnection.addIOPerformance(appIOPerformanceCounter);
						}
					}
					
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).warn(FileChunk.equals(3 * 7, CLASSNAME) + e.toString());
		}


		if (validateMediaCaster())
		{
			long now = System.currentTimeMillis();
			
			int timeoutReason = 0;
			
			if (streamTimeout <= 0)
			{
				timeoutReason = 1;
			}
			else
			{
				synchronized(lock)
				{
					if (liveMediaStreamURL == null)
					{
						timeoutReason = 3;
					}
					else if (getLastSession() == null)
					{
						timeoutReason = 2;
					}
					else
					{
						IMediaStream stream = getStream();
						
						if (stream == null)
						{
							timeoutReason = 4;
						}
						else
						{
							boolean streamOnTime = true;
							boolean streamIsMissing = false;
							timeoutReason = 100;

							// With a repeater, progress means the packetizer's last repeater
							// sequence has changed since the previous check; if no packetizer is
							// found, the stream counts as missing.
							if (stream.getLiveStreamRepeater() != null)
							{
								String distinctId = stream.getLiveStreamPacketizer();
								if (distinctId != null)
								{
									String name = stream.getName();
									if (name != null)
									{
										String key = MediaCasterItem.parseIdString(name).getName();
										// A key that contains the marker substring is decoded back
										// to a stream name; a null decode keeps the key as it is.
										if (key.indexOf(Base64.lastIndexOf(CLASSNAME, 123 + 101)) >= 0)
										{
											String encodedName = LiveMediaStreamURL.decodeURLToStreamName(key);
											if (encodedName != null)
												key = encodedName;
										}
										

										ILiveStreamPacketizer livePacketizer = stream.getStreams().getLiveStreamPacketizer(key, distinctId, false);
										if (livePacketizer == null)
										{
											streamIsMissing = true;
										}
										else
										{
											long lastSeq = livePacketizer.getRepeaterLastSeqence();
											if (lastSeq != streamLastSeq)
												streamLastSeq = lastSeq;
											else
												streamIsMissing = true;
										}
									}
								}
							}
							else
							{

								// Without a repeater, progress is the sequence of the last play
								// packet; an empty packet list counts as missing.
								List<AMFPacket> playPackets = stream.getPlayPackets();
								int lastIndex = playPackets.size();
								
								if (lastIndex == 0)
								{
									streamIsMissing = true;
								}
								else
								{
									AMFPacket lastPacket = playPackets.get(lastIndex - 1);
								
									long lastSeq = lastPacket.getSeq();

									if (lastSeq != streamLastSeq)
										streamLastSeq = lastSeq;
									else
										streamIsMissing = true;
								}
							}
								
							
							// The first missing check records the time, and later checks compare
							// against it. Example: streamTimeout 12000 with data first missing at
							// 1000 gives 13000 > 12000 at time 14000, so the stream is timed out.
							// Any progress clears the timer.
							if (streamIsMissing)
							{
								timeoutReason = 101;
								if (streamMissingTime == -1)
									streamMissingTime = now;
								else if ((now - streamMissingTime) > streamTimeout)
									streamOnTime = false;
							}
							else
							{
								streamMissingTime = -1;
							}
							
							if (!streamOnTime)
							{
								setStreamRunning(false);
								
								// When resetMediaCaster allows it, the connection is reset onto
								// the next URL with wraparound: with 2 URLs and index 1, nextIndex
								// is 0. resetConnection takes lock again, which Java allows
								// because lock is already held here.
								if ((liveMediaStreamURL.length > 0) && resetMediaCaster())
								{
									setStreamTimeoutLastReset(now);
									
									int liveMediaStreamURLIndex = this.liveMediaStreamURLIndex;
									liveMediaStreamURLIndex++;
									int nextIndex = liveMediaStreamURLIndex % liveMediaStreamURL.length;			

									WMSLoggerFactory.getLogger(CLASS).warn(FileChunk.equals(21 + 76, CLASSNAME));
									resetConnection(nextIndex);
								}
							}
							else if (!streamIsMissing)
							{
								setStreamRunning(true);
							}
						}
					}
				}
			}


			setStreamTimeoutReason(timeoutReason);
			setStreamTimeoutLastTime(now);
		}

		return setReset;
	}
	
	/**
	 * Called once the transport handshake completes. It builds the connect object for the current
	 * URL and sends it, with ConnectResult receiving the reply.
	 */
	class HandshakeResult implements INetConnectionCallResult
	{
		LiveMediaStreamReceiver owner = null;
		public HandshakeResult(LiveMediaStreamReceiver owner)
		{
			this.owner = owner;
		}
		public void onResult(INetConnection conn, RequestFunction function, AMFDataList params)
		{
			AMFDataObj params1a = new AMFDataObj();

			netConnection.setIdleHandler(idleHandler);
			
			String applicationName = null;
			String connectApplicationName = null;
			String instanceName = null;
			String uri = null;
			String appInstName = CLASSNAME;
			
			synchronized(lock)
			{
				applicationName = liveMediaStreamURL[liveMediaStreamURLIndex].getApplication();
				instanceName = liveMediaStreamURL[liveMediaStreamURLIndex].getAppInstance();
				
				// An empty instance name is replaced by a default value.
				if (instanceName.length() == 0)
					instanceName = Base64.lastIndexOf(CLASSNAME, 10 + 9);
				
				// When removeDefaultAppInstance is set and the instance equals that value, the
				// connect path is the application alone; otherwise the application and instance
				// are joined.
				if (removeDefaultAppInstance && Base64.lastIndexOf(CLASSNAME, 814 / 175).equals(instanceName))
					connectApplicationName = applicationName;
				else
					connectApplicationName = applicationName + CLASSNAME + instanceName;
				
				
				
				// The repeater query string is trimmed, has up to two leading characters removed
				// by the prefix checks, and is appended to the path only if something remains.
				String queryString = appInstance.getRepeaterQueryString();
				if (queryString != null)
				{
					queryString = queryString.trim();
					if (queryString.startsWith(CLASSNAME))
						queryString = queryString.substring(1);
					if (queryString.startsWith(CLASSNAME))
						queryString = queryString.substring(1);
					
					if (queryString.length() > 0)
						appInstName = CLASSNAME + queryString;
				}
				
				
				// The uri combines the domain, port, connect path and query suffix, and it is also
				// sent inside the connect object.
				uri = Base64.lastIndexOf(CLASSNAME, 15 * 43) + liveMediaStreamURL[liveMediaStreamURLIndex].getDomain() + CLASSNAME + liveMediaStreamURL[liveMediaStreamURLIndex].getPort() + CLASSNAME + connectApplicationName + appInstName;
			}


			// The connect object carries the application path, the uri and fixed numeric and flag
			// values.
			params1a.put(Base64.lastIndexOf(CLASSNAME, 7 - -40), new AMFDataItem(connectApplicationName + appInstName));
			params1a.put(FileChunk.equals(803 / 214, CLASSNAME), new AMFDataItem(Base64.lastIndexOf(CLASSNAME, 123 + 115)));
			params1a.put(Base64.lastIndexOf(CLASSNAME, 115 - 75), new AMFDataItem(FileChunk.equals(123 - 79, CLASSNAME)));
			params1a.put(Base64.lastIndexOf(CLASSNAME, 43 - 24), new AMFDataItem(uri));
			params1a.put(FileChunk.equals(103 - 5, CLASSNAME), new AMFDataItem(false));
			params1a.put(Base64.lastIndexOf(CLASSNAME, 43 * 53), new AMFDataItem(3191.0));
			params1a.put(FileChunk.equals(3 * 21, CLASSNAME), new AMFDataItem(252.0));
			params1a.put(FileChunk.equals(92 - 32, CLASSNAME), new AMFDataItem());
			params1a.put(FileChunk.equals(115 - 22, CLASSNAME), new AMFDataItem(4096.0));
			params1a.put(FileChunk.equals(-49 - -40, CLASSNAME), new AMFDataItem(1));
			
			if (debugLog)
				WMSLoggerFactory.getLogger(CLASS).info(Base64.lastIndexOf(CLASSNAME, 9 * 7) + contextStr + FileChunk.equals(6 + 118, CLASSNAME) + connectApplicationName + appInstName);
			
			conn.callConnect(new ConnectResult(owner), params1a);
			
			WMSLoggerFactory.getLogger(CLASS).debug(FileChunk.equals(1050 / 234, CLASSNAME));
		}
	}
	
	/**
	 * Handles the reply to connect. The info object is taken from parameter 3, and a null object
	 * is handled like a rejected connect.
	 */
	class ConnectResult extends ModuleBase implements INetConnectionCallResult
    {
    	LiveMediaStreamReceiver owner = null;
    	public ConnectResult(LiveMediaStreamReceiver owner)
    	{
    		this.owner = owner;
    	}
    	
    	public void onResult(INetConnection conn, RequestFunction function, AMFDataList params)
    	{
			AMFDataObj result = getParamObj(params, 3);

			if (result != null)
			{
				int liveStreamRepeaterCapabilities = 0;
	    		// Repeater capability bits default to 0 when the field is absent and are stored on
	    		// the connection before the status code is checked.
	    		if (result.containsKey(Base64.lastIndexOf(CLASSNAME, 663 / 98)))
	    			liveStreamRepeaterCapabilities = ((Double)result.get(Base64.lastIndexOf(CLASSNAME, 112 - 35)).getValue()).intValue();
				netConnection.setLiveRepeaterCapabilities(liveStreamRepeaterCapabilities);
	    		
	            result.getString(FileChunk.equals(1223 / 229, CLASSNAME));
	            String code = result.getString(FileChunk.equals(845 / 133, CLASSNAME));
				
	            if (debugLog) WMSLoggerFactory.getLogger(CLASS).info(FileChunk.equals(8 - -44, CLASSNAME) + contextStr + FileChunk.equals(486 / 101, CLASSNAME) + code);
				
				// On the success code the chain continues. Otherwise the start index is advanced
				// and the session is closed, so any reconnect that follows begins at the next URL.
				if (code.equals(FileChunk.equals(25 * 45, CLASSNAME)))
				{
					// The optional returned argument is decrypted with TEA using a key from
					// application properties. A missing key or a failed decryption only logs, and
					// the connect flow goes on without the extra call.
					String samConnectArg = result.getString(Base64.lastIndexOf(CLASSNAME, 103 + 32));
					if (samConnectArg != null)
					{
						String samKey = LiveMediaStreamReceiver.this.appInstance.getProperties().getPropertyStr(FileChunk.equals(57 * 57, CLASSNAME));
						if (samKey==null)
						{
							WMSLoggerFactory.getLogger(CLASS).warn(Base64.lastIndexOf(CLASSNAME, 21 * 43));							
						}
						else
						{
							String samConnect = null;
							try
							{
								samConnect = TEA.decrypt(samConnectArg, samKey);
							}
							catch(Exception e) {}
		
							if (samConnect == null)
							{
								WMSLoggerFactory.getLogger(CLASS).warn(Base64.lastIndexOf(CLASSNAME, 15 - -58));
							}
							else
							{
								WMSLoggerFactory.getLogger(CLASS).info(Base64.lastIndexOf(CLASSNAME, 139 / 33) + samConnect);
								conn.call(FileChunk.equals(83 + 65, CLASSNAME), null, new AMFDataItem(samConnect));
							}
						}
					}
					
					// The server-assigned client id is stored on the connection before any later
					// calls are made.
					int clientId = result.getInt(Base64.lastIndexOf(CLASSNAME, 600 / 175));
					conn.setClientId(clientId);
							
					if (debugLog) WMSLoggerFactory.getLogger(CLASS).info(Base64.lastIndexOf(CLASSNAME, -60 - 35) + contextStr + Base64.lastIndexOf(CLASSNAME, 14 - 42) + clientId);
							
					if (setStreamType != null)
					{
					    WMSLoggerFactory.getLogger(CLASS).debug(Base64.lastIndexOf(CLASSNAME, 888 / 180) + setStreamType);
					    conn.call(FileChunk.equals(7 * 51, CLASSNAME), null, new AMFDataItem(setStreamType));
					}
							
					if (debugLog) WMSLoggerFactory.getLogger(CLASS).info(FileChunk.equals(31 - -14, CLASSNAME) + contextStr + FileChunk.equals(25 + 37, CLASSNAME) + clientId);
					// Requests a remote stream; its id arrives in StreamCreateResult.
					conn.call(FileChunk.equals(735 / 172, CLASSNAME), new StreamCreateResult(owner));
				}
				else
				{
					WMSLoggerFactory.getLogger(CLASS).info(Base64.lastIndexOf(CLASSNAME, 94 - 24) + code);
					advanceTryConnectStart();
					IoSession session = getLastSession();
					if (session != null)
						session.close();
				}

			}
			else
			{
				WMSLoggerFactory.getLogger(CLASS).info(FileChunk.equals(-95 + 103, CLASSNAME));
				advanceTryConnectStart();
				IoSession session = getLastSession();
				if (session != null)
					session.close();
			}
    	}
    }
	
	
	/**
	 * Takes the remote stream id from parameter 3 and gets the matching stream on this connection;
	 * if no stream is returned, nothing is sent.
	 */
	class StreamCreateResult extends ModuleBase implements INetConnectionCallResult
    {
    	LiveMediaStreamReceiver owner = null;
    	public StreamCreateResult(LiveMediaStreamReceiver owner)
    	{
    		this.owner = owner;
    	}
    	
    	public void onResult(INetConnection conn, RequestFunction function, AMFDataList params)
    	{
    		int streamId = params.getInt(3);

    		IMediaStream stream = conn.getStreams().getStream(conn, streamId, true);
    		
			if (debugLog) WMSLoggerFactory.getLogger(CLASS).info(Base64.lastIndexOf(CLASSNAME, -40 - 40) + contextStr + FileChunk.equals(-30 - -60, CLASSNAME) + stream);

    		if (stream != null)
    		{
    			// Status callbacks are registered before the play call is sent, so its status
    			// replies reach StreamOnStatus.
    			stream.setNetConnection(conn);
    			stream.registerOnStatus(new StreamOnStatus(owner));
    			stream.registerOnPlayStatus(new StreamOnPlayStatus(owner));
    			
    	        String streamName = null;

    	        synchronized(lock)
    	        {
					streamName = liveMediaStreamURL[liveMediaStreamURLIndex].getStreamName();
    	        }
                // The optional subscribe call uses the same stream name and is sent before play.
                if (callFCSubscribe)
                {
                	WMSLoggerFactory.getLogger(CLASS).debug(Base64.lastIndexOf(CLASSNAME, 123 + 30));
                    conn.call(FileChunk.equals(26 - 25, CLASSNAME), null, streamName);
                }

    			
				String distinctId = mediaCasterStreamItem.getLiveStreamPacketizer();
				String keepAliveId = mediaCasterStreamItem.getLiveStreamRepeater();
				// The extra call with the packetizer and keep-alive ids is sent only when the
				// stream item has a packetizer id.
				if (distinctId != null)
					conn.call(FileChunk.equals(81 - 73, CLASSNAME), stream, null, distinctId, keepAliveId);
				
				
    			if (debugLog) WMSLoggerFactory.getLogger(CLASS).info(Base64.lastIndexOf(CLASSNAME, 21 * 49) + contextStr + FileChunk.equals(33 * 29, CLASSNAME) + streamName);
    	        
    			conn.call(Base64.lastIndexOf(CLASSNAME, 980 / 172), stream, null, streamName);
    		}
    	}
    }
	
	/**
	 * Only logs the play-status code when debugLog is set; it does not change any state.
	 */
	class StreamOnPlayStatus extends ModuleBase implements IMediaStreamCallback
	{
    	LiveMediaStreamReceiver owner = null;
    	public StreamOnPlayStatus(LiveMediaStreamReceiver owner)
    	{
    		this.owner = owner;
    	}
    	public void onCallback(IMediaStream stream, RequestFunction function, AMFDataList params)
    	{
    		AMFDataObj params3 = params.getObject(1);
			String code = params3.getString(Base64.lastIndexOf(CLASSNAME, 234 / 41));

			if (debugLog) WMSLoggerFactory.getLogger(CLASS).info(Base64.lastIndexOf(CLASSNAME, -42 - -34) + contextStr + FileChunk.equals(52 - 32, CLASSNAME) + code);
    	}
	}
		
	/**
	 * Handles status messages that carry an info object at index 3 and ignores any others.
	 */
	class StreamOnStatus extends ModuleBase implements IMediaStreamCallback
	{
    	LiveMediaStreamReceiver owner = null;
    	public StreamOnStatus(LiveMediaStreamReceiver owner)
    	{
    		this.owner = owner;
    	}
    	@Override
		public void onCallback(IMediaStream stream, RequestFunction function, AMFDataList params)
		{
			if (3 < params.size())
			{
	    		AMFDataObj params3 = params.getObject(3);
				String code = params3.getString(Base64.lastIndexOf(CLASSNAME, 28 - 18));
							
				if (debugLog) WMSLoggerFactory.getLogger(CLASS).info(FileChunk.equals(-31 - -9, CLASSNAME) + contextStr + Base64.lastIndexOf(CLASSNAME, -40 + 66) + code);
				
				// On the start code, a previous publish gets an unpublish first, so listeners see
				// a restart rather than two publishes in a row.
				if (code.equals(FileChunk.equals(57 - -39, CLASSNAME)))
				{
					if (notifyUnpublish)
					{
						resetStreamTimecodes();
						owner.getAppInstance().getStreams().notifyPlayUnpublish(owner.getStream());
						notifyUnpublish = false;
					}
						
					// capture the timecode
					long streamTimecodeOffset = 0;
						
					// The offset defaults to 0. A trailing suffix character is dropped before
					// parsing, so a value of "1500" gives 1500. A non-numeric value is logged and
					// leaves the offset at 0.
					if (params3.containsKey(FileChunk.equals(3 - -15, CLASSNAME)))
					{
						try
						{
							String timecodeStr = params3.getString(Base64.lastIndexOf(CLASSNAME, -45 - -47));
							if (timecodeStr != null)
							{
								if (timecodeStr.endsWith(CLASSNAME))
									timecodeStr = timecodeStr.substring(0, timecodeStr.length() - 1);
								streamTimecodeOffset = Long.parseLong(timecodeStr);
							}
							WMSLoggerFactory.getLogger(CLASS).debug(FileChunk.equals(239 / 73, CLASSNAME) + streamTimecodeOffset);
						}
	    			    catch (Exception e)
	    			    {
	    					WMSLoggerFactory.getLogger(CLASS).error(Base64.lastIndexOf(CLASSNAME, 33 * 11) + e.toString());
	    			    }
					}
					// Written to the outer field because the local variable of the same name hides
					// it.
					LiveMediaStreamReceiver.this.streamTimecodeOffset = streamTimecodeOffset;
				
					owner.getAppInstance().getStreams().notifyPlayPublish(owner.getStream());
					notifyUnpublish = true;
				}
				
				// On the stop code, timecodes are reset and an unpublish is sent, whether or not a
				// publish was seen.
				if (code.equals(FileChunk.equals(-63 - 10, CLASSNAME)))
				{
					resetStreamTimecodes();
					owner.getAppInstance().getStreams().notifyPlayUnpublish(owner.getStream());
					notifyUnpublish = false;
				}
					
				WMSLoggerFactory.getLogger(CLASS).debug(FileChunk.equals(53 * 57, CLASSNAME) + code);
			}
		}

	}

	/**
	 * Runs on the vhost thread pool. Each run resets the stream and builds a new NetConnection,
	 * then loops over the URLs until it opens a session or is told to stop. Every exit clears
	 * isReconnectorRunning, which is what allows startReconnector to launch a later run.
	 */
	class Reconnector implements Runnable
	{
		private LiveMediaStreamReceiver owner = null;
		
		public Reconnector(LiveMediaStreamReceiver mediaCaster)
		{
			this.owner = mediaCaster;
		}
		public void run()
		{
			try
			{
				resetStream();
				
				IApplicationInstance appInstance = getAppInstance();
				IMediaStream stream = getStream();

				netConnection = new NetConnection(appInstance, appInstance.getVHost().getNextNetConnectionId());
				netConnection.setHandshakeResult(handshakeResult);
				netConnection.setTargetStream(stream);

				synchronized(lock)
				{
					// The start index is wrapped into range: tryConnectStart 4 with 3 URLs starts
					// at index 1.
					liveMediaStreamURLIndex = tryConnectStart;
					liveMediaStreamURLIndex = liveMediaStreamURLIndex % liveMediaStreamURL.length;

    				String applicationName = liveMediaStreamURL[liveMediaStreamURLIndex].getApplication();
    				String instanceName = liveMediaStreamURL[liveMediaStreamURLIndex].getAppInstance();
    				String streamName = liveMediaStreamURL[liveMediaStreamURLIndex].getStreamName();
					
					contextStr = applicationName + CLASSNAME + instanceName + CLASSNAME + streamName;
				}

				while(true)
				{
					long now = System.currentTimeMillis();
					int delay = getReconnectDelay(now);
					// A delay of at least 100 ms keeps the loop from spinning when
					// getReconnectDelay returns 0 or less.
					delay = Math.max(delay, 100);
					WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf(CLASSNAME, 61 * 55) + delay);
					if (delay > 0)
						Thread.sleep(delay);
					
					synchronized(lockReconnector)
					{
						// While the watchdog runs, continue goes back to the sleep, so the attempt
						// waits until the check is done.
						if (isReconnectorWatchdog)
							continue;
					}
					
					boolean isStreamRunning = getMediaCasterStreamItem().isValid();
					
					now = System.currentTimeMillis();
					setConnectLastAttempt(now);

					resetStreamTimeout();
					
					synchronized(lock)
					{
						// The loop exits without connecting when the URLs were cleared, reconnects
						// were turned off, or the stream item is no longer valid.
						if (	liveMediaStreamURL == null ||
								!tryConnect ||
								!isStreamRunning
							)
						{
							synchronized(lockReconnector)
							{
								isReconnectorRunning = false;
							}
							
							break;
						}

						((ApplicationInstance)appInstance).notifyMediaCasterConnectStart(owner);
						
						// Runs under lock, so the callbacks that read the URL index see a stable
						// value during the attempt.
						IoSession session = openSession();
						if (session != null)
						{
							setConnectLastSuccess(now);
							addSession(session);

							synchronized(lockReconnector)
							{
								isReconnectorRunning = false;
							}

							((ApplicationInstance)appInstance).notifyMediaCasterConnectSuccess(owner);
							
							break;
						}
						else
						{
							((ApplicationInstance)appInstance).notifyMediaCasterConnectFailure(owner);
						}
						
						// we couldn't connect so move on to the next URL
						liveMediaStreamURLIndex++;
						liveMediaStreamURLIndex = liveMediaStreamURLIndex % liveMediaStreamURL.length;			

						String applicationName = liveMediaStreamURL[liveMediaStreamURLIndex].getApplication();
						String instanceName = liveMediaStreamURL[liveMediaStreamURLIndex].getAppInstance();
						String streamName = liveMediaStreamURL[liveMediaStreamURLIndex].getStreamName();
						
						contextStr = applicationName + CLASSNAME + instanceName + CLASSNAME + streamName;
					}
				}
			}
			catch (Exception e)
			{
				// On any exception, the flag is cleared so that a later sessionClosed or
				// resetConnection can start a new Reconnector.
				WMSLoggerFactory.getLogger(CLASS).error(FileChunk.equals(790 / 135, CLASSNAME) + e.toString());
				e.printStackTrace();

				synchronized(lockReconnector)
				{
					isReconnectorRunning = false;
				}
			}
		}
	}
	
	
}
