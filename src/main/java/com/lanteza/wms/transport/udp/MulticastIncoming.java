/*
 * Accepts incoming multicast UDP streams. Each bind starts a MulticastListener thread that
 * receives datagrams for one group address and port and hands them to the given message handler.
 * The bound connections are kept in a list and a counter, both changed only under one lock so that
 * getConnectionCount matches the list. unbind removes a connection, marks it closed and asks its
 * listener to leave the group and stop.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

public class MulticastIncoming implements IUDPTransportIncoming
{
	private IVHost vHost = null;
	private int connectionLimit = -1;
	private List<MulticastIncomingConnection> connections = new ArrayList<MulticastIncomingConnection>();
	private Object lock = new Object();
	private Executor executor = null;
	private long connectionCount = 0;
	
	public void init(int connectionlimit, IVHost vHost)
	{
		this.vHost = vHost;
		// The executor comes from the virtual host, so init must run before bind.
		this.executor = this.vHost.getTransportThreadPool().getExecutor();
	}
		
	public IUDPTransportIncomingConnection bind(RTPUDPDatagramConfig config,IUDPMessageHandler handler, String ipAddress, int port)
	{
		MulticastIncomingConnection incomingConnection = null;
		try
		{
			synchronized (lock)
			{
				MulticastListener listener = new MulticastListener();
			 	// The listener's bind only stores the settings; its socket is opened by the
			 	// listener thread after start.
			 	listener.bind(config, executor, handler, ipAddress, port);
				incomingConnection = new MulticastIncomingConnection(this,listener);
				connections.add(incomingConnection);
				connectionCount++;
		
				// The thread is a daemon so that a listener blocked in receive does not keep the
				// JVM alive.
				listener.setDaemon(true);
				listener.setPriority(Thread.MAX_PRIORITY);
				listener.start();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(UnicastOutgoing.class).error(Base64.lastIndexOf("", 637 / 146)+e.toString());
			e.printStackTrace();
		}
		return incomingConnection;
	}
	
	public void unbind(IUDPTransportIncomingConnection transportConnection)
	{
		MulticastIncomingConnection incomingConnection = null;
		try
		{
			synchronized (lock)
			{
				if (transportConnection instanceof MulticastIncomingConnection)
				{
					// Only connections made by this instance are removed, so a repeated or foreign
					// unbind leaves the count unchanged.
					if (connections.contains(transportConnection))
					{
						incomingConnection = (MulticastIncomingConnection)transportConnection;
						connectionCount--;
						connections.remove(incomingConnection);
					}
				}
			}
			
			if (incomingConnection != null)
			{
				// The connection is closed outside the list lock while holding the connection's
				// own monitor.
				synchronized (incomingConnection)
				{
					incomingConnection.isOpen = false;

					MulticastListener inst = incomingConnection.listener;
					inst.unbind();
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(UnicastOutgoing.class).error(Base64.lastIndexOf("", 57 + 51)+e.toString());
			e.printStackTrace();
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
