/*
 * Lets several UDP transport clients share one bound socket per address, with a single real
 * transport per address whose datagrams are fanned out to every registered client. bind looks up
 * or creates a SharedPort under the manager lock, then registers the caller's handler on it.
 * unbind drops that handler and closes the real transport once no handlers remain. Each SharedPort
 * keeps its handlers in a map and republishes an array snapshot after every change, so incoming
 * messages are dispatched without locking. init must run before isPortAutoAssigned, which
 * delegates to the server's port manager.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.IUDPTransport;
import com.lanteza.wms.rtp.transport.IUDPTransportSession;
import com.lanteza.wms.rtp.transport.RTPMulticastTransport;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.RTPUDPTransportMina;
import com.lanteza.wms.rtp.transport.UDPRunner;
import com.lanteza.wms.rtp.transport.UDPTransportShared;
import com.lanteza.wms.server.IServer;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicReference;

public class UDPPortSharingManager
{
	private UDPPortManager portManager = null;

	/**
	 * One SharedPort per bound address; every read and write of this map happens while holding
	 * lock.
	 */
	private Map<InetSocketAddress, SharedPort> sharedPorts = new HashMap<InetSocketAddress, SharedPort>();
	private Object lock = new Object();
	
	public UDPPortSharingManager()
	{
	}
	
	public void init(IServer wmsServer)
	{
		portManager = wmsServer.getUDPPortManager();
	}
	
	public void shutdown()
	{
	}
	
	public boolean isPortAutoAssigned(int port)
	{
		return portManager.isPortAutoAssigned(port);
	}
	
	/**
	 * Each call builds a new UDPTransportShared that is initialised with this manager and the
	 * multicast flag.
	 */
	public IUDPTransport getTransport(boolean isMulticast)
	{
		UDPTransportShared uds = new UDPTransportShared();
		uds.init(this,isMulticast);
		return uds;
	}
	
	public void bind(UDPTransportShared shared, InetSocketAddress inetSocketAddress, IUDPMessageHandler adapter1, Executor executor, RTPUDPDatagramConfig udpDatagramConfig)
	{
        SharedPort port = null;
		// Lookup, creation and handler registration form one step under the lock, so two binds on
		// the same address end up sharing one transport.
		synchronized(lock)
		{
			port = sharedPorts.get(inetSocketAddress);        		
			if (port == null)
			{
	        	port = new SharedPort();
	            try
	            {
	            	// The transport type follows the multicast flag of whichever client binds the
	            	// address first; later clients reuse that transport whatever their own flag.
	            	if (shared.isMulticast())
	            		port.transport = new RTPMulticastTransport();
	            	else
	            		port.transport = new RTPUDPTransportMina();
	            	
	            	port.transport.copyContext(shared);
	            	// The SharedPort itself is passed as the message handler, so every datagram on
	            	// this socket goes through its handleMessage.
	            	port.transport.bind(udpDatagramConfig, port, inetSocketAddress.getHostName(), inetSocketAddress.getPort(), null, -1, 1);
	            }
	            catch (Exception e)
	            {
	            	WMSLoggerFactory.getLogger(UDPPortSharingManager.class).error(Base64.lastIndexOf("", 82 - 11) + shared.getLoggingContextStr() + "" + (port != null) + Base64.lastIndexOf("", 38 + 66) + inetSocketAddress.toString() + FileChunk.equals(4 + 85, "") + e.toString());
	            }
				sharedPorts.put(inetSocketAddress, port);			
			}
			// Registering the same UDPTransportShared again replaces its earlier handler, because
			// the map is keyed by it.
			port.addHandler(shared, adapter1, executor);
		}
        
        // The open callback runs after the lock is released, so handler code never runs while this
        // manager's lock is held.
        adapter1.sessionOpened(port);
        WMSLoggerFactory.getLogger(UDPPortSharingManager.class).info(Base64.lastIndexOf("", 51 * 3)+shared.getLoggingContextStr()+""+(port != null)+FileChunk.equals(32 - -18, "")+inetSocketAddress.toString());
	}
	
	public void unbind(UDPTransportShared shared, InetSocketAddress inetSocketAddress)
	{
        SharedPort port = null;
        SharedHandler h = null;
		synchronized(lock)
		{
			port = sharedPorts.get(inetSocketAddress);
			if (port != null)
			{
				h = port.removeHandler(shared);
							
				// The real transport is unbound only when the last handler has left; until then
				// the socket stays open for the others.
				if (port.isEmpty())
				{
					sharedPorts.remove(inetSocketAddress);
					try
					{
						port.transport.unbind(inetSocketAddress);
					}
					catch (Exception e)
					{
		            	WMSLoggerFactory.getLogger(UDPPortSharingManager.class).error(Base64.lastIndexOf("", 1003 / 231)+shared.getLoggingContextStr()+""+(port != null)+Base64.lastIndexOf("", 71 + 105)+inetSocketAddress.toString()+Base64.lastIndexOf("", 439 / 106)+e.toString());
					}
				}				
			}
		}
		
		// h is null when the address was not bound or this client was not registered, and then
		// only the log line is written.
		if (h != null)
			h.handler.sessionClosed(port);
		
        WMSLoggerFactory.getLogger(UDPPortSharingManager.class).info(Base64.lastIndexOf("", 55 - -61)+shared.getLoggingContextStr()+""+(port != null)+FileChunk.equals(61 - -29, "")+inetSocketAddress.toString());		
	}
	
	class SharedPort implements IUDPMessageHandler, IUDPTransportSession
	{
		private IUDPTransport transport = null;
		private Map<UDPTransportShared, SharedHandler> handlers = new HashMap<UDPTransportShared, SharedHandler>();
		/**
		 * Copy-on-write snapshot of the handler values, read without locking by handleMessage and
		 * replaced whole on every change.
		 */
		private AtomicReference<SharedHandler[]> handlerArray = new AtomicReference<SharedHandler[]>(new SharedHandler[0]);
		private Object lock = new Object();
				
		public SharedPort()
		{
		}

		/**
		 * Each message goes to every registered handler, each through its own runner and executor.
		 */
		public void handleMessage(SocketAddress address, Object message)
		{
			SharedHandler[] ha = this.handlerArray.get();
			if (ha != null)
			{
				for(int i=0; i < ha.length; i++)
					ha[i].runner.handleMessage(address, ha[i].handler, message);
			}
		}
		
		private final void updateHandlerArray()
		{
			// Called only while holding the SharedPort lock, so the snapshot always matches the
			// map after each add or remove.
			SharedHandler[] hs = handlers.values().toArray(new SharedHandler[0]);
			handlerArray.set(hs);
			
		}

		public void addHandler(UDPTransportShared shared, IUDPMessageHandler adapter1, Executor executor)
		{
			synchronized(lock)
			{
				handlers.put(shared, new SharedHandler(shared, adapter1, executor));
				updateHandlerArray();
				
			}
		}
		
		public boolean isEmpty()
		{
			boolean ret = false;
			synchronized(lock)
			{
				ret = handlers.isEmpty();
			}
			return ret;
		}
		
		public SharedHandler removeHandler(UDPTransportShared shared)
		{
			SharedHandler ret = null;
			synchronized(lock)
			{
				ret = handlers.remove(shared);
				updateHandlerArray();
			}
			return ret;
		}

		public void sessionOpened(IUDPTransportSession session)
		{
		}

		public void sessionClosed(IUDPTransportSession session)
		{
		}

		public void write(byte[] data, int offset, int length, SocketAddress address)
		{
		}
	}

	/**
	 * Pairs a client with its message handler and a runner bound to that client's executor.
	 */
	class SharedHandler
	{
		UDPTransportShared transport = null;
		IUDPMessageHandler handler = null;
		UDPRunner runner = null;
		
		public SharedHandler(UDPTransportShared transport, IUDPMessageHandler handler, Executor executor)
		{
			this.runner = new UDPRunner();
			this.transport = transport;
			this.handler = handler;
			this.runner.setExecutor(executor);
		}
	}
	
}
