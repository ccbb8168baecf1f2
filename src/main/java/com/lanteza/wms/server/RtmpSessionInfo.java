/*
 * ServerHandler creates one of these for each connection and keeps it as a session attribute, so
 * the decoder, the handler and the protocol adapters share one record. Header length, content
 * length and the got-header flag describe the request now being framed; resetHeader clears them.
 * The count of running handlers and the message queue let only one thread at a time process a
 * session's messages. Methods that touch the lists, the maps, the counter or the pending request
 * are synchronized on this object, and the collection getters hand out copies. The plain field
 * accessors are not synchronized.
 */
package com.lanteza.wms.server;

import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.rtp.model.IRTPMessageHandler;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * What the server knows about one session: its protocol, the request header being read, and the
 * per-protocol state (RTSP session ids and leftovers, HTTP streamer sessions, pending requests, queued messages).
 */
public class RtmpSessionInfo
{
	/**
	 * 0 means no protocol is known yet; while it stays 0, ServerHandler skips idle handling and
	 * the session-open notice.
	 */
	private int protocol = 0;
	private String protocolStr = null;
	private String path = null;
	private String method = null;
	private String userAgent = null;
	private String contentType = null;
	private String accept = null;
	/**
	 * The body length of the current request; together with headerLength it gives the full request
	 * size.
	 */
	private int contentLength = 0;
	private String ipAddress = null;
	/**
	 * ServerHandler sets -1 when the session is created and again after it closes; a value above 0
	 * means a client has been assigned.
	 */
	private int clientId = 0;
	private HostPort hostPort = null;
	private Server server = null;
	private IVHost vHost = null;
	private IHTTPStreamerAdapter httpStreamerAdapter = null;
	private String rtspSessionId = null;
	private String rtspTunnelingSessionId = null;
	private int rtspRequestTimeout = 10000;
	private long lastBytesToWriteBytes = 0;
	private long lastBytesToWriteTimecode = 0;
	private boolean closeOnIdle = false;
	private boolean didNotifySessionOpen = false;
	private boolean open = false;
	private boolean closed = false;
	private boolean ssl = false;
	private int headerLength = 0;
	private boolean gotHeader = false;
	/**
	 * The number of threads inside ServerHandler's handle for this session; while it is above 0,
	 * newly arriving messages are queued instead of processed.
	 */
	private int inHandler = 0;
	private RtmpRequestMessage pendingRequest = null;
	private List<RtmpLeftover> leftovers = new ArrayList<RtmpLeftover>();
	/**
	 * Holds plain Objects because idle notices are queued as null alongside request messages.
	 */
	private LinkedList<Object> messageQueue = new LinkedList<Object>();
	private Set<IHTTPStreamerSession> httpSessions = new HashSet<IHTTPStreamerSession>();
	/**
	 * RTP handlers keyed by interleave channel number; each channel has at most one handler, and a
	 * later put replaces the earlier one.
	 */
	private Map<Integer, IRTPMessageHandler> rtpInterleaveHandlers = new HashMap<Integer, IRTPMessageHandler>();

	public RtmpSessionInfo(boolean ssl, String ipAddress)
	{
		this.ssl = ssl;
		this.ipAddress = ipAddress;
	}

	public boolean isSSL()
	{
		return ssl;
	}

	public int getHeaderLength()
	{
		return headerLength;
	}

	public void setHeaderLength(int headerLength)
	{
		// Setting a length also marks the header as read, so gotHeader turns true even for a
		// length of 0.
		this.headerLength = headerLength;
		this.gotHeader = true;
	}

	public boolean gotHeader()
	{
		return gotHeader;
	}

	public void resetHeader()
	{
		// Also clears the content length, so getReqSize returns 0 until the next header is read.
		gotHeader = false;
		headerLength = 0;
		contentLength = 0;
	}

	public int getReqSize()
	{
		// The full request size: for example, a 200-byte header with contentLength 1000 gives
		// 1200.
		return headerLength + contentLength;
	}

	public synchronized void incInHandler()
	{
		inHandler++;
	}

	public synchronized void decInHandler()
	{
		inHandler--;
	}

	public synchronized int getInHandler()
	{
		return inHandler;
	}

	public synchronized void setPendingRequest(RtmpRequestMessage pendingRequest)
	{
		this.pendingRequest = pendingRequest;
	}

	public synchronized boolean isPendingRequest()
	{
		return pendingRequest != null;
	}

	/**
	 * Takes the pending request and clears it in one locked step, so two callers cannot both
	 * receive it; returns null if there is none.
	 */
	public synchronized RtmpRequestMessage getAndClearPendingRequest()
	{
		RtmpRequestMessage ret = pendingRequest;
		pendingRequest = null;
		return ret;
	}

	public synchronized void addLeftover(RtmpLeftover leftover)
	{
		leftovers.add(leftover);
	}

	public synchronized boolean isLeftover()
	{
		return leftovers.size() > 0;
	}

	public synchronized List<RtmpLeftover> getLeftovers()
	{
		// Returns a copy, so callers can iterate while others add entries; clearLeftover empties
		// only the stored list.
		return new ArrayList<RtmpLeftover>(leftovers);
	}

	public synchronized void clearLeftover()
	{
		leftovers.clear();
	}

	public synchronized void addMessageQueue(Object message)
	{
		messageQueue.add(message);
	}

	public synchronized boolean isMessageQueueEmpty()
	{
		return messageQueue.isEmpty();
	}

	/**
	 * Removes and returns the head. null comes back both for an empty queue and for a queued idle
	 * notice, so isMessageQueueEmpty is needed to tell the two apart.
	 */
	public synchronized Object getFirstMessageQueue()
	{
		return messageQueue.poll();
	}

	public synchronized void addHTTPSession(IHTTPStreamerSession httpSession)
	{
		// A set, so adding the same session twice keeps a single entry.
		httpSessions.add(httpSession);
	}

	public synchronized Set<IHTTPStreamerSession> getHTTPSession()
	{
		return new HashSet<IHTTPStreamerSession>(httpSessions);
	}

	public synchronized void addRTPInterleaveHandler(int channel, IRTPMessageHandler handler)
	{
		rtpInterleaveHandlers.put(new Integer(channel), handler);
	}

	public synchronized IRTPMessageHandler getRTPInterleaveHandler(int channel)
	{
		// Returns null for a channel with no handler registered.
		return rtpInterleaveHandlers.get(new Integer(channel));
	}

	public synchronized void clearRTPInterleaveHandler()
	{
		rtpInterleaveHandlers.clear();
	}

	public int getProtocol()
	{
		return protocol;
	}

	public void setProtocol(int protocol)
	{
		this.protocol = protocol;
	}

	public String getProtocolStr()
	{
		return protocolStr;
	}

	public void setProtocolStr(String protocolStr)
	{
		this.protocolStr = protocolStr;
	}

	public String getPath()
	{
		return path;
	}

	public void setPath(String path)
	{
		this.path = path;
	}

	public String getMethod()
	{
		return method;
	}

	public void setMethod(String method)
	{
		this.method = method;
	}

	public String getUserAgent()
	{
		return userAgent;
	}

	public void setUserAgent(String userAgent)
	{
		this.userAgent = userAgent;
	}

	public String getContentType()
	{
		return contentType;
	}

	public void setContentType(String contentType)
	{
		this.contentType = contentType;
	}

	public String getAccept()
	{
		return accept;
	}

	public void setAccept(String accept)
	{
		this.accept = accept;
	}

	public int getContentLength()
	{
		return contentLength;
	}

	public void setContentLength(int contentLength)
	{
		this.contentLength = contentLength;
	}

	public String getIpAddress()
	{
		return ipAddress;
	}

	public void setIpAddress(String ipAddress)
	{
		this.ipAddress = ipAddress;
	}

	public int getClientId()
	{
		return clientId;
	}

	public void setClientId(int clientId)
	{
		this.clientId = clientId;
	}

	public HostPort getHostPort()
	{
		return hostPort;
	}

	public void setHostPort(HostPort hostPort)
	{
		this.hostPort = hostPort;
	}

	public Server getServer()
	{
		return server;
	}

	public void setServer(Server server)
	{
		this.server = server;
	}

	public IVHost getVHost()
	{
		return vHost;
	}

	public void setVHost(IVHost vHost)
	{
		this.vHost = vHost;
	}

	public IHTTPStreamerAdapter getHTTPStreamerAdapter()
	{
		return httpStreamerAdapter;
	}

	public void setHTTPStreamerAdapter(IHTTPStreamerAdapter httpStreamerAdapter)
	{
		this.httpStreamerAdapter = httpStreamerAdapter;
	}

	public String getRTSPSessionId()
	{
		return rtspSessionId;
	}

	public void setRTSPSessionId(String rtspSessionId)
	{
		this.rtspSessionId = rtspSessionId;
	}

	public String getRTSPTunnelingSessionId()
	{
		return rtspTunnelingSessionId;
	}

	public void setRTSPTunnelingSessionId(String rtspTunnelingSessionId)
	{
		this.rtspTunnelingSessionId = rtspTunnelingSessionId;
	}

	public int getRTSPRequestTimeout()
	{
		return rtspRequestTimeout;
	}

	public void setRTSPRequestTimeout(int rtspRequestTimeout)
	{
		this.rtspRequestTimeout = rtspRequestTimeout;
	}

	public long getLastBytesToWriteBytes()
	{
		return lastBytesToWriteBytes;
	}

	public void setLastBytesToWriteBytes(long lastBytesToWriteBytes)
	{
		this.lastBytesToWriteBytes = lastBytesToWriteBytes;
	}

	public long getLastBytesToWriteTimecode()
	{
		return lastBytesToWriteTimecode;
	}

	public void setLastBytesToWriteTimecode(long lastBytesToWriteTimecode)
	{
		this.lastBytesToWriteTimecode = lastBytesToWriteTimecode;
	}

	public boolean isCloseOnIdle()
	{
		return closeOnIdle;
	}

	public void setCloseOnIdle(boolean closeOnIdle)
	{
		this.closeOnIdle = closeOnIdle;
	}

	public boolean isDidNotifySessionOpen()
	{
		return didNotifySessionOpen;
	}

	public void setDidNotifySessionOpen(boolean didNotifySessionOpen)
	{
		this.didNotifySessionOpen = didNotifySessionOpen;
	}

	public void setOpen(boolean open)
	{
		this.open = open;
	}

	public void setClosed(boolean closed)
	{
		this.closed = closed;
	}
}
