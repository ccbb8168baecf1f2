/*
 * Checks FLVUtils on hand-built packets: reading FLV tag headers, aligning and interleaving
 * recorded audio and video into timed packets, and rewriting an onCuePoint's time.
 */
package com.lanteza.util;

import static org.junit.Assert.*;

import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class FLVUtilsTest
{
	/**
	 * Type 8 is audio, 9 video and 18 data, as in FLV tag types.
	 */
	private static AMFPacket packet(int type, byte[] data)
	{
		AMFPacket packet = new AMFPacket();
		packet.setType(type);
		packet.setDataBuffer(data);
		return packet;
	}

	/**
	 * The tag body's first bytes: AVC key frame config with a negative composition offset, AAC config.
	 */
	@Test
	public void testTagHeaders()
	{
		// 0x17 is a key frame (1) with codec 7, the next byte 0 marks config, and the three bytes
		// 0xFFFFFE are a signed 24-bit offset of -2.
		AMFPacket video = packet(9, new byte[]{0x17, 0, (byte)0xFF, (byte)0xFF, (byte)0xFE});
		assertEquals(7, FLVUtils.getVideoCodec(video));
		assertTrue(FLVUtils.isVideoKeyFrame(video));
		assertTrue(FLVUtils.isVideoCodecConfig(video));
		assertEquals(-2, FLVUtils.getVideoTimecodeOffset(video));
		assertFalse(FLVUtils.isVideoKeyFrame(packet(9, new byte[]{0x27, 1, 0, 0, 0})));

		// The high nibble of 0xAF gives codec 10; a second byte of 0 marks config, while 1 does
		// not.
		AMFPacket audio = packet(8, new byte[]{(byte)0xAF, 0});
		assertEquals(10, FLVUtils.getAudioCodec(audio));
		assertTrue(FLVUtils.isAudioCodecConfig(audio));
		assertFalse(FLVUtils.isAudioCodecConfig(packet(8, new byte[]{(byte)0xAF, 1})));
		// Codec 2 is followed by an MP3 frame header whose layer bits read layer 3.
		assertEquals(3, FLVUtils.getAudioMP3Layer(packet(8, new byte[]{0x2F, (byte)0xFF, (byte)0xFB, (byte)0x90, 0})));
	}

	/**
	 * Recording: the first batch's timestamps start at the earliest stream; the bodies come out as
	 * packets in time order, the running times carried across batches.
	 */
	@Test
	public void testInterleavePackets()
	{
		List<Long> audioTCs = new ArrayList<Long>(Arrays.asList(120L, 20L));
		List<Long> videoTCs = new ArrayList<Long>(Arrays.asList(100L, 30L));
		List<Long> dataTCs = new ArrayList<Long>();
		// The earliest first timecode, video's 100, is returned and subtracted from each list's
		// first entry, so audio 120 becomes 20 and video becomes 0; later entries are gaps from
		// the previous packet.
		assertEquals(100, FLVUtils.adjustFirstPacketTCs(audioTCs, videoTCs, dataTCs));
		assertEquals(Long.valueOf(20), audioTCs.get(0));
		assertEquals(Long.valueOf(0), videoTCs.get(0));

		List<ByteBuffer> audio = Arrays.asList(ByteBuffer.wrap(new byte[]{1}), ByteBuffer.wrap(new byte[]{2}));
		List<ByteBuffer> video = Arrays.asList(ByteBuffer.wrap(new byte[]{3}), ByteBuffer.wrap(new byte[]{4}));
		long[] state = new long[3];
		List<AMFPacket> packets = FLVUtils.interleavePackets(audio, video, new ArrayList<ByteBuffer>(), audioTCs, videoTCs, dataTCs, null, state);
		int[] order = new int[4];
		long[] times = new long[4];
		for (int i = 0; i < 4; i++)
		{
			order[i] = packets.get(i).getData()[0];
			times[i] = packets.get(i).getAbsTimecode();
		}
		// Traced: video 0, audio 20, video 0 + 30 and audio 20 + 20, which gives bodies 3, 1, 4,
		// 2.
		assertArrayEquals(new int[]{3, 1, 4, 2}, order);
		assertArrayEquals(new long[]{0, 20, 30, 40}, times);
		assertEquals(9, packets.get(0).getType());

		packets = FLVUtils.interleavePackets(Arrays.asList(ByteBuffer.wrap(new byte[]{5})), new ArrayList<ByteBuffer>(), new ArrayList<ByteBuffer>(), Arrays.asList(10L), new ArrayList<Long>(), new ArrayList<Long>(), null, state);
		// state carries the last audio time of 40 into the second call, so the gap of 10 lands at
		// 50.
		assertEquals(50, packets.get(0).getAbsTimecode());
	}

	@Test
	public void testCuePointTimecode()
	{
		AMFDataObj cuePoint = new AMFDataObj();
		cuePoint.put("time", 0.0);
		AMFDataList list = new AMFDataList();
		list.add("onCuePoint");
		list.add(cuePoint);
		// A cue time of 0.0 rewritten to timecode 2500 reads back as 2.5, seconds from
		// milliseconds.
		AMFPacket updated = FLVUtils.updateOnCuePointTimecode(packet(18, list.serialize()), 2500);
		AMFDataList result = new AMFDataList(updated.getData(), 0, updated.getSize());
		assertEquals(2.5, ((AMFDataItem)result.getObject(1).get("time")).doubleValue(), 0.0);
		assertFalse(FLVUtils.isOnMetadataPacket(updated));
		// A non-data packet gives null.
		assertNull(FLVUtils.updateOnCuePointTimecode(packet(9, new byte[]{0x17}), 0));
	}
}
