/*
 * A session whose writes go to the UDP listener given to init. init must come before write, or
 * write meets a null listener.
 */
package com.lanteza.wms.rtp.transport;

import java.net.SocketAddress;

public class RTPUDPTransportSession implements IUDPTransportSession
{
	private RTPUDPListener listener = null;

	public void init(RTPUDPListener listener)
	{
		this.listener = listener;
	}

	public void write(byte[] buffer, int offset, int length, SocketAddress address)
	{
		listener.write(buffer, offset, length, address);
	}
}
