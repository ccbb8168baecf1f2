/*
 * Builds DVR test fixtures: a temp storage folder, test-double vhost and application instance that
 * answer the calls the DVR code makes, and a stereo 44.1 kHz AAC codec description. manager()
 * starts a DVR stream manager on that instance, recordingStore() gives it one store that both
 * records and plays, and writeChunks() pushes AAC packets through a packet writer into the
 * manager. The constructor adds to the answer maps after the doubles are built from them, for
 * answers that need the double itself. The expected call order is constructor, manager,
 * recordingStore, then writeChunks.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.impl.DvrLiveStreamManager;
import com.lanteza.wms.dvr.impl.DvrDefaultChunkMemoryCache;
import com.lanteza.wms.dvr.impl.DvrManifestPersister;
import com.lanteza.wms.dvr.impl.DvrMemoryCacheFactory;
import com.lanteza.wms.dvr.impl.DvrPacketWriter;
import com.lanteza.wms.dvr.impl.DvrPurgeController;
import com.lanteza.wms.dvr.impl.DvrPurgeControllerFactory;
import com.lanteza.wms.dvr.io.DvrLocalFileSystem;
import com.lanteza.wms.dvr.io.DvrManifestWriterFactory;
import com.lanteza.wms.dvr.io.manifest.DvrManifestHolder;
import com.lanteza.wms.dvr.model.DvrStoreItem;
import com.lanteza.wms.dvr.model.DvrStoreList;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.mediareader.MediaTestDoubles;
import com.lanteza.wms.module.ModuleFunctions;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.util.IdleWorkersUtil;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.ThreadPool;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

/**
 * An application instance and vhost with one DVR store definition and a "dvr" packetizer whose
 * storage folder is a temp folder, and a 4-packet AAC audio chunk source.
 */
public class DvrTestSetup
{
	public File storage;
	public DvrApplicationContext dvrContext;
	public LiveStreamPacketizerList packetizers = new LiveStreamPacketizerList();
	/**
	 * Public and mutable so tests can add or replace answers; the constructor itself adds
	 * getHandlerThreadPool here after the vhost double exists.
	 */
	public Map<String, Object> vhostAnswers;
	public Map<String, Object> appAnswers;
	public IVHost vhost;
	public IApplicationInstance appInstance;
	public ThreadPool pool;
	public MediaCodecInfoAudio aacInfo = new MediaCodecInfoAudio();

	public DvrTestSetup(int windowSeconds) throws Exception
	{
		storage = Files.createTempDirectory("dvr").toFile();
		// deleteOnExit only removes a directory that is empty at exit, so the folder stays if
		// recordings are left in it.
		storage.deleteOnExit();
		// The packetizer name "dvr" is the same name the application answers for
		// getDvrRecorderList and that manager() passes to init.
		packetizers.getLiveStreamPacketizerDefs().put("dvr", new LiveStreamPacketizerItem("dvr", FileSystemDvrManager.class.getName()));
		DvrStoreList stores = new DvrStoreList();
		stores.getDvrStoreDefs().put("dvrstore", new DvrStoreItem("dvrstore"));
		vhostAnswers = MediaTestDoubles.answers("getDvrStoreList", stores, "getLiveStreamPacketizerList", packetizers,
				"getIdleWorkers", new IdleWorkersUtil(), "getName", "vhost", "getHomePath", storage.getPath());
		vhost = MediaTestDoubles.of(IVHost.class, vhostAnswers);
		// The pool needs the vhost double, so it is made after it and only then put in the vhost's
		// answers.
		pool = new ThreadPool(vhost, "dvr");
		pool.init(1);
		vhostAnswers.put("getHandlerThreadPool", pool);

		dvrContext = new DvrApplicationContext(null);
		dvrContext.setStorageDir(storage.getPath());
		dvrContext.setStoreName("dvrstore");
		// The window length comes from the constructor argument, in seconds.
		dvrContext.setWindowDuration(windowSeconds);
		IApplication application = MediaTestDoubles.of(IApplication.class, MediaTestDoubles.answers("getName", "live"));
		appAnswers = MediaTestDoubles.answers("getVHost", vhost, "getApplication", application, "getName", "_definst_",
				"getContextStr", "live/_definst_", "getDvrApplicationContext", dvrContext, "getDvrProperties", new WMSProperties(),
				"getLiveStreamPacketizerProperties", new WMSProperties(), "getDvrRecorderList", "dvr", "getModFunctions", new ModuleFunctions(),
				"getStreamKeyPath", storage.getPath());
		appInstance = MediaTestDoubles.of(IApplicationInstance.class, appAnswers);
		// MediaStreamMap takes the application instance, so getStreams can only be answered once
		// appInstance exists.
		appAnswers.put("getStreams", new MediaStreamMap(appInstance));

		// Codec id 10 is the FLV sound format number for AAC.
		aacInfo.setCodecId(10);
		aacInfo.setAudioSampleFrequency(44100);
		aacInfo.setAudioChannels(2);
		aacInfo.setCodecConfig(new byte[]{0x12, 0x10});
	}

	/**
	 * The DVR packetizer as a vhost's settings name it. The settings that name the file system class
	 * have hidden keys, so this one gives the local disk file system by its class name.
	 */
	public static class FileSystemDvrManager extends DvrLiveStreamManager
	{
		@Override
		protected void initProperties()
		{
			// The parent sets its properties first; assigning afterwards replaces whatever file
			// system class it chose.
			super.initProperties();
			this.dvrFileSystemClass = DvrLocalFileSystem.class.getName();
		}
	}

	public FileSystemDvrManager manager(String streamName)
	{
		FileSystemDvrManager manager = new FileSystemDvrManager();
		manager.init(streamName, "dvr", appInstance, packetizers.getLiveStreamPacketizerDef("dvr"));
		return manager;
	}

	/**
	 * A recording store of the manager under a versioned name, loaded the way archived versions are,
	 * with the purge controller, manifest persister and chunk cache that the store's hidden-key settings
	 * would name, and a packet converter that gets past the chunk header's hidden atom names.
	 */
	public DvrStreamStoreBase recordingStore(FileSystemDvrManager manager, String storeName)
	{
		// The empty manifest holder means the store starts with no recorded chunks; the cast
		// assumes the manager's store type extends DvrStreamStoreBase.
		DvrStreamStoreBase store = (DvrStreamStoreBase)manager.loadArchivedStore(storeName, new DvrManifestHolder());
		store.purgeController = DvrPurgeControllerFactory.createInstance(store, DvrPurgeController.class.getName());
		store.manifestWriter = DvrManifestWriterFactory.createInstance(appInstance, DvrManifestPersister.class.getName(), store.getFileSystem(), store);
		store.chunkCache = DvrMemoryCacheFactory.createInstance(store, DvrDefaultChunkMemoryCache.class.getName());
		store.packetConverter = new HeaderlessPacketConverter();
		store.setCanRecord(true);
		store.setCanPlay(true);
		// The manager is pointed at the store for both recording and default playback before
		// recording starts.
		manager.setRecordingStreamStore(store);
		manager.setDefaultStreamingStore(store);
		store.startRecording();
		return store;
	}

	/**
	 * The chunks that DvrPacketConverter would build, less the atom header whose names are hidden text:
	 * the packets' data, one after another.
	 */
	public static class HeaderlessPacketConverter implements IDvrPacketConverter
	{
		public DvrChunk createDvrAudioChunk(long dvrStart, int seqnum, int duration, DvrPacketHolder holder)
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			// A group holder contributes each inner holder's packet in order, a single holder only
			// its own; four 6-byte packets in one group give 24 bytes.
			for (DvrPacketHolder packet : holder.isGroup() ? holder.getHolders() : List.of(holder))
				bytes.write(packet.getPacket().getData(), 0, packet.getPacket().getSize());
			DvrChunk chunk = new DvrChunk();
			chunk.setDvrStart(dvrStart);
			chunk.setDuration(duration);
			// Timing fields are copied from the holder passed in, so for a group they are the
			// group holder's own values.
			chunk.setPacketStart(holder.getPacketTimecode());
			chunk.setPacketStart90(holder.getPacketTimecode90());
			chunk.setUtcStart(holder.getUtcTimecode());
			chunk.setMediaInfoAudio((MediaCodecInfoAudio)holder.getCodecInfo());
			chunk.setBytes(bytes.toByteArray());
			return chunk;
		}

		public DvrChunk createDvrVideoChunk(long dvrStart, int seqnum, int duration, DvrPacketHolder holder)
		{
			// Only audio chunks are built here; the video, data and metadata builders return null.
			return null;
		}

		public DvrChunk createDvrDataChunk(long dvrStart, int seqnum, int duration, DvrPacketHolder holder)
		{
			return null;
		}

		public DvrChunk createDvrOnMetadataChunk(long dvrStart, long packetStart, AMFPacket packet)
		{
			return null;
		}
	}

	public static AMFPacket aacPacket(long timecode)
	{
		byte[] data = {(byte)0xaf, 0x01, 0x21, 0x10, 0x04, 0x60};
		// The packet type 8 matches the type that writeChunks gives each DvrPacketHolder.
		AMFPacket packet = new AMFPacket(8, 1, data.length);
		packet.addData(data, 0, data.length);
		packet.setAbsTimecode(timecode);
		return packet;
	}

	/**
	 * Writes chunks of 2000 ms, each of four AAC packets 500 ms apart, starting at startTime.
	 */
	public void writeChunks(IDvrStreamManager manager, long startTime, int count)
	{
		DvrPacketWriter writer = new DvrPacketWriter(manager, true, false, false);
		writer.setCodecInfoAudio(aacInfo);
		for (int c = 0; c < count; c++)
		{
			// Chunks follow each other with no gap: with startTime 0, chunk c=2 starts at 4000 ms.
			long chunkStart = startTime + c * 2000L;
			// The UTC start is the media time offset by 1,000,000 ms, the same offset used for
			// each packet below.
			writer.startChunk(1, -1, 10, chunkStart, 1000000L + chunkStart);
			for (int i = 0; i < 4; i++)
			{
				long timecode = chunkStart + i * 500L;
				// The last argument is the timecode on a 90 kHz clock: 4500 ms becomes 405000.
				DvrPacketHolder holder = new DvrPacketHolder(aacPacket(timecode), 8, 10, false, timecode, timecode * 90L);
				holder.setCodecInfo(aacInfo);
				holder.setUtcTimecode(1000000L + timecode);
				writer.addToChunk(holder);
			}
			// The chunk ends 2000 ms after its start, not at the last packet at +1500 ms, so the
			// next chunk's start follows directly.
			writer.endChunk(chunkStart + 2000L, chunkStart + 2000L);
		}
	}
}
