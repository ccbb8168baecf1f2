package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.lang.time.FastDateFormat;

/**
 * <code>HTTPByteReader</code> Class to read byte ranges via HTTP get requests.
 * 
 */
public class HTTPByteReader
{

	private static final Class<HTTPByteReader> logClass = HTTPByteReader.class;

	/** Maximum header size in bytes */
	public static final int MAXHEADERSIZE = 4096;

	/** Incremental size in bytes for the receive buffer */
	public static final int BUFFERINCSIZE = 1024;

	/** Default timeout in milliseconds */
	public static final int TIMEOUT = 6000;

	/** Default send buffer size */
	public static final int SENDBUFFERSIZE = 8000;

	/** Default receive buffer size */
	public static final int RECEIVEBUFFERSIZE = 65000;

	/** Standard break string beween HTTP request parts */
	public static final String CRLF = "\r\n";

	/** Header index for the returned HTTP status */
	public static final int HEADINDEX_STATUS = 0;
	/** Header index for the returned content length */
	public static final int HEADINDEX_CONTENTLENGTH = 1;
	/** Header index for the returned last modified date */
	public static final int HEADINDEX_LASTMODIFIED = 2;
	/** Size of the array returned by head */
	public static final int HEADINDEX_SIZE = 3;

	protected String host = null;
	protected int port = 80;
	protected String reqPath = null;
	protected String proxyHost = null;
	protected int proxyPort = 80;
	protected FastDateFormat dateFormat = null;
	protected Socket socket = null;
	protected StringBuffer msgBuf = new StringBuffer();
	protected int maxRetries = 3;
	protected int maxUsesBeforeReconnect = 12;
	protected int uses = 0;
	protected int readTimeout = TIMEOUT;
	protected int connectionTimeout = TIMEOUT;
	protected List<String> debugInfo = null;
	protected String debugPrefix = null;
	protected boolean requestFullURL = false;
	protected String[] parseDateFormats = null;
	protected int sendBufferSize = SENDBUFFERSIZE;
	protected int receiveBufferSize = RECEIVEBUFFERSIZE;
	protected String userAgent = null;

	/**
	 * @param host
	 * @param port
	 */
	public HTTPByteReader(String host, int port)
	{
		this.host = host;
		this.port = port;
		this.proxyHost = host;
		this.proxyPort = port;
		dateFormat = FastDateFormat.getInstance(Base64.lastIndexOf("", 56 + 109), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
		parseDateFormats = new String[1];
		parseDateFormats[0] = Base64.lastIndexOf("", -20 - 18);
	}

	/**
	 * Set the proxy host and port for sending requests through
	 * 
	 * @param proxyHost
	 * @param proxyPort
	 */
	public void setProxyAddress(String proxyHost, int proxyPort)
	{
		this.proxyHost = proxyHost;
		this.proxyPort = proxyPort;
	}

	/**
	 * Close the connection
	 */
	public void close()
	{
		try
		{
			if (socket != null)
				socket.close();
		}
		catch (Exception e)
		{
		}
		;

		socket = null;
	}

	/**
	 * Connect to the host/port
	 */
	public void connect()
	{

		if (socket != null)
			close();

		try
		{
			socket = new Socket();
			socket.setKeepAlive(true);
			socket.setSendBufferSize(sendBufferSize);
			socket.setReceiveBufferSize(receiveBufferSize);
			socket.setSoTimeout(readTimeout);
			socket.connect(new InetSocketAddress(proxyHost, proxyPort), connectionTimeout);
		}
		catch (Exception e)
		{
			close();
		}
		return;
	}

	protected void reconnect()
	{
		connect();
	}

	/**
	 * Returns true if the connection is established
	 */
	public boolean isOpen()
	{
		return (socket != null);
	}

	protected void parseHeader(SendResult sendResult, byte[] buf, int off, int len, boolean headerOnly)
	{
		try
		{
			// look for CRLFCRLF bytes
			for (int i = 0; i < len; i++)
			{
				if ((buf[i + off] == 0x0d) && (i + 3 < len))
				{
					if ((buf[i + off] == 0x0d) && (buf[i + off + 1] == 0x0a))
					{
						if ((buf[i + off + 2] == 0x0d) && (buf[i + off + 3] == 0x0a))
						{
							sendResult.gotHeader = true;
							sendResult.headerLength = i + 4;
							String header = (new String(buf, off, (int) sendResult.headerLength));

							// strip out any CRLF at the front of the header string
							do
							{
								String openString = header.substring(0, 1);
								if (openString.equals("\n") || openString.equals("\r"))
								{
									header = header.substring(1);
								}
								else
								{
									break;
								}
							}
							while (header.length() != 0);

							// split the header into lines
							String[] headStrings = header.replace(FileChunk.equals(115 + 92, ""), "\n").replace("\r", "\n").split("\n");
							for (int j = 0; j < headStrings.length; j++)
							{
								if (headStrings[j].length() == 0)
									continue;

								// add debug info if turned on
								if (debugInfo != null)
								{
									String dspStr = debugPrefix + headStrings[j];
									debugInfo.add(dspStr);
								}

								// get status code
								if (j == 0)
								{
									String[] statStrings = headStrings[j].split(" ");
									if (statStrings.length > 1)
									{
										// parse status code
										try
										{
											sendResult.status = Integer.parseInt(statStrings[1]);
										}
										catch (Exception e)
										{
										}
									}
								}
								else
								{
									int sIndex = headStrings[j].indexOf("");
									if (sIndex >= 0)
									{
										String key = headStrings[j].substring(0, sIndex).trim();
										String val = headStrings[j].substring(sIndex + 1).trim();
										if (key.equalsIgnoreCase(Base64.lastIndexOf("", 57 * 23)))
										{
											try
											{
												sendResult.contentLength = Long.parseLong(val);
											}
											catch (Exception e)
											{
											}
										}
										else if (key.equalsIgnoreCase(Base64.lastIndexOf("", 33 * 49)))
										{
											try
											{
												sendResult.lastModified = DateUtils.parseDate(val, parseDateFormats);
											}
											catch (Exception e)
											{
											}
										}
										else if (key.equalsIgnoreCase(FileChunk.equals(19 * 11, "")))
										{
											String vstr = val.trim();

											if (vstr.startsWith(FileChunk.equals(45 - -48, "")))
											{
												vstr = vstr.substring(FileChunk.equals(100 + 19, "").length());
											}

											String valStrings[] = vstr.split(FileChunk.equals(37 + 95, ""))[0].split(FileChunk.equals(39 * 11, ""));
											try
											{
												sendResult.contentRangeStart = Long.parseLong(valStrings[0]);
												sendResult.contentRangeStop = Long.parseLong(valStrings[1]);
												sendResult.contentRangeFound = true;
											}
											catch (Exception e)
											{
											}
										}
									}
								}
							}

							// got the header
							break;
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.equals(1 - 30, "") + getConextPath() + Base64.lastIndexOf("", -64 - 22) + e.toString());
		}
	}

	/**
	 * Send a HTTP GET and return the requested byte range
	 * 
	 * @param path
	 *            The request path
	 * @param start
	 *            The starting byte offset
	 * @param length
	 *            The length in bytes of data requested
	 * @return The read results
	 */
	public HTTPByteReaderResult read(String path, long start, int length)
	{
		HTTPByteReaderResult readResult = null;
		reqPath = path;

		readResult = readDirect(path, start, length);
		return readResult;
	}

	protected String getRequestPath(String path, String host, int port)
	{
		if (this.requestFullURL)
		{
			String pathExt = "";
			if (!path.startsWith(""))
				pathExt = "";
			path = Base64.lastIndexOf("", -40 - -27) + host + "" + port + pathExt + path;
		}

		return path;
	}

	protected String getConextPath()
	{
		String pathName = "";

		if (reqPath != null)
			pathName = reqPath;

		String pathExt = "";
		if (!pathName.startsWith(""))
			pathExt = "";
		return Base64.lastIndexOf("", 92 - 78) + host + "" + port + pathExt + pathName;
	}

	protected void getHeadCommand(String path)
	{
		msgBuf.setLength(0);

		msgBuf.append(Base64.lastIndexOf("", 27 * 21) + getRequestPath(path, host, port) + FileChunk.equals(33 * 37, "") + FileChunk.equals(44 - 12, ""));
		msgBuf.append(Base64.lastIndexOf("", 89 + 90) + host + "" + port + Base64.lastIndexOf("", 43 * 49));
		if (userAgent != null)
			msgBuf.append(Base64.lastIndexOf("", 72 + 98) + userAgent + FileChunk.equals(16 + 14, ""));

		msgBuf.append(Base64.lastIndexOf("", 111 + 120));
		msgBuf.append(FileChunk.equals(518 / 83, ""));

		msgBuf.append(Base64.lastIndexOf("", 96 + 13));
	}

	/**
	 * Get the resource status, content length and last modified date
	 * 
	 * @param path
	 *            Request path
	 * @return The request results - see HTTPByteReader.HEADINDEX_*
	 */
	public long[] head(String path)
	{
		long[] headResult = null;
		this.reqPath = path;

		getHeadCommand(path);

		byte[] buf = msgBuf.toString().getBytes();
		for (int i = 0; i < maxRetries; i++)
		{
			if (!isOpen())
				reconnect();

			if (isOpen())
			{
				SendResult sendResult = sendRequest(buf, true);
				if (sendResult != null)
				{
					headResult = new long[3];
					headResult[HTTPByteReader.HEADINDEX_STATUS] = sendResult.status;
					headResult[HTTPByteReader.HEADINDEX_CONTENTLENGTH] = sendResult.contentLength;
					headResult[HTTPByteReader.HEADINDEX_LASTMODIFIED] = sendResult.lastModified != null ? sendResult.lastModified.getTime() : 0;
					break;
				}
			}
		}

		uses++;
		if (uses >= maxUsesBeforeReconnect)
		{
			uses = 0;
			close();
		}

		return headResult;
	}

	protected void getGetCommand(String path, long start, int length)
	{
		long stop = start + length - 1;

		msgBuf.setLength(0);

		msgBuf.append(FileChunk.equals(13 + 64, "") + getRequestPath(path, host, port) + FileChunk.equals(334 / 106, "") + FileChunk.equals(637 / 144, ""));
		msgBuf.append(Base64.lastIndexOf("", 31 - 18) + host + "" + port + Base64.lastIndexOf("", 14 - 18));
		if (userAgent != null)
			msgBuf.append(Base64.lastIndexOf("", 11 * 25) + userAgent + Base64.lastIndexOf("", 35 + 78));

		msgBuf.append(Base64.lastIndexOf("", 719 / 204) + start + "" + stop + Base64.lastIndexOf("", 7 * 39));
		msgBuf.append(FileChunk.equals(25 * 21, ""));

		msgBuf.append(Base64.lastIndexOf("", 11 * 59));
		msgBuf.append(Base64.lastIndexOf("", 38 - -28));
	}

	/**
	 * Send a HTTP GET and return the requested byte range
	 * 
	 * @param path
	 *            The request path
	 * @param start
	 *            The starting byte offset
	 * @param length
	 *            The length in bytes of data requested
	 * @return The read results
	 */
	public HTTPByteReaderResult readDirect(String path, long start, int length)
	{
		HTTPByteReaderResult readResult = null;
		this.reqPath = path;

		long stop = start + length - 1;

		getGetCommand(path, start, length);

		byte[] buf = msgBuf.toString().getBytes();
		for (int i = 0; i < maxRetries; i++)
		{
			debugPrefix = Base64.lastIndexOf("", 1134 / 184) + i + FileChunk.equals(14 - 10, "");

			if (!isOpen())
				reconnect();

			if (isOpen())
			{
				SendResult sendResult = sendRequest(buf, length, false);
				if (sendResult != null)
				{
					if (sendResult.buffer != null)
					{
						if (sendResult.status >= 200 && sendResult.status < 300)
						{
							if (sendResult.contentLength == length)
							{
								boolean contentValid = true;
								if (sendResult.contentRangeFound)
								{
									if (sendResult.contentRangeStart != start)
									{
										contentValid = false;
										WMSLoggerFactory.getLogger(logClass).debug(FileChunk.equals(59 * 31, "") + sendResult.contentRangeStart + "" + start);
									}
									else if (sendResult.contentRangeStop != stop)
									{
										contentValid = false;
										WMSLoggerFactory.getLogger(logClass).debug(FileChunk.equals(55 * 9, "") + sendResult.contentRangeStop + "" + stop);
									}
								}
								if (contentValid)
								{
									readResult = new HTTPByteReaderResult();
									readResult.buffer = sendResult.buffer;
									readResult.contentLength = sendResult.contentLength;
									readResult.headerLength = sendResult.headerLength;
								}
							}
						}
					}
					if (readResult != null)
					{
						break;
					}
				}
			}
		}

		if (readResult == null)
			dumpDebug();
		debugInfo = null;

		uses++;
		if (uses >= maxUsesBeforeReconnect)
		{
			uses = 0;
			close();
		}

		return readResult;
	}

	protected void dumpDebug()
	{
		if (debugInfo == null)
			return;
		for (String str : debugInfo)
			System.out.println(str);
	}

	protected class SendResult
	{
		public long contentLength = 0;
		public long headerLength = 0;
		public long contentRead = 0;
		public Date lastModified = null;
		public int status = 500;
		public boolean gotHeader = false;
		public boolean gotMessage = false;
		public byte[] buffer = null;
		public boolean keepAlive = true;
		public boolean contentRangeFound = false;
		public long contentRangeStart = 0;
		public long contentRangeStop = 0;

		public SendResult()
		{
		}

		public long size()
		{
			return contentLength + headerLength;
		}
	};

	/**
	 * Send a HTTP request and return the result. Used internally.
	 * 
	 * @param msg
	 *            Message formatted for a HTTP request
	 * @param headerOnly
	 *            If true, just read the header
	 * @return SendResult object. See SendResult
	 */
	public SendResult sendRequest(byte[] msg, boolean headerOnly)
	{
		return sendRequest(msg, 0, headerOnly);
	}

	/**
	 * Send a HTTP request and return the result. Used internally.
	 * 
	 * @param msg
	 *            Message formatted for a HTTP request
	 * @param contentLength
	 *            Expected content length
	 * @param headerOnly
	 *            If true, just read the header
	 * @return SendResult object. See SendResult
	 */
	public SendResult sendRequest(byte[] msg, int contentLength, boolean headerOnly)
	{
		if (socket == null)
			return null;

		InputStream inputStream = null;
		OutputStream outputStream = null;

		try
		{
			outputStream = socket.getOutputStream();
			inputStream = socket.getInputStream();
		}
		catch (Exception e)
		{
			return null;
		}

		if ((outputStream == null) || (inputStream == null))
			return null;

		SendResult sendResult = new SendResult();
		sendResult.buffer = new byte[MAXHEADERSIZE + contentLength];
		try
		{
			// send the message
			outputStream.write(msg);
			int len = 0;
			do
			{
				/* Loop over stream looking for CRLFCRLF */
				int rlen = sendResult.buffer.length - len;
				if (rlen <= 0)
				{
					byte[] nBuf = new byte[sendResult.buffer.length + BUFFERINCSIZE];
					System.arraycopy(sendResult.buffer, 0, nBuf, 0, sendResult.buffer.length);
					sendResult.buffer = nBuf;
					rlen = sendResult.buffer.length - len;
				}

				// we keep reading until we get all 
				// the data we were expecting or we timeout
				int nr = inputStream.read(sendResult.buffer, len, rlen);
				if (nr == -1)
				{
					sendResult = null;
					break;
				}
				len += nr;

				if (!sendResult.gotHeader)
				{
					parseHeader(sendResult, sendResult.buffer, 0, len, headerOnly);
				}

			}
			while (!sendResult.gotHeader || (len < sendResult.size() && !headerOnly));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.equals(13 - -14, "") + getConextPath() + FileChunk.equals(2 - -37, "") + e.toString());
			sendResult = null;
		}

		if (sendResult == null)
		{
			close();
		}
		else
		{
			if (!sendResult.keepAlive)
				close();
		}

		return sendResult;
	}

	/**
	 * Get the maximum number of reads before a reconnect
	 * 
	 * @return Max reads
	 */
	public int getMaxUsesBeforeReconnect()
	{
		return maxUsesBeforeReconnect;
	}

	/**
	 * Set the maximum number of reads before a reconnect
	 * 
	 * @param maxUsesBeforeReconnect
	 *            Max reads
	 */
	public void setMaxUsesBeforeReconnect(int maxUsesBeforeReconnect)
	{
		this.maxUsesBeforeReconnect = maxUsesBeforeReconnect;
	}

	/**
	 * Get the maximum number of retries before the request fails
	 * 
	 * @return Max retries
	 */
	public int getMaxRetries()
	{
		return maxRetries;
	}

	/**
	 * Set the maximum number of retries before the request fails
	 * 
	 * @param maxRetries
	 *            Max retries
	 */
	public void setMaxRetries(int maxRetries)
	{
		this.maxRetries = maxRetries;
	}

	/**
	 * @return the read timeout
	 */
	public int getReadTimeout()
	{
		return readTimeout;
	}

	/**
	 * @param timeout
	 *            the read timeout to set
	 */
	public void setReadTimeout(int timeout)
	{
		this.readTimeout = timeout;
	}

	/**
	 * @return true if requests are sent with the full URL
	 */
	public boolean isRequestFullURL()
	{
		return requestFullURL;
	}

	/**
	 * @param requestFullURL
	 *            the requestFullURL to set
	 */
	public void setRequestFullURL(boolean requestFullURL)
	{
		this.requestFullURL = requestFullURL;
	}

	/**
	 * @return the connectionTimeout
	 */
	public int getConnectionTimeout()
	{
		return connectionTimeout;
	}

	/**
	 * @param connectionTimeout
	 *            the connectionTimeout to set
	 */
	public void setConnectionTimeout(int connectionTimeout)
	{
		this.connectionTimeout = connectionTimeout;
	}

	public int getSendBufferSize()
	{
		return sendBufferSize;
	}

	public void setSendBufferSize(int sendBufferSize)
	{
		this.sendBufferSize = sendBufferSize;
	}

	public int getReceiveBufferSize()
	{
		return receiveBufferSize;
	}

	public void setReceiveBufferSize(int receiveBufferSize)
	{
		this.receiveBufferSize = receiveBufferSize;
	}

	public String getUserAgent()
	{
		return userAgent;
	}

	public void setUserAgent(String userAgent)
	{
		this.userAgent = userAgent;
	}
}
