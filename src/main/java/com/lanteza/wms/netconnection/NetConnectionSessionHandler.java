/*
 * Serves the MINA session events of one INetConnection. Each session is registered with the
 * connection's vhost, and an RtmpSessionInfo and the connection are stored on it as attributes.
 * Received messages and idle events become request/response exchanges. messageReceived and
 * sessionIdle share the session info's in-handler counter and message queue: if a thread is
 * already handling a session, a new event is queued (idle as null) and that thread drains it.
 * Every exchange ends in sendResponse, which lets NetConnectionAdapter.service fill the response,
 * writes it, tells the vhost once that the session opened, and closes the session when the
 * response asks.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.vhost.VHost;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;

public class NetConnectionSessionHandler extends IoHandlerAdapter
{
	/**
	 * Connection whose app instance, vhost and optional idle handler serve every session passed to
	 * this handler.
	 */
	private INetConnection netConnection = null;
	/**
	 * Read once in the constructor and given to every RtmpResponseMessage this handler builds.
	 */
	private String vhostName = "";
	
	public NetConnectionSessionHandler(INetConnection netConnection)
	{
		this.netConnection = netConnection;
		WMSLoggerFactory.getLogger(NetConnectionSessionHandler.class).debug(Base64.lastIndexOf("", 29 + 90));
		this.vhostName = netConnection.getAppInstance().getVHost().getName();
	}

	/**
	 * Returns the RtmpSessionInfo that sessionCreated stored on the session, or null if that
	 * attribute was never set.
	 */
	private final RtmpSessionInfo getSessionInfo(IoSession session)
	{
		return (RtmpSessionInfo) session.getAttribute(Base64.lastIndexOf("", -57 - -38));
	}
	
    public void sessionCreated(IoSession session)
    {
    	WMSLoggerFactory.getLogger(NetConnectionSessionHandler.class).debug(FileChunk.equals(25*3, ""));
    	// Per-session state and the owning connection are attached before the vhost sees the
    	// session, so every later callback can find them.
    	session.setAttribute(Base64.lastIndexOf("", 1079/222), new RtmpSessionInfo(false, Base64.lastIndexOf("", -14 - -27)));
    	session.setAttribute(FileChunk.equals(-25 - -42, ""), netConnection);
    	((VHost) netConnection.getAppInstance().getVHost()).addSession(session);
    }
    
    public void sessionClosed(IoSession session)
    {
    	((VHost) netConnection.getAppInstance().getVHost()).removeSession(session);
        // The idle handler is optional; without one, closing only removes the session from the
        // vhost.
        INetConnectionIdle idleHandler = netConnection.getIdleHandler();
        if (idleHandler != null)
        	idleHandler.onSessionClosed(netConnection, session);
    }

    public void sessionOpened(IoSession session)
    {
    	WMSLoggerFactory.getLogger(NetConnectionSessionHandler.class).debug(Base64.lastIndexOf("", 384/56));
		
		// Fixed fallback, replaced by the remote host address whenever the socket address is an
		// InetSocketAddress.
		String ip = Base64.lastIndexOf("", 1384/217); 
		SocketAddress address = session.getRemoteAddress();
		if (address instanceof InetSocketAddress)
			ip = ((InetSocketAddress)address).getAddress().toString().replace("", "");
	
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo) session.getAttribute(Base64.lastIndexOf("", 79-11));
		// Protocol 1 makes sendResponse write only the response body bytes instead of the response
		// object.
		sessionInfo.setProtocol(1); 
		sessionInfo.setIpAddress(ip);

		RtmpResponseMessage message = new RtmpResponseMessage(vhostName);
		// A null request still goes through NetConnectionAdapter.service, and this first
		// sendResponse is what triggers the one-time vhost open notification.
		sendResponse(session, sessionInfo, null, message);

        INetConnectionIdle idleHandler = netConnection.getIdleHandler();
        if (idleHandler != null)
        	idleHandler.onSessionOpened(netConnection, session);
    }

    /**
     * Assumes the decoder delivers RtmpRequestMessage objects; any other type fails the cast.
     */
    private final void processMessage(IoSession session, Object message)
    {
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo) session.getAttribute(Base64.lastIndexOf("", 321/104));
		RtmpRequestMessage clientRequest = (RtmpRequestMessage) message;
		
		RtmpResponseMessage response = new RtmpResponseMessage(vhostName);
    	sendResponse(session, sessionInfo, clientRequest, response);
    }
    
    /**
     * The idle handler runs first, then a synthetic REQTYPE_IDLE request is serviced like a client
     * request.
     */
    private final void processIdle(IoSession session)
    {
        INetConnectionIdle idleHandler = netConnection.getIdleHandler();
        if (idleHandler != null)
        	idleHandler.onIdle(netConnection, session);
    	
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo) session.getAttribute(FileChunk.equals(33 - 49, ""));

		RtmpResponseMessage response = new RtmpResponseMessage(vhostName);
		RtmpRequestMessage request = new RtmpRequestMessage(sessionInfo, netConnection.getAppInstance().getVHost().getName(), 1, false);
		request.setType(RtmpRequestMessage.REQTYPE_IDLE);
		// Carries the time since the last read, e.g. a last read at 1000 ms and a clock at 31000
		// ms give 30000.
		request.setLastReadTime(System.currentTimeMillis() - session.getLastReadTime());
    	
   		sendResponse(session, sessionInfo, request, response);
    }

    public void sessionIdle(IoSession session, IdleStatus status)
    {
    	// The check and the increment of the in-handler count happen under one monitor, so only
    	// one thread enters the loop for a session; others queue null as an idle marker.
    	synchronized(this)
    	{
    		RtmpSessionInfo sessionInfo = getSessionInfo(session);
        	if (sessionInfo.getInHandler() > 0)
        	{
        		sessionInfo.addMessageQueue(null);
        		return;
        	}
        	sessionInfo.incInHandler();
        }

        boolean wasIdle = false;
        Object message = null;
    	
        while(true)
        {
            if (message == null)
            {
            	processIdle(session);
            	wasIdle = true;
            }
            else
            {
            	processMessage(session, message);
            	wasIdle = false;
            }
        	
            synchronized(this)
            {
            	RtmpSessionInfo sessionInfo = getSessionInfo(session);
            	
            	// When nothing is queued, the count drops back so the next event is handled
            	// directly rather than queued.
            	if (sessionInfo.isMessageQueueEmpty())
            	{
            		sessionInfo.decInHandler();
	            	break;
            	}
            	
                message = sessionInfo.getFirstMessageQueue();
                // After an idle pass, queued idle markers are skipped, so a burst of idle events
                // collapses into one; e.g. queue [null, null, msg] leads straight to msg.
                while (message == null && wasIdle && !sessionInfo.isMessageQueueEmpty())
                	message = sessionInfo.getFirstMessageQueue();
                // Only idle markers remained after an idle pass, so processing stops. After a
                // message pass, a queued null still runs processIdle.
                if (message == null && wasIdle)
                {
                	sessionInfo.decInHandler();
                	break;
                }
            }
        }
    }

    public void messageReceived(IoSession session, Object message)
    {
    	// Same queueing rules as sessionIdle; the two must stay in step, because either one may
    	// drain entries the other queued.
    	synchronized(this)
    	{
    		RtmpSessionInfo sessionInfo = getSessionInfo(session);
        	if (sessionInfo.getInHandler() > 0)
        	{
        		sessionInfo.addMessageQueue(message);
        		return;
        	}
        	sessionInfo.incInHandler();
        }

        boolean wasIdle = false;

        while(true)
        {
            if (message == null)
            {
            	processIdle(session);
            	wasIdle = true;
            }
            else
            {
            	processMessage(session, message);
            	wasIdle = false;
            }
        	
            synchronized(this)
            {
            	RtmpSessionInfo sessionInfo = getSessionInfo(session);
            	
            	if (sessionInfo.isMessageQueueEmpty())
            	{
            		sessionInfo.decInHandler();
	            	break;
            	}
            	
                message = sessionInfo.getFirstMessageQueue();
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

    public void exceptionCaught(IoSession session, Throwable cause)
    {
    	WMSLoggerFactory.getLogger(NetConnectionSessionHandler.class).debug(Base64.lastIndexOf("", 754/216) + cause.toString());
    	
    	RtmpSessionInfo sessionInfo = (RtmpSessionInfo) session.getAttribute(Base64.lastIndexOf("", 87-65));
    	// The session info is marked closed and its client id is cleared before the socket is
    	// closed.
    	sessionInfo.setOpen(false);
    	sessionInfo.setClosed(true);
    	sessionInfo.setClientId(-1);
    	session.close();
    }

	
	private final void sendResponse(IoSession session, RtmpSessionInfo sessionInfo, RtmpRequestMessage clientRequest, RtmpResponseMessage response)
	{
		// Looked up again from the session for the open-notification flag, separately from the
		// sessionInfo argument used for protocol and close state.
		RtmpSessionInfo sessionInfo2 = getSessionInfo(session);

		NetConnectionAdapter.service(netConnection, clientRequest, response);
		
		int encodingType = sessionInfo.getProtocol();
		// Nothing is written when service leaves the response empty.
		if (response.getContentLength() > 0)
		{
			// Protocol 1 writes the raw body. Otherwise the response object is written and join
			// blocks until the write completes.
			if (encodingType == 1)
				session.write(response.getBody());
			else 
				session.write(response).join();
		}
       	
        // The flag on the session info makes the vhost open notification fire only once per
        // session.
        if (!sessionInfo2.isDidNotifySessionOpen())
        {
	        ((VHost) netConnection.getAppInstance().getVHost()).notifySessionOpen(session, 17, null);
	        sessionInfo2.setDidNotifySessionOpen(true);
        }

        // Close is honoured after the write, so a final response is still sent.
        if (response.isDidClose())
        {
	    	sessionInfo.setOpen(false);
	    	sessionInfo.setClosed(true);
	    	sessionInfo.setClientId(-1);
			session.close();
        }

	}
}
