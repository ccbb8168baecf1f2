/*
 * Pairs a MINA IoSession with its RTPUDPHandler so callers can send a slice of a byte array as one
 * datagram and have the handler's sent-packet counter raised. Until init is called, write does
 * nothing.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.SocketAddress;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.BaseIoSession;

public class RTPUDPTransportMinaSession implements IUDPTransportSession
{
	public IoSession session = null;
	public RTPUDPHandler udpHandler = null;
	
	public void init(IoSession session, RTPUDPHandler udpHandler)
	{
		this.session = session;
		this.udpHandler = udpHandler;
	}
	
	public void write(byte[] buffer, int offset, int length, SocketAddress address)
	{
		try
		{
			if (session != null)
			{
				// When a destination is given and the session is a BaseIoSession, the datagram
				// goes to that address; otherwise it goes to the session's own remote peer.
				if (address != null && session instanceof BaseIoSession)
				{
					((BaseIoSession) session).write(ByteBuffer.wrap(buffer, offset, length), address);
				}
				else
				{
					session.write(ByteBuffer.wrap(buffer, offset, length));
				}
				
				// Counted once the write call returns, which in MINA only queues the packet;
				// exceptions are logged and not rethrown.
				if(udpHandler != null)
					udpHandler.incSentPacketCount();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUDPTransportMinaSession.class).error(Base64.lastIndexOf("",121+28)+e.toString());
		}
		
	}
	
	
}
