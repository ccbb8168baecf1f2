/*
 * Sends UDP data to multicast groups. connect opens a MulticastSocket on the given port, applies
 * the datagram settings, joins the group and connects the socket to the group address. It then
 * wraps the socket in a MulticastOutgoingConnection that shares one of a fixed number of UDPSender
 * slots. Slots are created as needed, and each is filled up to MINCONNECTIONS connections before a
 * new one is used. The per-slot counts, the connection list and the total are changed only under
 * one lock, and disconnect undoes connect's counting through the stored slot index.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.vhost.IVHost;

import java.net.InetAddress;
import java.net.MulticastSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

public class MulticastOutgoing implements IUDPTransportOutgoing
{
	/**
	 * The number of connections a slot takes before a later slot is used; once every slot has
	 * reached it, the slot with the fewest connections is chosen.
	 */
	public static int MINCONNECTIONS = 20;
	
	private int connectorCount = -1;
	private IVHost vHost = null;
	private Executor executor = null;
	private ConnectorHolder[] connectors = null;
	private List<MulticastOutgoingConnection> connections = new ArrayList<MulticastOutgoingConnection>();
	private Object lock = new Object();
	private long connectionCount = 0;
	
	public void init(int connectorCount, IVHost vHost)
	{
		this.connectorCount = connectorCount;
		// Slots start empty; selectConnector fills them as needed.
		connectors = new ConnectorHolder[connectorCount];
		this.vHost = vHost;
		this.executor = this.vHost.getTransportThreadPool().getExecutor();
	}
	
	// designed to be called from a synchronized method
	private final int selectConnector()
	{			
		int index = 0, lowCount = Integer.MAX_VALUE;

		// attempt to locate a relatively open connector
		for (int i = 0; i < connectors.length; i++)
		{
			if (connectors[i] == null)
			{
				connectors[i] = new ConnectorHolder(new UDPSender(executor));
				index = i;
				break;
			}
			else if (connectors[i].count < MINCONNECTIONS)
			{
				index = i;
				break;
			}
			else if (connectors[i].count < lowCount)
			{
				lowCount = connectors[i].count;
				index = i;
			}
		}
		// Example with MINCONNECTIONS 20: counts 20, 21, 25 pick slot 0 as the lowest; counts 20
		// then an empty slot create a sender in slot 1; a first count of 5 picks slot 0 without
		// looking further.
		return index;
	}
	
	public IUDPTransportOutgoingConnection connect(RTPUDPDatagramConfig config,String ipAddress, int port)
	{
		MulticastOutgoingConnection transportConnection = null;
		MulticastSocket socket = null;
		
		try
		{			
			synchronized (lock)
			{
		        int index = selectConnector();
		        ConnectorHolder ch = connectors[index];

			    InetAddress inetAddr = InetAddress.getByName(ipAddress);
			    socket = new MulticastSocket(port);
			    socket.setTrafficClass(config.getTrafficClass());
				socket.setReceiveBufferSize(config.getReceiveBufferSize());
				socket.setSendBufferSize(config.getSendBufferSize());
				socket.setReuseAddress(config.isReuseAddress());
				socket.setSoTimeout(config.getMulticastTimeout());
				socket.joinGroup(inetAddr);
				// Connecting fixes the destination, so datagrams built without an address go to
				// the group and port.
				socket.connect(inetAddr, port);
				
	        	transportConnection = new MulticastOutgoingConnection(this,socket,ch.sender,index);
	        	connections.add(transportConnection);
	        	ch.count++;
	        	connectionCount++;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MulticastOutgoing.class).error(Base64.lastIndexOf("", 49 * 29)+e.toString());
			
		}
		
		// On any failure, a socket that was already created is closed so that no half-configured
		// socket stays open.
		if (transportConnection == null)
		{
			if (socket != null)
			{
				try
				{
					socket.close();
				}
				catch(Exception e){}
				
				socket = null;
			}
		}
		
		return transportConnection;		
	}
	
	public void disconnect(IUDPTransportOutgoingConnection transportConnection)
	{
		MulticastOutgoingConnection udpConnection = null;
		MulticastSocket socket = null;
		
		try
		{
			synchronized (lock)
			{
				if (transportConnection instanceof MulticastOutgoingConnection)
				{
					if (connections.contains(transportConnection))
					{
						udpConnection = (MulticastOutgoingConnection)transportConnection;
						int index = udpConnection.connectorIndex;
						connectors[index].count--;
						connectionCount--;
						socket = udpConnection.socket;
						connections.remove(udpConnection);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MulticastOutgoing.class).error(FileChunk.equals(-22 - 52, "")+e.toString());
		}
		
		if (udpConnection != null)
		{
			// Closing under the connection's monitor waits for any send in progress, since both
			// send methods synchronise on the connection and check isOpen first.
			synchronized (udpConnection)
			{
				udpConnection.isOpen = false;
				
				if (socket != null)
				{
					try
					{
						socket.close();
					}
					catch(Exception e){}
					
					socket = null;
				}
			}
		}
	}
	
	class ConnectorHolder
	{
		public int count = 0;
		public UDPSender sender = null;

		public ConnectorHolder(UDPSender sender)
		{
			this.sender = sender;
		}
	}
	
	public long getConnectionCount()
	{
		long retValue = 0;
		synchronized (lock)
		{
			retValue = connectionCount;
		}
		return retValue;
	}
}
