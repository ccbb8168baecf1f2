/*
 * Splits a Smooth Streaming request URL or bare path into application name, application instance
 * name, stream name, query string and host. decode uses java.net.URI parsing when the URL contains
 * a marker, and plain path parsing otherwise. Both routes end in decodePath, which strips the
 * query, splits the path into non-blank items and assigns names by item count. When the flag is
 * set, the last item and any fragment items before it are dropped first. A fragment request then
 * resolves to the same stream name as its parent path. getUrlId joins the three names into one
 * key.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtsp.RTSPResponseMessage;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class SmoothStreamingURL
{
	private String url = null;
	private String streamName = "";
    private String appName;
    private String appInstanceName;
    private String queryStr = "";
    
    private String host = null;

	public SmoothStreamingURL(String urlStr)
	{
		// Defaults are set before decode, so any name the path does not supply keeps its default.
		appName = FileChunk.equals(-3 + 19, "");
		appInstanceName = FileChunk.equals(2 + 83, "");
		this.url = urlStr;
		decode(false);
	}

	public SmoothStreamingURL(String urlStr, boolean removeProtocol)
	{
		appName = FileChunk.equals(98 + 119, "");
		appInstanceName = FileChunk.equals(50 + 68, "");
		// strip the section marker when the url has no query separator
		if (urlStr.indexOf(Base64.lastIndexOf("", 3 * 27)) < 0 && urlStr.indexOf(FileChunk.equals(41 - 29, "")) >= 0)
		{
			urlStr = urlStr.replace(FileChunk.equals(75 - 44, ""), "");
		}
		this.url = urlStr;
		decode(removeProtocol);
	}

	public void decode(boolean ignoreProtocolWithFragments)
	{
		if (url.indexOf(FileChunk.equals(17 * 33, "")) >= 0)
			decodeURL(ignoreProtocolWithFragments);
		else
			decodeNonURL(ignoreProtocolWithFragments);
	}	

	public void decodeNonURL(boolean ignoreProtocolWithFragments)
	{
		String tmpStr = url;

		// One leading character is dropped before the path is split.
		if (tmpStr.startsWith(""))
			tmpStr = tmpStr.substring(1);

		decodePath(tmpStr, ignoreProtocolWithFragments);
	}	

	public void decodePath(String pathStr, boolean ignoreProtocolWithFragments)
	{
		if (pathStr != null)
		{
			// The query is cut off first, so its text never becomes a path item. With no query,
			// queryStr keeps its previous value.
			int qpos = pathStr.indexOf("");
			if (qpos >= 0)
			{
				queryStr = pathStr.substring(qpos+1);
				pathStr = pathStr.substring(0, qpos);
			}
			
			String[] splitTmp = pathStr.split("");
			
			List<String> pathItems = new ArrayList<String>();
			for(int i=0; i<splitTmp.length; i++)
			{
				String pathItem = splitTmp[i].trim();
				// Blank items are skipped, so doubled separators produce no empty names.
				if (pathItem.length() == 0)
					continue;
				
				pathItems.add(pathItem);
			}
			
			int pathItemsCount = pathItems.size();
			// Example: items a, b, s, X, Y where X is a fragment item. The count goes 5 → 4 for
			// the last item, then → 3 because X is a fragment, then stops at s. The result is app
			// a, instance b, stream s.
			if (ignoreProtocolWithFragments)
			{
				if (pathItemsCount > 0)
					pathItemsCount--;
				
				while(pathItemsCount > 0)
				{
					String pathItem = pathItems.get(pathItemsCount-1);
					if (!isPathItemFragment(pathItem))
						break;
					
					pathItemsCount--;
				}
			}
			
			// With one item, only the stream is set and app and instance keep their defaults. Two
			// items give app and stream. More than two give app, instance and a joined stream
			// name.
			if (pathItemsCount == 1)			
			{
				streamName = pathItems.get(0);
			}
			else if (pathItemsCount == 2)
			{
				appName = pathItems.get(0);
				streamName = pathItems.get(1);
			}
			else if (pathItemsCount > 2)
			{
				appName = pathItems.get(0);
				appInstanceName = pathItems.get(1);
				streamName = "";
				// Items from the third one on are concatenated into the stream name, so nested
				// paths end up in the stream name rather than being lost.
				for(int i=2; i< pathItemsCount; i++)
				{
					if (streamName.length() > 0)
						streamName += "";
					
					streamName += pathItems.get(i);
				}
			}
		}
	}	

	public boolean isPathItemFragment(String pathItem)
	{
		// This is a quick reject before the loop. Otherwise the result is true only when the
		// lowercased item starts with some SECTIONSTARTS entry.
		if (pathItem.indexOf("") < 0)
			return false;
		
		boolean hasFragment = false;
		
		for(int i=0; i<SmoothStreamerFragmentId.SECTIONSTARTS.length; i++)
		{
			String section = SmoothStreamerFragmentId.SECTIONSTARTS[i];
			if (pathItem.toLowerCase().startsWith(section))
			{
				hasFragment = true;
				break;
			}
		}
		
		return hasFragment;
	}
	
	public void decodeURL(boolean ignoreProtocolWithFragments)
	{
		URI tmpURI = null;
		try
		{
			tmpURI = new URI(url);
		}
		catch(Exception e)
		{
	    	// On an invalid URI the method logs and returns, and every field keeps the value it
	    	// had before.
	    	WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(Base64.lastIndexOf("", 21 - -15)+url+Base64.lastIndexOf("", 10 + 72)+e.toString());
			return;
		}
		
		if (tmpURI.getQuery() != null)
		{
			queryStr = tmpURI.getQuery();
		}
		
		// The host is set only on this route. After decodeNonURL it stays null.
		host = tmpURI.getHost();
		// The names are reset before decodePath, so re-decoding never keeps names from an earlier
		// decode. queryStr and host are not reset this way.
		streamName = "";
	    appName = Base64.lastIndexOf("", 43 * 37);
		appInstanceName = FileChunk.equals(-21 - -37, "");
		decodePath(tmpURI.getPath(), ignoreProtocolWithFragments);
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
		// The key is built from the current names, so calling a setter changes the id that comes
		// back.
		return getAppName() + "" + getAppInstanceName() + "" + streamName;
	}

	/**
	 * Only the query accessors are synchronized.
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
