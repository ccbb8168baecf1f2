/*
 * Shared public state of outgoing UDP connections: the owning transport, an open flag starting
 * true, and a multicast flag.
 */
package com.lanteza.wms.transport.udp;

public abstract class UDPTransportOutgoingConnectionBase implements IUDPTransportOutgoingConnection
{
	public IUDPTransportOutgoing parent = null;
	public boolean isOpen = true;
	public boolean isMulticast = false;
}
