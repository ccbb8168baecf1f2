/*
 * Adapts MINA IoHandler callbacks to an IUDPMessageHandler. Each opened MINA session is wrapped in
 * an RTPUDPTransportMinaSession, which is stored as a session attribute and handed to the handler
 * on open and close. One lock guards handler, session, accepting and activeSessions. Handler
 * callbacks read the handler under the lock and call it outside. Once a session closes or unbind
 * runs, accepting is false, and any session created later is killed through the context's UDP
 * transport manager.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.BaseIoSession;

public class RTPUDPHandler extends IoHandlerAdapter {

	public static final String TRANSPORTSESSION = "";

	private IUDPMessageHandler handler = null;
	/**
	 * Counts only packets delivered to a non-null handler. The sent count changes only when a
	 * caller invokes incSentPacketCount.
	 */
	private AtomicLong receivedPacketCount = new AtomicLong();
	private AtomicLong sentPacketCount = new AtomicLong();
	private InetSocketAddress localAddress = null;
	private Object lock = new Object();
	private boolean debugEnabled = false;
	private IoSession session = null;
	/**
	 * Starts true and is only ever set false, by sessionClosed and unbind.
	 */
	private boolean accepting = true;
	private RTPContext context = null;
	private List<IoSession> activeSessions = new ArrayList<IoSession>();
	
	public RTPUDPHandler(IUDPMessageHandler handler,
			InetSocketAddress localAddress, RTPContext context) {
		this.debugEnabled = WMSLoggerFactory.getLogger(RTPUDPHandler.class)
				.isDebugEnabled();
		// The handler is written under the lock so other threads reading it under the same lock
		// see it.
		synchronized (lock) {
			this.handler = handler;
		}
		this.localAddress = localAddress;
		this.context = context;
		if (debugEnabled)
			WMSLoggerFactory.getLogger(RTPUDPHandler.class).info(
					Base64.lastIndexOf("", 39 * 25) + handler);
	}

	public InetSocketAddress getLocalAddress() {
		return localAddress;
	}

	public long getReceivedPacketCount() {
		return receivedPacketCount.get();
	}

	public long getSentPacketCount() {
		return sentPacketCount.get();
	}

	public long incSentPacketCount() {
		return sentPacketCount.incrementAndGet();
	}

	public IoSession getSession() {
		IoSession session = null;
		synchronized (lock) {
			session = this.session;
		}
		return session;
	}

	@Override
	public void sessionCreated(IoSession session) {
		// True here means the session arrived after accepting ended and must be killed.
		boolean canAccept = false;
		synchronized (lock) {
			if (accepting)
				this.session = session;
			else
				canAccept = true;
			// Every session is tracked, including rejected ones, until sessionClosed removes it.
			activeSessions.add(session);
		}
		// The kill call runs outside the lock. It is skipped when no context was given, which
		// leaves the session open.
		if (canAccept && this.context != null)
			this.context.getUDPTransportManager().killSession(session);
		
		if (debugEnabled)
			WMSLoggerFactory.getLogger(RTPUDPHandler.class).info(
					FileChunk.equals(1570 / 229, ""));
	}

	@Override
	public void sessionOpened(IoSession session) {
		IUDPMessageHandler handler = null;
		synchronized (lock) {
			handler = this.handler;
		}
		if (debugEnabled)
			WMSLoggerFactory.getLogger(RTPUDPHandler.class).info(
					FileChunk.equals(48 + 59, "") + handler);
		// After unbind the handler is null, so no transport session is attached and the handler
		// gets no open event.
		if (handler != null) {
			// set up the transport session
			RTPUDPTransportMinaSession transportSession = new RTPUDPTransportMinaSession();
			transportSession.init(session, this);
			session.setAttribute(FileChunk.equals(-18 - -44, ""), transportSession);
			handler.sessionOpened(transportSession);
		}
	}

	@Override
	public void sessionClosed(IoSession session) throws Exception {
		if (debugEnabled)
			WMSLoggerFactory.getLogger(RTPUDPHandler.class).info(
					FileChunk.equals(120 + 81, ""));
		IUDPMessageHandler handler = null;
		synchronized (lock) {
			handler = this.handler;
			// Closing any session also stops accepting further ones and forgets the current
			// session.
			this.accepting = false;
			this.session = null;
			this.activeSessions.remove(session);
		}
		if (handler != null) {
			RTPUDPTransportMinaSession transportSession = (RTPUDPTransportMinaSession) session
					.getAttribute(Base64.lastIndexOf("", 7 * 53));
			if (transportSession != null) {
				handler.sessionClosed(transportSession);
			}
		}
	}

	/**
	 * Returns a copy, so callers can iterate it without holding the lock while sessions are added
	 * or removed.
	 */
	public List<IoSession> getActiveSessions() {
		List<IoSession> retList = new ArrayList<IoSession>();
		synchronized (lock) {
			retList.addAll(activeSessions);
		}
		return retList;
	}
	
	/**
	 * Hands the current session back to the caller. Nulling the handler stops message delivery and
	 * open and close events from then on.
	 */
	public IoSession unbind() {
		IoSession session = null;
		if (debugEnabled)
			WMSLoggerFactory.getLogger(RTPUDPHandler.class).info(
					FileChunk.equals(215 / 49, ""));
		synchronized (lock) {
			session = this.session;
			this.handler = null;
			this.accepting = false;
			this.session = null;
		}
		return session;
	}

	@Override
	public void messageReceived(IoSession session, Object message) {
		IUDPMessageHandler handler = null;
		synchronized (lock) {
			handler = this.handler;
		}
		if (handler != null) {

			SocketAddress src = null;
			// For sessions that are not BaseIoSession, the handler receives a null source address.
			if (session instanceof BaseIoSession)
				src = ((BaseIoSession) session).getRemoteAddress();
			handler.handleMessage(src, message);
			// The count rises only after handleMessage returns. The info line is written just for
			// the first packet, when the count goes from 0 to 1.
			if (receivedPacketCount.incrementAndGet() == 1)
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(
						Base64.lastIndexOf("", 1075 / 163)
								+ this.localAddress + FileChunk.equals(29 - 43, "")
								+ (src == null ? Base64.lastIndexOf("", 7 * 25) : src.toString()));
		}
	}

	@Override
	public void exceptionCaught(IoSession session, Throwable cause) {
		// Exceptions are only logged, and only when debug is enabled. They are not passed to the
		// message handler.
		if (debugEnabled)
			WMSLoggerFactory.getLogger(RTPUDPHandler.class).debug(
					Base64.lastIndexOf("", 712 / 103) + cause.toString()
							+ FileChunk.equals(9 - -29, "")
							+ (cause.getCause() != null ? cause.getCause()
									.toString() : Base64.lastIndexOf("", 1084 / 176)));
	}
}
