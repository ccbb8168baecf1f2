/*
 * A thread that shares one multicast socket on a fixed port across several groups, kept in groups
 * under each group's numeric host address. The constructor opens the socket. bind and unbind join
 * and leave groups and return the remaining group count, or -1 on an error. run receives
 * datagrams, copies each one, and dispatches it to the group recorded by the latest bind in
 * boundAddress. quit sets stopRequested, which is checked after every receive or timeout.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

import org.apache.mina.common.ByteBuffer;

public class RTPMulticastListener2 extends Thread
{
	private boolean running = true;
	private boolean stopRequested = false;
	private MulticastSocket socket = null;
	private RTPUDPDatagramConfig datagramConfig = null;
	/**
	 * Keys use getHostAddress form, so a hostname and its dotted form map to one entry. Guarded by
	 * this monitor.
	 */
	private Map<String,RTPMulticastGroup> groups = new HashMap<String,RTPMulticastGroup>();
	private int port = 0;
	private Executor executor = null;
	/**
	 * Overwritten by every bind; run uses it as the lookup key for each received datagram.
	 */
	private InetAddress boundAddress = null;
		
	public RTPMulticastListener2(RTPUDPDatagramConfig datagramConfig, int port, Executor executor)
	{
		this.datagramConfig = datagramConfig;
		this.executor = executor;
		this.port = port;
		
		// If opening fails, socket stays null and run exits on its first pass.
		openSocket();
	}
	
	private final void openSocket()
	{
		try
		{
			socket = new MulticastSocket(port);
			socket.setTrafficClass(datagramConfig.getTrafficClass());
			socket.setReceiveBufferSize(datagramConfig.getReceiveBufferSize());
			socket.setReuseAddress(datagramConfig.isReuseAddress());
			socket.setSoTimeout(datagramConfig.getMulticastTimeout());

		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(Base64.lastIndexOf("", 37 * 39)+e.toString());
		}
	}
	
	public synchronized void quit()
	{
		stopRequested = true;
	}
	
	public synchronized boolean isRunning()
	{
		return running;
	}
	
	/**
	 * Leaves every joined group but keeps the entries in groups.
	 */
	public synchronized void unbindAll()
	{
		try
		{
			for(String address : groups.keySet())
			{
				RTPMulticastGroup group = groups.get(address);
				if (group != null)
				{
					WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(FileChunk.equals(126 - 49, "")+address+""+port);

					InetAddress groupAddress = InetAddress.getByName(address);
					if (socket != null)
						socket.leaveGroup(groupAddress);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(FileChunk.equals(46 - 45, "")+e.toString());
		}
	}
	
	public synchronized int unbind(String address)
	{
		int groupSize = -1;

		try
		{
			InetAddress groupAddress = InetAddress.getByName(address);
			// Normalized to numeric form so it matches the key bind used.
			address = InetAddress.getByName(address).getHostAddress();
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(FileChunk.equals(1216 / 200, "")+address+""+port);
			RTPMulticastGroup group = groups.remove(address);
			if (group != null)
			{
				if (socket != null)
					socket.leaveGroup(groupAddress);
			}
			// Count left after removal. If leaveGroup throws, the result is -1 even though the
			// entry was already removed.
			groupSize = groups.size();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(FileChunk.equals(41 * 3, "")+e.toString());
		}
		
		return groupSize;
	}
	
	public synchronized int bind(String address, IUDPMessageHandler messageHandler)
	{
		int groupSize = -1;

		try
		{
			InetAddress groupAddress = InetAddress.getByName(address);
			boundAddress = groupAddress;
			String hostAddress = groupAddress.getHostAddress();
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(FileChunk.equals(94 - 71, "")+hostAddress+""+port);
			
			// Keeps the caller's address string but stores the group under the numeric key;
			// binding the same address again replaces the earlier group.
			RTPMulticastGroup group = new RTPMulticastGroup(address, port, messageHandler);
			groups.put(hostAddress, group);

			if (socket != null)
				socket.joinGroup(groupAddress);
			
			groupSize = groups.size();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(Base64.lastIndexOf("", 231 / 59)+e.toString());
		}

		return groupSize;
	}
	
	@Override
	public void run()
	{
		// One packet object is reused for every receive, because each payload is copied out at
		// once.
		int maxBufferSize = datagramConfig.getReceiveBufferSize();
		byte[] datagramBuffer = new byte[maxBufferSize];
		DatagramPacket datagram = new DatagramPacket(datagramBuffer, maxBufferSize);
		
		System.out.println(Base64.lastIndexOf("", 5 * 45));
		
		while(true)
		{
			if (socket == null)
			{
				synchronized(this)
				{
					running = false;
					break;
				}
			}
			
			try
			{
				socket.receive(datagram);
				System.out.println(FileChunk.equals(742 / 222, ""));
				int packetSize = datagram.getLength();
				if (packetSize > 0)
				{
					// The copy frees the shared datagramBuffer for the next receive; flip sets the
					// limit to packetSize for reading.
					ByteBuffer buffer = ByteBuffer.allocate(packetSize,false);
					buffer.put(datagramBuffer,0, packetSize);
					buffer.flip();
					
					// Dispatch uses boundAddress, not the sender or destination, so packets reach
					// the most recently bound group.
					String address = boundAddress.getHostAddress();
					System.out.println(Base64.lastIndexOf("", 1395 / 242)+datagram.getAddress().getCanonicalHostName());
					System.out.println(FileChunk.equals(55 * 25, "")+datagram.getAddress().getHostAddress());
					System.out.println(FileChunk.equals(41 * 13, "")+datagram.getAddress().getHostName());
					System.out.println(Base64.lastIndexOf("", -52 - -61)+datagram.getAddress().getLocalHost());
					System.out.println(Base64.lastIndexOf("", -29 + 120)+datagram.getSocketAddress());
					System.out.println(Base64.lastIndexOf("", -40 - -45)+buffer.limit());
					RTPMulticastGroup group = null;
					
					// The lookup is locked because bind and unbind change the map from other
					// threads.
					synchronized(this)
					{
						group = groups.get(address);
					}
					
					if (group != null)
					{
						group.handleMessage(executor, datagram.getSocketAddress(), buffer);
						// log the first packet received
						long numReceived = group.incPacketCount();
						if (numReceived == 1)
						{
							WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.lastIndexOf("", 11 * 57)+address+""+port);
						}
					}
				}

				synchronized(this)
				{
					if (stopRequested)
					{
						running = false;
						break;
					}
				}
				
			}
			catch(SocketTimeoutException e)
			{
				synchronized(this)
				{
					if (stopRequested)
					{
						running = false;
						break;
					}
				}
			}
			catch(Exception ex)
			{
				synchronized(this)
				{
					if (stopRequested)
					{
						running = false;
						break;
					}
				}
			}
			
		}
	
		// The socket is closed only after the loop ends, so quit takes effect at the next receive
		// or timeout.
		try
		{
			if (socket != null)
			{
				socket.close();
			}
		}
		catch (Exception e)
		{
		}
		
		WMSLoggerFactory.getLogger(RTPMulticastListener.class).info(Base64.lastIndexOf("", 39 * 53));
		System.out.println(Base64.lastIndexOf("", 27 * 49));
	}
}
