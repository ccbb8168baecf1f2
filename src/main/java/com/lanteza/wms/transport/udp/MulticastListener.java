/*
 * A thread that receives datagrams from one multicast group and passes each non-empty one to an
 * IUDPMessageHandler. bind only records the configuration, handler, group address and port; the
 * socket is opened and the group joined inside run, so bind must be called before start. Stopping
 * is cooperative: unbind leaves the group and sets a flag that the receive loop checks after every
 * datagram, timeout or error. The loop then ends, closes the socket and clears the running flag.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.RTPUDPTransportMina;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.mina.common.ByteBuffer;

public class MulticastListener extends Thread
{
	/**
	 * Cleared by run when the loop ends; it is read and written under this object's monitor.
	 */
	private boolean running = true;
	private boolean stopRequested = false;
	private MulticastSocket socket = null;
	private RTPUDPDatagramConfig config = null;
	private IUDPMessageHandler messageHandler = null;
	private String address = null;
	private int port = 0;
    private AtomicLong receivedCount = new AtomicLong();
	
	public synchronized  boolean isRunning()
    {
    	return running;
    }
	
	public synchronized void unbind()
	{
		try
		{
			if (socket != null)
			{
				// This leaves the group but does not close the socket; the receive loop closes it
				// after it sees stopRequested.
				socket.leaveGroup(InetAddress.getByName(address));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MulticastListener.class).error(FileChunk.equals(13 - 5, "")+e.toString());
		}
		finally
		{
			// The flag is set in finally so the thread still stops if leaving the group fails.
			stopRequested = true;
		}
		
	}
	
	public synchronized void bind(RTPUDPDatagramConfig config, Executor executor, IUDPMessageHandler messageHandler, String address, int port)
	{
		try
		{
			this.config = config;
			this.messageHandler = messageHandler;
			this.address = address;
			this.port = port;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MulticastListener.class).error(FileChunk.equals(63 * 17, "")+e.toString());
		}
	}
	
	private final void openSocket()
	{
		try
		{
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(FileChunk.equals(718 / 169, "")+address+""+port);
			
			InetAddress groupInetAddress = InetAddress.getByName(address);
			socket = null;
			
			// When the configuration asks for it, the socket is bound to the group address and
			// port; if that fails, the next step falls back to binding only the port.
			if (config.isMulticastBindToAddress())
			{
				try
				{
					if (socket == null)
						socket = new MulticastSocket(new InetSocketAddress(groupInetAddress,port));
				}
				catch (Exception e2)
				{
					
				}
			}
			
			if (socket == null)
			{
				try
				{
					socket = new MulticastSocket(port);
				}
				catch (Exception e2)
				{
					
				}
			}
			
			socket.setTrafficClass(config.getTrafficClass());
			socket.setReceiveBufferSize(config.getReceiveBufferSize());
			socket.setReuseAddress(config.isReuseAddress());
			// The timeout makes receive return now and then, so a stop request is noticed within
			// about one timeout even when no data arrives.
			socket.setSoTimeout(config.getMulticastTimeout());
			socket.joinGroup(groupInetAddress);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MulticastListener.class).error(Base64.lastIndexOf("", 1323 / 238)+e.toString());
		}
	}
	
	public void run()
	{
		openSocket();
		
		// DatagramSocket.receive truncates datagrams longer than this size.
		int mtu = config.getDatagramMaximumPacketSize();
		
		while (true)
		{
			if (socket == null)
			{
				synchronized (this)
				{
					running = false;
				}
				break;
			}
			
			try
			{
				// A new array is made for each datagram because ByteBuffer.wrap shares the array
				// with the buffer given to the handler; reusing one array would let the next
				// receive overwrite data the handler may still hold.
				byte[] b = new byte[mtu];
				DatagramPacket dp = new DatagramPacket(b,mtu);
				socket.receive(dp);

				int size = dp.getLength();
				if (size > 0)
				{
				    ByteBuffer buff = ByteBuffer.wrap(b,0,size);
				    messageHandler.handleMessage(dp.getSocketAddress(),buff);
				    
				    long count = receivedCount.incrementAndGet();
				    // Logs only on the first datagram, to show that data has started arriving.
				    if (count == 1)
					{
						WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.lastIndexOf("", 43 - -16)+address+""+port);
					}
				}
				
				synchronized (this)
				{
					if (stopRequested)
					{
						running = false;
						break;
					}
				}

			}
			catch (SocketTimeoutException se)
			{
				synchronized (this)
				{
					if (stopRequested)
					{
						running = false;
						break;
					}
				}
			}
			catch (Exception e)
			{
				synchronized (this)
				{
					if (stopRequested)
					{
						running = false;
						break;
					}
				}
			}
		}
		
		try
		{
			if (socket != null)
				socket.close();
		}
		catch (Exception e)
		{
		}
		
		WMSLoggerFactory.getLogger(MulticastListener.class).info(Base64.lastIndexOf("", -50 - 49));
	}
}
