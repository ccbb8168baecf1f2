/*
 * Declares one HTTP streaming client session together with the int codes its session type and
 * protocol accessors use. Its methods get and set the session identity, virtual host, application
 * instance, stream and adapter, plus the request details taken by extractHTTPRequestInfo. They
 * also cover string-keyed lookups for stream name parts, file info and stream domain strings.
 * Accept, reject and redirect state is set on the session and later acted on against an
 * IHTTPResponse. Values for logging are refreshed or cleared through their own calls.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface IHTTPStreamerSession
{
	/**
	 * Session type codes held by getSessionType and setSessionType.
	 * HTTPStreamerUtils.httpSessionTypeToName gives a name for LIVE, LIVEDVR and VOD. Any other
	 * value, UNKNOWN included, gets its default name.
	 */
	public static final int SESSIONTYPE_UNKNOWN = 0;
	public static final int SESSIONTYPE_LIVE = 1;
	public static final int SESSIONTYPE_VOD = 2;
	public static final int SESSIONTYPE_LIVEDVR = 3;

	/**
	 * Protocol codes held by getSessionProtocol and setSessionProtocol. The known protocols run
	 * from 0 to 4, and UNKNOWN sits outside that range at -1.
	 */
	public static final int SESSIONPROTOCOL_UNKNOWN = -1;
	public static final int SESSIONPROTOCOL_SMOOTHSTREAMING = 0;
	public static final int SESSIONPROTOCOL_CUPERTINOSTREAMING = 1;
	public static final int SESSIONPROTOCOL_SANJOSESTREAMING = 2;
	public static final int SESSIONPROTOCOL_WEBMSTREAMING = 3;
	public static final int SESSIONPROTOCOL_DVRCHUNKSTREAMING = 4;
	/**
	 * Equals the number of known protocol codes, 0 through 4, so it can size an array indexed by
	 * protocol. It is not a protocol code itself and must stay one above the highest code if
	 * protocols are added.
	 */
	public static final int SESSIONPROTOCOL_COUNT = 5;

	public String getSessionId();

	public void setSessionId(String sessionId);

	public IVHost getVHost();

	public void setVHost(IVHost vhost);

	/**
	 * The time comes from the caller instead of a clock read, so touch and isTimeout must be given
	 * times on the same scale.
	 */
	public void touch(long time);

	public boolean isTimeout(long time);

	public Object getLock();

	public void shutdown();

	public boolean isActive();

	public void setActive(boolean active);

	public IMediaStream getStream();

	public void setStream(IMediaStream stream);

	public boolean isTimeoutSession();

	public void setTimeoutSession(boolean timeoutSession);

	public int getSessionTimeout();

	public void setSessionTimeout(int sessionTimeout);

	public boolean isValidated();

	public boolean checkAndSetPlayLogged();

	public boolean isPlayLogged();

	public void setPlayLogged(boolean playLogged);

	public void addIOPerformance(IOPerformanceCounter ioPerformance);

	public void addIOPerformance2(IOPerformanceCounter ioPerformance);

	public ConnectionHolder getConnectionHolder();

	public IHTTPStreamerAdapter getHTTPStreamerAdapter();

	public void setHTTPStreamerAdapter(IHTTPStreamerAdapter httpStreamerAdapter);

	public IApplicationInstance getAppInstance();

	public void setAppInstance(IApplicationInstance appInstance);

	public int getSessionType();

	public void setSessionType(int sessionType);

	public String getLiveStreamingPacketizer();

	public void setLiveStreamingPacketizer(String liveStreamingPacketizer);

	public String getIpAddress();

	public void setIpAddress(String ipAddress);

	public void updateLoggingValues();

	public void clearLoggingValues();

	public int getSessionProtocol();

	public void setSessionProtocol(int sessionProtocol);

	public String getServerIp();

	public void setServerIp(String serverIp);

	public int getServerPort();

	public void setServerPort(int serverPort);

	public String getUserAgent();

	public void setUserAgent(String userAgent);

	public String getUri();

	public void setUri(String uri);

	public String getReferrer();

	public void setReferrer(String referrer);

	public String getQueryStr();

	public void setQueryStr(String queryStr);

	public void lockRepeaterStreams(List<String> target, String name1, String name2, String targetType);

	public void rejectSession();

	public void acceptSession();

	public boolean isAcceptSession();

	public void setAcceptSession(boolean accept);

	public String getCookieStr();

	public void setCookieStr(String cookieStr);

	public String getStreamName();

	public void setStreamName(String streamName);

	public String getStreamExt();

	public void setStreamExt(String streamExt);

	/**
	 * Stream name parts, file info and stream domain strings are each kept under a string key.
	 * Each has a separate contains or is check beside its get and put or add, so a missing entry
	 * can be told apart before one is stored.
	 */
	public HTTPStreamerStreamNameParts getStreamNameParts(String streamName);

	public boolean containsStreamNameParts(String streamName);

	public void putStreamNameParts(String streamName, HTTPStreamerStreamNameParts streamNameParts);

	public long getStreamPosition();

	public void setStreamPosition(long streamPosition);

	public IOPerformanceCounter getIOPerformanceCounter();

	public HTTPStreamerFileInfo getFileInfo(String name);

	public void putFileInfo(String name, HTTPStreamerFileInfo fileInfo);

	public boolean isFileInfo(String name);

	public boolean isValidStreamDomainStr(String streamDomainStr);

	public String validStreamDomainToString();

	public boolean containsStreamDomainStr(String streamDomainStr);

	public void removeStreamDomainStr(String streamDomainStr);

	public void addStreamDomainStr(String streamDomainStr);

	public void addStreamDomainStrs(List<String> streamDomainStrs);

	public ElapsedTimer getElapsedTime();

	public String getTimeRunning();

	public double getTimeRunningSeconds();

	public WMSProperties getProperties();

	public String getUserQueryStr();

	public void setUserQueryStr(String userQueryStr);

	public void setDvrSessionInfo(DvrSessionInfo dvrSessionInfo);

	public DvrSessionInfo getDvrSessionInfo();

	/**
	 * Takes the whole request in one call; the header map, single header, int header and header
	 * name accessors below read request headers by key.
	 */
	public void extractHTTPRequestInfo(IHTTPRequest httpRequest);

	public Map<String, String> getHTTPHeaderMap();

	public String getHTTPHeader(String key);

	public int getHTTPIntHeader(String key);

	public Set<String> getHTTPHeaderNames();

	public long getPlayStart();

	public void setPlayStart(long playStart);

	public long getPlayDuration();

	public void setPlayDuration(long playDuration);

	/**
	 * User headers are kept apart from the request header map. addUserHTTPHeaders takes the
	 * response they are to be written to.
	 */
	public void setUserHTTPHeader(String key, String value);

	public Map<String, String> getUserHTTPHeaders();

	public void addUserHTTPHeaders(IHTTPResponse httpResponse);
	
	/**
	 * Takes the response to act on. The redirect flag, code, URL, body and content type it can use
	 * are each set through the accessors that follow or through redirectSession.
	 */
	public void doSessionRedirect(IHTTPResponse httpResponse);

	public boolean isRedirectSession();

	public void setRedirectSession(boolean redirectSession);
	
	public int getRedirectSessionCode();

	public void setRedirectSessionCode(int code);

	public String getRedirectSessionURL();

	public void setRedirectSessionURL(String url);

	public void redirectSession(String url);
	
	public void redirectSession(String url, int type);

	public byte[] getRedirectSessionBody();

	public void setRedirectSessionBody(byte[] redirectSessionBody);

	public String getRedirectSessionContentType();

	public void setRedirectSessionContentType(String redirectSessionContentType);

	/**
	 * Has no setter here; touch is the only method in this interface that takes a time to record.
	 */
	public long getLastRequest();

}
