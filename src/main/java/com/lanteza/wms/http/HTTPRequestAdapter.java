/*
 * Routes one incoming HTTP request to the first HTTP provider on its host port that accepts it. A
 * single request and response wrapper pair is built and handed to that provider. Providers that
 * implement IHTTPProvider2 are asked through canHandle first, and all others accept every path.
 */
package com.lanteza.wms.http;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.vhost.HostPort;

import java.util.List;

public class HTTPRequestAdapter
{

	public static void service(RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage)
	{
    	HostPort hostPort=requestMessage.getHostPort();
    	List<IHTTPProvider> httpPlayProviderList=hostPort==null?null:hostPort.getHttpProviders();
    	// No host port or no provider list means nothing writes a response.
    	if (httpPlayProviderList==null)
    		return;
    	IHTTPRequest httpRequest = new HTTPRequest(requestMessage);
    	IHTTPResponse httpResponse = new HTTPResponse(responseMessage);
    	String requestString=requestMessage.getPath();
    	for(IHTTPProvider httpPlayProvider : httpPlayProviderList)
		{
			try
			{
			    boolean allowAccess = true;
		    	if (httpPlayProvider!=null)
		    	{
	    			if (httpPlayProvider instanceof IHTTPProvider2)
	    			{
	    				IHTTPProvider2 httpPlayProvider2=(IHTTPProvider2)httpPlayProvider;
	    				if (!httpPlayProvider2.canHandle(requestString))
	    					allowAccess = false;
	    			}
		    		
	    			if (allowAccess)
		    		{
		    			httpPlayProvider.onHTTPRequest(requestMessage.getVHost(), httpRequest, httpResponse);
		    			// Stops after the first accepting provider. An exception thrown before
		    			// this break is logged and the loop goes on, so a later provider may also
		    			// write to the same response.
		    			break;
		    		}
		    	}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPRequestAdapter.class).error(FileChunk.equals(41 * 9, "")+e.toString());
				e.printStackTrace();
			}
		}
	}

}
