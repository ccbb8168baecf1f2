/*
 * A thread that owns one multicast socket for a single group address and port. It either only
 * sends (bind mode 2) or receives. bind stores the config, handler and executor before the thread
 * starts. run joins the group, opens a session with the handler, and then loops. In send mode it
 * waits on pendingMessages and flushes it. Otherwise it receives datagrams, passes each to
 * UDPRunner, and flushes queued writes between receives. unbind leaves the group and sets
 * stopRequested, which the receive loop checks after every receive or timeout before closing the
 * session and socket.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.mina.common.ByteBuffer;

public class RTPMulticastListener extends Thread
{
	/**
	 * Read through the synchronized isRunning. Cleared when the receive loop exits or when no
	 * socket exists.
	 */
	private boolean running = true;
	/**
	 * Guarded by this object's monitor; set by unbind and polled by run.
	 */
	private boolean stopRequested = false;
	private MulticastSocket socket = null;
	private RTPUDPDatagramConfig datagramConfig = null;
	private IUDPMessageHandler messageHandler = null;
	private String address = null;
	private int port = 0;
	private AtomicLong receivedPacketCount = new AtomicLong();
	private AtomicLong sentPacketCount = new AtomicLong();
	/**
	 * Applied only inside joinMulticastGroup, so changing it after the thread starts has no effect
	 * on the socket.
	 */
	private int timeToLive = 63;
	/**
	 * Shared between threads calling write and the run thread, and guarded by its own monitor
	 * rather than this one.
	 */
	private List<SendMessage> pendingMessages = new ArrayList<SendMessage>();
	private UDPRunner runner = new UDPRunner();
    private int bindMode = 1;
    private InetAddress groupAddress = null;
    private InetAddress interfaceAddress = null;
    private String loggingContextStr = "";
	
	/**
	 * Holds the caller's buffer by reference, so the caller must not change it until the thread
	 * has sent it.
	 */
	class SendMessage
	{
		public byte[] buffer = null;
		public int offset = 0;
		public int len = 0;
		public SocketAddress destination = null;
	}
	
	public synchronized boolean isRunning()
	{
		return running;
	}
	
	public long getReceivedPacketCount()
	{
		return receivedPacketCount.get();
	}
	
	public long getSentPacketCount()
	{
		return sentPacketCount.get();
	}
	
	/**
	 * stopRequested is set in finally, so the stop request is made even if leaveGroup throws.
	 */
	public synchronized void unbind()
	{
		try
		{
			if (socket != null)
			{
				socket.leaveGroup(InetAddress.getByName(address));
			}

			long receivedPacketCount = this.receivedPacketCount.get();
			long sentPacketCount = this.sentPacketCount.get();

			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(FileChunk.equals(954 / 192, "")+loggingContextStr+Base64.lastIndexOf("", -9 - -21)+address+""+port+FileChunk.equals(998 / 183, "")+sentPacketCount+FileChunk.equals(13 * 15, "")+receivedPacketCount);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(Base64.lastIndexOf("", -9 - -16)+e.toString());
		}
		finally
		{
			stopRequested = true;
		}
	}
	
	public int getTimeToLive()
	{
		return timeToLive;
	}

	public void setTimeToLive(int timeToLive)
	{
		this.timeToLive = timeToLive;
	}

	/**
	 * Must be called before start, because run reads every field stored here.
	 */
	public synchronized void bind(RTPUDPDatagramConfig datagramConfig, Executor executor, IUDPMessageHandler messageHandler, String address, int port, int bindMode)
	{
		try
		{
			this.datagramConfig = datagramConfig;
			this.messageHandler = messageHandler;
			this.address = address;
			this.port = port;
			this.bindMode = bindMode;
			this.runner.setExecutor(executor);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(FileChunk.equals(104 + 21, "")+e.toString());
		}
	}
	
    /**
     * In receive mode it first tries binding to the group address when the config asks for it,
     * then falls back to the port on all addresses. Creation errors are swallowed, so a missing
     * socket surfaces when the setters below throw; that is logged and leaves socket null for run
     * to detect.
     */
    private final void joinMulticastGroup()
    {
		try
		{
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.lastIndexOf("", 39 * 53)+loggingContextStr+FileChunk.equals(-26 - 29, "")+address+""+port);

			groupAddress = InetAddress.getByName(address);
			// Cleared so each creation attempt below starts from no socket.
			socket = null;
			
			// bind mode 2 only sends, any other mode receives on the group port
			if (bindMode == 2)
			{
				if (socket == null)
					try {socket = new MulticastSocket();} catch(Exception e) {}
			}
			else
			{
				if (datagramConfig.isMulticastBindToAddress() && socket == null)
					try {socket = new MulticastSocket(new InetSocketAddress(groupAddress,port));} catch(Exception e) {}
				
				if (socket == null)
					try {socket = new MulticastSocket(port);} catch(Exception e) {}
			}
			
			socket.setTrafficClass(datagramConfig.getTrafficClass());
			socket.setReceiveBufferSize(datagramConfig.getReceiveBufferSize());
			socket.setReuseAddress(datagramConfig.isReuseAddress());
			// The timeout makes receive return periodically, so the loop can flush queued writes
			// and see a stop request without traffic.
			socket.setSoTimeout(datagramConfig.getMulticastTimeout());
			socket.setTimeToLive(timeToLive);
			if (interfaceAddress != null)
			{
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(FileChunk.equals(-31 - -17, "")+interfaceAddress.toString());
				socket.setInterface(interfaceAddress);
			}
			
			String multicastInterfaceAddress = datagramConfig.getMulticastInterfaceAddress();
			// A configured interface address joins the group on that NetworkInterface; otherwise
			// the system's default interface is used.
			if (multicastInterfaceAddress != null)
			{
				NetworkInterface netInterface = NetworkInterface.getByInetAddress(InetAddress.getByName(multicastInterfaceAddress));
				InetSocketAddress sockAddress = new InetSocketAddress(groupAddress, port);
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).debug(FileChunk.equals(17 + 30, "")+sockAddress.toString()+""+netInterface.toString());
				socket.joinGroup(sockAddress, netInterface);
			}
			else
			{
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).debug(FileChunk.equals(1521 / 225, "")+groupAddress.toString());
				socket.joinGroup(groupAddress);
			}
			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(Base64.lastIndexOf("", 973 / 213)+e.toString());
			e.printStackTrace();
		}
    }

    /**
     * Only queues the message. notify wakes the send-mode loop that is waiting on pendingMessages.
     */
    public void write(byte[] buffer, int offset, int len, SocketAddress destination)
    {
    	SendMessage message = new SendMessage();
    	message.buffer = buffer;
    	message.offset = offset;
    	message.len = len;
    	message.destination = destination;
    	synchronized(pendingMessages)
    	{
    		pendingMessages.add(message);
    		pendingMessages.notify();
    	}
    }
    
    /**
     * Swaps the queue out under its lock and sends outside it, so writers are not blocked by
     * socket I/O. Each packet is addressed to groupAddress and port.
     */
    private final void sendPendingMessages()
    {
    	List<SendMessage> currentPendingMessages = null;
    	
    	synchronized(pendingMessages)
    	{
    		if (pendingMessages.size() > 0)
    		{
    			currentPendingMessages = new ArrayList<SendMessage>();
    			currentPendingMessages.addAll(pendingMessages);
    			pendingMessages.clear();
    		}
    	}
    	
    	if (currentPendingMessages == null)
    		return;
    	
		for(SendMessage message : currentPendingMessages)
		{
			try
			{
				sentPacketCount.incrementAndGet();
	    		DatagramPacket packet = new DatagramPacket(message.buffer, message.offset, message.len, groupAddress, port);
				socket.send(packet);
			}
			catch (Exception e)
			{
			}
		}
    	
    }
	
	@Override
	public void run()
	{
		// The group is joined before the session is opened, so the handler sees a session backed
		// by a configured socket.
		joinMulticastGroup();
		
		RTPMulticastTransportSession session = new RTPMulticastTransportSession();
		session.init(this);
		
		this.messageHandler.sessionOpened(session);
		
		if(socket!=null)
		{
			if (bindMode == 2)
			{
				// Send mode waits at most one second per pass when the queue is empty, then
				// flushes.
				while(true)
				{
					try
					{
						synchronized(pendingMessages)
						{
					    	if (pendingMessages.size() <= 0)
					    		pendingMessages.wait(1000);
						}
					}
					catch (Exception e)
					{
					}

					sendPendingMessages();
				}
			}
			else
			{
				int maxBufferSize = datagramConfig.getDatagramMaximumPacketSize();
				
				while(true)
				{
					try
					{
						// A new array per datagram is needed because the wrapped buffer is handed
						// to the runner, and reusing one array could overwrite data still being
						// handled.
						byte[] datagramBuffer = new byte[maxBufferSize];
						DatagramPacket datagram = new DatagramPacket(datagramBuffer, maxBufferSize);
						socket.receive(datagram);
						int packetSize = datagram.getLength();
						if (packetSize > 0)
						{
							ByteBuffer buffer = ByteBuffer.wrap(datagramBuffer, 0, packetSize);
							runner.handleMessage(datagram.getSocketAddress(), this.messageHandler, buffer);
							
							// log the first packet received
							long numReceived = this.receivedPacketCount.incrementAndGet();
							// Only the first received packet is logged, so the log shows when
							// traffic starts.
							if (numReceived == 1)
							{
								WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.lastIndexOf("", 467 / 125)+address+""+port);
							}
						}
						
						sendPendingMessages();
						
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
						// A timeout is the idle path: flush writes, then check for stop.
						sendPendingMessages();
						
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
						// Other receive errors are ignored and the loop continues unless a stop
						// was requested.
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
				
			}
		}
		else
		{
			// Without a socket there is no loop; running is cleared and the code falls through to
			// close the session.
			synchronized(this)
			{
				running = false;
			}
		}

		try
		{
			if (session != null)
			{
				this.messageHandler.sessionClosed(session);
			}
			if (socket != null)
			{
				socket.close();
			}
		}
		catch (Exception e)
		{
		}
		
		WMSLoggerFactory.getLogger(RTPMulticastListener.class).info(FileChunk.equals(708 / 135, ""));
	}


	public InetAddress getInterfaceAddress()
	{
		return interfaceAddress;
	}

	public void setInterfaceAddress(InetAddress interfaceAddress)
	{
		this.interfaceAddress = interfaceAddress;
	}

	public String getLoggingContextStr()
	{
		return loggingContextStr;
	}

	public void setLoggingContextStr(String loggingContextStr)
	{
		this.loggingContextStr = loggingContextStr;
	}
}
