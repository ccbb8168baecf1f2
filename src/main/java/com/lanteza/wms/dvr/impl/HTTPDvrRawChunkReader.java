/*
 * Downloads one resource over HTTP into a byte array. init sets the host and path, and getURL
 * joins them into one URL. read opens a single connection with a 10-second connect and read
 * timeout, then returns the body, or null on a non-200 status or any exception.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the raw chunk block of a DVR chunk from a repeater origin over HTTP.
 */
public class HTTPDvrRawChunkReader
{
	private static final Class<HTTPDvrRawChunkReader> loggerClass = HTTPDvrRawChunkReader.class;

	protected String host = null;
	protected String path = null;
	protected int timeout = 10000;

	public void init(String host, String path)
	{
		this.host = host;
		this.path = path;
	}

	protected String getURL()
	{
		String base = this.host.startsWith("http") ? this.host : "http://" + this.host;
		if (base.endsWith("/") && this.path.startsWith("/"))
			return base + this.path.substring(1);
		if (!base.endsWith("/") && !this.path.startsWith("/"))
			return base + "/" + this.path;
		return base + this.path;
	}

	public byte[] read()
	{
		HttpURLConnection conn = null;
		try
		{
			conn = (HttpURLConnection)new URL(getURL()).openConnection();
			conn.setConnectTimeout(this.timeout);
			conn.setReadTimeout(this.timeout);
			// Any status other than 200 returns null without reading the body; the finally block
			// still disconnects.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				return null;

			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int len;
			// Copies the body in 8 KB blocks until the end of the stream, so the whole body is
			// held in memory.
			while ((len = in.read(buf)) > 0)
				out.write(buf, 0, len);
			in.close();
			return out.toByteArray();
		}
		catch (Exception e)
		{
			// Failures are logged as warnings with the host and path, then fall through to the
			// null return below.
			WMSLoggerFactory.getLogger(loggerClass).warn("read: " + this.host + " " + this.path + ": " + e.toString());
		}
		finally
		{
			if (conn != null)
				conn.disconnect();
		}
		return null;
	}
}
