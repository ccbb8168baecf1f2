package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerContext;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer.HTTPStreamerApplicationContextSanJoseStreamer;
import com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer.HTTPStreamerSessionSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamingSanJoseBlock;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJosePacketHolder;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseRepeaterHolder;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseTSHolder;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.LiveStreamPacketizerSanJoseUtils;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseEncInfo;
import com.lanteza.wms.mediareader.MediaTestDoubles;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.StreamTestSetup;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.util.IdleWorkersUtil;

/**
 * Adobe-style HTTP streaming behind the session's licence gate (HTTPStreamerAdapterBase.markSessionValid):
 * a VOD file's index (bootstrap data, manifest, a fragment) and a live stream's packets cut into fragments.
 */
public class HTTPStreamerSanJoseTest
{
	StreamTestSetup setup;
	HTTPStreamerApplicationContextSanJoseStreamer appContext;

	@Before
	public void setUp() throws Exception
	{
		setup = new StreamTestSetup();
		IApplication application = MediaTestDoubles.of(IApplication.class, MediaTestDoubles.answers("getName", "live"));
		setup.appAnswers.put("getApplication", application);
		setup.appAnswers.put("getName", "_definst_");
		setup.appAnswers.put("getProperties", new WMSProperties());
		setup.appAnswers.put("getHTTPStreamerProperties", new WMSProperties());
		setup.appAnswers.put("getLiveStreamPacketizerProperties", new WMSProperties());
		setup.appAnswers.put("getStreamKeyPath", setup.storage.getPath());
		setup.vhostAnswers.put("getHTTPStreamerContext", new HTTPStreamerContext(setup.vhost));
		setup.vhostAnswers.put("getIdleWorkers", new IdleWorkersUtil());
		appContext = new HTTPStreamerApplicationContextSanJoseStreamer();
		appContext.init(setup.appInstance, new HTTPStreamerItem("sanjosestreaming", HTTPStreamerApplicationContextSanJoseStreamer.class.getName()));
	}

	static AMFPacket packet(int type, long timecode, int... body)
	{
		byte[] data = new byte[body.length];
		for (int i = 0; i < body.length; i++)
			data[i] = (byte)body[i];
		return StreamTestSetup.packet(type, timecode, 0, data);
	}

	static byte[] bytes(LiveStreamPacketizerSanJoseChunk chunk)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (LiveStreamingSanJoseBlock block : chunk.getBlockList())
			out.write(block.getBuffer(), block.getOffset(), block.getLen());
		return out.toByteArray();
	}

	static long number(byte[] data, int offset, int len)
	{
		long value = 0;
		for (int i = 0; i < len; i++)
			value = (value << 8) | (data[offset + i] & 0xff);
		return value;
	}

	LiveStreamPacketizerSanJose packetizer()
	{
		LiveStreamPacketizerSanJose packetizer = new LiveStreamPacketizerSanJose();
		packetizer.init("myStream", "sanjosestreamingpacketizer", setup.appInstance, new LiveStreamPacketizerItem("sanjosestreamingpacketizer", LiveStreamPacketizerSanJose.class.getName()));
		return packetizer;
	}

	/**
	 * Fragment run entries at the end of the bootstrap box: first fragment, start time, duration.
	 */
	static void assertFragmentRuns(byte[] abst, long[][] runs)
	{
		int o = abst.length - runs.length * 16;
		assertEquals(runs.length, number(abst, o - 4, 4));
		for (long[] run : runs)
		{
			assertArrayEquals(run, new long[]{number(abst, o, 4), number(abst, o + 4, 8), number(abst, o + 12, 4)});
			o += 16;
		}
	}

	/**
	 * The session's getIndex makes the index and opens the reader that the vhost's list names for the
	 * stream. That name is made of the hidden extension text, so no reader is found and the index holds no
	 * fragments: the VOD job stops there. Fragments as a reader's indexFile adds them give the bootstrap
	 * data and the manifest, and a fragment request reaches the reader's fillChunk.
	 */
	@Test
	public void testVODIndexBootstrapManifestAndFragment() throws Exception
	{
		setup.readers.getMediaReaderDefs().put("mp3", new MediaReaderItem("mp3", MediaReaderMP3SanJose.class.getName()));

		HTTPStreamerSessionSanJose session = new HTTPStreamerSessionSanJose();
		session.setAppInstance(setup.appInstance);
		IHTTPStreamerSanJoseIndex index = session.getIndex(appContext, session, "sample.mp3", "mp3", "sample.mp3", 0, -1);
		assertTrue(session.containsIndex("sample.mp3"));
		assertSame(index, session.getIndex(appContext, session, "sample.mp3", "mp3", "sample.mp3", 0, -1));
		HTTPStreamerSanJoseIndexItem item = ((HTTPStreamerSanJoseIndex)index).order.get(0);
		assertNull(item.mediaReader);
		assertNull(index.getABSTData(null));
		assertNull(index.getChunk(0, 1));

		long[][] spans = {{0, 10000}, {10000, 20000}, {20000, 24400}};
		for (int i = 0; i < spans.length; i++)
		{
			HTTPStreamerSanJoseIndexItemH264 fragment = new HTTPStreamerSanJoseIndexItemH264();
			fragment.setStartTimecode(spans[i][0]);
			fragment.setStopTimecode(spans[i][1]);
			item.addIndexItem(fragment);
		}

		byte[] abst = index.getABSTData(null);
		assertEquals(abst.length, number(abst, 0, 4));
		assertFragmentRuns(abst, new long[][]{{1, 0, 10000}, {2, 10000, 10000}, {3, 20000, 4400}});

		// the manifest names the stream, its duration in seconds and carries the bootstrap data
		String manifest = index.getPlaylistStr();
		assertTrue(manifest.contains("sample.mp3"));
		assertTrue(manifest.contains("24.4"));
		assertTrue(manifest.contains(Base64.encodeBytes(abst, Base64.DONT_BREAK_LINES)));

		// fragment 2 is the second index item; the unopened reader gives its times but no frames
		item.mediaReader = new MediaReaderMP3SanJose();
		LiveStreamPacketizerSanJoseChunk chunk = index.getChunk(0, 2);
		assertEquals(10000, chunk.getStartTimecode());
		assertEquals(10000, chunk.getDuration());
		assertEquals(LiveStreamPacketizerSanJose.STREAMMODE_MP3, chunk.getStreamMode());
		assertEquals(0, chunk.getBlockCount());
		assertNull(index.getChunk(0, 4));

		// a fragment whose encryption fails (the cipher's name is hidden text) keeps none of its clear blocks
		chunk.addBlock(new byte[16], 0, 16);
		LiveStreamPacketizerSanJoseUtils.encryptChunk(chunk, new SanJoseEncInfo("k", new byte[16], "http://localhost/key"));
		assertEquals(0, chunk.getBlockCount());
	}

	/**
	 * A live stream's packets go through the packet handler to the packetizer's startChunk, whose fragment
	 * header takes its box type from hidden text: every chunk start fails there and no fragment is kept,
	 * only the repeater's chunk starts. The chunk writing that follows the header cuts the stream's FLV
	 * tags into a fragment, ordered by time, and builds the live bootstrap data from the fragments kept.
	 */
	@Test
	public void testLivePacketsToFragmentsAndBootstrap() throws Exception
	{
		LiveStreamPacketizerSanJose packetizer = packetizer();
		IMediaStream stream = MediaTestDoubles.of(IMediaStream.class, MediaTestDoubles.answers("getName", "myStream", "getContextStr", "live/_definst_/myStream",
				"getPublishVideoCodecId", 7, "getPublishAudioCodecId", 10, "getStreams", setup.streams));
		packetizer.internalStartStream(stream);
		for (long t = 0; t <= 12000; t += 100)
		{
			packetizer.internalHandlePacket(stream, packet(9, t, t % 2000 == 0 ? 0x17 : 0x27, 1, 0, 0, 0, 0x41));
			packetizer.internalHandlePacket(stream, packet(8, t + 10, 0xaf, 1, 0x21));
		}
		assertFalse(packetizer.isPlaylistReady());
		assertNull(packetizer.getChunkByIndex(1));
		List<SanJoseRepeaterHolder> repeaterItems = new ArrayList<SanJoseRepeaterHolder>();
		packetizer.getRepeaterItemsSanJose(repeaterItems, -1);
		SanJoseRepeaterHolder start = repeaterItems.get(0);
		assertEquals(SanJoseRepeaterHolder.REPEATER_START, start.getRepeaterType());
		assertEquals(1, start.getChunkId());
		assertEquals(7, start.getVideoCodec());
		assertEquals(10, start.getAudioCodec());
		for (SanJoseRepeaterHolder holder : repeaterItems)
			assertEquals(SanJoseRepeaterHolder.REPEATER_START, holder.getRepeaterType());

		// the fragment as startChunk begins it: a box header whose size endChunk fills in
		packetizer.startChunkTS(1, false, LiveStreamPacketizerSanJose.STREAMMODE_TS, 7, 10, 0, "", null);
		packetizer.sortTS(new SanJoseTSHolder(18, -1, new byte[8], 0, 8, 0), false);
		packetizer.addToChunk(new SanJosePacketHolder(packet(8, 10, 0xaf, 1, 0x21), 8, 10, false, 10));
		packetizer.addToChunk(new SanJosePacketHolder(packet(9, 0, 0x17, 1, 0, 0, 0, 0x65), 9, 7, false, 0));
		packetizer.addToChunk(new SanJosePacketHolder(packet(9, 40, 0x27, 1, 0, 0, 0, 0x41), 9, 7, false, 40));
		packetizer.endChunk(10000);

		assertTrue(packetizer.isPlaylistReady());
		LiveStreamPacketizerSanJoseChunk chunk = packetizer.getChunkByIndex(1);
		assertEquals(0, chunk.getStartTimecode());
		assertEquals(10000, chunk.getDuration());
		assertEquals(2, chunk.getVideoCount());
		assertEquals(1, chunk.getAudioCount());
		byte[] fragment = bytes(chunk);
		// header, then tags by time: video 0, audio 10, video 40; each 11 + body + 4
		assertEquals(8 + (11 + 6 + 4) + (11 + 3 + 4) + (11 + 6 + 4), fragment.length);
		assertEquals(fragment.length, number(fragment, 0, 4));
		int[] tagTypes = {9, 8, 9};
		long[] tagTimes = {0, 10, 40};
		int o = 8;
		for (int i = 0; i < 3; i++)
		{
			int len = (int)number(fragment, o + 1, 3);
			assertEquals(tagTypes[i], fragment[o]);
			assertEquals(tagTimes[i], number(fragment, o + 4, 3));
			assertEquals(11 + len, number(fragment, o + 11 + len, 4));
			o += 11 + len + 4;
		}

		byte[] abst = packetizer.getABSTFullData();
		assertEquals(abst.length, number(abst, 0, 4));
		assertFragmentRuns(abst, new long[][]{{1, 0, 10000}});
		byte[] movieId = "myStream\0".getBytes();
		boolean found = false;
		for (int i = 0; i + movieId.length <= abst.length && !found; i++)
			found = Arrays.equals(movieId, Arrays.copyOfRange(abst, i, i + movieId.length));
		assertTrue(found);
		assertSame(abst, packetizer.getABSTStartData());
		assertTrue(packetizer.getPlaylistStr().contains("myStream"));

		// a multi-bitrate manifest passes over a rendition that has no fragment yet and is written whole
		IHTTPStreamerSanJoseIndex index = MediaTestDoubles.of(IHTTPStreamerSanJoseIndex.class, MediaTestDoubles.answers("getBitrates", List.of(800000L, 400000L)));
		Map<String, LiveStreamPacketizerSanJose> renditions = new HashMap<String, LiveStreamPacketizerSanJose>();
		renditions.put("myStream", packetizer);
		renditions.put("myStream_low", packetizer());
		assertTrue(LiveStreamPacketizerSanJose.getMultibitratePlaylistF4M("show", index, List.of("myStream", "myStream_low"), renditions).contains("show"));
	}

	/**
	 * The packetizer keeps the last ten fragments; the bootstrap data lists the last five of them, and the
	 * repeater list keeps the items of the newest fragment and the four before it.
	 */
	@Test
	public void testLiveFragmentWindows() throws Exception
	{
		LiveStreamPacketizerSanJose packetizer = packetizer();
		for (int i = 1; i <= 12; i++)
		{
			long start = (i - 1) * 10000L;
			packetizer.startChunkTS(i, false, LiveStreamPacketizerSanJose.STREAMMODE_TS, 7, 10, start, "", null);
			packetizer.sortTS(new SanJoseTSHolder(18, -1, new byte[8], 0, 8, start), false);
			packetizer.addToChunk(new SanJosePacketHolder(packet(9, start, 0x17, 1, 0, 0, 0, 0x65), 9, 7, false, start));
			packetizer.endChunk(start + 10000);
		}
		assertNull(packetizer.getChunkByIndex(2));
		assertArrayEquals(new long[]{3, 12}, packetizer.getChunkRange());
		assertFragmentRuns(packetizer.getABSTFullData(), new long[][]{{8, 70000, 10000}, {9, 80000, 10000}, {10, 90000, 10000}, {11, 100000, 10000}, {12, 110000, 10000}});

		List<SanJoseRepeaterHolder> repeaterItems = new ArrayList<SanJoseRepeaterHolder>();
		packetizer.getRepeaterItemsSanJose(repeaterItems, -1);
		assertEquals(8, repeaterItems.get(0).getChunkId());
		assertEquals(SanJoseRepeaterHolder.REPEATER_END, repeaterItems.get(repeaterItems.size() - 1).getRepeaterType());
	}
}
