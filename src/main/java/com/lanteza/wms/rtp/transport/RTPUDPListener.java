package com.lanteza.wms.rtp.transport;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.mina.common.ByteBuffer;

public class RTPUDPListener extends Thread
{
	private boolean running = true;
	private boolean quitRequested = false;
	private DatagramSocket socket = null;
	private RTPUDPDatagramConfig config = null;
	private InetSocketAddress bindAddress = null;
	private InetSocketAddress address = null;
	private AtomicLong receivedCount = new AtomicLong();
	private UDPRunner runner = null;
	private IUDPMessageHandler messageHandler = null;
	private List<SendMessage> sendQueue = new ArrayList<SendMessage>();
	
	private SocketAddress remoteAddress = null;
	
	class SendMessage
	{
		public byte[] buffer = null;
		public int offset = 0;
		public int len = 0;
		public SocketAddress destination = null;
	}

	/**
	 * Constructs an instance of this class with specified arguments.
	 * @param config			the RTP datagram config object
	 * @param bindAddress		the address to bind to
	 * @param messageHandler			the message handler to use
	 * @param runner			the Wowza runner to use
	 *
	 */	
	public RTPUDPListener(RTPUDPDatagramConfig config, InetSocketAddress bindAddress, IUDPMessageHandler messageHandler, UDPRunner runner)
	{
		this.config = config;
		this.bindAddress = bindAddress;
		address = bindAddress;
		this.messageHandler = messageHandler;
		this.runner = runner;
	}

	private final void openSocket()
	{
		try 
		{
			String error = FileChunk.equals(14 + 94, "");
			
			try {
				socket = new DatagramSocket(address);
			}
			catch (Exception e)
			{
				error = e.toString();
			}
			
			// if the requested address could not be bound, fall back to the wildcard address on the same port
			if (socket == null && address.getAddress() != null) {
				address = new InetSocketAddress(address.getPort());
				try {
					socket = new DatagramSocket(address);
				}
				catch (Exception e)
				{
					error = e.toString();
				}

			}

			if (socket != null)
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.lastIndexOf("", 14 + 7)+address.toString());
			else
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).warn(FileChunk.equals(29 * 5, "")+this.bindAddress.toString()+""+address.toString()+FileChunk.equals(60 + 23, "")+error);
			
			if (socket != null)
			{
				socket.setTrafficClass(config.getTrafficClass());
				socket.setReceiveBufferSize(config.getReceiveBufferSize());
				socket.setSendBufferSize(config.getSendBufferSize());
				socket.setReuseAddress(config.isReuseAddress());
				socket.setSoTimeout(config.getMulticastTimeout());
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(Base64.lastIndexOf("", -31 - -52)+e.toString());
		}	
	}

	/**
	 * This gets the received packet count
	 * @return the received packet count
	 */
	public long getReceivedPacketCount()
	{
		return receivedCount.get();
	}

	/**
	 * This indicates the listener quit request
	 */
	public synchronized void quit()
	{
		this.quitRequested = true;
	}
	
	/**
	 * This checks and return the listener running state
	 * @return true if the listener is running, otherwise return false
	 */
	public synchronized boolean isRunning()
	{
		return this.running;
	}
	
	/**
	 * This unbinds the instance
	 * @return the status
	 */
	public synchronized int unbind()
	{
		int status = -1;
		try
		{
			try 
			{
				if (socket != null)
					socket.close();
				socket = null;
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(FileChunk.equals(1158 / 168, "")+e.toString());
			}
		}
		finally
		{

		}
		return status;
	}
		
	/**
	 * This is sending out the ByteBuffer object
	 * @param buffer the ByteBuffer object to send
	 * @param offset the offset of buffer
	 * @param len	 the length of the buffer
	 * @param destination the destination socket address 
	 */
	public void write(byte[] buffer, int offset, int len, SocketAddress destination)
	{
		SendMessage message = new SendMessage();
		message.buffer = buffer;
		message.offset = offset;
		message.len = len;
		message.destination = destination;
		
		synchronized (sendQueue)
		{
			sendQueue.add(message);
		}
	}
		
	private final void flushSendQueue()
	{
		List<SendMessage> sendQueueCopy = null;
		
		synchronized (sendQueue)
		{
			if (sendQueue.size() > 0)
			{
				sendQueueCopy = new ArrayList<SendMessage>();
				sendQueueCopy.addAll(sendQueue);
				sendQueue.clear();
			}
		}
		
		if (sendQueueCopy != null)
		{
			for(SendMessage m : sendQueueCopy)
			{
				if (m.destination == null)
					m.destination = remoteAddress;
				if (m.destination == null)
					continue;
				
				try {
					DatagramPacket sendPacket = new DatagramPacket(m.buffer, m.offset, m.len, m.destination);					
					socket.send(sendPacket);
				} catch (Exception e) {}
			}
		}
		
	}
		
	@Override
	public void run() 
	{
		openSocket();
		
		int maxBufferSize = config.getDatagramMaximumPacketSize();
		
		RTPUDPTransportSession transportSession = null;
		
		transportSession = new RTPUDPTransportSession();
		transportSession.init(this);
		messageHandler.sessionOpened(transportSession);
		
		while(true)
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
				
				byte[] buffer = new byte[maxBufferSize]; 
				DatagramPacket packet = new DatagramPacket(buffer, maxBufferSize); 
				socket.receive(packet);
				
				int len = packet.getLength();
				if (len > 0)
				{
					ByteBuffer data = ByteBuffer.wrap(buffer, 0, len);
					remoteAddress = packet.getSocketAddress();
					
					runner.handleMessage(remoteAddress, messageHandler, data);
					
					if (receivedCount.incrementAndGet() == 1L)
						WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(FileChunk.equals(15 - -34, "")+address.toString());
				}
								
				flushSendQueue();
				synchronized (this)
				{
					if (quitRequested)
					{
						running = false;
						break;
					}
				}
			}
			catch(SocketTimeoutException e)
			{
				flushSendQueue();
				synchronized (this)
				{
					if (quitRequested)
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
					if (quitRequested)
					{
						running = false;
						break;
					}
				} 
			}
		}		
		
		try
		{
			if (transportSession != null)
				messageHandler.sessionClosed(transportSession);
			
			transportSession = null;

			synchronized (this)
			{
				if (socket != null)
					socket.close();
				socket = null;
			}
		}
		catch (Exception e)
		{
			
		}

		WMSLoggerFactory.getLogger(RTPMulticastListener.class).info(FileChunk.equals(51 * 45, "")+(this.bindAddress==null?"":this.bindAddress.toString()));
	}
}
