/*
 * Splits a request into application name, application instance name, stream name and query string.
 * decode either parses the request as a full URI, which also fills host and domain, or treats it
 * as a bare path. Both routes end in decodePath, which drops empty segments, applies the directory
 * skip count and assigns names according to how many segments remain. The constructors set the
 * default application and instance names, and decodeURL resets them before parsing.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtsp.RTSPResponseMessage;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class SanJoseStreamingURL
{
	private String url = null;
	private String streamName = "";
	private String appName;
	private String appInstanceName;
	private String queryStr = "";
	private String host = null;
	private String domain = null;

	public SanJoseStreamingURL(String request)
	{
		appName = FileChunk.equals(97 - 70, "");
		appInstanceName = Base64.lastIndexOf("", 3 * 23);
		url = request;
		// No leading directories are skipped for this form.
		decode(0);
	}

	public SanJoseStreamingURL(String request, int skipDirectories)
	{
		appName = FileChunk.equals(208 / 59, "");
		appInstanceName = FileChunk.equals(114 - 86, "");
		String servicePath = request;
		if (servicePath.indexOf(Base64.lastIndexOf("", 576 / 184)) <0 && servicePath.indexOf(FileChunk.equals(115 + 48, ""))>=0 )
			servicePath = servicePath.replace(FileChunk.equals(497 / 118, ""),"");

		url = servicePath;
		decode(skipDirectories);
	}

	public void decode(int skipDirectories)
	{
		if (url.indexOf(Base64.lastIndexOf("", 63 * 49))>=0)
			decodeURL(skipDirectories);
		else
			decodeNonURL(skipDirectories);
	}

	public void decodeNonURL(int skipDirectories)
	{
		String servicePath = url;

		if (servicePath.startsWith(""))
			servicePath = servicePath.substring(1);

		decodePath(servicePath, skipDirectories);
	}

	public void decodePath(String servicePath, int skipDirectories)
	{
		if(servicePath!= null)
		{
			int pos2 = servicePath.indexOf("");
			if (pos2 >= 0)
			{
				// The query text is split off before the path is split, so it never ends up in a
				// name.
				queryStr = servicePath.substring(pos2+1);
				servicePath = servicePath.substring(0,pos2);
			}

			String[] segments = servicePath.split("");
			List<String> dirList = new ArrayList<String>();

			for(int i=0;i<segments.length;i++)
			{
				String segment = segments[i].trim();
				if (segment.length() == 0)
					continue;

				dirList.add(segment);
			}

			int dirCount = dirList.size();
			// Skipping stops when no directories remain, so a skip count larger than the path
			// leaves dirCount at 0 and no names are assigned.
			while (skipDirectories > 0 && dirCount > 0)
			{
				skipDirectories--;
				dirCount--;
			}

			// With segments a, b, c, d and no skip, the application is a, the instance is b, and
			// the stream is c and d joined with the separator; one segment sets only the stream,
			// and two set the application and stream.
			if (dirCount == 1)
				streamName = dirList.get(0);
			else if (dirCount == 2)
			{
				appName = dirList.get(0);
				streamName = dirList.get(1);
			}
			else if (dirCount > 2)
			{
				appName = dirList.get(0);
				appInstanceName = dirList.get(1);
				streamName = "";
				for(int i=2;i<dirCount;i++)
				{
					if (streamName.length()>0)
						streamName+="";
					streamName += dirList.get(i);
				}
			}
		}
	}

	public void decodeURL(int skipDirectories)
	{
		URI uri = null;

		try
		{
			uri = new URI(url);
		}
		catch (Exception e)
		{
			// An unparsable URI logs a warning and leaves the constructor defaults, with host and
			// domain still null.
			WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(Base64.lastIndexOf("", 218 / 63)+url+Base64.lastIndexOf("", 348 / 57)+e.toString());
			return;
		}


		// A URI without a query keeps the previous query string.
		if (uri.getQuery()!=null)
			queryStr = uri.getQuery();

		host = uri.getHost();
		domain = uri.getHost();

		// URI.getPort returns -1 when no port is given, so domain is then just the host.
		if (uri.getPort()>0)
			domain+=""+uri.getPort();

		streamName = "";
		// Names are reset so that values from an earlier decode do not survive this one.
		appName = FileChunk.equals(1368 / 243, "");
		appInstanceName = FileChunk.equals(17 * 13, "");

		decodePath(uri.getPath(), skipDirectories);

	}

	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	public String getStreamName() {
		return streamName;
	}
	public void setStreamName(String streamName) {
		this.streamName = streamName;
	}
	public String getAppName() {
		return appName;
	}
	public void setAppName(String appName) {
		this.appName = appName;
	}
	public String getAppInstanceName() {
		return appInstanceName;
	}
	public void setAppInstanceName(String appInstanceName) {
		this.appInstanceName = appInstanceName;
	}

	public String getUrlId()
	{
		// The same stream under a different application or instance gives a different id.
		return getAppName() + "" + getAppInstanceName() + "" + streamName;
	}

	public synchronized String getQueryStr() {
		return queryStr;
	}

	public synchronized void setQueryStr(String queryStr) {
		this.queryStr = queryStr;
	}

	public String getHost() {
		return host;
	}

	public String getDomain() {
		return domain;
	}

}
