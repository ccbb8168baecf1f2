package com.lanteza.wms.dvr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lanteza.wms.httpstreamer.dvrrepeater.DvrLiveRepeaterReceiver;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRawChunkBlock;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRawChunksHolder;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRepeaterHolder;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRepeaterHolderSerialized;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrStreamingURL;
import com.lanteza.wms.mediareader.MediaTestDoubles;
import com.lanteza.wms.stream.IMediaStream;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/**
 * An origin's DVR store repeated to an edge: the origin's repeater items serialized as its repeater
 * player sends them, read back as its repeater receiver reads them, applied to the edge's DVR manager,
 * and the chunks of the entries served from the origin's store.
 */
public class DvrRepeaterTest
{
	private DvrTestSetup origin;
	private DvrTestSetup edge;

	@After
	public void tearDown()
	{
		if (origin != null)
			origin.pool.terminate();
		if (edge != null)
			edge.pool.terminate();
	}

	@Test
	public void originStoreIsRepeatedIntoTheEdgeManager() throws Exception
	{
		origin = new DvrTestSetup(0);
		DvrTestSetup.FileSystemDvrManager originManager = origin.manager("cam");
		DvrStreamStoreBase originStore = origin.recordingStore(originManager, "cam.0");
		origin.writeChunks(originManager, 0, 2);

		// an edge has no store definition: its stores only repeat the origin
		edge = new DvrTestSetup(0);
		edge.dvrContext.setStoreName("none");
		edge.appAnswers.put("getDvrRecorderList", null);
		DvrTestSetup.FileSystemDvrManager edgeManager = edge.manager("cam");

		List<DvrRepeaterHolder> items = new ArrayList<DvrRepeaterHolder>();
		originManager.getInitialRepeaterItems(items);
		for (DvrRepeaterHolder item : items)
		{
			DvrRepeaterHolderSerialized sent = item.serialize(originManager.getEncryptionRepeaterSharedSecret());
			DvrRepeaterHolder holder = DvrRepeaterHolder.deserialize(sent.getHeader(), sent.getHoffset(), sent.getHlen(), edgeManager.getEncryptionRepeaterSharedSecret());
			assertNotNull(holder);
			String version = holder.getVersionedStreamName();
			switch (holder.getRepeaterType())
			{
				case DvrRepeaterHolder.REPEATER_INITIAL_MANIFEST:
					edgeManager.initialManifest(version, holder.getManifest());
					break;
				case DvrRepeaterHolder.REPEATER_ADD_MANIFEST_ENTRIES:
					edgeManager.addManifestEntries(version, holder.getManifestEntries());
					break;
				case DvrRepeaterHolder.REPEATER_STATE_INFO:
					edgeManager.stateChange(version, holder.getState());
					break;
			}
		}

		IDvrStreamStore edgeStore = edgeManager.getStreamStore("cam.0");
		assertNotNull(edgeStore);
		assertEquals(edgeStore, edgeManager.getDefaultStreamingStore());
		assertTrue(edgeStore.isLive());
		List<DvrManifestEntry> originAudio = originStore.getManifest().getRecordedEntries(8);
		List<DvrManifestEntry> edgeAudio = edgeStore.getManifest().getRecordedEntries(8);
		assertEquals(2, edgeAudio.size());
		for (int i = 0; i < 2; i++)
		{
			assertEquals(originAudio.get(i).getIndex(), edgeAudio.get(i).getIndex());
			assertEquals(originAudio.get(i).getStartTimecode(), edgeAudio.get(i).getStartTimecode());
			assertEquals(originAudio.get(i).getStopTimecode(), edgeAudio.get(i).getStopTimecode());
		}
		assertEquals(1, edgeStore.getManifest().getTimeMap().getTimeMap().size());

		// the edge's chunks served from the origin's store packed in raw chunk blocks, as the chunk
		// streamer packs them, and read back from the bytes as the edge's store reads them
		DvrRawChunksHolder served = new DvrRawChunksHolder();
		for (DvrManifestEntry entry : edgeAudio)
			served.addChunk(new DvrRawChunkBlock(9, entry.getIndex(), originStore.getDvrChunkByIndex(8, entry.getIndex())));
		DvrRawChunksHolder received = new DvrRawChunksHolder();
		received.deserialize(served.serialize());
		assertEquals(2, received.getNumberChunks());
		for (int i = 0; i < 2; i++)
		{
			DvrChunk sent = originStore.getDvrChunkByIndex(8, i);
			DvrRawChunkBlock block = received.getBlockList().get(i);
			assertEquals(i, block.getIndex());
			assertArrayEquals(sent.getBytes(), block.getChunk().getBytes());
			assertEquals(edgeAudio.get(i).getStartTimecode(), block.getChunk().getDvrStart());
			assertEquals(edgeAudio.get(i).getPacketStartTime(), block.getChunk().getPacketStart());
		}
		// the edge records nothing itself
		assertTrue(edgeStore.startRecording() == false);

		// a holder whose payload is past 64 KB is read back whole
		DvrRepeaterHolderSerialized large = new DvrRepeaterHolder(DvrRepeaterHolder.REPEATER_ADD_MANIFEST_ENTRIES, 1, "cam.0",
				Collections.nCopies(2000, originAudio.get(0))).serialize(null);
		assertTrue(large.getHlen() > 65535);
		assertEquals(2000, DvrRepeaterHolder.deserialize(large.getHeader(), large.getHoffset(), large.getHlen()).getManifestEntries().size());
	}

	@Test
	public void chunkStreamerRequestStopsAtTheHiddenQuerySeparator()
	{
		// the chunk streamer reads the application, instance and stream of a request from its path; the
		// query separator is hidden text, so the whole path is taken for the query and no stream is named
		DvrStreamingURL url = new DvrStreamingURL("http://localhost/dvr/chunks/live/_definst_/cam.0/chunk_8_0", 2);
		assertEquals("dvr/chunks/live/_definst_/cam.0/chunk_8_0", url.getQueryStr());
		assertEquals("", url.getStreamName());
	}

	@Test
	public void repeaterReceiverStopsAtTheHiddenRepeaterIdBrackets() throws Exception
	{
		edge = new DvrTestSetup(0);
		IMediaStream stream = MediaTestDoubles.of(IMediaStream.class, MediaTestDoubles.answers("getName", "cam", "getStreams", edge.appAnswers.get("getStreams")));
		DvrLiveRepeaterReceiver receiver = new DvrLiveRepeaterReceiver();
		try
		{
			// the brackets of a repeater id are hidden text: with them empty the id's packetizer part
			// ends before it begins
			receiver.init(stream);
			fail();
		}
		catch (StringIndexOutOfBoundsException e)
		{
		}
	}
}
