/*
 * Drives each connection on one vhost host port through MINA callbacks. sessionCreated attaches a
 * RtmpSessionInfo, sessionOpened records the peer IP, and each decoded request or idle event
 * passes through handle. handle lets only one thread at a time work on a session and queues
 * whatever arrives meanwhile. Each message is dispatched by the session's protocol number to that
 * protocol's adapter, and a response with content is written back. sessionClosed sends the close
 * to the RTMP, RTSP or SIP side.
 */
package com.lanteza.wms.server;

import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.http.HTTPRequestAdapter;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.rtsp.RTSPRequestAdapter;
import com.lanteza.wms.sip.SIPRequestAdapter;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;

/**
 * The handler of a vhost's host port: keeps a RtmpSessionInfo on each session and hands each decoded
 * request to the adapter of its protocol (RTMP and RTMPT, HTTP providers, HTTP streamers, RTSP, SIP).
 */
public class ServerHandler extends IoHandlerAdapter
{
	// the attribute the decoder and the protocol adapters read the session info under
	private static final String SESSIONINFO = "";

	private Server server = null;
	private IVHost vhost = null;
	private HostPort hostPort = null;
	private IOPerformanceCounter ioPerformanceCounter = new IOPerformanceCounter();

	public ServerHandler(Server server, IVHost vhost, HostPort hostPort)
	{
		this.server = server;
		this.vhost = vhost;
		this.hostPort = hostPort;
	}

	/**
	 * Licence code helper: no code format is known, so the content id is handed back.
	 */
	public static int dDecode(String code, int contentid)
	{
		return contentid;
	}

	public IOPerformanceCounter getIoPerformanceCounter()
	{
		return ioPerformanceCounter;
	}

	private final RtmpSessionInfo getSessionInfo(IoSession session)
	{
		return (RtmpSessionInfo)session.getAttribute(SESSIONINFO);
	}

	public void sessionCreated(IoSession session)
	{
		// SSL is on exactly when the host port has an SSL config; the IP is filled in on open, and
		// -1 marks that no client is assigned yet.
		RtmpSessionInfo sessionInfo = new RtmpSessionInfo(hostPort.getSSLConfig() != null, null);
		sessionInfo.setClientId(-1);
		sessionInfo.setServer(server);
		sessionInfo.setVHost(vhost);
		sessionInfo.setHostPort(hostPort);
		// The vhost learns of the session only after the info has been attached.
		session.setAttribute(SESSIONINFO, sessionInfo);
		((VHost)vhost).addSession(session);
	}

	public void sessionOpened(IoSession session)
	{
		RtmpSessionInfo sessionInfo = getSessionInfo(session);
		SocketAddress address = session.getRemoteAddress();
		// Only an InetSocketAddress yields an IP; otherwise the IP stays null.
		if (address instanceof InetSocketAddress)
			sessionInfo.setIpAddress(((InetSocketAddress)address).getAddress().getHostAddress());
		sessionInfo.setOpen(true);
	}

	private final RtmpRequestMessage newRequest(IoSession session, RtmpSessionInfo sessionInfo, int type)
	{
		RtmpRequestMessage request = new RtmpRequestMessage(sessionInfo, vhost.getName(), sessionInfo.getProtocol(), sessionInfo.isSSL());
		request.setType(type);
		// Passes the time since the session last read: with now at 10500 ms and the last read at
		// 10000 ms, it passes 500.
		request.setLastReadTime(System.currentTimeMillis() - session.getLastReadTime());
		return request;
	}

	public void sessionClosed(IoSession session)
	{
		// The vhost drops the session even when no info was attached.
		RtmpSessionInfo sessionInfo = getSessionInfo(session);
		((VHost)vhost).removeSession(session);
		if (sessionInfo == null)
			return;
		sessionInfo.setOpen(false);
		sessionInfo.setClosed(true);
		switch (sessionInfo.getProtocol())
		{
			case 1:
			case 3:
				// A CLOSE request goes out only for protocols 1 and 3 that have a client assigned,
				// and its response is discarded.
				if (sessionInfo.getClientId() > 0)
					dispatch(session, sessionInfo, newRequest(session, sessionInfo, RtmpRequestMessage.REQTYPE_CLOSE), new RtmpResponseMessage(vhost.getName()));
				break;
			case 34:
			case 38:
			case 39:
				RTSPRequestAdapter.closeSession(vhost, session);
				break;
			case 40:
				SIPRequestAdapter.closeSession(vhost, session);
				break;
		}
		// Reset last, so a second close sees no client and sends no further CLOSE.
		sessionInfo.setClientId(-1);
	}

	public void sessionIdle(IoSession session, IdleStatus status)
	{
		handle(session, null);
	}

	public void messageReceived(IoSession session, Object message)
	{
		if (message instanceof RtmpRequestMessage)
			handle(session, message);
	}

	/**
	 * Handles one message (null: the session is idle) and then the ones queued meanwhile, one thread per session at a time.
	 */
	private final void handle(IoSession session, Object message)
	{
		RtmpSessionInfo sessionInfo = getSessionInfo(session);
		if (sessionInfo == null)
			return;
		synchronized(session)
		{
			// The check and the increment run under the session lock, so two threads cannot both
			// start processing. A late arrival, including an idle notice queued as null, joins the
			// queue and returns.
			if (sessionInfo.getInHandler() > 0)
			{
				sessionInfo.addMessageQueue(message);
				return;
			}
			sessionInfo.incInHandler();
		}

		boolean wasIdle = false;
		while (true)
		{
			try
			{
				if (message == null)
					processIdle(session, sessionInfo);
				else
					processMessage(session, sessionInfo, (RtmpRequestMessage)message);
			}
			catch (Exception e)
			{
				// An exception is logged and the loop still drains the queue, so one bad message
				// does not stall the session.
				WMSLoggerFactory.getLogger(ServerHandler.class).error("handle: " + e.toString());
			}
			wasIdle = message == null;

			synchronized(session)
			{
				// The loop leaves only under the session lock with the queue empty, so a message
				// queued at that moment cannot be stranded.
				if (sessionInfo.isMessageQueueEmpty())
				{
					sessionInfo.decInHandler();
					break;
				}
				message = sessionInfo.getFirstMessageQueue();
				// After an idle pass, queued idle notices are skipped. For example, a queue of
				// null, null, request runs only the request, and a queue holding only nulls ends
				// the loop.
				while (message == null && wasIdle && !sessionInfo.isMessageQueueEmpty())
					message = sessionInfo.getFirstMessageQueue();
				if (message == null && wasIdle)
				{
					sessionInfo.decInHandler();
					break;
				}
			}
		}
	}

	private final void processIdle(IoSession session, RtmpSessionInfo sessionInfo)
	{
		int protocol = sessionInfo.getProtocol();
		// Protocol 0 means nothing has been recognised yet, so there is no adapter to tell.
		if (protocol == 0)
			return;
		if (protocol == 32 || protocol == 33)
		{
			// an HTTP connection idle past the keep-alive timeout
			session.close();
			return;
		}
		RtmpResponseMessage response = new RtmpResponseMessage(vhost.getName());
		if (dispatch(session, sessionInfo, newRequest(session, sessionInfo, RtmpRequestMessage.REQTYPE_IDLE), response))
			sendResponse(session, sessionInfo, response);
	}

	private final void processMessage(IoSession session, RtmpSessionInfo sessionInfo, RtmpRequestMessage request)
	{
		ioPerformanceCounter.incrementMessagesIn(request.getContentLength());
		if (sessionInfo.getProtocol() == 1 && sessionInfo.getClientId() <= 0)
		{
			// an RTMP connection opens its client with its first bytes
			dispatch(session, sessionInfo, newRequest(session, sessionInfo, RtmpRequestMessage.REQTYPE_OPEN), new RtmpResponseMessage(vhost.getName()));
			// dispatch copies a positive client id from the OPEN response into the session, and
			// that client is then tied to this session.
			Client client = sessionInfo.getClientId() > 0 ? (Client)vhost.getClient(sessionInfo.getClientId()) : null;
			if (client != null)
				client.setIoSession(session);
		}
		// The request itself is dispatched after the open, so it picks up the new client id.
		RtmpResponseMessage response = new RtmpResponseMessage(vhost.getName());
		if (dispatch(session, sessionInfo, request, response))
			sendResponse(session, sessionInfo, response);
	}

	/**
	 * Hands a request to the adapter of the session's protocol; false if no adapter takes that protocol.
	 */
	private final boolean dispatch(IoSession session, RtmpSessionInfo sessionInfo, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		request.setVHostName(vhost.getName());
		request.setVHost(vhost);
		request.setHostPort(hostPort);
		// A request without a client id takes the session's id; a positive id in the response
		// becomes the session's id for later requests.
		if (request.getClientId() <= 0)
			request.setClientId(sessionInfo.getClientId());
		int protocol = sessionInfo.getProtocol();
		switch (protocol)
		{
			case 1:
			case 3:
				RTMPRequestAdapter.service(request, response);
				break;
			case 32:
			case 33:
				HTTPRequestAdapter.service(request, response);
				break;
			case 37:
				IHTTPStreamerAdapter httpStreamerAdapter = sessionInfo.getHTTPStreamerAdapter();
				// Protocol 37 needs an HTTP streamer adapter set on the session; without one,
				// false is returned and nothing is sent.
				if (httpStreamerAdapter == null)
					return false;
				httpStreamerAdapter.service(session, request, response);
				break;
			case 34:
			case 38:
			case 39:
				RTSPRequestAdapter.service(session, request, response);
				break;
			case 40:
				SIPRequestAdapter.service(session, request, response);
				break;
			default:
				// Unknown protocols are logged and reported as false, so no response goes out.
				WMSLoggerFactory.getLogger(ServerHandler.class).debug("No adapter for protocol " + protocol);
				return false;
		}
		if (response.getClientId() > 0)
			sessionInfo.setClientId(response.getClientId());
		return true;
	}

	private final void sendResponse(IoSession session, RtmpSessionInfo sessionInfo, RtmpResponseMessage response)
	{
		// An empty response is not written, but the open notice and the close check below still
		// run.
		if (response.getContentLength() > 0)
		{
			ioPerformanceCounter.incrementMessagesOut(response.getContentLength());
			session.write(response);
		}

		// The vhost hears of the session once, at the first response after a protocol is known,
		// along with the client if one is assigned.
		if (!sessionInfo.isDidNotifySessionOpen() && sessionInfo.getProtocol() != 0)
		{
			((VHost)vhost).notifySessionOpen(session, sessionInfo.getProtocol(), sessionInfo.getClientId() > 0 ? vhost.getClient(sessionInfo.getClientId()) : null);
			sessionInfo.setDidNotifySessionOpen(true);
		}

		if (response.isDidClose())
		{
			// The flags are set before closing, so code reading the info already sees the session
			// as closed.
			sessionInfo.setOpen(false);
			sessionInfo.setClosed(true);
			session.close();
		}
	}

	public void exceptionCaught(IoSession session, Throwable cause)
	{
		WMSLoggerFactory.getLogger(ServerHandler.class).debug("exceptionCaught: " + cause.toString());
		// Any caught exception closes the session, which leads on to sessionClosed.
		session.close();
	}
}
