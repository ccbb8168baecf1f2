package com.lanteza.wms.media.h264;

import static org.junit.Assert.*;
import static com.lanteza.wms.stream.StreamTestSetup.bits;

import org.junit.Test;

public class H264UtilsTest
{
	// 1920x1088 coded, cropped 8 lines at the bottom, square pixels, 25 fps timing; an emulation
	// prevention byte sits in the 32 bit num_units_in_tick
	static final byte[] SPS = insertEmulationPrevention(bits("01100111" + "01000010" + "11000000" + "00101000" + "1" + "1" + "011" + "011" + "0"
			+ "0000001111000" + "0000001000100" + "1" + "1" + "1" + "1" + "1" + "1" + "00101"
			+ "1" + "1" + "00000001" + "0" + "0" + "0" + "1"
			+ "00000000000000000000000000000001" + "00000000000000000000000000110010" + "1" + "0" + "0" + "0" + "0" + "1"));
	static final byte[] PPS = {0x68, (byte)0xce, 0x3c, (byte)0x80};

	static byte[] insertEmulationPrevention(byte[] rbsp)
	{
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		int zeros = 0;
		for (byte b : rbsp)
		{
			if (zeros >= 2 && (b & 0xff) <= 3)
			{
				out.write(3);
				zeros = 0;
			}
			zeros = b == 0 ? zeros + 1 : 0;
			out.write(b);
		}
		return out.toByteArray();
	}

	static byte[] avcC()
	{
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		out.write(new byte[]{1, SPS[1], SPS[2], SPS[3], (byte)0xff, (byte)0xe1, 0, (byte)SPS.length}, 0, 8);
		out.write(SPS, 0, SPS.length);
		out.write(new byte[]{1, 0, (byte)PPS.length}, 0, 3);
		out.write(PPS, 0, PPS.length);
		return out.toByteArray();
	}

	/**
	 * The avcC of a video codec config packet: its parts and the SPS values that metadata and RTSP take.
	 */
	@Test
	public void testDecodeAVCC()
	{
		byte[] packet = new byte[5 + avcC().length];
		System.arraycopy(avcC(), 0, packet, 5, packet.length - 5);
		H264CodecConfigInfo info = H264Utils.decodeAVCC(packet, 5);
		assertEquals(66, info.profileIDC);
		assertEquals(40, info.levelIDC);
		assertEquals(1920, info.getFrameWidth());
		assertEquals(1080, info.getFrameHeight());
		assertEquals(1920, info.getDisplayWidth());
		assertEquals(25.0, info.getFrameRate(), 0.001);

		H264CodecConfigParts parts = H264Utils.breakApartAVCC(packet, 5, packet.length - 5);
		assertArrayEquals(SPS, parts.sps);
		assertEquals(1, parts.ppss.size());
		assertArrayEquals(PPS, parts.ppss.get(0));
		assertArrayEquals(new byte[]{SPS[1], SPS[2], SPS[3]}, parts.profileLevel);
		java.util.Base64.Encoder b64 = java.util.Base64.getEncoder();
		assertEquals(b64.encodeToString(SPS) + "," + b64.encodeToString(PPS), parts.getSpropParameterSetsStr());
		assertNull(H264Utils.breakApartAVCC(new byte[]{0, 1, 2, 3, 4, 5, 6, 7}, 0, 8));
	}

	/**
	 * Samples as the live receiver mends them: a start code inside a length prefixed NAL unit becomes
	 * a NAL unit of its own; the frame type comes from the NAL unit types.
	 */
	@Test
	public void testNALUnits()
	{
		byte[] sample = {9, 9, 9, 9, 9, 0, 0, 0, 10, 0x06, 1, 2, 0, 0, 0, 1, 0x65, 7, 8};
		byte[] fixed = H264Utils.fixH264VideoNALLenStartcodeMix(sample, 5, sample.length - 5, 4);
		assertArrayEquals(new byte[]{9, 9, 9, 9, 9, 0, 0, 0, 3, 0x06, 1, 2, 0, 0, 0, 3, 0x65, 7, 8}, fixed);
		assertEquals(1, H264Utils.extractFrameType(fixed, 5, fixed.length - 5));
		assertEquals(3, H264Utils.extractFrameType(new byte[]{0, 0, 0, 2, 0x01, 5}, 0, 6));
		assertEquals(2, H264Utils.extractFrameType(new byte[]{0, 0, 0, 2, 0x41, 5}, 0, 6));
	}
}
