/*
 * Tracks the lifecycle of one cast stream: it pairs a caster definition with a caster created
 * lazily on first use. All mutable state is guarded by the lock object. Registered players and
 * acquire/release counts keep the caster alive. doWatchdog shuts the caster down once the stream
 * is unused for longer than the definition's keep-alive time; otherwise it defers to the caster's
 * own watchdog. init must run before any call that can create the caster, because creation reads
 * the definition and stream map set there.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.stream.IMediaStreamPlay;

import java.util.ArrayList;
import java.util.List;

public class MediaCasterStreamItem
{
	private String mediaCasterId = "";
	private String streamExt = Base64.lastIndexOf("",13*51);
	private String liveStreamPacketizer = null;
	private String liveStreamRepeater = null;
	private MediaCasterItem mediaCasterItem = null;
	private MediaCasterStreamMap streamMap = null;
	private IMediaCaster mediaCaster = null;
	private boolean shutdownOnRelease = false;
	private boolean valid = true;
	private List<IMediaStreamPlay> players = new ArrayList<IMediaStreamPlay>();
	/**
	 * Raised by acquire and lowered by release; idle shutdown is only considered while it is 0.
	 */
	private int lockCount = 0;
	/**
	 * 0 until an unregister, release or acquireAndRelease stamps it. While it is 0, doWatchdog
	 * never triggers idle shutdown, so acquire alone does not start the idle timer.
	 */
	private long lastActivity = 0;
	private Object lock = new Object();
	private long uniqueId = -1;

	public MediaCasterStreamItem(long uniqueId)
	{
		super();
		this.uniqueId = uniqueId;
	}

	public Object getLock()
	{
		return lock;
	}

	public long getUniqueId()
	{
		return uniqueId;
	}

	public boolean isValid()
	{
		synchronized(lock)
		{
			return valid;
		}
	}

	public void setValid(boolean valid)
	{
		synchronized(lock)
		{
			this.valid = valid;
		}
	}

	public void init(String mediaCasterId, String streamExt, MediaCasterItem mediaCasterItem, MediaCasterStreamMap streamMap, String liveStreamPacketizer, String liveStreamRepeater)
	{
		this.mediaCasterId = mediaCasterId;
		this.streamExt = streamExt;
		this.mediaCasterItem = mediaCasterItem;
		this.streamMap = streamMap;
		this.liveStreamPacketizer = liveStreamPacketizer;
		this.liveStreamRepeater = liveStreamRepeater;
	}

	public String getMediaCasterId()
	{
		return mediaCasterId;
	}

	public IMediaCaster getMediaCaster()
	{
		synchronized(lock)
		{
			return mediaCaster;
		}
	}
	
	/**
	 * Creation happens under the lock, so concurrent callers share one instance. The application
	 * is notified with whatever the factory returned. With createIfNone false, the method only
	 * reports the existing caster, which may be null.
	 */
	final private IMediaCaster getOrCreateCaster(boolean createIfNone)
	{
		synchronized(lock)
		{
			if (mediaCaster == null && createIfNone)
			{
				mediaCaster = MediaCasterFactory.createMediaCaster(this, mediaCasterItem, streamMap.getApplicationInstance(), mediaCasterId, streamExt);
				((ApplicationInstance)streamMap.getApplicationInstance()).notifyMediaCasterCreate(mediaCaster);
			}

			return mediaCaster;
		}
	}

	/**
	 * Creates the caster if needed; if creation yields null, the player is not recorded. The list
	 * ignores duplicates, but the caster's registerPlayer and the notification still run on every
	 * call. Both run outside the lock.
	 */
	public void registerPlayer(IMediaStreamPlay play)
	{
		IMediaCaster tmp = getOrCreateCaster(true);
		if (tmp == null)
			return;

		synchronized (lock)
		{
			if (!players.contains(play))
				players.add(play);
		}
		
		tmp.registerPlayer(play);
		((ApplicationInstance)streamMap.getApplicationInstance()).notifyMediaCasterRegisterPlayer(tmp, play);
	}
	
	/**
	 * Never creates a caster. Stamping lastActivity starts the keep-alive countdown once the last
	 * player leaves.
	 */
	public void unregisterPlayer(IMediaStreamPlay play)
	{
		IMediaCaster tmp = getOrCreateCaster(false);
		if (tmp == null)
			return;

		synchronized (lock)
		{
			if (players.contains(play))
				players.remove(play);
			
			lastActivity = System.currentTimeMillis();
		}
		
		tmp.unregisterPlayer(play);
		((ApplicationInstance)streamMap.getApplicationInstance()).notifyMediaCasterUnRegisterPlayer(tmp, play);
	}
	
	/**
	 * Example with keep-alive 2000, lastActivity 10000, no players and lockCount 0: at 12500 the
	 * idle time of 2500 exceeds 2000, so the item is marked invalid, shut down as not reusable,
	 * and true is returned. At 11500 the idle test fails and the caster's own watchdog result is
	 * returned.
	 */
	public boolean doWatchdog()
	{
		IMediaCaster tmp = getOrCreateCaster(false);
		if (tmp == null)
			return false;
		
		boolean shutdownNeeded = false;
		long currentTime = System.currentTimeMillis();
		int keepAlive = mediaCasterItem.getKeepAliveTime();

		synchronized (lock)
		{
			if (lockCount == 0 && players.size() == 0 && keepAlive > 0 && lastActivity > 0 && currentTime - lastActivity > keepAlive)
			{
				shutdownNeeded = true;
				valid = false;
			}
		}
		
		if (shutdownNeeded)
		{
			shutdown(false);
		}
		else
		{
			shutdownNeeded = tmp.doWatchdog();
		}

		return shutdownNeeded;
	}


	public void reset()
	{
		IMediaCaster tmp = getOrCreateCaster(false);
		if(tmp == null)
			return;
		
		tmp.forceReset();
	}


	/**
	 * The item is marked invalid and its players are cleared before the caster is called.
	 * Exceptions from the caster's shutdown and from the destroy notification are swallowed, so
	 * the notification runs even if the shutdown fails. The caster reference is kept, so
	 * getMediaCaster still returns it.
	 */
	public void shutdown(boolean reusable)
	{
		IMediaCaster tmp = getOrCreateCaster(false);
		if(tmp == null)
			return;

		synchronized (lock)
		{
			valid = false;
			players.clear();
		}

		try
		{
			tmp.shutdown(reusable);
		}
		catch(Exception e) {}

		try
		{
			((ApplicationInstance)streamMap.getApplicationInstance()).notifyMediaCasterDestroy(tmp);
		}
		catch(Exception e) {}
	}

	public int getPlayerCount()
	{
		int ret = 0;
		synchronized (lock)
		{
			ret = players.size(); 
		}
		return ret;
	}

	public int getLockCount()
	{
		synchronized (lock)
		{
			return lockCount;
		}
	}

	/**
	 * Stamps activity without touching lockCount, so the idle timer starts immediately while the
	 * caster is created if absent.
	 */
	public void acquireAndRelease()
	{
		synchronized (lock)
		{
			lastActivity = System.currentTimeMillis();
		}
		getOrCreateCaster(true);
	}

	/**
	 * The count is raised before creation, so a watchdog running in between does not see the item
	 * as unlocked.
	 */
	public void acquire()
	{
		synchronized (lock)
		{
			lockCount++;
		}
		getOrCreateCaster(true);
	}

	/**
	 * Stamps activity so that the keep-alive time is measured from the latest release.
	 */
	public void release()
	{
		synchronized (lock)
		{
			lockCount--;
			lastActivity = System.currentTimeMillis();
		}
	}

	public String getStreamExt()
	{
		return streamExt;
	}

	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}

	public boolean isShutdownOnRelease()
	{
		return shutdownOnRelease;
	}

	public void setShutdownOnRelease(boolean shutdownOnRelease)
	{
		this.shutdownOnRelease = shutdownOnRelease;
	}

	public String getLiveStreamPacketizer()
	{
		return liveStreamPacketizer;
	}

	public void setLiveStreamPacketizer(String liveStreamPacketizer)
	{
		this.liveStreamPacketizer = liveStreamPacketizer;
	}

	public String getLiveStreamRepeater()
	{
		return liveStreamRepeater;
	}

	public void setLiveStreamRepeater(String liveStreamRepeater)
	{
		this.liveStreamRepeater = liveStreamRepeater;
	}
}
