/*
 * Each call of newInstance builds a new MINA DatagramConnector and a new ExpiringSessionRecycler,
 * and the getters return those same two objects. Nothing here joins the recycler to the connector,
 * and the vhost argument is not read.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.wms.vhost.IVHost;

import org.apache.mina.common.ExpiringSessionRecycler;
import org.apache.mina.common.IoSessionRecycler;
import org.apache.mina.transport.socket.nio.DatagramConnector;

/**
 * A datagram connector of a vhost and the recycler that keeps its sessions.
 */
public class UDPTransportUnicastConnector
{
	private DatagramConnector connector = null;
	private IoSessionRecycler recycler = null;

	public static UDPTransportUnicastConnector newInstance(IVHost vhost)
	{
		UDPTransportUnicastConnector ret = new UDPTransportUnicastConnector();
		ret.connector = new DatagramConnector();
		ret.recycler = new ExpiringSessionRecycler();
		return ret;
	}

	public DatagramConnector getConnector()
	{
		return connector;
	}

	public IoSessionRecycler getRecycler()
	{
		return recycler;
	}
}
