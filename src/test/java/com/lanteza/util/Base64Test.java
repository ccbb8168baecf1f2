/*
 * Checks that Base64 output round-trips with and without line breaks, and that an offset and
 * length encode only that range.
 */
package com.lanteza.util;

import static org.junit.Assert.*;

import org.junit.Test;

public class Base64Test
{
	@Test
	public void testBytesRoundTrip()
	{
		byte[] data = new byte[200];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte)(i * 7);

		String broken = Base64.encodeBytes(data);
		String single = Base64.encodeBytes(data, Base64.DONT_BREAK_LINES);
		assertTrue(broken.indexOf('\n') > 0);
		assertEquals(-1, single.indexOf('\n'));
		assertArrayEquals(data, Base64.decode(broken));
		assertArrayEquals(data, Base64.decode(single));
		// Bytes {1, 2, 3}, taken from offset 1, encode to "AQID".
		assertEquals("AQID", Base64.encodeBytes(new byte[]{9, 1, 2, 3, 9}, 1, 3, Base64.NO_OPTIONS));
	}
}
