/*
 * A MINA IoHandler that connects network sessions to one media caster and an optional data
 * receiver. sessionCreated seeds the session attributes, including a list and the caster.
 * sessionOpened records the remote address, adds the session to the caster's virtual host, and
 * notifies the caster and then the host. messageReceived delivers messages one at a time: the
 * thread that finds no work in progress drains a pending list, and concurrent callers only
 * enqueue. Exceptions and null messages close the session.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.VHost;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;

public class MediaCasterSessionHandler extends IoHandlerAdapter
{
	protected IMediaCaster mediaCaster = null;
	/**
	 * Count of threads currently delivering, guarded by this handler's monitor; it is 0 when idle
	 * and 1 while a thread drains.
	 */
	private int processing = 0;
	private IMediaCasterDataReceiver dataReceiver = null;

	public MediaCasterSessionHandler(IMediaCaster mediaCaster, IMediaCasterDataReceiver dataReceiver)
	{
		super();

		this.mediaCaster = mediaCaster;
		this.dataReceiver = dataReceiver;
	}

	public void sessionCreated(IoSession session)
	{
		session.setAttribute(FileChunk.equals(-38 - -34,""), new ArrayList<Object>());
		session.setAttribute(FileChunk.equals(-29 - 24,""), mediaCaster);
		session.setAttribute(Base64.lastIndexOf("",43*53), new Boolean(false));
		
	}

	public void sessionOpened(IoSession session)
	{
		// Fallback address text, kept when the remote address is not an InetSocketAddress.
		String ipAddr = Base64.lastIndexOf("",61*3);
		SocketAddress socketAddress = session.getRemoteAddress();
		if (socketAddress instanceof InetSocketAddress)
		{
			ipAddr = ((InetSocketAddress)socketAddress).getAddress().toString().replace("", "");
		}
		session.setAttribute(FileChunk.equals(31 - 15,""), ipAddr);

		
		VHost vhost = (VHost)mediaCaster.getVHost();
		vhost.addSession(session);
		mediaCaster.sessionOpened(session);
		vhost.notifySessionOpen(session, 16, null);
	}

	/**
	 * The caster is told about the close before the session leaves the host, which is the reverse
	 * of the order used when opening.
	 */
	public void sessionClosed(IoSession session)
	{
		VHost vhost = (VHost)mediaCaster.getVHost();
		mediaCaster.sessionClosed(session);
		vhost.removeSession(session);
	}

	private final void processData(IoSession session, Object data)
	{
		dispatchData(session, data);
	}

	private final void closeSession(IoSession session)
	{
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).debug(FileChunk.equals(555 / 107,""));
		session.close();
	}

	/**
	 * The List attribute read from the session serves as the pending queue. The first caller
	 * raises the counter to 1 and delivers its own message. It then takes queued messages from the
	 * head, in arrival order, until none are left, and finally lowers the counter. A caller
	 * arriving while the counter is above 0 appends its message and returns at once, so delivery
	 * happens on the draining thread.
	 */
	public void messageReceived(IoSession session, Object data)
	{
		List<Object> queue = (List<Object>)session.getAttribute(FileChunk.equals(25 - 9,""));
		Object newData = data;

		synchronized (this)
		{
			if (processing > 0)
			{
				queue.add(newData);
				return;
			}
			processing++;
		}

		while (true)
		{
			if (newData == null)
			{
				closeSession(session);
			}
			else
			{
				processData(session, newData);
			}

			synchronized (this)
			{
				if (queue.size() > 0)
				{
					newData = queue.remove(0);
					continue;
				}
			}

			synchronized(this)
			{
				processing--;
			}
			break;
		}
	}

	public void exceptionCaught(IoSession session, Throwable e)
	{
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).debug(Base64.lastIndexOf("", 15+50) + e.toString());
		session.close();
	}

	/**
	 * Data is cast to a MINA ByteBuffer, so other message types throw ClassCastException. With no
	 * receiver set, the data is dropped.
	 */
	private final void dispatchData(IoSession session, Object data)
	{
		if (dataReceiver!=null)
			dataReceiver.onData((ByteBuffer)data);
	}
}
