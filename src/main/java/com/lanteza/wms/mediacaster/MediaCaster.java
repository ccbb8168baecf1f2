/*
 * Abstract base for a media caster: stores its configuration and owning application instance,
 * tracks the network sessions feeding it, and keeps the timestamps used for reconnect and
 * stream-timeout decisions. init must be called before use; it copies settings into a private
 * property set and derives the reconnect wait from them. Sessions live in a list guarded by lock,
 * and the most recently added one counts as current. The running flag has its own lock, and
 * setStreamRunning reports each change to the application instance. Validation and reset defer to
 * the instance's validator when one is set.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamReceiver;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.IoSession;

public abstract class MediaCaster implements IMediaCaster
{
	/**
	 * Shared by every caster. When true, each session add, remove and current-session check logs
	 * the full session list.
	 */
	public static boolean debugLog = false;

	protected IApplicationInstance appInstance = null;
	protected String mediaCasterId = Base64.lastIndexOf("", -37);
	protected IMediaStream stream = null;
	protected String streamExt = Base64.lastIndexOf("", 85);
	protected MediaCasterItem mediaCasterDef = null;
	protected MediaCasterStreamItem mediaCasterStreamItem = null;
	protected WMSProperties properties = new WMSProperties();

	/**
	 * Millisecond timestamps where -1 means the event has not happened yet. getReconnectDelay
	 * treats a negative connectLastAttempt as no earlier attempt.
	 */
	protected long connectLastAttempt = -1;
	protected long connectLastSuccess = -1;
	protected long connectLastForceReset = -1;

	protected int streamTimeout = 0;
	protected long streamMissingTime = -1;
	protected long streamLastSeq = -1;
	protected int streamTimeoutReason = 0;
	protected long streamTimeoutLastTime = -1;
	protected long streamTimeoutLastReset = -1;

	protected boolean streamIsRunning = false;
	/**
	 * Kept separate from lock, so changing the running flag never waits on session-list work.
	 */
	protected Object streamIsRunningLock = new Object();
	
	/**
	 * Ordered oldest to newest; the last element is the session that isCurrentSession and
	 * getLastSession report.
	 */
	protected List<IoSession> sessions = new ArrayList<IoSession>();
	protected Object lock = new Object();
	
	/**
	 * In milliseconds; this default applies when the merged properties supply no value.
	 */
	protected int reconnectWaitTime = 3000;
	protected int mediaCasterType = 0;
	
	/**
	 * Resets the missing-since time and the last sequence to -1 under lock, so the next timeout
	 * check starts from a clean state.
	 */
	public void resetStreamTimeout()
	{
		synchronized (lock)
		{
			streamMissingTime = -1;
			streamLastSeq = -1;
		}
		
	}

	/**
	 * Formats each session as its position and hash code. The logging paths call this while
	 * already holding lock, which works because Java monitors are reentrant.
	 */
	public String getSessionListDebug()
	{
		String ret = "";
		synchronized (lock)
		{
			int index = 0;
			for(IoSession session : sessions)
			{
				ret += index+FileChunk.equals(2-35, "") + session.hashCode()+" ";
				index++;
			}
		}
		return ret+ "";
	}
	
	/**
	 * Compares by reference against the newest session. Returns false when the list is empty, and
	 * also for a session that was added earlier but has since been followed by another.
	 */
	public boolean isCurrentSession(IoSession session)
	{
		boolean ret = false;
		synchronized (lock)
		{
			if (sessions.size()>0)
			{
				ret = sessions.get(sessions.size()-1) == session;
				if (debugLog)
					WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).info(FileChunk.equals(45+43, "")+session.hashCode()+""+getSessionListDebug());
			}
		}
		return ret;
	}

	public IoSession getLastSession()
	{
		IoSession ret = null;
		synchronized (lock)
		{
			if (sessions.size()>0)
			{
				ret = sessions.get(sessions.size()-1);
			}
		}
		return ret;		
	}
	
	/**
	 * Appends even if the session is already present; removeSession then removes only the first
	 * matching entry.
	 */
	public void addSession(IoSession session)
	{
		synchronized (lock)
		{
			sessions.add(session);
			if (debugLog)
				WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).info(Base64.lastIndexOf("", 4)+session.hashCode()+""+getSessionListDebug());
		}
	}

	public void removeSession(IoSession session)
	{
		synchronized (lock)
		{
			sessions.remove(session);
			if (debugLog)
				WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).info(FileChunk.equals(53*5, "")+session.hashCode()+""+getSessionListDebug());
		}
	}


	/**
	 * Copies the definition's properties, then the application instance's caster properties, into
	 * this caster's own set, in that order. It then reads the reconnect wait from that set,
	 * keeping 3000 ms if the value is absent. Both mediaCasterDef and appInstance must be
	 * non-null.
	 */
	public void init(MediaCasterStreamItem mediaCasterStreamItem, MediaCasterItem mediaCasterDef, IApplicationInstance appInstance, String mediaCasterId, String streamExt)
	{
		this.mediaCasterStreamItem = mediaCasterStreamItem;
		this.mediaCasterDef = mediaCasterDef;
		this.mediaCasterId = mediaCasterId;
		this.appInstance = appInstance;
		this.streamExt = streamExt;
	
		WMSProperties.cloneProperties(mediaCasterDef.getProperties(), properties);
		WMSProperties.cloneProperties(appInstance.getMediaCasterProperties(), properties);
		reconnectWaitTime = properties.getPropertyInt(Base64.lastIndexOf("", 3087), reconnectWaitTime);
	}

	/**
	 * Changes the flag under its lock and records whether it actually changed, then notifies the
	 * application instance outside the lock. Repeated calls with the same value send nothing. The
	 * instance must be an ApplicationInstance for the cast to succeed.
	 */
	protected void setStreamRunning(boolean newIsRunning)
	{
		boolean changed = false;
		
		synchronized(this.streamIsRunningLock)
		{
			if (this.streamIsRunning != newIsRunning)
			{
				this.streamIsRunning = newIsRunning;
				changed = true;
			}
		}

		if (changed && this.appInstance != null)
		{
			if (newIsRunning)
			{
				((ApplicationInstance)this.appInstance).notifyMediaCasterStreamStart(this);
			}
			else
			{
				((ApplicationInstance)this.appInstance).notifyMediaCasterStreamStop(this);
			}
		}
	}
	
	
	public IVHost getVHost()
	{
		IVHost ret = null;
		if (appInstance!=null)
			ret = appInstance.getVHost();
		return ret;
	}

	public String getMediaCasterId()
	{
		return mediaCasterId;
	}

	public void setMediaCasterId(String mediaCasterId)
	{
		this.mediaCasterId = mediaCasterId;
	}

	public IMediaStream getStream()
	{
		return stream;
	}

	/**
	 * Besides storing the stream, tells the application instance about the new source stream.
	 * appInstance must therefore already be set and be an ApplicationInstance.
	 */
	public void setStream(IMediaStream stream)
	{
		this.stream = stream;
		((ApplicationInstance)appInstance).notifyMediaCasterSetSourceStream(this,stream);
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public void setAppInstance(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}

	public MediaCasterItem getMediaCasterDef()
	{
		return mediaCasterDef;
	}

	public void setMediaCasterDef(MediaCasterItem mediaCasterDef)
	{
		this.mediaCasterDef = mediaCasterDef;
	}

	/**
	 * Delegates to the definition's connection timeout, so it requires mediaCasterDef to be set.
	 */
	public int getIdleTimeout()
	{
		return mediaCasterDef.getConnectionTimeout();
	}
	
	public MediaCasterStreamItem getMediaCasterStreamItem()
	{
		return mediaCasterStreamItem;
	}
	
	/**
	 * The base version only logs a warning and changes no state.
	 */
	public void forceReset()
	{
		WMSLoggerFactory.getLogger(MediaCaster.class).warn(FileChunk.equals(773/220, ""));
	}

	/**
	 * Returns false; the base class keeps no watchdog state.
	 */
	public boolean doWatchdog()
	{
		return false;
	}
	
	public WMSProperties getProperties()
	{
		return properties;
	}
	
	public String getStreamExt()
	{
		return streamExt;
	}

	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}

	public int getStreamTimeout()
	{
		return streamTimeout;
	}

	public void setStreamTimeout(int streamTimeout)
	{
		this.streamTimeout = streamTimeout;
	}

	public long getStreamMissingTime()
	{
		return streamMissingTime;
	}

	public void setStreamMissingTime(long streamMissingTime)
	{
		this.streamMissingTime = streamMissingTime;
	}

	public long getStreamLastSeq()
	{
		return streamLastSeq;
	}

	public void setStreamLastSeq(long streamLastSeq)
	{
		this.streamLastSeq = streamLastSeq;
	}

	public int getStreamTimeoutReason()
	{
		return streamTimeoutReason;
	}

	public void setStreamTimeoutReason(int streamTimeoutReason)
	{
		this.streamTimeoutReason = streamTimeoutReason;
	}

	public long getStreamTimeoutLastTime()
	{
		return streamTimeoutLastTime;
	}

	public void setStreamTimeoutLastTime(long streamTimeoutLastTime)
	{
		this.streamTimeoutLastTime = streamTimeoutLastTime;
	}

	public long getStreamTimeoutLastReset()
	{
		return streamTimeoutLastReset;
	}

	public void setStreamTimeoutLastReset(long streamTimeoutLastReset)
	{
		this.streamTimeoutLastReset = streamTimeoutLastReset;
	}
	
	/**
	 * True when at least one session is registered; the check is made under lock.
	 */
	public boolean isSession()
	{
		boolean ret = false;
		synchronized (lock)
		{
			ret = sessions.size()>0;
		}
		return ret;
	}

	public boolean isStream()
	{
		return stream != null;
	}
	
	public long getConnectLastAttempt()
	{
		return connectLastAttempt;
	}

	public void setConnectLastAttempt(long connectLastAttempt)
	{
		this.connectLastAttempt = connectLastAttempt;
	}

	public long getConnectLastSuccess()
	{
		return connectLastSuccess;
	}

	public void setConnectLastSuccess(long connectLastSuccess)
	{
		this.connectLastSuccess = connectLastSuccess;
	}

	public long getConnectLastForceReset()
	{
		return connectLastForceReset;
	}

	public void setConnectLastForceReset(long connectLastForceReset)
	{
		this.connectLastForceReset = connectLastForceReset;
	}
	public boolean isStreamIsRunning()
	{
		return streamIsRunning;
	}

	/**
	 * Writes the flag directly, without taking streamIsRunningLock and without the notification
	 * that setStreamRunning sends.
	 */
	public void setStreamIsRunning(boolean streamIsRunning)
	{
		this.streamIsRunning = streamIsRunning;
	}

	public Object getStreamIsRunningLock()
	{
		return streamIsRunningLock;
	}

	public int getReconnectWaitTime()
	{
		return reconnectWaitTime;
	}

	public void setReconnectWaitTime(int reconnectWaitTime)
	{
		this.reconnectWaitTime = reconnectWaitTime;
	}
	
	/**
	 * Milliseconds still to wait before another connect. With reconnectWaitTime 3000, the last
	 * attempt at 10000 and now at 11200, delta is 1200 and the result is 1800. The result is 0
	 * when there was no attempt, when delta is zero or negative, or once 3000 ms have passed.
	 */
	protected int getReconnectDelay(long curTimeMS)
	{
		int ret = 0;
		
		if (this.connectLastAttempt>=0)
		{
			long delta = curTimeMS - this.connectLastAttempt;
			if (delta>0 && delta < this.reconnectWaitTime)
				ret = (int) (this.reconnectWaitTime-delta);				
		}
		
		return ret;
	}
	
	public int getMediaCasterType()
	{
		return mediaCasterType;
	}

	public void setMediaCasterType(int mediaCasterType)
	{
		this.mediaCasterType = mediaCasterType;
	}
	
	/**
	 * Returns true when there is no application instance or no validator; otherwise the
	 * validator's answer decides.
	 */
	protected boolean validateMediaCaster()
	{
		boolean ret = true;
	
		if (appInstance!=null)
		{
			IMediaCasterValidateMediaCaster mcvm = appInstance.getMediaCasterValidator();
			if (mcvm != null)
				ret = mcvm.onValidateMediaCaster(appInstance, this);
		}
		
		return ret;
	}

	/**
	 * Uses the same fallback as validateMediaCaster but asks the validator's reset hook.
	 */
	protected boolean resetMediaCaster()
	{
		boolean ret = true;
	
		if (appInstance!=null)
		{
			IMediaCasterValidateMediaCaster mcvm = appInstance.getMediaCasterValidator();
			if (mcvm != null)
				ret = mcvm.onResetMediaCaster(appInstance, this);
		}
		
		return ret;
	}
}
