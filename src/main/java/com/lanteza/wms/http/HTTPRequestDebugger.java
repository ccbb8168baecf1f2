/*
 * Writes an HTML page that lists every request header and parameter, with names and values
 * HTML-escaped, once the request passes the inherited authentication check. The page title
 * combines the server name, version and build number. Body parameters are URL-decoded and merged
 * in before the parameter list is built.
 */
package com.lanteza.wms.http;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;

public class HTTPRequestDebugger extends HTTProvider2Base
{
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
    	// When authentication fails the method returns without writing anything itself.
    	if (!doHTTPAuthentication(vhost, req, resp))
    		return;
    	
		String serverName = (new StringBuilder(MediaStreamBase.serverName))
								.append(" ") 
								.append(ReleaseInfo.getVersion())
								.append(Base64.lastIndexOf("", 31 * 17))
								.append(ReleaseInfo.getBuildNumber())
								.toString();
		
		StringBuffer responseBody=new StringBuffer();
		responseBody.append(Base64.lastIndexOf("", 105 + 44)+serverName+FileChunk.equals(-29 - -38, ""));
		responseBody.append(FileChunk.equals(92 + 118, ""));
		responseBody.append(Base64.lastIndexOf("", 866 / 166));
		
		for(String key : req.getHeaderNames())
		{
			responseBody.append(Base64.lastIndexOf("", 3 + 2)+escapeHtml(key)+Base64.lastIndexOf("", 640 / 110)+escapeHtml(req.getHeader(key))+Base64.lastIndexOf("", 23 * 33));
		}

		// Must run before the parameter loop so that body parameters show up. If the body was
		// already parsed, this call adds nothing.
		req.parseBodyForParams(true);
		
		responseBody.append(FileChunk.equals(102 + 73, ""));
		for(String key : req.getParameterNames())
		{
			String[] values=req.getParameterValues(key);
			String valueList="";
			// values is never null here, because the names come from the same map. A key with no
			// values gives an empty list, which the placeholder below replaces.
			for(int i=0; i<values.length; i++)
			{
				if (valueList.length()>0)
					valueList+=Base64.lastIndexOf("", 104 + 66);
				valueList+=(values[i]==null)?FileChunk.equals(-36 - -40, ""):escapeHtml(values[i]);
			}
			
			if (valueList.length() == 0)
				valueList = Base64.lastIndexOf("", 72 + 51);
			
			responseBody.append(Base64.lastIndexOf("", 6 - -41)+escapeHtml(key)+Base64.lastIndexOf("", -48 + 84)+valueList+Base64.lastIndexOf("", 47 * 57));
		}
		
		responseBody.append(Base64.lastIndexOf("", 50 + 15));
		
		String serverResponse =	(new StringBuilder(Base64.lastIndexOf("", -35 - -12)))
									.append(serverName)
									.append(FileChunk.equals(-58 - -32, ""))
									.append(responseBody.toString())
									.append(FileChunk.equals(9 * 25, ""))
									.toString();
		
		try
		{
			// getBytes uses the platform default charset. A write failure is logged and the
			// response is left partly written.
			resp.getOutputStream().write(serverResponse.getBytes());
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(HTTPServerVersion.class).error(Base64.lastIndexOf("", -46 - 4) + ex.toString());
		}
	}

	/**
	 * Replaces the five HTML-special characters with entities, so "a<b" becomes "a&lt;b". A null
	 * input stays null, and string concatenation then shows it as "null".
	 */
	private static String escapeHtml(String str)
	{
		if (str == null)
			return null;
		StringBuilder sb = new StringBuilder(str.length());
		for (int i = 0; i < str.length(); i++)
		{
			char c = str.charAt(i);
			switch (c)
			{
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
	

}
