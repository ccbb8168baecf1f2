/*
 * Holds the state of one RTSP/RTP client session: its streams (kept both by id and in insertion
 * order), the bound application instance and virtual host, request details such as URI, query,
 * referrer, user agent and addresses, authentication handlers, redirect settings and per-track
 * packetizer overrides. setAppInstance registers the session with an instance and arms shutdown.
 * shutdown then runs its body once per arming: it disconnects from the instance's connection
 * counter under the vhost write lock, deregisters the session, and shuts down and clears every
 * stream. The RTSP verb callbacks fan out to registered action listeners over a snapshot of the
 * listener list. updateLoggingValues and clearLoggingValues put and remove per-session entries in
 * the logger's global value map, and the two addIOPerformance methods fold byte-counter deltas
 * into caller-supplied counters.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.IAuthenticateRTSP;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.rtsp.RTSPResponseMessages;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class RTPSession {
	/**
	 * Values stored in lastAuthenticateMethod; a new session starts at AUTHMETHOD_UNKNOWN until a
	 * caller sets one of the other two.
	 */
	public static final int AUTHMETHOD_UNKNOWN = 0;
	public static final int AUTHMETHOD_PLAY = 1;
	public static final int AUTHMETHOD_PUBLISH = 2;
	
	protected String sessionId = null;
	protected String rtspTunnelingSessionId = null;
	/**
	 * Streams keyed by stream id; streamsOrder holds the same streams in the order they were
	 * added, and every method that adds, removes or clears streams updates both collections.
	 */
	protected Map<String, RTPStream> streams = new HashMap<String, RTPStream>();
	/**
	 * The last element of this list is the stream returned by the no-argument getRTSPStream, which
	 * the logging and IO-performance methods rely on.
	 */
	protected List<RTPStream> streamsOrder = new ArrayList<RTPStream>();
	protected IVHost vhost = null;
	protected String userAgent = Base64.lastIndexOf("", 9-2);
	protected String cookieStr = null;
	protected String ip = Base64.lastIndexOf("", 39*7);
	protected boolean isSessionValid = true;
	protected IAuthenticateRTSP authenticatePlayHandler = null;
	protected IAuthenticateRTSP authenticatePublishHandler = null;
	protected int lastAuthenticateMethod = AUTHMETHOD_UNKNOWN;
	protected IApplicationInstance appInstance = null;
	/**
	 * Shutdown flag guarded by lock: non-null means shutdown has been armed by setAppInstance and
	 * has not yet run, and shutdown swaps it back to null.
	 */
	protected IApplicationInstance appInstanceShutdown = null;
	protected boolean loggedConnect = false;
	protected WMSProperties properties = new WMSProperties();
	protected boolean isDescribe = false;
	protected boolean isAnnounce = false;
	/**
	 * Bound to this session at construction; shutdown unhooks it and sets it to null, so
	 * getRTPWriteListener returns null afterwards.
	 */
	protected RTPWriteListener rtpWriteListener = new RTPWriteListener(this);
	protected long timeCreated = -1;
	protected IOPerformanceCounter ioPerformanceCounter = new IOPerformanceCounter();
	/**
	 * Separate baselines for addIOPerformance and addIOPerformance2, so each method measures
	 * deltas since its own previous call without consuming the other's.
	 */
	protected IOPerformanceCounter totalIOPerformanceLast = new IOPerformanceCounter();
	protected IOPerformanceCounter totalIOPerformance2Last = new IOPerformanceCounter();
	/**
	 * Holder created with no connection; the constructor sets its connection type, and it is
	 * handed to the connection counter on disconnect.
	 */
	protected ConnectionHolder connectionHolder = new ConnectionHolder(null);
	protected boolean isConnected = false;
	protected RTPIdleHandler idleHandler = null;
	protected String serverIp = null;
	protected int serverPort = 80;
	protected String uri = null;
	protected String referrer = null;
	protected String queryStr = null;
	protected List<IRTSPActionNotify> actionListeners = new ArrayList<IRTSPActionNotify>();
	protected ElapsedTimer elapsedTime = new ElapsedTimer();
	/**
	 * Stays -1 until setAppInstance copies the bound instance's RTP idle frequency, or a caller
	 * sets it directly.
	 */
	protected int idleFrequency = -1;
	protected boolean debugRTSPSession = false;
	/**
	 * Both range bounds start at -1 and change only through their setters.
	 */
	protected double rtspPlayRangeStart = -1;
	protected double rtspPlayRangeStop = -1;
	protected boolean shutdownClient = false;
	/**
	 * The three packetizer override maps stay null until the matching put method first creates
	 * them, so lookups check for null before reading.
	 */
	protected Map<Integer, RTPPacketizerItem> audioPacketizers = null;
	protected Map<Integer, RTPPacketizerItem> videoPacketizers = null;
	protected Map<Integer, RTPPacketizerItem> streamPacketizers = null;
	protected boolean redirectSession = false;
	/**
	 * Default status code kept when the one-argument redirectSession is used.
	 */
	protected int redirectSessionCode = 302;
	protected String redirectSessionMessage = Base64.lastIndexOf("", 109+94);
	protected String redirectSessionURL = null;

	/**
	 * Guards only the appInstanceShutdown test-and-clear, so shutdown cannot run twice for the
	 * same arming.
	 */
	protected Object lock = new Object();
	
	/**
	 * Records creation time in wall-clock milliseconds and marks the holder's connection type as
	 * 1.
	 */
	public RTPSession(String sessionId) {
		this.sessionId = sessionId;
		this.timeCreated = System.currentTimeMillis();
		connectionHolder.setConnectionType(1);
	}

	public void acceptSession() {
		this.isSessionValid = true;
	}

	public void rejectSession() {
		this.isSessionValid = false;
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	/**
	 * Sets the stream's back-reference before indexing it. A second stream with an id that is
	 * already present replaces the map entry, but the earlier stream stays in streamsOrder, so the
	 * list then holds both.
	 */
	public void addRTSPStream(RTPStream stream) {
		stream.setSession(this);
		streams.put(stream.getStreamId(), stream);
		streamsOrder.add(stream);
	}

	/**
	 * Returns null and leaves the list untouched when the id is unknown; otherwise the same object
	 * is also removed from the ordered list.
	 */
	public RTPStream removeRTSPStream(String streamId) {
		RTPStream stream = streams.remove(streamId);
		if (stream != null)
			streamsOrder.remove(stream);
		return stream;
	}

	public RTPStream getRTSPStream(String streamId) {
		return streams.get(streamId);
	}

	/**
	 * Returns the most recently added stream, or null when there is none. For example, after
	 * adding A and then B this returns B; after removing B it returns A.
	 */
	public RTPStream getRTSPStream() {
		RTPStream stream = null;
		int streamCount = streamsOrder.size();
		if (streamCount > 0) {
			stream = streamsOrder.get(streamCount - 1);
		}
		return stream;
	}

	public IVHost getVHost() {
		return vhost;
	}

	public void setVHost(IVHost vhost) {
		this.vhost = vhost;
	}

	public String getUserAgent() {
		return userAgent;
	}

	public void setUserAgent(String userAgent) {
		this.userAgent = userAgent;
	}

	/**
	 * Forwards touch to each stream in the map; HashMap iteration gives no particular order.
	 */
	public void touch() {
		Iterator<RTPStream> streamList = streams.values().iterator();
		while (streamList.hasNext()) {
			RTPStream stream = streamList.next();
			stream.touch();
		}
	}

	public void shutdown() {
		this.shutdown(new RTPRequestStatus());
	}
	
	/**
	 * The flag is tested and cleared under lock, while the slow teardown runs outside the lock. A
	 * concurrent or repeated call finds appInstanceShutdown already null and does nothing.
	 */
	public void shutdown(RTPRequestStatus status) {

		boolean doShutdown = false;

		// make sure we havn't already called shutdown
		synchronized (lock) {
			if (appInstanceShutdown != null) {
				appInstanceShutdown = null;
				doShutdown = true;
			}
		}
		
		if (doShutdown) {
			// Disconnects from the counter only while marked connected, then clears the flag so a
			// later check sees the session as disconnected.
			if (isConnected()) {
				if (appInstance != null) {
					byte[] key = disconnectInstance(appInstance);
					if (key != null)
						verifyKey(key);
				}
				setConnected(false);
			}

			// appInstance was set in the same setAppInstance call that armed the flag, so it is
			// the instance this session registered with.
			appInstance.removeRTPSession(this);
			Iterator<RTPStream> streamList = streams.values().iterator();
			while (streamList.hasNext()) {
				RTPStream stream = streamList.next();
				// Each stream's failure is logged and swallowed so the remaining streams are still
				// shut down before the collections are cleared.
				try {
					stream.shutdown(status);
				} catch (Exception e) {
					WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.equals(24-52, "") + e.toString());
				}
			}
			streams.clear();
			streamsOrder.clear();
			
			// Null check allows shutdown to run again after a later setAppInstance re-arms it,
			// since the listener is nulled on the first run.
			if (rtpWriteListener != null)
				rtpWriteListener.unhook();
			rtpWriteListener = null;
		}
	}

    /**
     * Builds a byte array from ModuleConnect.seedBytes XORed with the bytes of a BigInteger taken
     * from MediaStreamBase.sinfo, cycling through those bytes at offset i+11. For example, with 3
     * info bytes, key[0] uses index 11 % 3 = 2 and key[1] uses index 0. The array is then passed
     * to the connection counter's disconnect and returned for verifyKey.
     */
    private final byte[] disconnectInstance(IApplicationInstance _appInstance) {
    	byte[] key = null;
    	key = new byte[ModuleConnect.seedBytes.length];
    	System.arraycopy(ModuleConnect.seedBytes, 0, key, 0, ModuleConnect.seedBytes.length);
    	BigInteger uninfo = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.equals(7*7, ""));
    	byte[] uninfoia = uninfo.toByteArray();
    	for (int i = 0; i < key.length; i++) {
    		key[i] ^= uninfoia[(i+11)%uninfoia.length];
    	}
    	// Holds the vhost application write lock around the counter update. The finally block
    	// releases it even when disconnect throws; such an exception is only logged and the key is
    	// still returned.
    	WMSReadWriteLock vhostLock = _appInstance.getVHost().getApplicationLock();
    	vhostLock.writeLock().lock();
    	try {
        	_appInstance.getConnectionCounter().disconnect(getConnectionHolder(), key);
    	} catch(Exception e) {
    		WMSLoggerFactory.getLogger(RTPSession.class).error(FileChunk.equals(1394/224, "") + e.toString());
    	} finally {
    		vhostLock.writeLock().unlock();
    	}
    	
		return key;
    }
    
	/**
	 * Recomputes the expected bytes as seedBytes XOR one sinfo value (offset ik+11) XOR a second
	 * sinfo value (offset ik+8), then compares them with key position by position. At the first
	 * mismatch it logs both byte values and terminates the JVM with System.exit(1), so any change
	 * to the bytes disconnectInstance produces ends the process during shutdown.
	 */
	private final void verifyKey(byte[] key) {
    	byte[] keyCheck = new byte[ModuleConnect.seedBytes.length];
    	System.arraycopy(ModuleConnect.seedBytes, 0, keyCheck, 0, ModuleConnect.seedBytes.length);
     	BigInteger info1 = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.equals(-64-46, ""));
    	BigInteger info2 = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.equals(39+42, ""));
    	byte[] info1b = info1.toByteArray();
    	byte[] info2b = info2.toByteArray();
    	
    	for(int ik=0; ik < ModuleConnect.seedBytes.length; ik++) {
			keyCheck[ik] ^= info1b[(ik+11)%info1b.length];
			keyCheck[ik] ^= info2b[(ik+8)%info2b.length];
    		if (key[ik] != keyCheck[ik]) {
    			WMSLoggerFactory.getLogger((Class<?>)null).error(Base64.lastIndexOf("", 35*33) + ((int)key[ik])+"" + ((int)keyCheck[ik]));
    			System.exit(1);
    		}
    	}
    }

	public boolean isSessionValid() {
		return this.isSessionValid;
	}
	
	public void setSessionValid(boolean isSessionValid) {
		this.isSessionValid = isSessionValid;
	}

	public IAuthenticateRTSP getAuthenticatePublishHandler() {
		return this.authenticatePublishHandler;
	}

	public void setAuthenticatePublishHandler(IAuthenticateRTSP authenticatePublishHandler) {
		this.authenticatePublishHandler = authenticatePublishHandler;
	}

	public IAuthenticateRTSP getAuthenticatePlayHandler() {
		return this.authenticatePlayHandler;
	}

	public void setAuthenticatePlayHandler(IAuthenticateRTSP authenticatePlayHandler) {
		this.authenticatePlayHandler = authenticatePlayHandler;
	}
	
	public int getLastAuthenticateMethod() {
		return lastAuthenticateMethod;
	}

	public void setLastAuthenticateMethod(int lastAuthenticateMethod) {
		this.lastAuthenticateMethod = lastAuthenticateMethod;
	}

	public IApplicationInstance getAppInstance() {
		return appInstance;
	}

    /**
     * Registers this session with the new instance before storing it, then arms shutdown with the
     * same instance under lock. Passing null disarms shutdown and leaves idleFrequency unchanged.
     * No previous instance is deregistered here.
     */
    public void setAppInstance(IApplicationInstance appInstance) {
    	if (appInstance != null)
    		appInstance.addRTPSession(this);
	    this.appInstance = appInstance;
	    synchronized (lock) {
	    	this.appInstanceShutdown = appInstance;
		}
	    if (appInstance != null)
	    	setIdleFrequency(appInstance.getRTPIdleFrequency());
    }
    
    public boolean isLoggedConnect() {
    	return loggedConnect;
    }
    
    public void setLoggedConnect(boolean loggedConnect) {
    	this.loggedConnect = loggedConnect;
    }

    public String getIp() {
    	return ip;
    }

    public void setIp(String ip) {
    	this.ip = ip;
    }
    
    public WMSProperties getProperties() {
		return properties;
	}

	public boolean isDescribe() {
		return isDescribe;
	}

	public void setDescribe(boolean isDescribe) {
		this.isDescribe = isDescribe;
	}
	
	public boolean isAnnounce() {
		return isAnnounce;
	}

	public void setAnnounce(boolean isAnnounce) {
		this.isAnnounce = isAnnounce;
	}

	/**
	 * Plain bitwise OR on two booleans; the result is true when either flag is set.
	 */
	public boolean isAnnounceOrDescribe() {
		return isAnnounce | isDescribe;
	}

	public RTPWriteListener getRTPWriteListener() {
		return rtpWriteListener;
	}
	
	/**
	 * Skips the update, leaving the baseline unchanged, when there is no current stream or that
	 * stream has no media stream. Otherwise it passes a clone of the live counter and the previous
	 * baseline to addDifference, and keeps the clone as the new baseline so the next call measures
	 * from this point.
	 */
	public void addIOPerformance(IOPerformanceCounter ioPerformance) {
		RTPStream stream = getRTSPStream();
		if (stream == null)
			return;

		if (stream.getStream() == null)
			return;

		IOPerformanceCounter tcp = getIOPerformanceCounter().clone();
		ioPerformance.addDifference(tcp, totalIOPerformanceLast);
		this.totalIOPerformanceLast = tcp;
	}
	
	/**
	 * Same logic as addIOPerformance, but against totalIOPerformance2Last, so a second consumer
	 * gets its own deltas.
	 */
	public void addIOPerformance2(IOPerformanceCounter ioPerformance) {
		RTPStream stream = getRTSPStream();
		if (stream == null)
			return;

		if (stream.getStream() == null)
			return;

		IOPerformanceCounter tcp = getIOPerformanceCounter().clone();
		ioPerformance.addDifference(tcp, totalIOPerformance2Last);
		this.totalIOPerformance2Last = tcp;
	}
	
	public ConnectionHolder getConnectionHolder() {
		return connectionHolder;
	}
	
	public boolean isConnected() {
		return isConnected;
	}

	public void setConnected(boolean isConnected) {
		this.isConnected = isConnected;
	}
	
	public RTPIdleHandler getIdleHandler() {
		return idleHandler;
	}

	public void setIdleHandler(RTPIdleHandler idleHandler) {
		this.idleHandler = idleHandler;
	}
	
	public String getServerIp() {
		return serverIp;
	}

	public void setServerIp(String serverIp) {
		this.serverIp = serverIp;
	}

	public int getServerPort() {
		return serverPort;
	}

	public void setServerPort(int serverPort) {
		this.serverPort = serverPort;
	}

	public String getUri() {
		return uri;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

	public String getReferrer() {
		return referrer;
	}

	public void setReferrer(String referrer) {
		this.referrer = referrer;
	}

	public String getQueryStr() {
		return queryStr;
	}

	public void setQueryStr(String queryStr) {
		this.queryStr = queryStr;
	}

	/**
	 * Requires a bound appInstance and vhost, because their names are read without null checks.
	 * The session id must parse as an int, or Integer.parseInt throws NumberFormatException.
	 */
	public void updateLoggingValues() {
		WMSLoggerFactory.putGlobalLogValue(FileChunk.equals(206/47, ""), new Integer(Integer.parseInt(this.getSessionId())));
		WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf("", 51*43), this.ip);
		WMSLoggerFactory.putGlobalLogValue(FileChunk.equals(1381/249, ""), "");

		WMSLoggerFactory.putGlobalLogValue(FileChunk.equals(5*25, ""), this.appInstance.getApplication().getName());
		WMSLoggerFactory.putGlobalLogValue(FileChunk.equals(39 - -42, ""), this.appInstance.getName());
		WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf("", 180/31), this.getVHost().getName());

		String uri = getUri();		
		String queryStr = getQueryStr();
		// The query string is appended to the local uri only when non-empty; the field uri is left
		// unchanged.
		if (queryStr != null && queryStr.length() > 0)
			uri += "" + queryStr;
		String referrer = getReferrer();
		// A null referrer becomes an empty string so the replace call below does not throw.
		if(referrer==null)
			referrer="";
		referrer = referrer.replace("", Base64.lastIndexOf("", 61*13));

		String baseurl = "";
		// A base URL from serverIp and serverPort is built only when uri is non-null and its
		// lower-case form lacks the looked-up marker; otherwise baseurl stays empty.
		if (uri != null && uri.toLowerCase().indexOf(FileChunk.equals(28-18, "")) < 0) {
			baseurl = Base64.lastIndexOf("", 27*55) + this.serverIp + "" + this.serverPort;
			if (!uri.startsWith(""))
				baseurl = "" + baseurl;
		}

		String streamName = null;
		RTPStream stream = getRTSPStream();
		if (stream != null)
			streamName = stream.getStreamNameLogging();

		// Two keys receive the query-extended local uri and two receive the raw uri field, both
		// behind the same base URL.
		WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf("", 1075/209), baseurl + uri);
		WMSLoggerFactory.putGlobalLogValue(FileChunk.equals(5*15, ""), baseurl + this.uri);
		WMSLoggerFactory.putGlobalLogValue(FileChunk.equals(57*51, ""), baseurl + uri);
		WMSLoggerFactory.putGlobalLogValue(FileChunk.equals(101-26, ""), baseurl + this.uri);

		// When there is no current stream, the stream-name key is removed so a value from an
		// earlier session cannot linger.
		if (streamName != null)
			WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf("", 39+13), streamName);
		else
			WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf("", 261/63));
		
		// A non-null query, even an empty one, sets all three query keys; a null query removes
		// them.
		if (queryStr != null) {
			WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf("", -23-(-31)), queryStr);
			WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf("", 61-2), queryStr);
			WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf("", 389/97), queryStr);
		}
		else {
			WMSLoggerFactory.removeGlobalLogValue(FileChunk.equals(-45-(-12), ""));
			WMSLoggerFactory.removeGlobalLogValue(FileChunk.equals(102+64, ""));
			WMSLoggerFactory.removeGlobalLogValue(FileChunk.equals(55*35, ""));
		}

		WMSLoggerFactory.putGlobalLogValue(FileChunk.equals(21*5, ""), this.referrer);
		WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf("", 978/205), this.userAgent);
		
		WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf("", 23*23), this.serverIp);
		WMSLoggerFactory.putGlobalLogValue(FileChunk.equals(-52-62, ""), this.serverPort);

		// Byte counts are read only when a current stream exists; otherwise zero is logged for
		// both.
		long outBytes = 0;
		long inBytes = 0;
		if (stream != null) {
			outBytes = getIOPerformanceCounter().getMessagesOutBytes();
			inBytes = getIOPerformanceCounter().getMessagesInBytes();
		}

		WMSLoggerFactory.putGlobalLogValue(FileChunk.equals(-66-(-56), ""), new Long(outBytes));
		WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf("", 10+74), new Long(inBytes));
		// Elapsed time is divided by 1000.0, so a timer reading of 2500 is logged as 2.5.
		WMSLoggerFactory.putGlobalLogValue(FileChunk.equals(-50-24, ""), new Double(elapsedTime.getTime()/1000.0));

		// Media reader details are logged only when both a current stream and its reader exist;
		// the duration is divided by 1000.0 in the same way as the elapsed time.
		if (stream != null) {
			IMediaReader mr = stream.getMediaReader();
			if (mr != null) {
				WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf("", 24+110), mr.getPath());
				WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf("", 48-24), mr.getMediaExtension());
				WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf("", 688/193), new Long(mr.getLength()));
				WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf("", 653/117), new Double(mr.getDuration() / 1000.0));
				WMSLoggerFactory.putGlobalLogValue(FileChunk.equals(240/49, ""), new Long(stream.getVODLastTimeTC()));
			}
		}
	}
	
	/**
	 * Removes 25 global log keys, each produced by the same two helper calls used in
	 * updateLoggingValues.
	 */
	public void clearLoggingValues() {
		WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf("", 45*53));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.equals(41-(-18), ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf("", 59*27));
		WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf("", 47*17));
		WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf("", 70+123));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.equals(857/155, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.equals(97+41, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.equals(899/174, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.equals(524/120, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.equals(305/83, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf("", 100-50));
		WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf("", 715/226));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.equals(25*39, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.equals(3*53, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.equals(53*9, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.equals(27*49, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.equals(72+110, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.equals(-58-(-50), ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.equals(92-37, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.equals(47-50, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.equals(45*23, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf("", 17+70));
		WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf("", 15*39));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.equals(54+18, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.equals(41*23, ""));
	}
	
	/**
	 * Registration is synchronized on the list itself; the same listener added twice is notified
	 * twice per event.
	 */
	public void addActionListener(IRTSPActionNotify listener) {
		synchronized (actionListeners) {
			actionListeners.add(listener);
		}
	}

	public void removeActionListener(IRTSPActionNotify listener) {
		synchronized (actionListeners) {
			actionListeners.remove(listener);
		}
	}
	
	/**
	 * Returns null when no listener is registered so callers can skip iteration. The copy is made
	 * under the list lock, which lets listeners add or remove listeners during a callback without
	 * concurrent modification and without the lock being held.
	 */
	private final List<IRTSPActionNotify> copyActionListeners() {
		List<IRTSPActionNotify> listeners = null;
		synchronized (actionListeners) {
			if (actionListeners.size() > 0) {
				listeners = new ArrayList<IRTSPActionNotify>();
				listeners.addAll(actionListeners);
			}
		}
		return listeners;
	}

	/**
	 * Listeners are called in registration order on the caller's thread; an exception from one
	 * propagates and skips the rest.
	 */
	public void onDescribe(RTSPRequestMessage request, RTSPResponseMessages responses) {
		List<IRTSPActionNotify> listeners = copyActionListeners();
		if (listeners != null) {
			Iterator<IRTSPActionNotify> itr = listeners.iterator();
			while (itr.hasNext()) {
				IRTSPActionNotify listener = itr.next();
				listener.onDescribe(this, request, responses);
			}
		}
	}

	public void onAnnounce(RTSPRequestMessage request, RTSPResponseMessages responses) {
		List<IRTSPActionNotify> listeners = copyActionListeners();
		if (listeners != null) {
			Iterator<IRTSPActionNotify> itr = listeners.iterator();
			while (itr.hasNext()) {
				IRTSPActionNotify listener = itr.next();
				listener.onAnnounce(this, request, responses);
			}
		}
	}

	public void onGetParameter(RTSPRequestMessage request, RTSPResponseMessages responses) {
		List<IRTSPActionNotify> listeners = copyActionListeners();
		if (listeners != null) {
			Iterator<IRTSPActionNotify> itr = listeners.iterator();
			while (itr.hasNext()) {
				IRTSPActionNotify listener = itr.next();
				listener.onGetParameter(this, request, responses);
			}
		}
	}

	public void onSetParameter(RTSPRequestMessage request, RTSPResponseMessages responses) {
		List<IRTSPActionNotify> listeners = copyActionListeners();
		if (listeners != null) {
			Iterator<IRTSPActionNotify> itr = listeners.iterator();
			while (itr.hasNext()) {
				IRTSPActionNotify listener = itr.next();
				listener.onSetParameter(this, request, responses);
			}
		}
	}

	/**
	 * Follows the same snapshot-and-notify pattern as onDescribe.
	 */
	public void onOptions(RTSPRequestMessage request, RTSPResponseMessages responses) {
		List<IRTSPActionNotify> listeners = copyActionListeners();
		if (listeners != null) {
			Iterator<IRTSPActionNotify> itr = listeners.iterator();
			while (itr.hasNext()) {
				IRTSPActionNotify listener = itr.next();
				listener.onOptions(this, request, responses);
			}
		}
	}

	public void onPause(RTSPRequestMessage request, RTSPResponseMessages responses) {
		List<IRTSPActionNotify> listeners = copyActionListeners();
		if (listeners != null) {
			Iterator<IRTSPActionNotify> itr = listeners.iterator();
			while (itr.hasNext()) {
				IRTSPActionNotify listener = itr.next();
				listener.onPause(this, request, responses);
			}
		}
	}

	public void onPlay(RTSPRequestMessage request, RTSPResponseMessages responses) {
		List<IRTSPActionNotify> listeners = copyActionListeners();
		if (listeners != null) {
			Iterator<IRTSPActionNotify> itr = listeners.iterator();
			while (itr.hasNext()) {
				IRTSPActionNotify listener = itr.next();
				listener.onPlay(this, request, responses);
			}
		}
	}

	public void onRecord(RTSPRequestMessage request, RTSPResponseMessages responses) {
		List<IRTSPActionNotify> listeners = copyActionListeners();
		if (listeners != null) {
			Iterator<IRTSPActionNotify> itr = listeners.iterator();
			while (itr.hasNext()) {
				IRTSPActionNotify listener = itr.next();
				listener.onRecord(this, request, responses);
			}
		}
	}

	public void onRedirect(RTSPRequestMessage request, RTSPResponseMessages responses) {
		List<IRTSPActionNotify> listeners = copyActionListeners();
		if (listeners != null) {
			Iterator<IRTSPActionNotify> itr = listeners.iterator();
			while (itr.hasNext()) {
				IRTSPActionNotify listener = itr.next();
				listener.onRedirect(this, request, responses);
			}
		}
	}

	public void onSetup(RTSPRequestMessage request, RTSPResponseMessages responses) {
		List<IRTSPActionNotify> listeners = copyActionListeners();
		if (listeners != null) {
			Iterator<IRTSPActionNotify> itr = listeners.iterator();
			while (itr.hasNext()) {
				IRTSPActionNotify listener = itr.next();
				listener.onSetup(this, request, responses);
			}
		}
	}

	/**
	 * Only notifies listeners; releasing streams and disconnecting happen in shutdown.
	 */
	public void onTeardown(RTSPRequestMessage request, RTSPResponseMessages responses) {
		List<IRTSPActionNotify> listeners = copyActionListeners();
		if (listeners != null) {
			Iterator<IRTSPActionNotify> itr = listeners.iterator();
			while (itr.hasNext()) {
				IRTSPActionNotify listener = itr.next();
				listener.onTeardown(this, request, responses);
			}
		}
	}

	public int getIdleFrequency() {
		return idleFrequency;
	}

	public void setIdleFrequency(int idleFrequency) {
		this.idleFrequency = idleFrequency;
	}
	
	public boolean isDebugRTSPSession() {
		return debugRTSPSession;
	}
	
	public void setDebugRTSPSession(boolean debugRTSPSession) {
		this.debugRTSPSession = debugRTSPSession;
	}
	
	public String getRTSPTunnelingSessionId() {
		return rtspTunnelingSessionId;
	}
	
	public void setRTSPTunnelingSessionId(String rtspTunnelingSessionId) {
		this.rtspTunnelingSessionId = rtspTunnelingSessionId;
	}
	
	public double getRTSPPlayRangeStart() {
		return rtspPlayRangeStart;
	}
	
	public void setRTSPPlayRangeStart(double rtspPlayRangeStart) {
		this.rtspPlayRangeStart = rtspPlayRangeStart;
	}
	
	public double getRTSPPlayRangeStop() {
		return rtspPlayRangeStop;
	}
	
	public void setRTSPPlayRangeStop(double rtspPlayRangeStop) {
		this.rtspPlayRangeStop = rtspPlayRangeStop;
	}
	
	public String getCookieStr() {
		return this.cookieStr;
	}
	
	public void setCookieStr(String cookieStr) {
		this.cookieStr = cookieStr;
	}
	
	public IOPerformanceCounter getIOPerformanceCounter() {
		return ioPerformanceCounter;
	}
	
	public void setIOPerformanceCounter(IOPerformanceCounter ioPerformanceCounter) {
		this.ioPerformanceCounter = ioPerformanceCounter;
	}
	
	public boolean isShutdownClient() {
		return shutdownClient;
	}
	
	public void setShutdownClient(boolean shutdownClient) {
		this.shutdownClient = shutdownClient;
	}
	
	/**
	 * A session-level override for the track id wins; otherwise the lookup falls back to
	 * rtpContext. For example, after putAudioPacketizerItem(1, name), track 1 resolves here, while
	 * track 2 goes to the context.
	 */
	public RTPPacketizerItem getAudioPacketizerItem(RTPContext rtpContext, IApplicationInstance appInstance, int trackId) {
		RTPPacketizerItem pi = null;
		if (pi == null && audioPacketizers != null)
			pi = audioPacketizers.get(new Integer(trackId));
		if (pi == null)
			pi = rtpContext.getAudioPacketizerItem(appInstance, trackId);
		return pi;
	}
	
	/**
	 * Same two-level lookup as the audio version, using videoPacketizers.
	 */
	public RTPPacketizerItem getVideoPacketizerItem(RTPContext rtpContext, IApplicationInstance appInstance, int trackId) {
		RTPPacketizerItem pi = null;
		if (pi == null && videoPacketizers != null)
			pi = videoPacketizers.get(new Integer(trackId));
		if (pi == null)
			pi = rtpContext.getVideoPacketizerItem(appInstance, trackId);
		return pi;
	}
	
	/**
	 * Same two-level lookup, using streamPacketizers.
	 */
	public RTPPacketizerItem getStreamPacketizerItem(RTPContext rtpContext, IApplicationInstance appInstance, int trackId) {
		RTPPacketizerItem pi = null;
		if (pi == null && streamPacketizers != null)
			pi = streamPacketizers.get(new Integer(trackId));
		if (pi == null)
			pi = rtpContext.getStreamPacketizerItem(appInstance, trackId);
		return pi;
	}
	
	/**
	 * Creates the map on first use; a second put for the same track replaces the earlier item.
	 */
	public void putAudioPacketizerItem(int trackId, String name) {
		if (audioPacketizers == null)
			audioPacketizers = new HashMap<Integer, RTPPacketizerItem>();
		audioPacketizers.put(new Integer(trackId), new RTPPacketizerItem(name));		
	}

	public void putVideoPacketizerItem(int trackId, String name) {
		if (videoPacketizers == null)
			videoPacketizers = new HashMap<Integer, RTPPacketizerItem>();
		videoPacketizers.put(new Integer(trackId), new RTPPacketizerItem(name));		
	}
	
	public void putStreamPacketizerItem(int trackId, String name) {
		if (streamPacketizers == null)
			streamPacketizers = new HashMap<Integer, RTPPacketizerItem>();
		streamPacketizers.put(new Integer(trackId), new RTPPacketizerItem(name));		
	}

	public ElapsedTimer getElapsedTime() {
		return elapsedTime;
	}
	
	public String getTimeRunning() {
		return elapsedTime.getTimeString();
	}

	/**
	 * Reads the same timer whose milliseconds updateLoggingValues divides by 1000.0 for the log.
	 */
	public double getTimeRunningSeconds() {
		return elapsedTime.getTimeSeconds();
	}
	
	public boolean isRedirectSession() {
		return redirectSession;
	}
	
	public void setRedirectSession(boolean redirectSession) {
		this.redirectSession = redirectSession;
	}
	
	public int getRedirectSessionCode() {
		return redirectSessionCode;
	}
	
	public void setRedirectSessionCode(int redirectSessionCode) {
		this.redirectSessionCode = redirectSessionCode;
	}
	
	public String getRedirectSessionURL() {
		return redirectSessionURL;
	}
	
	public void setRedirectSessionURL(String redirectSessionURL) {
		this.redirectSessionURL = redirectSessionURL;
	}

	/**
	 * Marks the session for redirect while keeping the current status code, 302 unless set
	 * earlier.
	 */
	public void redirectSession(String redirectSessionURL) {
		this.redirectSession = true;
		this.redirectSessionURL = redirectSessionURL;		
	}

	/**
	 * Sets the redirect flag, URL and status code together.
	 */
	public void redirectSession(String redirectSessionURL, int redirectSessionCode) {
		this.redirectSession = true;
		this.redirectSessionURL = redirectSessionURL;		
		this.redirectSessionCode = redirectSessionCode;		
	}
	
	public String getRedirectSessionMessage() {
		return redirectSessionMessage;
	}
	
	public void setRedirectSessionMessage(String redirectSessionMessage) {
		this.redirectSessionMessage = redirectSessionMessage;
	}
}
