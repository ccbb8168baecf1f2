/*
 * A session whose writes go to the multicast listener set by init. init must come before write, or
 * write meets a null listener.
 */
package com.lanteza.wms.rtp.transport;

import java.net.SocketAddress;

public class RTPMulticastTransportSession implements IUDPTransportSession
{
	private RTPMulticastListener listener = null;

	public void init(RTPMulticastListener listener)
	{
		this.listener = listener;
	}

	public void write(byte[] buffer, int offset, int length, SocketAddress address)
	{
		listener.write(buffer, offset, length, address);
	}
}
