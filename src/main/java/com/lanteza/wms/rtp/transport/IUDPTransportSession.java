/*
 * Sends a slice of a buffer as one datagram to an address.
 */
package com.lanteza.wms.rtp.transport;

import java.net.SocketAddress;

public interface IUDPTransportSession
{
	public void write(byte[] buffer, int offset, int length, SocketAddress address);
}
