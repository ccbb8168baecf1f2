/*
 * Answers an HTTP request with a text body built around the server name, version and build number.
 * The body is written straight to the response output stream, and only after the base class's
 * authentication check passes.
 */
package com.lanteza.wms.http;

import java.io.OutputStream;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;

public class HTTPServerVersion extends HTTProvider2Base
{
	public HTTPServerVersion()
	{
	}

	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{       
        // A false result ends handling here without writing a body.
        if (!doHTTPAuthentication(vhost, req, resp))
            return;
        
		String server = MediaStreamBase.serverName + " " + ReleaseInfo.getVersion() + FileChunk.equals(1121/170, "&e}`fo") + ReleaseInfo.getBuildNumber();
		String results = FileChunk.equals(77 + 118, "\u007f,1++vu\".-)ps$8&?1k") + server +
			FileChunk.equals(59 + 108, ";'}c\u007f`h03?ywrp+*uw}c%") +
			server +
			FileChunk.equals(63*53, "7#oaki/.<|a{{&");
		try {
			OutputStream outStream = resp.getOutputStream();
			// getBytes uses the platform default charset. Any failure is logged and not rethrown,
			// so the caller never sees it.
			outStream.write(results.getBytes());
		}
		catch(Exception e) {
			WMSLoggerFactory.getLogger(HTTPServerVersion.class).error(FileChunk.equals(101 + 58, "WTLNPawpbz_oy\u007fdaa*1") + e.toString());
		}
	}
}
