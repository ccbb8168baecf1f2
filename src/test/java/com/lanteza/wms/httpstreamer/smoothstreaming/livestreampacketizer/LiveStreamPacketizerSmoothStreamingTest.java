package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import static org.junit.Assert.*;
import static com.lanteza.wms.stream.StreamTestSetup.avcConfig;
import static com.lanteza.wms.stream.StreamTestSetup.avcFrame;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.mediareader.MediaTestDoubles;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragmentList;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.StreamTestSetup;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.util.IdleWorkersUtil;

/**
 * Live: a stream's packets through LiveStreamPacketizerSmoothStreaming (past the session's licence gate,
 * HTTPStreamerAdapterBase.markSessionValid, which the fragment requests pass before they reach the packetizer).
 * Times are in 100 ns units.
 */
public class LiveStreamPacketizerSmoothStreamingTest
{
	LiveStreamPacketizerSmoothStreaming packetizer() throws Exception
	{
		StreamTestSetup setup = new StreamTestSetup();
		File keys = Files.createTempDirectory("keys").toFile();
		keys.deleteOnExit();
		setup.appAnswers.put("getApplication", MediaTestDoubles.of(IApplication.class, MediaTestDoubles.answers("getName", "live")));
		setup.appAnswers.put("getProperties", new WMSProperties());
		setup.appAnswers.put("getLiveStreamPacketizerProperties", new WMSProperties());
		setup.appAnswers.put("getStreamKeyPath", keys.getPath() + File.separator);
		setup.vhostAnswers.put("getIdleWorkers", new IdleWorkersUtil());
		LiveStreamPacketizerSmoothStreaming packetizer = new LiveStreamPacketizerSmoothStreaming();
		packetizer.init("myStream", "smoothstreamingpacketizer", setup.appInstance, new LiveStreamPacketizerItem("smoothstreamingpacketizer", LiveStreamPacketizerSmoothStreaming.class.getName()));
		return packetizer;
	}

	static List<SmoothStreamingRepeaterHolder> items(LiveStreamPacketizerSmoothStreaming packetizer, int repeaterType)
	{
		List<SmoothStreamingRepeaterHolder> all = new ArrayList<SmoothStreamingRepeaterHolder>();
		packetizer.getRepeaterVideoItems(all, 0);
		List<SmoothStreamingRepeaterHolder> ret = new ArrayList<SmoothStreamingRepeaterHolder>();
		for (SmoothStreamingRepeaterHolder item : all)
			if (item.getRepeaterType() == repeaterType)
				ret.add(item);
		return ret;
	}

	/**
	 * Video frames of 100 ms with a key frame every 2 s: the packet handler cuts a fragment at each key frame and
	 * holds two back as read-ahead. Writing the older ones' moof fails at its hidden atom name, so no fragment
	 * header is set and the job stops there: nothing is served and the manifest stays empty. A header as an
	 * origin sends it to a repeater edge commits the fragment, which is then served, listed and trimmed.
	 */
	@Test
	public void testLivePacketsIntoFragments() throws Exception
	{
		LiveStreamPacketizerSmoothStreaming packetizer = packetizer();
		IMediaStream stream = MediaTestDoubles.of(IMediaStream.class, MediaTestDoubles.answers("getName", "myStream", "getContextStr", "live/_definst_/myStream"));
		packetizer.internalStartStream(stream);
		packetizer.internalHandlePacket(stream, avcConfig(0));
		for (long t = 0; t <= 10000; t += 100)
			packetizer.internalHandlePacket(stream, avcFrame(t, t % 2000 == 0));

		assertEquals(1, items(packetizer, 5).size());
		List<SmoothStreamingRepeaterHolder> ends = items(packetizer, 4);
		assertEquals(5, ends.size());
		for (int i = 0; i < ends.size(); i++)
		{
			assertEquals(i * 20000000L, ends.get(i).getStartTime());
			assertEquals((i + 1) * 20000000L, ends.get(i).getEndTime());
		}
		assertEquals(6, items(packetizer, 1).size());
		List<SmoothStreamingRepeaterHolder> packets = items(packetizer, 2);
		assertEquals(101, packets.size());
		SmoothStreamingMediaPacket first = packets.get(0).getMediaPacket();
		assertEquals(1, first.getFrameType());
		assertArrayEquals(new byte[]{0, 0, 0, 3, 0x65, 1, 2}, first.getFragmentList().toByteArray());
		assertEquals(1000000L, packets.get(1).getMediaPacket().getTimecode());
		assertEquals(0, items(packetizer, 3).size());
		assertNull(packetizer.getVideoPacket(0, false));
		assertEquals(0, packetizer.getPlaylistDuration());

		// an item sent to an edge comes back the same
		SmoothStreamingRepeaterHolder sent = packets.get(1);
		SmoothStreamingRepeaterHolder got = SmoothStreamingRepeaterHolder.deserialize(sent.serialize(), 0, sent.serialize().length);
		assertEquals(sent.getSequence(), got.getSequence());
		assertEquals(9, got.getType());
		assertEquals(0L, got.getStartTime());
		assertEquals(1000000L, got.getMediaPacket().getTimecode());
		assertEquals(2, got.getMediaPacket().getFrameType());
		assertArrayEquals(sent.getMediaPacket().getFragmentList().toByteArray(), got.getMediaPacket().getFragmentList().toByteArray());

		// headers of the first two fragments as an origin sends them
		SmoothStreamingMediaInfoVideo mediaInfo = new SmoothStreamingMediaInfoVideo();
		mediaInfo.setVideoBitrate(5600);
		for (long start = 0; start <= 20000000L; start += 20000000L)
		{
			SmoothStreamingFragmentHeader header = new SmoothStreamingFragmentHeader();
			byte[] moof = new byte[16];
			moof[0] = (byte)(start / 20000000L + 1);
			header.setHeaderData(new RTPPacketFragment(moof, 0, moof.length));
			packetizer.setFragmentVideoHeader(start, header, mediaInfo);
		}
		assertEquals(5600, packetizer.getVideoBitrate());
		assertEquals(4000, packetizer.getPlaylistDuration());
		assertTrue(packetizer.isXMLIsVideo());
		// the fragments' start times, the last one with its duration
		assertEquals("0\n" + "20000000" + "20000000" + "\n", packetizer.getXMLSamplesVideo());

		RTPPacketFragmentList fragment = packetizer.getVideoPacket(20000000L, false);
		byte[] bytes = fragment.toByteArray();
		assertEquals(16 + 20 * 7, bytes.length);
		assertEquals(2, bytes[0]);
		assertEquals(0x65, bytes[16 + 4]);
		assertEquals(0x41, bytes[16 + 7 + 4]);
		// the fragment info: the moof without the mdat header
		assertEquals(8, packetizer.getVideoPacket(20000000L, true).toByteArray().length);
		// a start time 50 ms off is within the key frame alignment tolerance of 100 ms, 150 ms is not
		assertNotNull(packetizer.getVideoPacket(20500000L, false, 100));
		assertNull(packetizer.getVideoPacket(21500000L, false, 100));
		assertNull(packetizer.getVideoPacket(20500000L, false));
	}

	/**
	 * The track extends atom's default sample flags: a video sample depends on others and is no sync sample
	 * (the fragment's first sample carries its own flags), an audio sample stands alone and is a sync sample.
	 */
	@Test
	public void testTrackExtendsDefaultSampleFlags() throws Exception
	{
		SmoothStreamingFragmentWriterMedia media = new SmoothStreamingFragmentWriterMedia();
		int[] types = {9, 8};
		long[] flags = {0x01010000L, 0x02000000L};
		for (int i = 0; i < types.length; i++)
		{
			media.trackType = types[i];
			byte[] buffer = new byte[64];
			assertEquals(32, SmoothStreamingFragmentWriter.writeAtomTREX(buffer, 0, new SmoothStreamingFragmentWriterContext(), media));
			assertEquals(flags[i], BufferUtils.byteArrayToLong(buffer, 28, 4));
		}
	}
}
