/*
 * Adapts an RtmpResponseMessage to IHTTPResponse, passing header, status and output calls through
 * to the wrapped message. Creating the wrapper resets the message to HTTP headers, so it must be
 * built before anything is written.
 */
package com.lanteza.wms.http;

import com.lanteza.wms.server.RtmpResponseMessage;

import java.io.OutputStream;
import java.util.Map;

public class HTTPResponse implements IHTTPResponse
{
    private RtmpResponseMessage responseMessage = null;
    
    public HTTPResponse(RtmpResponseMessage responseMessage)
	{
    	this.responseMessage = responseMessage;
        responseMessage.initHeadersHTTP();
	}
	

	public OutputStream getOutputStream()
	{
		return responseMessage.getOutputStream();
	}
	
	public boolean containsHeader(String name)
	{
		return responseMessage.getHeaders().containsKey(name);
	}
	
	public void setHeader(String name, String value)
	{
		responseMessage.setHeader(name, value);
	}
	
	public void setIntHeader(String name, int value)
	{
		// Stores the number as its decimal text, so getIntHeader can read it back.
		responseMessage.setHeader(name, ""+value);
	}
	
	public Map getHeaders()
	{
		return responseMessage.getHeaders();
	}
	
	public String getHeader(String name)
	{
		return responseMessage.getHeaders().get(name);
	}
	
	public void setResponseCode(int responseCode)
	{
		responseMessage.setResponseCode(responseCode);
	}

	/**
	 * Returns 0 when the header is missing or its value is not an integer.
	 */
	public int getIntHeader(String name)
	{
		try
		{
			String headerValue=responseMessage.getHeaders().get(name);
			if (headerValue==null)
				return 0;
			
			return Integer.parseInt(headerValue);
		}
		catch(Exception e)
		{
			
		}
		
		return 0;
	}

	public int getHeaderSize()
	{
		return responseMessage.getHeaderSize();
	}
	
	@Override
	public RtmpResponseMessage getRTMPResponse() {
		return responseMessage;
	}

}
