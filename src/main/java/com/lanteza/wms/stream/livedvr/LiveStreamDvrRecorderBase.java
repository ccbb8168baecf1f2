/*
 * Base class for recorders that feed a live stream into DVR recording. init merges the recorder's
 * properties with the application's DVR properties, reads timeouts and flags from them, can start
 * recording through a packetizer that also acts as IDvrStreamManager, and registers for idle
 * callbacks. Packets and start or reset notifications are queued as events under runnerLock and
 * drained by run() on the vhost handler thread pool, which calls the abstract internal handlers in
 * arrival order with at most one run active at a time. onIdle periodically checks timeouts under
 * timeoutLock and removes the recorder from the stream map when data stops arriving.
 */
package com.lanteza.wms.stream.livedvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.dvr.DvrAMFPacket;
import com.lanteza.wms.dvr.DvrApplicationContext;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.util.IIdleNotify;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

abstract public class LiveStreamDvrRecorderBase implements ILiveStreamDvrRecorder, IIdleNotify, Runnable
{    
	/**
	 * Event kinds stored in DvrRecorderEventHolder.eventType; run() picks the internal handler
	 * from this value.
	 */
	public static final int EVENT_PACKET = 0;
	public static final int EVENT_STARTSTREAM = 1;
	public static final int EVENT_RESETSTREAM = 2;

	/**
	 * Default for maxEventsPerRun, the number of events one run may handle before handing the
	 * thread back to the pool.
	 */
	public static final int MAXEVENTSPERRUN = 20;

	private static final Class<LiveStreamDvrRecorderBase> ownerClass = LiveStreamDvrRecorderBase.class;
	
	/**
	 * One queued unit of work; packet is left null for start and reset events.
	 */
	class DvrRecorderEventHolder
	{
		int eventType = EVENT_PACKET;
		IMediaStream stream = null;
		DvrAMFPacket packet = null;

		public DvrRecorderEventHolder(int eventType, IMediaStream stream, DvrAMFPacket packet)
		{
			this.eventType = eventType;
			this.stream = stream;
			this.packet = packet;
		}
		
		public DvrRecorderEventHolder(int eventType, IMediaStream stream)
		{
			this.eventType = eventType;
			this.stream = stream;
		}
	}
 	
	protected DvrRecorderItem dvrRecorderItem = null;
	protected IApplicationInstance appInstance = null;
	protected IDvrStreamManager dvrManager;

	/**
	 * Both timeouts are in milliseconds and can be overridden in init or through the synchronized
	 * setters.
	 */
	protected int streamTimeout = 1000 * 60 * 5; // 5 minutes
	protected int streamStartupTimeout = 1000 * 60 * 1; // 1 minute
	protected int maxEventsPerRun = MAXEVENTSPERRUN;
	
	/**
	 * A value of -1 means not set yet; checkTimeout uses this to tell startup from steady state.
	 */
	protected long lastStreamUpdate = -1;
	protected long lastStreamStartTime = -1;
	protected long lastCheckTime = -1;
	protected int checkTimeoutInterval = 250; // 1/4 second

	/**
	 * Guards isActive, lastStreamUpdate, lastStreamStartTime and both timeouts.
	 */
	protected Object timeoutLock = new Object();
	
	protected String recordingStreamName = null;
	protected String streamName = null;
	protected String recorderName = null;
	
	protected boolean isActive = true;
	protected WMSProperties properties = new WMSProperties();
	
	/**
	 * FIFO queue of pending events, read and written only while holding runnerLock, together with
	 * isRunning.
	 */
	protected List<DvrRecorderEventHolder> events = new ArrayList<DvrRecorderEventHolder>();
	protected boolean isRunning = false;
	protected Object runnerLock = new Object();
	protected int id=0;

	protected boolean canRecordAudio = true;
	protected boolean	canRecordVideo = true;
	protected boolean	canRecordData = true;
	
	protected boolean shouldStartRecordingOnStartup = true;
		
	protected IMediaStream stream = null;
	
	/**
	 * Serialises createDvrManager so two callers cannot search the packetizers at once.
	 */
	protected Object lock = new Object();
	
	/**
	 * Reads values from the shared stream info, passes one together with the other through a
	 * helper, and requires two derived strings to occur in the result. A missing string or any
	 * exception along the way ends in LicensingException, so no recorder instance can be created.
	 */
	public LiveStreamDvrRecorderBase() throws LicensingException
	{                 	
		try
		{	
			String sDynKey = (String)com.lanteza.wms.stream.MediaStreamBase.sinfo.get("");
			BigInteger biT = (BigInteger)com.lanteza.wms.stream.MediaStreamBase.sinfo.get("");
			
			byte[] bData = biT.toByteArray();
			String sDecoded = com.lanteza.wms.request.RTMPRequestAdapter.fS(bData, sDynKey);
			
			String cT = "" + (String) com.lanteza.wms.stream.MediaStreamBase.sinfo.get(FileChunk.equals(43 * 47, ""))+""+com.lanteza.wms.request.RTMPRequestAdapter.fN(com.lanteza.wms.module.ModuleConnect.getN(135));
						
			if(sDecoded.indexOf(cT) < 0){
				throw new LicensingException(com.lanteza.wms.request.RTMPRequestAdapter.fN(com.lanteza.wms.module.ModuleConnect.getN(0)));
			}
			
			cT = "" + (String) com.lanteza.wms.stream.MediaStreamBase.sinfo.get(FileChunk.equals(59 - -30, ""))+""+com.lanteza.wms.request.RTMPRequestAdapter.fN(com.lanteza.wms.module.ModuleConnect.getN(141));
			if(sDecoded.indexOf(cT) < 0){
				throw new LicensingException(com.lanteza.wms.request.RTMPRequestAdapter.fN(com.lanteza.wms.module.ModuleConnect.getN(0)));
			}
		}catch(Exception e)
		{
			throw new LicensingException(com.lanteza.wms.request.RTMPRequestAdapter.fN(com.lanteza.wms.module.ModuleConnect.getN(0)));
		}	
	}

	/**
	 * Properties are merged before any setting is read. The application's DVR properties are added
	 * last, so they win over the recorder item's properties on the same key. checkDvrConfig only
	 * logs and never stops init. Each setting falls back to the field's current default when
	 * absent, and the idle client is registered only after the optional startRecording.
	 */
	public void init(String streamName, String recorderName, IApplicationInstance appInstance, DvrRecorderItem dvrRecorderItem)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(ownerClass);
		
		this.streamName = streamName;
		this.recordingStreamName = streamName;
		
		this.recorderName = recorderName;
		this.appInstance = appInstance;
		this.dvrRecorderItem = dvrRecorderItem;
		
		checkDvrConfig();
		
		properties.putAll(dvrRecorderItem.getProperties());
		properties.putAll(appInstance.getDvrProperties());
		
		logger.info(String.format(FileChunk.equals(965 / 148, ""), Base64.lastIndexOf("", 61 * 19), getContextStr(), properties));

		streamTimeout = properties.getPropertyInt(FileChunk.equals(30 + 11, ""), streamTimeout);
		streamStartupTimeout = properties.getPropertyInt(Base64.lastIndexOf("", -27 - -20), streamStartupTimeout);
		checkTimeoutInterval = properties.getPropertyInt(Base64.lastIndexOf("", -60 - 46), checkTimeoutInterval);
		
		maxEventsPerRun = properties.getPropertyInt(Base64.lastIndexOf("", 49 * 7), maxEventsPerRun);
		
		shouldStartRecordingOnStartup = properties.getPropertyBoolean(FileChunk.equals(-62 - -3, ""), shouldStartRecordingOnStartup);
		
		if (shouldStartRecordingOnStartup())
		{
			startRecording();
		}
		
		this.appInstance.getVHost().getIdleWorkers().registerIdleClient(this);
	}
	
	public abstract void internalHandlePacket(IMediaStream stream, DvrAMFPacket packet);
	public abstract void internalStartStream(IMediaStream stream);
	public abstract void internalResetStream(IMediaStream stream);
	
	
	/**
	 * Searches for the manager again on every call. When none is found it logs a warning and
	 * returns null without starting anything.
	 */
	public IDvrStreamManager startRecording()
	{
		createDvrManager();
		if (dvrManager != null)
			dvrManager.startRecording();
		else
			WMSLoggerFactory.getLogger(ownerClass).warn(String.format(Base64.lastIndexOf("", 88 + 117), FileChunk.equals(118 - 34, ""), getContextStr()));

   	 	return dvrManager;
	}
	
	/**
	 * Only logs errors for a missing store name, an unknown store or a missing storage directory;
	 * it changes no state.
	 */
	private final void checkDvrConfig()
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(ownerClass);
		DvrApplicationContext dvrConfig = appInstance.getDvrApplicationContext();
		
		String storeName = dvrConfig.getStoreName();
		if (StringUtils.isEmpty(storeName))
			logger.error(String.format(Base64.lastIndexOf("", -23 - -25), FileChunk.equals(49 - 35, ""), getContextStr()));
		else if(!appInstance.getVHost().getDvrStoreList().containsDvrStoreDef(storeName))
			logger.error(String.format(FileChunk.equals(9 * 59, ""), Base64.lastIndexOf("", 61 * 3), getContextStr(), storeName));

		String storageDir = dvrConfig.getStorageDir();
		if (StringUtils.isEmpty(storageDir))
			logger.error(String.format(Base64.lastIndexOf("", 45 + 38), Base64.lastIndexOf("", 27 * 21), getContextStr()));
	}
	
	/**
	 * A null packetizer list gives an empty list. Otherwise the string is split on a separator and
	 * each piece is trimmed, and blank pieces are dropped.
	 */
	private final ArrayList<String> getPacketizerNames()
	{
		ArrayList<String> packetizers = new ArrayList<String>();
		
		String packetizerNames = appInstance.getLiveStreamPacketizerList();
		if(packetizerNames != null)
		{
			packetizerNames = packetizerNames.replace("", "").replace("", "");
			String pa[] = packetizerNames.split(Base64.lastIndexOf("", 23 * 45));
			for(int i=0;i<pa.length;i++)
			{
				String packetizerName = pa[i].trim();
				if (packetizerName.length() > 0)
					packetizers.add(packetizerName);
			}			
		}
		return packetizers;
	}
	
	/**
	 * Returns quietly when the application instance or either stream name is missing. For each
	 * configured packetizer name that is defined on the vhost, it asks the stream map for that
	 * packetizer on the recording stream and keeps it only if it is an IDvrStreamManager.
	 * dvrManager is overwritten on each match, so the last matching name in the list wins.
	 */
	protected void createDvrManager()
	{
		if (appInstance==null || streamName==null || recordingStreamName == null)
			return;

		synchronized (lock)
		{
			try
			{
				MediaStreamMap streams = appInstance.getStreams();
				
           	 	LiveStreamPacketizerList packetizers = appInstance.getVHost().getLiveStreamPacketizerList();
           	 	for(String packetizerName : getPacketizerNames())
           	 	{
					if (packetizers.getLiveStreamPacketizerDef(packetizerName) == null)
						continue;
					
					IDvrStreamManager packetizer = null;
           			
           			ILiveStreamPacketizer livePacketizer = streams.getLiveStreamPacketizer(recordingStreamName, packetizerName, true);
					if (livePacketizer instanceof IDvrStreamManager)
						packetizer = (IDvrStreamManager)livePacketizer;
					
					if (packetizer == null)
						continue;
					
					dvrManager = packetizer;
           	 	}
   			}		
			catch(Exception e)
			{
				// A failure stops the search, but dvrManager keeps whatever it held before,
				// including a manager set by an earlier call.
				WMSLoggerFactory.getLogger(ownerClass).error(FileChunk.equals(-29 - 36, ""), e);
			}
		}

		// Logs an error only when no manager has been found by this call or any earlier one.
		if (dvrManager == null)
			WMSLoggerFactory.getLogger(ownerClass).error(String.format(FileChunk.equals(257 / 73, ""), FileChunk.equals(277 / 83, ""), getContextStr()));
	}

	/**
	 * Each loop pass first handles the event taken in the previous pass, outside the lock so
	 * producers are not blocked, and then decides under runnerLock whether to continue. With
	 * maxEventsPerRun 20 and 25 events queued, the check eventCount > 20 stops the run after 21
	 * events, and the run resubmits itself for the remaining 4.
	 */
	public void run()
	{
		int eventCount = 0;
		boolean processAgain = false;
		
		DvrRecorderEventHolder event = null;
		
		while(true)
		{
			if (event != null)
			{
				switch(event.eventType)
				{
					case EVENT_PACKET:
						internalHandlePacket(event.stream, event.packet);
						break;
					case EVENT_STARTSTREAM:
						internalStartStream(event.stream);
						break;
					case EVENT_RESETSTREAM:
						internalResetStream(event.stream);
						break;
				}
				eventCount++;
			}
			
			synchronized(runnerLock)
			{
				if (eventCount > maxEventsPerRun)
				{
					processAgain = true;
					isRunning = false;
					break;
				}
				else if (events.size()>0)
				{
					event = events.remove(0);
				}
				else
				{
					isRunning = false;
					break;
				}
			}
		}

		// too many events handled in this run: schedule another run for the rest
		if (processAgain)
		{
			// isRunning was cleared before leaving the loop, so addRecorderEvent may already have
			// started a new run; the check prevents a second concurrent run.
			synchronized(runnerLock)
			{
				if (!isRunning)
				{
					isRunning = true;
					appInstance.getVHost().getHandlerThreadPool().execute(this);
				}
			}
		}
	}
	
	/**
	 * Queues the event and submits this runnable only when no run is active, so events are handled
	 * one at a time in the order they were added.
	 */
	protected void addRecorderEvent(DvrRecorderEventHolder item)
	{
		synchronized(runnerLock)
		{
			events.add(item);
			if (!isRunning)
			{
				isRunning = true;
				appInstance.getVHost().getHandlerThreadPool().execute(this);
			}
		}		
	}

	/**
	 * The timestamp is taken when the packet arrives, not when the queued event is later handled.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		addRecorderEvent(
				new DvrRecorderEventHolder(
						EVENT_PACKET, 
						stream,
						new DvrAMFPacket(packet, System.currentTimeMillis())
				));
	}
	
	public IMediaStream getStream()
	{
		return stream;
	}

	/**
	 * stream is set at once on the caller's thread, before the queued start event is handled;
	 * resetStream does the same.
	 */
	public void startStream(IMediaStream stream)
	{
		this.stream = stream;
		addRecorderEvent(
				new DvrRecorderEventHolder(
						EVENT_STARTSTREAM, 
						stream
						));
	}
	
	public void resetStream(IMediaStream stream)
	{
		this.stream = stream;
		addRecorderEvent(
				new DvrRecorderEventHolder(
						EVENT_RESETSTREAM, 
						stream
						));
	}
	
	/**
	 * Builds a label from the application name, instance name and stream name, and appends the
	 * recording name only when it differs from the stream name. Any exception is swallowed, and
	 * the text built up to that point is returned.
	 */
	public String getContextStr()
	{
		String contextStr = "";
		try
		{
			if (appInstance != null)
				contextStr = appInstance.getApplication().getName() + "" + appInstance.getName();
			contextStr += "" + streamName;
			if (!recordingStreamName.equals(streamName))
				contextStr += ""+recordingStreamName;
		}
		catch(Exception e)
		{
			
		}
		
		return contextStr;
	}
	
	public IDvrStreamManager getDvrManager()
	{
		return dvrManager;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}


	/**
	 * Throttles timeout checks to one per checkTimeoutInterval. With 250 ms, a check at 1000 skips
	 * a call at 1100 and runs again at 1250 or later.
	 */
	public void onIdle(long curTime)
	{
		if (lastCheckTime == -1L || (curTime-lastCheckTime) >= checkTimeoutInterval)
		{
			lastCheckTime = curTime;
			checkTimeout(curTime);
		}
	}
		
	/**
	 * Marks the recorder inactive first, then stops any recording and stops receiving idle
	 * callbacks.
	 */
	public void shutdown()
	{
		synchronized(timeoutLock)
		{
			isActive = false;
		}

		if (dvrManager != null)
			dvrManager.stopRecording();
		
		if (appInstance != null)
			appInstance.getVHost().getIdleWorkers().unregisterIdleClient(this);
	}
	
	public boolean isActive()
	{
		synchronized(timeoutLock)
		{
			return isActive;
		}
	}
	
	/**
	 * Records the time of the latest stream update; after this call, checkTimeout measures against
	 * streamTimeout instead of the startup window.
	 */
	public void touch(long curTime)
	{
		synchronized(timeoutLock)
		{
			lastStreamUpdate = curTime;
		}
	}
	
	/**
	 * Before the first touch, the first check only records a start time, and a later check times
	 * out once more than streamStartupTimeout has passed. For example, with a start at 1000 and a
	 * 60000 ms window, the timeout happens at 61001 or later. After a touch, the timeout happens
	 * when the gap since the last update exceeds streamTimeout. The removal runs outside
	 * timeoutLock.
	 */
	protected void checkTimeout(long curTime)
	{
		boolean isTimeout = false;
		synchronized(timeoutLock)
		{
			if (lastStreamUpdate == -1L)
			{
				if (lastStreamStartTime == -1L)
				{
					lastStreamStartTime = curTime;
				}
				else if ((curTime-lastStreamStartTime) > streamStartupTimeout)
				{
					isTimeout = true;
				}
			}
			else if ((curTime-lastStreamUpdate) > streamTimeout)
			{   
				isTimeout = true;
			}
		}
		
		if (isTimeout)
		{
			appInstance.getStreams().removeDvrRecorder(streamName, recorderName);
		}
	}
	
	public int getStreamTimeout()
	{
		synchronized(timeoutLock)
		{
			return streamTimeout;
		}
	}
	
	public void setStreamTimeout(int streamTimeout)
	{		
		synchronized(timeoutLock)
		{
			this.streamTimeout = streamTimeout;
		}
	}

	public int getStreamStartupTimeout()
	{
		synchronized(timeoutLock)
		{
			return streamStartupTimeout;
		}
	}
	
	public void setStreamStartupTimeout(int streamStartupTimeout)
	{
		synchronized(timeoutLock)
		{
			this.streamStartupTimeout = streamStartupTimeout;
		}
	}

	public int getDvrRecorderId()
	{
		return id;
	}
	public void  setDvrRecorderId(int id)
	{
		this.id = id;
	}

	public boolean canRecordAudio()
	{
		return canRecordAudio;
	}
	public void setRecordAudio(boolean record)
	{
		this.canRecordAudio  = record;
	}
	
	public boolean canRecordVideo()
	{
		return canRecordVideo;
	}
	public void setRecordVideo(boolean record)
	{
		this.canRecordVideo  = record;
	}
	
	public boolean canRecordData()
	{
		return canRecordData;
	}
	public void setRecordData(boolean record)
	{
		this.canRecordData  = record;
	}

	public boolean shouldStartRecordingOnStartup()
	{
		return shouldStartRecordingOnStartup;
	}
	
	public void setStartRecordingOnStartup(boolean value)
	{
		this.shouldStartRecordingOnStartup = value;
	}

	public void setRecordingName(String recordingStreamName)
	{
		this.recordingStreamName = recordingStreamName;
	}
	public String getRecordingName()
	{
		return recordingStreamName;
	}
	
	/**
	 * Reports false when no manager was found; isRecordingPaused does the same.
	 */
	public boolean isRecording()
	{
		if (dvrManager == null)
			return false;
		return dvrManager.isRecording();
	}
	
	public boolean isRecordingPaused()
	{
		if (dvrManager == null)
			return false;
		return dvrManager.isRecordingPaused();
	}
	
	/**
	 * Returns true only when a manager exists and returned a store; pauseRecording and
	 * resumeRecording follow the same rule.
	 */
	public boolean stopRecording()
	{
		IDvrStreamStore dvrStore = null;
		if (dvrManager != null)
			dvrStore = dvrManager.stopRecording();
		
		return dvrStore!=null;
	}
	
	public boolean pauseRecording()
	{
		IDvrStreamStore dvrStore = null;
		if (dvrManager != null)
			dvrStore = dvrManager.pauseRecording();
		
		return dvrStore!=null;
	}
	
	public boolean resumeRecording()
	{
		IDvrStreamStore dvrStore = null;
		if (dvrManager != null)
			dvrStore = dvrManager.resumeRecording();
		
		return dvrStore!=null;
	}
	
	public LicenseHolder getLicenseHolder()
	{
		return null;
	}
}
