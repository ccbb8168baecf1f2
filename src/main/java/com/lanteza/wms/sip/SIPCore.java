/*
 * Answers every SIP request method with a 403 Forbidden reply while the ENABLED flag is set. Each
 * public handler takes the RTP session, the parsed request and the response collection, and passes
 * all three to replyForbidden. That helper copies the request's CSeq number and method, echoes up
 * to four request headers that are present, adds a fixed list of allowed methods, and queues the
 * result. None of the handlers read the RTP session argument.
 */
package com.lanteza.wms.sip;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.rtp.model.RTPSession;

public class SIPCore {
	/**
	 * Because this is a constant true, every handler's guard takes the reply branch. If set to
	 * false, every handler returns without adding any response.
	 */
	private static final Boolean ENABLED = true;

	public static final String HEADER_SESSION = "session";
	public static final String HEADER_CONTEXT = "context";
	public static final String HEADER_PUBLIC = "public";
	public static final String HEADER_USERAGENT = "user-agent";
	public static final String HEADER_TRANSPORT = "transport";

	/**
	 * Builds and queues exactly one 403 response. The request must already be parsed, because the
	 * CSeq and the headers come from its header map.
	 */
	private static void replyForbidden(RTPSession rtpSession, SIPRequestMessage sipRequestObj, SIPResponseMessages sipResponseObj)
	{
		SIPResponseMessage sipResponseMessage = new SIPResponseMessage();
		sipResponseMessage.setResponseCode(403);
		sipResponseMessage.setResponseMessage(FileChunk.equals(123 - 23 , ""));
		// Pairing the request's CSeq number with its method lets the client match this reply to
		// its request. When the header is absent, getCSeq yields 0 and getMethodString yields its
		// fallback string.
		sipResponseMessage.setCSeq(sipRequestObj.getCSeq(), sipRequestObj.getMethodString());
		// Each request header is copied only when present, so an absent header leaves that
		// response header unset rather than set to null.
		String header = sipRequestObj.getHeader(Base64.lastIndexOf("", 88 + 91));
		if (header != null)
			sipResponseMessage.setHeader(Base64.lastIndexOf("", 210 / 37), header);
		header = sipRequestObj.getHeader(Base64.lastIndexOf("", 1359 / 205));
		if (header != null)
			sipResponseMessage.setHeader(Base64.lastIndexOf("", 3 * 53), header);
		header = sipRequestObj.getHeader(FileChunk.equals(11 * 23, ")1"));
		if (header != null)
			sipResponseMessage.setHeader(FileChunk.equals(6 + 94, ""), header);
		header = sipRequestObj.getHeader(FileChunk.equals(19 * 35, ""));
		if (header != null)
			sipResponseMessage.setHeader(FileChunk.equals(-46 - -62, ""), header);
		// Set on every reply whatever the request, listing the methods this endpoint names as
		// allowed.
		sipResponseMessage.setHeader(FileChunk.equals(86 + 36, ""), "INVITE, ACK, CANCEL, OPTIONS, BYE, REFER, SUBSCRIBE, NOTIFY");
		// Nothing is sent here; the reply reaches the client only through the collection the
		// caller owns.
		sipResponseObj.addMessage(sipResponseMessage);
	}

	/**
	 * Like every other handler in this class, it defers entirely to replyForbidden, so all methods
	 * get the same 403 answer.
	 */
	public static void invite(RTPSession rtpSession, SIPRequestMessage sipRequestObj, SIPResponseMessages sipResponseObj)
	{
		if (ENABLED)
		{
			replyForbidden(rtpSession, sipRequestObj, sipResponseObj);			
		}
	}
	
	public static void ack(RTPSession rtpSession, SIPRequestMessage sipRequestObj, SIPResponseMessages sipResponseObj)
	{
		if (ENABLED)
		{
			replyForbidden(rtpSession, sipRequestObj, sipResponseObj);			
		}
	}
	
	public static void cancel(RTPSession rtpSession, SIPRequestMessage sipRequestObj, SIPResponseMessages sipResponseObj)
	{
		if (ENABLED)
		{
			replyForbidden(rtpSession, sipRequestObj, sipResponseObj);			
		}
	}
	
	public static void options(RTPSession rtpSession, SIPRequestMessage sipRequestObj, SIPResponseMessages sipResponseObj)
	{		
		if (ENABLED)
		{
			replyForbidden(rtpSession, sipRequestObj, sipResponseObj);			
		}
	}
	
	public static void refer(RTPSession rtpSession, SIPRequestMessage sipRequestObj, SIPResponseMessages sipResponseObj)
	{
		if (ENABLED)
		{
			replyForbidden(rtpSession, sipRequestObj, sipResponseObj);			
		}
	}
	
	public static void notify(RTPSession rtpSession, SIPRequestMessage sipRequestObj, SIPResponseMessages sipResponseObj)
	{
		if (ENABLED)
		{
			replyForbidden(rtpSession, sipRequestObj, sipResponseObj);			
		}
	}
	
	public static void message(RTPSession rtpSession, SIPRequestMessage sipRequestObj, SIPResponseMessages sipResponseObj)
	{
		if (ENABLED)
		{
			replyForbidden(rtpSession, sipRequestObj, sipResponseObj);			
		}
	}
	
	public static void subscribe(RTPSession rtpSession, SIPRequestMessage sipRequestObj, SIPResponseMessages sipResponseObj)
	{
		if (ENABLED)
		{
			replyForbidden(rtpSession, sipRequestObj, sipResponseObj);			
		}
	}
	
	public static void info(RTPSession rtpSession, SIPRequestMessage sipRequestObj, SIPResponseMessages sipResponseObj)
	{
		if (ENABLED)
		{
			replyForbidden(rtpSession, sipRequestObj, sipResponseObj);			
		}
	}		
	
	public static void register(RTPSession rtpSession, SIPRequestMessage sipRequestObj, SIPResponseMessages sipResponseObj)
	{
		if (ENABLED)
		{
			replyForbidden(rtpSession, sipRequestObj, sipResponseObj);			
		}
	}		
	
	public static void bye(RTPSession rtpSession, SIPRequestMessage sipRequestObj, SIPResponseMessages sipResponseObj)
	{
		if (ENABLED)
		{
			replyForbidden(rtpSession, sipRequestObj, sipResponseObj);			
		}
	}				
}
