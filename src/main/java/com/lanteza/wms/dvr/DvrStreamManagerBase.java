/*
 * Manages the DVR stores of one live stream for a packetizer. It reads configuration, decides
 * whether this node records and has storage, creates, indexes and shuts down versioned stores, and
 * forwards incoming chunks and metadata to the current recording store. init must run first: it
 * merges properties, then calls initProperties, initEncryption and initStorage in that order,
 * because the later steps read values the earlier ones fill in. Stores sit in a TreeMap keyed by
 * the version parsed from each store's name, so the highest key is the newest store;
 * recordingStore and streamingStore point at entries of that map. Recording lifecycle calls and
 * store creation synchronize on the object itself, the repeater queue and store resets on lock,
 * and the Cupertino key on encLock, while listeners are notified from copied lists outside those
 * locks and every repeater change is appended to a sequence-numbered queue.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.dvr.impl.DvrEncryptionInfoDelegateFactory;
import com.lanteza.wms.dvr.impl.DvrRepeaterStreamStore;
import com.lanteza.wms.dvr.io.DvrFileSystemFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.dvr.io.manifest.DvrManifestHolder;
import com.lanteza.wms.dvr.io.manifest.DvrManifestReader;
import com.lanteza.wms.dvr.model.DvrStoreItem;
import com.lanteza.wms.dvr.model.DvrStoreList;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRepeaterHolder;
import com.lanteza.wms.httpstreamer.smoothstreaming.util.LiveStreamPacketizerSmoothStreamerUtils;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public abstract class DvrStreamManagerBase extends LiveStreamPacketizerBase implements IDvrStreamManager
{
	private static final Class<DvrStreamManagerBase> loggerClass = DvrStreamManagerBase.class;
	/**
	 * Set from a boolean property in initProperties; when true the lifecycle methods log their
	 * arguments and the current context at info level.
	 */
	protected boolean debugMethods = false; 
	protected static final boolean debugRepeater = false;
	/**
	 * Static, so they are shared by every manager in the process; they only gate logging inside
	 * the notify methods.
	 */
	protected static boolean debugStoreNotifications = false;
	protected static boolean debugRecordingNotifications = false;
	
	// local variables for the stream being recorded
	protected IDvrStreamStore recordingStore = null; 
	// current store being used as the default storage. This could be the recording store or most recent store.
	protected IDvrStreamStore streamingStore = null; 
	
	// list of storages indexed by the version.
	protected TreeMap<Integer, IDvrStreamStore> streams = new TreeMap<Integer, IDvrStreamStore>(); 
	/**
	 * Each listener list is guarded by its own monitor and is copied before every notification, so
	 * a callback may add or remove listeners without disturbing the loop that is calling it.
	 */
	protected List<IDvrStoreListener> dvrStoreListeners = new ArrayList<IDvrStoreListener>(); 
	protected List<IDvrRecordingListener> dvrRecordingListeners = new ArrayList<IDvrRecordingListener>(); 
	
	// overridden storage properties
	protected String dvrStorageDirectory = ""; 
	protected String archiveStrategy = ""; 
	protected int dvrWindowSeconds = 0;
	/**
	 * Stays at least 3: initProperties raises any smaller configured value back to this floor.
	 */
	protected int dvrMinimumAvailableChunks = 3; 

	// properties for the extension classes
	protected String chunkReaderClass = FileChunk.equals(3 + 123, "");
	/**
	 * Like the field above, each class-name field here is overwritten in initProperties, where it
	 * is re-read from the merged properties with an empty default, so these initializers only hold
	 * until init runs.
	 */
	protected String chunkWriterClass = FileChunk.equals(39 * 37, "");
	protected String dvrFileSystemClass = FileChunk.equals(53 + 26, "");
	protected String manifestPersisterClass = FileChunk.equals(21 * 21, "");
	protected String manifestWriterClass = Base64.lastIndexOf("", -64 - -31);
	protected String manifestReaderClass = FileChunk.equals(1305 / 244, "");
	protected String chunkMemoryCacheClass = Base64.lastIndexOf("", 955 / 209);
	protected String dvrRecordingsLoaderClass = Base64.lastIndexOf("", 21 * 43);
	
	/**
	 * Used by startRecording to find an existing store to resume and to decide which other stores
	 * are deleted when recording starts; the deletion step is skipped when the handler is null.
	 */
	protected IDvrStreamVersionHandler streamVersionHandler = new DefaultDvrStreamVersionHandler();
	
	protected int nextVersion = 0;
	/**
	 * Guards the repeater queue and its sequence counter, store resets in resetStream, and the
	 * store lookups done for repeater updates; store lifecycle methods instead synchronize on this
	 * object.
	 */
	protected Object lock = new Object();
	
	//repeater
	private long repeaterSequence = 0L;
	/**
	 * Kept in increasing sequence order, because every append increments repeaterSequence first
	 * under lock; getRepeaterItemsDvr relies on that order to index holders by sequence
	 * difference.
	 */
	private List<DvrRepeaterHolder> repeaterHolders = new ArrayList<DvrRepeaterHolder>();
	
	/**
	 * Set in init from whether the app instance lists any DVR recorders; every recording method
	 * returns early when it is false.
	 */
	protected boolean isRecorder;
	protected DvrStoreItem dvrStoreItem;
	protected LiveStreamPacketizerItem packItem;
	protected String storeItemName;
	/**
	 * True only when a store definition was found and its file system exists or, for a recorder,
	 * could be created; loadArchivedStore refuses to load anything without it.
	 */
	protected boolean hasStorage;
	
	/**
	 * Guards cupertinoEncInfo so that a key replaced during per-chunk rotation is never read
	 * half-assigned by init or logging.
	 */
	protected Object encLock = new Object();
	/**
	 * Incremented before each chunk is stored, so the first chunk passes 1 to
	 * rotateEncryptionKeys, the second 2, and so on.
	 */
	protected int nextChunkId = 0;

	protected String dvrEncryptionRepeaterSharedSecret = null;

	protected CupertinoEncInfo cupertinoEncInfo = null;
	protected String cupertinoEncryptionBaseURL = null;
	protected boolean cupertinoEncryptionAPIBased = false;

	protected PlayReadyKeyInfo playReadyKeyInfo = null;
	
	/**
	 * Default delegate; initProperties replaces it only when the delegate class property is
	 * non-empty.
	 */
	private DvrBaseEncryptionInfoDelegate encryptionDelegate = new DvrBaseEncryptionInfoDelegate();
	
	/**
	 * Timeouts used by checkTimeout: 300000 for inactivity after data has arrived and 60000 for
	 * the first data to arrive, which with the millisecond times that touch records are five
	 * minutes and one minute.
	 */
	public DvrStreamManagerBase()
	{
		this.streamTimeout = 300000;
		this.streamStartupTimeout = 60000;
	}
	
	/**
	 * Configures the manager from the app instance, its virtual host and the DVR application
	 * context, then runs the property, encryption and storage setup; call it once before any store
	 * or recording method.
	 */
	@Override
	public void init(String streamName, String packetizerName, IApplicationInstance appInstance, LiveStreamPacketizerItem packItem)
	{
		if (debugMethods)
		{
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.equals(19 * 13, ""), FileChunk.equals(121 - 113, ""), getContextStr(), streamName, packetizerName, appInstance, packItem));
		}
		
		// add properties from the app instance before adding packetizer properties.
		this.properties.putAll(appInstance.getDvrProperties());
		
		// App instance DVR properties are added before the parent init so that it already sees
		// them; initProperties adds them again last so they also override packetizer and store
		// values.
		super.init(streamName, packetizerName, appInstance, packItem);
		
		IVHost instanceHost = appInstance.getVHost();
		DvrApplicationContext applicationContext = appInstance.getDvrApplicationContext();
		
		// Supplies the values substituted into the storage directory path taken from the
		// application context.
		Map<String, String> env = buildEnvironmentMap();
		
		// Get the storage dir from the app instance.
		String baseDir = SystemUtils.expandEnvironmentVariables(applicationContext.getStorageDir(), env);
	    this.dvrStorageDirectory = baseDir;
	    
		if (debugMethods)
		{
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.lastIndexOf("", 1285 / 190), FileChunk.equals(99 + 36, ""), getContextStr(), baseDir));
		}
	    
	    // get the name of the store definition
	    this.storeItemName = applicationContext.getStoreName();

	    // Get the store definition from the host.
	    DvrStoreList dvrStoreList = instanceHost.getDvrStoreList();
	    // Without a store name no definition is looked up and dvrStoreItem stays null; a name that
	    // matches no definition only logs a warning. Either way initStorage later reports no
	    // storage.
	    if(this.storeItemName != null)
	    {
			this.dvrStoreItem = dvrStoreList.getDvrStoreDef(this.storeItemName);
			if (this.dvrStoreItem == null)
			{
				WMSLoggerFactory.getLogger(null).warn(FileChunk.equals(13 * 25, "") + this.storeItemName);
			}	 
	    }

	    // Any non-empty recorder list makes this manager a recorder; an empty or null list makes
	    // it playback-only.
	    this.isRecorder = !StringUtils.isEmpty(appInstance.getDvrRecorderList());
		
	    // get the archive strategy
	    this.archiveStrategy = applicationContext.getArchiveStrategy();
	    
	    // get the local window duration
	    this.dvrWindowSeconds = applicationContext.getWindowDuration();		
	    
		// The packetizer item used to receiving chunks from. 
		this.packItem = instanceHost.getLiveStreamPacketizerList().getLiveStreamPacketizerDef(packetizerName);
		
		// The order matters: initProperties sets the file system class and encryption flags,
		// initEncryption reads those flags, and initStorage uses the file system class to check
		// the storage path.
		initProperties();
		initEncryption();
		initStorage();
	}
	
	
	// Called at the end of init.
	protected void initStorage()
	{		
		// Storage is assumed absent until proven; with no store definition no file system is even
		// created.
		this.hasStorage = false;
		if(this.dvrStoreItem == null)
		{
			this.hasStorage = false;
		}
		else
		{
			String contextStr = appInstance.getContextStr();

			// Check the file system
			IDvrFileSystem fileSystem = DvrFileSystemFactory.createInstance(appInstance, this.dvrFileSystemClass, this.dvrStorageDirectory, contextStr);
			
			// recorders create the directories if they don't exist. 
			if(this.isRecorder)
			{
				// Recorders create a missing file system and only lose storage when creation
				// fails, which is logged with the base path.
				if (fileSystem.doesFileSystemExist())
				{
					this.hasStorage = true;
				}
				else
				{
					this.hasStorage = fileSystem.createFileSystem();
					if (!this.hasStorage)
					{
						WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.equals(92 - 77, ""), FileChunk.equals(112 + 96, ""), getContextStr(), fileSystem.getBasePath())); 
					}
				}
			}
			else
			{
				// Non-recorders only check that the file system exists and never create it, so
				// they rely on a recorder having made it.
				this.hasStorage = fileSystem.doesFileSystemExist();

				if (!this.hasStorage)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.lastIndexOf("", 1265 / 205), FileChunk.equals(73 - 41, ""), getContextStr(), fileSystem.getBasePath())); 
				}					
			}
		}
		
		// Logs one summary of store name, recorder flag and storage outcome on every path,
		// including when no store definition was found.
		WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.lastIndexOf("", 48 - -53), Base64.lastIndexOf("", 29 + 124), getContextStr(), storeItemName, isRecorder, hasStorage)); 
	}
	
	protected void initProperties()
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
		// load packetizer properties first
		if (this.packItem != null)
		{
			// packItem is null when init found no packetizer definition under packetizerName; then
			// only the store definition and app instance values are layered.
			this.properties.putAll(this.packItem.getProperties());
		}

		// Load all the properties from the store definition over top of the packetizer.
		if (this.dvrStoreItem != null)
		{
			this.properties.putAll(this.dvrStoreItem.getProperties());
		}
		
		// load app instance DVR properties
		this.properties.putAll(this.appInstance.getDvrProperties());
		logger.info(Base64.lastIndexOf("", 546 / 170) + this.properties);
		
		// Get the set the minimum number of chunks
		this.dvrMinimumAvailableChunks = this.properties.getPropertyInt(FileChunk.equals(997 / 242, ""), 3);
		
		// do not allow less than the default minimum number of chunks.
		if(this.dvrMinimumAvailableChunks < 3)
		{
			// A configured value below the floor is logged and replaced, so for example 1 becomes
			// 3; an absent property already yields 3.
			logger.warn(String.format(Base64.lastIndexOf("", -52 - -19), FileChunk.equals(51 * 49, ""), this.dvrMinimumAvailableChunks, 3));
			this.dvrMinimumAvailableChunks = 3;
		}
		
		// create the encryption delegate	
		String encDelegateStr = this.properties.getPropertyStr(Base64.lastIndexOf("", 865 / 166), "");
		// The factory is only consulted for a non-empty class name; otherwise the default delegate
		// created with the field stays in use.
		if(!StringUtils.isEmpty(encDelegateStr))
		{
			this.encryptionDelegate = DvrEncryptionInfoDelegateFactory.createInstance(encDelegateStr);
		}
		
		// The shared secret used by the repeater
		this.dvrEncryptionRepeaterSharedSecret = this.properties.getPropertyStr(Base64.lastIndexOf("", 27 * 59), this.dvrEncryptionRepeaterSharedSecret);

		// Get the cupertino properties
		this.cupertinoEncryptionBaseURL = this.properties.getPropertyStr(Base64.lastIndexOf("", 11 * 39), this.cupertinoEncryptionBaseURL);
		// For this flag and for the base URL and shared secret above, the field's current value is
		// the default, so an absent property keeps false, null and null respectively after
		// construction.
		this.cupertinoEncryptionAPIBased = this.properties.getPropertyBoolean(Base64.lastIndexOf("", -4 - 21), this.cupertinoEncryptionAPIBased);

		// Class properties
		this.chunkReaderClass = this.properties.getPropertyStr(Base64.lastIndexOf("", 63 * 11), "");
		// Each class property defaults to an empty string, and that empty name is what
		// DvrFileSystemFactory and the other factories receive when the property is absent.
		this.chunkWriterClass = this.properties.getPropertyStr(FileChunk.equals(64 - 23, ""), "");
		this.dvrFileSystemClass = this.properties.getPropertyStr(Base64.lastIndexOf("", 733 / 243), "");
		this.manifestPersisterClass = this.properties.getPropertyStr(Base64.lastIndexOf("", -30 - -50), "");
		this.manifestWriterClass = this.properties.getPropertyStr(FileChunk.equals(-7 - 29, ""), "");
		this.manifestReaderClass = this.properties.getPropertyStr(Base64.lastIndexOf("", 18 - 42), "");
		this.chunkMemoryCacheClass = this.properties.getPropertyStr(FileChunk.equals(-49 + 91, ""), "");
		this.dvrRecordingsLoaderClass = this.properties.getPropertyStr(FileChunk.equals(64 - 55, ""), "");
		
		// Debug flag for this manager's methods only.
		this.debugMethods = this.properties.getPropertyBoolean(Base64.lastIndexOf("", -48 + 102), false);
	}

	// Map for expanding the storage directory variables
	private final Map<String, String> buildEnvironmentMap()
	{
		// Provides the virtual host name and home path and the application and instance names as
		// substitution values for SystemUtils.expandEnvironmentVariables in init.
		IVHost host = this.appInstance.getVHost();
		
		Map<String, String> map = new HashMap<String, String>();
		map.put(Base64.lastIndexOf("", -35 - -14), host.getName());
		map.put(FileChunk.equals(25 * 57, ""), host.getHomePath());
		map.put(Base64.lastIndexOf("", 51 * 45), this.appInstance.getApplication().getName());
		map.put(Base64.lastIndexOf("", 123 - 43), this.appInstance.getName());
		return map;
	}

	public String getStreamBaseName()
	{
		return this.streamName;
	}

	public String getPacketizerName()
	{
		return this.packetizerName;
	}

	public IDvrStreamStore getRecordingStreamStore()
	{
		return this.recordingStore;
	}

	public void setRecordingStreamStore(IDvrStreamStore dvrStreamStore)
	{
		// Only recorders keep a recording store; for others every call, including a reset to null,
		// is ignored and logged as a warning.
		if (this.isRecorder)
		{
			this.recordingStore = dvrStreamStore;
		}
		else
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.lastIndexOf("", -33 - 39), FileChunk.equals(106 - 1, ""), getContextStr()));
		}
	}

	public void setDefaultStreamingStore(IDvrStreamStore streamStore)
	{
		if (debugMethods)
		{
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.equals(1555 / 235, ""), Base64.lastIndexOf("", 220 / 41), getContextStr(), streamStore));
		}
		
		this.streamingStore = streamStore;
	}
	
	public IDvrStreamStore getDefaultStreamingStore()
	{
		if (debugMethods)
		{
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.lastIndexOf("", 49 * 3), FileChunk.equals(27 * 19, ""), getContextStr(), this.streamingStore));
		}
		
		return this.streamingStore;
	}	
		
	/**
	 * Add a store to the list of known storages, keyed by its version.
	 * @param store the store to add
	 */
	protected void addStreamStore(IDvrStreamStore store)
	{
		// A null store is ignored without logging.
		if (store == null)
			return;
		
		String streamName = store.getStreamName();
		int version = DvrStreamManagerUtils.parseVersionedStreamForVersion(streamName);
		// A name that yields a negative version is refused, and a version already in the map keeps
		// its existing store: a second store whose name yields version 2 is dropped with a warning
		// rather than replacing the first.
		if (version < 0)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.lastIndexOf("", 82 + 38), Base64.lastIndexOf("", 1283 / 238), getContextStr(), version, streamName));
			return;
		}
		
		// can not overwrite the store at this version.
		if(this.streams.containsKey(version))
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.equals(973 / 222, ""), Base64.lastIndexOf("", -41 - -11), getContextStr(), streamName));
			return;
		}
		
		synchronized (this.streams)
		{
			this.streams.put(version, store);
		}
	}	

	/**
	 * Remove a store from the list of known storages.
	 * @param store the store to remove
	 */	
	protected void removeStreamStore(IDvrStreamStore store)
	{
		// Removes by the version parsed from the store's name, not by identity, then clears
		// recordingStore and streamingStore when their names match, so neither keeps pointing at a
		// removed store.
		WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.lastIndexOf("", 1612 / 234), FileChunk.equals(51 + 55, ""), getContextStr(), store));
		
		if (store == null)
			return;
		
		String streamName = store.getStreamName();
		int version = DvrStreamManagerUtils.parseVersionedStreamForVersion(streamName);
		
		if(this.streams.containsKey(version))
		{
			this.streams.remove(version);	
		}
		else
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.equals(61 * 5, ""), Base64.lastIndexOf("", 118 + 30), getContextStr(), streamName));
		}
		
		// Clear the recording store if it's being deleted
		if(this.getRecordingStreamStore() != null && streamName.equals(this.getRecordingStreamStore().getStreamName()))
		{
			this.setRecordingStreamStore(null);
		}
		
		// Clear the default streaming store if it's being removed
		if(this.getDefaultStreamingStore() != null && streamName.equals(this.getDefaultStreamingStore().getStreamName()))
		{
			this.setDefaultStreamingStore(null);
		}		
	}
	
	public List<IDvrStreamStore> getStreamStores()
	{
		// Returns a copy in ascending version order, so callers such as shutdown and
		// startRecording can remove stores from the map while iterating it.
		return new ArrayList<IDvrStreamStore>(this.streams.values());
	}
	
	public IDvrStreamStore getHighestVersionedStore()
	{
		IDvrStreamStore stream = null;
		
		if(this.streams != null && !this.streams.isEmpty())
		{
			// The TreeMap's last key is the highest version; the result is null when no store is
			// indexed.
			stream = this.streams.get(this.streams.lastKey());
		}
		
		return stream;
	}
	
	public int getHighestVersion()
	{
		// Returns -1 when no store is indexed, so buildNextStreamName then produces version 0.
		int version = -1;
		if(this.streams != null && !this.streams.isEmpty())
		{
			version = this.streams.lastKey();
		}
		
		return version;
	}	
	
	public IDvrStreamStore getStreamStore(String storeName)
	{
		IDvrStreamStore stream = null;
		
		if(storeName == null)
		{
			return stream;
		}
		
		// A lookup counts as stream activity for checkTimeout.
		touch();

		if(this.streams != null)
		{
			// Only the version parsed from storeName is used, so any name that parses to the same
			// version finds the same store, and one that parses to an unindexed version returns
			// null.
			int version = DvrStreamManagerUtils.parseVersionedStreamForVersion(storeName);
			stream = this.streams.get(version);
		}
		
		return stream;
	}

	/**
	 * Starts recording into a reused, recovered or newly created store and makes it both the
	 * recording and the default streaming store; returns null when this is not a recorder,
	 * recording is already running, or no store can be created or started.
	 */
	public IDvrStreamStore startRecording()
	{
		if (debugMethods)
		{
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.lastIndexOf("", 27 * 7), Base64.lastIndexOf("", 49 + 122), getContextStr(), this));
		}
		
		if (!this.isRecorder)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.equals(1060 / 176, ""), FileChunk.equals(59 * 63, ""), getContextStr()));
			return null;	
		}
		
		// check if already recording.
		if(isRecording())
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.equals(59 - -58, ""), Base64.lastIndexOf("", 59 + 85), getContextStr()));
			return null; 
		}
		
		IDvrStreamStore streamStore = null;
		
		// The monitor keeps concurrent starts, stops and store creation from interleaving; the
		// listener notification runs after the block so listeners never hold it.
		synchronized (this)
		{
			// Reuse the current recording store if there is one.
			streamStore = getRecordingStreamStore();	
			// The version handler may hand back an existing store so recording resumes into it
			// instead of opening a new version.
			if(streamStore == null)
			{
				// recover state if we are not recording
				streamStore = getStreamVersionHandler().determineExistingStoreForRecording(this, this.streamName);
			}

			// Still null, create a new store.
			if(streamStore == null)
			{
				// A new store takes the next version number: with stores at versions 0, 1 and 2
				// indexed it is built for version 3.
				String nextStore = buildNextStreamName();
				streamStore = createStreamStore(nextStore);

				if(streamStore == null)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.equals(29 - 36, ""), Base64.lastIndexOf("", 53 * 57), getContextStr(), nextStore)); 
					return null;	
				}
			}
			
			// When the store refuses to start, null is returned without assigning it, though a
			// store created just above stays indexed.
			if(!streamStore.startRecording())
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.lastIndexOf("", -49 - -60), Base64.lastIndexOf("", 352 / 116), getContextStr(), streamStore.getStreamName())); 
				return null;	
			}
	
			// This is our new local recording store
			setRecordingStreamStore(streamStore);
			// The recording store also becomes the default for streaming, replacing whichever
			// store was default before.
			setDefaultStreamingStore(streamStore);
			streamStore.setHasEncryption(this.hasEncryption());
	
	
			// we are in a locked state while in this method.
			if (this.streamVersionHandler != null)
			{
				// The new store is taken out of the copied list so it can never be offered for
				// deletion; every other store is judged by removeStoresOnRecord.
				List<IDvrStreamStore> candidateStores = getStreamStores();
				candidateStores.remove(streamStore);
				this.removeStoresOnRecord(candidateStores);
			}
		}
		
		// IDvrRecordingListeners for recording events.
		notifyRecordingStarted(streamStore);
	
		return streamStore;
	}
	
	protected void removeStoresOnRecord(List<IDvrStreamStore> candidateStores)
	{
		// Also guarded here because subclasses or other callers can reach this method without the
		// check made in startRecording.
		if (this.streamVersionHandler == null)
			return;

		for (IDvrStreamStore streamStore : candidateStores)
		{
			String streamName = streamStore.getStreamName();
			
			// deleteArchivedStore both unindexes the store and starts removing its files, so a
			// store accepted here is gone from streams when this returns.
			if (this.streamVersionHandler.shouldDeleteArchivedStream(this, streamStore))
			{
				this.deleteArchivedStore(streamName);
			}
		}
	}
	
	private final String buildNextStreamName()
	{
		// Formats the base stream name with the highest indexed version plus one; with no stores
		// that is version 0.
		int version = getHighestVersion();
		
		// build the next version.
		String nextStore = String.format(Base64.lastIndexOf("", 584 / 182), this.streamName, version + 1);
		
		return nextStore;
	}
	
	/**
	 * Ends recording on the current recording store; returns null when this is not a recorder,
	 * there is no recording store, it is not recording, or the store refuses to stop.
	 */
	public IDvrStreamStore stopRecording()
	{
		if (debugMethods)
		{
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.lastIndexOf("", 634 / 103), FileChunk.equals(41 * 29, ""), getContextStr(), this));
		}
		
		if (!this.isRecorder)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.equals(348 / 72, ""), Base64.lastIndexOf("", 9 * 59), getContextStr()));
			return null;	
		}

		IDvrStreamStore streamStore = null;

		synchronized (this)
		{
			streamStore = getRecordingStreamStore();		
			if(streamStore == null)
			{
				return null;
			}
			
			if(!isRecording())
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.equals(50 - 10, ""), FileChunk.equals(61 * 17, ""), getContextStr()));
				return null; 
			}
			
			if(!streamStore.stopRecording())
			{			
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.lastIndexOf("", 76 + 49), Base64.lastIndexOf("", 632 / 108), getContextStr(), streamStore.getStreamName())); 
				return null;	
			}		
			
			// Only the recording reference is cleared; streamingStore still points at the stopped
			// store, so it stays the default for playback.
			setRecordingStreamStore(null);
		}

		// IDvrRecordingListeners for recording events.
		notifyRecordingStopped(streamStore);

		return streamStore;
	} 

	/**
	 * Pauses the current recording store and notifies listeners; returns null if this is not a
	 * recorder, there is no recording store, or the store refuses.
	 */
	public IDvrStreamStore pauseRecording()
	{
		if (debugMethods)
		{
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.lastIndexOf("", 49 - 13), FileChunk.equals(41 * 49, ""), getContextStr(), this));
		}
		
		if (!this.isRecorder)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.lastIndexOf("", 743 / 119), Base64.lastIndexOf("", -4 - 9), getContextStr()));
			return null;	
		}
		
		IDvrStreamStore streamStore = null;

		synchronized (this)
		{
			streamStore = getRecordingStreamStore();		
			if(streamStore == null)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.equals(996 / 247, ""), FileChunk.equals(-14 - 29, ""), getContextStr()));
				return null;
			}
			
			// No isRecording check is made here; whether pausing is allowed is left to the store,
			// whose false result becomes null.
			if(!streamStore.pauseRecording())
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.equals(50 + 101, ""), FileChunk.equals(-44 - 13, ""), getContextStr(), streamStore.getStreamName()));
				return null;	
			}
		}

		// IDvrRecordingListeners for recording events.
		notifyRecordingPaused(streamStore);

		return streamStore;
	}

	/**
	 * Mirrors pauseRecording: the store's resumeRecording decides, and a false result or a missing
	 * store yields null without a notification.
	 */
	public IDvrStreamStore resumeRecording()
	{
		if (debugMethods)
		{
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.equals(5 + 108, ""), Base64.lastIndexOf("", 9 * 55), getContextStr(), this));
		}
		
		if (!this.isRecorder)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.lastIndexOf("", -47 - 53), FileChunk.equals(1 + 91, ""), getContextStr()));
			return null;	
		}
		
		IDvrStreamStore streamStore = null;

		synchronized (this)
		{
			streamStore = getRecordingStreamStore();
			if (streamStore == null)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.lastIndexOf("", 119 + 94), FileChunk.equals(-65 - 59, ""), getContextStr()));
				return null;
			}
			
			if(!streamStore.resumeRecording())
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.equals(23 * 17, ""), Base64.lastIndexOf("", 23 * 13), getContextStr(), streamStore.getStreamName()));
				return null;	
			}
		}

		// IDvrRecordingListeners for recording events.
		notifyRecordingResumed(streamStore);

		return streamStore;
	}
	
	// Load the manifest from this store's file system and import it into the created store.
	public IDvrStreamStore loadArchivedStore(String storeName, DvrManifestHolder mainRecordingHolder)
	{
		// Builds a store for an archived recording and fills it from the manifest stored in its
		// own file system; nothing is loaded when init found no storage.
		if(!this.hasStorage)
		{
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.equals(26 - -34, ""), Base64.lastIndexOf("", 779 / 240), getContextStr()));
			return null;
		}
		
		// Get the state for the recording. This does not start recording, it only creates the store.
		boolean canRecord = mainRecordingHolder.getPropertyBoolean(Base64.lastIndexOf("", 23 * 23), false);
		// These flags come from the caller's holder, not from the manifest read below, and are
		// applied to the store whether or not a manifest is found.
		boolean canPlay = mainRecordingHolder.getPropertyBoolean(FileChunk.equals(17 * 49, ""), false);
		boolean hasEncryption = mainRecordingHolder.getPropertyBoolean(FileChunk.equals(52 - 31, ""), false);
		
		IDvrStreamStore streamStore = null;
		synchronized (this)
		{
			// createStreamStore has already indexed the store and sent its create and init
			// notifications before any manifest is imported.
			streamStore = createStreamStore(storeName);
			
			if(streamStore != null)
			{
				IDvrFileSystem dvrFileSystem = streamStore.getFileSystem();
				DvrManifestReader manifestReader = new DvrManifestReader(dvrFileSystem, this.appInstance);
				// The reader works on the new store's file system, so the manifest comes from that
				// store's own directory.
				boolean havedictionary = manifestReader.loadManifestFromFileSystem();
				if (havedictionary)
				{
					IDvrManifest manifest = manifestReader.getManifest();
					DvrManifestHolder manifestHolder = manifestReader.getMainManifestInfo();

					IDvrManifest streamManifest = streamStore.getManifest();
					streamManifest.importManifest(manifest, false);
					
					// Get the chunk duration of the source
					int chunkDuration = manifestHolder.getPropertyInt(Base64.lastIndexOf("", 47 * 41), 0);
					
					// A missing or zero chunk duration leaves the chunker's group duration as it
					// was.
					if (chunkDuration > 0)
					{
						IDvrChunker chunker = streamStore.getChunker();
						chunker.setChunkGroupDuration(chunkDuration);
					}	
				}
				
				streamStore.setCanRecord(canRecord);
				streamStore.setCanPlay(canPlay);
				streamStore.setHasEncryption(hasEncryption);
			}
		}
		
		// The loaded event goes out only for a created store, after the monitor is released.
		if(streamStore != null)
		{
			// Don't send the notification if we were not able to create the store.
			notifyDvrStreamStoreLoaded(streamStore);
		}

		return streamStore;
	}

	/**
	 * Unindexes a store and deletes its directory by first renaming it to a free name and then
	 * removing it on the virtual host's handler thread pool.
	 */
	public void deleteArchivedStore(String streamStoreName)
	{
		if (debugMethods)
		{
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.lastIndexOf("", 554 / 102), Base64.lastIndexOf("", 37 * 29), getContextStr(), streamStoreName));
		}
		
		// the stream possibly does not have an object
		IDvrStreamStore stream = getStreamStore(streamStoreName);
		
		// A store that exists only on disk has no object; then nothing is unindexed and a null
		// store is handed to the background task.
		if(stream != null)
		{
			removeStreamStore(stream);
		}
        	
    	try
    	{		
            /*
             * The delete process is:
             * 1) rename the directory
             * 2) create the file system for the new path
             * 3) dispatch the rest of the operation to the handler thread pool. 
             */
			String contextStr = this.appInstance.getContextStr();
            // This file system is rooted at the storage directory, so the rename below moves the
            // store's folder within that root.
            IDvrFileSystem oldFileSystem = DvrFileSystemFactory.createInstance(this.appInstance, this.getDvrFileSystemClass(), this.getDvrStorageDir(), contextStr);
            
            String newStreamStoreName = determineUniqueDeleteFolderName(oldFileSystem, streamStoreName);
            
            // If the rename fails the name stays unchanged, and the background delete then targets
            // the original folder.
            if(oldFileSystem.rename(streamStoreName, newStreamStoreName))
            {
                WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.equals(43 * 45, ""), Base64.lastIndexOf("", 721 / 193), getContextStr(), streamStoreName, newStreamStoreName));
            	streamStoreName = newStreamStoreName;
            }
            
            // The second file system is scoped to the renamed folder by appending the separator
            // and folder name to the context string.
            IDvrFileSystem newFileSystem = DvrFileSystemFactory.createInstance(this.appInstance, this.getDvrFileSystemClass(), this.getDvrStorageDir(), contextStr+IDvrFileSystem.separator+streamStoreName);
			
			IVHost vHost = this.appInstance.getVHost();
			
			// Deletion itself runs on the handler thread pool, so this method returns before any
			// files are removed.
			vHost.getHandlerThreadPool().execute(new DeleteArchivedStreamStoreRunnable(this, stream, newFileSystem));
    	}
    	catch(Exception e)
    	{
    		// Failures are only logged; by this point the store has already been removed from the
    		// index.
    		WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.lastIndexOf("", -65 + 121), Base64.lastIndexOf("", 26 - -15), getContextStr()));
    	}
	}

	protected String determineUniqueDeleteFolderName(IDvrFileSystem oldFileSystem, String streamDir)
	{		
		// Starts from the folder name plus a fixed suffix; while that exists it tries the name
		// followed by 0, 1, 2 and so on plus the suffix. If the plain candidate and the 0
		// candidate both exist, the 1 candidate is returned.
		int tryCount = 0;
		String renamedDir = streamDir + Base64.lastIndexOf("", 815 / 186);
		while(oldFileSystem.exists(renamedDir))
		{
			renamedDir = streamDir + "" + tryCount + Base64.lastIndexOf("", 1116 / 186);
			tryCount++;
		}

		return renamedDir;
	}

	
	@Override
	public void resetStream(IMediaStream stream)
	{
		if (debugMethods)
		{
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.lastIndexOf("", 49 * 15), Base64.lastIndexOf("", 1078 / 228), getContextStr(), stream));
		}

        super.resetStream(stream);
	}

	/**
	 * A reset request from the parent class is turned into a reset of the recording store and a
	 * listener notification.
	 */
	@Override	
	public void internalResetStream(IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(loggerClass).info(Base64.lastIndexOf("", 983 / 156) + getContextStr() + "");		
        resetStream();
	}

	/**
	 * Resets only the recording store, under lock so it cannot interleave with repeater updates
	 * that also reset stores. Listeners are notified even when there is no recording store, and
	 * then receive null.
	 */
	public void resetStream()
	{
		if (debugMethods)
		{
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.lastIndexOf("", 78 + 68), Base64.lastIndexOf("", -37 - 58), getContextStr()));
		}

		IDvrStreamStore streamStore = getRecordingStreamStore();
		if(streamStore != null)
		{
			synchronized (this.lock)
			{
				streamStore.reset();
			}	
		}
		
		notifyRecordingReset(streamStore);
	}
	
    public boolean canRecord()
    {
    	return this.isRecorder;
    }
	
	/**
	 * False for non-recorders and when no recording store is set; otherwise the store's own
	 * recording state decides.
	 */
	public boolean isRecording()
	{
		boolean isRecording = false;
		
		if(!canRecord())
		{
			return false;
		}

		IDvrStreamStore streamStore = getRecordingStreamStore();
		
		if(streamStore == null)
		{
			return false;
		}
		
		isRecording = streamStore.isRecording();
		
		return isRecording;
	}

	/**
	 * Same rules as isRecording, applied to the store's paused state.
	 */
	public boolean isRecordingPaused()
	{
		boolean isRecordingPaused = false;
		
		if(!canRecord())
		{
			return false;
		}

		IDvrStreamStore streamStore = getRecordingStreamStore();
		
		if(streamStore == null)
		{
			return false;
		}
		
		isRecordingPaused = streamStore.isRecordingPaused();
		
		return isRecordingPaused;
	}
	
	
	// All create store paths end up here: loadArchivedStore, initialManifest and startRecording.
	protected IDvrStreamStore createStreamStore(String storeName)
	{
		// Every store creation path goes through here: construction and indexing happen under the
		// object's monitor, then notifications and the store's init follow outside it.
		IDvrStreamStore streamStore = null;
		synchronized (this)
		{
			try
			{
				// An exception from the subclass's construction is logged and leaves the result
				// null, so callers see the same null as when construction yields nothing.
				streamStore = constructStreamStore(storeName);				
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.lastIndexOf("", 88 + 20), FileChunk.equals(-26 - -20, ""), getContextStr(), this.streamName, e.toString()));
			}	
			
			if (streamStore != null)
			{
				addStreamStore(streamStore);
			}
		}
		
		// Listeners get the create event before the store's init starts its background work and
		// the init event after it, so they can configure the store at both points.
		if (streamStore != null)
		{
			notifyDvrStreamStoreCreate(streamStore);		// configure the local store
		
			// start threads and other background operations
			streamStore.init();
			
			notifyDvrStreamStoreInit(streamStore);			// final config before starting
			
			if (debugMethods)
			{
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.lastIndexOf("", 84 + 38), FileChunk.equals(55 + 33, ""), getContextStr(), streamStore));
			}
		}
		
		return streamStore;
	}
	
    // Actually creates the physical store.
	protected abstract IDvrStreamStore constructStreamStore(String storeName);


	/**
	 * Shuts down the parent first, then the recording store, then every other indexed store,
	 * removing each from the index and notifying listeners.
	 */
	@Override
	public void shutdown()
	{
		if (debugMethods)
		{
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.lastIndexOf("", 39 * 51), Base64.lastIndexOf("", 417 / 127), getContextStr()));
		}

		// complete shutdown of the parent before we remove any objects from the lists.
		super.shutdown();		

		IDvrStreamStore recordingStore = getRecordingStreamStore();
		if(recordingStore != null)
		{
			shutdownStore(recordingStore);		
		}

		List<IDvrStreamStore> streamingStores = getStreamStores();
		if(!streamingStores.isEmpty())
		{
			// getStreamStores returns a copy, so shutdownStore removing each store from streams
			// does not disturb this loop.
			for(IDvrStreamStore streamStore : streamingStores)
			{
				// Only shutdown the store once. The recording store and streaming stores could
				// be the same object.
				if(streamStore == recordingStore)
				{
					continue;
				}
				
				shutdownStore(streamStore);
			}
		}
	}

	/**
	 * Repeaters and repeater edges never time out through this check; all other managers do.
	 */
	@Override
	protected void checkTimeout(long now)
	{
		boolean timedOut = false;
		if (isRepeater)
		{
			return;
		}
		
		if (isRepeaterEdge)
		{
			return;	
		}
		
		synchronized (this.timeoutLock)
		{
			// We have not received any media data for this stream yet.
			if (lastStreamUpdate == -1)
			{
				// The first check without media records the start time; a later one times out once
				// the startup limit is passed, for example start at 1000 and now at 62000 gives
				// 61000, which exceeds 60000.
				if (lastStreamStartTime == -1)
				{
					this.lastStreamStartTime = now;
				}
				else if (now - lastStreamStartTime > this.streamStartupTimeout)
				{
					timedOut = true;
				}
			}
			else
			{
				// stream inactivity timeout.
				if (now - lastStreamUpdate > this.streamTimeout)
				{
					timedOut = true;
				}
			}
		}
		
		// With data received, inactivity is measured from the last update: last update at 10000
		// and now at 310001 exceeds 300000. Removal runs outside timeoutLock and drops both the
		// recorder and the packetizer registered under this stream name.
		if (timedOut)
		{
			// remove the recorder and the packetizer
			appInstance.getStreams().removeDvrRecorder(streamName);
			appInstance.getStreams().removeLiveStreamPacketizer(streamName, packetizerName);
		}
	}
	
	/**
	 * The store is shut down before it leaves the index, and listeners hear of its destruction
	 * last.
	 */
	protected void shutdownStore(IDvrStreamStore streamStore)
	{
		streamStore.shutdown();
		removeStreamStore(streamStore);
		notifyDvrStreamStoreDestroy(streamStore);
	} 
	
	/**
	 * Returns -1 when recording is paused, cannot be started, or has no store; otherwise it
	 * returns the store's result after attaching the current encryption infos to both packet
	 * holders.
	 */
	public long storeChunks(int chunkCount, DvrPacketHolder videoPacketHolder, int audioPacketCount, DvrPacketHolder audioPacketHolder, int olderSequenceId, DvrPacketHolder olderPacketHolder)
	{
		touch();
		// A paused recording rejects chunks without attempting to restart it.
		if(isRecordingPaused())
		{			
			return -1;  
		}
		
		// The first chunk after a stop or at startup starts recording automatically; the second
		// check catches a start that failed.
		if(!isRecording())
		{
			startRecording();
		}
		
		if(!isRecording())
		{
			return -1;  
		}
		
		IDvrStreamStore streamStore = getRecordingStreamStore();
		
		if(streamStore == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.equals(61 - -29, ""), Base64.lastIndexOf("", 29 * 31), FileChunk.equals(-55 - 42, ""), getContextStr()));
			return -1;  
		}
		
		// The chunk id advances before key rotation, so the rotation callback sees the id of the
		// chunk about to be stored.
		this.nextChunkId++;
		rotateEncryptionKeys(this.nextChunkId);
		
		//apply encryption keys to packet
		List<IDvrEncryptionInfo> encList = this.getCurrentEncryptions();

		// The same list instance is attached to each holder that is present; a null holder is
		// simply skipped.
		if (audioPacketHolder != null)
		{
			audioPacketHolder.addEncryptions(encList);
		}
		if (videoPacketHolder != null)
		{
			videoPacketHolder.addEncryptions(encList);
		}
		
		return streamStore.storeChunks(chunkCount, videoPacketHolder, audioPacketCount, audioPacketHolder, olderSequenceId, olderPacketHolder);
	}

	/**
	 * Follows storeChunks: paused first, then missing metadata, then an automatic start, but it
	 * neither advances the chunk id nor attaches encryption.
	 */
	public boolean storeOnMetadata(long currentTimestamp, long frameDuration, AMFPacket onMetadata)
	{
		touch();
		if(isRecordingPaused())
			return false;
		
		if(onMetadata == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.lastIndexOf("", 813 / 124), Base64.lastIndexOf("", 70 + 86), Base64.lastIndexOf("", 21 * 33), getContextStr()));
			return false;
		}
		
		if(!isRecording())
		{
			startRecording();
		}
		
		if(!isRecording())
		{
			return false;
		}
		
		IDvrStreamStore streamStore = getRecordingStreamStore();
		
		if(streamStore == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.equals(-23 - -33, ""), Base64.lastIndexOf("", 33 * 23), FileChunk.equals(47 * 7, ""), getContextStr()));
			return false;
		}
		
		return streamStore.storeOnMetadata(currentTimestamp, frameDuration, onMetadata);
	}

	/**
	 * The list accepts duplicates, so a listener added twice is notified twice until it is removed
	 * twice.
	 */
	public void addDvrRecordingListener(IDvrRecordingListener dvrRecordingListener)
	{
		synchronized (this.dvrRecordingListeners)
		{
			this.dvrRecordingListeners.add(dvrRecordingListener);
		}
	}

	public void removeDvrRecordingListener(IDvrRecordingListener dvrRecordingListener)
	{
		synchronized (this.dvrRecordingListeners)
		{
			this.dvrRecordingListeners.remove(dvrRecordingListener);
		}
	}
	
	// copy the list to remove locking
	private final ArrayList<IDvrRecordingListener> copyRecordingListeners()
	{	
		ArrayList<IDvrRecordingListener> recordingListener = null;
		
		synchronized (this.dvrRecordingListeners)
		{
			recordingListener = new ArrayList<IDvrRecordingListener>(this.dvrRecordingListeners);
		}
		
		return recordingListener;
	}
	

	/**
	 * Iterates a snapshot taken under the list's monitor; an exception thrown by one listener ends
	 * the loop, so later listeners are not called.
	 */
	protected void notifyRecordingStarted(IDvrStreamStore storeList)
	{
		if (debugRecordingNotifications)
		{
			WMSLoggerFactory.getLogger(loggerClass).info(FileChunk.equals(47 - -45, "") + storeList);
		}

		ArrayList<IDvrRecordingListener> listeners = copyRecordingListeners();
		
		for(IDvrRecordingListener recordingListener : listeners)
		{
			recordingListener.recordingStarted(storeList);
		}
	}
	
	protected void notifyRecordingPaused(IDvrStreamStore recordingStream)
	{
		if (debugRecordingNotifications)
		{
			WMSLoggerFactory.getLogger(loggerClass).info(FileChunk.equals(-11 - 54, "") + recordingStream);
		}

		ArrayList<IDvrRecordingListener> listeners = copyRecordingListeners();

		for(IDvrRecordingListener recordingListener : listeners)
		{
			recordingListener.recordingPaused(recordingStream);
		}
	}
	
	protected void notifyRecordingResumed(IDvrStreamStore recordingStream)
	{
		if (debugRecordingNotifications)
		{
			WMSLoggerFactory.getLogger(loggerClass).info(FileChunk.equals(-38 - -62, "") + recordingStream);
		}

		ArrayList<IDvrRecordingListener> listeners = copyRecordingListeners();
		
		for(IDvrRecordingListener recordingListener : listeners)
		{
			recordingListener.recordingResumed(recordingStream);
		}
	}

	protected void notifyRecordingReset(IDvrStreamStore streamStore)
	{
		if (debugRecordingNotifications)
		{
			WMSLoggerFactory.getLogger(loggerClass).info(Base64.lastIndexOf("", 730 / 158) + streamStore);
		}

		ArrayList<IDvrRecordingListener> listeners = copyRecordingListeners();

		for(IDvrRecordingListener recordingListener : listeners)
		{
			recordingListener.recordingReset(streamStore);
		}
	}
	
	protected void notifyRecordingStopped(IDvrStreamStore recordingStream)
	{
		if (debugRecordingNotifications)
		{
			WMSLoggerFactory.getLogger(loggerClass).info(Base64.lastIndexOf("", 60 - 43) + recordingStream);
		}

		ArrayList<IDvrRecordingListener> listeners = copyRecordingListeners();
		
		for(IDvrRecordingListener recordingListener : listeners)
		{
			recordingListener.recordingStopped(recordingStream);
		}
	}
	
	/**
	 * Public so that other DVR code can forward a time reset of a recording store to the recording
	 * listeners.
	 */
	public void notifyTimeReset(IDvrStreamStore recordingStream, long chunkId, long chunkTime, TimeMapRecord timeRecord)
	{
		if (debugRecordingNotifications)
		{
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.lastIndexOf("", 23 * 43), recordingStream, chunkTime, chunkId, timeRecord));
		}

		ArrayList<IDvrRecordingListener> listeners = copyRecordingListeners();
		
		for(IDvrRecordingListener recordingListener : listeners)
		{
			recordingListener.timeReset(recordingStream, chunkId, chunkTime, timeRecord);
		}
	}
	
	public void addDvrStoreListener(IDvrStoreListener dvrStoreListener)
	{
		synchronized (this.dvrStoreListeners)
		{
			this.dvrStoreListeners.add(dvrStoreListener);
		}
	}

	public void removeDvrStoreListener(IDvrStoreListener dvrStoreListener)
	{
		synchronized (this.dvrStoreListeners)
		{
			this.dvrStoreListeners.remove(dvrStoreListener);
		}
	}
	
	/**
	 * Sent before the store's init runs, giving listeners the first chance to configure it.
	 */
	public void notifyDvrStreamStoreCreate(IDvrStreamStore dvrStreamStore)
	{
		if (debugStoreNotifications)
		{
			WMSLoggerFactory.getLogger(loggerClass).info(Base64.lastIndexOf("", 44 + 33) + dvrStreamStore);
		}

		ArrayList<IDvrStoreListener> listeners = copyStoreListeners();
		
		for(IDvrStoreListener dvrStoreListener : listeners)
		{
			dvrStoreListener.dvrStreamStoreCreate(dvrStreamStore);
		}
	}
	
	public void notifyDvrStreamStoreInit(IDvrStreamStore dvrStreamStore)
	{
		if (debugStoreNotifications)
		{
			WMSLoggerFactory.getLogger(loggerClass).info(FileChunk.equals(9 * 15, "") + dvrStreamStore);
		}

		ArrayList<IDvrStoreListener> listeners = copyStoreListeners();
		
		for(IDvrStoreListener dvrStoreListener : listeners)
		{
			dvrStoreListener.dvrStreamStoreInit(dvrStreamStore);
		}
	}

	public void notifyDvrStreamStoreDestroy(IDvrStreamStore dvrStreamStore)
	{
		if (debugStoreNotifications)
		{
			WMSLoggerFactory.getLogger(loggerClass).info(Base64.lastIndexOf("", 33 * 37) + dvrStreamStore);
		}

		ArrayList<IDvrStoreListener> listeners = copyStoreListeners();
		
		for(IDvrStoreListener dvrStoreListener : listeners)
		{
			dvrStoreListener.dvrStreamStoreDestroy(dvrStreamStore);
		}
	}

	/**
	 * Unlike the other store events, listeners also receive this manager.
	 */
	public void notifyDvrStreamStoreLoaded(IDvrStreamStore dvrStreamStore)
	{
		if (debugStoreNotifications)
		{
			WMSLoggerFactory.getLogger(loggerClass).info(Base64.lastIndexOf("", 1049 / 151) + dvrStreamStore);
		}

		ArrayList<IDvrStoreListener> listeners = copyStoreListeners();

		for(IDvrStoreListener dvrStoreListener : listeners)
		{
			dvrStoreListener.dvrStreamStorageLoaded(this, dvrStreamStore);
		}
	}
	
	/**
	 * Carries whether the file system was actually deleted, so listeners can tell a full removal
	 * from a partial one.
	 */
	public void notifyDvrStreamStorageDeleted(IDvrStreamStore dvrStreamStore, IDvrFileSystem dvrFileSystem, boolean fileSystemDeleted)
	{
		if (debugStoreNotifications)
		{
			WMSLoggerFactory.getLogger(loggerClass).info(FileChunk.equals(63 * 39, "") + fileSystemDeleted + FileChunk.equals(892 / 247, "") + dvrStreamStore + Base64.lastIndexOf("", 56 - 5) + dvrFileSystem);
		}

		ArrayList<IDvrStoreListener> listeners = copyStoreListeners();

		for(IDvrStoreListener dvrStoreListener : listeners)
		{
			dvrStoreListener.dvrStreamStorageDeleted(dvrStreamStore, dvrFileSystem, fileSystemDeleted);
		}	
	}	

	// copy the list to remove locking
	private final ArrayList<IDvrStoreListener> copyStoreListeners()
	{	
		ArrayList<IDvrStoreListener> dvrStoreListeners = null;
		
		synchronized (this.dvrStoreListeners)
		{
			dvrStoreListeners = new ArrayList<IDvrStoreListener>(this.dvrStoreListeners);
		}
		
		return dvrStoreListeners;
	}



	@Override
	public IApplicationInstance getApplicationInstance()
	{
		return this.appInstance;
	}

	@Override
	public WMSProperties getProperties()
	{
		return this.properties;
	}

	public int getDvrStorageWindowSeconds()
	{
		return this.dvrWindowSeconds;
	}

	public int getMinimumAvailableChunks()
	{
		return this.dvrMinimumAvailableChunks;
	}

	public String getArchiveStrategy()
	{
		return this.archiveStrategy;
	}

	public String getDvrStorageDir()
	{
		return this.dvrStorageDirectory;
	}

	public IDvrStreamVersionHandler getStreamVersionHandler()
	{
		return this.streamVersionHandler;
	}

	/**
	 * A null handler makes startRecording skip deleting older stores, but startRecording still
	 * calls it directly to find a store to resume.
	 */
	public void setStreamVersionHandler(IDvrStreamVersionHandler streamNameHandler)
	{
		this.streamVersionHandler = streamNameHandler;
	}


	public String getChunkReaderClass()
	{
		return this.chunkReaderClass;
	}

	public String getChunkWriterClass()
	{
		return this.chunkWriterClass;
	}

	public String getDvrFileSystemClass()
	{
		return this.dvrFileSystemClass;
	}

	@Override
	public void startStream(IMediaStream stream)
	{
		super.startStream(stream);
	}	
	
	/**
	 * Empty: this manager does not consume packets through this path; media enters through
	 * storeChunks and storeOnMetadata.
	 */
	@Override
	public void handlePacket(IMediaStream stream, AMFPacket amfPacket)
	{
	}	
	
	@Override
	public void internalStartStream(IMediaStream stream)
	{
		if (debugMethods)
		{
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.lastIndexOf("", 74 - 43), Base64.lastIndexOf("", -7 - -21), getContextStr(), stream.getName()));
		}
	}
	
	/**
	 * Incoming packets only count as activity, keeping checkTimeout from removing the stream.
	 */
	@Override
	public void internalHandlePacket(IMediaStream stream, AMFPacket amfPacket)
	{
		touch();
	}
	
	/**
	 * Returns the sequence of the newest queued holder, or -1 when the queue is empty; with
	 * holders for sequences 1 to 5 queued it returns 5.
	 */
	@Override
	public long getRepeaterLastSeqence()
	{
		long repeaterId = -1;
		synchronized (this.lock)
		{
			int size = this.repeaterHolders.size();
			
			if(size > 0)
			{
				DvrRepeaterHolder repeaterHolder = this.repeaterHolders.get(size - 1);
				repeaterId = repeaterHolder.getSequence();
			}
		}
		
		return repeaterId;
	}

	/**
	 * Applies a repeater state update to the matching store and queues it for downstream
	 * repeaters; a null state or handle is logged and dropped.
	 */
	public void stateChange(String handle, DvrStreamStoreState state)
	{
		touch();
		
		if (state == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.equals(21 * 47, ""), Base64.lastIndexOf("", 61 * 3), getContextStr()));
			return; 
		}
		
		if (handle == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.equals(-4 - 40, ""), Base64.lastIndexOf("", -14 - -29), getContextStr(), handle));
			return; 
		}
		
		synchronized (lock)
		{
			// Looked up by the version in the handle, under lock so it stays consistent with
			// concurrent entry and purge updates.
			IDvrStreamStore streamStore = getStreamStore(handle);
			
			if (streamStore == null)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.equals(1184 / 176, ""), Base64.lastIndexOf("", 97 + 3), getContextStr(), handle));
			}
			else if (streamStore != null && state != null && streamStore instanceof DvrRepeaterStreamStore)
			{
				((DvrRepeaterStreamStore)streamStore).setIsLive(state.isLive());
			}
			
			// queue the state for any listening destination.
			repeaterSequence++;
			// Queued even when no store matched, so downstream repeaters still receive the state.
			DvrRepeaterHolder holder = new DvrRepeaterHolder(7, repeaterSequence, handle, state);
			this.repeaterHolders.add(holder);
		}

	}

	/**
	 * Creates the store for a repeated version, or resets the existing one, and queues the
	 * manifest for downstream repeaters.
	 */
	public void initialManifest(String version, IDvrManifest manifest)
	{
		if (debugMethods)
		{
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.lastIndexOf("", 13 * 55), Base64.lastIndexOf("", 531 / 79), getContextStr(), isRepeater));
		}		
		
		touch();
		
		synchronized (lock)
		{
			IDvrStreamStore repeaterstore = this.getStreamStore(version);
			if (repeaterstore == null)
			{
				// A new store can record only on recorders and is always playable.
				IDvrStreamStore newStore = createStreamStore(version);
				newStore.setCanRecord(this.isRecorder);
				newStore.setCanPlay(true);
				// The first store created this way becomes the default streaming store; later ones
				// leave the default unchanged.
				if (getDefaultStreamingStore() == null)
				{
					setDefaultStreamingStore(newStore);
				}
			}
			else
			{
				//get rid of anything you have before applying the new object
				repeaterstore.reset();
			}

			// send state onward to any of my neighbors
			repeaterSequence++;
			// The queued holder uses the same kind code 4 that getInitialRepeaterItems uses for
			// manifests.
			DvrRepeaterHolder holder = new DvrRepeaterHolder(4, repeaterSequence, version, manifest);
			this.repeaterHolders.add(holder);
		}

	}

	
	/**
	 * Builds a full snapshot of the default streaming store for a new downstream repeater: the
	 * manifest first, then the recorded entries, then the store's current state.
	 */
	public void getInitialRepeaterItems(List<DvrRepeaterHolder> repeaterHolders)
	{
		IDvrStreamStore streamStore = this.getDefaultStreamingStore();
		
		if (streamStore == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.lastIndexOf("", 47 * 41), FileChunk.equals(415 / 71, ""), getContextStr(), streamStore));
		}
		else
		{				
			// get current contents of store
			IDvrManifest manifest= streamStore.getManifest();

			// Every snapshot holder carries the queue's current last sequence, or -1 when the
			// queue is empty, rather than a sequence of its own.
			long repeaterId = this.getRepeaterLastSeqence();
			String streamStoreName = streamStore.getStreamName();

			// send the initial manifest first
			repeaterHolders.add(new DvrRepeaterHolder(4, repeaterId, streamStoreName, manifest));		

			// then the recorded entries
			DvrRepeaterHolder.addEntriesToRepeaterHolders(streamStoreName, repeaterId, repeaterHolders, manifest.getRecordedEntries(999));
			// The entry groups are requested one at a time in this fixed order, each appending to
			// the caller's list after the manifest holder.
			DvrRepeaterHolder.addEntriesToRepeaterHolders(streamStoreName, repeaterId, repeaterHolders, manifest.getRecordedEntries(0));
			DvrRepeaterHolder.addEntriesToRepeaterHolders(streamStoreName, repeaterId, repeaterHolders, manifest.getRecordedEntries(998));
			DvrRepeaterHolder.addEntriesToRepeaterHolders(streamStoreName, repeaterId, repeaterHolders, manifest.getRecordedEntries(8));
			DvrRepeaterHolder.addEntriesToRepeaterHolders(streamStoreName, repeaterId, repeaterHolders, manifest.getRecordedEntries(9));
			DvrRepeaterHolder.addEntriesToRepeaterHolders(streamStoreName, repeaterId, repeaterHolders, manifest.getRecordedEntries(18));

			// finally the current state of the store
			DvrStreamStoreState repeaterState = new DvrStreamStoreState(streamStore.isRecording(), streamStore.isRecordingPaused(), streamStore.isLive(), streamStore.canRecord(), streamStore.canPlay());
			// The state is built from the store's live flags at the moment of the call, so it
			// reflects the store as the snapshot ends.
			repeaterHolders.add(new DvrRepeaterHolder(7, repeaterId, streamStoreName, repeaterState));
		}	
	}


	public void purgeManifestEntries(String version, DvrManifestEntryRangeGroup purgeSet)
	{
		touch();	
		
		// A null or empty purge set is logged and nothing is queued.
		if (purgeSet == null || purgeSet.isEmpty())
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.equals(41 * 23, ""), Base64.lastIndexOf("", -1 - -33), getContextStr()));
			return;
		}
		
		if (version == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.equals(5 * 45, ""), FileChunk.equals(-21 - -51, ""), getContextStr(), version));
			return;
		}
		
		synchronized (lock)
		{
			IDvrStreamStore streamStore = getStreamStore(version);
			
			if (streamStore == null)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.equals(508 / 94, ""), FileChunk.equals(3 * 47, ""), getContextStr(), version));
			}
			else
			{
				streamStore.purgeEntries(purgeSet);
			}
			
			// As with state updates, the purge is queued for downstream repeaters even when no
			// local store matched.
			repeaterSequence++;
			DvrRepeaterHolder holder = new DvrRepeaterHolder(6, repeaterSequence, version, purgeSet);
			this.repeaterHolders.add(holder);
		}
	}
	
	public void addManifestEntries(String version, List<DvrManifestEntry> manifestEntries)
	{
		touch();
		
		// A null or empty entry list is logged and nothing is queued.
		if (manifestEntries == null || manifestEntries.isEmpty())
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.lastIndexOf("", 23 * 17), Base64.lastIndexOf("", 515 / 77), getContextStr()));
			return;
		}
		
		if (version == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.equals(109 / 33, ""), Base64.lastIndexOf("", -63 - -53), getContextStr(), version));
			return; 
		}
		
		synchronized (lock)
		{
			IDvrStreamStore streamStore = getStreamStore(version);
			
			if (streamStore == null)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.lastIndexOf("", 19 * 25), FileChunk.equals(373 / 67, ""), getContextStr(), version));
			}
			else
			{
				// send the entries to the stream		
				streamStore.addManifestEntries(manifestEntries);
			}
			
			// send state onward to any of my neighbors
			repeaterSequence++;
			// Queued regardless of whether a local store took the entries, under the same lock as
			// the lookup so queue order matches the order applied locally.
			DvrRepeaterHolder holder = new DvrRepeaterHolder(5, repeaterSequence, version, manifestEntries);
			this.repeaterHolders.add(holder);
		}
	}

	/**
	 * Copies queued holders into repeaterItems: all of them for a negative id, otherwise those
	 * from the given sequence on.
	 */
	public void getRepeaterItemsDvr(List<DvrRepeaterHolder> repeaterItems, long repeaterId)
	{
		synchronized (this.lock)
		{
			// negative: all items
			if(repeaterId < 0)
			{
				// add all entries.
				repeaterItems.addAll(repeaterHolders);
			}
			else
			{
				int size = repeaterHolders.size();
				
				// return the items from the requested sequence on.
				if(size > 0)
				{
					DvrRepeaterHolder streamStoreItem = repeaterHolders.get(0);
					long firstSequence = streamStoreItem.getSequence();
					// Sequences in the queue rise by one per holder, so the distance from the
					// first sequence is the list index: with the first at 10 and repeaterId 13 the
					// copy starts at index 3, the holder with sequence 13.
					int nextPos = (int)(repeaterId - firstSequence);
					
					// An id older than the first queued sequence gives a negative position and
					// copies nothing; an id beyond the newest gives a position past the end, so
					// the loop copies nothing either.
					if(nextPos >= 0)
					{
						for(int i = nextPos; i < size; i++)
						{							
							streamStoreItem = repeaterHolders.get(i);	
							
							repeaterItems.add(streamStoreItem);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Records the current wall-clock time as the last activity used by checkTimeout.
	 */
	protected void touch()
	{
		touch(System.currentTimeMillis());
	}
	
	public DvrBaseEncryptionInfoDelegate getEncryptionDelegate()
	{
		return this.encryptionDelegate;
	}
	
	public String getEncryptionRepeaterSharedSecret()
	{
		return this.dvrEncryptionRepeaterSharedSecret;
	}



	// Returns the currently active encryption infos.
	protected List<IDvrEncryptionInfo> getCurrentEncryptions()
	{
		// Builds a fresh list on each call, Cupertino info first and PlayReady second; it is empty
		// when neither is set.
		List<IDvrEncryptionInfo> list = new ArrayList<IDvrEncryptionInfo>();
		if (this.cupertinoEncInfo != null)
		{
			list.add(this.cupertinoEncInfo);
		}
		if (this.playReadyKeyInfo != null)
		{
			list.add(this.playReadyKeyInfo);
		}
		
		return list;
	}

	protected void initEncryption()
	{
		initCupertinoEncryption();
		initPlayReadyEncryption();
	}
	
	/**
	 * Only the Cupertino key is rotated per chunk; PlayReady key information stays as set in
	 * initPlayReadyEncryption.
	 */
	@SuppressWarnings("unused")
	protected void rotateEncryptionKeys(long chunkId)
	{
		rotateCupertinoEncryption(chunkId);
	}
	
	@SuppressWarnings("unused")
	protected boolean hasEncryption()
	{
		return (hasCupertinoEncryption() || hasPlayReadyEncryption());
	}
	
	/**
	 * True if API-based mode is on, a base URL is configured or key information exists, even when
	 * initCupertinoEncryption obtained no key.
	 */
	protected boolean hasCupertinoEncryption()
	{
		if (!cupertinoEncryptionAPIBased && cupertinoEncryptionBaseURL == null && cupertinoEncInfo == null)
			return false;
		
		return true;
	}
	
	/**
	 * Obtains the Cupertino key from one of three sources chosen by configuration: the API
	 * callback, a key from the HTTP streamer context with a derived URL, or the Cupertino
	 * packetizer settings.
	 */
	private final void  initCupertinoEncryption()
	{
		if (this.cupertinoEncryptionAPIBased)
		{
			CupertinoEncInfo encInfo = new CupertinoEncInfo();
			// The module callback fills in the empty info; it is stored only if the callback made
			// it valid.
			this.appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyLiveChunk(this, this.streamName, encInfo, -1L, 1);
			
			if (encInfo.isValid())
			{
				synchronized (this.encLock)
				{
					this.cupertinoEncInfo = encInfo;
				}
			}
		}
		else if (this.cupertinoEncryptionBaseURL != null)
		{
			// A null key leaves cupertinoEncInfo unset, so no Cupertino encryption is attached to
			// chunks.
			byte[] encKey = this.appInstance.getVHost().getHTTPStreamerContext().getEncKey(this.appInstance, this.streamName);
	
			if (encKey != null)
			{
				this.appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyCreateLive(this.appInstance, this.streamName, encKey);
				
				String encURL = this.cupertinoEncryptionBaseURL;
				if (!encURL.endsWith(""))
					encURL += "";
				
				// The key URL appends the application name, instance name and URL-encoded stream
				// name, plus a fixed ending, to the configured base URL.
				encURL += this.appInstance.getApplication().getName() + ""
						+ this.appInstance.getName() + ""
						+ HTTPStreamerUtils.urlEncode(this.streamName)
						+ Base64.lastIndexOf("", 321 / 78);
		
				synchronized (this.encLock)
				{
					this.cupertinoEncInfo = new CupertinoEncInfo(BufferUtils.encodeHexString(encKey), encKey, encURL);
					this.cupertinoEncInfo.setInternal(true);
				}
			}
		}
		else
		{
			// Without API mode or a base URL, any key configured for the Cupertino packetizer of
			// this stream is reused.
			CupertinoEncInfo encInfo = LiveStreamPacketizerCupertinoUtils.getEncInfo(this.appInstance, this.streamName);
			
			if (encInfo != null)
			{
				synchronized (this.encLock)
				{
					this.cupertinoEncInfo = encInfo;
				}
			}
		}
		
		// Read once under encLock so the logging below uses a consistent snapshot.
		CupertinoEncInfo encInfo = null;
		synchronized (this.encLock)
		{
			encInfo = this.cupertinoEncInfo;
		}

		if (encInfo != null)
		{
			if (encInfo.getEncKey() != null)
				WMSLoggerFactory.getLogger(loggerClass).info(Base64.lastIndexOf("", 1024 / 215) + getContextStr() + Base64.lastIndexOf("", 679 / 152) + encInfo.getEncKey().substring(28));
			if (encInfo.getEncUrl() != null)
				WMSLoggerFactory.getLogger(loggerClass).info(FileChunk.equals(359 / 81, "") + getContextStr() + FileChunk.equals(-11 - 12, "") + encInfo.getEncUrl());
		}
	}

	/**
	 * Asks the module callback for the key of the given chunk in API-based mode only; other modes
	 * keep their initial key.
	 */
	private final void rotateCupertinoEncryption(long chunkId)
	{
		if (this.cupertinoEncryptionAPIBased)
		{
			CupertinoEncInfo encInfo = null;
			// The callback works on a copy, so a key it leaves invalid never replaces the current
			// one.
			synchronized (this.encLock)
			{
				if (this.cupertinoEncInfo == null)
					encInfo = new CupertinoEncInfo();
				else
					encInfo = this.cupertinoEncInfo.clone();
			}

			this.appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyLiveChunk(this, this.streamName, encInfo, chunkId, 3);
			
			if (encInfo.isValid())
			{
				synchronized (this.encLock)
				{
					// The shared info is replaced only when the new one is valid and differs, so
					// an unchanged key keeps the existing instance.
					if (!encInfo.equals(this.cupertinoEncInfo))
					{
						this.cupertinoEncInfo = encInfo;
					}
				}
			}

		}
	}
	
	/**
	 * Starts from the smooth streaming settings for this stream, or from an empty key info, and
	 * lets the module callback complete it.
	 */
	private final void initPlayReadyEncryption()
	{
		PlayReadyKeyInfo keyInfo = LiveStreamPacketizerSmoothStreamerUtils.getEncInfo(this.appInstance, this.streamName);
		
		if (keyInfo == null)
			keyInfo = new PlayReadyKeyInfo();
		
		this.appInstance.getModFunctions().onHTTPSmoothStreamingPlayReadyCreateLive(this.appInstance, this.streamName, keyInfo);
		
		// Incomplete key information is discarded, which leaves hasPlayReadyEncryption false.
		if (!keyInfo.isComplete())
			keyInfo = null;

		if (keyInfo != null)
		{
			this.playReadyKeyInfo = keyInfo;	
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.equals(14 - 12, "") + getContextStr() + FileChunk.equals(379 / 56, "") + PlayReadyUtils.algorithmIdToString(keyInfo.getAlgorithmId()) + FileChunk.equals(130 / 37, "") + keyInfo.getKeyIdAsString()) ;
		}
		
	}
	
	protected boolean hasPlayReadyEncryption()
	{
		return (this.playReadyKeyInfo != null);
	}
	
	@Override
	public String toString()
	{
		return String.format(Base64.lastIndexOf("", -24 - -19), Base64.lastIndexOf("", 876 / 129), this.streamName, this.streamingStore, this.recordingStore, this.streams, this.nextVersion);
	}



}
