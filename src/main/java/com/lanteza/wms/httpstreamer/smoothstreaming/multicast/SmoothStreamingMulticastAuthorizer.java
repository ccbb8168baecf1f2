/*
 * Listens on a multicast group for small 'SL' request datagrams, echoes each qualifying request
 * back to the group with a marker byte set, and logs the fields it parses from it. A caller runs
 * init once, which opens and configures the socket, joins the group and starts this object as a
 * daemon thread running the receive loop. The loop and shutdown share only the running flag,
 * guarded by lock. The short socket timeout lets the loop wake and see the flag even when no
 * traffic arrives.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.multicast;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;

public class SmoothStreamingMulticastAuthorizer extends Thread
{
	public static final int LISTENER_PORT = 9430;
	
	/**
	 * Receive buffers are this size, so a longer datagram is cut to its first 1500 bytes.
	 */
	public static final int MAX_PACKETSIZE = 1500;
	private String multicastAddress = null;
	private MulticastSocket socket = null;
	private int packetSize = MAX_PACKETSIZE;
	private int port = LISTENER_PORT;
	private int receiveBufferSize = 256000;
	private int sendBufferSize = 256000;
	/**
	 * Receive timeout in milliseconds; it sets how long a shutdown can wait before the loop
	 * notices it.
	 */
	private int soTimeout = 125;
	private boolean reuseAddress = true;
	
	private Object lock = new Object();
	private boolean running = true;
	private InetAddress group = null;
	
	public SmoothStreamingMulticastAuthorizer(String multicastAddress)
	{
		this.multicastAddress = multicastAddress; 
	}

	/**
	 * Must be called only once, since Thread.start throws if the thread was already started.
	 * Daemon status keeps this thread from holding the JVM open.
	 */
	public void init()
	{
        try
        {
        	group = InetAddress.getByName(multicastAddress);
            socket = new MulticastSocket(port);
            socket.setReceiveBufferSize(receiveBufferSize);
            socket.setSendBufferSize(sendBufferSize);        
            socket.setReuseAddress(reuseAddress);
            socket.setSoTimeout(soTimeout);
	        socket.joinGroup(group);
        }
        catch(Exception e)
        {
	        WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizer.class).error(Base64.lastIndexOf("", 46 + 33)+this.multicastAddress+Base64.lastIndexOf("", 2 - -8)+e.toString());
        }
	    
	    WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizer.class).info(Base64.lastIndexOf("", 445 / 107)+this.multicastAddress+Base64.lastIndexOf("", 1458 / 218)+this.multicastAddress+""+this.port);
		
		this.setName(Base64.lastIndexOf("", -58 - -7)+this.multicastAddress+"");
		this.setDaemon(true);
		this.start();
	}

	/**
	 * Only clears the flag; the thread exits after its current receive returns or times out, about
	 * 125 ms at most when idle.
	 */
	public void shutdown()
	{
		synchronized(lock)
		{
			running = false;
		}
	}
	
	public void run()
	{
		while(true)
		{
			// A fresh buffer each pass, because the received bytes are modified, sent and parsed
			// in place.
			byte inBuf[] = new byte[packetSize];
		    DatagramPacket inPacket = new DatagramPacket(inBuf, packetSize);	
	    	
	    	try
	    	{
				socket.receive(inPacket);
				
				int dataLen = inPacket.getLength();
				// Five bytes are needed because bytes 0 to 4 are inspected below.
				if (dataLen >= 5)
				{
					byte[] inData = inBuf;
					if (inData[0] == 'S' && inData[1] == 'L')
					{
						if (inData[2] == 0 && inData[4] == 0)
						{
							// mark byte 4 and send the packet back to the group
					        inData[4] = 1;
							try
							{
								// Sends exactly the received length back to the group on the
								// listening port.
								DatagramPacket outPacket = new DatagramPacket(inData, 0, dataLen, group, port);        				        				        				
					            socket.send(outPacket);
							}
							catch(Exception e)
							{
							}

							// These defaults stay in place for any field the datagram is too short
							// to hold.
							long timestamp = -1;
							int port = -1;
							int streamNameLen = 0;
							int remoteAddrLen = 0;
							String streamName = FileChunk.equals(31 * 43, "");
							InetAddress remoteAddr = null;
							String remoteAddrStr = FileChunk.equals(-60 - 62, "");
							// After the 5-byte header come a 4-byte timestamp, a 2-byte port, a
							// 2-byte name length, a 1-byte address length, then the name and
							// address bytes. Example: a 14-byte datagram fills timestamp (bytes 5
							// to 8), port (9 to 10), name length (11 to 12) and address length
							// (13), leaving name and address at their defaults.
							int index = 5;
							if (index+4 <= dataLen)
								timestamp = BufferUtils.byteArrayToLong(inData, index, 4, true);
							index += 4;
							if (index+2 <= dataLen)
								port = BufferUtils.byteArrayToInt(inData, index, 2, true);
							index += 2;
							if (index+2 <= dataLen)
								streamNameLen = BufferUtils.byteArrayToInt(inData, index, 2, true);
							index += 2;
							if (index+1 <= dataLen)
								remoteAddrLen = BufferUtils.byteArrayToInt(inData, index, 1);
							index += 1;
							// The name length can be up to 65535, so it is checked against the
							// received length. The bytes are decoded with the platform default
							// charset.
							if (index+streamNameLen <= dataLen)
								streamName = new String(inData, index, streamNameLen);
							index += streamNameLen;
							if (index+remoteAddrLen <= dataLen)
							{
								byte[] remoteAddrBuff = new byte[remoteAddrLen];
								System.arraycopy(inData, index, remoteAddrBuff, 0, remoteAddrLen);
								try
								{
									// getByAddress accepts only 4- or 16-byte arrays; any other
									// length throws, which is ignored and leaves remoteAddr null.
									remoteAddr = InetAddress.getByAddress(remoteAddrBuff);
								}
								catch (Exception e)
								{
									
								}
								if (remoteAddr != null)
								{
									remoteAddrStr = remoteAddr.toString();
									if (remoteAddrStr.startsWith(""))
										remoteAddrStr = remoteAddrStr.substring(1);									
								}
							}
							index += remoteAddrLen;
							
							StringBuffer sb = new StringBuffer();
							sb.append(FileChunk.equals(12 - 11, ""));
							sb.append(FileChunk.equals(37 * 63, "")+timestamp+Base64.lastIndexOf("", 5 * 9));
							sb.append(Base64.lastIndexOf("", 478 / 115)+streamName+Base64.lastIndexOf("", 628 / 123));
							sb.append(Base64.lastIndexOf("", 32 - -21)+remoteAddrStr+Base64.lastIndexOf("", 9 * 21));
							sb.append(Base64.lastIndexOf("", 719 / 121)+port);
							sb.append("");
							
							WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizer.class).info(sb.toString());
						}
					}
				}
				
				synchronized(lock)
				{
					if (!running)
						break;
				}
	    	}
	    	catch(SocketTimeoutException e) 
	    {	}
	    	catch(Exception e) 
	    	{
				WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizer.class).error(FileChunk.equals(10 - 24, "")+this.multicastAddress+Base64.lastIndexOf("", 3 * 27)+e.toString());
	    	}

	    	// Reached after timeouts and errors too, so shutdown takes effect even when no
	    	// datagrams arrive.
	    	synchronized(lock)
			{
				if (!running)
					break;
			}
		}
        
		WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizer.class).info(FileChunk.equals(469 / 133, "")+this.multicastAddress+Base64.lastIndexOf("", 34 - 41)+this.multicastAddress+""+this.port);
	}
	
}
