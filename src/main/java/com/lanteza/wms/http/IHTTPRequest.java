/*
 * Read-only view of an incoming HTTP request: headers, method, URI, URL and query, parameters, the
 * body stream, protocol and scheme, locale, and the client and server names and addresses.
 */
package com.lanteza.wms.http;

import java.io.InputStream;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public interface IHTTPRequest
{
	public void parseBodyForParams(boolean urlDecode);
	public void parseBodyForParams();
	public String getHeader(String headerName);
	public int getIntHeader(String headerName);
	public Set<String> getHeaderNames();
	public Map<String, String> getHeaderMap();
	public String getMethod();
	public String getQueryString();
	public int getContentLength();
	public String getRequestURI();
	public String getRequestURL();
	public String getContentType();
	public String getParameter(String key);
	public Set<String> getParameterNames();
	/**
	 * One key can carry several values, which is why this returns an array and the parameter map
	 * holds lists.
	 */
	public String[] getParameterValues(String key);
	public Map<String, List<String>> getParameterMap();
	public InputStream getInputStream();
	public String getProtocol();
	public String getScheme();
	public String getServerName();
	public int getServerPort();
	public String getRemoteAddr();
	public String getRemoteHost();
	public boolean isSecure();
	public Locale getLocale();
	public String getPath();
}
