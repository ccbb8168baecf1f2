package com.lanteza.util;

import static org.junit.Assert.*;

import org.junit.Test;

public class RolloverLongTest
{
	/**
	 * A 32-bit RTP timestamp that wraps keeps counting on, and a late packet from before the wrap
	 * steps back rather than a whole range forward.
	 */
	@Test
	public void testRollover()
	{
		RolloverLong timestamp = new RolloverLong(32);
		timestamp.set(0xFFFFFF00L);
		assertEquals(0xFFFFFF00L, timestamp.get());
		timestamp.set(0x10L);
		assertEquals(0x100000010L, timestamp.get());
		timestamp.set(0xFFFFFFF0L);
		assertEquals(0xFFFFFFF0L, timestamp.get());
		timestamp.setAbs(0x100000000L + 5);
		timestamp.set(6);
		assertEquals(0x100000006L, timestamp.get());
	}
}
