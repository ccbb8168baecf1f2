/*
 * Holds the state of one HTTP streaming client session: request details taken from the HTTP
 * request, timeout bookkeeping, the attached media stream, stream-domain keys, per-file info, user
 * response headers and redirect settings. The shared lock object guards the timeout, activity,
 * validation and play-logged flags, the user headers and the file-info map, while
 * streamNamePartMap and streamDomainStrSet are each guarded by synchronizing on the collection
 * itself. extractHTTPRequestInfo fills the request fields, and updateLoggingValues later copies
 * them into the logger's global values; clearLoggingValues removes them again, and shutdown wraps
 * its log calls in that pair. shutdown tears the session down in a fixed order, with each step in
 * its own catch.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostWorkerThread;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.time.FastDateFormat;

public abstract class HTTPStreamerSessionBase implements IHTTPStreamerSession {
	public static final String DATEFORMAT = "";
	/**
	 * Built once per session in the GMT time zone with the default locale, from a pattern returned
	 * by a lookup call; getHTTPDate formats with it. Commons-lang FastDateFormat instances are
	 * thread-safe, so several threads may share this one.
	 */
	protected FastDateFormat fastDateFormat = FastDateFormat.getInstance(Base64.lastIndexOf("", 37 * 43), SystemUtils.gmtTimeZone, SystemUtils.defaultLocale);

	//internal data
	private boolean validated = false;

	/**
	 * Must hold a decimal integer string before updateLoggingValues runs, because that method
	 * parses it with Integer.parseInt.
	 */
	protected String sessionId = null;
	protected int sessionType = 0;
	protected int sessionProtocol = -1;
	protected IVHost vhost = null;
	protected IApplicationInstance appInstance = null;

	protected boolean timeoutSession = false;
	/**
	 * Timeout limit, in the same units as the nowTime values passed to touch and isTimeout. It is
	 * only enforced while timeoutSession is true.
	 */
	protected int sessionTimeout = 20000;
	/**
	 * -1 means touch has never been called; isTimeout then measures from firstCheck instead.
	 */
	protected long lastRequest = -1;
	/**
	 * Set by the first isTimeout call, so a session that never receives a touch still times out
	 * relative to when checking began.
	 */
	protected long firstCheck = -1;
	/**
	 * Monitor shared with callers through getLock; guards the flags and maps that the synchronized
	 * accessors below use.
	 */
	protected Object lock = new Object();
	protected boolean isActive = true;
	protected boolean acceptSession = true;
	protected IMediaStream stream = null;
	protected boolean isPlayLogged = false;
	/**
	 * Stream I/O snapshot from the previous addIOPerformance call; addIOPerformance2 keeps its own
	 * baseline so the two callers never consume each other's deltas.
	 */
	protected IOPerformanceCounter totalIOPerformanceLast = new IOPerformanceCounter();
	protected IOPerformanceCounter totalIOPerformance2Last = new IOPerformanceCounter();

	protected ConnectionHolder connectionHolder = new ConnectionHolder(null);

	protected IHTTPStreamerAdapter httpStreamerAdapter = null;
	protected String liveStreamingPacketizer = null;
	protected String ipAddress = null;
	/**
	 * Guarded by synchronizing on the map itself, not on lock.
	 */
	protected Map<String, HTTPStreamerStreamNameParts> streamNamePartMap = new HashMap<String, HTTPStreamerStreamNameParts>();
	
	protected String streamName = null;
	protected String streamExt = null;
	protected String serverIp = null;
	protected int serverPort = 80;
	protected String userAgent = null;
	protected String uri = null;
	protected String referrer = null;
	protected String queryStr = null;
	protected String userQueryStr = null;
	protected Map<String, String> userHTTPHeaders = new HashMap<String, String>();
	protected String cookieStr = null;
	protected Map<String, String> httpHeaders = new HashMap<String, String>();
	/**
	 * Tracks repeater streams locked for this session; shutdown releases them through
	 * unlockMediaCasterStreams.
	 */
	protected HTTPStreamerMediaCasterStreamLock mediaCasterStreamLock = new HTTPStreamerMediaCasterStreamLock();
	protected long streamPosition = 0;
	protected IOPerformanceCounter ioPerformanceCounter = new IOPerformanceCounter();
	/**
	 * Guarded by synchronizing on the set itself. addStreamDomainStrs stores keys built by
	 * getStreamDomainStr.
	 */
	protected Set<String> streamDomainStrSet = new HashSet<String>();
	protected WMSProperties properties = new WMSProperties();

	protected ElapsedTimer elapsedTime = new ElapsedTimer();
	/**
	 * Guarded by lock; updateLoggingValues looks it up with streamName as the key.
	 */
	protected Map<String, HTTPStreamerFileInfo> fileInfoMap = new HashMap<String, HTTPStreamerFileInfo>();
	
	protected long playStart = 0; 
	protected long playDuration = -1; 
	
	protected boolean redirectSession = false;
	/**
	 * Used by doSessionRedirect unless redirectSession(url, code) or setRedirectSessionCode
	 * replaces it.
	 */
	protected int redirectSessionCode = 302;
	protected String redirectSessionURL = null;
	protected byte[] redirectSessionBody = null;
	protected String redirectSessionContentType = null;
	
	/**
	 * Qualifies a domain string by joining the vhost name, the application context string and the
	 * domain string, so equal domain strings from different vhosts or apps give different keys.
	 * appInstance and its vhost must be non-null.
	 */
	public String getStreamDomainStr(IApplicationInstance appInstance, String domainStr)
	{
		return appInstance.getVHost().getName() + "" + appInstance.getContextStr() + "" + domainStr;
	}
	
	/**
	 * Uses the current appInstance field; unlockMediaCasterStreams reads the same field during
	 * shutdown, so it should stay the same between the two calls.
	 */
	public void lockRepeaterStreams(List<String> originUrls, String username, String password, String streamParams)
	{
		mediaCasterStreamLock.lockRepeaterStreams(originUrls, appInstance, username, password, streamParams);
	}

	private final void unlockMediaCasterStreams()
	{
		mediaCasterStreamLock.unlockRepeaterStreams(appInstance);
	}
	
	
	public ConnectionHolder getConnectionHolder() {
		return connectionHolder;
	}

	public Object getLock() {
		return lock;
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public IVHost getVHost() {
		return vhost;
	}

	public void setVHost(IVHost vhost) {
		this.vhost = vhost;
	}

	/**
	 * Written under lock so a concurrent isTimeout sees either the old or the new time as a whole.
	 */
	public void touch(long nowTime) {
		synchronized (lock) {
			lastRequest = nowTime;
		}
	}

	public long getLastRequest() {
		return lastRequest;
	}

	/**
	 * Example with sessionTimeout 20000: lastRequest 1000 and nowTime 21001 gives 20001 > 20000,
	 * so it times out; at 21000 it does not, because the test is strict. Without a touch, a first
	 * call at 5000 sets firstCheck to 5000 and the session times out after 25000. With
	 * timeoutSession false it never times out, but the first call still records firstCheck.
	 */
	public boolean isTimeout(long nowTime) {
		boolean timeout = false;
		synchronized (lock) {
			if (firstCheck == -1)
				firstCheck = nowTime;
			if (timeoutSession) {
				if (lastRequest >= 0) {
					if (nowTime - lastRequest > sessionTimeout)
						timeout = true;
				} else {
					if (nowTime - firstCheck > sessionTimeout)
						timeout = true;
				}
			}
		}
		return timeout;
	}

	public void setActive(boolean isActive) {
		synchronized (lock) {
			this.isActive = isActive;
		}
	}

	public boolean isActive() {
		synchronized (lock) {
			return this.isActive;
		}
	}

	/**
	 * Only VHostWorkerThread carries an application context; on other threads this does nothing.
	 */
	public void setThreadContext(IApplicationInstance appInstance) {
		if (Thread.currentThread() instanceof VHostWorkerThread) {
			((VHostWorkerThread) Thread.currentThread()).setAppInstance(appInstance);
		}
	}

	/**
	 * Order: adapter shutdown, repeater unlock, closing play log entry, marking inactive and
	 * detaching the stream, closing it, removing the session from the app, removing the stream
	 * from the stream map, and clearing the stream's back-reference. Each step has its own catch,
	 * so one failing step does not stop the later ones.
	 */
	public void shutdown() {
		IMediaStream stream = null;
		IApplicationInstance appInstance = null;
		MediaStreamMap streamMap = null;

		// Snapshots stream and appInstance under lock; the rest of the method works on these
		// locals, so clearing this.stream below does not affect the teardown.
		synchronized (lock) {
			stream = this.stream;
			appInstance = this.appInstance;
		}

		if (appInstance != null) {
			streamMap = appInstance.getStreams();
			// Sets the worker thread's application context before the adapter and stream calls
			// below run.
			setThreadContext(appInstance);
		}

		try {
			if (httpStreamerAdapter != null)
				httpStreamerAdapter.shutdownSession(appInstance, this);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(Base64.lastIndexOf("", 76+48));
		}

		try {
			unlockMediaCasterStreams();
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(Base64.lastIndexOf("", -30- -47));
		}

		try {
			// Resetting the flag after logging keeps a second shutdown call from writing the entry
			// again; the logging values are set only for the duration of the log call.
			if (stream != null && isPlayLogged()) {
				updateLoggingValues();
				WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).info(null, stream, Base64.lastIndexOf("", 55*31), "", 200, stream.getName());
				clearLoggingValues();
				setPlayLogged(false);
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(Base64.lastIndexOf("", 29*13));
		}

		// Marks the session inactive and drops its stream reference before the stream is closed,
		// so other threads reading under lock no longer see it.
		synchronized (lock) {
			isActive = false;
			this.stream = null;
		}

		if (stream != null) {
			try {
				stream.close();
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(FileChunk.equals(627/137, ""));
			}
			if (appInstance != null) {
				try {
					appInstance.removeHTTPStreamerSession(this);
				} catch (Exception e) {
					WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(FileChunk.equals(19-17, ""));
				}
			}

			if (streamMap != null) {
				try {
					// Logging values are set around removeStream so that any log entries the
					// removal writes carry this session's fields.
					updateLoggingValues();
					streamMap.removeStream(stream.getSrc());
					clearLoggingValues();
				} catch (Exception e) {
					WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(FileChunk.equals(93-8, ""));
				}
			}
			// Clears the stream's link to this session last, after the close and removal steps
			// have used the stream.
			stream.setHTTPStreamerSession(null);
		}
	}

	public IMediaStream getStream() {
		return stream;
	}

	public void setStream(IMediaStream stream) {
		this.stream = stream;
	}

	public boolean isTimeoutSession() {
		synchronized (lock) {
			return timeoutSession;
		}
	}

	public void setTimeoutSession(boolean timeoutSession) {
		synchronized (lock) {
			this.timeoutSession = timeoutSession;
		}
	}

	public int getSessionTimeout() {
		synchronized (lock) {
			return sessionTimeout;
		}
	}

	public void setSessionTimeout(int sessionTimeout) {
		synchronized (lock) {
			this.sessionTimeout = sessionTimeout;
		}
	}

	public boolean isValidated() {
		synchronized (lock) {
			return validated;
		}
	}

	protected void setValidated(boolean validated) {
		synchronized (lock) {
			this.validated = validated;
		}
	}

	/**
	 * Atomic test-and-set under lock that returns the previous value: the first call returns false
	 * and sets the flag, and every later call returns true until setPlayLogged(false). Only the
	 * caller that gets false should log the play start.
	 */
	public boolean checkAndSetPlayLogged() {
		boolean playLogged = false;
		synchronized (lock) {
			playLogged = isPlayLogged;
			if(!playLogged)
				isPlayLogged = true;
		}
		return playLogged;
	}
	
	public boolean isPlayLogged() {
		synchronized (lock) {
			return isPlayLogged;
		}
	}

	public void setPlayLogged(boolean isPlayLogged) {
		synchronized (lock) {
			this.isPlayLogged = isPlayLogged;
		}
	}

	/**
	 * Takes a clone of the stream's media counter and passes it, together with the previous
	 * snapshot, to addDifference on the caller's counter. The clone then becomes the baseline for
	 * the next call. Nothing happens while no stream is attached.
	 */
	public void addIOPerformance(IOPerformanceCounter ioPerformance) {
		if (stream != null) {
			IOPerformanceCounter streamIOPerformance = stream.getMediaIOPerformance().clone();
			ioPerformance.addDifference(streamIOPerformance, totalIOPerformanceLast);
			totalIOPerformanceLast = streamIOPerformance;
		}

	}

	/**
	 * Same as addIOPerformance, but against the separate totalIOPerformance2Last baseline.
	 */
	public void addIOPerformance2(IOPerformanceCounter ioPerformanceSocket2) {
		if (stream != null) {
			IOPerformanceCounter streamIOPerformance = stream.getMediaIOPerformance().clone();
			ioPerformanceSocket2.addDifference(streamIOPerformance, totalIOPerformance2Last);
			totalIOPerformance2Last = streamIOPerformance;
		}
	}

	public IHTTPStreamerAdapter getHTTPStreamerAdapter() {
		return httpStreamerAdapter;
	}

	public void setHTTPStreamerAdapter(IHTTPStreamerAdapter httpStreamerAdapter) {
		this.httpStreamerAdapter = httpStreamerAdapter;
	}

	public IApplicationInstance getAppInstance() {
		return appInstance;
	}

	public void setAppInstance(IApplicationInstance appInstance) {
		this.appInstance = appInstance;
	}

	public int getSessionType() {
		return sessionType;
	}

	public void setSessionType(int sessionType) {
		this.sessionType = sessionType;
	}

	public String getLiveStreamingPacketizer() {
		return liveStreamingPacketizer;
	}

	public void setLiveStreamingPacketizer(String liveStreamingPacketizer) {
		this.liveStreamingPacketizer = liveStreamingPacketizer;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	/**
	 * Needs a numeric sessionId and non-null appInstance and vhost; otherwise it throws, which
	 * shutdown catches. Values go into the logger's global value map and stay there until
	 * clearLoggingValues removes them.
	 */
	public void updateLoggingValues() {
		WMSLoggerFactory.putGlobalLogValue(FileChunk.equals(381/62, ""), new Integer(Integer.parseInt(getSessionId())));
		WMSLoggerFactory.putGlobalLogValue(FileChunk.equals(618/190, ""), getIpAddress());
		WMSLoggerFactory.putGlobalLogValue(FileChunk.equals(-65-11, ""), "");
		WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf("", 358/62), appInstance.getApplication().getName());
		WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf("", 122+49), appInstance.getName());
		WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf("", 34-39), getVHost().getName());
		String uri = this.getUri();
		String queryStr = this.getQueryStr();
		// The query string is appended only when it is non-empty. Two keys below get the uri with
		// the query and two get the bare uri.
		if(queryStr != null && queryStr.length() > 0)
			uri = uri + "" + queryStr; 
		String referrer = this.getReferrer();
		if (referrer == null)
			referrer = "";
		referrer.replace("", Base64.lastIndexOf("", 47- -56));
		
		// Prefix built from serverIp and serverPort and placed before each uri value.
		String string1 = FileChunk.equals(5*5, "") + serverIp + "" + serverPort + "";
		WMSLoggerFactory.putGlobalLogValue(FileChunk.equals(948/239, ""), string1 + uri);
		WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf("", 47*17), string1 + this.getUri());
		WMSLoggerFactory.putGlobalLogValue(FileChunk.equals(640/96, ""), string1 + uri);
		WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf("", 23*57), string1 + this.getUri());
		
		WMSLoggerFactory.putGlobalLogValue(FileChunk.equals(18+120, ""), streamName);
		// Query keys are removed when there is no query string, so values left by an earlier call
		// do not linger.
		if (queryStr != null)
		{
			WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf("", 7*35), queryStr);
			WMSLoggerFactory.putGlobalLogValue(FileChunk.equals(463/131, ""), queryStr);
			WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf("", 21*13), queryStr);
		}
		else
		{
			WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf("", 42- -11));
			WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf("", 25+70));
			WMSLoggerFactory.removeGlobalLogValue(FileChunk.equals(17*21, ""));
		}

		WMSLoggerFactory.putGlobalLogValue(FileChunk.equals(62-34, ""), this.referrer);
		WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf("", -39- -62), userAgent);
		WMSLoggerFactory.putGlobalLogValue(FileChunk.equals(523/82, ""), serverIp);
		WMSLoggerFactory.putGlobalLogValue(FileChunk.equals(11*17, ""), serverPort);

		// File fields are written only when fileInfoMap has an entry for streamName; otherwise
		// those keys keep whatever value they had.
		HTTPStreamerFileInfo fileInfo = this.getFileInfo(streamName);
		if (fileInfo != null) {
			WMSLoggerFactory.putGlobalLogValue(FileChunk.equals(509/134, ""), fileInfo.getFileName());
			WMSLoggerFactory.putGlobalLogValue(FileChunk.equals(59-26, ""), fileInfo.getFileExt());
			WMSLoggerFactory.putGlobalLogValue(FileChunk.equals(61*61, ""), new Long(fileInfo.getFileSize()));
			WMSLoggerFactory.putGlobalLogValue(FileChunk.equals(46-7, ""), new Double(fileInfo.getFileLength()));
		}

		WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf("", 63*5), new Long(ioPerformanceCounter.getMessagesOutBytes()));
		WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf("", 53*59), new Long(ioPerformanceCounter.getMessagesInBytes()));
		// The elapsed timer value is divided by 1000, so 2500 becomes 2.5.
		WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf("", 34- -32), new Double((double) elapsedTime.getTime() / (double) 1000));
		WMSLoggerFactory.putGlobalLogValue(FileChunk.equals(14+31, ""), new Long(streamPosition));
	}

	/**
	 * Removes the global log values so they do not attach to unrelated later entries. Any key
	 * added to updateLoggingValues needs a matching removal here.
	 */
	public void clearLoggingValues() {
		WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf("", 14+93));
		WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf("", 924/154));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.equals(60+99, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.equals(20+115, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.equals(2- -46, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf("", 62+20));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.equals(2-44, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf("", 34- -27));
		WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf("", 582/147));
		WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf("", 735/130));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.equals(-50- -17, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.equals(39*37, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.equals(755/207, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.equals(49*39, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf("", 25+111));
		WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf("", 120-12));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.equals(17-20, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.equals(33-22, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.equals(61- -33, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.equals(33*7, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf("", 81+34));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.equals(17*29, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.equals(89-52, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.equals(33*23, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.equals(87+118, ""));
	}

	public int getSessionProtocol() {
		return sessionProtocol;
	}

	public void setSessionProtocol(int sessionProtocol) {
		this.sessionProtocol = sessionProtocol;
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

	public String getUserAgent() {
		return userAgent;
	}

	public void setUserAgent(String userAgent) {
		this.userAgent = userAgent;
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
	 * acceptSession is a plain field with no lock, unlike the flags guarded above.
	 */
	public void rejectSession() {
		acceptSession = false;
	}

	public void acceptSession() {
		acceptSession = true;
	}

	public boolean isAcceptSession() {
		return acceptSession;
	}

	public void setAcceptSession(boolean acceptSession) {
		this.acceptSession = acceptSession;
	}

	
	public String getCookieStr() {
		return cookieStr;
	}

	public void setCookieStr(String cookieStr) {
		this.cookieStr = cookieStr;
	}

	/**
	 * The server port starts as the request's port; when the host header contains the separator,
	 * the text after it is parsed as the port and the host is cut before it. The uri header is
	 * URL-decoded before the query split, and the split happens only when the separator index is
	 * greater than 0. httpHeaders accumulates: a repeated call overwrites matching keys and keeps
	 * the others.
	 */
	public void extractHTTPRequestInfo(IHTTPRequest req) {
		this.setReferrer(req.getHeader(Base64.lastIndexOf("", 832/129)));
		String host = req.getHeader(FileChunk.equals(844/175, ""));
		int serverPort = req.getServerPort();
		if (host != null) {
			int serverPortIdx = host.indexOf("");
			if (serverPortIdx >= 0) {
				try {
					serverPort = Integer.parseInt(host.substring(serverPortIdx + 1));
				} catch(Exception e) {}
				host = host.substring(0, serverPortIdx);
			}
		}
		this.setServerIp(host);
		this.setServerPort(serverPort);
		String uri = req.getHeader(FileChunk.equals(43*57, ""));
		if (uri != null) {
			uri = HTTPStreamerUtils.urlDecode(uri);
		}

		String queryStr = null;
		if (uri != null) {
			int qryIdx = uri.indexOf("");
			if (qryIdx > 0) {
				queryStr = uri.substring(qryIdx + 1);
				uri = uri.substring(0, qryIdx);
			}
		}
		this.setUri(uri);
		this.setQueryStr(queryStr);
		this.setUserAgent(req.getHeader(FileChunk.equals(-4- -6, "")));
		this.setCookieStr(req.getHeader(Base64.lastIndexOf("", -45-25)));
		this.setIpAddress(req.getRemoteAddr());
		httpHeaders.putAll(req.getHeaderMap());
	}

	/**
	 * Copies every user header onto the response under lock. A later setHeader with the same key,
	 * such as the date header in doSessionRedirect, replaces the copied value.
	 */
	public void addUserHTTPHeaders(IHTTPResponse resp) {
		synchronized (lock) {
			if (userHTTPHeaders.size() > 0) {
				Iterator<String> iter = userHTTPHeaders.keySet().iterator();
				while (iter.hasNext()) {
					String key = iter.next();
					String val = userHTTPHeaders.get(key);
					resp.setHeader(key, val);
				}
			}
		}
	}

	public void setUserHTTPHeader(String key, String val) {
		synchronized (lock) {
			userHTTPHeaders.put(key, val);
		}
	}

	/**
	 * Returns a copy made under lock, so callers can iterate it without holding lock.
	 */
	public Map<String, String> getUserHTTPHeaders() {
		Map<String, String> r = null; 
		synchronized (lock) {
			r = new HashMap<String,String>();
			r.putAll(userHTTPHeaders);
		}
		return r;
	}

	/**
	 * Copies httpHeaders without taking lock; the map is filled by extractHTTPRequestInfo.
	 */
	public Map<String, String> getHTTPHeaderMap() {
		Map<String, String> r = new HashMap<String, String>();
		r.putAll(httpHeaders);
		return r;
	}

	public String getHTTPHeader(String key) {
		return httpHeaders.get(key);
	}

	/**
	 * Lowercases the key before the lookup, unlike getHTTPHeader. A missing header, an unparsable
	 * value or a null key (its NullPointerException is caught) gives 0. For example "42" gives 42
	 * and "abc" gives 0.
	 */
	public int getHTTPIntHeader(String key) {
		int val = 0;
		try {
			key = key.toLowerCase();
			String valStr = httpHeaders.get(key);
			if (valStr == null)
				return 0;
			val = Integer.parseInt(valStr);
		} catch (Exception e) {
			val = 0;
		}
		return val;
	}

	public Set<String> getHTTPHeaderNames() {
		Set<String> s = new HashSet<String>();
		s.addAll(httpHeaders.keySet());
		return s;
	}

	public HTTPStreamerStreamNameParts getStreamNameParts(String streamName) {
		HTTPStreamerStreamNameParts streamNameParts = null;
		synchronized(streamNamePartMap) {
			streamNameParts = streamNamePartMap.get(streamName);
		}
		return streamNameParts;
	}
	public boolean containsStreamNameParts(String streamName) {
		synchronized(streamNamePartMap) {
			return streamNamePartMap.containsKey(streamName);
		}
	}
	public void putStreamNameParts(String filePath, HTTPStreamerStreamNameParts streamNameParts) {
		synchronized(streamNamePartMap) {
			this.streamNamePartMap.put(filePath, streamNameParts);
		}
	}

	public long getStreamPosition() {
		return streamPosition;
	}

	public void setStreamPosition(long streamPosition) {
		this.streamPosition = streamPosition;
	}

	public IOPerformanceCounter getIOPerformanceCounter() {
		return ioPerformanceCounter;
	}

	public HTTPStreamerFileInfo getFileInfo(String key) {
		synchronized (lock) {
			return fileInfoMap.get(key);
		}
	}

	public void putFileInfo(String key, HTTPStreamerFileInfo fileLength) {
		synchronized (lock) {
			fileInfoMap.put(key, fileLength);
		}
	}

	public boolean isFileInfo(String key) {
		synchronized (lock) {
			return fileInfoMap.containsKey(key);
		}
	}
	
	public String getStreamName() {
		return streamName;
	}

	public void setStreamName(String streamName) {
		this.streamName = streamName;
	}

	public String getStreamExt() {
		return streamExt;
	}

	public void setStreamExt(String streamExt) {
		this.streamExt = streamExt;
	}

	public boolean isValidStreamDomainStr(String streamDomainStr) {
		synchronized (streamDomainStrSet) {
			return streamDomainStrSet.contains(streamDomainStr);
		}
	}

	/**
	 * Copies the set under its monitor, then joins the copy outside it with a separator between
	 * entries. Entry order follows HashSet iteration and is unspecified.
	 */
	public String validStreamDomainToString()
	{
		List<String> tmp = new ArrayList<String>();
		synchronized (streamDomainStrSet) {
			tmp.addAll(streamDomainStrSet);
		}
		
		String	out = "";
		for(String val : tmp)
		{
			if (out.length() > 0) {
				out = out + "";
			}
			out = out + val;
		}
		
		return out;
	}
	
	public boolean containsStreamDomainStr(String streamDomainStr) {
		synchronized (streamDomainStrSet) {
			return streamDomainStrSet.contains(streamDomainStr);
		}
	}

	public void removeStreamDomainStr(String streamDomainStr) {
		synchronized (streamDomainStrSet) {
			streamDomainStrSet.remove(streamDomainStr);
		}
	}

	/**
	 * Each entry is qualified with getStreamDomainStr before it is added; addStreamDomainStr below
	 * adds its argument as-is, so that caller must pass an already qualified key.
	 */
	public void addStreamDomainStrs(List<String> streamDomainStrs) {
		synchronized (streamDomainStrSet) {
			for (String streamDomainStr : streamDomainStrs) {
				streamDomainStr = getStreamDomainStr(appInstance, streamDomainStr);
				streamDomainStrSet.add(streamDomainStr);
			}
		}
	}

	public void addStreamDomainStr(String uniqueDomainStr) {
		synchronized (streamDomainStrSet) {
			streamDomainStrSet.add(uniqueDomainStr);
		}		
	}

	public ElapsedTimer getElapsedTime() {
		return elapsedTime;
	}
	
	public String getTimeRunning() {
		return elapsedTime.getTimeString();
	}

	public double getTimeRunningSeconds() {
		return elapsedTime.getTimeSeconds();
	}

	public WMSProperties getProperties() {
		return properties;
	}

	public String getUserQueryStr() {
		return userQueryStr;
	}

	public void setUserQueryStr(String streamQueryStr) {
		this.userQueryStr = streamQueryStr;
	}
	
	public void setDvrSessionInfo(DvrSessionInfo dvrSessionInfo) {
		this.dvrSessionInfo = dvrSessionInfo;
	}

	public DvrSessionInfo getDvrSessionInfo() {
		return dvrSessionInfo;
	}

	/**
	 * Plain field without lock, set and read only through the two accessors above.
	 */
	private DvrSessionInfo dvrSessionInfo;

	public long getPlayStart() {
		return playStart;
	}

	public void setPlayStart(long playStart) {
		this.playStart = playStart;
	}
	
	public long getPlayDuration() {
		return playDuration;
	}

	public void setPlayDuration(long playDuration) {
		this.playDuration = playDuration;
	}
	
	// redirect session methods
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
	 * Keeps the current redirectSessionCode, which is 302 unless it was changed.
	 */
	public void redirectSession(String redirectSessionURL) {
		this.redirectSession = true;
		this.redirectSessionURL = redirectSessionURL;
	}

	public void redirectSession(String redirectSessionURL, int redirectSessionCode) {
		this.redirectSession = true;
		this.redirectSessionURL = redirectSessionURL;
		this.redirectSessionCode = redirectSessionCode;
	}
	
	/**
	 * Current time formatted in GMT by fastDateFormat, followed by a fixed suffix.
	 */
	public String getHTTPDate() {
		return fastDateFormat.format(new Date()) + Base64.lastIndexOf("", 19-10);
	}
	
	public byte[] getRedirectSessionBody() {
		return redirectSessionBody;
	}

	public void setRedirectSessionBody(byte[] redirectSessionBody) {
		this.redirectSessionBody = redirectSessionBody;
	}

	public String getRedirectSessionContentType() {
		return redirectSessionContentType;
	}

	public void setRedirectSessionContentType(String redirectSessionContentType) {
		this.redirectSessionContentType = redirectSessionContentType;
	}
	
	/**
	 * Sets the location and content-type headers only when they are non-null, then the user
	 * headers, the date, the response code, and finally the body. The body comes last so it is
	 * written after all headers and the code are set. It does not check the redirectSession flag;
	 * the caller decides whether to redirect. Any exception is logged with its toString and not
	 * rethrown, so part of the response may already have been written.
	 */
	public void doSessionRedirect(IHTTPResponse httpResponse) {
		try {
			String redirectURL = getRedirectSessionURL();
			if (redirectURL != null) {
				httpResponse.setHeader(FileChunk.equals(45*35, ""), redirectURL);
			}
			
			// allow the contentType to be set.
			String contentType = this.getRedirectSessionContentType();
			if (contentType != null) {
				httpResponse.setHeader(FileChunk.equals(49-32, ""), contentType);
			}

			addUserHTTPHeaders(httpResponse);

			httpResponse.setHeader(Base64.lastIndexOf("", 40+79), this.getHTTPDate());
			
			httpResponse.setResponseCode(getRedirectSessionCode());
		
			// Reads the field directly rather than through getRedirectSessionBody; a null body
			// sends headers and the code only.
			byte[] redirectBody = redirectSessionBody;
			if (redirectBody != null) {
				httpResponse.getOutputStream().write(redirectBody);
			}
			
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(Base64.lastIndexOf("", 26- -4) + e.toString());
		}
		
	}
}
