package com.lanteza.util;

import static org.junit.Assert.*;

import org.junit.Test;

public class BufferUtilsTest
{
	/**
	 * Big-endian by default, little-endian on request (RTMP stream ids, WAV headers), in either width.
	 */
	@Test
	public void testByteOrder()
	{
		byte[] buf = new byte[4];
		BufferUtils.intToByteArray(0x01020304, buf, 0, 4);
		assertArrayEquals(new byte[]{1, 2, 3, 4}, buf);
		BufferUtils.intToByteArray(0x01020304, buf, 0, 4, true);
		assertArrayEquals(new byte[]{4, 3, 2, 1}, buf);
		assertEquals(0x0102, BufferUtils.byteArrayToInt(buf, 2, 2, true));
		assertEquals(0x0302, BufferUtils.byteArrayToInt(buf, 1, 2));
		assertEquals(0xFFFFFFFFL, BufferUtils.byteArrayToLong(new byte[]{-1, -1, -1, -1}, 0, 4));
		assertArrayEquals(new byte[]{0, 0, 1, 0, 0, 0, 0, 0}, BufferUtils.longToByteArray(1L << 40));
	}

	@Test
	public void testHexStrings()
	{
		assertEquals("00ff10", BufferUtils.encodeHexString(new byte[]{0, -1, 16}));
		assertArrayEquals(new byte[]{0, -1, 16}, BufferUtils.decodeHexString("00FF10"));
		// an odd count of digits (BigInteger.toString(16)) keeps its value
		assertArrayEquals(new byte[]{1, 0x23}, BufferUtils.decodeHexString("123"));
	}

	/**
	 * The MPEG-2 CRC32 of "123456789" is 0x0376E6E7; its callers write the result low byte
	 * first, which must put it in the stream high byte first.
	 */
	@Test
	public void testCRC32ByteOrder()
	{
		int crc = BufferUtils.doCRC32(0xFFFFFFFF, "x123456789".getBytes(), 1, 9);
		byte[] written = new byte[4];
		for (int i = 0; i < 4; i++)
		{
			written[i] = (byte)(crc & 0xFF);
			crc >>= 8;
		}
		assertArrayEquals(new byte[]{0x03, 0x76, (byte)0xE6, (byte)0xE7}, written);
	}
}
