/*
 * Spreads unicast UDP bindings across a fixed number of DatagramAcceptors, which are created on
 * demand, and tracks which acceptor each binding uses. bind picks an acceptor, builds a config
 * that hands I/O events to the virtual host's transport executor, and tries the requested address
 * before falling back to the wildcard address on the same port. Each binding is recorded as a
 * UnicastIncomingConnection and counted against its acceptor. unbind reverses that bookkeeping
 * under the lock, then releases the handler and the acceptor binding outside it. The connector
 * array, per-acceptor counts, connection list and total count are all guarded by one lock.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.RTPUDPHandler;
import com.lanteza.wms.rtp.transport.RTPUDPTransportMina;
import com.lanteza.wms.vhost.IVHost;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import org.apache.mina.common.IoSessionConfig;
import org.apache.mina.common.ThreadModel;
import org.apache.mina.filter.executor.ExecutorExecutor;
import org.apache.mina.filter.executor.ExecutorFilter;
import org.apache.mina.transport.socket.nio.DatagramAcceptor;
import org.apache.mina.transport.socket.nio.DatagramAcceptorConfig;
import org.apache.mina.transport.socket.nio.DatagramSessionConfig;

public class UnicastIncoming implements IUDPTransportIncoming
{
    /**
     * Load threshold: an acceptor with fewer bindings than this is filled before the least-loaded
     * search is used.
     */
    public static int MINCONNECTIONS = 20;
    
    private IVHost vhost = null;
    private int connectorCount = -1;
    private ConnectorHolder connectors[] = null;
    private List<UnicastIncomingConnection> connections = new ArrayList<UnicastIncomingConnection>();
    private Object lock = new Object();
    private Executor executor = null;
    private long connectionCount = 0;
    
    public UnicastIncoming()
    {
    }
    
    public void init(int connectorCount, IVHost vhost)
    {
    	this.connectorCount = connectorCount;
    	this.connectors = new ConnectorHolder[connectorCount];
    	this.vhost = vhost;
    	// init must run before bind, since this executor backs both the acceptors and the filter
    	// added to each binding.
    	this.executor = this.vhost.getTransportThreadPool().getExecutor();
    }
    
    /**
     * Returns the first empty slot, creating its acceptor, or the first acceptor under
     * MINCONNECTIONS; otherwise the least-loaded acceptor, with the earliest one winning ties. For
     * example, with counts 20, 25 and 22 and the default of 20, no slot breaks the loop and index
     * 0 is returned with a count of 20.
     */
    private final int selectConnectorIndex()
    {
    	int mincount = Integer.MAX_VALUE;
    	int minindex = 0;
    	for (int i = 0; i < connectors.length; i++)
    	{
    		if (connectors[i] == null)
    		{
    			connectors[i] = new ConnectorHolder(new DatagramAcceptor(new ExecutorExecutor(executor)));
    			minindex = i;
    			break;
    		}
    		else if (connectors[i].count < MINCONNECTIONS)
    		{
    			minindex = i;
    			break;
    		}
    		else if (connectors[i].count < mincount)
    		{
    			mincount = connectors[i].count;
    			minindex = i;
    		}
    	}
    	return minindex;
    }
    
    public IUDPTransportIncomingConnection bind(RTPUDPDatagramConfig udpDatagramConfig, IUDPMessageHandler messageHandler, String bindAddress, int bindPort)
    {
    	UnicastIncomingConnection uip = null;
    	try
        {
    		synchronized(lock)
    		{
	    		int connectorIndex = selectConnectorIndex();
	    		ConnectorHolder connectorHolder = connectors[connectorIndex];
	    		
	    		InetSocketAddress inetSocketAddress = null;
	    		// A null bindAddress means the wildcard address on bindPort.
	    		if (bindAddress == null)
	        		inetSocketAddress = new InetSocketAddress(bindPort);
	    		else
	        		inetSocketAddress = new InetSocketAddress(bindAddress, bindPort);
	        	
		        DatagramAcceptorConfig acceptorConfig = new DatagramAcceptorConfig();
		        // MANUAL thread model plus an ExecutorFilter means session events are handled on
		        // the virtual host's executor rather than on threads of the acceptor's own.
		        acceptorConfig.setThreadModel(ThreadModel.MANUAL);
		        acceptorConfig.getFilterChain().addLast(Base64.lastIndexOf("", -57 - -61), new ExecutorFilter(new ExecutorExecutor(executor)));
		        IoSessionConfig sessionConfig = acceptorConfig.getSessionConfig();
		        if (udpDatagramConfig != null && sessionConfig instanceof DatagramSessionConfig)
		            udpDatagramConfig.configureSessionConfig((DatagramSessionConfig)sessionConfig);
		
		        // The handler is tied to the address it serves, so it is rebuilt when the fallback
		        // changes the address.
		        RTPUDPHandler rtpUdpHandler = new RTPUDPHandler(messageHandler, inetSocketAddress, null);
		        
		        boolean success = false;;
		        String errstr = FileChunk.equals(39 * 11, "");
		
		    	// try specific address first
		        try
		        {
		        	connectorHolder.acceptor.bind(inetSocketAddress, rtpUdpHandler, acceptorConfig);
		        	success = true;
		        }
		        catch(Exception e)
		        {
		        	errstr = e.toString();
		        }
		
		        // try wildcard address
		        if (!success && inetSocketAddress.getAddress() != null)
		        {
		        	inetSocketAddress = new InetSocketAddress(inetSocketAddress.getPort());
		            rtpUdpHandler = new RTPUDPHandler(messageHandler, inetSocketAddress, null);
		
		            try
		            {
		            	connectorHolder.acceptor.bind(inetSocketAddress, rtpUdpHandler, acceptorConfig);
		            	success = true;
		            }
		            catch(Exception e)
		            {
		            	errstr = e.toString();
		            }
		        }
		    	
		        if (success)
		        {
		            WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(FileChunk.equals(-65 - -26, "") + inetSocketAddress.toString());
		        }
		        else
		        {
		        	WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).warn(Base64.lastIndexOf("", 9 - 8) + inetSocketAddress.toString() + Base64.lastIndexOf("", 3 * 13) + errstr);
		        }
	        	// The connection is recorded and counted whether or not a bind succeeded, so a
	        	// later unbind always balances the counts.
	        	uip = new UnicastIncomingConnection(this, connectorHolder.acceptor, connectorIndex, rtpUdpHandler);
	        	connections.add(uip);
	        	connectorHolder.count++;
	        	connectionCount++;
    		}
        }
        catch(Exception e)
        {
            // Any exception leaves uip null, and callers receive null instead of a connection.
            WMSLoggerFactory.getLogger(UnicastOutgoing.class).error(Base64.lastIndexOf("", 543 / 90) + e.toString());
            e.printStackTrace();
        }
        
        return uip;
    }		
    
    public void unbind(IUDPTransportIncomingConnection uip)
    {
    	UnicastIncomingConnection uipc = null;
    	try
        {
    		synchronized(lock)
    		{
    	    	// Only connections still in the list are handled, so a repeated or foreign unbind
    	    	// cannot lower the counts twice.
    	    	if (uip instanceof UnicastIncomingConnection && connections.contains(uip))
    	    	{
    	    		uipc = (UnicastIncomingConnection)uip;
    	    		int connectorIndex = uipc.connectorIndex;
    	    		connectors[connectorIndex].count--;
    	    		connectionCount--;
    	    		connections.remove(uipc);
    	    	}
    		}
    		if (uipc != null)
    		{
    	    	// The handler and acceptor binding are released outside the manager lock, holding
    	    	// only this connection's monitor.
    	    	synchronized(uipc)
    	    	{
    		    	uipc.handlerAdapter.unbind();
    		    	uipc.acceptor.unbind(uipc.getAddress());
    	    	}
    		}
        }
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(UnicastOutgoing.class).error(Base64.lastIndexOf("", -110 + 117) + e.toString());
            e.printStackTrace();
        }
    }
    
    public long getConnectionCount()
    {
    	synchronized(lock)
    	{
    		return connectionCount;
    	}
    }
    
    /**
     * An acceptor and the number of bindings assigned to it; count is changed only under the
     * UnicastIncoming lock.
     */
    class ConnectorHolder
    {
		public DatagramAcceptor acceptor = null;
		public int count = 0;
	
		public ConnectorHolder(DatagramAcceptor acceptor)
		{
			this.acceptor = acceptor;
		}
    }
}
