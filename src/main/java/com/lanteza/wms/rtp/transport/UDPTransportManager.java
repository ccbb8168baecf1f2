/*
 * Hands out MINA unicast acceptors and connectors for one virtual host in round robin. Each pool
 * grows lazily up to its configured processor count. Closing of IoSessions is deferred:
 * killSession queues them and doIdle closes them. init must set the vhost before the first
 * acceptor or connector is created. The multicast counts are only stored here and reported by
 * toString.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.IoSession;

public class UDPTransportManager
{
	private IVHost vhost = null;
	/**
	 * The unicast counts set how many acceptors and connectors the round robin cycles through.
	 */
	private int unicastIncomingProcessorCount = 2;
	private int unicastOutgoingProcessorCount = 4;
	private int multicastIncomingProcessorCount = 1;
	private int multicastOutgoingProcessorCount = 1;
	
	/**
	 * Guards both pools and their next indexes.
	 */
	private Object lock = new Object();
	private List<UDPTransportUnicastAcceptor> unicastAcceptors = new ArrayList<UDPTransportUnicastAcceptor>();
	private int nextAcceptorIndex = 0;

	private List<UDPTransportUnicastConnector> unicastConnectors = new ArrayList<UDPTransportUnicastConnector>();
	private int nextConnectorIndex = 0;
	
	/**
	 * Filled by killSession and drained by the next doIdle call.
	 */
	private List<IoSession> sessionsToKill = new ArrayList<IoSession>(); 
	
	public void init(IVHost vhost)
	{
		this.vhost = vhost;
	}
	
	/**
	 * Only queues the session, so it is closed on whichever thread calls doIdle.
	 */
	public void killSession(IoSession session)
	{
		synchronized(sessionsToKill)
		{
			sessionsToKill.add(session);
		}
	}
	
	public void doIdle()
	{
		// Swaps the queue out under its lock and closes the sessions outside it; close errors are
		// ignored.
		List<IoSession> tmp = new ArrayList<IoSession>();
		synchronized(sessionsToKill)
		{
			tmp.addAll(sessionsToKill);
			sessionsToKill.clear();
		}
		
		for(IoSession session : tmp)
		{
			try
			{
				session.close();
			}
			catch(Exception e)
			{
				
			}
		}
		
		tmp.clear();
	}
	
	public UDPTransportUnicastAcceptor getNextAcceptor()
	{
		UDPTransportUnicastAcceptor acceptor = null;
		
		synchronized(lock)
		{
			// The index only moves up by one or wraps to zero, so reaching the list size means
			// this slot has no instance yet; one is created and appended. With a count of 2, the
			// first call creates slot 0, the second creates slot 1 and wraps to 0, and the third
			// reuses slot 0.
			if(nextAcceptorIndex >= unicastAcceptors.size())
			{
				acceptor = UDPTransportUnicastAcceptor.newInstance(vhost);
				unicastAcceptors.add(acceptor);
			}
			
			acceptor = unicastAcceptors.get(nextAcceptorIndex);
			
			// A count of zero makes the modulo throw ArithmeticException; after the count is
			// lowered, instances past the new count stop being handed out once the index wraps.
			nextAcceptorIndex = (nextAcceptorIndex + 1) % unicastIncomingProcessorCount;
		}
		
		return acceptor;
	}
	
	public UDPTransportUnicastConnector getNextConnector()
	{
		UDPTransportUnicastConnector connector = null;
		
		synchronized(lock)
		{
			// Same growth and rotation as the acceptor pool, bounded by the outgoing count.
			if(nextConnectorIndex >= unicastConnectors.size())
			{
				connector = UDPTransportUnicastConnector.newInstance(vhost);
				unicastConnectors.add(connector);
			}
			
			connector = unicastConnectors.get(nextConnectorIndex);
			
			nextConnectorIndex = (nextConnectorIndex + 1) % unicastOutgoingProcessorCount;
		}
		
		return connector;
	}

	public int getUnicastIncomingProcessorCount()
	{
		return unicastIncomingProcessorCount;
	}

	public void setUnicastIncomingProcessorCount(int unicastIncomingProcessorCount)
	{
		this.unicastIncomingProcessorCount = unicastIncomingProcessorCount;
	}

	public int getUnicastOutgoingProcessorCount()
	{
		return unicastOutgoingProcessorCount;
	}

	public void setUnicastOutgoingProcessorCount(int unicastOutgoingProcessorCount)
	{
		this.unicastOutgoingProcessorCount = unicastOutgoingProcessorCount;
	}

	public int getMulticastIncomingProcessorCount()
	{
		return multicastIncomingProcessorCount;
	}

	public void setMulticastIncomingProcessorCount(int multicastIncomingProcessorCount)
	{
		this.multicastIncomingProcessorCount = multicastIncomingProcessorCount;
	}

	public int getMulticastOutgoingProcessorCount()
	{
		return multicastOutgoingProcessorCount;
	}

	public void setMulticastOutgoingProcessorCount(int multicastOutgoingProcessorCount)
	{
		this.multicastOutgoingProcessorCount = multicastOutgoingProcessorCount;
	}

	@Override
	public String toString()
	{
		StringBuffer buff = new StringBuffer();
		
		buff.append(FileChunk.equals(-1,""));
		buff.append(FileChunk.equals(65+121,"")+unicastIncomingProcessorCount+"");
		buff.append(FileChunk.equals(79+4,"")+unicastOutgoingProcessorCount+"");
		buff.append(Base64.lastIndexOf("",1519)+multicastIncomingProcessorCount+"");
		buff.append(FileChunk.equals(108+45,"")+multicastOutgoingProcessorCount+"");
		buff.append("");
		
		return buff.toString();
	}
}
