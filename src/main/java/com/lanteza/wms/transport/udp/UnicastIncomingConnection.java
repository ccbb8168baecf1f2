/*
 * Records an incoming unicast UDP connection: its owner, the MINA datagram acceptor, the index of
 * the connector it was placed on, and the RTP handler, which supplies the connection's local
 * address.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.wms.rtp.transport.RTPUDPHandler;

import java.net.InetSocketAddress;

import org.apache.mina.transport.socket.nio.DatagramAcceptor;

public class UnicastIncomingConnection implements IUDPTransportIncomingConnection
{
	public UnicastIncoming parent = null;
	public DatagramAcceptor acceptor = null;
	public int connectorIndex = -1;
	public RTPUDPHandler handlerAdapter = null;

	public UnicastIncomingConnection(UnicastIncoming parent, DatagramAcceptor acceptor, int connectorIndex, RTPUDPHandler handlerAdapter)
	{
		this.parent = parent;
		this.acceptor = acceptor;
		this.connectorIndex = connectorIndex;
		this.handlerAdapter = handlerAdapter;
	}

	/**
	 * Delegates to the handler, so a connection built with a null handler throws a
	 * NullPointerException here.
	 */
	public InetSocketAddress getAddress()
	{
		return handlerAdapter.getLocalAddress();
	}
}
