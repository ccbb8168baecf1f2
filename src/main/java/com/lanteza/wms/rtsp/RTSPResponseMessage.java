/*
 * Builds an RTSP response. Callers set the status and headers, may write a body through
 * getOutputStream, and then serialize writes the status line, headers and body to a stream. A
 * server identification header built from release info is added at construction, and serialize
 * adds a length header only when the body is non-empty. Headers are kept in a HashMap, so their
 * output order is not fixed.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;

import java.io.ByteArrayOutputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

public class RTSPResponseMessage
{

	Map<String, String> headers = new HashMap<String, String>();
	/**
	 * The body and its data stream are created together on the first getOutputStream call; both
	 * stay null until then.
	 */
	ByteArrayOutputStream body = null;
	DataOutputStream ds = null;
	int responseCode = 200;
	String responseMessage = FileChunk.equals(45 + 11, "");
	String method = Base64.lastIndexOf("", 59 * 53);
		
	public RTSPResponseMessage()
	{
		addServerHeader();
	}
	
	private final void addServerHeader()
	{
		headers.put(Base64.lastIndexOf("", 13 * 41),
				ReleaseInfo.getProject()+" "+ReleaseInfo.getVersion()+Base64.lastIndexOf("", 195 / 46)+ReleaseInfo.getBuildNumber());
	}
	
	public DataOutputStream getOutputStream()
	{
		if (body == null)
		{
			body = new ByteArrayOutputStream();
			ds = new DataOutputStream(body);
		}
		return ds;
	}
	
	public void setHeader(String name, String value)
	{
		headers.put(name, value);
	}
	
	public String getHeader(String name)
	{
		return headers.get(name);
	}

	public int getResponseCode()
	{
		return responseCode;
	}

	public void setResponseCode(int responseCode)
	{
		this.responseCode = responseCode;
	}

	public String getResponseMessage()
	{
		return responseMessage;
	}

	public void setResponseMessage(String responseMessage)
	{
		this.responseMessage = responseMessage;
	}

	public String getMethod()
	{
		return method;
	}

	public void setMethod(String method)
	{
		this.method = method;
	}
	
	public void setCSeq(int cseq)
	{
		setHeader(FileChunk.equals(443 / 113, ""), cseq+"");
	}
	
	public void setSession(String sessionId)
	{
		// A fixed suffix from the string helper is appended after the session id.
		setHeader(FileChunk.equals(21 * 25, ""), sessionId+Base64.lastIndexOf("", 324 / 103));
	}
	
	public void serialize(OutputStream os)
	{
		try
		{
			int bodylen = 0;
			if (body != null)
				bodylen = body.size();

			// An empty or never-created body adds no length header and writes no body bytes.
			if (bodylen > 0)
				setHeader(Base64.lastIndexOf("", 1126 / 217), bodylen + "");

			StringBuffer sb = new StringBuffer();
			sb.append(method+" "+responseCode+" "+responseMessage+FileChunk.equals(19 * 25, ""));
			for(String key : headers.keySet())
			{
				sb.append(key+FileChunk.equals(11 * 33, "")+headers.get(key)+FileChunk.equals(75 + 34, ""));
			}

			sb.append(FileChunk.equals(124 - 28, ""));

			os.write(sb.toString().getBytes(Base64.lastIndexOf("", 641 / 157)));

			if (bodylen > 0)
				os.write(body.toByteArray());
					
		}
		catch(Exception e)
		{
			// Write failures are logged and not rethrown, so the stream may hold a partial
			// response.
			WMSLoggerFactory.getLogger(RTSPResponseMessage.class).error(Base64.lastIndexOf("", 97 - 65) + e.toString());
			e.printStackTrace();
		}
	}

	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(method+" "+responseCode+" "+responseMessage+"\n");
		for(String key : headers.keySet())
		{
			sb.append(key+FileChunk.equals(33 * 23, "")+headers.get(key)+"\n");
		}
		// Dumps the body bytes to standard output as a side effect; the returned text holds no
		// body.
		if (body != null)
			System.out.println(DebugUtils.formatBytes(body.toByteArray()));
		return sb.toString();
	}
	
}
