/*
 * Binds a UDP port for one RTP track and relays traffic in both directions. Outgoing traffic goes
 * through the stream's UDP transport and incoming datagrams are handed, as byte arrays, to a
 * replaceable IRTPMessageHandler. setTrack must run before bind or getUDPTransport, since both
 * read the track's stream and virtual host. The transport reports the live session through
 * sessionOpened and sessionClosed, and sendResponse writes only while a session is present. The
 * session, the handler and the interleave decision are read and changed under the port's own lock.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.NetworkUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.IUDPTransport;
import com.lanteza.wms.rtp.transport.IUDPTransportSession;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.RTPUDPTransportMinaSession;
import com.lanteza.wms.transport.udp.IUDPTransportOutgoingConnection;
import com.lanteza.wms.vhost.IVHost;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;

import org.apache.mina.common.ByteBuffer;

public class RTPPort implements IUDPMessageHandler
{
	private RTPTrack track = null;
	private String inIpAddress = FileChunk.equals(188 / 43, "");
	private String outIpAddress = Base64.lastIndexOf("", -16 - 36);
	private int inPort = -1;
	private int outPort = -1;
	private IRTPMessageHandler handler = null;
	private boolean inMulticast = false;
	private boolean outMulticast = false;
	private boolean multicast = false;
	/**
	 * Time-to-live handed to the transport on every bind, before the socket is bound, so setTTL
	 * takes effect only on the next bind.
	 */
	private int ttl = 63;
	/**
	 * Only stored and returned here; nothing in this class reads it.
	 */
	private int addressCount = 1;

	/**
	 * Non-null exactly while a binding is held; bind releases an existing binding first, and
	 * unbind clears it even when the transport's unbind throws.
	 */
	private InetSocketAddress boundAddress = null;
    private IUDPTransportSession session = null;
	private IUDPTransportOutgoingConnection outgoingConnection = null;

	private int interleaveState = 0;			// 0 = unchecked, 1 = interleaved, -1 = write directly
	
	/**
	 * The multicast argument chooses which transport getUDPTransport asks the stream for, while
	 * the in/out multicast flags are worked out separately from the two addresses.
	 */
	public RTPPort(String inIpAddress, int inPort, String outIpAddress, int outPort, boolean multicast)
	{
		this.inIpAddress = inIpAddress;
		this.inPort = inPort;
		this.outIpAddress = outIpAddress;
		this.outPort = outPort;
		this.multicast = multicast;
		
		this.inMulticast = NetworkUtils.isAddressMulticast(this.inIpAddress);
		this.outMulticast = NetworkUtils.isAddressMulticast(this.outIpAddress);
	}

	public RTPTrack getTrack()
	{
		return track;
	}	

	public void setTrack(RTPTrack track)
	{
		this.track = track;
	}
	
	/**
	 * Requires a track with a stream; called before setTrack it fails with a NullPointerException.
	 */
	public IUDPTransport getUDPTransport()
	{
		return track.getRTPStream().getUDPTransport(multicast);
	}
	
	public String getInIpAddress()
	{
		return inIpAddress;
	}
	
	public String getOutIpAddress()
	{
		return outIpAddress;
	}
	
	public int getInPort()
	{
		return inPort;
	}
	
	public int getOutPort()
	{
		return outPort;
	}
	
	/**
	 * Bind the ports for UDP messaging
	 */
	public void bind(int sessionType)
	{
		// Every failure, including one from the transport's bind, is logged and swallowed, so
		// callers learn of it only through boundAddress staying null.
		try
		{
			// Release any previous binding first
			if (boundAddress != null)
				unbind();
			
			// Get an UDP transport to open a socket
			IUDPTransport udpTransport = getUDPTransport();
			
			IVHost vhost = track.getVHost();
			udpTransport.setRTPContext(vhost.getRTPContext());

			// set the TTL
			udpTransport.setTimeToLive(this.ttl);
			
			// determine if we need to set the interface address for multicast
			InetAddress multicastInterfaceAddress = null;
			// A missing or unresolvable interface address only logs a warning, and the transport
			// is then given null as the multicast interface.
			try
			{
				IApplicationInstance appInstance = track.getRTPStream().getAppInstance();
				if (appInstance != null)
				{
					// Read from the application instance's RTP properties with null as default, so
					// an unset property leaves the interface address null.
					String address = appInstance.getRTPProperties().getPropertyStr(Base64.lastIndexOf("", 57 * 9), null);
					if (address != null)
						multicastInterfaceAddress = InetAddress.getByName(address);
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(RTPPort.class).warn(FileChunk.equals(87 + 43, "")+e.toString());
			}
			udpTransport.setMulticastInterfaceAddress(multicastInterfaceAddress);
			
			RTPUDPDatagramConfig config = null;
			
			// session type 1 is incoming
			if(sessionType == 1)
				config = vhost.getRTPDatagramConfigIncoming();
			else
				config = vhost.getRTPDatagramConfigOutgoing();
			
			// Bind the udp port
			boundAddress = udpTransport.bind(config, this, this.inIpAddress, this.inPort, this.outIpAddress, this.outPort, sessionType);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPort.class).error(FileChunk.equals(15 - 8, "")+e.toString());
			
			e.printStackTrace();
		}
	}
	
	/**
	 * Unbind the ports
	 */
	public void unbind()
	{
		try
		{
			if (boundAddress != null)
				getUDPTransport().unbind(boundAddress);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPort.class).error(FileChunk.equals(19 * 51, "")+e.toString());
		}
		finally
		{
			// Cleared in finally so a port whose unbind failed is still treated as unbound and can
			// be bound again.
			boundAddress = null;
		}
	}
	
	/**
	 * Shutdown the port
	 */
	public void shutdown()
	{
		unbind();
	}
	
	/**
	 * Get the synchronized message handler
	 */
	synchronized public IRTPMessageHandler getHandler()
	{
		return handler;
	}
	
	/**
	 * Set the synchronized message handler
	 */
	synchronized public void setHandler(IRTPMessageHandler handler)
	{
		this.handler = handler;
	}
	
	/**
	 * Send a message via this port
	 */
	public void sendMessage(byte buff[], int off, int len)
	{
		try
		{
			if (outgoingConnection != null)
				outgoingConnection.sendMessage(buff, off, len);
		}
		catch (Exception e)
		{}
	}
	
	/**
	 * Send a response message
	 */
	public void sendResponse(byte buff[])
	{
		sendResponse(buff, 0, buff.length, null);
	}
	
	/**
	 * Send a response message
	 */
	public void sendResponse(byte buff[], int off, int len)
	{
		sendResponse(buff, off, len, null);
	}
	
	/**
	 * Send a response message
	 */
	public void sendResponse(byte buff[], int off, int len, SocketAddress destAddr)
	{
		// The lock keeps the session check and the write together, so sessionClosed cannot null
		// the session in between.
		synchronized(this)
		{
			if (session == null)
			{
				WMSLoggerFactory.getLogger(RTPPort.class).debug(Base64.lastIndexOf("", 745 / 220));
			}
			else
			{
				// If the stream is interleaved nothing is written here,
				// otherwise we just write directly
				if (interleaveState >= 0)
				{
					// Decided once, on the first response sent while a session exists: a stream in
					// play mode with forced RTSP interleaving gives 1, so nothing is ever written
					// here; anything else gives -1. The choice is cached, so later changes to the
					// stream's mode are not seen.
					if (interleaveState == 0)
					{
						RTPStream stream = this.track.getRTPStream();	
						if (stream.isModePlay() && stream.isForceRTSPInterleaved())
							interleaveState = 1;
						else
							interleaveState = -1;
					}
				}
				
				if (interleaveState < 0)
				{
					try
					{
						// destAddr is null when one of the shorter overloads was used.
						session.write(buff, off, len, destAddr);
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(RTPPort.class).error(FileChunk.equals(49 * 55, "")+e.toString());
					}				
				}
			}	
		}
	}
	
	/*
	 * Notification that a session was opened
	 */
	synchronized public void sessionOpened(IUDPTransportSession session)
	{
		// Managed delivery is set up only when all hold: a track and stream exist, the delay and
		// count are both above zero, the session is a Mina session, and an application instance
		// exists. For example, delay 20 with count 0 stores the session but sets no attributes.
		this.session = session;
		
		// establish the managed delivery, if enabled
		if (track != null)
		{
			RTPStream stream = track.getRTPStream();
			if (stream != null)
			{
				int delay = stream.getUDPManagedDeliveryDelay();
				int count = stream.getUDPManagedDeliveryCount();
				if (delay > 0)
				{
					if (count > 0)
					{
						if (session instanceof RTPUDPTransportMinaSession)
						{
							IApplicationInstance appInstance = stream.getAppInstance();
							if (appInstance != null)
							{
								WMSLoggerFactory.getLogger(RTPPort.class).info(FileChunk.equals(52 + 5, "")+appInstance.getContextStr()+""+stream.getStreamName()+Base64.lastIndexOf("", 35 * 17)+count+Base64.lastIndexOf("", 63 * 39)+delay);

								// The delay and count are stored as attributes on the underlying
								// Mina session.
								RTPUDPTransportMinaSession m_session = (RTPUDPTransportMinaSession)session;
								m_session.session.setAttribute(FileChunk.equals(1501 / 222, ""), new Integer(delay));										
								m_session.session.setAttribute(FileChunk.equals(37 * 9, ""), new Integer(count));		
							}
						}
					}
				}
			}
		}
	}
	
	/*
	 * Notification that a session was closed
	 */
	synchronized public void sessionClosed(IUDPTransportSession session)
	{
		// Clears the session whichever session object is reported as closed.
		this.session = null;
	}
	
	/**
	 * Handle the message
	 */
	@Override
	public void handleMessage(SocketAddress address, Object req)
	{
		try
		{
			// The message must be a Mina ByteBuffer; any other type raises a ClassCastException,
			// which is logged below.
			ByteBuffer buff = (ByteBuffer)req;
			if (handler != null)
			{
				// Copying limit() bytes into a new array lets the handler always receive offset 0
				// and the full datagram length.
				byte buffer[] = new byte[buff.limit()]; // the served mina reads datagrams into direct buffers, which have no array()
				buff.get(buffer);
				handler.handleMessage(address, buffer, 0, buff.limit());			
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPort.class).error(Base64.lastIndexOf("", 97 + 113)+e.toString());
			
			e.printStackTrace();
		}
	}
	
	public boolean isInMulticast()
	{
		return inMulticast;
	}
	
	public boolean isOutMulticast()
	{
		return outMulticast;
	}
	
	public boolean isMulticast()
	{
		return multicast;
	}
	
	public int getTTL()
	{
		return ttl;
	}
	
	public void setTTL(int ttl)
	{
		this.ttl = ttl;
	}
	
	public int getAddressCount()
	{
		return addressCount;
	}
	
	public void setAddressCount(int addressCount)
	{
		this.addressCount = addressCount;
	}	
}
