/*
 * Fixed-width integer conversion to and from byte arrays, in big-endian order by default or in
 * little-endian order. It also provides ISO-8859-1 text conversion, hex encoding and decoding, a
 * prefix check and an MPEG-2 CRC32. Every int, short and long overload funnels into
 * longToByteArray or byteArrayToLong.
 */
package com.lanteza.util;

import java.nio.ByteBuffer;

public class BufferUtils
{
	private static final char[] HEXDIGITS = {'0','1','2','3','4','5','6','7','8','9','a','b','c','d','e','f'};
	/**
	 * Filled on the first doCRC32 call and shared by all later calls.
	 */
	private static int[] crcTable = null;

	public static byte[] intToByteArray(int value)
	{
		return intToByteArray(value, 4);
	}

	public static byte[] intToByteArray(int value, int len)
	{
		byte[] buf = new byte[len];
		intToByteArray(value, buf, 0, len);
		return buf;
	}

	public static void intToByteArray(int value, byte[] buf, int offset, int len)
	{
		longToByteArray(value, buf, offset, len, false);
	}

	public static void intToByteArray(int value, byte[] buf, int offset, int len, boolean littleEndian)
	{
		longToByteArray(value, buf, offset, len, littleEndian);
	}

	public static byte[] longToByteArray(long value)
	{
		return longToByteArray(value, 8);
	}

	public static byte[] longToByteArray(long value, int len)
	{
		byte[] buf = new byte[len];
		longToByteArray(value, buf, 0, len);
		return buf;
	}

	public static void longToByteArray(long value, byte[] buf, int offset, int len)
	{
		longToByteArray(value, buf, offset, len, false);
	}

	public static void longToByteArray(long value, byte[] buf, int offset, int len, boolean littleEndian)
	{
		for (int i = 0; i < len; i++)
		{
			// Byte i takes the bits at shift 8*(len-1-i) in big-endian order or 8*i in
			// little-endian order. For example, 0x0102 with len 2 gives {0x01,0x02} big-endian and
			// {0x02,0x01} little-endian.
			int shift = 8 * (littleEndian ? i : (len - 1 - i));
			// Java masks long shift counts to 6 bits, so without this guard a shift of 64 would
			// act as 0. With the guard, a len above 8 pads the high end with zeros.
			buf[offset + i] = (byte)(shift < 64 ? (value >>> shift) : 0);
		}
	}

	public static int byteArrayToInt(byte[] buf)
	{
		return byteArrayToInt(buf, 0, 4, false);
	}

	public static int byteArrayToInt(byte[] buf, int offset)
	{
		return byteArrayToInt(buf, offset, 4, false);
	}

	public static int byteArrayToInt(byte[] buf, int offset, int len)
	{
		return byteArrayToInt(buf, offset, len, false);
	}

	public static int byteArrayToInt(byte[] buf, int offset, int len, boolean littleEndian)
	{
		// Keeps the low 32 bits of the assembled value, so a len above 4 drops the leading bytes.
		return (int)byteArrayToLong(buf, offset, len, littleEndian);
	}

	public static short byteArrayToShort(byte[] buf, int offset, int len)
	{
		return (short)byteArrayToLong(buf, offset, len, false);
	}

	public static long byteArrayToLong(byte[] buf)
	{
		return byteArrayToLong(buf, 0, 8, false);
	}

	public static long byteArrayToLong(byte[] buf, int offset, int len)
	{
		return byteArrayToLong(buf, offset, len, false);
	}

	public static long byteArrayToLong(byte[] buf, int offset, int len, boolean littleEndian)
	{
		long value = 0;
		for (int i = 0; i < len; i++)
		{
			// The 0xFF mask stops sign extension. Little-endian reads from the last byte back, so
			// {0x02,0x01} gives 0x0102.
			long b = buf[offset + (littleEndian ? (len - 1 - i) : i)] & 0xFF;
			value = (value << 8) | b;
		}
		return value;
	}

	public static int getUnsignedShort(ByteBuffer buffer)
	{
		// The mask maps the signed short onto 0 to 65535, so 0xFFFF reads as 65535 rather than -1.
		return buffer.getShort() & 0xFFFF;
	}

	public static String byteArrayToString(byte[] buf)
	{
		return byteArrayToString(buf, 0, buf.length);
	}

	public static String byteArrayToString(byte[] buf, int offset, int len)
	{
		// ISO-8859-1 maps each byte to the char of the same value, so every byte survives.
		return new String(buf, offset, len, java.nio.charset.StandardCharsets.ISO_8859_1);
	}

	public static boolean startsWith(byte[] data, byte[] prefix)
	{
		// Null input or data shorter than the prefix gives false, and an empty prefix matches any
		// non-null data.
		if (data == null || prefix == null || data.length < prefix.length)
			return false;
		for (int i = 0; i < prefix.length; i++)
		{
			if (data[i] != prefix[i])
				return false;
		}
		return true;
	}

	public static String encodeHexString(byte[] buf)
	{
		return encodeHexString(buf, 0, buf.length);
	}

	public static String encodeHexString(byte[] buf, int offset, int len)
	{
		StringBuilder ret = new StringBuilder(len * 2);
		// The loop stops at the array's end, so a len that runs too far is clipped rather than
		// throwing.
		for (int i = offset; i < offset + len && i < buf.length; i++)
		{
			// The shift and mask drop the sign bits, so byte -1 becomes "ff".
			ret.append(HEXDIGITS[(buf[i] >> 4) & 0x0F]);
			ret.append(HEXDIGITS[buf[i] & 0x0F]);
		}
		return ret.toString();
	}

	public static byte[] decodeHexString(String hexStr)
	{
		int len = hexStr.length();
		int start = len % 2;
		byte[] ret = new byte[(len + 1) / 2];
		// An odd-length string puts its first digit alone in byte 0, so "abc" gives {0x0a,0xbc}.
		if (start == 1)
			ret[0] = (byte)Character.digit(hexStr.charAt(0), 16);
		for (int i = start; i < len; i += 2)
			ret[(i + 1) / 2] = (byte)((Character.digit(hexStr.charAt(i), 16) << 4) + Character.digit(hexStr.charAt(i + 1), 16));
		return ret;
	}

	// MPEG-2 CRC32 (polynomial 0x04C11DB7) over len bytes; the result is returned low byte first
	// to match its callers, which write it out starting with its low byte
	public static int doCRC32(int crc, byte[] data, int offset, int len)
	{
		if (crcTable == null)
		{
			// The table is built into a local array and only then stored in the shared field.
			int[] table = new int[256];
			for (int i = 0; i < 256; i++)
			{
				int c = i << 24;
				for (int j = 0; j < 8; j++)
					c = (c & 0x80000000) != 0 ? (c << 1) ^ 0x04C11DB7 : (c << 1);
				table[i] = c;
			}
			crcTable = table;
		}
		for (int i = offset; i < offset + len; i++)
			crc = (crc << 8) ^ crcTable[((crc >>> 24) ^ data[i]) & 0xFF];
		return Integer.reverseBytes(crc);
	}
}
