/*
 * Wraps one HTTP request that arrived as an RtmpRequestMessage and exposes it through the
 * IHTTPRequest accessors. The constructor copies the header and body bytes out of the message
 * buffer. It parses the header text into a name-to-value map and splits one header value into a
 * URL and a query string, whose pairs fill the parameter map. The body is parsed into the same
 * parameter map only when parseBodyForParams is called, and at most once. Connection details such
 * as port, remote address and SSL are read live from the wrapped message.
 */
package com.lanteza.wms.http;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.stream.MediaStreamBase;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.ByteBuffer;

public class HTTPRequest implements IHTTPRequest
{	
    private RtmpRequestMessage requestMessage = null;
    private Map<String, String> headers=new HashMap<String, String>();
    /**
     * Each key maps to its values in arrival order, query string first and then body. A key seen
     * without a value still gets an entry, with an empty list.
     */
    private Map<String, List<String>> parameters=new HashMap<String, List<String>>();
    private byte[] headerBytes = null;
    private byte[] bodyBytes = null;
    /**
     * Set on the first parseBody call, so the body adds to the parameters at most once per
     * request.
     */
    private boolean bodyParsed=false;
    /**
     * The query string, URI and URL stay empty when the request line or that header is missing, so
     * the getters never return null.
     */
    private String queryString="";
    private String requestURI=""; 
    private String requestURL=""; 
    
    public HTTPRequest(RtmpRequestMessage requestMessage)
	{
    	this.requestMessage = requestMessage;
    	parseMessage(requestMessage);    			
	}

    private final void parseMessage(RtmpRequestMessage requestMessage)
    {
    	ByteBuffer buffer = requestMessage.getBody();
    	
    	int headerSize=requestMessage.getHeaderLength();
    	int bodySize=requestMessage.getContentLength();
    	
    	headerBytes=new byte[headerSize];
    	bodyBytes=new byte[bodySize];
    	
    	// Reads from the buffer's start whatever its current position, taking the header bytes
    	// first and then the body bytes. The buffer must hold at least header length plus content
    	// length bytes or the reads fail.
    	buffer.position(0);
    	buffer.get(headerBytes);
    	buffer.get(bodyBytes);
    	
    	parseHeaders(headerBytes);
        
        String uri=headers.get(Base64.lastIndexOf("", 56 - -10));
        
        // Without this value no URL or query is set and no parameters are parsed from the query.
        if (uri==null || uri.length() == 0)
            return;
        
        int offset=uri.indexOf("");
        if (offset < 0)
        	requestURL = uri;
        else
        {
        	// The slice starts at offset+1, so the separator itself lands in neither the URL nor
        	// the query string.
        	queryString=uri.substring(offset+1);
        	requestURL=uri.substring(0,offset);
        }
        
    	// Query pairs are always URL-decoded, unlike body pairs, where the caller chooses.
    	parseParams(queryString, true);
    }

    private final void parseBody(boolean urlDecode)
    {
    	// The flag is set before the empty checks, so a later call with a different urlDecode
    	// choice does nothing, even when the body was empty.
    	if(bodyParsed)
    		return;
    	bodyParsed = true;
    	
        if (bodyBytes == null)
            return;
        if (bodyBytes.length == 0)
            return;

        try
        {
        	// If decoding the bytes fails, the error is logged and the parameters keep only what
        	// the query string added.
        	String pString=new String(bodyBytes, Base64.lastIndexOf("", -63 - -2));
            parseParams(pString, urlDecode);
        }
        catch (Exception ex)
        {
            WMSLoggerFactory.getLogger(HTTPRequest.class).error(FileChunk.equals(22 + 46, "")+ex.toString());
        }
    }

    public void parseBodyForParams(boolean urlDecode)
    {
    	this.parseBody(urlDecode);
    }
    
    /**
     * Parses the body without URL-decoding keys or values.
     */
    public void parseBodyForParams()
    {
    	this.parseBody(false);
    }
    
    /**
     * Returns the input unchanged if decoding throws, so a malformed escape sequence keeps its raw
     * text instead of dropping the parameter.
     */
    private final String urlDecode(String str)
    {
    	String ret=str;
        try
        {
            ret = URLDecoder.decode(str, FileChunk.equals(35 * 43, ""));
        }
        catch (Exception ex)
        {
            WMSLoggerFactory.getLogger(HTTPRequest.class).error(Base64.lastIndexOf("", 27 + 51)+str+FileChunk.equals(691 / 200, "")+ex.toString());			
        }
        return(ret);
    }
    
    /**
     * Splits the string into pieces and adds each key and value to parameters, appending to any
     * list the key already has. Any exception stops the loop and is logged, so pieces handled
     * before it are kept.
     */
    private final void parseParams(String pString, boolean urlDecode)
    {
        try
        {
            String[] stringList = pString.split(FileChunk.equals(15 + 92, ""));
            for (int i = 0; i < stringList.length; i++)
            {
                if (stringList[i].length() == 0)
                    continue;
                int offset=stringList[i].indexOf("");
                
                String key=null;
                String val=null;
                // A separator inside the piece splits it into key and value, and no separator
                // makes the whole piece a key without a value. A separator at position 0 leaves
                // key null, so that piece is dropped.
                if (offset > 0)
                {
                    key=stringList[i].substring(0, offset);
                    val=stringList[i].substring(offset+1);
                }
                else if (offset < 0)
                	key=stringList[i];
                
                if (key!=null && urlDecode)
                	key=urlDecode(key);
                if (val!=null && urlDecode)
                	val=urlDecode(val);
                
                if (key!=null)
                {
                	List<String> values=parameters.get(key);
                	if (values==null)
                	{
                		values=new ArrayList<String>();
                		parameters.put(key, values);
                	}
                	
                	if (val!=null)
                		values.add(val);
                }
            }
        }
        catch (Exception ex)
        {
            WMSLoggerFactory.getLogger(HTTPRequest.class).error(FileChunk.equals(37 * 31, "") + ex.toString());
        }
    }

    /**
     * Decodes the header bytes to text, turns every line break into a single newline and handles
     * the first line apart from the others. Empty lines that the normalising produces are skipped.
     */
    private final void parseHeaders(byte[] headerBytes)
    {
    	boolean isDebug=WMSLoggerFactory.getLogger(HTTPRequest.class).isDebugEnabled();
        
        String[] headerLines = null;
        try
        {
        	headerLines=new String(this.headerBytes, FileChunk.equals(407 / 80, "")).replace(Base64.lastIndexOf("", 35 * 11), "\n").replace("\r", "\n").split("\n");	            	
        }
        catch (Exception ex)
        {
            WMSLoggerFactory.getLogger(HTTPRequest.class).error(Base64.lastIndexOf("", -54 - -34)+ex.toString()+"\n"+DebugUtils.formatBytes(this.headerBytes));			
        }
        if (headerLines == null)
            return;        
        
        for (int i = 0; i < headerLines.length; i++)
        {
            if (headerLines[i].length() == 0)
                continue;
            
                // The first line is split on spaces into several stored entries. If it has only
                // one token, reading statusLine[1] for requestURI throws, and the catch logs it.
                // requestURI stays empty, but the entries stored before it remain.
                if (i == 0)
                {
                    try
                    {	
                        String[] statusLine = headerLines[i].split(" ");
                        headers.put(Base64.lastIndexOf("", 9 * 35), headerLines[i]);
                        headers.put(Base64.lastIndexOf("", 13 - 9), statusLine[0].toUpperCase());
                        // Drops the first character of the second token, so the stored value has
                        // no leading character such as a slash.
                        headers.put(FileChunk.equals(-63 - -48, ""), (statusLine.length> 1)?statusLine[1].substring(1):"");
                        headers.put(Base64.lastIndexOf("", 5 + 100), (statusLine.length> 2)?statusLine[2]:"");
                        requestURI=statusLine[1];
                    }
                    catch (Exception ex)
                    {
                    	WMSLoggerFactory.getLogger(HTTPRequest.class).error(Base64.lastIndexOf("", 45 * 51)+headerLines[i]+Base64.lastIndexOf("", 23 * 21)+ex.toString());
                    }
                }
                else
                {          	
                	try
                	{
                		String[] statusLine = headerLines[i].split(Base64.lastIndexOf("", 30 + 72));
                		if (statusLine.length!=2)
                			statusLine = headerLines[i].split("");
     
                		// Only lines that split into exactly two parts are stored, with the name
                		// lowercased to match getHeader. Other lines are ignored silently.
                		if (statusLine.length==2)
                		{
                			headers.put(statusLine[0].toLowerCase(), statusLine[1]);
                		}
                	}
                	catch (Exception ex)
                	{
                		WMSLoggerFactory.getLogger(HTTPRequest.class).error(Base64.lastIndexOf("", 41 - 29)+headerLines[i]+Base64.lastIndexOf("", -10 - 61)+ex.toString());
                	}
                }
        }
    }

	public String getHeader(String headerName)
    {
        // Lowercases the name, so lookups ignore case for headers stored with lowercased names.
        return headers.get(headerName.toLowerCase());
    }
	
	/**
	 * Returns 0 for a missing header and for a value that is not an integer, so callers cannot
	 * tell those cases from a real 0.
	 */
	public int getIntHeader(String headerName)
	{
		try
		{
			String headerValue=headers.get(headerName.toLowerCase());
			if (headerValue==null)
				return 0;
			return Integer.parseInt(headerValue);
		}
		catch(Exception e)
		{
			
		}
		
		return 0;
	}

	public Set<String> getHeaderNames()
    {
        // Returns a copy, so callers can change the set without touching this request's headers.
        Set<String> names=new HashSet<String>();
        names.addAll(headers.keySet());
        return(names);
    }

	public Map<String, String> getHeaderMap()
    {
        Map<String, String> map=new HashMap<String, String>();
        map.putAll(headers);
        return(map);
    }

	public String getMethod()
    {
        return getHeader(FileChunk.equals(932 / 173, ""));
    }

	public String getQueryString()
    {
        return queryString;
    }

	public int getContentLength()
    {
		// Comes from the message, not from bodyBytes, though parseMessage sized bodyBytes from the
		// same value.
		return requestMessage.getContentLength();
    }
	
	public String getRequestURI()
    {
        return requestURI;
    }

	public String getRequestURL()
    {
        return requestURL;
    }
	
	public String getContentType()
	{
		return getHeader(Base64.lastIndexOf("", 117 - 96));
	}

	public String getParameter(String key)
	{
		// With duplicate keys only the first value is returned. A key that was seen without a
		// value gives null, as does an unknown key.
		List<String> values=parameters.get(key);
		if (values!=null)
		{
			if (values.size()>0)
				return values.get(0);
			return null;
		}
		return null;
	}

	public Set<String> getParameterNames()
	{
        Set<String> names=new HashSet<String>();
        names.addAll(parameters.keySet());
        return(names);
	}

	/**
	 * Returns null for an unknown key and an empty array for a key that was seen without a value.
	 */
	public String[] getParameterValues(String key)
	{
		List<String> values=parameters.get(key);
		if (values!=null)
		{
			String [] vals=new String[values.size()];
			int i=0;
			for(String v : values)
			{
				vals[i++]=v;
			}
			return vals;
		}
		return null;
	}

	public Map<String, List<String>> getParameterMap()
	{
		// Returns the internal map itself, so changes made by a caller alter this request's
		// parameters.
		return parameters;
	}

	public InputStream getInputStream()
	{
		// Each call builds a new stream positioned at the start of the body, so readers do not
		// share a position.
		return new ByteArrayInputStream(bodyBytes);
	}
	
	public String getProtocol()
	{
		return getHeader(FileChunk.equals(13 - -16, ""));
	}

	public String getScheme()
	{
		return Base64.lastIndexOf("", 22 + 114);
	}

	public String getServerName()
	{
		return (new StringBuilder(MediaStreamBase.serverName))
			.append(" ") 
			.append(ReleaseInfo.getVersion())
			.append(FileChunk.equals(-37 - 26, ""))
			.append(ReleaseInfo.getBuildNumber())
			.toString();
	}

	public int getServerPort()
	{
		return requestMessage.getHostPort().getPort();
	}

	public String getRemoteAddr()
	{
		return requestMessage.getSessionInfo().getIpAddress();
	}

	public String getRemoteHost()
	{
		return requestMessage.getSessionInfo().getIpAddress();
	}

	public boolean isSecure()
	{
		return requestMessage.isSSL();
	}

	public Locale getLocale()
	{
		String languageHdr = getHeader(FileChunk.equals(98 - 75, ""));
		// When the header is absent a fixed default is used. The whole string becomes the Locale's
		// language argument, without being split into parts.
		if (languageHdr == null)
			languageHdr = FileChunk.equals(94 - 6, "");
		return new Locale(languageHdr);
	}

	public String getPath()
	{
		return requestMessage.getPath();
	}

}
