/*
 * Declares what a media caster exposes. It is initialized with a stream item, a caster definition,
 * an application instance, an id and a stream extension, and it reports its vhost, source stream,
 * properties and idle timeout. It adds and removes MINA IoSessions, can tell whether one is
 * current and returns the last. It also takes session open and close events, registers players and
 * can be shut down or force reset. Most other members are getter and setter pairs for
 * stream-timeout, connect-attempt and reconnect values, next to a running flag and a lock object.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.vhost.IVHost;

import org.apache.mina.common.IoSession;

public interface IMediaCaster
{
	public void resetStreamTimeout();
	public String getSessionListDebug();
	public boolean isCurrentSession(IoSession session);
	public IoSession getLastSession();
	public void addSession(IoSession session);
	public void removeSession(IoSession session);
	public void init(MediaCasterStreamItem mediaCasterStreamItem, MediaCasterItem mediaCasterDef, IApplicationInstance appInstance, String mediaCasterId, String streamExt);
	public IVHost getVHost();
	public String getMediaCasterId();
	public void setMediaCasterId(String mediaCasterId);
	public IMediaStream getStream();
	public void setStream(IMediaStream stream);
	public IApplicationInstance getAppInstance();
	public void setAppInstance(IApplicationInstance appInstance);
	public MediaCasterItem getMediaCasterDef();
	public void setMediaCasterDef(MediaCasterItem mediaCasterDef);
	public int getIdleTimeout();
	public MediaCasterStreamItem getMediaCasterStreamItem();
	public void forceReset();
	public boolean doWatchdog();
	public WMSProperties getProperties();
	public String getStreamExt();
	public void setStreamExt(String streamExt);
	/**
	 * From here on, each timeout, connect and type value has a getter paired with a setter. The
	 * exceptions are isSession, isStream and getStreamIsRunningLock, which have no setter.
	 */
	public int getStreamTimeout();
	public void setStreamTimeout(int streamTimeout);
	public long getStreamMissingTime();
	public void setStreamMissingTime(long streamMissingTime);
	public long getStreamLastSeq();
	public void setStreamLastSeq(long streamLastSeq);
	public int getStreamTimeoutReason();
	public void setStreamTimeoutReason(int streamTimeoutReason);
	public long getStreamTimeoutLastTime();
	public void setStreamTimeoutLastTime(long streamTimeoutLastTime);
	public long getStreamTimeoutLastReset();
	public void setStreamTimeoutLastReset(long streamTimeoutLastReset);
	public boolean isSession();
	public boolean isStream();
	public long getConnectLastAttempt();
	public void setConnectLastAttempt(long connectLastAttempt);
	public long getConnectLastSuccess();
	public void setConnectLastSuccess(long connectLastSuccess);
	public long getConnectLastForceReset();
	public void setConnectLastForceReset(long connectLastForceReset);
	public boolean isStreamIsRunning();
	public void setStreamIsRunning(boolean streamIsRunning);
	public Object getStreamIsRunningLock();
	public int getReconnectWaitTime();
	public void setReconnectWaitTime(int reconnectWaitTime);
	public int getMediaCasterType();
	public void setMediaCasterType(int mediaCasterType);
	public void sessionOpened(IoSession session);
	public void sessionClosed(IoSession session);
	public void shutdown(boolean immediate);
	/**
	 * Registration takes the same IMediaStreamPlay that IMediaCasterNotify's onRegisterPlayer and
	 * onUnRegisterPlayer receive.
	 */
	public void registerPlayer(IMediaStreamPlay player);
	public void unregisterPlayer(IMediaStreamPlay player);
}
