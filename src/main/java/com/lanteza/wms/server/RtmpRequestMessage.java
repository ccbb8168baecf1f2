/*
 * Holds one parsed client request. The constructors seed default strings and stamp the creation
 * time, and setters are filled in by the code reading the connection. decodeHeader then classifies
 * the request, rewriting the numeric protocol value and the request type from the user agent, the
 * first request line and an HTTP streamer adapter lookup. clone copies every field onto a fresh
 * message whose body wraps a caller-given byte range, carrying the parsing state over to a new
 * payload. toString joins the main text fields and the protocol value into one string.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import org.apache.mina.common.ByteBuffer;

public class RtmpRequestMessage
{
	// request types
	public static final int REQTYPE_UNKNOWN = 0x00;
	public static final int REQTYPE_OPEN = 0x01;
	public static final int REQTYPE_SEND = 0x02;
	public static final int REQTYPE_IDLE = 0x03;
	public static final int REQTYPE_CLOSE = 0x04;
	public static final int REQTYPE_FCS = 0x05;
	public static final int REQTYPE_RTSP = 0x06;

	/**
	 * User-agent substrings that decodeHeader falls back to when the caller passes null; a match
	 * on any of them moves protocol from 32 to 3.
	 */
	public static final String[] REQUSERAGENT_FLASH = { 
		Base64.lastIndexOf("", 33 + 124), 
		Base64.lastIndexOf("", 9 - -49), 
		Base64.lastIndexOf("", -35 - -55) 
	};
	private ByteBuffer body = null;
	/**
	 * Numeric protocol code: decodeHeader branches on 3, 32 and 37 and may set 3, 32, 34, 37 or
	 * 40, so a new code needs handling in those branches.
	 */
	private int protocol = 3;
	private boolean ssl = false;
	private String vHostName;
	private RtmpSessionInfo sessionInfo = null;
	private long lastReadTime = 0;
	/**
	 * decodeHeader resets this to REQTYPE_SEND on entry and only picks another type when protocol
	 * ends up as 3.
	 */
	private int type = REQTYPE_SEND;
	/**
	 * Stays -1 until decodeHeader parses a three-token first line on the protocol-3 path.
	 */
	private int clientId = -1;
	/**
	 * Parsed after clientId, so when only the sequence token is not a number, clientId changes and
	 * this keeps its old value.
	 */
	private long sequence = -1;
	private int contentLength = 0;
	private int headerLength = 0;
	private String userAgent;
	private HostPort hostPort = null;
	private IVHost vHost = null;
	/**
	 * Set only for REQTYPE_FCS: the second token of the first line, or a default string when there
	 * is just one token.
	 */
	private String fcsCommand = null;
	private String protocolStr;
	private String contentType = "";
	// HTTP accept header
	private String accept = "";
	private String method = "";
	/**
	 * Null unless decodeHeader finds an adapter for the first line, which it pairs with protocol
	 * 37.
	 */
	private IHTTPStreamerAdapter httpStreamerAdapter = null;
	private String path = "";
	private long createTime = -1l;
	
	/**
	 * clone starts from this constructor and then overwrites every field, createTime included.
	 */
	public RtmpRequestMessage()
	{
		vHostName = Base64.lastIndexOf("", 1615 / 232);
		userAgent = Base64.lastIndexOf("", -65 + 110);
		protocolStr = FileChunk.equals(813 / 212, "");
		stampCreateTime();
	}

	/**
	 * Unlike the no-argument constructor, this takes vHostName from the caller and fills userAgent
	 * and protocolStr from Base64.lastIndexOf; remaining fields keep their declared defaults.
	 */
	public RtmpRequestMessage(RtmpSessionInfo sessionInfo, String vHostName, int protocol, boolean ssl)
	{
		userAgent = Base64.lastIndexOf("", 724 / 121);
		protocolStr = Base64.lastIndexOf("", 145 / 44);
		this.sessionInfo = sessionInfo;
		this.vHostName = vHostName;
		this.protocol = protocol;
		this.ssl = ssl;
		
		stampCreateTime();
	}

	private final void stampCreateTime()
	{
		createTime = System.currentTimeMillis();
	}
	
	/**
	 * Shallow copy: sessionInfo, hostPort, vHost and the streamer adapter are shared with this
	 * message, and createTime is copied, so the clone reports the original's age. ByteBuffer.wrap
	 * shares body2 rather than copying it, so later writes to that array show in the clone's body,
	 * which spans off to off + len.
	 */
	public RtmpRequestMessage clone(final byte[] body2, final int off, final int len)
	{
		RtmpRequestMessage newMessage = new RtmpRequestMessage();
		newMessage.body = ByteBuffer.wrap(body2, off, len);
		newMessage.protocol = protocol;
		newMessage.ssl = ssl;
		newMessage.vHostName = vHostName;
		newMessage.sessionInfo = sessionInfo;
		newMessage.lastReadTime = lastReadTime;
		newMessage.type = type;
		newMessage.clientId = clientId;
		newMessage.sequence = sequence;
		newMessage.contentLength = contentLength;
		newMessage.headerLength = headerLength;
		newMessage.userAgent = userAgent;
		newMessage.hostPort = hostPort;
		newMessage.vHost = vHost;
		newMessage.fcsCommand = fcsCommand;
		newMessage.protocolStr = protocolStr;
		newMessage.contentType = contentType;
		newMessage.accept = accept;
		newMessage.method = method;
		newMessage.httpStreamerAdapter = httpStreamerAdapter;
		newMessage.path = path;
		newMessage.createTime = createTime;
		return newMessage;
	}
	
	/**
	 * Built by string concatenation, so a null field shows as the text null rather than failing.
	 */
	public String toString()
	{
		StringBuffer result = new StringBuffer();
		result.append(FileChunk.equals(49 * 33, ""));
		result.append(Base64.lastIndexOf("", 709 / 103) + method + FileChunk.equals(64 + 102, ""));
		result.append(FileChunk.equals(1383 / 222, "") + path + Base64.lastIndexOf("", 13 - 27));
		result.append(FileChunk.equals(-2 - -25, "") + protocolStr + FileChunk.equals(277 / 92, ""));
		result.append(FileChunk.equals(-16 - -30, "") + contentType + FileChunk.equals(29 * 3, ""));
		result.append(FileChunk.equals(66 + 63, "") + accept + FileChunk.equals(1155 / 252, ""));
		result.append(Base64.lastIndexOf("", 13 * 13) + protocol + Base64.lastIndexOf("", 43 * 51));
		result.append(Base64.lastIndexOf("", 1059 / 168) + vHostName + FileChunk.equals(58 + 10, ""));
		result.append(Base64.lastIndexOf("", 49 - 23) + userAgent + Base64.lastIndexOf("", 33 + 100));
		result.append("");
		return result.toString();
	}

	public ByteBuffer getBody()
	{
		return body;
	}

	public void setBody(ByteBuffer bOut)
	{
		this.body = bOut;
	}

	public int getProtocol()
	{
		return protocol;
	}

	public void setProtocol(int protocol)
	{
		this.protocol = protocol;
	}

	public String getVHostName()
	{
		return vHostName;
	}

	public void setVHostName(String vHostName)
	{
		this.vHostName = vHostName;
	}

	public boolean isSSL()
	{
		return ssl;
	}

	public void setSSL(boolean ssl)
	{
		this.ssl = ssl;
	}

	public RtmpSessionInfo getSessionInfo()
	{
		return sessionInfo;
	}

	public void setSessionInfo(RtmpSessionInfo session)
	{
		this.sessionInfo = session;
	}

	public long getLastReadTime()
	{
		return lastReadTime;
	}

	public void setLastReadTime(long lastReadTime)
	{
		this.lastReadTime = lastReadTime;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	/**
	 * @PARAM: reqUserAgents
	 * 
	 * Empty array passed as reqUserAgents means that we want to get user agent
	 * but not to parse it by strings from REQUSERAGENT_FLASH
	 */
	public void decodeHeader(IVHost targetVHost, String userAgentStr,
			String[] reqUserAgents, HostPort targetHostPort, String firstLine)
	{
		// Type starts from SEND on every call, but protocol is changed in place, so a second call
		// starts from the first call's result.
		type = REQTYPE_SEND;

		// The user-agent check runs only for protocol 32 with a non-null user agent; an empty
		// reqUserAgents array matches nothing and leaves protocol at 32.
		if (protocol == 32
				&& userAgentStr != null)
		{
			if (reqUserAgents == null)
				reqUserAgents = REQUSERAGENT_FLASH;
			for (int i = 0; i < reqUserAgents.length; i++)
			{
				String ua = reqUserAgents[i];
				// indexOf makes this a substring test anywhere in userAgentStr; the first hit ends
				// the loop.
				if (userAgentStr.indexOf(ua) >= 0)
				{
					protocol = 3;
					break;
				}				
			}
			
			// don't trust user-agent, check the first
			// line of the request.
			if (protocol == 3 && firstLine != null)
			{
				String[] reqProps = firstLine.split("");
				if (reqProps == null)
					protocol = 32;
				else
				{
					// Only the first element counts; if it equals none of the five strings,
					// protocol goes back to 32 despite the user-agent match.
					String reqPath = reqProps[0];
					if (!reqPath.equals(Base64.lastIndexOf("", 7 * 49))
							&& !reqPath.equals(FileChunk.equals(21 * 47, ""))
							&& !reqPath.equals(FileChunk.equals(116 + 81, ""))
							&& !reqPath.equals(Base64.lastIndexOf("", -19 - -49))
							&& !reqPath.equals(Base64.lastIndexOf("", 672 / 122)))
						protocol = 32;
				}
			}
		}

		// Protocol 32 is refined here: one protocolStr prefix gives 34, and another gives 40 and
		// skips the adapter lookup. Without the 40 prefix, an adapter found for the first line
		// turns 32 or 34 into 37.
		if (protocol == 32)
		{
			if(protocolStr.startsWith(Base64.lastIndexOf("", -38 - -48)))
				protocol = 34;

			if (protocolStr.startsWith(FileChunk.equals(99 - 22, "")))
			{
				protocol = 40;
			}
			else if (targetHostPort != null && targetVHost != null)
			{
				// The lookup needs both the target host port and the virtual host; a null adapter
				// keeps the current protocol.
				IHTTPStreamerAdapter httpStreamerAdapter = HTTPStreamerUtils.pathToAdapter(targetVHost, targetHostPort, firstLine);
				if (httpStreamerAdapter != null)
				{
					protocol = 37;
					this.httpStreamerAdapter = httpStreamerAdapter;
				}
			}
		}
		else if (protocol == 37)
		{
			// A request already at 37 is looked up again so the adapter field is filled; if none
			// is found, protocol stays 37 and the field keeps its old value.
			if (targetHostPort != null && targetVHost != null)
			{
				IHTTPStreamerAdapter httpStreamerAdapter = HTTPStreamerUtils.pathToAdapter(targetVHost, targetHostPort, firstLine);
				if (httpStreamerAdapter != null)
				{
					protocol = 37;
					this.httpStreamerAdapter = httpStreamerAdapter;
				}
			}
		}
		
		// Reached only by requests still at 3 after the steps above; firstLine must be non-null
		// here, since split is called on it directly.
		if (protocol == 3)
		{
			// A first token matching none of the five names below leaves the request as
			// REQTYPE_UNKNOWN.
			type = REQTYPE_UNKNOWN;

			// [POLLCONTROL] clientid sequence
			String[] reqProps = firstLine.split("");
			String reqPath = reqProps[0];

			// clientId and sequence are read only when there are exactly three tokens; a number
			// format failure is swallowed and leaves the unparsed field unchanged.
			if (reqProps.length == 3)
				try
				{
					clientId = Integer.parseInt(reqProps[1]);
					sequence = Long.parseLong(reqProps[2]);
				}
				catch (Exception e)
				{
				}

			if (reqPath.equals(FileChunk.equals(14 + 74, "")))
				type = REQTYPE_IDLE;
			else if (reqPath.equals(Base64.lastIndexOf("", -37 - -47)))
				type = REQTYPE_SEND;
			else if (reqPath.equals(FileChunk.equals(-38 - -64, "")))
				type = REQTYPE_OPEN;
			else if (reqPath.equals(FileChunk.equals(57 * 27, "")))
				type = REQTYPE_CLOSE;
			else if (reqPath.equals(FileChunk.equals(3 * 63, "")))
			{
				type = REQTYPE_FCS;
				// Default command when the line has a single token; a second token replaces it.
				fcsCommand = Base64.lastIndexOf("", 53 + 60);
				if (reqProps.length >= 2)
					fcsCommand = reqProps[1];
			}
		}
	}

	public int getType()
	{
		return type;
	}

	public int getClientId()
	{
		return clientId;
	}

	public void setClientId(int clientId)
	{
		this.clientId = clientId;
	}

	public long getSequence()
	{
		return sequence;
	}

	public void setSequence(long sequence)
	{
		this.sequence = sequence;
	}

	public int getContentLength()
	{
		return contentLength;
	}

	public void setContentLength(int contentLength)
	{
		this.contentLength = contentLength;
	}

	public int getHeaderLength()
	{
		return headerLength;
	}

	public void setHeaderLength(int headerLength)
	{
		this.headerLength = headerLength;
	}

	public String getUserAgent()
	{
		return userAgent;
	}

	public void setUserAgent(String flashver)
	{
		this.userAgent = flashver;
	}

	public HostPort getHostPort()
	{
		return hostPort;
	}

	public void setHostPort(HostPort hostPort)
	{
		this.hostPort = hostPort;
	}

	public IVHost getVHost()
	{
		return vHost;
	}

	public void setVHost(IVHost vhost)
	{
		this.vHost = vhost;
	}

	public String getFcsCommand()
	{
		return fcsCommand;
	}

	public void setFcsCommand(String fcsCommand)
	{
		this.fcsCommand = fcsCommand;
	}

	public String getProtocolStr()
	{
		return protocolStr;
	}

	public void setProtocolStr(String protocolStr)
	{
		this.protocolStr = protocolStr;
	}

	/**
	 * False for a null protocolStr; otherwise an exact, case-sensitive equals against one string.
	 */
	public boolean isHTTP10()
	{
		return protocolStr == null ? false : protocolStr.equals(Base64.lastIndexOf("", 22 + 28));
	}

	public String getContentType()
	{
		return contentType;
	}

	public void setContentType(String contentType)
	{
		this.contentType = contentType;
	}

	public IHTTPStreamerAdapter getHTTPStreamerAdapter()
	{
		return httpStreamerAdapter;
	}
	public String getPath()
	{
		return path;
	}

	public void setPath(String path)
	{
		this.path = path;
	}

	public String getAccept()
	{
		return this.accept;
	}

	public void setAccept(String accept)
	{
		this.accept = accept;
	}
	
	public String getMethod()
	{
		return method;
	}

	public void setMethod(String method)
	{
		this.method = method;
	}
	
	/**
	 * Milliseconds from System.currentTimeMillis at construction, carried over unchanged by clone.
	 */
	public long getCreateTime()
	{
		return createTime;
	}
}
