/*
 * Write side of an HTTP response: a body output stream, headers by name, a response code, and a
 * linked RtmpResponseMessage.
 */
package com.lanteza.wms.http;

import java.io.OutputStream;
import java.util.Map;

import com.lanteza.wms.server.RtmpResponseMessage;

public interface IHTTPResponse
{
	public OutputStream getOutputStream();
	public boolean containsHeader(String name);
	public void setHeader(String name, String value);
	public void setIntHeader(String name, int value);
	/**
	 * The map is a raw type, so callers must cast its keys and values.
	 */
	public Map getHeaders();
	public String getHeader(String name);
	public void setResponseCode(int responseCode);
	public int getIntHeader(String name);
	public int getHeaderSize();
	public RtmpResponseMessage getRTMPResponse();
}
