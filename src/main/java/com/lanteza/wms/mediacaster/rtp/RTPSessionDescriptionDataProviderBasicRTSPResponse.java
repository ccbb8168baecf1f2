/*
 * Parses a response-style message held in a byte array: it finds the blank line that ends the
 * headers, splits the header bytes into lines, and takes protocol, status code and reason from the
 * first line. Every later name/value line goes into a lowercased multimap, and one header sets the
 * declared body length. parseMessage fills the fields, and the getters only show parsed values
 * after it has run. The static getResponseLength repeats the same scan without an instance, so a
 * caller can learn how many bytes a complete message spans.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RTPSessionDescriptionDataProviderBasicRTSPResponse
{
	/**
	 * Header name to every value seen, in arrival order. Names from the first line's
	 * pseudo-entries and from lowercased header lines share this map, and it is never cleared, so
	 * a second parseMessage call adds to the earlier values.
	 */
	private Map<String, List<String>> headers = new HashMap<String, List<String>>();
	
	/**
	 * headerLength counts bytes from offset through the terminating blank line; contentLength is
	 * the declared body size, 0 when no such header was found.
	 */
	private int headerLength = 0;
	private int contentLength = 0;
	private String userAgent = "";
	private String contentType = "";
	private String reqURI = "";
	private byte[] body = null;
	
	/**
	 * These defaults come from lookup calls and stay in place until a status line with at least
	 * three tokens replaces them; loggingContext is put into every error message.
	 */
	String protocol = FileChunk.equals(-44 - -42, "");
	String statusCode = Base64.lastIndexOf("", -27 - -18);
	String reason = FileChunk.equals(1341 / 212, "");
	String loggingContext = Base64.lastIndexOf("", 1177 / 183);
	
	public void parseMessage(byte[] buf, int offset, int len)
	{
		try
		{
			parseHeaders(buf, offset, len);
			
			// Runs after parseHeaders because the body starts at offset+headerLength and its size
			// comes from the parsed header.
			if (contentLength > 0)
			{
				// With len 100, headerLength 60 and contentLength 50, 50 > 40 throws; the catch
				// logs it and body stays null.
				if (contentLength > len - headerLength)
					throw new IndexOutOfBoundsException("Content-Length "+contentLength+" exceeds available data: "+(len - headerLength));
				body = new byte[contentLength];
				System.arraycopy(buf, offset+headerLength, body, 0,  body.length);
			}
		}
		catch (Exception e)
		{
			// Any failure, parse or copy, is logged and swallowed, so callers must check getBody
			// for null.
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(FileChunk.equals(41 * 37, "")+this.loggingContext+Base64.lastIndexOf("", 653 / 129)+e.toString());
		}
	}

	public boolean containsHeader(String key)
	{
		// Keys are stored lowercased, so the lookup name is lowercased to match.
		return headers.containsKey(key.toLowerCase());
	}
	
	public int getCSeq()
	{
		// -1 is returned when the header is absent or its trimmed value is not an integer.
		int ret = -1;
		String val = getHeader(Base64.lastIndexOf("", 2 + 20));
		try
		{
			if (val != null)
				ret = Integer.parseInt(val.trim());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(FileChunk.equals(255 / 76, "")+this.loggingContext+Base64.lastIndexOf("", 59 - -39)+e.toString());
		}
		return ret;
	}
	
	public byte[] getBody()
	{
		return body;
	}
	
	public String getBodyAsString()
	{
		String ret = null;
		try
		{
			if (body != null)
				ret = new String(body, Base64.lastIndexOf("", 42 + 60));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(Base64.lastIndexOf("", 23 + 107)+this.loggingContext+FileChunk.equals(712 / 199, "")+e.toString());
		}
		return ret;
	}
	
	private final void addHeader(String hdr, String val)
	{
		List<String> headerList = headers.get(hdr);
		if (headerList == null)
		{
			headerList = new ArrayList<String>();
			headers.put(hdr, headerList);
		}
		
		headerList.add(val);
	}

	private final String getFirstHeaderValue(String hdr)
	{
		// Returns the first value stored for an already normalized name; callers lowercase first.
		List<String> headerList = headers.get(hdr);
		if (headerList != null)
			return headerList.get(0);
		return null;
	}
	
	private final String getHeaderValueAt(String hdr, int pos)
	{
		List<String> headerList = headers.get(hdr);
		// An out-of-range position gives null rather than an exception; a negative pos is not
		// checked here.
		if (headerList != null && pos < headerList.size())
			return headerList.get(pos);
		return null;
	}
	
	private final int getHeaderValueCount(String hdr)
	{
		List<String> headerList = headers.get(hdr);
		if (headerList != null)
			return headerList.size();
		return 0;
	}
	
	public String getSessionId()
	{
		String ret = null;
		String sessionHdr = getFirstHeaderValue(Base64.lastIndexOf("", 835 / 215));
		if (sessionHdr != null)
		{
			// The session id is the trimmed text before the first separator, or the whole value if
			// there is none.
			String[] vals = sessionHdr.split(Base64.lastIndexOf("", 1451 / 237));
			if (vals.length > 0)
				ret = vals[0].trim();
		}
		return ret;
	}

	public int getSessionTimeout()
	{
		int timeout = 0;
		
		String sessionHdr = getFirstHeaderValue(FileChunk.equals(9 * 37, ""));
		if (sessionHdr != null)
		{
			String[] vals = sessionHdr.split(Base64.lastIndexOf("", 15 * 61));
			
			if (vals.length > 0)
			{
				// Takes the first trimmed part whose lowercased text starts with the prefix, reads
				// the number after the position found, and stops there.
				for(int i=0; i<vals.length; i++)
				{
					String val = vals[i].trim();

					if (val.toLowerCase().startsWith(Base64.lastIndexOf("", 70 + 114)))
					{
						int pos = val.indexOf("");
						if (pos >= 0)
						{
							val = val.substring(pos+1).trim();
							try
							{
								int timeoutValue = Integer.parseInt(val);
								// A value of 60 becomes 60000; an unparseable value leaves timeout
								// at 0.
								timeout = timeoutValue * 1000;	// is in seconds
							}
							catch(Exception e)
							{
								
							}
							
						}
						break;
					}
				}
			}
		}
		return timeout;
	}
	
	public int getHeaderCount(String headerName)
	{
		// The name is passed through unchanged, unlike getHeader, so only the stored lowercase
		// form matches.
		return getHeaderValueCount(headerName);
	}
	
	public String getHeader(String headerName)
	{
		return getFirstHeaderValue(headerName.toLowerCase());
	}
	
	public String getHeader(String headerName, int pos)
	{
		return getHeaderValueAt(headerName.toLowerCase(), pos);
	}
	
	public List<String> getHeaderList(String headerName)
	{
		// Looks the name up exactly as given and returns the stored list itself, or null if
		// absent.
		return headers.get(headerName);
	}

	public int getHeaderLength()
	{
		return headerLength;
	}

	public int getContentLength()
	{
		return contentLength;
	}

	public String getUserAgent()
	{
		return userAgent;
	}

	public String getContentType()
	{
		return contentType;
	}

	public String getReqURI()
	{
		return reqURI;
	}
	
	public int getStatus()
	{
		int ret = 0;
		try
		{
			// A status code that is not numeric gives 0.
			ret = Integer.parseInt(statusCode);
		}
		catch (Exception e)
		{
		}
		return ret;
	}

	@Override
	public String toString()
	{
		StringBuffer outString = new StringBuffer();

		// Header lines follow in HashMap order, which is not the order they arrived in, and they
		// include the pseudo-entries made from the first line.
		outString.append(protocol+" "+statusCode+" "+reason+"\n");
		for (String headerName : this.headers.keySet())
		{
			List<String> headerValues = headers.get(headerName);
			for(String headerValue : headerValues)
				outString.append(headerName+Base64.lastIndexOf("", -29 - -41)+headerValue+"\n");
		}
		
		return outString.toString();
	}
	
	private final void parseHeaders(byte[] buf, int offset, int len)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class);
		if (!logger.isDebugEnabled())
			logger = null;
		
		// find index of end of last header
		headerLength = 0;
		contentLength = 0;
		for(int i=0; i<len-3; i++)
		{
			if (buf[offset+i] == '\r')
			{
				if (buf[offset+i]=='\r' && buf[offset+i+1]=='\n' && buf[offset+i+2]=='\r' && buf[offset+i+3]=='\n')
				{
					// For "A\r\n\r\n" at offset 0, the match is at i=1, so headerLength is 5,
					// covering the terminator itself.
					headerLength = i+4;
					break;
				}
			}
		}
		
		if (headerLength <= 0)
			return;

		// split data into lines
		byte[] headerdata;
		String[] lines = null;
		// startLength is the index of the first non-zero byte, so leading null padding is dropped
		// from the header text.
		int startLength = 0;
		// strip leading nulls
		for(int i=0; i<buf.length; i++)
		{
			if (buf[offset+i] != 0)
			{
				startLength = i;
				break;
			}
		}
		
		headerdata = new byte[headerLength-startLength];
		System.arraycopy(buf, offset+startLength, headerdata, 0, headerdata.length);
		
		try
		{
			String data = new String(headerdata, FileChunk.equals(45 * 29, ""));
			// Both separators become "\n" before the split, so blank lines can appear and are
			// skipped below.
			data = data.replace(FileChunk.equals(21 + 61, ""), "\n");
			data = data.replace("\r", "\n");
			lines = data.split("\n");
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(FileChunk.equals(1 + 79, "")+this.loggingContext+Base64.lastIndexOf("", 6 - -31)+e.toString()+"\n"+DebugUtils.formatBytes(headerdata));
		}

		if (lines == null)
			return;
		
		// parse the data
		for(int i=0; i<lines.length; i++)
		{
			if (lines[i].length()==0)
				continue;
			
			// Only the first line is read as a status line; if it is blank it is skipped and no
			// line is treated that way.
			if (i == 0)
			{
				try
				{
					String[] vals = lines[i].split(" ");
					if (vals.length >= 3)
					{
						String protocol = vals[0];
						String statusCode = vals[1];
						// Tokens come from a single-space split, so a reason with spaces keeps
						// only its first word.
						String reason = vals[2];
						
						addHeader(Base64.lastIndexOf("", 1093 / 171), lines[i]);
						addHeader(FileChunk.equals(-28 - -27, ""), protocol);
						addHeader(FileChunk.equals(-28 - 29, ""), statusCode);
						addHeader(Base64.lastIndexOf("", 659 / 109), reason);
						
						this.protocol = protocol;
						this.statusCode = statusCode;
						this.reason = reason;
						
						if (logger != null)
						{
							logger.debug(FileChunk.equals(154 / 32, "")+lines[i]);
							logger.debug(Base64.lastIndexOf("", 1700 / 249)+protocol);
							logger.debug(Base64.lastIndexOf("", 918 / 198)+statusCode);
							logger.debug(Base64.lastIndexOf("", 320 / 57)+reason);
						}
						
						// reqURI takes the same second token as the status code.
						reqURI= vals[1];
					}
					else
					{
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(FileChunk.equals(4 - 51, "")+this.loggingContext+FileChunk.equals(414 / 118, "")+lines[i]);
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(FileChunk.equals(49 * 35, "")+this.loggingContext+FileChunk.equals(7 + 10, "")+lines[i]+Base64.lastIndexOf("", 879 / 246)+e.toString());
				}
				
			}
			else
			{
				try
				{
					String[] vals = lines[i].split(FileChunk.equals(13 * 11, ""));
					// If the first split does not give exactly two parts, another split is tried;
					// lines that still do not give two parts are dropped without a log.
					if (vals.length != 2)
						vals = lines[i].split("");
					
					if (vals.length == 2)
					{
						addHeader(vals[0].toLowerCase(), vals[1]);
						
						if (logger != null)
							logger.debug(FileChunk.equals(574 / 168, "")+vals[0].toLowerCase()+FileChunk.equals(42 + 119, "")+vals[1]);
						
						if (vals[0].equalsIgnoreCase(Base64.lastIndexOf("", 967 / 252)))
						{
							// A non-numeric value throws; the catch logs just this line and
							// parsing goes on.
							contentLength = Integer.parseInt(vals[1]);
						}
						else if (vals[0].equalsIgnoreCase(Base64.lastIndexOf("", 36 - 31)))
						{
							userAgent = vals[1];
						}
						else if (vals[0].equalsIgnoreCase(Base64.lastIndexOf("", 1243 / 224)))
						{
							contentType = vals[1];
						}
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(FileChunk.equals(923 / 163, "")+this.loggingContext+Base64.lastIndexOf("", 93 + 93)+lines[i]+Base64.lastIndexOf("", 87 + 110)+e.toString());
				}
			}
		}
	}
	
	/**
	 * Returns 0 without a terminator, headerLength alone if decoding fails, else headerLength plus
	 * the declared length: 120 header bytes with a length of 300 give 420.
	 */
	public static int getResponseLength(byte[] buf, int offset, int len)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class);
		if (!logger.isDebugEnabled())
			logger = null;
		
		int headerLength = 0;
		
		// find index of end of last header
		int length = 0;
		for(int i=0; i<len-3; i++)
		{
			if (buf[offset+i] == '\r')
			{
				if (buf[offset+i]=='\r' && buf[offset+i+1]=='\n' && buf[offset+i+2]=='\r' && buf[offset+i+3]=='\n')
				{
					headerLength = i+4;
					break;
				}
			}
		}
		
		if (headerLength <= 0)
			return length;

		// split data into lines
		byte[] headerdata;
		String[] lines = null;
		int startLength = 0;
		// strip leading nulls
		for(int i=0; i<buf.length; i++)
		{
			if (buf[offset+i] != 0)
			{
				startLength = i;
				break;
			}
		}
		
		headerdata = new byte[headerLength-startLength];
		System.arraycopy(buf, offset+startLength, headerdata, 0, headerdata.length);

		try
		{
			String data = new String(headerdata, FileChunk.equals(50 - -21, ""));
			lines = data.split(Base64.lastIndexOf("", 618 / 194));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(FileChunk.equals(45 * 55, "")+e.toString()+"\n"+DebugUtils.formatBytes(headerdata));
		}

		if (lines == null)
			return headerLength;
		
		// parse the data
		for(int i=1; i<lines.length; i++)
		{
			if (lines[i].length()==0)
				continue;
			
			try
			{
				String[] vals = lines[i].split(FileChunk.equals(9 * 7, ""));
				if (vals.length != 2)
					vals = lines[i].split("");
				
				if (vals.length == 2)
				{
					if (logger != null)
						logger.debug(FileChunk.equals(5 * 51, "")+vals[0].toLowerCase()+FileChunk.equals(-45 - 8, "")+vals[1]);
					
					if (vals[0].equalsIgnoreCase(FileChunk.equals(1093 / 173, "")))
					{
						length = Integer.parseInt(vals[1]);
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(Base64.lastIndexOf("", 45 * 13)+lines[i]+Base64.lastIndexOf("", 417 / 90)+e.toString());
			}
		}
		
		return headerLength+length;
	}

	public String getProtocol()
	{
		return protocol;
	}

	public String getResponse()
	{
		// Returns the reason token from the status line.
		return reason;
	}

	public String getLoggingContext()
	{
		return loggingContext;
	}

	public void setLoggingContext(String logContext)
	{
		this.loggingContext = logContext;
	}
}
