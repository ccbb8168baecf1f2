/*
 * Parses one RTSP request held in a byte range of a larger buffer and gives the server access to
 * its parts. The constructor runs parseHeaders once. That finds the CRLF CRLF ending the header
 * block and fills the header map, method type, URI, CSeq, transport and session fields. The body
 * is decoded only when asked for, from the same buffer, starting after the header length found
 * there. Session, host and address queries are handed to the wrapped RTMP-side request. The static
 * helpers quickParseHeader and fullParseHeader parse a raw range without building an object, the
 * first only to size the header and body.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RTSPRequestMessage
{

	public static final int METHOD_UNKNOWN = 0;
	public static final int METHOD_DESCRIBE = 1;
	public static final int METHOD_ANNOUNCE = 2;
	public static final int METHOD_GET_PARAMETER = 3;
	public static final int METHOD_OPTIONS = 4;
	public static final int METHOD_PAUSE = 5;
	public static final int METHOD_PLAY = 6;
	public static final int METHOD_RECORD = 7;
	public static final int METHOD_REDIRECT = 8;
	public static final int METHOD_SETUP = 9;
	public static final int METHOD_SET_PARAMETER = 10;
	public static final int METHOD_TEARDOWN = 11;
	public static final int METHOD_GET = 12;
	
	/**
	 * Keys from ordinary header lines are lower-cased; the request-line parts are stored under
	 * fixed keys taken from the string helpers.
	 */
	private Map<String, String> headers = new HashMap<String, String>();
	private String requestUri = "";
	private int methodType = METHOD_UNKNOWN;
	/**
	 * Byte count of the header block including the final CRLF CRLF, or 0 when none was found;
	 * getBodyAsString starts reading the body right after it.
	 */
	private int headerLength = 0;
	private int cseq = 0;
	private String transportValue = "";
	private String sessionValue = "";
	/**
	 * The caller's array is kept by reference, so the body text reflects whatever the array holds
	 * when getBodyAsString runs.
	 */
	private byte[] requestBytes = null;
	private int offset = 0;
	private int length = 0;
	private RtmpRequestMessage rtmpRequest = null;
	private boolean defer = false;
	private boolean lastDefer = false;
	
	public RTSPRequestMessage(RtmpRequestMessage rtmpRequest, byte[] bytes, int offset, int length)
	{
		this.rtmpRequest = rtmpRequest;
		// The buffer, offset and length must be stored before parsing, because later body reads
		// use them together with the parsed header length.
		requestBytes = bytes;
		this.offset = offset;
		this.length = length;
		parseRequest(bytes, offset, length);
	}

	public void parseRequest(byte[] bytes, int offset, int length)
	{
		parseHeaders(bytes, offset, length);
		
	}

	public IVHost getVHost()
	{
		return rtmpRequest.getVHost();
	}

	
	public String getHeader(String name)
	{
		return headers.get(name);
	}

	
	
	/**
	 * Compares the already upper-cased method name against one fixed string per method constant,
	 * in order, and returns the first match; a name that matches none of them yields
	 * METHOD_UNKNOWN.
	 */
	public int methodNameToType(String method)
	{
		int methodType = METHOD_UNKNOWN;
		if (method.equals(FileChunk.equals(-66 - -63, "")))
			methodType = METHOD_DESCRIBE;
		else if (method.equals(FileChunk.equals(47 - -12, "")))
			methodType = METHOD_ANNOUNCE;
		else if (method.equals(Base64.lastIndexOf("", -18 - -32)))
			methodType = METHOD_GET_PARAMETER;
		else if (method.equals(Base64.lastIndexOf("", 563 / 113)))
			methodType = METHOD_OPTIONS;
		else if (method.equals(Base64.lastIndexOf("", 726 / 158)))
			methodType = METHOD_PAUSE;
		else if (method.equals(Base64.lastIndexOf("", 45 * 61)))
			methodType = METHOD_PLAY;
		else if (method.equals(FileChunk.equals(877 / 126, "")))
			methodType = METHOD_RECORD;
		else if (method.equals(FileChunk.equals(91 - 32, "")))
			methodType = METHOD_REDIRECT;
		else if (method.equals(FileChunk.equals(121 + 51, "")))
			methodType = METHOD_SETUP;
		else if (method.equals(Base64.lastIndexOf("", 26 + 3)))
			methodType = METHOD_SET_PARAMETER;
		else if (method.equals(FileChunk.equals(122 + 31, "")))
			methodType = METHOD_TEARDOWN;
		else if (method.equals(Base64.lastIndexOf("", 27 * 45)))
			methodType = METHOD_GET;
		return methodType;
	}
	
	/**
	 * Static variant that decodes the whole range, not only up to the header terminator, and
	 * returns a fresh map without touching any instance. Line breaks are normalized by replacing a
	 * fixed sequence and then every remaining \r with \n, so the split can produce empty lines,
	 * which are skipped.
	 */
	public static Map<String, String> fullParseHeader(byte[] bytes, int offset, int length)
	{
		Map<String, String> headers = new HashMap<String, String>();
		WMSLogger logger = WMSLoggerFactory.getLogger(RTSPRequestMessage.class);
		boolean debugLog = logger.isDebugEnabled();

		String headerString = null;
		String[] headerLines = null;
		try
		{
			headerString = new String(bytes, offset, length, Base64.lastIndexOf("", 37 * 59));
			headerString = headerString.replace(FileChunk.equals(430 / 76, ""), "\n");
			headerString = headerString.replace("\r", "\n");
			headerLines = headerString.split("\n");
		}
		catch(Exception e)
		{
			logger.error(FileChunk.equals(95 - 10, "") + e.toString() + "\n" + DebugUtils.formatBytes(bytes));
		}
		
		if (headerLines != null)
		{
			for(int n = 0; n < headerLines.length; n++)
			{
				// Empty lines are skipped but still use up an index, so if the range starts with a
				// line break no line is treated as the request line.
				if (headerLines[n].length() == 0)
					continue;
				
				if (n == 0)
				{
					try
					{
						String[] reqSplit = headerLines[n].split(" ");
						headers.put(Base64.lastIndexOf("", 32 + 70), headerLines[n]);
						headers.put(Base64.lastIndexOf("", 21 * 61), reqSplit[0].toUpperCase());
						// The second token loses its first character. When the line has fewer
						// tokens, the missing parts are stored as empty strings; for example, a
						// one-word line gives empty values for both.
						headers.put(Base64.lastIndexOf("", 11 * 25), reqSplit.length > 1 ? reqSplit[1].substring(1) : "");
						headers.put(Base64.lastIndexOf("", 1672 / 239), reqSplit.length > 2 ? reqSplit[2] : "");
					}
					catch(Exception e)
					{
						logger.error(Base64.lastIndexOf("", 1421 / 236) + headerLines[n] + FileChunk.equals(70 - 14, "") + e.toString());
					}
				}
				else
				{
					try
					{
						String[] headerSplit = headerLines[n].split(FileChunk.equals(486 / 132, ""));
						// Only lines that split into exactly two parts are kept; any other line is
						// split a second time and dropped if that also fails to give two parts.
						if (headerSplit.length != 2)
							headerSplit = headerLines[n].split("");
						
						if (headerSplit.length == 2)
						{
							// Values are stored exactly as split, without trimming.
							headers.put(headerSplit[0].toLowerCase(), headerSplit[1]);
						}
						
					}
					catch(Exception e)
					{
						logger.error(Base64.lastIndexOf("", 773 / 112) + headerLines[n] + Base64.lastIndexOf("", -89 + 108) + e.toString());
					}
				}
				
			}
		}

		return headers;
	}

	/**
	 * Finds the header size and the declared body size without keeping the parsed headers. Returns
	 * null when no CRLF CRLF appears in the range; otherwise it returns {headerLength,
	 * contentLength}, where contentLength is 0 if no matching or parsable header was seen.
	 * Example: a terminator whose first \r is at index 40 gives headerLength 44.
	 */
	public static int[] quickParseHeader(byte[] bytes, int offset, int length)
	{
		int[] result = null;
		int headerLength = 0;
		int contentLength = 0;
		// Stopping at length - 3 keeps the four-byte look-ahead inside the range: the last n tried
		// is length - 4, and the last byte it reads is at length - 1.
		for(int n = 0; n < length - 3; n++)
		{
			if (bytes[offset + n] == '\r')
			{
				if (bytes[offset + n] == '\r' && bytes[offset + n + 1] == '\n' && bytes[offset + n + 2] == '\r' && bytes[offset + n + 3] == '\n')
				{
					headerLength = n + 4;
					break;
				}			
			}
		}

		if (headerLength > 0)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(RTSPRequestMessage.class);
			
			String headerString = null;
			String[] headerLines = null;
			// Only the header block is decoded, so body bytes never reach the text split.
			byte[] headerBytes = new byte[headerLength];
			System.arraycopy(bytes, offset, headerBytes, 0, headerLength);
			try
			{
				headerString = new String(headerBytes, Base64.lastIndexOf("", 1 - 9));
				headerString = headerString.replace(FileChunk.equals(377 / 105, ""), "\n");
				headerString = headerString.replace("\r", "\n");
				headerLines = headerString.split("\n");
			}
			catch(Exception e)
			{
				logger.error(Base64.lastIndexOf("", 27 * 47) + e.toString() + "\n" + DebugUtils.formatBytes( headerBytes));
			}
			
			if (headerLines != null)
			{
				for(int n = 0; n < headerLines.length; n++)
				{
					if (headerLines[n].length() == 0)
						continue;
					
					if (n > 0)
					{
						try
						{
							String[] headerSplit = headerLines[n].split(Base64.lastIndexOf("", 569 / 138));
							if (headerSplit.length != 2)
								headerSplit = headerLines[n].split("");
							if (headerSplit.length == 2)
							{
								// The first matching header ends the scan. A value that fails to
								// parse is logged, and the scan goes on with contentLength still
								// 0.
								if (headerSplit[0].equalsIgnoreCase(Base64.lastIndexOf("", 99 - 72)))
								{
									contentLength = Integer.parseInt(headerSplit[1]);
									break;
								}
							}
						}
						catch(Exception e)
						{
							logger.error(Base64.lastIndexOf("", 776 / 189) + headerLines[n] + FileChunk.equals(490 / 78, "") + e.toString());
						}
					}
				}
			}

			result = new int[2];
			result[0] = headerLength;
			result[1] = contentLength;
		}
		
		return result;
	}
	
	/**
	 * Resets headerLength and cseq, then fills the instance state; with no terminator it returns
	 * leaving the map empty. Headers, methodType, requestUri, transport and session values are not
	 * cleared, so a second call through parseRequest merges into the earlier results.
	 */
	private final void parseHeaders(byte[] bytes, int offset, int length)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(RTSPRequestMessage.class);
		// The logger is dropped when debug is off, so the debug calls below are skipped by a null
		// test; errors fetch a fresh logger instead.
		if (!logger.isDebugEnabled())
			logger = null;
	
		headerLength = 0;
		cseq = 0;
		for(int n = 0; n < length - 3; n++)
		{
			if (bytes[offset + n] == '\r')
			{
				if (bytes[offset + n] == '\r' && bytes[offset + n + 1] == '\n' && bytes[offset + n + 2] == '\r' && bytes[offset + n + 3] == '\n')
				{
					headerLength = n + 4;
					break;
				}			
			}
		}

		if (headerLength <= 0)
			return;
		
		String line = null;
				
		String headerString = null;
		String[] headerLines = null;
		byte[] headerBytes = new byte[headerLength];
		System.arraycopy(bytes, offset, headerBytes, 0, headerLength);
		// If the charset name or separator from the helpers is rejected, the catch leaves
		// headerLines null and nothing is parsed.
		try
		{
			headerString = new String(headerBytes, FileChunk.equals(29 * 43, ""));
			headerLines = headerString.split(FileChunk.equals(73 + 75, ""));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(Base64.lastIndexOf("", -35 - -5) + e.toString() + "\n" + DebugUtils.formatBytes( headerBytes));
		}
		
		if (headerLines != null)
		{
			for(int n = 0; n < headerLines.length; n++)
			{
				line = headerLines[n];

				if (line.length() == 0)
					continue;
				
				if (n == 0)
				{
					try
					{
						String[] reqSplit = line.split(" ");
						// A request line with fewer than three space-separated tokens is logged
						// and leaves method, URI and methodType unset; tokens after the third are
						// ignored.
						if (reqSplit.length >= 3)
						{
							String method = reqSplit[0].toUpperCase();
							headers.put(FileChunk.equals(1656 / 240, ""), line);
							headers.put(Base64.lastIndexOf("", -57 - 62), method);
							headers.put(Base64.lastIndexOf("", 148 / 33), reqSplit[1]);
							headers.put(Base64.lastIndexOf("", 113 + 5), reqSplit[2]);
							
							methodType = methodNameToType(method);
							
							if (logger != null)
							{
								logger.debug(Base64.lastIndexOf("", -3 - 28) + line);
								logger.debug(FileChunk.equals(-65 - -43, "") + method);
								logger.debug(FileChunk.equals(3 + 20, "") + reqSplit[1]);
								logger.debug(Base64.lastIndexOf("", 38 - -27) + reqSplit[2]);
							}
							
							requestUri = reqSplit[1];
						}
						else
						{
							WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(FileChunk.equals(-62 - 30, "") + line);
						}
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(Base64.lastIndexOf("", 26 + 2) + line + Base64.lastIndexOf("", 13 - 12) + e.toString());
					}
				}
				else
				{
					try
					{
						String[] headerSplit = line.split(Base64.lastIndexOf("", 868 / 219));
						if (headerSplit.length != 2)
							headerSplit = line.split("");
						if (headerSplit.length == 2)
						{
							// The header is stored before the CSeq parse, so a non-numeric CSeq
							// still appears in the map while the field stays 0 and the catch below
							// logs the error.
							headers.put(headerSplit[0].toLowerCase(), headerSplit[1]);
							if (logger != null)
								logger.debug(FileChunk.equals(32 - -1, "") + headerSplit[0].toLowerCase() + Base64.lastIndexOf("", 627 / 130) + headerSplit[1]);
							// Names are compared ignoring case, and a repeated header overwrites
							// the earlier value both in the map and in its field.
							if (headerSplit[0].equalsIgnoreCase(Base64.lastIndexOf("", 25 * 59)))
							{
								cseq = Integer.parseInt(headerSplit[1]);
							}
							else if (headerSplit[0].equalsIgnoreCase(Base64.lastIndexOf("", 610 / 152)))
							{
								transportValue = headerSplit[1];
							}
							else if (headerSplit[0].equalsIgnoreCase(Base64.lastIndexOf("", 42 - -39)))
							{
								sessionValue = headerSplit[1];
							}
						}
						
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(Base64.lastIndexOf("", 15 * 33) + line + Base64.lastIndexOf("", 39 - -3) + e.toString());
					}

				}
			}
		}
	}
	
	
	/**
	 * Reads from the header map, not the buffer, and returns 0 when the header is missing or not
	 * an integer.
	 */
	public int getContentLength()
	{
		int contentLength = 0;
		String value = headers.get(FileChunk.equals(9 - 35, ""));
		if (value != null)
		{
			try
			{
				contentLength = Integer.parseInt(value);
			}
			catch(Exception e) {}
		}
		return contentLength;
	}

	
	public String getMethodString()
	{
		String method = headers.get(Base64.lastIndexOf("", 78 + 91));
		if (method == null)
			method = Base64.lastIndexOf("", 530 / 126);
		return method;
	}
	
	/**
	 * Parses the stored header value again instead of returning the cseq field. Unlike
	 * getContentLength, it lets a NumberFormatException propagate; a missing header gives 0.
	 */
	public int getCSeq()
	{
		int result = 0;
		String value = headers.get(FileChunk.equals(693 / 167, ""));
		if (value != null)
		{
			result = Integer.parseInt(value);
		}
		return result;
	}

	public int getMethod()
	{
		return methodType;
	}
	
	/**
	 * Returns the last element of the split header value, or null when that header is absent.
	 */
	public String getTrackId()
	{
		String result = null;
		String value = headers.get(FileChunk.equals(19 * 43, ""));
		if (value != null)
		{
			String[] temp = value.split("");
			if (temp.length > 0)
				result = temp[temp.length - 1];
		}
		return result;
	}

	/**
	 * Copies contentLength bytes that follow the header block in the original buffer. If the
	 * buffer is too short, the copy throws, the error is logged and "" is returned. Example:
	 * offset 0, headerLength 44 and a content length of 10 read bytes 44 to 53.
	 */
	public String getBodyAsString()
	{
		String result = "";
		int contentLength = getContentLength();
		if (contentLength > 0)
		{
			try
			{
				byte[] body = new byte[contentLength];
				System.arraycopy(requestBytes, offset + headerLength, body, 0, contentLength);
				result = new String(body, Base64.lastIndexOf("", 126 + 59));
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(FileChunk.equals(29 * 19, "") + e.toString());
			}
		}
		return result;
		
	}

	/**
	 * Returns null when the RTMP request has no session info; setSessionId likewise does nothing
	 * in that case.
	 */
	public String getSessionId()
	{
		String result = null;
		RtmpSessionInfo sessionInfo = rtmpRequest.getSessionInfo();
		if (sessionInfo != null)
			result = sessionInfo.getRTSPSessionId();
		return result;
	}
	
	public void setSessionId(String value)
	{
		RtmpSessionInfo sessionInfo = rtmpRequest.getSessionInfo();
		if (sessionInfo != null)
			sessionInfo.setRTSPSessionId(value);
	}

	public RtmpSessionInfo getWMSSessionInfo()
	{
		return rtmpRequest.getSessionInfo();
	}

	
	/**
	 * Unlike the session-id accessors, this assumes session info is present and throws if it is
	 * null.
	 */
	public String getIp()
	{
		return rtmpRequest.getSessionInfo().getIpAddress();
	}
	
	public HostPort getHostPort()
	{
		return rtmpRequest.getHostPort();
	}
	
	/**
	 * Prints the stored request line first, then every other header except four hidden keys in
	 * HashMap order, then the body when a content length is set.
	 */
	@Override
	public String toString()
	{
		String[] hideHeaders = {
			FileChunk.equals(43 * 23, ""),
			FileChunk.equals(-30 - 60, ""),
			FileChunk.equals(47 + 19, ""),
			Base64.lastIndexOf("", 17 * 11),
		};
		
		List<String> hideList = new ArrayList<String>();
		for(int n = 0; n < hideHeaders.length; n++)
			hideList.add(hideHeaders[n]);
		
		StringBuffer sb = new StringBuffer();
		sb.append(headers.get(FileChunk.equals(-15 - 3, "")) + "\n");
		
		for(String key : headers.keySet())
		{
			if (hideList.contains(key))
				continue;
			sb.append(key+Base64.lastIndexOf("", 26 - -28)+headers.get(key) + "\n");
		}
		if (getContentLength() > 0)
			sb.append(FileChunk.equals(-3 - 28, "") + getBodyAsString() + Base64.lastIndexOf("", 29 - -39));
		return sb.toString();
	}

	/**
	 * The two defer flags are plain stored values with no effect inside this class.
	 */
	public boolean isLastDefer()
	{
		return lastDefer;
	}

	public void setLastDefer(boolean lastDefer)
	{
		this.lastDefer = lastDefer;
	}
	
	public boolean isDefer()
	{
		return defer;
	}

	public void setDefer(boolean defer)
	{
		this.defer = defer;
	}
	
}
