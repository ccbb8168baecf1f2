/*
 * Opens outgoing TCP connections for media casters of one virtual host through a single MINA
 * SocketConnector. The connector and its config are created on first use from the host's media
 * caster settings and thread pool, then reused for every later call. connect blocks until the
 * attempt finishes and returns the session, or null when MINA reports an I/O failure.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.VHost;

import java.net.InetSocketAddress;

import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.RuntimeIOException;
import org.apache.mina.transport.socket.nio.SocketConnector;
import org.apache.mina.transport.socket.nio.SocketConnectorConfig;
import org.apache.mina.filter.executor.ExecutorExecutor;

public class MediaCasterConnection
{

	private VHost vHost = null;
	private SocketConnector connector = null;
	private SocketConnectorConfig connectorConfig = null;

	public MediaCasterConnection(VHost vHost)
	{
		this.vHost = vHost;
	}
	
	/**
	 * Creates the connector and the config together on the first call, so connectorConfig is valid
	 * only after this has run; connect always calls it first.
	 */
	private final SocketConnector getConnector(){
		if(connector == null){
			connector = new SocketConnector(vHost.getMediaCasterSettings().getMediaCasterProcessorCount(), new ExecutorExecutor(vHost.getThreadPool().getExecutor()));
			connectorConfig = new SocketConnectorConfig();
			vHost.getMediaCasterSettings().getMediaCasterHostPortConfig().configureSocketConnector(connectorConfig);
		}
		return connector;
	}

	public IoSession connect(IoHandlerAdapter targetIoListener, String host, int port, int connectionTimeout)
	{
		return connect(targetIoListener, host, port, connectionTimeout, null);
	}
	
	public IoSession connect(IoHandlerAdapter targetIoListener, String host, int port, int connectionTimeout, String inetAddressBinding)
	{
		IoSession connectSession = null;
		
		SocketConnector connector = getConnector();

		ConnectFuture connectFuture = null;
		
		try
		{
			// The config is shared, so each call's timeout replaces the previous one before
			// connecting.
			connectorConfig.setConnectTimeout(connectionTimeout);

			if (inetAddressBinding != null)
			{
				// Port 0 in the local address lets the operating system choose the local port
				// while binding to the given interface address.
				connectFuture = connector.connect(new InetSocketAddress(host, port), new InetSocketAddress(inetAddressBinding, 0), targetIoListener, connectorConfig);
			}
			else
			{
				connectFuture = connector.connect(new InetSocketAddress(host, port), targetIoListener, connectorConfig);
			}
			
			// Waits for the attempt to finish. If it failed, getSession throws RuntimeIOException,
			// which lands in the catch below.
			connectFuture.join();
			connectSession = connectFuture.getSession();
		}
		catch (RuntimeIOException e)
		{
			WMSLoggerFactory.getLogger(MediaCasterConnection.class).error(FileChunk.equals(815/176,"") + host + "" + port +Base64.lastIndexOf("", 40-35)+ e.toString());
			connectSession = null;
		}

		return connectSession;
	}
}
