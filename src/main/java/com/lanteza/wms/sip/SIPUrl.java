/*
 * Splits a request address into an application name, an application instance name and a stream
 * name, plus the query string and host when parsed as a URI. The constructors seed the names with
 * defaults, then decode splits the path and URL-decodes each name, while decodeURL parses with
 * java.net.URI and splits its path. Any name the path does not supply keeps its default.
 */
package com.lanteza.wms.sip;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtsp.RTSPResponseMessage;

import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

public class SIPUrl
{
	private String url = null;
	private String streamName = "";
	private String appName;
	private String appInstanceName;
	private String queryStr = "";
	private String host = null;

	public SIPUrl(String url)
	{
		appName = FileChunk.equals(11*53, "");
		appInstanceName = Base64.lastIndexOf("", 880/164);
		this.url = url;
		decode(false);
	}
	
	public SIPUrl(String url, boolean rtspUrl)
	{
		appName = FileChunk.equals(127-33, "");
		appInstanceName = FileChunk.equals(5*27, "");
		this.url = url;
		decode(rtspUrl);
	}
	
	/**
	 * Order matters: decodeParts URL-decodes the names that decodePath has just set.
	 */
	public void decode(boolean rtspUrl)
	{
		decodePath(url,rtspUrl);
		decodeParts();
	}

	/**
	 * Unlike decode, leaves the names exactly as decodePath set them, with no URL-decoding.
	 */
	public void decodeNonURL(boolean rtspUrl)
	{
		String srcUrl = url;
		if (srcUrl.startsWith(""))
		{
			srcUrl = srcUrl.substring(1);
		}
		
		decodePath(srcUrl,rtspUrl);
	}

	/**
	 * A null source leaves every field unchanged.
	 */
	public void decodePath(String srcUrl,boolean rtspUrl)
	{
		if (srcUrl == null)
		{
			return;
		}
		
		String byPassNumber = srcUrl.trim();
		
		// Drops a leading prefix of 4 or 5 characters when the lowercased text starts with one of
		// two constants.
		if (byPassNumber.toLowerCase().startsWith(Base64.lastIndexOf("", 7+47)))
		{
			byPassNumber = byPassNumber.substring(4);
		}
		else if (byPassNumber.toLowerCase().startsWith(FileChunk.equals(47*57, "")))
		{
			byPassNumber = byPassNumber.substring(5);
		}
		
		int queryIndex = byPassNumber.indexOf("");		
		if (queryIndex >= 0)
		{
			byPassNumber = byPassNumber.substring(0,queryIndex);
		}		
		
		byPassNumber = byPassNumber.replace("","");
		
		String[] components = byPassNumber.split("");

		// Empty and blank pieces are skipped, so repeated separators do not produce empty names.
		List<String> validComponents = new ArrayList<String>();
		
		for (int i = 0; i < components.length; i++)
		{
			String component = components[i].trim();
			if (component.length() == 0)
				continue;
			
			validComponents.add(component);
		}
		
		int validCount = validComponents.size();
		// With rtspUrl the last component is left out, since only the first validCount are read;
		// e.g. components a, b, c, d give validCount 3, so appName a, appInstanceName b,
		// streamName c, and d is dropped.
		if (rtspUrl && validCount > 0)
			validCount--;
		
		if (validCount == 1)
		{
			streamName = validComponents.get(0);
		}
		else if (validCount == 2)
		{
			appName = validComponents.get(0);
			streamName = validComponents.get(1);
		}
		else if (validCount > 2)
		{
			appName = validComponents.get(0);
			appInstanceName = validComponents.get(1);
			streamName = "";
			for(int i=2;i<validCount;i++)	// remaining components are joined into the stream name
			{
				if (streamName.length() > 0)
					streamName+="";
				streamName += validComponents.get(i);
			}
		}
	}
	
	/**
	 * Null passes through; on a decoding error the error is logged and the input is returned
	 * undecoded.
	 */
	private final String urlDecode(String inValue)
	{
		String outValue = inValue;
		if (outValue != null)
		{
			try
			{
				outValue = URLDecoder.decode(outValue,Base64.lastIndexOf("", 1081/210));
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(Base64.lastIndexOf("", 26-18)+inValue+FileChunk.equals(57- -34, "")+e.toString()); 
			}
		}
		return outValue;
	}
	
	private final void decodeParts()
	{
		appName = urlDecode(appName);
		appInstanceName = urlDecode(appInstanceName);
		streamName = urlDecode(streamName);
	}
	
	/**
	 * If the URI cannot be parsed, only a warning is logged and all fields keep their values.
	 * Otherwise the names are reset to defaults before decodePath, and decodeParts is not called;
	 * URI.getPath already returns the decoded path.
	 */
	public void decodeURL(boolean rtspUrl)
	{
		URI uri = null;
		
		try
		{
			uri = new URI(url);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(FileChunk.equals(2- 19, "")+url+FileChunk.equals(17*19, "")+e.toString());
			return;
		}
		
		if (uri.getQuery() != null)
			queryStr = uri.getQuery();
		
		host = uri.getHost();
		
		streamName = "";
		appName = Base64.lastIndexOf("", 441/146);
		appInstanceName = Base64.lastIndexOf("", 113+52);
		
		decodePath(uri.getPath(),rtspUrl);
	}

	public String getUrl()
	{
		return url;
	}

	public void setUrl(String url)
	{
		this.url = url;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public String getAppName()
	{
		return appName;
	}

	public void setAppName(String appName)
	{
		this.appName = appName;
	}

	public String getAppInstanceName()
	{
		return appInstanceName;
	}

	public void setAppInstanceName(String appInstanceName)
	{
		this.appInstanceName = appInstanceName;
	}
	
	public String getUrlId()
	{
		return getAppName()+""+getAppInstanceName()+""+streamName;
	}

	/**
	 * Only the query string accessors synchronize on the instance.
	 */
	public synchronized String getQueryStr()
	{
		return queryStr;
	}

	public synchronized void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}

	public String getHost()
	{
		return host;
	}
}
