package com.lanteza.wms.transport.udp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.net.DatagramSocket;
import java.net.InetSocketAddress;

import org.junit.Test;

/**
 * The RTP/RTCP port pairs that tracks bind: handed out as even ports from the starting port,
 * never twice, and back once released.
 */
public class UDPPortManagerTest
{
	@Test
	public void pairsAreEvenDistinctAndReturnedOnRelease() throws Exception
	{
		int start;
		try (DatagramSocket probe = new DatagramSocket(0))
		{
			start = probe.getLocalPort() | 1; // an odd starting port: pairs begin at the next even one
		}
		UDPPortManager manager = new UDPPortManager();
		manager.setDatagramStaringPort(start);

		int first = manager.acquireUDPPortPair();
		int second = manager.acquireUDPPortPair();
		assertEquals(0, first % 2);
		assertTrue(first > start);
		assertNotEquals(first, second);
		assertTrue(manager.isPortAutoAssigned(first + 1));

		// a requested pair that overlaps a taken one is refused
		assertEquals(-1, manager.acquireUDPPortPair(first));
		assertEquals(-1, manager.acquireUDPPortPair(first - 1));

		manager.releaseUDPPortPair(first);
		assertFalse(manager.isPortAutoAssigned(first));
		assertEquals(first, manager.acquireUDPPortPair(first));
		assertFalse(manager.isPortAutoAssigned(first)); // requested, not assigned
	}

	@Test
	public void aPortInUseElsewhereIsSkipped() throws Exception
	{
		try (DatagramSocket busy = new DatagramSocket(0))
		{
			int port = busy.getLocalPort();
			UDPPortManager manager = new UDPPortManager();
			manager.setDatagramStaringPort(port & ~1);
			int pair = manager.acquireUDPPortPair();
			assertTrue(pair != (port & ~1));
		}
	}

	@Test
	public void aSocketAddressIsTakenOnce()
	{
		UDPPortManager manager = new UDPPortManager();
		InetSocketAddress address = new InetSocketAddress("127.0.0.1", 5004);
		assertTrue(manager.acquireSocketAddress(address));
		assertFalse(manager.acquireSocketAddress(address));
		assertTrue(manager.releaseSocketAddress(address));
		assertTrue(manager.acquireSocketAddress(address));
	}
}
