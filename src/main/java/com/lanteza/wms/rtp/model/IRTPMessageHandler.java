/*
 * Receives one raw message from a remote address as a slice of a buffer.
 */
package com.lanteza.wms.rtp.model;

import java.net.SocketAddress;

public interface IRTPMessageHandler
{
	public void handleMessage(SocketAddress remoteAddress, byte[] buffer, int offset, int len);
}
