/*
 * Opens outbound TCP connections for RTSP-style exchanges through one shared MINA SocketConnector.
 * Callers use the single instance from getInstance and call connect with their own handler; the
 * connector and its configuration are built on the first connect and reused afterwards. connect
 * blocks until the attempt finishes and returns the open session, or null after logging the
 * failure.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.HostPortConfig;

import java.net.InetSocketAddress;

import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.RuntimeIOException;
import org.apache.mina.transport.socket.nio.SocketConnector;
import org.apache.mina.transport.socket.nio.SocketConnectorConfig;

public class RTPSessionDescriptionDataProviderBasicRTSPConnection
{
	private static RTPSessionDescriptionDataProviderBasicRTSPConnection instance = null;
	private static Object lock = new Object();
	private HostPortConfig hostPortConfig = new HostPortConfig();
	
	/**
	 * Creates the shared instance on first use; holding the lock means concurrent first callers
	 * still get one object.
	 */
	public static RTPSessionDescriptionDataProviderBasicRTSPConnection getInstance()
	{
		synchronized(lock)
		{
			if (instance == null)
				instance = new RTPSessionDescriptionDataProviderBasicRTSPConnection();
			return instance;
		}
	}
	
	/**
	 * Reused addresses and keep-alive are recorded in hostPortConfig and only reach sockets when
	 * getConnector copies them into the connector configuration.
	 */
	public RTPSessionDescriptionDataProviderBasicRTSPConnection()
	{
		hostPortConfig.setReuseAddress(true);
		hostPortConfig.setKeepAlive(true);
	}
	
	private SocketConnector connector = null;
	private SocketConnectorConfig connectorConfig = null;
	/**
	 * Builds connector and connectorConfig together on first call, so connect must call this
	 * before it touches connectorConfig.
	 */
	private final SocketConnector getConnector()
	{
		if (connector == null)
		{
			connector = new SocketConnector();
			connectorConfig = new SocketConnectorConfig();
			hostPortConfig.configureSocketConnector(connectorConfig);
		}
		return connector;
	}
	
	/**
	 * Returns null instead of throwing when the connection fails, so callers must check the
	 * result.
	 */
	public IoSession connect(IoHandlerAdapter handler, String host, int port, int sotimeout, String localAddress)
	{
		IoSession ioSession = null;
		try
		{
			SocketConnector connector = getConnector();
			// The timeout is written into the shared configuration, so each call overwrites the
			// value left by the previous one.
			connectorConfig.setConnectTimeout(sotimeout);

			ConnectFuture connectFuture = null;
			// Binding the local side to port 0 lets the operating system pick a free port on the
			// given local address.
			if (localAddress != null)
				 connectFuture = connector.connect(new InetSocketAddress(host, port), new InetSocketAddress(localAddress, 0), handler, connectorConfig);
			else
				 connectFuture = connector.connect(new InetSocketAddress(host, port), handler, connectorConfig);
			// Blocks until the connect attempt completes; getSession then throws
			// RuntimeIOException if it failed, which is caught below.
			connectFuture.join();
			ioSession = connectFuture.getSession();		
		}
		catch (RuntimeIOException re)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPConnection.class).error(FileChunk.equals(73+88,"") + host + "" + port + Base64.lastIndexOf("",24+64) + re.toString());
			ioSession = null;
		}

		return ioSession;
	}
	
}
