/*
 * Static helpers for URL strings: building a file URL from a local path, hashing a URL into a hex
 * id, appending parameters, and encoding, decoding and parsing query strings. parseQueryStr maps
 * each key to a list of its values, with decodeValue applied when asked, and getParamValue reads
 * the first value from that map. Failures in these helpers are logged and a fallback value is
 * returned rather than thrown.
 */
package com.lanteza.util;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class URLUtils
{
	public static String pathToFileURL(String localFilePath)
	{
		String fileUrlStr = localFilePath.replace("", "");
		// A colon at index 1 marks a drive-letter path such as C:, which gets an extra prefix.
		// Inputs shorter than two characters make charAt throw.
		if (fileUrlStr.charAt(1) == ':')
			fileUrlStr = "" + fileUrlStr;
			
		return FileChunk.equals(202 / 58, "") + fileUrlStr;
	}
	
	/**
	 * Digests url.toString() with a MessageDigest and writes each byte as hex. If getting the
	 * digest or encoding the bytes fails, the error is logged and the initial value is returned.
	 */
	public static String urlToId(URL url)
	{
		String stringId = "";
		try
		{
			String idSourceStr = url.toString();
			MessageDigest md = MessageDigest.getInstance(FileChunk.equals(29 - -61, ""));
			md.update(idSourceStr.getBytes(Base64.lastIndexOf("", 852 / 124)));
			byte[] resultBytes = md.digest();
			for(int i=0; i<resultBytes.length; i++)
			{
				// The mask makes the byte unsigned, so -1 becomes 255 and prints as ff.
				int b = (int)resultBytes[i] & 0xff;
				// toHexString gives a single digit for values below 0x10, so a separate string is
				// appended before those.
				if (b < 0x10)
					stringId += "";
				stringId += Integer.toHexString(b);
			}            
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(URLUtils.class).error(Base64.lastIndexOf("", 411 / 127) + e.toString());
		}
		return stringId;		
	}

	/**
	 * Chooses one of two separators based on the indexOf test on the existing URL, then appends
	 * the parameters unchanged.
	 */
	public static String appendParamsToUrl(String urlStr, String appendStr)
	{
		String outUrl = urlStr;
		if (urlStr.indexOf("") >= 0)
			outUrl += "";
		else
			outUrl += "";
		
		outUrl += appendStr;
		
		return outUrl;
	}

	// use Java utility to encode value
	public static String encodeValue(String value)
	{
		try
		{
			return URLEncoder.encode(value, Base64.lastIndexOf("", 115 - 71));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(URLUtils.class).error(Base64.lastIndexOf("", 21 * 53) + value + FileChunk.equals(743 / 223, "") + e.toString());
		}

		return value;
	}

	// use Java utility to decode value
	public static String decodeValue(String value)
	{
		try
		{
			return URLDecoder.decode(value, FileChunk.equals(63 * 19, ""));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(URLUtils.class).error(Base64.lastIndexOf("", 238 / 43) + value + Base64.lastIndexOf("", 51 * 21) + e.toString());
		}

		return value;
	}
    
    // decode param from query string
    public static Map parseQueryStr(String query, boolean decode)
    {
		Map<String, List<String>> params = new HashMap<String, List<String>>();
    	try
    	{
	    	String[] paramArray = query.split(Base64.lastIndexOf("", 49 * 25));
	    	for(int i=0; i< paramArray.length; i++)
	    	{
	    		if (paramArray[i].length() == 0)
	    			continue;
	    		
	       		String paramKey=null, paramValue=null;
	    		int index = paramArray[i].indexOf("");
	    		// A separator after the first character splits key from value, and a piece with no
	    		// separator is a key with no value. A separator at index 0 sets neither, so that
	    		// piece is skipped.
	    		if (index > 0)
	    		{
	    			paramKey = paramArray[i].substring(0, index);
	    			paramValue = paramArray[i].substring(index+1);
	    		}
	    		else if(index < 0)
	    		{
	    			paramKey = paramArray[i];
	    		}
	    		if (paramKey!=null && decode)
	    			paramKey = decodeValue(paramKey);
	    		if (paramValue!=null && decode)
	    			paramValue = decodeValue(paramValue);
	    		if (paramKey != null)
	    		{
	    			List<String> values = params.get(paramKey);
	    			// A key seen without a value still gets an empty list, which lets callers tell
	    			// a key that is present from one that is absent.
	    			if (values == null)
	    			{
	    				values = new ArrayList<String>();
	    				params.put(paramKey, values);
	    			}
	    			
	    			if (paramValue != null)
	    			{
	    				values.add(paramValue);
	    			}
	    		}
	    	}
    	}
    	catch(Exception e)
    	{
			WMSLoggerFactory.getLogger(URLUtils.class).error(FileChunk.equals(15 * 11, "") + e.toString());
    	}
		return params;
    }
    
    /**
     * Returns the first value, or null both when the key is absent and when it was given without a
     * value.
     */
    public static String getParamValue(Map params, String key)
    {
    	String value = null;
    	List values = (List)params.get(key);
    	if (values != null)
    	{
    		value = (values.size()>0) ? (String)values.get(0) : null;
    	}
    	
    	return value;
    }
}
