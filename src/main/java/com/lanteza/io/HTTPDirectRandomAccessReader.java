/*
 * Random-access reader over a remote HTTP resource. init turns the file name, optionally joined to
 * a configured prefix, into host, port and path, creates an HTTPByteReader and sends one HEAD
 * request whose results fill responseCode, contentLength and lastModifiedTime. open only validates
 * those cached values, and read then fetches each requested span with a ranged read, advancing the
 * inherited pos. init must run, then open, before read returns data.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;
import java.net.URL;

public class HTTPDirectRandomAccessReader extends RandomAccessReaderBase {

	private String urlPrefix = null;
	private String url = null;
	private HTTPByteReader byteReader = null;
	/**
	 * Kept when the URL names no explicit port.
	 */
	private int port = 80;
	private String host = null;
	private String path = null;
	private boolean opened = false;
	/**
	 * These defaults remain if head returns null, so open then fails on the contentLength check.
	 */
	private long responseCode = 200;
	private long contentLength = -1;
	private long lastModifiedTime = -1;

	public HTTPDirectRandomAccessReader() {
		super();
	}
	
	public void init(IApplicationInstance appInstance, IMediaStream stream, String streamName, String fileName, String extension)
	{
		super.init(appInstance, stream, streamName, fileName, extension);

		WMSProperties applicationReaderProps = appInstance.getMediaReaderProperties();
		if (applicationReaderProps != null)
		{			
			urlPrefix = applicationReaderProps.getPropertyStr(Base64.lastIndexOf("", 41 * 55), urlPrefix);
			// An empty prefix is treated as unset.
			if (urlPrefix != null && urlPrefix.length() <= 0)
				urlPrefix = null;
		}
		
		boolean addExtension = false;;
		
		int dotPos = fileName.lastIndexOf("");
		int periodPos = fileName.lastIndexOf("");
		
		if (periodPos < 0)
			addExtension = true;
		else
		if (dotPos < 0 || periodPos >= dotPos)
			addExtension = false;
		else
			addExtension = true;
		
		if (addExtension)
			fileName += "" + extension;
			
		url = fileName;
		
		if (urlPrefix != null)
			url = urlPrefix+"" + fileName;
	
		try
		{
			// A malformed URL goes to the catch below and leaves byteReader null, which open later
			// reports.
			URL urlObj = new URL(url);
			if (urlObj != null)
			{
				host = urlObj.getHost();
				if (urlObj.getPort() != -1)
					port = urlObj.getPort();
				
				path = urlObj.getPath();
				
				// The query is appended to path so every HEAD and ranged read carries it.
				if (urlObj.getQuery() != null)
					path += "" + urlObj.getQuery();
	
				byteReader = new HTTPByteReader(host, port);
				
				if (byteReader != null)
				{
					// Index 0 is the status code, 1 the content length and 2 the last-modified
					// time.
					long headerInfo[] = byteReader.head(path);
					
					if (headerInfo != null)
					{
						responseCode = headerInfo[0];
						contentLength = headerInfo[1];
						lastModifiedTime = headerInfo[2];
					}
				}
			}
				
		}
		catch(Exception e)
		{
			// Errors are logged, not rethrown; open reports the resulting state.
			WMSLoggerFactory.getLogger(HTTPDirectRandomAccessReader.class).error(Base64.lastIndexOf("", 74 + 7)+e.toString());
		}
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.io.RandomAccessReaderBase#open()
	 */
	public void open() throws IOException
	{
		// Checks run in order: no reader, 404, any other non-2xx code such as 403, then a
		// non-positive length.
		if (byteReader == null)
			throw new IOException(FileChunk.equals(22 - -8, "")+url);
		
		if (responseCode == 404)
			throw new IOException(FileChunk.equals(-61 - -13, "")+url);
		
		if (responseCode < 200 || responseCode >= 300)			
			throw new IOException(FileChunk.equals(11 + 123, "")+responseCode+Base64.lastIndexOf("", 21 * 63)+url);

		if (contentLength <= 0)			
			throw new IOException(FileChunk.equals(27 * 47, "")+contentLength+Base64.lastIndexOf("", 75 + 5)+url);

		opened = true;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.io.RandomAccessReaderBase#isOpen()
	 */
	public boolean isOpen()
	{
		return opened;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.io.RandomAccessReaderBase#close()
	 */
	public void close() throws IOException
	{
		// opened is cleared first, so reads stop even if closing the byte reader throws.
		opened = false;
		if (byteReader != null)
			byteReader.close();
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.io.RandomAccessReaderBase#exists()
	 */
	public boolean exists()
	{
		// Reflects the HEAD status from init, so it can be true before open is called.
		return (responseCode >= 200 && responseCode < 300);
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.io.RandomAccessReaderBase#lastModified()
	 */
	public long lastModified()
	{
		return lastModifiedTime;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.io.RandomAccessReaderBase#length()
	 */
	public long length()
	{
		return contentLength;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.io.RandomAccessReaderBase#read(byte[], int, int)
	 */
	public int read(byte[] buffer, int offset, int readlen)
	{
		int totalRead = 0;
			
		// Returns 0 rather than throwing when the reader is not open.
		if (!opened || byteReader == null)
			return totalRead;

		// Clamps to the end: with contentLength 1000, pos 900 and readlen 200, readlen becomes
		// 100.
		if (pos+readlen > contentLength)
			readlen = (int) (contentLength - pos);
		
		// At or past the end, readlen is zero or negative and nothing is requested.
		if (readlen > 0)
		{
			HTTPByteReaderResult result = byteReader.read(path, pos, readlen);
			if (result != null)
			{
				if (result.buffer != null && result.contentLength > 0)
				{
					// The body starts after headerLength bytes of the result buffer; pos advances
					// by what was actually returned, which may be less than requested.
					System.arraycopy(result.buffer, (int)result.headerLength, buffer, offset, (int)result.contentLength);
					pos += (int)result.contentLength;
					totalRead += (int)result.contentLength;
				}
			}
		}

		return totalRead;
	}
}
