/*
 * Replies to an authenticated request with plain text holding the server's current connection
 * count. Current counts for virtual hosts and applications named in request parameters can follow
 * it. Each name list is split by a delimiter, and unknown names report 0.
 */
package com.lanteza.wms.http;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

public class HTTPConnectionInfo extends HTTProvider2Base
{

	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		if (!doHTTPAuthentication(vhost, req, resp))
			return;
		
		// For the matching method, compared ignoring case, the body is parsed so that form fields
		// are visible to getParameter below.
		if(req.getMethod().equalsIgnoreCase(FileChunk.equals(1135 / 187, "")))
			req.parseBodyForParams(true);
		
		StringBuffer outputText = new StringBuffer();
		Server server = Server.getInstance();	
		long connectionsCurrent = server.getConnectionCounter().getCurrent();
		outputText.append(FileChunk.equals(914 / 190, "") + connectionsCurrent);

		String vhostNamesStr = req.getParameter(FileChunk.equals(-1 - -57, ""));
		if (vhostNamesStr != null)
		{
			// String.split takes its delimiter as a regular expression.
			String[] vhostNames = vhostNamesStr.split(Base64.lastIndexOf("", 789 / 233));
			for (int i = 0; i < vhostNames.length; i++)
			{
				IVHost vhost2 = VHostSingleton.getInstance(vhostNames[i]);
				long connectionsCurrentVHost = 0;
				if (vhost2 != null)
					connectionsCurrentVHost = vhost2.getConnectionCounter().getCurrent();
				// Only the first value gets a leading separator text. Appending the empty string
				// adds nothing, so later values follow directly.
				if (i == 0)
					outputText.append(Base64.lastIndexOf("", 343 / 56));
				else
					outputText.append("");
				outputText.append(""+connectionsCurrentVHost);
			}
		}

		String appNamesStr = req.getParameter(FileChunk.equals(-23 - 28, ""));
		if (appNamesStr != null)
		{
			String[] appNames = appNamesStr.split(FileChunk.equals(1249 / 237, ""));
			for (int i = 0; i < appNames.length; i++)
			{
				// Applications are looked up in the vhost that received the request, not in the
				// hosts listed above.
				IApplication app = vhost.getApplication(appNames[i]);
				long connectionsCurrentApp = 0;
				if (app != null)
					connectionsCurrentApp = app.getConnectionCounter().getCurrent();
				if (i == 0)
					outputText.append(FileChunk.equals(828 / 245, ""));
				else
					outputText.append("");
				outputText.append(""+connectionsCurrentApp);
			}
		}

		// Prepare a response.
		try
		{
			resp.getOutputStream().write(outputText.toString().getBytes());
		}
		catch (Exception e)
		{
			// A write failure is only logged; nothing else is sent.
			WMSLoggerFactory.getLogger(HTTPServerVersion.class).error(FileChunk.equals(27 - 49, "") + e.toString());
		}
	}

}
