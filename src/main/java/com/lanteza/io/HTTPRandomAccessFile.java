/*
 * Reads a remote resource named by a URL as if it were a random-access file, by writing hand-built
 * request text to a plain socket and parsing the reply header itself. open parses the URL,
 * connects, sends one header-only request through sendRequest with date parsing on, throws for
 * status 300 and above, and stores the reported length. Each later read builds a request naming
 * the byte span from filePointer onward, reads header and body into one buffer, and advances
 * filePointer by the body bytes kept. seek only moves filePointer. The socket, streams and
 * requestHeader are shared by every request, so calls must not overlap.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.Date;

import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.lang.time.FastDateFormat;

public class HTTPRandomAccessFile 
{

	/**
	 * Holds what one exchange yielded. status starts at 500, so a reply whose header never parses
	 * counts as a failure in open. size() is header plus body, the byte total the read loop waits
	 * for.
	 */
	class SendResult
	{
		public long contentLength = 0;
		public long headerLength = 0;
		public long contentRead = 0;
		public int status = 500;
		public boolean gotHeader = false;
		public boolean gotMessage = false;
		
		public SendResult()
		{
		}
		
		public long size()
		{
			return contentLength + headerLength;
		}
		
	}
	
	/**
	 * Room reserved for the reply header: read() allocates count+MAXHEADERSIZE, and the
	 * header-only sendRequest reads into a buffer of exactly this size.
	 */
	public static final int MAXHEADERSIZE = 2048;
	public static final int TIMEOUT = 4000;
	public static final String CRLF = "\r\n";
	
	private String host = null;
	private int port = 80;
	private String path = "";
	private Socket socket = null;
	private InputStream inputStream = null;
	private OutputStream outputStream = null;
	private long contentLength = 0;
	private Date lastModifiedDate = null;
	private StringBuffer requestHeader = new StringBuffer();
	private FastDateFormat dateFormat = null;
	private long filePointer = 0;
	private InetSocketAddress socketAddress = null;
	/**
	 * When set, readDirect opens a fresh connection before each ranged request instead of reusing
	 * the socket opened by open.
	 */
	private boolean doReconnect = false;
	
	/**
	 * Patterns handed to DateUtils.parseDate when the date header is found; protected so a
	 * subclass can replace them.
	 */
	protected String[] parseDateFormats = null;
	
	public HTTPRandomAccessFile() 
	{
		super();
		// Formatter and parse pattern are built once, with the default time zone and locale from
		// SystemUtils.
		dateFormat = FastDateFormat.getInstance(Base64.lastIndexOf("", 38 - 12),SystemUtils.defaultTimeZone,SystemUtils.defaultLocale);
		parseDateFormats = new String[1];
		parseDateFormats[0] = Base64.lastIndexOf("", 1199 / 210);
	}
	
	public void open(String url) throws IOException
	{
		System.out.println(FileChunk.equals(252 / 74, "")+url);
		// parse the URL
		URL urlObj = new URL(url);
		
		host = urlObj.getHost();
		// getPort() is -1 when the URL names no port, so port keeps 80 in that case.
		if (urlObj.getPort() > 0)
			port = urlObj.getPort();
		if (urlObj.getPath() != null)
			path = urlObj.getPath();

		// The resolved address is kept so connect() and reconnect() can reopen the same endpoint
		// later.
		socketAddress = new InetSocketAddress(host,port);
		
		connect();
	   
		// requestHeader is reused for every request, so it is emptied before each one is built.
		requestHeader.setLength(0);
		requestHeader.append(FileChunk.equals(53 - 39, "")+path+Base64.lastIndexOf("", 31 * 31)+Base64.lastIndexOf("", 29 + 3));
    	requestHeader.append(Base64.lastIndexOf("", 19 * 15)+host+FileChunk.equals(7 * 57, ""));
    	requestHeader.append(FileChunk.equals(61 * 33, ""));
    	requestHeader.append(FileChunk.equals(50 + 9, ""));
		requestHeader.append(FileChunk.equals(81 + 82, ""));
    	// parseDate is true, so sendRequest stops once the header is parsed and lastModifiedDate
    	// is filled from it; the body is not awaited.
    	SendResult result = sendRequest(requestHeader.toString().getBytes(),true);
    	
    	// status stays 500 if no header was recognised, so a failed or truncated reply also throws
    	// below.
    	if (result.status == 404)
    	{
    		throw new IOException(Base64.lastIndexOf("", 98 - 9)+result.status+Base64.lastIndexOf("", -54 - -48)+url);
    	}
    	else if (result.status >= 300)
    	{
    		throw new IOException(FileChunk.equals(74 + 36, "")+result.status+FileChunk.equals(47 * 23, "")+url);
    	}
    	
    	// Only this first reply sets length(); later ranged replies do not change it.
    	this.contentLength = result.contentLength;
	}
	
	public void close()
	{
		closeSocket();
	}
	
	private final void closeSocket()
	{
		// Close errors are swallowed so connect can always go on to open a new socket.
		try
    	{
    		if (socket != null)
        		socket.close();
        	
    		socket = null;
    	}
    	catch(Exception e) {}
	}
	
	/**
	 * Discards any previous socket first, then opens a keep-alive one with a send buffer of at
	 * least 8192 bytes and a receive buffer of 65 header sizes (133120 bytes); the streams are
	 * refreshed so later requests use the new connection.
	 */
	private final void connect() throws IOException
	{
		System.out.println(FileChunk.equals(3 * 57, "")+socketAddress);
		closeSocket();
		socket = new Socket();
		socket.setKeepAlive(true);
		socket.setSendBufferSize(Math.max(8192, MAXHEADERSIZE));
		socket.setReceiveBufferSize(MAXHEADERSIZE * 65);
    	socket.connect(socketAddress);
    	
    	inputStream = socket.getInputStream();
    	outputStream = socket.getOutputStream();
	}
	
	private final void reconnect()
	{
		// Connection errors are swallowed here; a failure then shows up when sendRequest writes
		// and is caught there, leaving a default result.
		try
		{
			connect();
		}
		catch (Exception e) {}
	}
	
	/**
	 * Scans buffer[pos..pos+length) for the bytes 13,10,13,10 ending the header; a terminator
	 * starting at idx 120 gives headerLength 124. The first line's second space-separated field
	 * becomes status, later lines are split into name and value, and an unparseable field keeps
	 * its previous value.
	 */
	private final void parseResponse(SendResult result, byte[] buffer, int pos, int length, boolean parseDate)
	{
		String line = "";
		String name,value;
		String[] parts = null;
		String[] statusParts = null;
		
		try
		{
	    	for(int idx=0; idx < length; idx++)
	    	{
	    		// end of header block (\r\n\r\n)
	    		if (
	    			buffer[idx+pos] == 13 &&
	    			(idx+3 < length) && 
	    			buffer[idx+pos] == 13 && buffer[idx+pos+1] == 10 && buffer[idx+pos+2] == 13 && buffer[idx+pos+3] == 10)
	    		{
	    			result.gotHeader = true;
	    			result.headerLength = idx + 4;
	    			line = new String(buffer,pos,(int)result.headerLength);
	    			
	    			// strip out any leading line breaks
	    			while(true)
	    			{
	    				// Leading CR or LF bytes are dropped so that parts[0] is the status line.
	    				String _line = line.substring(0,1);
	    				if (_line.equals("\n") || _line.equals("\r"))
	    					line = line.substring(1);
	    				else	
	    					break;
	    				if (line.length() == 0)
	    					break;
	    			}
	    			line = line.replace(Base64.lastIndexOf("", 753 / 123), "\n");
	    			// All line breaks become \n so split yields one entry per line; empty entries
	    			// from CRLF pairs are skipped below.
	    			line = line.replace("\r", "\n");
	    			parts = line.split("\n");
	    			
	    			for(int f=0; f<parts.length; f++)
	    			{
	    				if (parts[f].length() == 0)
	    					continue;
	    				
	    				if (f == 0)
	    				{
	    					// A non-numeric second field leaves status unchanged.
	    					statusParts = parts[f].split(" ");
	    					if (statusParts.length > 1)
	    					{
	    						try
	    						{
	    							result.status = Integer.parseInt(statusParts[1]);
	    						}
	    						catch (Exception e) {}
	    					}	    					
	    				}
	    				else
	    				{
	    					int sep = parts[f].indexOf("");
	    					if (sep >= 0)
	    					{
	    						// break into name/value
	    						name = parts[f].substring(0,sep).trim();
	    						value = parts[f].substring(sep+1).trim();
	    						if (name.equalsIgnoreCase(FileChunk.equals(55 - -27, "")))
	    						{
	    							try
	    							{
	    								result.contentLength = Long.parseLong(value);
	    							}
	    							catch (Exception e) {}
	    						}
	    						else if (parseDate && name.equalsIgnoreCase(FileChunk.equals(80 - 53, "")))
	    						{
	    							// Parsed only when requested, so ranged reads never overwrite
	    							// lastModifiedDate.
	    							try
	    	    					{
	    								lastModifiedDate = DateUtils.parseDate( value, parseDateFormats);
	    	    					}
	    	    					catch (Exception e){}
	    						}
	    					}
	    				}
	    			}
	    		}
	    	}
		}
		catch (Exception e)
		{
			System.out.println(Base64.lastIndexOf("", 46 - 49)+e.toString());
		}
	}
    
    public long read(byte[] buffer)
    {
    	return read(buffer,0,buffer.length);
    }
    
    /**
     * The header sits in front of the body in readBuffer, so the body is copied from offset
     * result[0]. For example count 1000 allocates 3048 bytes, and a 300-byte header puts the body
     * at index 300. The returned count is capped at count.
     */
    public long read(byte[] buffer, int start, int count)
    {
    	byte[] readBuffer = new byte[count + MAXHEADERSIZE];
    	long result[] = readDirect(readBuffer,0,count);	    	
    	if (result[1] > count)
    		result[1] = count;
    	if (result[1] > 0)
    		System.arraycopy(readBuffer, (int)result[0], buffer, start, (int)result[1]);
    	return result[1];
    }
	
    /** buffer should be enough to contain header + requested data */
    public long[] readDirect(byte[] buffer, int start, int count)
    {
    	// result[0] is the header length, i.e. where the body starts in buffer, and result[1] the
    	// reported body length; both stay 0 if the exchange fails.
    	long[] result = new long[2];
    	try
    	{
    		if (doReconnect)
    			reconnect();
    		
    		requestHeader.setLength(0);
    		requestHeader.append(Base64.lastIndexOf("", -20 - 14)+path+FileChunk.equals(-39 - -11, "")+Base64.lastIndexOf("", 9 * 7));
    		requestHeader.append(Base64.lastIndexOf("", 24 + 76)+host+FileChunk.equals(15 * 45, ""));
    		// The two numbers written are filePointer and filePointer+count-1, an inclusive span:
    		// filePointer 0 and count 100 give 0 and 99.
    		requestHeader.append(FileChunk.equals(31 * 47, "")+filePointer+""+(filePointer+count-1)+FileChunk.equals(-65 - 57, ""));
    		requestHeader.append(Base64.lastIndexOf("", 33 * 23));
        	// parseDate false makes sendRequest keep reading until header plus reported body have
        	// arrived or the buffer is full.
        	SendResult sr = sendRequest(requestHeader.toString().getBytes(),buffer,start,count,false);
        	result[0] = sr.headerLength;
        	result[1] = sr.contentLength;
        	
        	long bytesRead = result[1];
        	// filePointer advances by at most count even when the reported body is longer.
        	if (bytesRead > count)
        		bytesRead = count;
        	
        	filePointer += bytesRead;
    	}
    	catch(Exception e)
    	{
    		System.out.println(FileChunk.equals(348 / 58, "")+e.toString());
    	}

    	return result;
    }
    
    /**
     * Header-only form used by open: a MAXHEADERSIZE buffer and date parsing on.
     */
    public SendResult sendRequest(byte[] requestBytes, boolean parseDate)
    {
    	byte[] readBuffer = new byte[MAXHEADERSIZE];
    	return sendRequest(requestBytes,readBuffer,0,0,parseDate);
    }
    
    /**
     * Writes the request, then fills readBuffer from index 0 until it is full, the peer closes, or
     * the header is known and either parseDate is set or size() bytes are in. The header is
     * reparsed from the buffer start after each read until found.
     */
    public SendResult sendRequest(byte[] requestBytes, byte[] readBuffer, int start, int count, boolean parseDate)
    {
    	SendResult result = new SendResult();
    	
    	try
    	{
    		outputStream.write(requestBytes);
	    	
	    	int len = 0;
	    	int read = 0;
	    	while(true)
	    	{
	    		len = readBuffer.length - read;
	    		// A full buffer ends the loop even when the body is incomplete.
	    		if (len == 0)
	    			break;
	    		int num = inputStream.read(readBuffer,read,len);
	    		// connection closed, no more data will arrive
	    		if (num == -1)
	    			break;
	    		read += num;
	    		if (!result.gotHeader)
	    			parseResponse(result,readBuffer,0,read,parseDate);
	    		if (result.gotHeader && (read >= result.size() || parseDate))
	    			break;
	    	}
    	}
    	catch(Exception e)
    	{
    		System.out.println(Base64.lastIndexOf("", 67 - 66)+e.toString());
    	}
    	return result;
    }
    
    public long getFilePointer()
    {
    	return filePointer;
    }

	public void seek(long pos)
	{
		this.filePointer = pos;
	}

	public long lastModified()
	{
		// Milliseconds of the parsed date header, or 0 when none was parsed.
		return lastModifiedDate != null ? lastModifiedDate.getTime() : 0;
	}

	public long length()
	{
		return contentLength;
	}
	
	public boolean isDoReconnect() {
		return doReconnect;
	}
	
	public void setDoReconnect(boolean doReconnect) {
		this.doReconnect = doReconnect;
	}
}
