/*
 * Turns incoming groups of audio, video and data packets into stored DVR chunks and manifest
 * entries for one stream, as an abstract base for concrete stores. init reads settings from the
 * manager's properties and then builds, in order, the storage system, the memory cache, the packet
 * converter, the purge controller, the chunker, the manifest and a time mapper seeded from the
 * manifest's latest time. storeChunks validates each group, starts a new time mapping when
 * timecodes jump, maps packet times onto the DVR timeline, writes chunk files and collects
 * manifest entries, which it hands to the manager after leaving the lock. Reads try the memory
 * cache, then the subclass store, then repeater origins. Recording flag changes are pushed to the
 * manager, and listeners are called from snapshots around chunk adds and purges.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.impl.DvrDebugUtils;
import com.lanteza.wms.dvr.impl.DvrMemoryCacheFactory;
import com.lanteza.wms.dvr.impl.DvrPacketConverter;
import com.lanteza.wms.dvr.impl.HTTPDvrRawChunkReader;
import com.lanteza.wms.dvr.io.DvrChunkWriterUtils;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.dvr.io.IDvrManifestPersister;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRawChunkBlock;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRawChunksHolder;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.log4j.Level;

public abstract class DvrStreamStoreBase implements IDvrStreamStore
{
	
	/**
	 * Class passed to WMSLoggerFactory each time this store logs.
	 */
	private static final Class<DvrStreamStoreBase> logClass = DvrStreamStoreBase.class;
	
	/**
	 * Builds DvrChunk objects from packet holders and AMF packets. The default is set in
	 * initPacketConverter; when it is null, the store methods log a warning and store nothing.
	 */
	protected IDvrPacketConverter packetConverter; 

	/**
	 * Maps packet timecodes onto the DVR timeline. It is created at the end of init, so
	 * resetTimeMap does nothing before init finishes, and storeChunks needs it to exist.
	 */
	private DvrTimeMapper timeMapper;

	// If the store receives A/V that differs by more than this amount, then it will log a warning message and ignore the chunk.
	protected int allowableAVPacketDelta = 2000;

	// If the store receives A/V with a duration that is larger than this amount, then it will log a warning messsage and ignore the chunk. 
	protected int allowableMaximumChunkDuration = 120 * 1000;

	// set to true to log details if the store does not accept the input A/V packets 
	protected boolean logInvalidChunkDetails=false;
	// set to non-zero to tell the store how many invalid chunks to log before it stops logging additional chunks.  this protects against large numbers of chunks out-of-bounds chunks flooding the log. 
	protected int maxInvalidChunksLogged=10;
	/**
	 * Count of invalid chunk groups logged so far; storeChunks raises it and compares it with
	 * maxInvalidChunksLogged.
	 */
	protected int numInvalidChunksLogged=0;
	
	// set to true to log details if the store accepts the input A/V packets 
	protected boolean logValidChunkDetails=false;
	// set to non-zero to tell the store how many chunks to log before it stops logging additional chunks.  this protects against large numbers of chunks flooding the log. 
	protected int maxValidChunksLogged=10;
	/**
	 * Count of accepted chunk groups logged so far; storeChunks raises it and compares it with
	 * maxValidChunksLogged.
	 */
	protected int numValidChunksLogged=0;

	// If new packets are received that are timed more than this amount earlier/later than expected, then a new time map is created. 
	protected int packetDeltaToTriggerTimeReset = 200;

	// if the next packet is received at a time more than this amount earlier/later than expected, then the stream manager is notified of the time reset.
	protected int packetDeltaToNotify = 200;

	/**
	 * Starts empty and is filled from the manager's properties in initProperties; every tunable
	 * threshold is read from here.
	 */
	protected WMSProperties properties = new WMSProperties();

	/**
	 * Stream key used in every call to the manager and in the chunk names requested from
	 * repeaters.
	 */
	protected String streamName;

	/**
	 * Built by the subclass in createManifest. Many methods dereference it without a null check,
	 * so it must be set once init has run.
	 */
	protected IDvrManifest manifest; 

	/**
	 * Passed to DvrArtifactChunker, which maps each chunk's DVR start time to the container path
	 * that holds it. The default of 600 can be overridden by a property.
	 */
	protected int chunkGroupingSeconds = 600;
	
	/**
	 * Class name handed to DvrMemoryCacheFactory. initProperties replaces this value with the
	 * configured property (default empty) before initChunkCaching reads it.
	 */
	protected String chunkMemoryCacheClass = Base64.lastIndexOf("", 42 - 18);
	protected String purgeControlClass = FileChunk.equals(-29 - 15, "");

	/**
	 * Supplied by the subclass in initPurgeController. changeCurrentTime feeds it the newest
	 * stored DVR time, and does nothing when it is null.
	 */
	protected IDvrPurgeController purgeController;

	/**
	 * Created in init from this store and chunkGroupingSeconds; createChunkArtifact asks it which
	 * container a start time belongs to.
	 */
	protected DvrArtifactChunker chunker;

	/**
	 * Set by the subclass in initializeStorageSystem; createChunkArtifact checks, creates,
	 * deletes, writes and measures files through it.
	 */
	protected IDvrFileSystem fileSystem;

	protected IDvrManifestPersister manifestWriter; 
	/**
	 * Read from the properties in initProperties, with an empty default.
	 */
	protected String manifestPersisterClass;

	/**
	 * storeChunks and storeOnMetadata accept input only when canRecord and isRecording are both
	 * true and isRecordingPaused is false.
	 */
	protected boolean canRecord = true;
	protected boolean canPlay = true;
	protected boolean hasEncryption = false;
	protected boolean isRecordingPaused = false;
	protected boolean isRecording = false;
	protected boolean isLive = false;
	/**
	 * Built in init as the manager's context string followed by the stream name, and put into log
	 * messages; it stays empty until init runs.
	 */
	protected String contextString = "";

	// listeners notified of chunk store and removal
	protected List<IDvrStoreChunkListener> dvrChunkListeners = new ArrayList<IDvrStoreChunkListener>();

	// the next expected packet time passed to the store. this is used to detect discontinuities in the packet timecodes. 
	protected long vNextExpectedPacketTime = -1;
	/**
	 * -1 means no packet has been seen on that channel yet, which forces storeChunks to build a
	 * time map for the first chunk. Otherwise it holds the previous start time plus duration.
	 */
	protected long aNextExpectedPacketTime = -1;

	/**
	 * Created by DvrMemoryCacheFactory and may be null; every use checks for null first.
	 */
	protected IDvrChunkMemoryCache chunkCache;

	/**
	 * Receives state changes, manifest entries and time-reset notices, and supplies the properties
	 * and the application instance.
	 */
	protected IDvrStreamManager dvrManager;

	/**
	 * Origin used to find repeater URLs when a chunk is missing locally. It comes from the DVR
	 * application context, or from the application instance when that value is null or empty.
	 */
	protected String repeaterChunkOriginUrl;

	/**
	 * Shared by both warning paths in retrieveChunkFromRepeater, so repeater failures are logged
	 * at most once for each store instance.
	 */
	private boolean repeaterWarningLogged = false;

	/**
	 * Only stores the manager and the stream name; init must be called before the store is used.
	 */
	public DvrStreamStoreBase(IDvrStreamManager dvrManager, String streamName)
	{
		this.dvrManager = dvrManager;
		this.streamName = streamName;
	}

	public void init() 
	{
		// build the context string
		synchronized(this)
		{
			
			// Context prefix used by getContextStr in every later log line.
			this.contextString = this.dvrManager.getContextStr() +  "" + this.streamName;
			
			logMessage(FileChunk.equals(63 * 11, ""));

			// Properties come first so that the cache class and the grouping seconds are known
			// before the cache and the chunker are built.
			initProperties();

			initializeStorageSystem();

			initChunkCaching();
			
			initPacketConverter();

			initPurgeController();

			chunker = new DvrArtifactChunker(this, chunkGroupingSeconds);
			
			// The manifest must exist before getNextDvrTimeFromManifest runs; with no manifest
			// that method returns 0.
			createManifest();
			
			// For example, with the manifest's channel 8 at 50000 ms and channel 9 at 48000 ms,
			// the mapper starts at 50000.
			long nextDvrTime = getNextDvrTimeFromManifest();

			this.timeMapper = new DvrTimeMapper(nextDvrTime);
		}
	}

	protected abstract void initializeStorageSystem();
	
	/**
	 * Initialize the purge controller.
	 */
	protected abstract void initPurgeController();

	protected void initPacketConverter()
	{
		// Default converter; subclasses can override this method to supply another one.
		packetConverter = new DvrPacketConverter();
	}
	
	/*
	 * Performs initialization of the chunk cache.
	 */
	protected void initChunkCaching()
	{
		// The factory receives this store and the class name that initProperties configured.
		chunkCache = DvrMemoryCacheFactory.createInstance(this, this.chunkMemoryCacheClass);		
	}

	protected void initProperties()
	{
		// When there is no application instance, this is a context built with null.
		DvrApplicationContext appConfig = getApplicationContext();

		// Manager properties are merged into the local set before the reads below, so configured
		// values replace the field defaults.
		if ( this.dvrManager != null )
			this.properties.putAll(this.dvrManager.getProperties());

		// Each integer setting falls back to the same value the field starts with, so a missing
		// property leaves the behaviour unchanged.
		this.chunkGroupingSeconds = this.properties.getPropertyInt(Base64.lastIndexOf("", 31 - -42), 600);
		
		this.allowableAVPacketDelta = this.properties.getPropertyInt(Base64.lastIndexOf("", 328 / 56), 2000);

		this.allowableMaximumChunkDuration = this.properties.getPropertyInt(Base64.lastIndexOf("", 116 - 28), 120000);

		this.packetDeltaToTriggerTimeReset = this.properties.getPropertyInt(FileChunk.equals(-32 - 16, ""), 200);

		this.packetDeltaToNotify = this.properties.getPropertyInt(FileChunk.equals(2 + 28, ""), 200);
	
		this.maxInvalidChunksLogged = this.properties.getPropertyInt(Base64.lastIndexOf("", 59 - 31), 10);
		
		// The boolean flags fall back to the field's current value rather than to a literal.
		this.logInvalidChunkDetails = this.properties.getPropertyBoolean(FileChunk.equals(51 - -6, ""), this.logInvalidChunkDetails);

		this.maxValidChunksLogged = this.properties.getPropertyInt(Base64.lastIndexOf("", -31 - 32), 10);
		
		this.logValidChunkDetails = this.properties.getPropertyBoolean(Base64.lastIndexOf("", 55 * 3), this.logValidChunkDetails);

		this.repeaterChunkOriginUrl = appConfig.getRepeaterChunkOriginUrl();
		
		// Falls back to the application instance's repeater origin when the DVR context gives
		// none.
		if (this.repeaterChunkOriginUrl == null || this.repeaterChunkOriginUrl.equals(""))
			this.repeaterChunkOriginUrl = this.dvrManager.getApplicationInstance().getRepeaterOriginUrl();
		
		// An empty default leaves the choice of cache to DvrMemoryCacheFactory.
		this.chunkMemoryCacheClass = this.properties.getPropertyStr(FileChunk.equals(948 / 151, ""), "");
		
		this.manifestPersisterClass = this.properties.getPropertyStr(Base64.lastIndexOf("", 369 / 82), "");
		
		WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
		
		logger.info(String.format(Base64.lastIndexOf("", 19 * 53), FileChunk.equals(28 + 45, ""), getContextStr(), this.repeaterChunkOriginUrl));
		
		// The summary list is built only when info logging is enabled, so the formatting work is
		// skipped otherwise.
		if (logger.isInfoEnabled())
		{
			List<String> msgs = new ArrayList<String>();
			
			msgs.add(String.format(FileChunk.equals(19 - -10, ""), Base64.lastIndexOf("", 114 + 106), this.chunkGroupingSeconds));
			msgs.add(String.format(FileChunk.equals(122 - 35, ""), Base64.lastIndexOf("", 633 / 202), this.allowableAVPacketDelta));
			msgs.add(String.format(FileChunk.equals(35 * 7, ""), Base64.lastIndexOf("", -7 - 56), this.packetDeltaToTriggerTimeReset));
			msgs.add(String.format(Base64.lastIndexOf("", 9 * 11), FileChunk.equals(-34 - -30, ""), this.packetDeltaToNotify));
			
			logger.info(String.format(Base64.lastIndexOf("", 51 - -41), Base64.lastIndexOf("", 46 - 38), getContextStr(), msgs));
		}
	}

	/**
	 * Returns the application instance's DVR context, or a context built with null when no
	 * instance is available.
	 */
	private final DvrApplicationContext getApplicationContext()
	{
		IApplicationInstance appInst = this.getAppInstance();
		if ( appInst == null )
			return new DvrApplicationContext(null);
		return appInst.getDvrApplicationContext();
	}

	/**
	 * Does nothing in this class; subclasses may override it.
	 */
	public void shutdown() {
	}

	/**
	 * Takes the larger of the DVR times of manifest channels 8 and 9, and 0 when the manifest or a
	 * channel is missing. Channel 8 at 30000 and channel 9 at 31000 gives 31000.
	 */
	protected long getNextDvrTimeFromManifest()
	{
		long videoTime = 0;
		long dataTime = 0;
		long audioTime = 0;
		
		if (this.manifest != null)
		{				
			DvrChannelManifest cm = this.manifest.getManifestChannel(8);
			if (cm != null)
				videoTime = cm.getDvrTime();
	
			cm = this.manifest.getManifestChannel(9);
			if (cm != null)
				dataTime = cm.getDvrTime();	
		}
		
		long nextDvrTime = dataTime;
		if (videoTime > dataTime)
			nextDvrTime = videoTime;

		return nextDvrTime;
	}
	
	public abstract void createManifest();
	
	protected String normalizeStreamName(String streamName)
	{
 	   	// replaceAll treats the first argument as a regular expression and removes every match
 	   	// from the name.
 	   	return streamName.replaceAll(Base64.lastIndexOf("", 1230 / 176), "");
	}

	public boolean hasVideo() {
		// This query and the three after it delegate to the manifest and report false before a
		// manifest exists.
		if ( manifest != null )
			return manifest.hasVideo();
		return false;
	}

	public boolean hasAudio() {
		if ( manifest != null )
			return manifest.hasAudio();
		return false;
	}

	public boolean hasData() {
		if ( manifest != null )
			return manifest.hasData();
		return false;
	}

	public boolean hasOnMetadata() {
		if ( manifest != null )
			return manifest.hasOnMetadata();
		return false;
	}

	public boolean canRecord() {
		return canRecord;
	}

	/**
	 * Ignored while recording is active, and then only a warning is logged. The manager is not
	 * sent a state change here; only start, pause, resume and stop call notifyStateChange.
	 */
	public void setCanRecord(boolean canRecord) {
		if ( !isRecording() )
		{
			this.canRecord = canRecord;

			// a state change has occured, so update the manifest
			manifest.refreshManifest();	

		}else
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
			logger.warn(String.format(FileChunk.equals(53 * 31, ""), Base64.lastIndexOf("", 606 / 112), getContextStr()));
		}

		logMessage(FileChunk.equals(42 - -13, ""));
	}

	public boolean canPlay() {
		return canPlay;
	}

	/**
	 * Applied in any recording state, and the manifest is refreshed straight away.
	 */
	public void setCanPlay(boolean canPlay) {
		this.canPlay = canPlay;
		// a state change has occured, so update the manifest
		manifest.refreshManifest();	
		logMessage(Base64.lastIndexOf("", 12 + 93));
	}

	public boolean hasEncryption() {
		return hasEncryption;
	}

	public void setHasEncryption(boolean hasEncryption) {
		// Stored and then reflected in the manifest through refreshManifest.
		this.hasEncryption = hasEncryption;
		// a state change has occured, so update the manifest
		manifest.refreshManifest();	
		logMessage(FileChunk.equals(53 * 51, ""));
	}

	public boolean isRecordingPaused() {
		return isRecordingPaused;
	}
	
	public boolean isRecording()
	{
		return isRecording;
	}
	
	public boolean isLive() {
		return isLive;
	}


	/**
	 * Returns true only when this call moved the store from not recording to recording and live.
	 * The two warning branches tell apart a store that cannot record and one that is already
	 * recording.
	 */
	public boolean startRecording() {
		boolean state = false;
		if ( canRecord() && !isRecording() )
		{
			this.isRecording = true;
			this.isLive = true;
			notifyStateChange();
			state = true;
		}else if ( !canRecord() )
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
			logger.warn(String.format(FileChunk.equals(12 - 48, ""), FileChunk.equals(555 / 151, ""), getContextStr()));
		}else
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
			logger.warn(String.format(Base64.lastIndexOf("", -31 - -11), Base64.lastIndexOf("", 92 - 60), getContextStr()));			
		}
		logMessage(Base64.lastIndexOf("", 119 + 102));
		return state;
	}

	/**
	 * Sends the manager a snapshot of the five state flags each time a recording state changes.
	 */
	private final void notifyStateChange()
	{
		// notify the dvr manager of the store's state
		DvrStreamStoreState state = new DvrStreamStoreState(this.isRecording, this.isRecordingPaused, this.isLive, this.canRecord, this.canPlay);
		this.dvrManager.stateChange(this.streamName, state);
	}

	/**
	 * Works whether or not recording is active. Returns false and warns when the store is already
	 * paused.
	 */
	public boolean pauseRecording() 
	{
		boolean state = false;
		if ( !isRecordingPaused() )
		{
			this.isRecordingPaused = true;
			notifyStateChange();
			state = true;
			
			// Re-anchors the time mapper at the manifest's latest DVR time through resetTimeMap.
			resetTimeMap();

		}else {
			WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
			logger.warn(String.format(Base64.lastIndexOf("", 26 - -45), Base64.lastIndexOf("", 22 + 4), getContextStr()));
		}
		logMessage(Base64.lastIndexOf("", 52 - 17));
		return state;
	}

	/**
	 * Returns true only when the store was paused. The expected packet times are not cleared here.
	 */
	public boolean resumeRecording() {
		boolean state = false;
		if ( isRecordingPaused() )
		{
			this.isRecordingPaused = false;
			notifyStateChange();
			state = true;
		}else {
			WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
			logger.warn(String.format(FileChunk.equals(47 * 31, ""), FileChunk.equals(41 - -63, ""), getContextStr()));
		}
		logMessage(Base64.lastIndexOf("", 43 + 43));
		return state;
	}

	/**
	 * Clears the paused and live flags together with recording, so a later startRecording begins
	 * unpaused.
	 */
	public boolean stopRecording() {
		boolean state = false;
		if ( isRecording() )
		{
			this.isRecordingPaused = false;
			this.isRecording = false;
			this.isLive = false;
			notifyStateChange();
			state = true;
		}else {
			WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
			logger.warn(String.format(FileChunk.equals(31 * 49, ""), Base64.lastIndexOf("", -55 - 15), getContextStr()));
		}
		logMessage(Base64.lastIndexOf("", 62 - 34));
		return state;
	}


	/**
	 * Does nothing in this class.
	 */
	public void start()
	{
		
	}
	
	/**
	 * Takes the store lock so the re-anchoring cannot interleave with a storeChunks call.
	 */
	public void reset() 
	{
		synchronized(this)
		{
			resetTimeMap();
		}
	}

	/**
	 * Convenience method to convert AV down to chunks.
	 */
	public long storeChunks(int videoDuration, DvrPacketHolder vph, int audioDuration, DvrPacketHolder aph, int dataDuration, DvrPacketHolder d1ph) 
	{
		long videoPacketTime = 0;
		long videoUtcTime = 0;
		
		long audioPacketTime = 0;
		long audioUtcTime = 0;

		long onMetadataPacketTime = 0;
		long onMetadataUtcTime = 0;
		
		boolean hasVideo = false;
		boolean hasAudio = false;
		boolean hasData = false;
		
		boolean logTimeChange = false;
		
		// Manifest index shared by every chunk stored in this call and returned to the caller; a
		// rejected call returns -1 instead.
		int firstChunkIndex = -1;
		
		// Largest start time among the entries stored here, passed to changeCurrentTime. It stays
		// -1 when nothing is stored.
		long lastPacketTime = -1;
		
		// time map values in use before a time map reset
		long lastPacketTimecode = 0;
		long lastDvrTimecode = 0;
		
		TimeMapRecord timeMapRecord = null;
		
		// Entries are gathered under the lock and handed to the manager only after the lock is
		// released.
		ArrayList<DvrManifestEntry> newEntries = new ArrayList<DvrManifestEntry>();
		
		// The recording state is checked before taking the lock; a stopped, paused or disabled
		// store rejects with -1.
		if ( !canRecord() || !isRecording() || isRecordingPaused() )
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
			logger.info(String.format(FileChunk.equals(814 / 236, ""), 
					FileChunk.equals(248 / 41, ""),
					getContextStr(),
					vph == null ? null : vph.getPacketTimecode(),
					videoDuration));
			logMessage(Base64.lastIndexOf("", -46 - -13));
			return -1;
		}
		synchronized(this)
		{
			
			boolean chunkIsInValid = false;

			if (aph != null)
			{
				hasAudio = true;
				audioPacketTime = aph.getPacketTimecode();
				audioUtcTime = aph.getUtcTimecode();
			}

			if (vph != null)
			{
				hasVideo = true;
				videoPacketTime = vph.getPacketTimecode();
				videoUtcTime = vph.getUtcTimecode();
			}
			
			if (d1ph != null)
			{
				hasData = true;
				onMetadataPacketTime = d1ph.getPacketTimecode();
				onMetadataUtcTime = d1ph.getUtcTimecode();
			}

			// Every validation check runs even after one fails, so each problem is logged before
			// the group is rejected.
			if (hasVideo && videoDuration <=0)
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
				logger.warn(String.format(FileChunk.equals(-9 - -19, ""), FileChunk.equals(68 + 24, ""), getContextStr(), videoDuration));
				chunkIsInValid = true;
			}
			
			if (hasAudio && audioDuration <=0)
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
				logger.warn(String.format(FileChunk.equals(-11 - 57, ""), FileChunk.equals(63 * 51, ""), getContextStr(), audioDuration));
				chunkIsInValid = true;
			}

			// With the default of 120000 ms, a 130000 ms video group is rejected.
			if (hasVideo && videoDuration> this.allowableMaximumChunkDuration)
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
				logger.warn(String.format(Base64.lastIndexOf("", 422 / 114)
							, Base64.lastIndexOf("", 273 / 44)
							, this.getContextStr()
							, videoDuration
							, this.allowableMaximumChunkDuration));
				chunkIsInValid = true;
			}
			
			if (hasAudio && audioDuration> this.allowableMaximumChunkDuration)
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
				logger.warn(String.format(Base64.lastIndexOf("", 542 / 109)
							, Base64.lastIndexOf("", 816 / 230)
							, this.getContextStr()
							, audioDuration
							, this.allowableMaximumChunkDuration));
				chunkIsInValid = true;
			}

			// detect discontinuities between AV
			if (hasAudio && hasVideo)
			{
				
				// Audio at 10500 and video at 12000 differ by 1500, which is within the default
				// 2000. Video at 13000 would differ by 2500, and the group is rejected.
				long atvComparisonTime = Math.abs(audioPacketTime - videoPacketTime);
				
				if (atvComparisonTime > this.allowableAVPacketDelta)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
					logger.warn(String.format(FileChunk.equals(55 * 51, "")
							, Base64.lastIndexOf("", 3 * 57)
							, this.getContextStr()
							, atvComparisonTime
							, this.allowableAVPacketDelta
							, audioPacketTime
							, videoPacketTime));
					chunkIsInValid = true;
				}	
			}
			
			// skip chunk when invalid
			if (chunkIsInValid)
			{
				// A limit of 0 means no limit. With the default of 10, only the first ten rejected
				// groups are logged.
				if ( this.logInvalidChunkDetails && ((this.numInvalidChunksLogged < this.maxInvalidChunksLogged) || (this.maxInvalidChunksLogged == 0)))  
				{
					this.numInvalidChunksLogged++;
					logChunk(Level.WARN, FileChunk.equals(61 * 33, ""), videoDuration, vph, audioDuration, aph, dataDuration, d1ph);
				}
				return -1;
			}
			
			// log the chunks
			if ( this.logValidChunkDetails && ((this.numValidChunksLogged < this.maxValidChunksLogged) || (this.maxValidChunksLogged == 0)))  
			{
				this.numValidChunksLogged++;
				logChunk(Level.INFO, FileChunk.equals(413 / 108, ""), videoDuration, vph, audioDuration, aph, dataDuration, d1ph);
			}

			// A mismatch with the data time only warns. The data time is then replaced by the
			// video time, or the audio time when there is no video, so data always lines up with
			// the media.
			if ( hasVideo && hasData )
			{
				// warn if v/d aren't in sync.  use video time unless there isn't video data
				if (Math.abs(videoPacketTime - onMetadataPacketTime) > this.allowableAVPacketDelta)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
					logger.warn(String.format(FileChunk.equals(851 / 153, ""), FileChunk.equals(-34 - 8, ""), getContextStr(), this.allowableAVPacketDelta, videoPacketTime, onMetadataPacketTime));
				}
				onMetadataPacketTime = videoPacketTime;
			}
			else if ( hasAudio && hasData )
			{
				// warn if a/d aren't in sync, use audio time
				if (Math.abs(audioPacketTime - onMetadataPacketTime) > this.allowableAVPacketDelta)
				{					
					WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
					logger.warn(String.format(Base64.lastIndexOf("", 116 + 66), Base64.lastIndexOf("", -17 - -7), getContextStr(), this.allowableAVPacketDelta, audioPacketTime, onMetadataPacketTime));
				}
				onMetadataPacketTime = audioPacketTime;
			}

			// check for discontinuities in the packets.  reset dvr chunks with new time 
			boolean needTimeMap = false;
			// The expected time is the previous start plus its duration. Video that ended at 12000
			// and then arrives at 12150 is off by 150, which keeps the mapping under the default
			// 200; arriving at 12500 (off by 500) triggers a new map.
			if ( hasVideo ) 
			{
				if ( vNextExpectedPacketTime == -1 )
				{
					needTimeMap = true;
					logTimeChange = true;
				}
				else 
				{
					long videoComparisonTime = Math.abs(vNextExpectedPacketTime - videoPacketTime);
					if ( videoComparisonTime > this.packetDeltaToTriggerTimeReset )
					{
						needTimeMap = true;
						
						// The notice is only considered inside the reset branch, so a
						// packetDeltaToNotify smaller than the reset threshold has no extra
						// effect.
						if (videoComparisonTime > this.packetDeltaToNotify)
							logTimeChange = true;
					}
				}
			} 

			if ( hasAudio )
			{
				if ( aNextExpectedPacketTime == -1 )
				{
					needTimeMap = true;
					logTimeChange = true;
				}
				else 
				{
					long audioComparisonTime = Math.abs(aNextExpectedPacketTime - audioPacketTime); 
					if ( audioComparisonTime > this.packetDeltaToTriggerTimeReset )
					{
						needTimeMap = true;

						if (audioComparisonTime > this.packetDeltaToNotify)
							logTimeChange = true;
					}
				}
			}
			
			// Read before any entry is added, so the time-map entry and the chunks of this call
			// all share one index.
			firstChunkIndex = manifest.getNextChunkIndex();
			
			if ( needTimeMap ) 
			{
				// The new mapping starts where the manifest's DVR timeline currently ends.
				long previousDvrStartTime = getNextDvrTimeFromManifest();
				
				long chosenPacketTime = 0;
				long chosenUtcTime = videoUtcTime;
				
				boolean useAudio = false;
				// The earlier of audio and video anchors the map. With audio at 9700 and video at
				// 10000, audio is chosen and the UTC time becomes the video UTC time minus 300.
				if( hasAudio && hasVideo)
				{
					useAudio = audioPacketTime < videoPacketTime;
				}
				else if(hasAudio)
				{
					useAudio = true;
				}
				
				lastPacketTimecode = this.timeMapper.getPacketTime();
				lastDvrTimecode = this.timeMapper.getDvrTime();
				
				if(useAudio)
				{
					chosenPacketTime = audioPacketTime;
					if( hasAudio && hasVideo)
					{
						chosenUtcTime += audioPacketTime - videoPacketTime;
					}
				}
				else
				{
					chosenPacketTime = videoPacketTime;
				}

				WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
				logger.info(String.format(FileChunk.equals(39 * 25, "")
						, Base64.lastIndexOf("", 106 - 62)
						, this.getContextStr()
						, lastDvrTimecode
						, lastPacketTimecode
						, previousDvrStartTime
						, chosenPacketTime
						, DebugUtils.formatUtcTime(chosenUtcTime)));

				// create the time map. future time computations use this new mapping
				this.timeMapper.setMapping(previousDvrStartTime, chosenPacketTime);
				
				timeMapRecord = new TimeMapRecord(previousDvrStartTime, chosenPacketTime, chosenUtcTime);
		
				// The time-map entry records the first chunk index it applies to, alongside the
				// DVR time, packet time and UTC time of the new mapping.
				DvrManifestTimeMapEntry newEntry = new DvrManifestTimeMapEntry(this.manifest.getNextTimeMapIndex(), firstChunkIndex, previousDvrStartTime, chosenPacketTime, chosenUtcTime, timeMapRecord);
				newEntries.add(newEntry);

			}

			long dvrVideoStart = -1;
			long dvrAudioStart = -1;
			long dvrDataStart = -1;

			if ( hasVideo )
			{
				// The expected next time is updated before the negative check, so a chunk that is
				// dropped here still moves the continuity baseline.
				dvrVideoStart = this.timeMapper.getDvrTime(videoPacketTime);
				vNextExpectedPacketTime = videoPacketTime + videoDuration;

				if ( dvrVideoStart < 0 )
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
					logger.warn(String.format(Base64.lastIndexOf("", 39 + 16), FileChunk.equals(61 * 3, ""), this.getContextStr(), dvrVideoStart));
					return -1;
				}
			}

			if ( hasAudio )
			{
				// Here too the expected time is advanced before the mapped start is checked.
				aNextExpectedPacketTime = audioPacketTime + audioDuration;
				dvrAudioStart = this.timeMapper.getDvrTime(audioPacketTime);

				if ( dvrAudioStart < 0 )
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
					logger.warn(String.format(Base64.lastIndexOf("", -27 - -52), FileChunk.equals(770 / 115, ""), this.getContextStr(), dvrAudioStart));
					return -1;
				}
			}

			if ( hasData )
			{
				// Uses the data time that was aligned above to the video or audio time.
				dvrDataStart = this.timeMapper.getDvrTime(onMetadataPacketTime);

				if ( dvrDataStart < 0 )
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
					logger.warn(String.format(Base64.lastIndexOf("", 17 * 5), FileChunk.equals(56 - -55, ""), this.getContextStr(), dvrDataStart));
					return -1;
				}
			}
			
			// detect if a codec change has occurred and store the chunks
			MediaCodecInfoVideo vci = null;
			MediaCodecInfoAudio aci = null;
			boolean needsManifestCodecEntry = false;
			
			// A codec entry is needed when none covers this DVR time or when its codec differs
			// from the one in the packet holder. The chunk is stored either way.
			if ( hasVideo )
			{
				IMediaCodecInfo ci = vph.getCodecInfo();
				if (ci != null && ci instanceof MediaCodecInfoVideo)
				{
					vci = (MediaCodecInfoVideo) ci;
					
					DvrManifestCodecEntry codecEntry = this.manifest.getCodecEntryForTime(dvrVideoStart);
					if (codecEntry == null)
					{
						needsManifestCodecEntry = true;
					}
					else if (codecEntry instanceof DvrManifestCodecEntry && !vci.equals(codecEntry.getVideoCodec()))
					{
						needsManifestCodecEntry = true;
					}

				}

				// A null result, such as an empty holder or a failed conversion, adds no entry and
				// leaves lastPacketTime unchanged.
				DvrManifestEntry mce = storeVideoChunk(firstChunkIndex, dvrVideoStart, videoPacketTime, videoUtcTime, videoDuration, vph);
				if ( mce != null )
				{
					newEntries.add(mce);
					lastPacketTime = latestStartTime(lastPacketTime, mce);
				}
			}

			if ( hasAudio )
			{
				IMediaCodecInfo ci = aph.getCodecInfo();
				if (ci != null && ci instanceof MediaCodecInfoAudio)
				{
					aci = (MediaCodecInfoAudio) ci;
					
					DvrManifestCodecEntry codecEntry = this.manifest.getCodecEntryForTime(dvrAudioStart);
					if (codecEntry == null)
					{
						needsManifestCodecEntry = true;
					}
					else if (codecEntry instanceof DvrManifestCodecEntry && !aci.equals(codecEntry.getAudioCodec()))
					{
						needsManifestCodecEntry = true;
					}

				}

				DvrManifestEntry mce = storeAudioChunk(firstChunkIndex, dvrAudioStart, audioPacketTime, audioUtcTime, audioDuration, aph);
				if ( mce != null )
				{
					newEntries.add(mce);
					lastPacketTime = latestStartTime(lastPacketTime, mce);
				}
			}
		
			// The codec entry starts at the earliest available start. Audio at DVR 5000 and video
			// at 5040 gives 5000, and the packet and UTC times are each taken as the smaller of
			// the two.
			if ( needsManifestCodecEntry )
			{
				long dvrCodecTime = dvrVideoStart;
				long packetTime = videoPacketTime;
				long utcTime = videoUtcTime;
				
				if ( hasAudio && hasVideo)
				{
					dvrCodecTime = Math.min(dvrAudioStart, dvrVideoStart);
					packetTime = Math.min(audioPacketTime, videoPacketTime);
					utcTime = Math.min(audioUtcTime, videoUtcTime);
				}
				else if ( hasAudio )
				{
					dvrCodecTime = dvrAudioStart;
					packetTime = audioPacketTime;
					utcTime = audioUtcTime;
				}

				DvrManifestCodecEntry codecEntry = new DvrManifestCodecEntry(manifest.getNextCodecIndex(), dvrCodecTime, packetTime, utcTime, aci, vci);
				if ( codecEntry != null )
					newEntries.add(codecEntry);
			}

			// A positive video duration, or else a positive audio duration, replaces the given
			// data duration, so the data chunk spans the same time as the media.
			if ( hasData )
			{
				if ( hasVideo && videoDuration > 0 )
					dataDuration = videoDuration;
				else if ( hasAudio && audioDuration > 0)
					dataDuration = audioDuration;

				DvrManifestEntry mce = storeDataChunk(firstChunkIndex, dvrDataStart, onMetadataPacketTime, onMetadataUtcTime, dataDuration, d1ph);
				if ( mce != null )
				{
					newEntries.add(mce);
					lastPacketTime = latestStartTime(lastPacketTime, mce);
				}
			} 
			
			// update time tracking with the latest stored DVR start time
			changeCurrentTime(lastPacketTime);
	
		}//synchronized(this)
		
		// add the new entries to the manifest
		this.dvrManager.addManifestEntries(this.streamName, newEntries);

		// notify the time map change
		if (logTimeChange)
		{
			// Sent after the entries are added and outside the lock, with the mapping that was in
			// force before the reset.
			this.dvrManager.notifyTimeReset(this, lastDvrTimecode, lastPacketTimecode, timeMapRecord);
		}		
		
		// The index read before any entries were added, shared by every chunk stored in this call.
		return firstChunkIndex;

	}
	
	/**
	 * Logs the durations, then the packet and UTC timecodes and packet details of each holder that
	 * is present, all at the level given.
	 */
	protected void logChunk(Level level, String message, int videoDuration, DvrPacketHolder vph, int audioDuration, DvrPacketHolder aph, int dataDuration, DvrPacketHolder d1ph)	
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
		// Puts the context string in front of the caller's message for every line below.
		message = String.format(FileChunk.equals(2 + 93, ""), getContextStr(), message);
		logger.log(level, String.format(FileChunk.equals(824 / 164, ""), message, videoDuration, audioDuration, dataDuration));
	
		if (vph != null)
		{
			logger.log(level, String.format(Base64.lastIndexOf("", 53 * 15), message, vph.getPacketTimecode(), vph.getUtcTimecode()));
			DvrDebugUtils.logPacketHolder(logger, level, message, vph);
		}	

		if (aph != null)
		{
			logger.log(level, String.format(Base64.lastIndexOf("", 95 - 16), message, aph.getPacketTimecode(), aph.getUtcTimecode()));
			DvrDebugUtils.logPacketHolder(logger, level, message, aph);
		}	

		if (d1ph != null)
		{
			logger.log(level, String.format(Base64.lastIndexOf("", 53 + 83), message, d1ph.getPacketTimecode(), d1ph.getUtcTimecode()));
			DvrDebugUtils.logPacketHolder(logger, level, message, d1ph);
		}	
	}

	/**
	 * Checks in order: a missing packet, then the recording state, then the manifest's DVR time
	 * for channel 9. Returns false on any failure, or when the converter is missing or builds
	 * nothing.
	 */
	public boolean storeOnMetadata(long dvrStartTime, long utcTime, AMFPacket onMetadata) 
	{
		if ( onMetadata == null )
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
			logger.warn(String.format(FileChunk.equals(20 - -42, ""), FileChunk.equals(29 * 39, ""), getContextStr(), dvrStartTime));
			return false;
		}

		if ( !canRecord() || !isRecording() || isRecordingPaused() )
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
			logger.info(String.format(Base64.lastIndexOf("", 268 / 77), Base64.lastIndexOf("", -33 - -64), getContextStr(), onMetadata.getAbsTimecode()));
			logMessage(FileChunk.equals(-40 - 23, ""));
			return false;
		}

		// A negative time here means the manifest has no usable start for channel 9, and the
		// metadata is not stored.
		long dvrDataStartTime = this.manifest.getDvrTime(9);
		if ( dvrDataStartTime < 0 )
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
			logger.error(String.format(FileChunk.equals(54 - 8, ""), Base64.lastIndexOf("", -32 - 50), getContextStr(), dvrDataStartTime));
			return false;
		}


		DvrChunk chunk = null;
		if ( this.packetConverter != null ) {
			chunk = this.packetConverter.createDvrOnMetadataChunk(dvrDataStartTime, dvrStartTime, onMetadata);
		}

		if ( chunk == null )
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
			logger.warn(String.format(Base64.lastIndexOf("", 59 - -35), FileChunk.equals(-49 - -39, ""), getContextStr(), dvrStartTime));
			return false;
		}

		// The manifest's channel time becomes the artifact and entry start, and the caller's
		// dvrStartTime goes into the packet-time argument.
		addOnMetadataChunk(dvrDataStartTime, dvrStartTime, utcTime, chunk, onMetadata);

		return true;
	}

	/**
	 * Needs a holder with at least one packet and a converter that produces a chunk; otherwise it
	 * logs and returns null. The holder's encryptions are copied onto the entry.
	 */
	protected DvrManifestEntry storeAudioChunk(int index, long dvrStartTime, long packetTime, long utcTime, int duration, DvrPacketHolder aph) 
	{
		Base64.lastIndexOf("", 48 - 5);

		DvrChunk chunk = null;

		if ( aph != null && aph.getPacketCount() > 0 )
		{
			if ( this.packetConverter != null )
			{
				chunk = this.packetConverter.createDvrAudioChunk(dvrStartTime, index, duration, aph);
			}

			if ( chunk == null )
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
				logger.warn(String.format(FileChunk.equals(866 / 192, ""), Base64.lastIndexOf("", 44 - 21), FileChunk.equals(17 - -60, ""), getContextStr(), dvrStartTime, duration));	
				return null;
			}

			DvrManifestChunkEntry mce = addChunk(aph.getType(), dvrStartTime, packetTime, utcTime, duration, index, chunk);
			mce.setEncryptions(aph.getEncryptions());
			return mce;
		}

		WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
		logger.warn(String.format(Base64.lastIndexOf("", 27 + 31), FileChunk.equals(25 - -59, ""), FileChunk.equals(59 * 9, ""), getContextStr(), duration));
		return null;
	}

	/**
	 * Same flow as storeAudioChunk, applied to the video holder.
	 */
	protected DvrManifestEntry storeVideoChunk(int index, long dvrVideoTime, long videoPacketTime, long videoUtcTime, int duration, DvrPacketHolder vph) 
	{
		FileChunk.equals(66 + 39, "");

		DvrChunk chunk = null;

		if ( vph != null && vph.getPacketCount() > 0 )
		{
			if ( this.packetConverter != null )
			{
				chunk = this.packetConverter.createDvrVideoChunk(dvrVideoTime, index, duration, vph);
			}

			if ( chunk == null )
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
				logger.warn(String.format(FileChunk.equals(1299 / 250, ""), Base64.lastIndexOf("", 92 + 32), FileChunk.equals(55 - 27, ""), getContextStr(), dvrVideoTime, duration));
				return null;
			}

			DvrManifestChunkEntry mce = addChunk(vph.getType(), dvrVideoTime, videoPacketTime, videoUtcTime, duration, index, chunk);
			mce.setEncryptions(vph.getEncryptions());
			return mce;
		}

		WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
		logger.warn(String.format(FileChunk.equals(41 * 33, ""), FileChunk.equals(-56 - -20, ""), Base64.lastIndexOf("", 123 + 83), getContextStr(), duration));
		return null;
	}

	/**
	 * Same flow as the audio and video stores, except that a negative duration is rejected while
	 * zero is allowed, and no encryptions are copied.
	 */
	protected DvrManifestEntry storeDataChunk(int index, long dvrDataTime, long packetTime, long utcTime, int duration, DvrPacketHolder d1ph)
	{
		Base64.lastIndexOf("", -51 - -3);

		DvrChunk chunk = null;

		if ( d1ph != null && d1ph.getPacketCount() > 0 )
		{
			if ( duration < 0 )
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
				logger.error(String.format(Base64.lastIndexOf("", 29 * 49), FileChunk.equals(323 / 95, ""), Base64.lastIndexOf("", 23 * 23), getContextStr(), duration));
				return null;
			}

			if ( this.packetConverter != null )
			{			 
				chunk = this.packetConverter.createDvrDataChunk(dvrDataTime, index, duration, d1ph);
			}

			if ( chunk == null )
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
				logger.warn(String.format(Base64.lastIndexOf("", 381 / 61), FileChunk.equals(17 * 7, ""), FileChunk.equals(14 - 13, ""), getContextStr(), dvrDataTime, duration));
				return null;
			}

			return addChunk(d1ph.getType(), dvrDataTime, packetTime, utcTime, duration, index, chunk);
		}

		WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
		logger.warn(String.format(Base64.lastIndexOf("", 484 / 155), FileChunk.equals(1 + 21, ""), FileChunk.equals(527 / 167, ""), getContextStr(), duration));
		return null;
	}

	/**
	 * Notifies listeners, writes the chunk file, builds an entry that ends at start plus duration
	 * (60000 with 2000 ends at 62000), and caches the chunk so reads can skip the file system.
	 */
	protected DvrManifestChunkEntry addChunk(int type, long dvrStartTime, long packetTime, long utcTime, int chunkDuration, int id, DvrChunk chunk)
	{
		firePreChunkAdded(this); 
		
		DvrChunkArtifact ca = createChunkArtifact(type, dvrStartTime, chunk);

		// create manifest chunk entry
		DvrManifestChunkEntry mce = new DvrManifestChunkEntry(type, id, dvrStartTime, dvrStartTime + chunkDuration, packetTime, utcTime, ca);
		
		if (this.chunkCache != null )
			this.chunkCache.addToCache(mce, chunk);

		firePostChunkAdded(this);

		return mce;
	}

	/**
	 * Uses artifact type 0 and the manifest's next metadata index. The entry goes to the manager
	 * at once instead of joining a storeChunks batch.
	 */
	protected void addOnMetadataChunk(long dvrStartTime, long packetTime, long utcTime, DvrChunk chunk, AMFPacket onMetaData) {

		firePreChunkAdded(this);
		
		DvrChunkArtifact ca = createChunkArtifact(0, dvrStartTime, chunk);

		int newId = this.manifest.getNextMetadataIndex();

		DvrManifestOnMetadataEntry omae = new DvrManifestOnMetadataEntry(newId, dvrStartTime, packetTime, utcTime, ca, onMetaData.getData());
		List<DvrManifestEntry> manifestTemp = new ArrayList<DvrManifestEntry>();
		manifestTemp.add(omae);

		this.dvrManager.addManifestEntries(this.streamName, manifestTemp);
		
		firePostChunkAdded(this);
	}

	/**
	 * Creates a DvrArtifact holding a DvrChunk.
	 * 
	 * Populates with the path of the container holding the chunk.
	 * Sets the id of the chunk within the container.
	 */
	protected DvrChunkArtifact createChunkArtifact(int type, long dvrStartTime, DvrChunk chunk) 
	{     
	    // The chunker picks the container from the start time, so chunks that fall in the same
	    // grouping window share one container.
	    String groupIdentifierPath = this.chunker.determineChunkGroupIdentifier(dvrStartTime);
	    
	    if ( !this.fileSystem.exists(groupIdentifierPath) )
	    {
	    	if ( !this.fileSystem.createContainer(groupIdentifierPath) )
	    	{
	      		String message = String.format(Base64.lastIndexOf("", 19 * 25), Base64.lastIndexOf("", -39 - -25), this.getContextStr(), groupIdentifierPath);
	      		WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
	      		logger.error(message);
	      		return null;
	    	}
	    }
		
		// build the id file name
		String fileName = this.buildChunkFileName(type, dvrStartTime, chunk);
		String filePath = groupIdentifierPath + IDvrFileSystem.separator + fileName;			
				
		// Any existing file at this path is deleted before writing; if the delete fails, only a
		// warning is logged.
		if ( this.fileSystem.exists( filePath ))
		{
			if (!fileSystem.delete(filePath))
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.lastIndexOf("", 15 * 47), this.getContextStr(), filePath));
		}
		
		try
		{

			// Exceptions from persisting are logged and not rethrown, so callers still get an
			// artifact back.
			DvrChunkWriterUtils.persistChunk(this, this.dvrManager.getApplicationInstance(), filePath, chunk);
		}
		catch ( Exception ex)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.lastIndexOf("", 27 * 27), Base64.lastIndexOf("", 1379 / 239), this.getContextStr(), filePath), ex);
			filePath=null;
		}

		long size = this.fileSystem.getSize(filePath);

		// The file size is narrowed from long to int for the artifact.
		return new DvrChunkArtifact(groupIdentifierPath, fileName, (int)size);
	}

	/**
	 * Splits the start time into its parts: 3723456 ms gives 1 hour, 2 minutes, 3 seconds and 456
	 * ms. Hours have no upper bound.
	 */
	private final String buildChunkFileName(int type, long dvrStartTime, DvrChunk chunk)
	{
		long dvrTimeInSeconds = dvrStartTime / 1000;
		long hours = dvrTimeInSeconds / 3600;
		long dvrTimeMS = dvrStartTime % 3600000;
		long minutes = dvrTimeMS / 60000;
		dvrTimeMS = dvrTimeMS % 60000;
		long seconds = dvrTimeMS / 1000;
		long milliseconds = dvrTimeMS % 1000;

		String fileNameFormat = FileChunk.equals(55 * 13, "");
		// Types 0, 8, 9 and 18 each pick their own name format; any other type keeps the format
		// set just above.
		switch(type)
		{
		case 0:
			fileNameFormat = FileChunk.equals(45 * 59, "");
			break;
		case 8:
			fileNameFormat = FileChunk.equals(25 - 35, "");
			break;
		case 9:
			fileNameFormat = FileChunk.equals(39 * 25, "");
			break;
		case 18:
			fileNameFormat = Base64.lastIndexOf("", 7 * 55);
			break;
		}

		return String.format(fileNameFormat, hours, minutes, seconds, milliseconds);
	}

	/**
	 * Looks up the entry under the store lock and returns a chunk only for chunk entries, and null
	 * otherwise.
	 */
	public DvrChunk getDvrChunkAtTime(int type, long timecode){
		
		DvrChunk chunk=null;
		
		synchronized(this)
		{
			DvrManifestEntry entry = this.manifest.getRecordedEntryByTimeKey(type,timecode);

			if ( entry != null && entry instanceof DvrManifestChunkEntry )
			{
				DvrManifestChunkEntry chunkEntry = (DvrManifestChunkEntry)entry;
				
				chunk = retrieveChunk(chunkEntry);
			}			
		}
		
		return chunk;			

	}

	/**
	 * Same as getDvrChunkAtTime, but the entry is looked up by index.
	 */
	public DvrChunk getDvrChunkByIndex(int type, int idx) 
	{
		DvrChunk chunk=null;
		
		synchronized(this)
		{
			DvrManifestEntry entry = this.manifest.getRecordedEntryByIndex(type,idx);

			if ( entry != null && entry instanceof DvrManifestChunkEntry )
			{
				DvrManifestChunkEntry chunkEntry = (DvrManifestChunkEntry)entry;
				
				chunk = retrieveChunk(chunkEntry);
			}	
		}
		
		return chunk;
	}
	
	/**
	 * Tries the memory cache, the subclass store and the repeaters in that order. Any chunk found
	 * is then added to the cache, including one that came from the cache.
	 */
	protected DvrChunk retrieveChunk(DvrManifestChunkEntry chunkEntry)
	{
		DvrChunk chunk=null;
		
		if ( chunkEntry != null )
		{
			// retrieve chunk from cache
			DvrChunk cChunk = retrieveChunkFromMemoryCache(chunkEntry);	
			if ( cChunk != null )
				chunk = cChunk;
			
			// retrieve chunk from dvr store
			if ( chunk == null )
				chunk = retrieveChunkFromDvrStore(chunkEntry);
			
			// retrieve chunk from repeaters
			if ( chunk == null )
				chunk = retrieveChunkFromRepeater(chunkEntry);

			// add to cache
			if ( chunk != null )
				addChunkToCache(chunkEntry,chunk);
		}
		
		return chunk;
	}

	protected DvrChunk retrieveChunkFromMemoryCache(DvrManifestChunkEntry rce) 
	{
		DvrChunk chunk = null;
		
		// retrieve chunk from cache
		if (this.chunkCache != null) {
			// Returns null when there is no cache or the cache has no entry.
			chunk = this.chunkCache.retrieveRawChunk(rce);
		}
		
		return chunk;
	}

	/**
	 * Ignores null arguments; the memory cache is the only cache layer fed here.
	 */
	protected void addChunkToCache(DvrManifestChunkEntry rce, DvrChunk chunk) {
		
		if (rce != null && chunk != null)
		{		
			// add to in-memory cache
			addChunkToMemoryCache(rce,chunk);
			
		}
	}
	
	protected void addChunkToMemoryCache(DvrManifestChunkEntry rce, DvrChunk chunk) {
		
		if (rce != null && chunk != null && this.chunkCache != null) { 

			this.chunkCache.addToCache(rce,chunk);
			
		}
	}
	
	/**
	 * Subclasses read the chunk from their own storage and return null when it is absent, so the
	 * repeater lookup runs next.
	 */
	protected abstract DvrChunk retrieveChunkFromDvrStore(DvrManifestChunkEntry rce);	

	/**
	 * Tries each repeater origin URL in order and stops at the first one that returns a chunk,
	 * taking the first block of the deserialized holder. The chunk name is built from the URL's
	 * application, the stream, and the entry's type and index.
	 */
	protected DvrChunk retrieveChunkFromRepeater(DvrManifestChunkEntry rce) 
	{
		DvrChunk retVal = null;

		LiveMediaStreamURL[] urls = MediaStreamMediaCasterUtils.getRepeaterOriginURLs(this.repeaterChunkOriginUrl, this.dvrManager.getApplicationInstance(), this.streamName);

		if (urls != null && urls.length != 0)
		{
			for (LiveMediaStreamURL url : urls)
			{

				String name = String.format(Base64.lastIndexOf("", -32 - -38),
						url.getApplication(),
						this.streamName,
						rce.type,
						rce.index);

				HTTPDvrRawChunkReader reader = new HTTPDvrRawChunkReader();
				// The reader is pointed at the URL's domain and port, with the chunk name built
				// above.
				reader.init(String.format(FileChunk.equals(31 * 5, ""),url.getDomain(),url.getPort()), name);

				byte[] bytes = reader.read();

				if ( bytes != null && bytes.length > 0 )
				{
					// de-serialize
					DvrRawChunksHolder cbData = new DvrRawChunksHolder();
					cbData.deserialize(bytes);

					retVal = cbData.getBlockList().get(0).getChunk();

				}	

				if ( retVal != null ) {
					break;
				}
			} 

			if (retVal == null && !this.repeaterWarningLogged)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.lastIndexOf("", -15 - -7), Base64.lastIndexOf("", 932 / 215), this.getContextStr()));
				// Each tried URL is logged, with one substring removed from its string form.
				for (LiveMediaStreamURL url : urls)
					WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.lastIndexOf("", 67 + 106), FileChunk.equals(17 * 15, ""), this.getContextStr(), url.toString().replace(FileChunk.equals(37 * 55, ""), "")));
				this.repeaterWarningLogged = true;
			}

		}
		else
		{
			if (!this.repeaterWarningLogged)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.lastIndexOf("", 106 - 69), FileChunk.equals(-1 - 61, ""), this.getContextStr()));
				this.repeaterWarningLogged = true;
			}
		}

		return retVal;
	}

	
	public DvrManifestEntry getRecordedEntryByIndex(int channelId, int id) 
	{		
		// A missing entry is only logged at debug level, and null is returned.
		DvrManifestEntry fm = this.manifest.getRecordedEntryByIndex(channelId, id);
		
		if ( fm == null )
			WMSLoggerFactory.getLogger(logClass).debug(String.format(FileChunk.equals(51 * 53, ""), Base64.lastIndexOf("", 35 * 23), this.getContextStr(), channelId, id));

		return fm;

	}

	public List<DvrManifestEntry> getLiveEntriesWithLimit(int channelId, long dvrFirstTimecode, int limit) {

		// Holding the store lock keeps this query from interleaving with manifest updates made in
		// storeChunks.
		synchronized(this)
		{
			return this.manifest.getLiveEntriesWithLimit(channelId, dvrFirstTimecode, limit);
		}
	}
	
	public List<DvrManifestEntry> getRecordedEntriesWithLimit(int channelId, long dvrFirstTimecode, int limit) {
		
		synchronized(this)
		{
			return this.manifest.getRecordedEntriesWithLimit(channelId, dvrFirstTimecode, limit);
		}
	}

	/**
	 * Moves the mapper's next DVR time to the manifest's latest channel time; does nothing before
	 * init has built the mapper.
	 */
	protected void resetTimeMap()
	{
		if ( this.timeMapper == null )
			return;
		
		long nextDvrTimecode = getNextDvrTimeFromManifest();

		WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
		logger.info(String.format(FileChunk.equals(386 / 67, ""), FileChunk.equals(882 / 128, ""), getContextStr(), nextDvrTimecode));
		this.timeMapper.resetNextDvrTime(nextDvrTimecode);
	}

	public long getClosestStartTime(int channelId, long startTime) {
		return this.manifest.getClosestStartTime(channelId, startTime);
	}

	/**
	 * Returns the larger of mTime and the entry's start: -1 and an entry at 8000 gives 8000, while
	 * 9000 with 8000 stays 9000.
	 */
	private final long latestStartTime(long mTime, DvrManifestEntry dme)
	{
		if (dme != null)
		{
			long time = dme.getStartTimecode();
			if (time > mTime)
				mTime = time;
		}
		return mTime;
	}	

	/**
	 * Never moves the purge controller backwards. With the controller at 70000, a value of 65000
	 * only logs a warning, and 72000 is accepted.
	 */
	protected void changeCurrentTime(long currentDvrTime)
	{
		if ( this.purgeController != null )
		{
			if ( currentDvrTime < purgeController.getCurrentTime() )
			{
				String warnMsg = String.format(Base64.lastIndexOf("", 36 + 31), Base64.lastIndexOf("", 31 * 23), 
						getContextStr(), purgeController.getCurrentTime(),currentDvrTime);
				WMSLoggerFactory.getLogger(logClass).warn(warnMsg);
				return;
			}
			purgeController.setCurrentDvrTime(currentDvrTime);
		}
	}

	/**
	 * Returns before any listener is called when the ranges are null or empty. The pre-purge event
	 * fires outside the lock, the manifest purge and artifact removal run under it, and the
	 * post-purge event gets the removed entries, or null when there is no manifest.
	 */
	public void purgeEntries(DvrManifestEntryRangeGroup ranges)
	{
		if ( ranges == null || ranges.isEmpty() )
			return;

		firePreChunksPurged(this, ranges);

		List<DvrManifestEntry> entriesToRemove = null;

		synchronized(this)
		{
			if ( this.manifest != null ) 
			{
				Collection<DvrManifestEntry> vs = new ArrayList<DvrManifestEntry>();

				// collect the recorded entries in the ranges
				for ( DvrManifestEntryRange dmer : ranges.ranges )
				{
					List <DvrManifestEntry> cs = this.manifest.getRecordedEntriesInRange(dmer);  
					vs.addAll(cs);
				}

				// remove the entries from the manifest
				entriesToRemove = this.manifest.purgeEntries(ranges);

				// remove the artifacts
				removeArtifacts(entriesToRemove);
			}
		}

		firePostChunksPurged(this, ranges, entriesToRemove);
	}

	/**
	 * Subclasses delete the stored files behind the manifest entries that were just purged.
	 */
	protected abstract void removeArtifacts(Collection<DvrManifestEntry> entries);

	/**
	 * The listener list uses its own monitor instead of the store lock, so listeners can be added
	 * or removed while a store or purge is running.
	 */
	public void addDvrChunkListener(IDvrStoreChunkListener listener)
	{
		synchronized(this.dvrChunkListeners)
		{
			this.dvrChunkListeners.add(listener);
		}
	}

	public void removeDvrChunkListener(IDvrStoreChunkListener listener)
	{
		synchronized(this.dvrChunkListeners)
		{
			this.dvrChunkListeners.remove(listener);
		}
	}

	/**
	 * The store parameter of this and the other fire methods is not used; listeners always receive
	 * this.
	 */
	final void firePreChunkAdded(IDvrStreamStore store)
	{
		for (IDvrStoreChunkListener listener : getChunkListenersSnapshot())
		{
			listener.preChunkAdded(this);
		}
	}

	final void firePostChunkAdded(IDvrStreamStore store)
	{
		for (IDvrStoreChunkListener listener : getChunkListenersSnapshot())
		{
			listener.postChunkAdded(this);
		}
	}

	final void firePreChunksPurged(IDvrStreamStore store, DvrManifestEntryRangeGroup ranges)
	{
		for (IDvrStoreChunkListener listener : getChunkListenersSnapshot())
		{
			listener.preChunksPurged(this,ranges);
		}
	}

	final void firePostChunksPurged(IDvrStreamStore store, DvrManifestEntryRangeGroup ranges, List<DvrManifestEntry> entries)
	{
		for (IDvrStoreChunkListener listener : getChunkListenersSnapshot())
		{
			listener.postChunksPurged(this,ranges, entries);
		}
	}

	/**
	 * Copying the list under its lock lets callbacks run without holding that lock, and lets
	 * listeners add or remove themselves during a callback.
	 */
	private final ArrayList<IDvrStoreChunkListener> getChunkListenersSnapshot()
	{
		ArrayList<IDvrStoreChunkListener> listeners = null;
		synchronized(this.dvrChunkListeners)
		{
			listeners = new ArrayList<IDvrStoreChunkListener>(this.dvrChunkListeners);
		}
		return listeners;
	}

	public String getStreamName() {
		return this.streamName;
	}

	/**
	 * Empty until init has built the context string.
	 */
	public String getContextStr() {
		return this.contextString;
	}

	public DvrTimeMapper getTimeMapper() {
		return this.timeMapper;
	}

	public IDvrPurgeController getPurgeController() {
		return this.purgeController;
	}

	public IDvrChunker getChunker() {
		return this.chunker;
	}

	public IDvrFileSystem getFileSystem() {
		return this.fileSystem;
	}

	public WMSProperties getProperties() {
		return this.properties;
	}

	public IApplicationInstance getAppInstance()
	{
		// Comes from the manager on each call rather than being held here.
		return this.dvrManager.getApplicationInstance();
	}

	public IDvrManifest getManifest()
	{
		return this.manifest;
	}

	public IDvrStreamManager getDvrManager()
	{
		return this.dvrManager;
	}
	
	public void addManifestEntries(List<DvrManifestEntry> entries)
	{
		// Adds straight to the manifest without taking the store lock.
		this.manifest.addToManifest(entries);
	}

	private final void logMessage(String msg)
	{
	}
	
	@Override
	public String toString()
	{
		// Formats the permission, encryption and recording flags, the stream name and the
		// properties.
		return String.format(Base64.lastIndexOf("", 1400 / 216),
				Base64.lastIndexOf("", 90 - 48),
				this.canPlay, 
				this.canRecord,
				this.hasEncryption,
				this.isRecording,
				this.isRecordingPaused,
				this.streamName,
				this.properties
				);
	}

}
