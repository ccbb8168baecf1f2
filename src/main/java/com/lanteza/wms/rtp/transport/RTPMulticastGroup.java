/*
 * Passes each datagram for the group to its handler through a new UDPRunner on the given executor.
 * packetCount is atomic, so threads can count at the same time.
 */
package com.lanteza.wms.rtp.transport;

import java.net.SocketAddress;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.mina.common.ByteBuffer;

/**
 * One multicast group joined on a shared listener socket, and the handler of its datagrams.
 */
public class RTPMulticastGroup
{
	private String address = null;
	private int port = 0;
	private IUDPMessageHandler messageHandler = null;
	private AtomicLong packetCount = new AtomicLong();

	public RTPMulticastGroup(String address, int port, IUDPMessageHandler messageHandler)
	{
		this.address = address;
		this.port = port;
		this.messageHandler = messageHandler;
	}

	public void handleMessage(Executor executor, SocketAddress source, ByteBuffer buffer)
	{
		// Each datagram gets its own runner. A null executor runs the handler on the calling
		// thread.
		UDPRunner runner = new UDPRunner();
		runner.setExecutor(executor);
		runner.handleMessage(source, messageHandler, buffer);
	}

	public long incPacketCount()
	{
		return packetCount.incrementAndGet();
	}
}
