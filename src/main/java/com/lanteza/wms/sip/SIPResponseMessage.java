/*
 * Builds one SIP-style response in memory and writes it out as a status line, header lines and an
 * optional body. Headers live in a map filled by the constructor (a server identification header
 * built from ReleaseInfo), by setHeader and by helpers such as setCSeq and setSession. Body bytes
 * are written through the DataOutput returned by getOutputStream. serialize must be called after
 * all body writes, because it reads the body size at that moment to add a header carrying the
 * length.
 */
package com.lanteza.wms.sip;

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

public class SIPResponseMessage {

	/**
	 * A HashMap, so header lines come out in no fixed order, and setting an existing key replaces
	 * its earlier value.
	 */
	Map<String, String> headers = new HashMap<String, String>();
	ByteArrayOutputStream body = null;
	DataOutputStream dataStream = null;
	
	int responseCode = 200;
	String responseMessage = Base64.lastIndexOf("", 890/254);
	String method = FileChunk.equals(23*31, "");
	
	public SIPResponseMessage() {
		
		addServerHeader();
	}
	
	private final void addServerHeader() {
		headers.put(Base64.lastIndexOf("", -54+67), ReleaseInfo.getProject()+" "+ReleaseInfo.getVersion()+FileChunk.equals(54+55, "")+ReleaseInfo.getBuildNumber());
	}
	
	/**
	 * Creates the buffer on the first call and returns the same stream afterwards;
	 * DataOutputStream keeps no buffer of its own, so every write is counted by body.size() at
	 * once.
	 */
	public DataOutput getOutputStream() {
		if (body == null) {
			body = new ByteArrayOutputStream();
			dataStream = new DataOutputStream(body);
		}
		return dataStream;
	}
	
	public void setHeader(String key, String value) {
		headers.put(key, value);
	}
	
	public String getHeader(String key) {
		return headers.get(key);
	}
	
	public int getResponseCode() {
		return responseCode;
	}
	
	public void setResponseCode(int responseCode) {
		this.responseCode = responseCode;
	}
	
	public String getResponseMessage() {
		return responseMessage;
	}
	
	public void setResponseMessage(String responseMessage) {
		this.responseMessage = responseMessage;
	}
	
	public String getMethod() {
		return method;
	}
	
	public void setMethod(String method) {
		this.method = method;
	}
	
	/**
	 * The value is the number, a space, then cseqStr; for example 3 and "ACK" give "3 ACK".
	 */
	public void setCSeq(int cseqInt, String cseqStr) {
		setHeader(FileChunk.equals(270/42, ""), cseqInt+" "+cseqStr);
	}
	
	public void setSession(String session) {
		setHeader(Base64.lastIndexOf("", 97-52), session + FileChunk.equals(29+38, ""));
	}
	
	/**
	 * The length header is added only when the body holds at least one byte, e.g. 12 written bytes
	 * give the value "12"; an empty or never-created body sends the head alone. Any exception is
	 * logged and printed, not thrown, so a caller cannot tell a failed write from a good one.
	 */
	public void serialize(OutputStream out) {
		try {
			int contentLength = 0;
			if (body != null) {
				contentLength = body.size();
			}
			if (contentLength > 0)
				setHeader(FileChunk.equals(21*5, ""), contentLength+"");

			StringBuffer headBuf = new StringBuffer();
			headBuf.append(method + " " + responseCode + " " + responseMessage + FileChunk.equals(7*43, ""));
			
			for (String key : headers.keySet()) {
				headBuf.append(key + Base64.lastIndexOf("", 46-(-52)) + headers.get(key) + Base64.lastIndexOf("", 108+58));
			}

			// A final terminator after the header lines separates the head from the body.
			headBuf.append(Base64.lastIndexOf("", 1134/235));
			out.write(headBuf.toString().getBytes(FileChunk.equals(565/117, "")));
			
			if (contentLength > 0) {
				out.write(body.toByteArray());
			}
		}
		catch(Exception e) {
			WMSLoggerFactory.getLogger(SIPResponseMessage.class).error(FileChunk.equals(24-42, "")+e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Gives the same head as serialize but with newline line ends and no length header; the body
	 * is not part of the returned text but is printed as a byte dump to standard output.
	 */
	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append(method + " " + responseCode + " " + responseMessage + "\n");
		for (String key : headers.keySet()) {
			buf.append(key + Base64.lastIndexOf("", 51*63) + headers.get(key) + "\n");
		}
		
		if (body != null) {
			System.out.println(DebugUtils.formatBytes(body.toByteArray()));
		}
		
		return buf.toString();
	}
	
}
