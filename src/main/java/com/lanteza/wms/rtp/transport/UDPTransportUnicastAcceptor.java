/*
 * Each call of newInstance builds a new MINA DatagramAcceptor and a new ExpiringSessionRecycler,
 * and the getters return those same two objects. Nothing here joins the recycler to the acceptor,
 * and the vhost argument is not read.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.wms.vhost.IVHost;

import org.apache.mina.common.ExpiringSessionRecycler;
import org.apache.mina.common.IoSessionRecycler;
import org.apache.mina.transport.socket.nio.DatagramAcceptor;

/**
 * A datagram acceptor of a vhost and the recycler that keeps its per-remote-address sessions.
 */
public class UDPTransportUnicastAcceptor
{
	private DatagramAcceptor acceptor = null;
	private IoSessionRecycler recycler = null;

	public static UDPTransportUnicastAcceptor newInstance(IVHost vhost)
	{
		UDPTransportUnicastAcceptor ret = new UDPTransportUnicastAcceptor();
		ret.acceptor = new DatagramAcceptor();
		ret.recycler = new ExpiringSessionRecycler();
		return ret;
	}

	public DatagramAcceptor getAcceptor()
	{
		return acceptor;
	}

	public IoSessionRecycler getRecycler()
	{
		return recycler;
	}
}
