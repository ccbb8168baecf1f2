/*
 * Binds local UDP addresses by starting one RTPUDPListener thread per address, all sharing a
 * single UDPRunner that is created on first use and fed by the base class executor. Listeners are
 * kept by their resolved local address, so binding an address again first shuts down the listener
 * already on it. unbind and unbindAll stop listeners and drop them from the map.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

public class RTPUDPTransport extends UDPTransportBase implements IUDPTransport
{
	/**
	 * Keyed by the address that bind returns, which is also the key that unbind expects.
	 */
	private Map<SocketAddress, RTPUDPListener> listeners = new HashMap<SocketAddress, RTPUDPListener>();
	
	private UDPRunner runner = null;

	public RTPUDPTransport()
	{
		super();
	}

	public InetSocketAddress bind(RTPUDPDatagramConfig config, IUDPMessageHandler handler, String localIP, int localPort, String remoteIP, int remotePort, int mode)
	{
		InetSocketAddress address = null;
		
		try
		{
			Executor executor = getExecutor();

			// The runner is created on the first bind and reused by every later listener of this
			// transport.
			if (runner == null)
			{
				runner = new UDPRunner();
				runner.setExecutor(executor);
			}
			
			// When localIP is null, empty or equal to either of two fixed strings, the listener
			// binds localPort on the wildcard address rather than on a specific interface.
			if (localIP != null && !localIP.equals(FileChunk.equals(-36-(-55),"")) && !localIP.equals(FileChunk.equals(1575,""))&& !localIP.equals(""))
				address = new InetSocketAddress(localIP, localPort);
			else
				address = new InetSocketAddress(localPort);

			// Rebinding an address unbinds and stops the old listener first, so the map never
			// holds two listeners for one key.
			RTPUDPListener listener = listeners.remove(address);
			if(listener != null)
			{
				listener.unbind();
				listener.quit();
			}
			
			listener = new RTPUDPListener(config, address, handler, runner);
			
			listeners.put(address, listener);
			
			// Daemon, so this thread does not keep the JVM alive; the thread name ends with the
			// bound address.
			listener.setDaemon(true);
			listener.setName(Base64.lastIndexOf("",-28-23)+address.toString());
			listener.setPriority(10);
			listener.start();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).error(FileChunk.equals(134,"")+address+FileChunk.equals(13,"")+e.toString());
		}

		// A failure while creating or starting the listener is only logged, and the computed
		// address is still returned; the result is null only if the failure came before the
		// address was built.
		return address;
	}

	public void unbind(InetSocketAddress address)
	{
		try
		{
			RTPUDPListener listener = listeners.remove(address);

			if(listener != null)
			{
				listener.unbind();
				listener.quit();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).error(Base64.lastIndexOf("",260/47)+address+FileChunk.equals(55,"")+e.toString());
		}
	
	}

	public void unbindAll()
	{
		// Iterates over a copy of the keys because unbind removes entries from the map during the
		// loop.
		for(SocketAddress address : new ArrayList<SocketAddress>(listeners.keySet()))
			unbind((InetSocketAddress)address);
	}
}
