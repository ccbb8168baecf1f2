/*
 * Adapts MINA session events to a worker: opening, closing, incoming data and idle time are each
 * passed on to the matching worker method. Exceptions are handled here by logging them and closing
 * the session.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;

public class RTPSessionDescriptionDataProviderBasicRTSPHandler extends IoHandlerAdapter
{
	/**
	 * Every event is delegated to this worker, so it must not be null.
	 */
	RTPSessionDescriptionDataProviderBasicRTSPWorker worker = null;

	public RTPSessionDescriptionDataProviderBasicRTSPHandler(RTPSessionDescriptionDataProviderBasicRTSPWorker worker)
	{
		this.worker = worker;
	}

    /**
     * Creation is ignored; the worker first hears of a session when it opens.
     */
    public void sessionCreated(IoSession session)
    {
    }
        
    public void sessionOpened(IoSession session)
    {
    	this.worker.onOpen(session);
    }
        
    public void sessionClosed(IoSession session)
    {
    	this.worker.onClose(session);
    }
        
    public void messageReceived(IoSession session, Object message)
    {
    	// Incoming messages are cast to ByteBuffer, so the session must deliver raw buffers.
    	this.worker.onMessage(session, (ByteBuffer) message);
    }
    
	public void sessionIdle(IoSession session, IdleStatus status)
	{
		this.worker.onIdle(session);
	}
	
    /**
     * Logged at debug level only; closing the session leads MINA to report sessionClosed, which
     * reaches worker.onClose.
     */
    public void exceptionCaught(IoSession session, Throwable cause)
    {
		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPHandler.class).debug(Base64.lastIndexOf("",85+127) + cause.toString());
		session.close();
	}
	
}
