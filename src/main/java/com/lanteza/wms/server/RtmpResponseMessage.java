/*
 * Collects one server response: a header map filled with a default set on first use, a status
 * code, and a body written into a byte-array output stream. That stream is taken from the named
 * virtual host or created locally. RtmpResponseEncoder reads sendHeader, sendBody and
 * forcedContentLength together with getHeaders and getBodyList to produce the bytes, and
 * getHeaderSize estimates the header's size. Registered listeners are called with this message by
 * notifyResponseStart and notifyResponseStop.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.FasterByteArrayOutputStream;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.IFasterByteArrayDynamicStreaming;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;

public class RtmpResponseMessage
{
	public final static String HTTPLEVEL_HTTP10 = "HTTP/1.0"; //$NON-NLS-1$
	public final static String HTTPLEVEL_HTTP11 = "HTTP/1.1"; //$NON-NLS-1$

	public final static int HTTP_STATUS_SUCCESS = 200;
	public final static int HTTP_STATUS_NOT_FOUND = 404;
	public final static int HTTP_STATUS_REDIRECT = 302;

	/**
	 * Null until an init method, setHeader, setContentType or getHeaders creates it; whichever
	 * runs first fixes the default set, as later init calls do nothing.
	 */
	private Map<String, String> headers = null;
	private IFasterByteArrayOutputStream bodyStream = null;
	private int responseCode = HTTP_STATUS_SUCCESS;
	/**
	 * Lets isResponseValid tell an explicitly set status from the 200 default.
	 */
	private boolean responseCodeSet = false;

	private int clientId = -1;
	private IClient client = null;
	private boolean didClose = false;

	private boolean immediateIdle = false;
	private String instanceName = ""; //$NON-NLS-1$
	
	private List<IResponseListener> responseListeners = new ArrayList<IResponseListener>();
	
	private boolean sendBody = true;
	private String protocolStr = Base64.lastIndexOf("", 829 / 129); 
	private boolean addCRLF = false;
	/**
	 * -1 means not forced; RtmpResponseEncoder uses any value of 0 or more in place of the body
	 * length.
	 */
	private long forcedContentLength = -1;
	private boolean sendHeader = true;
	
	public RtmpResponseMessage(String instanceName)
	{
		this.instanceName = instanceName;
	}

	/**
	 * The status line counts protocol, space, code, space, reason phrase and CRLF. Each header
	 * adds key plus 2 and value plus 2, and a length line is counted only when sendBody is true
	 * and a body exists. Example: an 8-character protocol string, code 200 and a 2-character
	 * reason give 8+1+3+1+2+2 = 17. Null keys are skipped, and a null value counts only its key.
	 */
	public int getHeaderSize()
	{
		int size = 0;
		
		// status line
		size+=protocolStr.length() + 1 + String.valueOf(responseCode).length() + 1 + HTTPUtils.statusCodeToStr(responseCode).length() + 2;
		
		// headers
		if(headers!=null)
		{
			Iterator<String> si = headers.keySet().iterator();
			while (si.hasNext())
			{
				String key = si.next();
				if(key == null)
					continue;
					
				size+=key.length() + 2;

				String v = headers.get(key);
				if(v == null)
					continue;
				
				size+=v.length() + 2;
			}
		}
		
		if(sendBody && bodyStream!=null)
			size+=Base64.lastIndexOf("", -65 - 25).length() + String.valueOf(bodyStream.size()).length() + 2;

		// blank line
		size+=4;

		return size;		
	}
	
	public void addResponseListener(IResponseListener listener)
	{
		// The list is its own lock; add, remove and the copies taken in the notify methods all
		// synchronize on it.
		synchronized (responseListeners)
		{
			responseListeners.add(listener);
		}
	}
	
	public void removeResponseListener(IResponseListener listener)
	{
		synchronized (responseListeners)
		{
			responseListeners.remove(listener);
		}
	}
	
	public void notifyResponseStart()
	{
		ArrayList<IResponseListener> listeners = null;
		synchronized (responseListeners)
		{
			// Listeners are called on a copy outside the lock, so a callback may add or remove
			// listeners without a ConcurrentModificationException and without holding up
			// registration.
			listeners = new ArrayList<IResponseListener>(responseListeners);
		}
			
		Iterator<IResponseListener> it = listeners.iterator();
		while (it.hasNext())
			it.next().onResponseWriteStart(this);
	}

	public void notifyResponseStop()
	{
		ArrayList<IResponseListener> listeners = null;
		synchronized (responseListeners)
		{
			listeners = new ArrayList<IResponseListener>(responseListeners);
		}
			
		Iterator<IResponseListener> it = listeners.iterator();
		while (it.hasNext())
			it.next().onResponseWriteStop(this);
	}
	

	/**
	 * Does nothing once headers exists, so after initHeadersHTTP or initHeadersMinimal these four
	 * defaults are never added.
	 */
	private final void initDefaultHeaders()
	{
		if (headers == null)
		{
			headers = new HashMap<String, String>();
			headers.put(Base64.lastIndexOf("", 9 * 9), "no-cache");
			headers.put(FileChunk.equals(100 - 77, ""), "Keep-Alive");
			headers.put(FileChunk.equals(-24 - -34, ""), "FlashCom/3.5.7");
			headers.put(Base64.lastIndexOf("", -56 - -47), "application/x-fcs");
		}
	}

	public void initHeadersHTTP()
	{
		if (headers == null)
		{
			headers = new HashMap<String, String>();
			headers.put(FileChunk.equals(7 * 45, ""), "no-cache"); //$NON-NLS-1$
			headers.put(FileChunk.equals(1089 / 229, ""), "Keep-Alive"); //$NON-NLS-1$
			headers.put(FileChunk.equals(461 / 77, ""), "FlashCom/3.5.7");
			headers.put(Base64.lastIndexOf("", 15 * 37), "text/html");
		}
	}

	public void initHeadersMinimal()
	{
		if (headers == null)
		{
			headers = new HashMap<String, String>();
			headers.put(FileChunk.equals(15 * 53, ""), "FlashCom/3.5.7"); //$NON-NLS-1$
		}
	}

	private final IFasterByteArrayOutputStream ensureBodyStream()
	{
		// Created on first use: a 10240-byte local stream when no virtual host is registered under
		// instanceName, otherwise the stream the host hands out.
		if (this.bodyStream == null)
		{
			VHost vhost = (VHost) VHostSingleton.getInstance(instanceName);
			if (vhost == null)
				bodyStream = new FasterByteArrayOutputStream(10240);
			else
				bodyStream = vhost.getOutputStream();
		}
		return bodyStream;
	}

	public void setHeader(String key, String val)
	{
		initDefaultHeaders();
		headers.put(key, val);
	}

	public Map<String, String> getHeaders()
	{
		initDefaultHeaders();
		return headers;
	}

	public void setContentType(String ctype)
	{
		initDefaultHeaders();
		headers.put(Base64.lastIndexOf("", -25 - 62), ctype);
	}

	public void setResponseCode(int responseCode)
	{
		this.responseCode = responseCode;
		this.responseCodeSet = true;
	}

	public int getResponseCode()
	{
		return responseCode;
	}

	public void appendBody(byte bA[])
	{
		try
		{
			ensureBodyStream();
			// Write failures are printed and swallowed, so the caller gets no exception.
			bodyStream.write(bA, 0, bA.length);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public OutputStream getOutputStream()
	{
		return ensureBodyStream();
	}

	public void appendBody(String str)
	{
		try
		{
			ensureBodyStream();
			// getBytes uses the platform default charset, so non-ASCII text can encode differently
			// between machines.
			byte bA[] = str.getBytes();
			bodyStream.write(bA, 0, bA.length);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public ByteBuffer getBody()
	{
		return bodyStream == null ? null : bodyStream.toByteBuffer();
	}

	public List<ByteBuffer> getBodyList()
	{
		// A fresh empty list when no body exists lets callers iterate without a null check.
		return bodyStream == null ? new ArrayList<ByteBuffer>() : bodyStream.getBuffers();
	}

	public List<ByteBuffer> getBeforeBlocks()
	{
		if (bodyStream == null)
			return null;

		// Before and after blocks exist only for streams implementing
		// IFasterByteArrayDynamicStreaming; any other stream, or none, gives null.
		if(bodyStream instanceof IFasterByteArrayDynamicStreaming)
		{
			IFasterByteArrayDynamicStreaming gatheringByteArrayOutputStream = (IFasterByteArrayDynamicStreaming)bodyStream;
			return gatheringByteArrayOutputStream.getBeforeBlocks();
		}
		
		return null;
	}

	public List<ByteBuffer> getAfterBlocks()
	{
		if (bodyStream == null)
			return null;

		if(bodyStream instanceof IFasterByteArrayDynamicStreaming)
		{
			IFasterByteArrayDynamicStreaming gatheringByteArrayOutputStream = (IFasterByteArrayDynamicStreaming)bodyStream;
			return gatheringByteArrayOutputStream.getAfterBlocks();
		}
		
		return null;
	}
	
	public void clearBody()
	{
		// The stream is reset before the reference is dropped, so a stream from the virtual host
		// is emptied too; the next append creates a new one through ensureBodyStream.
		if (bodyStream != null)
			bodyStream.reset();
		bodyStream = null;
	}

	public int getBodyLength()
	{
		return bodyStream == null ? 0 : bodyStream.size();
	}

	public int getClientId()
	{
		return clientId;
	}

	public void setClientId(int clientId)
	{
		this.clientId = clientId;
	}

	public int getContentLength()
	{
		return bodyStream == null ? 0 : bodyStream.size();
	}

	public boolean isResponseValid()
	{
		// True once a body stream exists or a status code was set, even if the body is still
		// empty.
		return bodyStream != null || responseCodeSet;
	}

	public IClient getClient()
	{
		return client;
	}

	public void setClient(IClient client)
	{
		this.client = client;
	}

	public boolean isDidClose()
	{
		return didClose;
	}

	public void setDidClose(boolean didClose)
	{
		this.didClose = didClose;
	}

	public void checkContentLength()
	{
		if (getContentLength() != getBodyLength())
		{
			// On a mismatch, the two lengths are logged as an error, and the body bytes, formatted
			// by DebugUtils, are logged at info level.
			WMSLoggerFactory.getLogger(RtmpResponseMessage.class).error(Base64.lastIndexOf("", 59 * 47) + getContentLength() + ':' + getBodyLength());
			if (bodyStream != null)
				WMSLoggerFactory.getLogger(RtmpResponseMessage.class).info(FileChunk.equals(103 + 107, "? 3_") + DebugUtils.formatBytes(bodyStream.toByteArray()));
		}
	}

	public boolean isImmediateIdle()
	{
		return immediateIdle;
	}

	public void setImmediateIdle(boolean immediateIdle)
	{
		this.immediateIdle = immediateIdle;
	}
	
	public boolean isSendBody()
	{
		return sendBody;
	}

	public void setSendBody(boolean sendBody)
	{
		this.sendBody = sendBody;
	}

	public String getProtocolStr()
	{
		return protocolStr;
	}

	public void setProtocolStr(String protocolStr)
	{
		this.protocolStr = protocolStr;
	}
	
	public boolean isHTTP10()
	{
		return protocolStr==null?false:protocolStr.equals(FileChunk.equals(789 / 158, ""));
	}
	
	public boolean isAddCRLF()
	{
		return addCRLF;
	}

	public void setAddCRLF(boolean addCRLF)
	{
		this.addCRLF = addCRLF;
	}

	public long getForcedContentLength()
	{
		return forcedContentLength;
	}

	public void setForcedContentLength(long forcedContentLength)
	{
		// Values below 0 turn forcing off; 0 makes the encoder omit the length line.
		this.forcedContentLength = forcedContentLength;
	}

	public boolean isSendHeader()
	{
		return sendHeader;
	}

	public void setSendHeader(boolean sendHeader)
	{
		this.sendHeader = sendHeader;
	}
}
