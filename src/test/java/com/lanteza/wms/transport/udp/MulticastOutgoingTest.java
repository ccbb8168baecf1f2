/*
 * Sends three bytes from an offset over a MulticastOutgoing connection and checks that a socket
 * which joined the group receives exactly those bytes; the test is skipped where this machine
 * cannot send to the group.
 */
package com.lanteza.wms.transport.udp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assume.assumeNoException;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.util.Arrays;

import org.junit.Test;

import com.lanteza.wms.mediareader.MediaTestDoubles;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.ThreadPool;

/**
 * Datagrams sent on a multicast outgoing connection, received by a member of its group.
 */
public class MulticastOutgoingTest
{
	@Test
	public void sentDataReachesTheGroup() throws Exception
	{
		InetAddress group = InetAddress.getByName("239.255.42.99");
		int port;
		// A throwaway socket picks a free port and tries sending a datagram to the group; an
		// IOException turns the test into a failed assumption instead of an error.
		try (DatagramSocket probe = new DatagramSocket(0))
		{
			port = probe.getLocalPort();
			probe.send(new DatagramPacket(new byte[1], 1, group, port));
		}
		catch (java.io.IOException e)
		{
			assumeNoException(e); // this machine has no route for multicast
			return;
		}
		ThreadPool pool = new ThreadPool(null, "multicast");
		pool.init(1);
		MulticastOutgoing outgoing = new MulticastOutgoing();
		outgoing.init(1, MediaTestDoubles.of(IVHost.class, MediaTestDoubles.answers("getTransportThreadPool", pool)));

		try (MulticastSocket member = new MulticastSocket(port))
		{
			member.setSoTimeout(5000);
			member.joinGroup(group);
			IUDPTransportOutgoingConnection connection = outgoing.connect(new RTPUDPDatagramConfig(), group.getHostAddress(), port);
			// Offset 1 and length 3 skip the leading 0, so only 5, 6 and 7 should arrive.
			connection.sendMessage(new byte[]{0, 5, 6, 7}, 1, 3);

			DatagramPacket packet = new DatagramPacket(new byte[16], 16);
			member.receive(packet);
			assertArrayEquals(new byte[]{5, 6, 7}, Arrays.copyOf(packet.getData(), packet.getLength()));
			outgoing.disconnect(connection);
		}
	}
}
