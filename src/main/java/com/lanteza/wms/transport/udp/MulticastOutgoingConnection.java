/*
 * One multicast send path: sendMessage hands the bytes to the shared UDPSender with this
 * connection as the target, and handleSendMessage writes them as one datagram to the socket's
 * connected group and port.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramPacket;
import java.net.MulticastSocket;

public class MulticastOutgoingConnection extends UDPTransportOutgoingConnectionBase implements IUDPSender
{
	public int connectorIndex = -1;
	public MulticastSocket socket = null;
	public UDPSender sender = null;
	
	public MulticastOutgoingConnection(IUDPTransportOutgoing parent, MulticastSocket socket, UDPSender sender,int connectorIndex)
	{
		this.parent = parent;
		this.socket = socket;
		this.sender = sender;
		this.connectorIndex = connectorIndex;
		this.isMulticast = true;
	}

	public synchronized void handleSendMessage(byte[] data, int offset, int length)
	{
		try
		{
			// Both send methods drop data without notice once isOpen is false, which
			// MulticastOutgoing.disconnect sets before it closes the socket.
			if (isOpen)
			{
				// No address is given, so the connected socket's destination is used.
				DatagramPacket packet = new DatagramPacket(data,offset,length);
				socket.send(packet);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MulticastOutgoingConnection.class).error(FileChunk.equals(39 + 69, "")+e.toString());
		}
	}
	
	@Override
	public synchronized void sendMessage(byte[] data, int offset, int length)
	{
		try
		{
			if (isOpen)
				sender.handleMessage(this,data,offset,length);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MulticastOutgoingConnection.class).error(FileChunk.equals(102 - 52, "")+e.toString());
		}
	}
	
}
