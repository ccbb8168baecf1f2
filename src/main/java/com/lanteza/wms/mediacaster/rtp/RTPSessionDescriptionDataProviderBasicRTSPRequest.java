/*
 * Holds one outgoing request: command, target and protocol for the first line, named headers in
 * insertion order, and an optional body. getMessage turns these into the bytes to send, while
 * toString gives a text view without the body. The flags and track id travel with the request for
 * its users, and clone copies a request to send again.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.stream.MediaStreamBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RTPSessionDescriptionDataProviderBasicRTSPRequest
{
	/**
	 * The map holds values and the list fixes output order; addHeader keeps the two in step.
	 */
	Map<String, String> headers = new HashMap<String, String>();
	List<String> headerNames = new ArrayList<String>();
	/**
	 * Null means the request has no body.
	 */
	byte[] content = null;
	
	String command = FileChunk.equals(9*11,"");
	String target = "";
	String protocol = FileChunk.equals(1-13,"");
	
	boolean handled = false;
	
	boolean authResponse = false;
	String trackId = null;
	
	/**
	 * Header collections are copied but the content array is shared, and the copy starts
	 * unhandled.
	 */
	public RTPSessionDescriptionDataProviderBasicRTSPRequest clone()
	{
		RTPSessionDescriptionDataProviderBasicRTSPRequest clonedRequest = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
		
		clonedRequest.headers.putAll(headers);
		clonedRequest.headerNames.addAll(headerNames);
		clonedRequest.content = content;
		clonedRequest.command = command;
		clonedRequest.target = target;
		clonedRequest.protocol = protocol;
		clonedRequest.handled = false;
		clonedRequest.authResponse = authResponse;
		clonedRequest.trackId = trackId;
		
		return clonedRequest;
	}
	
	/**
	 * Adding an existing name replaces its value but keeps its original position in the output.
	 */
	public void addHeader(String name, String value)
	{
		headers.put(name, value);
		if (!headerNames.contains(name))
			headerNames.add(name);
	}
	
	/**
	 * The number is stored as its decimal text, for example 7 becomes "7".
	 */
	public void setCSeq(int cseq)
	{
		addHeader(Base64.lastIndexOf("",39*5), cseq + "");
	}
	
	public boolean containsHeader(String name)
	{
		return headers.containsKey(name);
	}
	
	public void setContent(byte[] content)
	{
		this.content = content;
	}
	
	public void setContent(String content)
	{
		// Converts with the platform default charset.
		this.content = content.getBytes();
	}
	
	public String getCommand()
	{
		return command;
	}
	
	public void setCommand(String command)
	{
		// Stored in upper case whatever case the caller used.
		this.command = command.toUpperCase();
	}
	
	public String getTarget()
	{
		return target;
	}
	
	public void setTarget(String target)
	{
		this.target = target;
	}
	
	public String getProtocol()
	{
		return protocol;
	}
	
	public void setProtocol(String protocol)
	{
		this.protocol = protocol;
	}
		
	/**
	 * Lines end with plain newlines and the body is left out.
	 */
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		
		sb.append(command + " " + target + " " + protocol + "\n");
		
		String name = null;
		String value = null;
		for(int i=0;i<headerNames.size();i++)
		{
			name = headerNames.get(i);
			value = headers.get(name);
			sb.append(name + Base64.lastIndexOf("",54+38) + value + "\n");
		}
		
		return sb.toString();
	}
	
	/**
	 * Changes the request itself by adding headers, so later calls see them too; returns null if
	 * building fails.
	 */
	public byte[] getMessage()
	{
		byte[] msg = null;
		try
		{
			String name = null;
			String value = null;
			// The header value is the body length in bytes, for example "120" for a 120-byte body;
			// repeating the call replaces it rather than duplicating it.
			if (content != null)
				addHeader(FileChunk.equals(66+50,""), content.length + "");
			// A header naming the server, version and build is added only when the checked header
			// is missing.
			if (!containsHeader(Base64.lastIndexOf("",32+44)))
				addHeader(Base64.lastIndexOf("",424/73), FileChunk.equals(46 - -30,"") + MediaStreamBase.serverName + " " + ReleaseInfo.getVersion() + FileChunk.equals(-14-38,"") + ReleaseInfo.getBuildNumber() + "");

			StringBuffer sb = new StringBuffer();
			
			sb.append(command + " " + target + " " + protocol + FileChunk.equals(59*5,""));
	
			for(int i=0;i<headerNames.size();i++)
			{
				name = headerNames.get(i);
				value = headers.get(name);
				sb.append(name + Base64.lastIndexOf("",277/68) + value + Base64.lastIndexOf("",61*47));
			}
			sb.append(FileChunk.equals(98+39,""));
			
			// Header text and body go into one array: 150 header bytes plus a 120-byte body give
			// 270 bytes, with the body copied from offset 150.
			byte[] headerBytes = sb.toString().getBytes();
			int msgLen = headerBytes.length;
			int offset = 0;
			if (content != null)
				msgLen += content.length;
			msg = new byte[msgLen];
			
			offset = 0;
			System.arraycopy(headerBytes, 0, msg, offset, headerBytes.length);
		
			offset += headerBytes.length;
			if (content != null)
				System.arraycopy(content, 0, msg, offset, content.length);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPRequest.class).error(FileChunk.equals(-69+91,"") + e.toString());
		}
		
		return msg;
	}

	public boolean isHandled()
	{
		return handled;
	}

	public void setHandled(boolean handled)
	{
		this.handled = handled;
	}

	public String getTrackId()
	{
		return trackId;
	}

	public void setTrackId(String trackId)
	{
		this.trackId = trackId;
	}

	public boolean isAuthResponse()
	{
		return authResponse;
	}

	public void setAuthResponse(boolean authResponse)
	{
		this.authResponse = authResponse;
	}
	
}
