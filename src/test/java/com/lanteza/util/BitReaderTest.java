package com.lanteza.util;

import static org.junit.Assert.*;

import org.junit.Test;

public class BitReaderTest
{
	/**
	 * Fields written most significant bit first read back across byte borders, signed where asked,
	 * within the window the reader was given.
	 */
	@Test
	public void testWriteAndReadFields()
	{
		byte[] buf = new byte[4];
		BitWriter writer = new BitWriter(buf);
		writer.putInt(3, 5);
		writer.putInt(9, 0x1AB);
		writer.putInt(4, 0xE);
		assertEquals(16, writer.count());
		assertEquals((byte)0xBA, buf[0]);

		BitReader reader = new BitReader(new byte[]{0x7F, buf[0], buf[1], 0x7F}, 1, 2);
		assertEquals(16, reader.remaining());
		assertEquals(5, reader.getInt(3));
		assertEquals(0x1AB, reader.getInt(9));
		assertEquals(-2, reader.getIntSigned(4));
		assertEquals(0, reader.remaining());
		assertEquals(16, reader.count());
	}
}
