/*
 * Opens outgoing unicast UDP connections through MINA datagram connectors, spread over a fixed
 * array of connector slots that init sizes. connect picks the slot with the fewest connections,
 * creates its connector on first use, configures the session from the optional RTP datagram
 * config, waits for the connect, and records the connection and the slot's count. disconnect
 * lowers the count and closes the session. The connection list, the connector array and the counts
 * are guarded by one lock object. init must run before connect, because the arrays are null until
 * then.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.RTPUDPHandler;
import com.lanteza.wms.vhost.IVHost;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.IoSessionConfig;
import org.apache.mina.transport.socket.nio.DatagramConnector;
import org.apache.mina.transport.socket.nio.DatagramConnectorConfig;
import org.apache.mina.transport.socket.nio.DatagramSessionConfig;

/**
 * Outgoing unicast UDP connections spread over a fixed number of datagram connectors.
 */
public class UnicastOutgoing implements IUDPTransportOutgoing
{
	private DatagramConnector[] connectors = null;
	private int[] counts = null;
	private List<UnicastOutgoingConnection> connections = new ArrayList<UnicastOutgoingConnection>();
	private Object lock = new Object();

	public void init(int connectorCount, IVHost vhost)
	{
		connectors = new DatagramConnector[connectorCount];
		counts = new int[connectorCount];
	}

	public IUDPTransportOutgoingConnection connect(RTPUDPDatagramConfig config, String ipAddress, int port)
	{
		UnicastOutgoingConnection connection = null;
		try
		{
			synchronized (lock)
			{
				int index = 0;
				// Picks the least-used slot, and ties keep the lowest index: with counts {2,1,1},
				// index becomes 1 at i=1 and stays 1 at i=2 because 1 < 1 is false.
				for (int i = 1; i < counts.length; i++)
				{
					if (counts[i] < counts[index])
						index = i;
				}
				// Connectors are created lazily, the first time their slot is chosen.
				if (connectors[index] == null)
					connectors[index] = new DatagramConnector();

				DatagramConnectorConfig connectorConfig = new DatagramConnectorConfig();
				IoSessionConfig sessionConfig = connectorConfig.getSessionConfig();
				// A null config, or a session config of another type, leaves MINA's defaults in
				// place.
				if (config != null && sessionConfig instanceof DatagramSessionConfig)
					config.configureSessionConfig((DatagramSessionConfig)sessionConfig);

				InetSocketAddress address = new InetSocketAddress(ipAddress, port);
				RTPUDPHandler handlerAdapter = new RTPUDPHandler(null, address, null);
				ConnectFuture connectFuture = connectors[index].connect(address, handlerAdapter, connectorConfig);
				// Blocks until the connect completes while still holding the lock, so other
				// connects and disconnects wait for it.
				connectFuture.join();
				connection = new UnicastOutgoingConnection(this, connectors[index], index, handlerAdapter, connectFuture);
				connections.add(connection);
				counts[index]++;
			}
		}
		catch (Exception e)
		{
			// Any failure is logged and gives null. Examples are connect before init (null
			// counts), or a count of zero, where connectors[0] is out of bounds.
			WMSLoggerFactory.getLogger(UnicastOutgoing.class).error("UnicastOutgoing.connect: " + e.toString());
		}
		return connection;
	}

	public void disconnect(IUDPTransportOutgoingConnection transportConnection)
	{
		UnicastOutgoingConnection connection = null;
		synchronized (lock)
		{
			// Only a connection still in the list is counted down and closed, so a second
			// disconnect of the same connection does nothing.
			if (connections.remove(transportConnection))
			{
				connection = (UnicastOutgoingConnection)transportConnection;
				counts[connection.connectorIndex]--;
			}
		}
		if (connection != null)
		{
			// The session is closed after the pool lock is released, under the connection's own
			// monitor, with isOpen cleared first.
			synchronized (connection)
			{
				connection.isOpen = false;
				if (connection.connectFuture != null && connection.connectFuture.getSession() != null)
					connection.connectFuture.getSession().close();
			}
		}
	}

	public long getConnectionCount()
	{
		synchronized (lock)
		{
			return connections.size();
		}
	}
}
