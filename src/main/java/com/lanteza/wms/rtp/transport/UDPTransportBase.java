package com.lanteza.wms.rtp.transport;

import com.lanteza.wms.rtp.model.RTPContext;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.Executor;

/**
 * What the UDP transports share: the RTP context whose vhost gives the transport thread pool and
 * the port bookkeeping, the multicast time to live and interface, and the logging context.
 */
public abstract class UDPTransportBase implements IUDPTransport
{
	protected RTPContext rtpContext = null;
	protected int timeToLive = 63;
	protected InetAddress multicastInterfaceAddress = null;
	protected String loggingContextStr = "";
	private Object socketLock = new Object();

	public void copyContext(UDPTransportBase transport)
	{
		this.rtpContext = transport.rtpContext;
		this.timeToLive = transport.timeToLive;
		this.multicastInterfaceAddress = transport.multicastInterfaceAddress;
		this.loggingContextStr = transport.loggingContextStr;
	}

	public void setRTPContext(RTPContext rtpContext)
	{
		this.rtpContext = rtpContext;
	}

	public void setTimeToLive(int timeToLive)
	{
		this.timeToLive = timeToLive;
	}

	public void setMulticastInterfaceAddress(InetAddress multicastInterfaceAddress)
	{
		this.multicastInterfaceAddress = multicastInterfaceAddress;
	}

	public void setLoggingContextStr(String loggingContextStr)
	{
		this.loggingContextStr = loggingContextStr;
	}

	public String getLoggingContextStr()
	{
		return loggingContextStr;
	}

	public long getReceivedPacketCount(InetSocketAddress address)
	{
		return 0;
	}

	public long getSentPacketCount(InetSocketAddress address)
	{
		return 0;
	}

	/**
	 * @return the vhost's transport thread pool, or one that runs each task on the calling thread when there is none
	 */
	protected Executor getExecutor()
	{
		if (rtpContext != null && rtpContext.getVHost() != null && rtpContext.getVHost().getTransportThreadPool() != null)
			return rtpContext.getVHost().getTransportThreadPool().getExecutor();
		return new Executor()
		{
			public void execute(Runnable command)
			{
				command.run();
			}
		};
	}

	protected Object getSocketLock()
	{
		return rtpContext != null ? rtpContext.getLock() : socketLock;
	}

	protected boolean acquireSocketAddress(InetSocketAddress address)
	{
		return rtpContext == null || rtpContext.acquireSocketAddress(address);
	}

	protected boolean releaseSocketAddress(InetSocketAddress address)
	{
		return rtpContext == null || rtpContext.releaseSocketAddress(address);
	}
}
