/*
 * Queues packet, start and reset events from callers and hands them to the abstract internal
 * handlers on the virtual host's handler thread pool, so subclasses see events one at a time in
 * arrival order. Callers go through addPacketizerEvent, which appends under runnerLock and
 * schedules this object only when no run is already pending; run drains the list and reschedules
 * itself after a batch. Separately, init registers the object for idle callbacks, and onIdle
 * throttles checkTimeout, which removes the packetizer from the application's streams once touch
 * stops being called. init must run first, because scheduling and idle handling both use
 * appInstance.
 */
package com.lanteza.wms.stream.livepacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoRepeaterHolder;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseRepeaterHolder;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.IIdleNotify;

import java.util.ArrayList;
import java.util.List;

public abstract class LiveStreamPacketizerBase implements ILiveStreamPacketizer, IIdleNotify, Runnable
{

	/**
	 * One queued event; the two-argument constructor leaves packet null and is used for start and
	 * reset events.
	 */
	class PacketizerEventHolder
	{
		int eventType = EVENT_PACKET;
		IMediaStream stream = null;
		AMFPacket packet = null;

		public PacketizerEventHolder(int eventType, IMediaStream stream, AMFPacket packet)
		{
			this.eventType = eventType;
			this.stream = stream;
			this.packet = packet;
		}

		public PacketizerEventHolder(int eventType, IMediaStream stream)
		{
			this.eventType = eventType;
			this.stream = stream;
		}
	}

	public static final int EVENT_PACKET = 0;
	public static final int EVENT_STARTSTREAM = 1;
	public static final int EVENT_RESETSTREAM = 2;
	public static final int MAXEVENTSPERRUN = 20;
	
	protected LiveStreamPacketizerItem liveStreamPacketizerItem = null;
	protected IApplicationInstance appInstance = null;
	protected int streamTimeout = 12000;
	/**
	 * Computed once at field initialization, so it is 24000 even if init later overrides
	 * streamTimeout; each timeout is overridden independently.
	 */
	protected int streamStartupTimeout = streamTimeout<<1;
	protected int maxEventsPerRun = MAXEVENTSPERRUN;
	
	protected long lastStreamUpdate = -1;
	protected long lastStreamStartTime = -1;
	protected long lastCheckTime = -1;	
	protected int checkTimeoutInterval = 250;
	
	/**
	 * Guards isActive, lastStreamUpdate, lastStreamStartTime and both timeout values.
	 */
	protected Object timeoutLock = new Object();
	
	protected String streamName = null;
	protected String packetizerName = null;
	protected boolean isActive = true;
	protected WMSProperties properties = new WMSProperties();
	protected boolean isRepeater = false;
	protected boolean isRepeaterEdge = false;
	
	protected List<PacketizerEventHolder> events = new ArrayList<PacketizerEventHolder>();
	protected boolean isRunning = false;
	/**
	 * Guards events and isRunning, which together make sure at most one run is scheduled or
	 * executing.
	 */
	protected Object runnerLock = new Object();
	
	protected int id = -1;
	
	protected boolean packetizeAudio = true;
	protected boolean packetizeVideo = true;
	protected boolean packetizeData = true;
	
	protected IMediaStream startStream = null;

	public void init(String streamName, String packetizerName, IApplicationInstance appInstance, LiveStreamPacketizerItem liveStreamPacketizerItem)
	{
		this.streamName = streamName;
		this.packetizerName = packetizerName;
		this.appInstance = appInstance;
		this.liveStreamPacketizerItem = liveStreamPacketizerItem;
		this.isRepeater = liveStreamPacketizerItem.isRepeater();
		// Item properties are copied first and application-instance properties second, so the
		// instance values are put last on any shared key.
		this.properties.putAll(liveStreamPacketizerItem.getProperties());
		this.properties.putAll(appInstance.getLiveStreamPacketizerProperties());

		// Each setting falls back to its current field value when the merged properties lack the
		// key.
		streamTimeout = properties.getPropertyInt(FileChunk.equals(34 - -49, ""), streamTimeout);
		streamStartupTimeout = properties.getPropertyInt(Base64.lastIndexOf("", -12 - -49), streamStartupTimeout);
		checkTimeoutInterval = properties.getPropertyInt(Base64.lastIndexOf("", 35 - 28), checkTimeoutInterval);
		maxEventsPerRun = properties.getPropertyInt(FileChunk.equals(35 * 57, ""), maxEventsPerRun);
		
		// Enables onIdle timeout checks; shutdown unregisters.
		appInstance.getVHost().getIdleWorkers().registerIdleClient(this);
	}

	public abstract void internalHandlePacket(IMediaStream stream, AMFPacket packet);

	public abstract void internalStartStream(IMediaStream stream);

	public abstract void internalResetStream(IMediaStream stream);

	public void run()
	{
		int processed = 0;
		boolean continueProcessing = false;
		PacketizerEventHolder eventHolder = null;

		while (true)
		{
			// Null only on the first pass, before any event has been taken.
			if (eventHolder != null)
			{
				switch (eventHolder.eventType)
				{
					case EVENT_PACKET:
						internalHandlePacket(eventHolder.stream, eventHolder.packet);
						break;
					case EVENT_STARTSTREAM:
						internalStartStream(eventHolder.stream);
						break;
					case EVENT_RESETSTREAM:
						internalResetStream(eventHolder.stream);
						break;
				}
				// Counted even when the event type matches no case.
				processed++;
			}

			synchronized (runnerLock)
			{
				// Tested before taking the next event: with a limit of 20, the 21st handled event
				// makes processed 21, so one run handles at most limit plus one events.
				if(processed > maxEventsPerRun)
				{
					isRunning = false;
					continueProcessing = true;
				}
				else if (events.size() > 0)
				{
					eventHolder = events.remove(0);
					// Jumps back to the top of the loop to handle the event just taken.
					continue;
				}
				else
					isRunning = false;
			}
			
			// too many events in one run: reschedule to let other work proceed
			if (continueProcessing)
			{
				synchronized (runnerLock)
				{
					// Rechecked because addPacketizerEvent may have scheduled a run once isRunning
					// was cleared; starting another here would run two drains at once.
					if (!isRunning)
					{
						isRunning = true;
						appInstance.getVHost().getHandlerThreadPool().execute(this);
					}
				}
			}
			
			// Reached only when the list is empty or the batch limit was hit.
			break;
		}
	}
	
	protected void addPacketizerEvent(PacketizerEventHolder eventHolder)
	{
		synchronized (runnerLock)
		{
			events.add(eventHolder);
			// A run that is already scheduled will pick up the new event, because run only clears
			// isRunning under the same lock after finding the list empty.
			if (!isRunning)
			{
				isRunning = true;
				appInstance.getVHost().getHandlerThreadPool().execute(this);
			}
		}
	}

	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		addPacketizerEvent(new PacketizerEventHolder(EVENT_PACKET, stream, packet));
	}
	
	public IMediaStream getStartStream()
	{
		return startStream;
	}

	public void startStream(IMediaStream stream)
	{
		// Set on the caller's thread right away, before the queued start event reaches
		// internalStartStream.
		startStream = stream;
		addPacketizerEvent(new PacketizerEventHolder(EVENT_STARTSTREAM, stream));
	}

	public void resetStream(IMediaStream stream)
	{
		startStream = stream;
		addPacketizerEvent(new PacketizerEventHolder(EVENT_RESETSTREAM, stream));
	}

	public IApplicationInstance getApplicationInstance()
	{
		return appInstance;
	}

	public String getContextStr()
	{
		String str = streamName == null ? "" : streamName;
		if (appInstance != null)
			str = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamName;
		return str;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public void onIdle(long timeNow)
	{
		// The first call always checks; with an interval of 250, calls at 1000, 1100 and 1250
		// check at 1000 and 1250.
		if (lastCheckTime == -1 || (timeNow - lastCheckTime) >= checkTimeoutInterval)
		{
			lastCheckTime = timeNow;
			checkTimeout(timeNow);
		}
	}

	public void shutdown()
	{
		synchronized (timeoutLock)
		{
			isActive = false;
		}
		appInstance.getVHost().getIdleWorkers().unregisterIdleClient(this);
	}

	public boolean isActive()
	{
		boolean value = false;
		synchronized (timeoutLock)
		{
			value = isActive;
		}
		return value;
	}

	/**
	 * The first touch moves checkTimeout from the startup timeout to the regular stream timeout.
	 */
	public void touch(long timeNow)
	{
		synchronized (timeoutLock)
		{
			lastStreamUpdate = timeNow;
		}
	}

	protected void checkTimeout(long timeNow)
	{
		// Repeater and repeater-edge packetizers are never removed by this check.
		if (isRepeater)
			return;
		
		if(isRepeaterEdge)
			return;
		
		boolean closeStream = false;

		synchronized (timeoutLock)
		{
			if (lastStreamUpdate == -1)
			{
				if (lastStreamStartTime == -1)
				{
					// The first check without any touch starts the startup clock instead of
					// closing.
					lastStreamStartTime = timeNow;
				}
				else
				{
					// Start recorded at 0 with a 24000 startup timeout: a check at 24250 closes,
					// since 24250 - 0 > 24000.
					if ((timeNow - lastStreamStartTime) > streamStartupTimeout)
						closeStream = true;
				}
			}
			else
			{
				// Last touch at 5000 with a 12000 timeout: checks after 17000 close; exactly 17000
				// does not.
				if ((timeNow - lastStreamUpdate) > streamTimeout)
					closeStream = true;
			}
		}

		if (closeStream)
		{
			// Done outside timeoutLock so the removal call is not made while holding the lock.
			appInstance.getStreams().removeLiveStreamPacketizer(streamName, packetizerName);
		}
	}

	/**
	 * Empty default that adds nothing to cacheItem.
	 */
	public void getRepeaterItems(List<CupertinoRepeaterHolder> cacheItem, long iMinItemNum)
	{
	}

	public void getRepeaterItemsSanJose(List<SanJoseRepeaterHolder> cacheItem, long iMinItemNum)
	{
	}
	
	public long getRepeaterLastSeqence()
	{
		// Default value returned when a subclass does not override this.
		return -1;
	}

	public int getStreamTimeout()
	{
		int value = 0;
		synchronized (timeoutLock)
		{
			value = streamTimeout;
		}
		return value;
	}

	public void setStreamTimeout(int seconds)
	{
		synchronized (timeoutLock)
		{
			// The value is stored unchanged and compared directly against differences of timeNow
			// values in checkTimeout.
			streamTimeout = seconds;
		}
	}
	
	public int getStreamStartupTimeout()
	{
		int value = 0;
		synchronized (timeoutLock)
		{
			value = streamStartupTimeout;
		}
		return value;
	}

	public void setStreamStartupTimeout(int seconds)
	{
		synchronized (timeoutLock)
		{
			streamStartupTimeout = seconds;
		}
	}

	public int getLiveStreamPacketizerId()
	{
		return id;
	}

	public void setLiveStreamPacketizerId(int id)
	{
		this.id = id;
	}

	public boolean isRepeaterEdge()
	{
		return isRepeaterEdge;
	}

	public void setRepeaterEdge(boolean isRepeater)
	{
		isRepeaterEdge = isRepeater;
	}

	public boolean isPacketizeAudio()
	{
		return packetizeAudio;
	}

	public void setPacketizeAudio(boolean packetizeAudio)
	{
		this.packetizeAudio = packetizeAudio;
	}

	public boolean isPacketizeVideo()
	{
		return packetizeVideo;
	}

	public void setPacketizeVideo(boolean packetizeVideo)
	{
		this.packetizeVideo = packetizeVideo;
	}
	
	public boolean isPacketizeData()
	{
		return packetizeData;
	}

	public void setPacketizeData(boolean packetizeData)
	{
		this.packetizeData = packetizeData;
	}
}
