/*
 * Keeps one RTPMulticastListener2 thread per port and lets several host addresses share it, with
 * the listeners map, guarded by its own monitor, keyed by port number. bind creates and starts the
 * thread only for the first bind on a port, then registers the host address with it. unbind drops
 * one host registration and quits the thread once the listener reports none left. unbindAll
 * empties the map under the lock and then unbinds and quits every listener outside it.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

public class RTPMulticastTransport2 extends UDPTransportBase implements IUDPTransport
{
	// <port, MulticastListener>
	private Map<Integer, MulticastListener> listeners = new HashMap<Integer, MulticastListener>();
	
	class MulticastListener {
		public InetSocketAddress socketAddress = null;
		public RTPMulticastListener2 listener = null;
		
		public MulticastListener(InetSocketAddress socketAddress, RTPMulticastListener2 listener) {
			this.socketAddress = socketAddress;
			this.listener = listener;
		}
	}
	
	public RTPMulticastTransport2() {}
	
	/**
	 * Creates the datagram listeners for the address and port that are passed in and returns the created listener's address. Specify the host string and IP address type for the listener.
	 *
	 */
	public InetSocketAddress bind(RTPUDPDatagramConfig config, IUDPMessageHandler messageHandler, String hoststr, int port, String altHoststr, int altPort, int hostType) {
		// Set true only when this call created the listener, so each port's thread is started once
		// even though bind is called once per host.
		boolean foundListener = false;
		InetSocketAddress address = null;
		
		try {
			Executor executor = getExecutor();
			
			// With a null host the address is the wildcard address, so sockethoststr is its
			// textual IP rather than null.
			address = (hoststr == null ? new InetSocketAddress(port) : new InetSocketAddress(hoststr, port));
			String sockethoststr = address.getAddress().getHostAddress();
			
			Integer portValue = new Integer(port);
			RTPMulticastListener2 listener = null;
			MulticastListener multicastListener = null;
			
			// Doing the lookup and insert under one lock means two concurrent binds on the same
			// port share one listener instead of creating two.
			synchronized (listeners)
			{
				multicastListener = listeners.get(portValue);			
				if (multicastListener == null)
				{
					multicastListener = new MulticastListener(address, new RTPMulticastListener2(config,port,executor));
					listeners.put(portValue,multicastListener);
					foundListener = true;
				}
			}					
			
			listener = multicastListener.listener;
			// Runs for every call, including ones that reuse an existing listener. On a new
			// listener it runs before start, so the handler is registered before the thread
			// begins.
			listener.bind(sockethoststr,messageHandler);
			
			if (foundListener)
			{
				listener.setDaemon(true);
				listener.start();
			}
			
		}
		catch (Exception e) {
			// Failures are only logged. The caller still gets the address, which is null if it
			// could not be built.
			WMSLoggerFactory.getLogger(RTPMulticastTransport2.class).error(FileChunk.equals(9 + 53, "")+e.toString());
			e.printStackTrace();
		}
		
		return address;
	}
	
	/**
	 * Removes all datagram listeners
	 *
	 */	
	public void unbindAll() {
		try {
			List<MulticastListener> listenersCopy = new ArrayList<MulticastListener>();
			synchronized (listeners)
			{
				listenersCopy.addAll(listeners.values());
				listeners.clear();
			}
			
			for (MulticastListener ml : listenersCopy)
			{
				ml.listener.unbindAll();
				ml.listener.quit();
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(RTPMulticastTransport2.class).error(FileChunk.equals(41 - 13, "")+e.toString());
			e.printStackTrace();			
		}
	}
	
	/**
	 * Removes the datagram listener for the address that is passed in.
	 *
	 */	
	public void unbind(InetSocketAddress address) {
		try {
			// The map is keyed by port alone. The host part of the address only selects which
			// registration on the shared listener is removed.
			int portNum = address.getPort();
			Integer port = new Integer(portNum);
			synchronized (listeners)
			{
				MulticastListener multicastListener = listeners.get(port);
				if (multicastListener != null)
				{
					String hostAddress = address.getAddress().getHostAddress();
					// A zero result from the listener's unbind ends the thread and frees the port
					// slot for a later bind.
					if (multicastListener.listener.unbind(hostAddress) == 0)
					{
						multicastListener.listener.quit();
						listeners.remove(port);
					}
				}
			}
			
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(RTPMulticastTransport2.class).error(FileChunk.equals(19 * 27, "")+e.toString());
			e.printStackTrace();
		}
	}	
}
