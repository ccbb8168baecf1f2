/*
 * Joins one response IoSession (the GET side) with any number of request IoSessions (the POST
 * side) under a shared tunneling id. handleMessage strips the POST header and base64-decodes the
 * body, buffering partial data per request connection until a whole message is present. It then
 * feeds that message to RTSPRequestAdapter as if it had arrived on the response session. All
 * mutable state is guarded by one lock object. closeSessionGET looks up the linked RTP session
 * under that lock and shuts it down after releasing it.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.vhost.IVHost;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;

public class RTSPTunnelingSession {

	/**
	 * Guards every field below; getLock and the static getResponseSession lock on it as well.
	 */
	private Object lock = new Object();
	private RTPContext rtpContext = null;
	private String tunnelingSessionId = null;
	private String rtspSessionId = null;
	private IoSession responseSession = null;
	/**
	 * Each request connection keeps its own leftover bytes, so partial data from one connection is
	 * never joined to data from another.
	 */
	private Map<IoSession, RequestSession> requestSessions = new HashMap<IoSession, RequestSession>();
	/**
	 * Stays -1 until closeSessionGET detaches the response session and records the current time.
	 */
	private long closeTime = -1L;

	public static IoSession getResponseSession(IVHost vhost, IoSession requestSession) {
		// Resolved in steps: session attribute, then RtmpSessionInfo, then tunneling id, then
		// context lookup; a missing link at any step returns null.
		IoSession responseSession = null;
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)requestSession.getAttribute(Base64.lastIndexOf("", -53 - 25));
		if(rtmpSessionInfo != null) {
			String rtspTunnelingSessionId = rtmpSessionInfo.getRTSPTunnelingSessionId();
			if(rtspTunnelingSessionId != null) {
				RTPContext rtpContext = vhost.getRTPContext();
				RTSPTunnelingSession rtspTunnelingSession = rtpContext.getRTSPTunnelingSession(rtspTunnelingSessionId);
				if(rtspTunnelingSession != null) {
					synchronized(rtspTunnelingSession.lock) {
						responseSession = rtspTunnelingSession.getResponseSession();
					}
				}
			}
		}
		return responseSession;
	}

	public static String requestToSessionId(RTPContext rtpContext, IoSession requestSession, RtmpRequestMessage rtmpRequest) {
		// Used when the remote address is not an InetSocketAddress.
		String host = Base64.lastIndexOf("", 39 * 63);
		SocketAddress sa = requestSession.getRemoteAddress();
		if (sa instanceof InetSocketAddress) {
			InetSocketAddress ina = (InetSocketAddress) sa;
			host = ina.getAddress().toString().replace("", "");
		}
		
		String userAgent = null;
		
		byte[] body = rtmpRequest.getBody().array();
		if(body != null) {
			int[] headerPos = RTSPRequestMessage.quickParseHeader(body, 0, body.length);
			// A header position of 0 or less is treated as no header, so no key is built.
			if(headerPos != null && headerPos[0] > 0) {
				Map sdp = RTSPRequestMessage.fullParseHeader(body, 0, headerPos[0]);
				if(sdp != null) {
					String userAgent2 = (String)sdp.get(Base64.lastIndexOf("", 23 * 11));
					if(userAgent2 != null)
						userAgent = userAgent2;
				}
			}
		}
		// Without the header value there is no key at all, rather than a key built from the host
		// alone.
		if(userAgent == null)
			return null;
		return host+""+userAgent;
	}

	public RTSPTunnelingSession(RTPContext rtpContext, String tunnelingSessionId) {
		this.rtpContext = rtpContext;
		this.tunnelingSessionId = tunnelingSessionId;
	}

	public Object getLock() {
		return lock;
	}

	public IoSession getResponseSession() {
		synchronized(lock) {
			return responseSession;
		}
	}

	public void setResponseSession(IoSession responseSession) {
		WMSLoggerFactory.getLogger(null).info(Base64.lastIndexOf("", 11 * 51) + tunnelingSessionId+"");
		synchronized(lock) {
			this.responseSession = responseSession;
		}
	}
	
	public RTPContext getRTPContext() {
		synchronized(lock) {
			return rtpContext;
		}
	}
	
	public String getRTSPTunnelingSessionId() {
		synchronized(lock) {
			return tunnelingSessionId;
		}
	}

	// Rtmp message
	public void handleMessage(IoSession session, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage, boolean isPOST) {
		// The request connection is registered before the response-session check, so
		// closeSessionPOST can find it even if its data was dropped.
		synchronized(lock) {
			RequestSession requestSessionObj = requestSessions.get(session);
			if(requestSessionObj == null) {
				requestSessionObj = new RequestSession(session);
				requestSessions.put(session, requestSessionObj);
				WMSLoggerFactory.getLogger(null).info(FileChunk.equals(30 + 40, "") + tunnelingSessionId+"");
			}

			// With no response session the incoming data is discarded, not buffered.
			if(responseSession == null)
				return;
			
			byte[] body = requestMessage.getBody().array();
			int bodyOffset = 0;
			int bodyLength = requestMessage.getContentLength();
			
			if(isPOST) {
				// headerPos[0] marks where the POST header ends, so only the bytes after it are
				// treated as base64 payload.
				int[] headerPos = RTSPRequestMessage.quickParseHeader(body, 0, body.length);
				if(headerPos != null) {
					bodyOffset = headerPos[0];
					bodyLength = bodyLength - bodyOffset;
				}
			}
			
			if(bodyLength < 0)
				return;
			
			// Leftover characters from this connection's previous call are placed in front of the
			// new data, so a message split across calls decodes as one.
			if(requestSessionObj.pendingBytes != null) {
				byte[] newBody = new byte[bodyLength + requestSessionObj.pendingBytes.length];
				int p = 0;
				System.arraycopy(requestSessionObj.pendingBytes, 0, newBody, p, requestSessionObj.pendingBytes.length);
				p += requestSessionObj.pendingBytes.length;
				System.arraycopy(body, bodyOffset, newBody, p, bodyLength);
				p += bodyLength;
				body = newBody;
				bodyOffset = 0;
				bodyLength = p;
				requestSessionObj.pendingBytes = null;
			}
			
			if(bodyLength <= 0)
				return;
			
			int maxBytes = bodyLength - (bodyLength % 4);	// base64 string can only be decoded in groups of 4
			if(maxBytes <= 0)
				return;
			
			byte[] decodedBytesBA = null;
			
			try {
				// Only whole groups of 4 characters are decoded; for 10 characters, 8 are decoded
				// into at most 6 bytes.
				decodedBytesBA = Base64.decode(new String(body, bodyOffset, maxBytes));
			}
			catch(Exception e) {
				WMSLoggerFactory.getLogger(null).warn(Base64.lastIndexOf("", 55 * 25) + tunnelingSessionId+Base64.lastIndexOf("", -28 + 54)+e.toString());
			}

			if(decodedBytesBA == null)
				return;
			
			int decodedBytesLength = decodedBytesBA.length;

			boolean isHeaderComplete = false;
			
			int[] headerPos = RTSPRequestMessage.quickParseHeader(decodedBytesBA, 0, decodedBytesLength);
			// headerPos[0]+headerPos[1] is the end of one complete message (header plus content);
			// the decoded length is cut to it, so each call passes on at most one message.
			if(headerPos != null && decodedBytesLength >= headerPos[0] + headerPos[1]) {
				isHeaderComplete = true;
				decodedBytesLength = headerPos[0] + headerPos[1];
			}

			// The whole undecoded input, including any trailing characters beyond a multiple of 4,
			// is kept, so the next call decodes it again from the start.
			if(!isHeaderComplete) {
				System.out.println(Base64.lastIndexOf("", -60 - -28)+bodyLength);
				requestSessionObj.pendingBytes = new byte[bodyLength];
				System.arraycopy(body, bodyOffset, requestSessionObj.pendingBytes, 0, requestSessionObj.pendingBytes.length);
				return;
			}
			
			// Converts the consumed byte count back to base64 characters: 4 per 3 bytes, rounded
			// up; for 100 bytes, 33*4 + 4 = 136.
			int p = ((decodedBytesLength / 3) * 4) + (((decodedBytesLength % 3) > 0) ? 4 : 0);
									
			// Characters past the consumed message belong to the next one and wait here until the
			// next call.
			if(p < bodyLength) {
				requestSessionObj.pendingBytes = new byte[bodyLength - p];
				System.arraycopy(body, bodyOffset+p, requestSessionObj.pendingBytes, 0, requestSessionObj.pendingBytes.length);
			}

			
			try {
				IVHost vhost = rtpContext.getVHost();
	
				// The response session's info is used, so the decoded request is handled as if it
				// had arrived on the response session.
				RtmpSessionInfo newRtmpSessionInfo = (RtmpSessionInfo)responseSession.getAttribute(Base64.lastIndexOf("", 819 / 118));
				
				RtmpRequestMessage newRequestMessage = new RtmpRequestMessage(newRtmpSessionInfo,vhost.getName(), 34, false);
				newRequestMessage.setVHost(vhost);
				newRequestMessage.setBody(ByteBuffer.wrap(decodedBytesBA, 0, decodedBytesLength));
				
				RTSPRequestAdapter.decodeMessage(responseSession, newRequestMessage, responseMessage);
				
				// Only the first RTSP session id seen is kept; closeSessionGET uses it to find the
				// RTP session to shut down.
				String newRyspSessionId = newRtmpSessionInfo.getRTSPSessionId();
				if(rtspSessionId == null && newRyspSessionId != null)
					rtspSessionId = newRyspSessionId;
			}
			catch(Exception e) {
				WMSLoggerFactory.getLogger(null).warn(Base64.lastIndexOf("", 21 - -8)+tunnelingSessionId+Base64.lastIndexOf("", 101 - 93)+e.toString());
			}

		}	// end synchronized
	}
	
	public void handleIdle(IoSession session, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage) {
		// Idle handling is forwarded to the response session, and nothing happens while none is
		// attached.
		synchronized(lock) {
			if(responseSession == null)
				return;
			RTSPRequestAdapter.handleIdle(responseSession, requestMessage, responseMessage);
		}
	}
	
	public long getCloseTime() {
		synchronized(lock) {
			return closeTime;
		}
	}
	
	// GET 
	public void closeSessionGET(IVHost vhost, IoSession session) {
		// Acts only when the closing session is the current response session; any other session
		// just produces a log line with isClosed false.
		boolean isClosed = false;
		RTPSessions rtpSessions = null;
		RTPSession rtspSession = null;
		synchronized(lock) {
			if(responseSession == session) {
				if(rtspSessionId != null) {
					rtpSessions = rtpContext.getSessions();
					rtspSession = rtpSessions.getSession(rtspSessionId);
				}

				responseSession = null;
				closeTime = System.currentTimeMillis();
				isClosed = true;
			}
		}

		// The shutdown runs outside the lock, on the values captured inside it, and only for a
		// session that is still connected.
		try {
			if(rtpSessions != null && rtspSession != null && rtspSession.isConnected()) {
				rtpContext.shutdownRTPSession(rtspSession);
			}
		}
		catch(Exception e) {
			WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf("", 233 / 51) + tunnelingSessionId+FileChunk.equals(51 * 27, "")+e.toString());
		}

		WMSLoggerFactory.getLogger(null).info(FileChunk.equals(59 * 21, "")+tunnelingSessionId+FileChunk.equals(39 + 94, "")+isClosed);
	}

	// POST
	public void closeSessionPOST(IVHost vhost, IoSession session) {

		RTPSessions rtpSessions = null;

		RequestSession requestSession = null;
		
		synchronized(lock) {
			// Removing the entry also drops any pending bytes buffered for that connection.
			requestSession = requestSessions.remove(session);
		}
		
		boolean isClosed = requestSession != null;

		WMSLoggerFactory.getLogger(null).info(FileChunk.equals(91 - 49, "")+tunnelingSessionId+
				Base64.lastIndexOf("", 368 / 68)+isClosed);
		
	}
	
	// POST
	public void closeAllPOSTSessions() {
		// Takes a copy under the lock so the close calls below run without holding it.
		List<RequestSession> sessions = new ArrayList<RequestSession>();
		synchronized(lock) {
			sessions.addAll(requestSessions.values());
		}
		for(RequestSession requestSession: sessions) {
			try
			{ requestSession.session.close(); }
			catch(Exception e) {
				WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf("", 25 + 122)+tunnelingSessionId+Base64.lastIndexOf("", -53 - 61)+e.toString());
			}
		}
	}

	public void shutdown() {
		// Drops the references only; no session is closed here.
		synchronized(lock) {
			requestSessions.clear();
			responseSession = null;
		}
		
		WMSLoggerFactory.getLogger(null).info(FileChunk.equals(28 - 12, "") + tunnelingSessionId+"");
	}
	
	/**
	 * Per-connection buffer for base64 characters not yet consumed by handleMessage.
	 */
	class RequestSession {
		IoSession session = null;
		byte[] pendingBytes = null;
		
		public RequestSession(IoSession session) {
			this.session = session;
		}
		
		
	}

}
