package com.lanteza.wms.dvr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lanteza.wms.dvr.impl.DvrPacketConverter;
import com.lanteza.wms.dvr.impl.DvrRecordingsLoaderFactory;
import com.lanteza.wms.dvr.io.manifest.DvrManifestHolder;
import com.lanteza.wms.dvr.mbr.DvrChunkSpan;
import com.lanteza.wms.dvr.mbr.DvrChunkSpans;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignmentResolver;
import com.lanteza.wms.dvr.mbr.DvrMbrPlaylistAlignment;
import com.lanteza.wms.dvr.mbr.DvrMbrShiftedEntry;
import com.lanteza.wms.dvr.mbr.DvrPlaylistAlignmentEntry;
import com.lanteza.wms.httpstreamer.cupertinostreaming.dvr.DvrPlayerAdapterCupertino;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livedvr.DvrRecorderItem;
import com.lanteza.wms.stream.livedvr.DvrRecorderList;
import com.lanteza.wms.stream.livedvr.LiveStreamDvrRecorder;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/**
 * A live stream's chunks recorded by the DVR stream manager into a store on disk, purged by the
 * DVR window, read back as a range by a player adapter, the store loaded again and deleted.
 */
public class DvrRecordingTest
{
	private DvrTestSetup setup;

	@After
	public void tearDown()
	{
		if (setup != null)
			setup.pool.terminate();
	}

	private static List<Integer> indexes(List<DvrManifestEntry> entries)
	{
		List<Integer> list = new ArrayList<Integer>();
		for (DvrManifestEntry entry : entries)
			list.add(entry.getIndex());
		return list;
	}

	@Test
	public void recordedStoreIsPurgedByTheWindowReadBackAsARangeLoadedAndDeleted() throws Exception
	{
		setup = new DvrTestSetup(1);
		DvrTestSetup.FileSystemDvrManager manager = setup.manager("cam");
		File appFolder = new File(setup.storage, "live/_definst_");
		assertTrue(appFolder.isDirectory());

		DvrStreamStoreBase store = setup.recordingStore(manager, "cam.0");
		assertTrue(new File(appFolder, "cam.0").isDirectory());
		setup.writeChunks(manager, 0, 3);

		IDvrManifest manifest = store.getManifest();
		// the third chunk moves the DVR time to 4000: with a 1 s window the chunk that ends at 2000 is purged
		List<DvrManifestEntry> audio = manifest.getRecordedEntries(8);
		assertEquals(List.of(1, 2), indexes(audio));
		assertEquals(2000, audio.get(0).getStartTimecode());
		assertEquals(4000, audio.get(0).getStopTimecode());
		assertEquals(6000, audio.get(1).getStopTimecode());
		assertEquals(3000, store.getPurgeController().getLastPurgeTime());
		// an audio chunk that comes while the recording is paused is not stored
		store.pauseRecording();
		assertEquals(-1, store.storeChunks(0, null, 2000, new DvrPacketHolder(DvrTestSetup.aacPacket(6000), 8, 10, false, 6000, 0), 0, null));
		store.resumeRecording();
		List<TimeMapRecord> timeMap = manifest.getTimeMap().getTimeMap();
		assertEquals(1, timeMap.size());
		assertEquals(0, timeMap.get(0).dvrTime);
		assertNotNull(manifest.getCodecEntryForTime(5000));
		// the names of chunk files, their group folders and manifest files are hidden formats (a chunk's
		// path is the store's folder itself, which stays), and the writer classes are named by hidden-key
		// settings: nothing is written into the store's folder
		assertEquals(0, new File(appFolder, "cam.0").list().length);

		DvrPlayerAdapterCupertino adapter = new DvrPlayerAdapterCupertino();
		DvrPlaylistRequest request = new DvrPlaylistRequest();
		request.setPlaylistStart(3000);
		request.setPlaylistEnd(5000);
		assertTrue(adapter.isPlaylistReady(store, request));
		assertEquals(List.of(2), indexes(adapter.getEntries(8, store, request, false)));
		// media segments widen the range to the chunks that hold its ends
		assertEquals(List.of(1, 2), indexes(adapter.getEntries(8, store, request, true)));
		// a start before the window (DVR time 4000 less 1 s) moves to the chunk start nearest the window's start
		assertEquals(4000, adapter.determineDvrStartTime(8, 0, store));

		// a second manager of the stream loads the store's version again
		DvrTestSetup.FileSystemDvrManager reloaded = setup.manager("cam");
		IDvrStreamStore loaded = reloaded.loadArchivedStore("cam.0", new DvrManifestHolder());
		assertEquals(loaded, reloaded.getStreamStore("cam.0"));

		manager.deleteArchivedStore("cam.0");
		for (int i = 0; i < 100 && appFolder.list().length > 0; i++)
			Thread.sleep(20);
		assertEquals(0, appFolder.list().length);
		assertTrue(manager.getStreamStores().isEmpty());
	}

	@Test
	public void packetTimeRangesMapThroughTheTimeMapAfterADiscontinuity() throws Exception
	{
		setup = new DvrTestSetup(0);
		DvrTestSetup.FileSystemDvrManager manager = setup.manager("cam");
		DvrStreamStoreBase store = setup.recordingStore(manager, "cam.0");
		List<TimeMapRecord> resets = new ArrayList<TimeMapRecord>();
		manager.addDvrRecordingListener((IDvrRecordingListener)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{IDvrRecordingListener.class},
				(proxy, method, args) -> {
					if (method.getName().equals("timeReset"))
						resets.add((TimeMapRecord)args[3]);
					return null;
				}));
		setup.writeChunks(manager, 0, 2);
		// the packets jump from 4000 to 10000: the DVR time line goes on at 4000 under a new mapping
		setup.writeChunks(manager, 10000, 1);
		// listeners hear of the first mapping and of the new one
		assertEquals(2, resets.size());
		assertEquals(10000, resets.get(1).packetTimecode);

		List<TimeMapRecord> timeMap = store.getManifest().getTimeMap().getTimeMap();
		assertEquals(2, timeMap.size());
		assertEquals(4000, timeMap.get(1).dvrTime);
		assertEquals(10000, timeMap.get(1).packetTimecode);
		List<DvrManifestEntry> audio = store.getManifest().getRecordedEntries(8);
		assertEquals(4000, audio.get(2).getStartTimecode());
		assertEquals(10000, audio.get(2).getPacketStartTime());

		DvrPlaylistRequest request = new DvrPlaylistRequest(IDvrConstants.DvrTimeScale.PACKET_TIME);
		request.setPlaylistStart(10000);
		request.setPlaylistEnd(12000);
		assertEquals(List.of(2), indexes(new DvrPlayerAdapterCupertino().getEntries(8, store, request, false)));
		request.setPlaylistStart(2000);
		request.setPlaylistEnd(4000);
		assertEquals(List.of(1), indexes(new DvrPlayerAdapterCupertino().getEntries(8, store, request, false)));

		// an alignment whose last item is a span of this store takes the store's entries to the last one
		DvrPlaylistAlignmentEntry alignment = new DvrPlaylistAlignmentEntry(null, store, 0);
		alignment.addSpan(0, 0, 0, 0);
		List<DvrMbrShiftedEntry> shifted = new DvrPlayerAdapterCupertino().dvrEntriesToShiftedEntries(store, store.getManifest().getRecordedEntries(8), null, alignment);
		assertEquals(3, shifted.size());
		assertEquals(2, shifted.get(2).entry.getIndex());
	}

	@Test
	public void liveQueriesOfAShortenedManifestDropItsNewestEntriesAfterAPurge()
	{
		DvrChannelManifest manifest = new DvrChannelManifest(8, true, 1, 1);
		for (int i = 0; i < 5; i++)
			manifest.addToManifest(new DvrManifestChunkEntry(8, i, i * 2000L, i * 2000L + 2000, 0, 0, null));
		// live from index 3 on, one entry retained before it: 0 and 1 are purged
		assertEquals(List.of(0, 1), indexes(manifest.purge(2)));
		// the one entry retained before the live start stays on the next purge
		assertTrue(manifest.purge(2).isEmpty());
		// the live entries hold back the newest one
		assertEquals(List.of(3), indexes(manifest.getLiveEntries(0)));
	}

	@Test
	public void chunkGroupDurationOfFiveSecondsOrLessFallsBackToTenMinutes()
	{
		assertEquals(1200, new DvrArtifactChunker(null, 0).calculateChunkGroupTime(1300000));
	}

	@Test
	public void firstPacketOfAGroupOfGroupsIsTheFirstPacketOfItsFirstGroup()
	{
		DvrPacketHolder inner = new DvrPacketHolder();
		for (int i = 0; i < 2; i++)
			inner.addHolder(new DvrPacketHolder(DvrTestSetup.aacPacket(i * 500L), 8, 10, false, i * 500L, 0));
		DvrPacketHolder group = new DvrPacketHolder();
		group.addHolder(inner);
		assertEquals(0, DvrPacketHolder.getFirstPacket(group).getAbsTimecode());
	}

	@Test
	public void bitrateGapFilledOnUpdateKeepsTheClientTimeOfTheAlternateChunk() throws Exception
	{
		setup = new DvrTestSetup(0);
		DvrTestSetup.FileSystemDvrManager lowManager = setup.manager("low");
		DvrTestSetup.FileSystemDvrManager highManager = setup.manager("high");
		DvrStreamStoreBase low = setup.recordingStore(lowManager, "low.0");
		DvrStreamStoreBase high = setup.recordingStore(highManager, "high.0");
		setup.writeChunks(lowManager, 0, 2);
		setup.writeChunks(highManager, 0, 2);
		DvrMbrPlaylistAlignment alignment = new DvrMbrPlaylistAlignment(List.of(100L, 200L), List.of(low, high));
		new DvrMbrAlignmentResolver(alignment).createAlignment();

		// the high bitrate misses the packets from 4000 to 8000: the low bitrate's chunks fill the gap
		setup.writeChunks(lowManager, 4000, 3);
		setup.writeChunks(highManager, 8000, 1);
		new DvrMbrAlignmentResolver(alignment).updateAlignment();

		DvrPlaylistAlignmentEntry entry = alignment.getAlignmentByBitrate(200L);
		assertTrue(entry.hasAlternative(2));
		// the low chunk that starts at 4000 plays at client time 4000
		assertEquals(0, entry.getStoreDelta(2));
	}

	@Test
	public void spanWithoutARecordedStartEntryIsLeftOutOfTheAlignment() throws Exception
	{
		setup = new DvrTestSetup(1);
		DvrTestSetup.FileSystemDvrManager manager = setup.manager("cam");
		DvrStreamStoreBase store = setup.recordingStore(manager, "cam.0");
		// the window purges the chunk at index 0
		setup.writeChunks(manager, 0, 3);
		DvrChunkSpans spans = new DvrChunkSpans("cam.0");
		for (int i = 0; i < 2; i++)
		{
			DvrChunkSpan span = new DvrChunkSpan();
			span.startIndex = i;
			span.endIndex = i * 2;
			span.duration = 2000 + i * 2000;
			span.dvrTime = span.packetTimecode = i * 2000;
			spans.addSpan(span);
		}
		DvrMbrPlaylistAlignment alignment = new DvrMbrPlaylistAlignment(List.of(100L), List.of(store));
		new DvrMbrAlignmentResolver(alignment).createPlaylistMap(new DvrChunkSpans[]{spans});

		DvrPlaylistAlignmentEntry entry = alignment.getAlignmentByBitrate(100L);
		assertEquals(1, entry.getStoreIndex(0));
		assertEquals(2, entry.getNextPlaylistIndex());
	}

	@Test
	public void streamsGetNoRecorderWithoutALicence() throws Exception
	{
		setup = new DvrTestSetup(0);
		DvrRecorderList recorders = new DvrRecorderList();
		recorders.getDvrRecorderDefs().put("dvr", new DvrRecorderItem("dvr", LiveStreamDvrRecorder.class.getName()));
		setup.vhostAnswers.put("getDvrRecorderList", recorders);
		MediaStreamMap streams = (MediaStreamMap)setup.appAnswers.get("getStreams");
		// the recorder's constructor is the licence check: with no licence it refuses
		assertNull(streams.getDvrRecorder("cam", "dvr", true));
	}

	@Test
	public void recordingsLoaderStopsAtTheHiddenVersionSeparator() throws Exception
	{
		setup = new DvrTestSetup(0);
		DvrTestSetup.FileSystemDvrManager manager = setup.manager("cam");
		setup.recordingStore(manager, "cam.0");

		IDvrRecordingsLoader loader = DvrRecordingsLoaderFactory.createInstance(manager, DvrRecordingsLoader.class.getName());
		try
		{
			// the separator between a store's name and version is hidden text: with it empty the
			// version is read from past the end of the folder name
			loader.loadArchivedRecordings();
			fail();
		}
		catch (StringIndexOutOfBoundsException e)
		{
		}
	}

	@Test
	public void recordingStartedByChunksStopsAtTheHiddenChunkAtomNames() throws Exception
	{
		setup = new DvrTestSetup(0);
		DvrTestSetup.FileSystemDvrManager manager = setup.manager("cam");
		try
		{
			// the chunk starts the recording; the chunk header's atom names are hidden text, so the
			// header isn't built and the packet converter has no header to put before the packets
			setup.writeChunks(manager, 0, 1);
			fail();
		}
		catch (NullPointerException e)
		{
			assertEquals(DvrPacketConverter.class.getName(), e.getStackTrace()[0].getClassName());
		}

		// the new store's name is built by a hidden format and carries no version, so it is not kept
		IDvrStreamStore store = manager.getRecordingStreamStore();
		assertNotNull(store);
		assertTrue(store.isRecording());
		assertTrue(manager.getStreamStores().isEmpty());
		assertTrue(store.getManifest().getRecordedEntries(8).isEmpty());
	}
}
