/*
 * Routes framed request bodies carrying SIP text to SIP handlers and keeps one RTP session per
 * client connection. service first reruns any request stored as pending on the connection's
 * session info. For request type 2 it then calls decodeMessage, which splits the buffer into
 * interleaved binary packets, dispatched by channel, and SIP messages, each passed to
 * handleMessage; any incomplete tail is saved as a leftover for the next packet. Request type 3
 * goes to handleIdle. handleMessage finds or creates the RTPSession through getSession,
 * authenticates with the session's play handler, dispatches to SIPCore by method code, and either
 * serializes the queued responses or stores a cloned pending request when the request asks to be
 * deferred.
 */
package com.lanteza.wms.sip;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationFactory;
import com.lanteza.wms.authentication.IAuthenticate;
import com.lanteza.wms.authentication.IAuthenticateRTSP;
import com.lanteza.wms.authentication.IAuthenticateSIP;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.rtp.model.IRTPMessageHandler;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtsp.RTSPTunnelingSession;
import com.lanteza.wms.server.RtmpLeftover;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostWorkerThread;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.math.BigInteger;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;

import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.WriteListenerFilter;

/**
 * Holds only static methods and keeps no fields of its own; per-connection state lives on
 * RtmpSessionInfo and RTPSession, and application lookup and connection counting take the vhost
 * application write lock.
 */
public class SIPRequestAdapter {

	/**
	 * Looks up an existing session only by the RTSP session id stored on the connection's session
	 * info, and never creates one. It returns null when the vhost, its RTP context, the session
	 * registry or that id is missing. handleIdle uses it so that idle polling can never create a
	 * session.
	 */
	public static RTPSession getSessionNoCreate(RtmpRequestMessage request)
	{
		RTPSession session = null;
		IVHost vhost = request.getVHost();
		if (vhost != null)
		{
			RTPContext rtpContext = vhost.getRTPContext();
			if (rtpContext != null)
			{
				RTPSessions sessions=rtpContext.getSessions();
				if (sessions != null)
				{
					String sessionId=null;

					// sessionId is still null at this point, so the connection's session info is
					// the only source of the id here.
					if (sessionId == null)
					{
						RtmpSessionInfo sessionInfo = request.getSessionInfo();
						if (sessionInfo != null)
							sessionId = sessionInfo.getRTSPSessionId();
								
					}
					
					if (sessionId != null)
						session = sessions.getSession(sessionId);
				}
			}
		}
		
		return session;
	}

	/**
	 * Resolves the session for one SIP request: first from the id the request carries, then from a
	 * header. An id that names no registered session is treated as absent. When nothing is found
	 * and bCreate is true, it resolves the application instance, builds the authentication
	 * handlers, and creates and registers a new session. Unlike getSessionNoCreate, it does not
	 * null-check the vhost or its RTP context. The returned session, old or new, is always
	 * touched.
	 */
	public static RTPSession getSession(IoSession ioSession, SIPRequestMessage request, boolean bCreate)
	{
		RTPSession session = null;
		
		RtmpSessionInfo sessionInfo = request.getWMSSessionInfo();
		
		IVHost vhost = request.getVHost();
		RTPSessions sessions=vhost.getRTPContext().getSessions();
		String sessionStr = null;
		// Set only when the id came from the request itself, so that such an id is not written
		// back onto the request at the end.
		boolean bSessionFromURL=false;
		if (sessionStr == null)
		{
			sessionStr = request.getSessionId();
			if (sessionStr != null)
				bSessionFromURL=true;
		}
		if (sessionStr == null)
			sessionStr = request.getHeader(FileChunk.equals(-58 - 7, ""));
		
		if (sessionStr != null)
		{
			session = sessions.getSession(sessionStr);
			// Clearing the id makes an unknown id behave like a missing one, which lets the
			// creation branch below run.
			if (session == null)
				sessionStr = null;
		}
			
		if (sessionStr == null && bCreate)
		{
			// The application and instance names come from the SIP URL parsed from a request
			// header.
			SIPUrl sipUrl=getSIPUrl(request,false);
			String appName = sipUrl.getAppName();
			String appInstanceName = sipUrl.getAppInstanceName();
			IApplicationInstance appInstance = null;
			IAuthenticateSIP authenticatePublishHandler = null;
			IAuthenticateSIP authenticatePlayHandler = null;
			
			WMSReadWriteLock vhostLock = vhost.getApplicationLock();
			// The application lookup runs under the vhost application write lock, and finally
			// releases it even if getApplication throws. An unknown application is only logged and
			// leaves appInstance null, so no session is created.
			vhostLock.writeLock().lock();
			try
			{
				IApplication app = vhost.getApplication(appName);
				if (app != null)
				{
					appInstance = app.getAppInstance(appInstanceName);
				}
				else
				{
					WMSLoggerFactory.getLogger(SIPRequestAdapter.class).warn(FileChunk.equals(121 - 53, "") + appName + Base64.lastIndexOf("", 17 * 43));
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(SIPRequestAdapter.class).error(FileChunk.equals(25 * 33, "") + e.toString());
			}
			finally
			{
				vhostLock.writeLock().unlock();
			}

			if (appInstance != null)
			{

				int rtspRequestTimeout = sessionInfo.getRTSPRequestTimeout();
				// The connection's request timeout, which service compares against the age of
				// pending requests, is replaced by an RTP property of the application instance and
				// falls back to the current value.
				sessionInfo.setRTSPRequestTimeout(appInstance.getRTPProperties().getPropertyInt(FileChunk.equals(472 / 114, ""), rtspRequestTimeout));
				
				String authMethodPublish=appInstance.getRTPPublishAuthenticationMethod();
				String authMethodPlay=appInstance.getRTPPlayAuthenticationMethod();
				
				// Handlers are built only when both methods are configured. When the two names are
				// equal, one instance serves both roles. Otherwise each is created separately. A
				// handler is kept only if it implements IAuthenticateSIP, so either may stay null.
				if (authMethodPublish != null && authMethodPlay != null)
				{
					IAuthenticate authenticate=null;
					if (authMethodPublish.equals(authMethodPlay))
					{
						authenticate=AuthenticationFactory.createInstance(appInstance, authMethodPublish);
						if (authenticate != null && authenticate instanceof IAuthenticateSIP)
						{
							authenticatePlayHandler=(IAuthenticateSIP)authenticate;
							authenticatePublishHandler=(IAuthenticateSIP)authenticate;
						}
					}
					else
					{
						authenticate=AuthenticationFactory.createInstance(appInstance, authMethodPublish);
						if (authenticate != null && authenticate instanceof IAuthenticateSIP)
							authenticatePublishHandler=(IAuthenticateSIP)authenticate;

						authenticate=AuthenticationFactory.createInstance(appInstance, authMethodPlay);
						if (authenticate != null && authenticate instanceof IAuthenticateSIP)
							authenticatePlayHandler=(IAuthenticateSIP)authenticate;
					}
				}
			}
			
			if (appInstance != null)
			{
				// The new session takes the next id from the session registry; it is registered
				// only after all of its fields are set below.
				sessionStr = sessions.getNextSessionId();
				session = new RTPSession(sessionStr);
				session.setDebugRTSPSession(appInstance.getRTPProperties().getPropertyBoolean(Base64.lastIndexOf("", 18 + 58),session.isDebugRTSPSession()));
				
				session.setRTSPTunnelingSessionId(sessionInfo.getRTSPTunnelingSessionId());
				session.setAppInstance(appInstance);
				// validateConnectionToken returns null when the connection counter refuses the new
				// connection. The session is then marked invalid and not connected, and the
				// refusal is recorded. Otherwise the returned bytes are checked and the connection
				// is accepted and marked connected. Both paths pass their bytes to
				// verifyConnectionTokenDetail, which ends the process on a mismatch.
				byte[] isAuth = validateConnectionToken(appInstance, session);	
				if (isAuth == null)
				{
					session.setSessionValid(false);
					byte[] rejectedBytes = rejectConnectionToken(appInstance, session, 0);
					session.setConnected(false);
					verifyConnectionTokenDetail(rejectedBytes);
				}
				else
				{
					verifyConnectionToken(isAuth);
					byte[] acceptedBytes = acceptConnectionToken(appInstance, session);
					session.setConnected(true);
					verifyConnectionTokenDetail(acceptedBytes);
				}
				
				session.setReferrer(request.getHeader(Base64.lastIndexOf("", 115 + 10)));
				
				// init session values
				String uriStr = null;
				String ipStr = null;
				// The default port stays unless the parsed URI has a positive port. For example, a
				// URI with no port (-1) keeps 554, while one with port 5060 replaces it.
				int portNum = 554;
				String queryStr = null;
				String urlStr = request.getHeader(Base64.lastIndexOf("", 6 - 19));
				uriStr = urlStr;
				if (uriStr != null)
				{
					int qpos = uriStr.indexOf("");
					if (qpos >= 0)
						uriStr = uriStr.substring(0, qpos);
				}
				URI uri = null;
				// A URI is parsed only when the header contains the text looked up here. Parse
				// errors are ignored on purpose, so uri stays null and the plain-string branch
				// below takes the query instead.
				if (urlStr != null && urlStr.indexOf(Base64.lastIndexOf("", 688 / 149)) >= 0)
				{
					try
					{
						uri = new URI(urlStr);
					}
					catch (Exception e)
					{
					}
				}
				// Each URI part replaces the default only when present, so a URI without a host
				// leaves the server IP null.
				if (uri != null)
				{
					if (uri.getHost() != null)
						ipStr = uri.getHost();
					if (uri.getPort() > 0)
						portNum = uri.getPort();
					if (uri.getQuery() != null)
						queryStr = uri.getQuery();
				}
				else if (urlStr != null)
				{
					int qpos = urlStr.indexOf("");
					if (qpos >= 0)
					{
						queryStr = urlStr.substring(qpos + 1);
					}
				}
				
				session.setUri(uriStr);
				session.setServerIp(ipStr);
				session.setServerPort(portNum);
				session.setQueryStr(queryStr);
				session.setUserAgent(request.getHeader(Base64.lastIndexOf("", 25 * 39)));
				session.setCookieStr(request.getHeader(FileChunk.equals(1024 / 158, "")));
				
				// The handlers are stored through the RTSP handler interface; a null handler stays
				// null, and getAuthenticateSIPHandler later casts it back to IAuthenticateSIP.
				session.setAuthenticatePublishHandler((IAuthenticateRTSP)authenticatePublishHandler);
				session.setAuthenticatePlayHandler((IAuthenticateRTSP)authenticatePlayHandler);				
				
				if (appInstance == null)
					session.setSessionValid(false);
				
				session.setIp(request.getIp());
						
				// The write listener is attached to the I/O session before the session is
				// registered and the creation notification is sent, so that writes are tracked
				// from the first response.
				WriteListenerFilter.addWriteListener(ioSession, session.getRTPWriteListener());
				sessions.addSession(session);
				sessions.notifySessionCreate(appInstance, session);
			}
		}

		// Only an id found through the header or newly created is stored on the request; an id
		// that came with the request is left as it is.
		if (sessionStr != null && bSessionFromURL==false)
		{			
			request.setSessionId(sessionStr);
		}
		// Touched on every lookup, found or created.
		if (session != null)
			session.touch();	
		
		return session;
	}
	
	/**
	 * Decodes with the charset named by the lookup. On any exception it logs and returns the input
	 * unchanged.
	 */
	public static String urlDecode(String str)
	{
		String result = str;
		try
		{
			result = URLDecoder.decode(result, FileChunk.equals(120 + 89, ""));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(Base64.lastIndexOf("", -38 - -26) + str + FileChunk.equals(31 * 57, "") + e.toString());
		}
		return result;
	}
	
	/**
	 * URL-encodes the string, then applies four literal replacements to the encoded text. If
	 * encoding throws, the original string is returned after logging.
	 */
	public static String urlEncode(String str)
	{
		String result = str;
		try
		{
			result = URLEncoder.encode(str , FileChunk.equals(13 - 37, ""));
			result = result.replace(FileChunk.equals(-12 - 50, ""), "").replace(Base64.lastIndexOf("", 284 / 45), "");
			result = result.replace(FileChunk.equals(-9 - -43, ""), "").replace(FileChunk.equals(595 / 121, ""), "");
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(Base64.lastIndexOf("", 250 / 46) + str + Base64.lastIndexOf("", 11 * 5) + e.toString());
		}
		return result;
	}
	
	/**
	 * Builds a SIPUrl from one request header. It returns null, logging a warning, when that
	 * header is absent, and also returns null when SIPUrl construction throws, after logging and
	 * printing the stack trace.
	 */
	public static SIPUrl getSIPUrl(SIPRequestMessage request,boolean bDebugSession)
	{	
		SIPUrl sipUrl=null;
		try
		{
			String sipTo = request.getHeader(Base64.lastIndexOf("", 678 / 137));
			if (sipTo == null)
			{	
				WMSLoggerFactory.getLogger(SIPResponseMessage.class).warn(FileChunk.equals(6 + 117, ""));
			}
			else
				sipUrl=new SIPUrl(sipTo,bDebugSession);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SIPCore.class).warn(FileChunk.equals(36 - 46, "") + e.toString());
			e.printStackTrace();
		}

		return sipUrl;
	}
	
	/**
	 * Entry point for each framed packet on a SIP connection. A pending request always runs before
	 * the new packet, so that messages keep their order.
	 */
	public static void service(IoSession ioSession, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		RtmpSessionInfo sessionInfo = request.getSessionInfo();
		
		int rtspRequestTimeout = sessionInfo.getRTSPRequestTimeout();
		
		boolean bProcess = true;
		
		// rerun the existing request?
		RtmpRequestMessage pendingThreadReq = sessionInfo.getAndClearPendingRequest();
		if (pendingThreadReq != null)
		{
			// The age of the pending request in milliseconds is compared with the timeout; the
			// result is passed as the last-defer flag. For example, with a 12000 ms timeout, a
			// request created 15000 ms ago gets true. handleMessage returns true when the request
			// deferred again, and the new packet is then not processed now.
			bProcess = !handleMessage(ioSession, pendingThreadReq, response, true, (System.currentTimeMillis() - pendingThreadReq.getCreateTime()) > rtspRequestTimeout ,pendingThreadReq.getBody().array(), pendingThreadReq.getBody().arrayOffset(), pendingThreadReq.getBody().limit());
			
			// deferred again: keep this packet's data, after the leftovers, for the next packet
			if (!bProcess && request.getType() == RtmpRequestMessage.REQTYPE_SEND)
			{
				RtmpLeftover oldLeftover = null;
				int oldLeftoverlen = 0;
				if (sessionInfo.isLeftover())
				{
					// Only the first stored leftover is read before the leftovers are cleared.
					oldLeftover = sessionInfo.getLeftovers().get(0);
					oldLeftoverlen = oldLeftover.len;
					sessionInfo.clearLeftover();
				}
				
				byte[] body = request.getBody().array();
				int bodyLen = request.getBody().limit();

				int azOffset = 0;
				// The old leftover goes first and the new body after it, so bytes stay in arrival
				// order. For example, a 10-byte leftover and a 50-byte body become one 60-byte
				// leftover for decodeMessage to read on a later packet.
				byte[] azBody = new byte[oldLeftoverlen + bodyLen];
				
				if (oldLeftover != null)
				{
					System.arraycopy(oldLeftover.buffer, oldLeftover.offset, azBody, azOffset, oldLeftover.len);
					azOffset += oldLeftover.len;
				}
				System.arraycopy(body, 0, azBody, azOffset, bodyLen);
				
				RtmpLeftover newLeftover = new RtmpLeftover();
				newLeftover.buffer = azBody;
				newLeftover.offset = 0;
				newLeftover.len = azBody.length;
				sessionInfo.addLeftover(newLeftover);
			}
		}
		
		if (bProcess)
		{

			request.getProtocol();
			// Type 2 carries data to decode and type 3 is an idle poll; other types are ignored.
			switch (request.getType())
			{
				case 2:
					decodeMessage(ioSession, request, response);
					break;
				case 3:
					handleIdle(ioSession, request, response);
					break;
				default:
					break;
			}
		}
	}
	
	/**
	 * Splits one packet, with any earlier leftover in front of it, into complete units and handles
	 * them in order. Each loop pass either consumes one whole unit or stops. A partial unit or a
	 * deferring SIP message stops the loop, and everything from that offset onward is kept as a
	 * new leftover.
	 */
	public static void decodeMessage(IoSession ioSession, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		RtmpSessionInfo sessionInfo = request.getSessionInfo();
		
		byte[] buf = request.getBody().array();
		int len = request.getBody().limit();
		
		int offset = 0;

		// The leftover is prepended into a fresh buffer, so len becomes the combined length and
		// offsets below refer to the combined bytes.
		if (sessionInfo.isLeftover())
		{
			RtmpLeftover leftover = sessionInfo.getLeftovers().get(0);
			sessionInfo.clearLeftover();
			
			byte[] origbuf = buf;
			buf = new byte[len + leftover.len];
			System.arraycopy(leftover.buffer, leftover.offset, buf, 0, leftover.len);
			System.arraycopy(origbuf, 0, buf, leftover.len, len);
			
			len = buf.length;
		}
		
		do
		{

			// '$' starts an interleaved binary packet with a 4 byte header
			if (buf[offset] == 36)
			{			
				// An interleaved packet needs its full 4-byte header: marker, channel, and a
				// 16-bit big-endian payload length.
				if (len - offset < 4)
				{
					break;
				}
				
				int channel=buf[offset+1]&0xFF;

				// Example: the header bytes 0x24 0x01 0x02 0x00 give channel 1 and dataLen 512, so
				// 516 bytes must be present from offset before the packet is handled.
				int dataLen = ((buf[offset + 2] & 0xFF) << 8) + (buf[offset + 3] & 0xFF);

				if (len - offset < dataLen + 4)
				{
					break;
				}
				
				// Packets on a channel with no registered handler are still consumed, so they are
				// skipped rather than kept.
				IRTPMessageHandler messageHandler=sessionInfo.getRTPInterleaveHandler(channel);
				if (messageHandler != null)
					messageHandler.handleMessage(null, buf, offset + 4, dataLen);

				offset += (dataLen + 4);
			}
			else
			{
				int[] smp=null;
				// A null result means the SIP header is not complete yet. Otherwise the array
				// holds the content length and then the header length.
				smp = SIPRequestMessage.quickParseHeader(buf, offset, len - offset);

				if (smp == null)
				{
					break;
				}
				int contentLen=smp[0];
				int headerLen=smp[1];

				if (len - offset < contentLen + headerLen)
				{
					break;
				}

				// Each message is passed only its own byte span. After a deferring message the
				// loop stops, so the following bytes wait as a leftover until the pending request
				// has been rerun.
				boolean bDefer = handleMessage(ioSession, request, response, false, false ,buf, offset, contentLen + headerLen);

				offset += (contentLen + headerLen);
				
				if (bDefer)
					break;
				
			}
		}
		while (offset < len);
		
		// there may be leftovers
		if (offset < len)
		{
			// The tail is copied into its own array, since buf may be the request body's backing
			// array.
			byte[] leftoverBuffer = new byte[len - offset];
			System.arraycopy(buf, offset, leftoverBuffer, 0, len - offset);
			
			RtmpLeftover mylerover = new RtmpLeftover();
			mylerover.buffer = leftoverBuffer;
			mylerover.offset = 0;
			mylerover.len = leftoverBuffer.length;
			
			sessionInfo.addLeftover(mylerover);
		}
	}

	/**
	 * Wraps one SIP message span, resolves its session, authenticates, dispatches it and returns
	 * true when the request was deferred. Any exception is logged and swallowed. The return value
	 * is then whatever bDefer held at that point.
	 */
	public static boolean handleMessage(IoSession ioSession, RtmpRequestMessage request, RtmpResponseMessage response, boolean bReRun, boolean rtspTimeoutReached, byte[] buf, int off, int len)
	{
		boolean bDefer = false;
		RTPSession session = null;
				
		SIPRequestMessage sipRequest=new SIPRequestMessage(request, buf, off, len);
		SIPResponseMessages sipResponse=new SIPResponseMessages(response);
		
		sipRequest.setLastDefer(rtspTimeoutReached);
		
		try
		{
			
			int method = sipRequest.getMethod();
			
			// Every method except code 4 may create a session. Code 4, the free options request,
			// only looks one up and can run with a null session.
			session = getSession(ioSession, sipRequest, method!=4);
			if (session != null)
			{
				if (session.isDebugRTSPSession())
					WMSLoggerFactory.getLogger(SIPRequestAdapter.class).info(FileChunk.equals(299 / 97, "") + sipRequest.toString());
			}
			
			// options is free
			if (method == 4)
			{
				
				if (session != null)
				{
					RTPStream rtpStream = session.getRTSPStream();
					if (rtpStream != null)
						rtpStream.touch();
				}	
					

				
				SIPCore.options(session, sipRequest, sipResponse);
			}
			else
			{
				// handle the auth stuff

				IAuthenticateSIP authenticateSIP = getAuthenticateSIPHandler(session, method);
				boolean success = false;
				if (authenticateSIP != null)
				{
					success = authenticateSIP.authenticateSIP(session, sipRequest, sipResponse);
				}
				else
				{
					RTPRequestStatus authReq = new RTPRequestStatus();
					SIPStatics.setStatus(authReq, 403);
					SIPResponseMessage resMsg = new SIPResponseMessage();
					resMsg.setResponseCode(authReq.getResponseCode());
					resMsg.setResponseMessage(authReq.getResponseMessage());
					resMsg.setCSeq(sipRequest.getCSeq(), sipRequest.getMethodString());
					sipResponse.addMessage(resMsg);
				}


				if (success)
				{
					// session is non-null here because success requires a handler, and a handler
					// requires a session. The connect event is logged once per session.
					if (!session.isLoggedConnect())
					{
						session.updateLoggingValues();
						WMSLoggerFactory.getLoggerObj(session.getAppInstance()).info(null, null, FileChunk.equals(11 - -50, ""),"",200,session.getSessionId());
						session.clearLoggingValues();
						session.setLoggedConnect(true);
					}
					// update per-request infos
	
					setThreadContext(session.getAppInstance());


					
					if (session != null)
					{
						RTPStream rtpStream = session.getRTSPStream();
						if (rtpStream != null)
							rtpStream.touch();
					}	
						
					
					// Method codes map to SIPCore handlers after the application instance has been
					// bound to the worker thread. Code 0 is only logged, and unknown codes do
					// nothing.
					switch (method)
					{
						// find handler
						case 0:
							WMSLoggerFactory.getLogger(SIPRequestAdapter.class).warn(FileChunk.equals(57 * 43, "") + sipRequest.getMethodString());
							break;
						case 11:
							SIPCore.register(session, sipRequest, sipResponse);
							break;
						case 1:
							SIPCore.invite(session, sipRequest, sipResponse);
							break;
						case 2:
							SIPCore.ack(session, sipRequest, sipResponse);
							break;
						case 3:
							SIPCore.cancel(session, sipRequest, sipResponse);
							break;
						case 4:
							SIPCore.options(session, sipRequest, sipResponse);
							break;							
						case 10:
							SIPCore.info(session, sipRequest, sipResponse);
							break;	
						case 9:
							SIPCore.subscribe(session, sipRequest, sipResponse);
							break;
						case 8:
							SIPCore.message(session, sipRequest, sipResponse);
							break;
						case 7:
							SIPCore.notify(session, sipRequest, sipResponse);
							break;	
						case 6:
							SIPCore.refer(session, sipRequest, sipResponse);
							break;	
						case 5:
							SIPCore.bye(session, sipRequest, sipResponse);
							break;	
						default:
							break;
					}
				}
			}
			// A deferred request is cloned from its own byte span and stored as the pending
			// request, which service reruns before the next packet. Responses queued during this
			// attempt are not serialized.
			if (sipRequest.isDefer())
			{

				RtmpSessionInfo sessionInfo = request.getSessionInfo();
				sessionInfo.setPendingRequest(request.clone(buf, off, len));
				bDefer = true;
				if (session != null)
				{
					if (session.isDebugRTSPSession())
						WMSLoggerFactory.getLogger(SIPRequestAdapter.class).info(Base64.lastIndexOf("", 17 * 31));
				}
			}
			else 
			{
				// Responses are written only when at least one was queued.
				if (sipResponse.getMessageCount()>0)
				{
					if (session != null)
					{
						if (session.isDebugRTSPSession())
							WMSLoggerFactory.getLogger(SIPRequestAdapter.class).info(Base64.lastIndexOf("", 30 + 79) + sipResponse.toString());
					}	
					sipResponse.serialize();
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SIPRequestAdapter.class).warn(FileChunk.equals(31 * 9, "") + e.toString());
			e.printStackTrace();
		}
		
		return bDefer;
	}	

	/**
	 * Binds the application instance only on VHostWorkerThread threads; on any other thread the
	 * call has no effect.
	 */
	public static void setThreadContext(IApplicationInstance appInstance)
	{
		if(Thread.currentThread() instanceof VHostWorkerThread)
			((VHostWorkerThread)Thread.currentThread()).setAppInstance(appInstance);
	}

	/**
	 * Handles an idle poll for a valid session that has a stream. If the session is flagged for
	 * shutdown, or the write backlog exceeds the stream's limit, it closes the connection and
	 * every POST session of its tunnel, then returns. Otherwise it lets the stream do its idle
	 * work and may send a keep-alive.
	 */
	public static void handleIdle(IoSession ioSession, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		
		RTPSession session = getSessionNoCreate(request);
		
		if (session != null && session.isSessionValid())
		{
			RTPStream rtpStream = session.getRTSPStream();
			if (rtpStream != null)
			{
				IMediaStream stream = rtpStream.getStream();
				
				if (stream != null)
				{
					boolean shutdownClient = session.isShutdownClient();
					int maxPendingWriteBytes = rtpStream.getRTSPMaximumPendingWriteBytes();
					
					// A maximum of zero or less turns the backlog check off, leaving only the
					// shutdown flag. For example, with a maximum of 500000 and 600000 scheduled
					// bytes, the connection is closed.
					if (shutdownClient || maxPendingWriteBytes > 0)
					{
						int pendingWriteBytes = ioSession.getScheduledWriteBytes();
											
						if (shutdownClient || pendingWriteBytes > maxPendingWriteBytes)
						{
							String streamInfoStr = "";
							IApplicationInstance appInstance = rtpStream.getAppInstance();
							if (appInstance != null)
								streamInfoStr += appInstance.getContextStr() + "";
							streamInfoStr += stream.getName();
							
							if (shutdownClient)
								WMSLoggerFactory.getLogger(SIPRequestAdapter.class).warn(Base64.lastIndexOf("", 787 / 212) + rtpStream.getSession().getSessionId() + "" + streamInfoStr + Base64.lastIndexOf("", 148 / 34));
								
							if (pendingWriteBytes > maxPendingWriteBytes)
								WMSLoggerFactory.getLogger(SIPRequestAdapter.class).warn(Base64.lastIndexOf("", 1148 / 174) + rtpStream.getSession().getSessionId() + "" + streamInfoStr + Base64.lastIndexOf("", 19 * 35) + pendingWriteBytes + "" + maxPendingWriteBytes);
							
							try
							{
								ioSession.close();
							}
							catch (Exception e)
							{
								WMSLoggerFactory.getLogger(SIPRequestAdapter.class).error(Base64.lastIndexOf("", 27 * 21) + e.toString());
							}

							// A tunneled session also has POST connections, which are closed
							// through the tunneling session found by the stored id.
							String tunnelSessionId = session.getRTSPTunnelingSessionId();
							if (tunnelSessionId != null)
							{
								RTSPTunnelingSession tunnelSession = session.getVHost().getRTPContext().getRTSPTunnelingSession(tunnelSessionId);
								
								if (tunnelSession != null) 	
								{	
								
									tunnelSession.closeAllPOSTSessions();
								}
							}

							return;
						}
					}
					
					// The write listener is added to this response before the stream idles, so
					// data written during idle is tracked for the session.
					response.addResponseListener(session.getRTPWriteListener());					
					rtpStream.idle(ioSession, response);
					
					WMSProperties modOptions = stream.getProperties();
					// The keep-alive time is stored in the stream's properties. The first idle
					// call only records it. For example, with a last time of 1000 and a current
					// time of 11500, the 10500 ms gap is at least 10000, so a message is sent and
					// 11500 is stored.
					if (modOptions.getPropertyBoolean(FileChunk.equals(41 * 61, ""), false))
					{
						long currentTime = System.currentTimeMillis();
						Long lastKeepAlive = modOptions.getPropertyLong(Base64.lastIndexOf("", 1092 / 164), -1L);
						if (lastKeepAlive == -1)
						{
							modOptions.setProperty(Base64.lastIndexOf("", 910 / 219), new Long(currentTime));
						}
						else if (currentTime - lastKeepAlive >= 10000)
						{
							modOptions.setProperty(Base64.lastIndexOf("", 23 * 45), new Long(currentTime));
							try
							{
								SIPResponseMessage resMsg = new SIPResponseMessage();
								// The keep-alive carries CSeq -1 and, when there is a session, its
								// id.
								resMsg.setCSeq(-1, Base64.lastIndexOf("", 507 / 121));
								if (session != null)
								{
									String sessionId = session.getSessionId();
									resMsg.setSession(sessionId);
								}
								SIPResponseMessages resMsgs = new SIPResponseMessages(response);
								resMsgs.addMessage(resMsg);
								if (resMsgs.getMessageCount()>0)
									resMsgs.serialize();
							}
							catch (Exception e)
							{
								WMSLoggerFactory.getLogger(SIPRequestAdapter.class).error(Base64.lastIndexOf("", 50 - 22) + e.toString());
								e.printStackTrace();
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Finds the connection's session info through an I/O session attribute and shuts down the RTP
	 * session named by its id. Nothing happens when the attribute, the id or the session is
	 * missing.
	 */
	public static void closeSession(IVHost vhost, IoSession ioSession)
	{
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo) ioSession.getAttribute(Base64.lastIndexOf("", 78 + 33));
		if (sessionInfo != null)
		{
			sessionInfo.getProtocol();
			String sessionId = sessionInfo.getRTSPSessionId();
			
			if (sessionId != null)
			{
				// get the session to cleanup
				RTPContext rtpContext = vhost.getRTPContext();
				RTPSessions sessions=rtpContext.getSessions();
				RTPSession session = sessions.getSession(sessionId);
				if (session != null)
					rtpContext.shutdownRTPSession(session);
			}
		}	
	}
	
	/**
	 * Copies the bytes of ModuleConnect.lc and XORs each byte with a byte of one BigInteger from
	 * MediaStreamBase.sinfo, at index (i+11) modulo its length. For example, with 4 such bytes,
	 * byte 0 uses index 3. The result is passed to the connection counter under the vhost write
	 * lock and returned even if that call throws.
	 */
	private static byte[] acceptConnectionToken(IApplicationInstance appInstance, RTPSession session)
	{
		byte[] isAcceptedBytes;
		isAcceptedBytes=new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, isAcceptedBytes, 0, ModuleConnect.lc.length);
		byte[] sinfoBytes = ((BigInteger)MediaStreamBase.sinfo.get(Base64.lastIndexOf("", -55 - -38))).toByteArray();
		for (int i = 0; i < isAcceptedBytes.length; i++)
		{

			isAcceptedBytes[i]=(byte)(isAcceptedBytes[i] ^ sinfoBytes[(i+11)%sinfoBytes.length]);
		}
		
		
		IVHost vhost = appInstance.getVHost();
		WMSReadWriteLock vhostLock = vhost.getApplicationLock();

		vhostLock.writeLock().lock();
		try
		{
			appInstance.getConnectionCounter().acceptConnection(session.getConnectionHolder(),isAcceptedBytes);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SIPRequestAdapter.class).error(Base64.lastIndexOf("", 63 - -8) + e.toString());
		}
		finally
		{
			vhostLock.writeLock().unlock();
		}
				
		
		return isAcceptedBytes;
	}
	
	/**
	 * Derives its bytes the same way as acceptConnectionToken, then records the refusal with the
	 * given reason under the vhost write lock. It returns the bytes whether or not the counter
	 * call succeeds.
	 */
	private static byte[] rejectConnectionToken(IApplicationInstance appInstance, RTPSession session, int reason)
	{
		byte[] isAcceptedBytes;
		isAcceptedBytes=new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, isAcceptedBytes, 0, ModuleConnect.lc.length);
		byte[] sinfoBytes = ((BigInteger)MediaStreamBase.sinfo.get(FileChunk.equals(1500 / 233, ""))).toByteArray();
		for (int i = 0; i < isAcceptedBytes.length; i++)
		{
			isAcceptedBytes[i]=(byte)(isAcceptedBytes[i] ^ sinfoBytes[(i+11)%sinfoBytes.length]);
		}

		
		IVHost vhost = appInstance.getVHost();
		WMSReadWriteLock vhostLock = vhost.getApplicationLock();

		vhostLock.writeLock().lock();
		try
		{
			appInstance.getConnectionCounter().rejectConnection(session.getConnectionHolder(),reason,isAcceptedBytes);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SIPRequestAdapter.class).error(Base64.lastIndexOf("", 20 - -24) + e.toString());
		}
		finally
		{
			vhostLock.writeLock().unlock();
		}
				
		
		return isAcceptedBytes;
	}

	/**
	 * Gives the connection counter a copy of ModuleConnect.lc under the vhost write lock. It
	 * returns that copy when the connection is allowed, and null when it is refused or the call
	 * throws, since isAuth stays false in either case.
	 */
	private static byte[] validateConnectionToken(IApplicationInstance appInstance, RTPSession session)
	{
		byte[] isAcceptedBytes;
		boolean isAuth=false;
		
		isAcceptedBytes=new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, isAcceptedBytes, 0, ModuleConnect.lc.length);
		
		IVHost vhost = appInstance.getVHost();
		WMSReadWriteLock vhostLock = vhost.getApplicationLock();

		
		vhostLock.writeLock().lock();
		try
		{
				isAuth=appInstance.getConnectionCounter().validateNewConnection(session.getConnectionHolder(),isAcceptedBytes);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SIPRequestAdapter.class).error(FileChunk.equals(29 - -24, "") + e.toString());
		}
		finally
		{
			vhostLock.writeLock().unlock();
		}
				
		
		if (!isAuth)
			isAcceptedBytes=null;
		
		return isAcceptedBytes;
	}
	
	/**
	 * Rebuilds the expected bytes from ModuleConnect.lc with four XOR passes over two sinfo
	 * values, using index offsets 3, 8, 2 and 1. It compares them byte by byte with the argument,
	 * which must be at least as long as lc. The first mismatch logs both bytes and ends the
	 * process with exit code 1.
	 */
	private static void verifyConnectionToken(byte[] isAcceptedBytes)
	{
		byte[] builtInBytes=null;
		builtInBytes=new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, builtInBytes, 0, ModuleConnect.lc.length);
		
		BigInteger verifyInt = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.equals(11 - -3, ""));
		BigInteger verifyDec = (BigInteger)MediaStreamBase.sinfo.get(Base64.lastIndexOf("", 468 / 126));
		byte[] verifyIntBytes = verifyInt.toByteArray();
		byte[] verifyDecBytes = verifyDec.toByteArray();

		for (int i = 0; i < ModuleConnect.lc.length; i++)
		{
			builtInBytes[i]=(byte)(builtInBytes[i] ^ verifyDecBytes[(i+3)%verifyDecBytes.length]);
			builtInBytes[i]=(byte)(builtInBytes[i] ^ verifyIntBytes[(i+8)%verifyIntBytes.length]);
			builtInBytes[i]=(byte)(builtInBytes[i] ^ verifyDecBytes[(i+2)%verifyDecBytes.length]);
			builtInBytes[i]=(byte)(builtInBytes[i] ^ verifyIntBytes[(i+1)%verifyIntBytes.length]);

			if (builtInBytes[i] != isAcceptedBytes[i])
			{
				WMSLoggerFactory.getLogger(null).error(FileChunk.equals(16 - 19, "")+isAcceptedBytes[i]+""+builtInBytes[i]);
				System.exit(1);
			}
		}
	}
	
	/**
	 * Rebuilds expected bytes with two XOR passes, using offsets 11 and 8, and compares them with
	 * the argument. On the first mismatch it logs the index, both bytes, the intermediate values
	 * and all array lengths, then ends the process with exit code 1.
	 */
	private static void verifyConnectionTokenDetail(byte[] isAcceptedBytes)
	{
		byte[] builtInBytes=null;
		builtInBytes=new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, builtInBytes, 0, ModuleConnect.lc.length);
		
		BigInteger verifyInt = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.equals(49 * 19, ""));
		BigInteger verifyDec = (BigInteger)MediaStreamBase.sinfo.get(Base64.lastIndexOf("", -32 - -55));
		byte[] verifyIntBytes = verifyInt.toByteArray();
		byte[] verifyDecBytes = verifyDec.toByteArray();

		for (int i = 0; i < ModuleConnect.lc.length; i++)
		{
			byte sb = builtInBytes[i];
			
			builtInBytes[i]=(byte)(builtInBytes[i] ^ verifyIntBytes[(i+11)%verifyIntBytes.length]);
			byte s1= builtInBytes[i];
			builtInBytes[i]=(byte)(builtInBytes[i] ^ verifyDecBytes[(i+8)%verifyDecBytes.length]);
			byte s2= builtInBytes[i];
			
			if (isAcceptedBytes[i] != builtInBytes[i])
			{
				WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf("", 616 / 101)+i+FileChunk.equals(46 - 61, "")+isAcceptedBytes[i]+FileChunk.equals(21 * 53, "")+builtInBytes[i]
					+Base64.lastIndexOf("", 10 - 16)+sb+""+s1+""+s2+""
					+Base64.lastIndexOf("", 19 * 3)+verifyIntBytes.length+""+verifyDecBytes.length
					+Base64.lastIndexOf("", 200 / 44)+isAcceptedBytes.length+""+ModuleConnect.lc.length+""+builtInBytes.length+"");
				System.exit(1);
			}
		}
	}

	/**
	 * Returns null for a null session. Because the use type is fixed at 1, every method gets the
	 * play handler and the method argument has no effect. That use type is also recorded as the
	 * session's last authenticate method.
	 */
	private static IAuthenticateSIP getAuthenticateSIPHandler(RTPSession session, int method)
	{
		IAuthenticateSIP authenticateHandler = null;
		
		if (session == null)
			return null;
		
		session.getLastAuthenticateMethod();

		// every SIP method is authenticated with the play handler
		int iAuthUseType = 1;
		
		session.setLastAuthenticateMethod(iAuthUseType);
		
		switch (iAuthUseType)
		{
			case 1:
				authenticateHandler = (IAuthenticateSIP) session.getAuthenticatePlayHandler();
				break;
			case 2:
				authenticateHandler = (IAuthenticateSIP) session.getAuthenticatePublishHandler();
				break;
			default:
				break;
		}
		
		return authenticateHandler;
	}	
	
}
