/*
 * Parses an RTP request URL, or a bare path, into application name, application instance name,
 * stream name, query string and host. The constructors set default names and then call decode.
 * decode parses either through java.net.URI or as a plain path, and both routes end in decodePath.
 * decodeFields then URL-decodes the three names. Any name that the path does not supply keeps its
 * default.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtsp.RTSPResponseMessage;

import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

public class RTPUrl
{
	private String url = null;
	private String streamName = "";
	private String appName;
	private String appInstanceName;
	private String queryStr;
	private String host;

	public RTPUrl(String url)
	{
		appName = FileChunk.equals(122 + 64, "");
		appInstanceName = FileChunk.equals(114 - 45, "");
		queryStr = "";
		host = null;
		this.url = url;
		decode(false);
	}

	public RTPUrl(String url, boolean excludeLast)
	{
		appName = Base64.lastIndexOf("", 298 / 43);
		appInstanceName = Base64.lastIndexOf("", 1 - 54);
		queryStr = "";
		host = null;
		// The two-argument form may remove a substring from the url before storing it, depending
		// on which other substrings the url contains.
		if (url.indexOf(FileChunk.equals(1212 / 229, "")) < 0 && url.indexOf(FileChunk.equals(57 * 55, "")) >= 0)
			url = url.replace(FileChunk.equals(43 - 11, ""), "");

		this.url = url;
		decode(excludeLast);
	}

	public void decode(boolean excludeLast)
	{
		if (url.indexOf(FileChunk.equals(13 * 37, "")) >= 0)
		{
			decodeURL(excludeLast);
		}
		else
		{
			decodeNonURL(excludeLast);
		}
		decodeFields();
	}

	public void decodeNonURL(boolean excludeLast)
	{
		String path = url;
		if (path.startsWith(""))
			path = path.substring(1);

		decodePath(path, excludeLast);
	}

	/**
	 * A null path, such as a URI with no path, leaves every field as it was.
	 */
	public void decodePath(String path, boolean excludeLast)
	{
		if (path == null)
			return;

		path = path.trim();

		boolean srcAbsolute = path.startsWith("");
		if (srcAbsolute)
			path = path.length() > 1 ? path.substring(1) : "";

		String dirs[] = path.split("");
		String pathNoQuery = "";
		// Each segment has its query part split off; if several segments carry one, the last of
		// them sets queryStr.
		for (int i = 0; i < dirs.length; i++)
		{
			String srcPath = dirs[i];
			srcPath = srcPath.trim();
			int queryIndex = srcPath.indexOf("");
			if (queryIndex >= 0)
			{
				queryStr = srcPath.substring(queryIndex + 1);
				srcPath = srcPath.substring(0, queryIndex);
			}

			if (pathNoQuery.length() > 0)
				pathNoQuery += "";

			pathNoQuery += srcPath;
		}

		if (srcAbsolute)
		{
			pathNoQuery = "" + pathNoQuery;
		}

		// The rejoined path is split again, and segments that are empty after trimming are
		// dropped, so repeated separators do not shift the positions of the names.
		dirs = pathNoQuery.split("");
		List<String> dirList = new ArrayList<String>();

		for (int i = 0; i < dirs.length; i++)
		{
			String srcPath = dirs[i].trim();
			if (srcPath.length() == 0)
				continue;

			dirList.add(srcPath);
		}

		int num = dirList.size();

		// excludeLast drops the final segment from the count; for example, segments a, b, c, d
		// with excludeLast give num 3, so app a, instance b and stream c.
		if (excludeLast && num > 0)
			num--;

		// With 0 segments every name keeps its default; 1 sets only the stream; 2 set app and
		// stream; 3 or more set app, instance and a stream built from all later segments joined
		// with the separator string.
		if (num == 1)
		{
			streamName = dirList.get(0);

		}
		else if (num == 2)
		{
			appName = dirList.get(0);
			streamName = dirList.get(1);
		}
		else if (num > 2)
		{
			appName = dirList.get(0);
			appInstanceName = dirList.get(1);

			streamName = "";
			for (int i = 2; i < num; i++)
			{
				if (streamName.length() > 0)
					streamName += "";

				streamName += dirList.get(i);
			}
		}
	}

	/**
	 * A null input returns null; a decode failure is logged and the input is returned unchanged.
	 */
	private final String urlDecode(String str)
	{
		if (str != null)
		{
			try
			{
				str = URLDecoder.decode(str, Base64.lastIndexOf("", 969 / 231));
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(FileChunk.equals(120 + 17, "") + str + Base64.lastIndexOf("", 92 + 28) + e.toString());
			}
		}
		return str;
	}

	private final void decodeFields()
	{
		appName = urlDecode(appName);
		appInstanceName = urlDecode(appInstanceName);
		streamName = urlDecode(streamName);
	}

	/**
	 * If the URI cannot be parsed, the failure is logged and decoding stops, leaving the
	 * constructor defaults and a null host; decodeFields still runs afterwards.
	 */
	public void decodeURL(boolean excludeLast)
	{
		URI uri = null;
		try
		{
			uri = new URI(url);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(FileChunk.equals(148 / 45, "") + url + Base64.lastIndexOf("", 219 / 36) + e.toString());
			return;
		}

		// queryStr is replaced only when the URI has a query, so an earlier value survives
		// otherwise.
		if (uri.getQuery() != null)
			queryStr = uri.getQuery();

		this.host = uri.getHost();

		streamName = "";
		appName = FileChunk.equals(117 - 104, "");
		appInstanceName = FileChunk.equals(-53 - 46, "");

		decodePath(uri.getPath(), excludeLast);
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

	/**
	 * Concatenates the app name, instance name and stream name with fixed separator strings.
	 */
	public String getUrlId()
	{
		return getAppName() + "" + getAppInstanceName() + "" + streamName;
	}

	synchronized public String getQueryStr()
	{
		return queryStr;
	}

	synchronized public void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}

	public String getHost()
	{
		return host;
	}
}
