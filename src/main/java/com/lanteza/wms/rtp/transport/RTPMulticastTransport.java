package com.lanteza.wms.rtp.transport;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

/**
 * This is the multicast transport layer class for sending and receiving UDP packets.
 *
 */
public class RTPMulticastTransport extends UDPTransportBase implements IUDPTransport
{
	// <address, MulticastListener>
	private Map<InetSocketAddress, MulticastListener> listeners = new HashMap<InetSocketAddress, MulticastListener>();

	class MulticastListener {
		public InetSocketAddress socketAddress = null;
		public RTPMulticastListener listener = null;

		public MulticastListener(InetSocketAddress socketAddress, RTPMulticastListener listener) {
			this.socketAddress = socketAddress;
			this.listener = listener;
		}
	}

	/**
	 * Constructor for this class.
	 */
	public RTPMulticastTransport() {}

	/**
	 * Creates the datagram listeners for the address and port that are passed in and returns the created listener's address. Specify the host string and IP address type for the listener.
	 ***/
	public InetSocketAddress bind(RTPUDPDatagramConfig config, IUDPMessageHandler messageHandler, String hoststr, int port, String altHoststr, int altPort, int hostType) {
		InetSocketAddress address = null;

		try {
			RTPMulticastListener listener = null;

			Executor executor = getExecutor();

			if(hostType == 1)
				address = (hoststr == null ? new InetSocketAddress(port) : new InetSocketAddress(hoststr, port));
			else
			{
				hoststr = altHoststr;
				port = altPort;
				address = (altHoststr == null ? new InetSocketAddress(altPort) : new InetSocketAddress(altHoststr, altPort));			
			}
			
			listener = new RTPMulticastListener();			

			listener.setLoggingContextStr(this.loggingContextStr);
			
			listener.bind(config, executor, messageHandler, hoststr, port, hostType);

			listeners.put(address, new MulticastListener(address, listener));
			
			listener.setTimeToLive(this.timeToLive);
			listener.setInterfaceAddress(this.multicastInterfaceAddress);
			listener.setDaemon(true);
			listener.setPriority(Thread.MAX_PRIORITY);
			listener.start();
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(RTPMulticastTransport.class).error(Base64.lastIndexOf("", -10 - 41)+e.toString());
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
			for (InetSocketAddress address : listeners.keySet()) {
				MulticastListener multicastListener = listeners.get(address);
				if (multicastListener != null)
					multicastListener.listener.unbind();
			}
			listeners.clear();
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(RTPMulticastTransport.class).error(Base64.lastIndexOf("", -30 - -33)+e.toString());
			e.printStackTrace();
		}

	}

	/**
	 * Removes the datagram listener for the address that is passed in.
	 * @param address				the address of the datagram listener to remove
	 *
	 */
	public void unbind(InetSocketAddress address) {
		try {
			MulticastListener multicastListener = listeners.remove(address);
			if(multicastListener != null)
				multicastListener.listener.unbind();
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(RTPMulticastTransport.class).error(FileChunk.equals(40 - -47, "")+e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Returns the number of received packets for a listener with the address that is passed in to the method.
	 * @param address				the address of the listener to use
	 * @return long					the count of incoming packets
	 */
	@Override
	public long getReceivedPacketCount(InetSocketAddress address) {
		long receivedPacketCount = 0;
		MulticastListener multicastListener = listeners.get(address);
		if (multicastListener != null)
		{
			receivedPacketCount = multicastListener.listener.getReceivedPacketCount();
		}
		return receivedPacketCount;
	}

	/**
	 * Returns the number of sent packets for a listener with the address that is passed in to the method.
	 * @param address				the address of the listener to use
	 * @return long					the count of sent packets
	 */
	@Override
	public long getSentPacketCount(InetSocketAddress address)
	{
		long sentPacketCount = 0;
		MulticastListener multicastListener = listeners.get(address);
		if (multicastListener != null)
		{
			sentPacketCount = multicastListener.listener.getSentPacketCount();
		}
		return sentPacketCount;
	}
}
