/*
 * Turns raw bytes arriving on a MINA IoSession into RTSP work. service first retries any request
 * deferred earlier, then routes the packet by request type and protocol to plain decoding,
 * GET/POST tunnelling or idle handling. decodeMessage splits the bytes into interleaved RTP frames
 * and RTSP messages, and carries an incomplete tail to the next packet as a leftover stored on
 * RtmpSessionInfo. handleMessage resolves or creates the RTPSession through getSession, picks an
 * authentication handler and dispatches to RTSPCore. When a handler defers a request,
 * handleMessage saves the raw bytes as a pending request. Idle ticks enforce write-backlog limits
 * and optional keep-alives.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationFactory;
import com.lanteza.wms.authentication.IAuthenticate;
import com.lanteza.wms.authentication.IAuthenticateRTSP;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.rtp.model.IRTPMessageHandler;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPUrl;
import com.lanteza.wms.server.ReleaseInfo;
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
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.WriteListenerFilter;

/**
 * Holds only static methods; an instance carries no state.
 */
public class RTSPRequestAdapter {
   
    public RTSPRequestAdapter() {
    }
    
    /**
     * Looks up an existing RTPSession by the RTSP session id recorded on the connection's
     * RtmpSessionInfo. It returns null when the vhost, RTP context, session table, session info or
     * id is missing, or when no session has that id. It never creates a session, so idle handling
     * cannot allocate one.
     */
    public static RTPSession getSessionNoCreate(RtmpRequestMessage requestMessage) {
        
    	RTPSession rtpSession = null;
        
    	IVHost vhost = requestMessage.getVHost();
        if (vhost == null)
            return null;
        
        RTPContext rtpContext = vhost.getRTPContext();
        if (rtpContext == null)
            return null;
        RTPSessions rtpSessions = rtpContext.getSessions();
        if (rtpSessions == null)
            return null;
                
        String interleavedSessionId = null;
        if (interleavedSessionId == null) {
            RtmpSessionInfo sessionInfo = requestMessage.getSessionInfo();
            if (sessionInfo != null) {
            	interleavedSessionId = sessionInfo.getRTSPSessionId();
            }
        }

        if (interleavedSessionId != null)
        	rtpSession = rtpSessions.getSession(interleavedSessionId);
        
        return rtpSession;
    }

    /**
     * Resolves the RTPSession for an RTSP request, and creates and registers one when create is
     * true and no known id matches. An id that names no live session is discarded, so a stale
     * client id leads to a fresh session rather than an error. Returns null when no session exists
     * and create is false, or when creation finds no application instance.
     */
    public static RTPSession getSession(IoSession session, RTSPRequestMessage requestMessage, boolean create) {
        
    	RTPSession rtpSession = null;
        
    	RtmpSessionInfo sessionInfo = requestMessage.getWMSSessionInfo();
        
        IVHost vhost = requestMessage.getVHost();
        RTPContext rtpContext = vhost.getRTPContext();
        RTPSessions rtpSessions = rtpContext.getSessions();
        
        String sessionId = null;
        
        // Becomes false only when the parsed message already carried an id; the end of the method
        // uses it to decide whether the resolved id must be written onto the message.
        boolean isNewSessionId = true;
                
        if (sessionId == null) {
            sessionId = requestMessage.getSessionId();
        	if (sessionId != null)
        		isNewSessionId = false;
        }
    	
        if (sessionId == null) {
        	// Falls back to a request header when the parsed message itself has no session id.
        	sessionId = requestMessage.getHeader(FileChunk.equals(694 / 132, ""));
        }
        
        if (sessionId != null) {
            rtpSession = rtpSessions.getSession(sessionId);
            // Clearing the id here is what lets the creation branch below run for an id that
            // matches no session.
            if (rtpSession == null)
            	sessionId = null;
        }
        
        // if the current sessionId is null and create is true then create a new session.
        // Otherwise, return the current session
        if (sessionId == null && create) {
            // The application and instance names come from the request URL, so creation depends on
            // getRTPUrl producing a value.
            RTPUrl rtpUrl = getRTPUrl(requestMessage, false);
        	
            String rtpUrlAppName = rtpUrl.getAppName();
            String rtpUrlAppInstanceName = rtpUrl.getAppInstanceName();
            
            IApplication app = null;
            IApplicationInstance appInstance = null;

            IAuthenticateRTSP authenticatePublishRtsp = null;
            IAuthenticateRTSP authenticatePlayRtsp = null;

            // retrieve the application instance
            WMSReadWriteLock appLock = vhost.getApplicationLock();
            // The vhost application write lock is held while resolving the app and instance, which
            // serialises the lookup with other holders of the same lock. The finally block
            // releases it even when getApplication throws.
            appLock.writeLock().lock();
            try {
                app = vhost.getApplication(rtpUrlAppName);
                if (app != null)
                	appInstance = app.getAppInstance(rtpUrlAppInstanceName);
                else
                    WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(FileChunk.equals(48 - -16, "")+rtpUrlAppName+FileChunk.equals(705 / 190, ""));
            }
            catch(Exception e) {
                WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(FileChunk.equals(9 + 108, "")+e.toString());
            }
            finally {
                appLock.writeLock().unlock();
            }

            if (appInstance != null) {
                // The request timeout is taken from the instance's RTP properties; the current
                // session-info value is the default when the property is absent. service compares
                // this timeout with a pending request's age.
                sessionInfo.setRTSPRequestTimeout(appInstance.getRTPProperties().getPropertyInt(Base64.lastIndexOf("", 121 + 37), sessionInfo.getRTSPRequestTimeout()));
            	// create the authentication handlers
                String authenticateMethodPublish = appInstance.getRTPPublishAuthenticationMethod();
                String authenticateMethodPlay = appInstance.getRTPPlayAuthenticationMethod();
                // Handlers are created only when both the publish and play methods are configured.
                // Otherwise both stay null, and handleMessage answers 403 for every method that
                // needs authentication.
                if (authenticateMethodPublish != null && authenticateMethodPlay != null) {
                    IAuthenticate authenticate = null;
                    
                    // When both methods are equal, one handler instance serves publish and play,
                    // so any state it keeps is shared by the two directions. A created
                    // authenticator that is not an IAuthenticateRTSP is ignored, which leaves that
                    // direction null.
                    if (authenticateMethodPublish.equals(authenticateMethodPlay)) {
                        authenticate = AuthenticationFactory.createInstance(appInstance,authenticateMethodPublish);
                        if (authenticate != null && authenticate instanceof IAuthenticateRTSP)
                        {
                            authenticatePublishRtsp = (IAuthenticateRTSP)authenticate;
                            authenticatePlayRtsp = (IAuthenticateRTSP)authenticate;
                        }
                    }
                    else {
                        // publish
                        authenticate = AuthenticationFactory.createInstance(appInstance,authenticateMethodPublish);
                        if (authenticate != null && authenticate instanceof IAuthenticateRTSP)
                        	authenticatePublishRtsp = (IAuthenticateRTSP)authenticate;
                        // play
                        authenticate = AuthenticationFactory.createInstance(appInstance,authenticateMethodPlay);
                        if (authenticate != null && authenticate instanceof IAuthenticateRTSP)
                        	authenticatePlayRtsp = (IAuthenticateRTSP)authenticate;
                    }
                }
            }
            
            if (appInstance != null) {
            	sessionId = rtpSessions.getNextSessionId();
            	rtpSession = new RTPSession(sessionId);
            	rtpSession.setDebugRTSPSession(appInstance.getRTPProperties().getPropertyBoolean(FileChunk.equals(-21 - 37, ""), rtpSession.isDebugRTSPSession()));
            	rtpSession.setRTSPTunnelingSessionId(sessionInfo.getRTSPTunnelingSessionId());
            	rtpSession.setAppInstance(appInstance);

            	// Admission check: a null key means the instance's connection counter refused the
            	// connection. The session is then marked invalid and disconnected, and a rejection
            	// is recorded. Otherwise the acceptance is recorded and the session is marked
            	// connected. Both paths then run a key comparison that ends the process on a
            	// mismatch.
            	byte[] connectionKey = validateConnectionKey(appInstance, rtpSession);
            	
            	if (connectionKey==null) {
            		rtpSession.setSessionValid(false);
                byte[] newConnectionKey = rejectConnectionKey(appInstance, rtpSession, 0);
                rtpSession.setConnected(false);
                // verify the key
                verifyConnectionKeyAndReport(newConnectionKey);
            	}
            	else {
            		// verify the key
            		verifyConnectionKey(connectionKey);
            		byte[] newConnectionKey = acceptConnectionKey(appInstance, rtpSession);
            		rtpSession.setConnected(true);
            		// verify the key
            		verifyConnectionKeyAndReport(newConnectionKey);
                }
            	
            	rtpSession.setReferrer(requestMessage.getHeader(Base64.lastIndexOf("", 1449 / 246)));
            	
    		    String uri = null;
    		    String serverIp = null;
    		    // 554 is the standard RTSP port. It stays in use when the URI gives no port or is
    		    // not parsed.
    		    int serverPort = 554;
    		    String queryStr = null;
            	
            	URI rtspUri = null;
            	
            	// get URI
            	String requestUri = requestMessage.getHeader(Base64.lastIndexOf("", 3 + 34));
            	uri = requestUri;
            	if (uri != null) {
            		int i = uri.indexOf("");
            		if (i >= 0)
            			uri = uri.substring(0,i);
            	}
            	
            	// parse URI for server name and port
            	if (requestUri != null && requestUri.indexOf(Base64.lastIndexOf("", -37 - 24)) >= 0) {
            		try {
            			// A malformed URI throws here and the exception is swallowed. rtspUri then
            			// stays null and the query falls back to the manual split below.
            			rtspUri = new URI(requestUri);
            		} catch (Exception e) {}
            	}
            	// URI.getPort returns -1 when no port is written. For example, a parsed URI
            	// without a port keeps 554, and one with port 8554 replaces it.
            	if (rtspUri != null) {
            		if (rtspUri.getHost() != null)
            			serverIp = rtspUri.getHost();
            		if (rtspUri.getPort() > 0)
            			serverPort = rtspUri.getPort();
            	    if (rtspUri.getQuery() != null)
            	    	queryStr = rtspUri.getQuery();
            	}
				// parse URI for query string
            	else if (requestUri != null) {
            		int i = requestUri.indexOf("");
            		if (i >= 0)
            			queryStr = requestUri.substring(i+1);
            	}
				
				rtpSession.setUri(uri);
				
				rtpSession.setServerIp(serverIp);
				rtpSession.setServerPort(serverPort);
				
				rtpSession.setQueryStr(queryStr);

                // set the user agent and cookie string
                
                rtpSession.setUserAgent(requestMessage.getHeader(FileChunk.equals(30 - 28, "")));
                rtpSession.setCookieStr(requestMessage.getHeader(FileChunk.equals(-62 - -7, "")));
                
                // save authentication handlers
                rtpSession.setAuthenticatePublishHandler(authenticatePublishRtsp);
                rtpSession.setAuthenticatePlayHandler(authenticatePlayRtsp);
            	if (appInstance == null)
            		rtpSession.setSessionValid(false);
            	
            	rtpSession.setIp(requestMessage.getIp());

            	// The session's RTP write listener is attached to this connection before
            	// addSession makes the session visible in the table.
            	WriteListenerFilter.addWriteListener(session, rtpSession.getRTPWriteListener());
            	
            	rtpSessions.addSession(rtpSession);
            	// Create listeners are notified only after the session is in the table, so they
            	// can already find it by id.
            	rtpSessions.notifySessionCreate(appInstance, rtpSession);
        	}
        }
        
        // add the current sessionId to the requestMessage
        if (sessionId != null && isNewSessionId) {
            requestMessage.setSessionId(sessionId);
        }
        
        if (rtpSession != null) {
        	// Runs for every resolved session, whether it was found or created.
        	rtpSession.touch();
        }
        
        return rtpSession;
    }
    
    /**
     * Decodes with the charset given by the lookup. On an unsupported charset or a malformed
     * escape the error is logged and the input is returned unchanged. Both the input and the
     * decoded value are also printed to standard output.
     */
    public static String urlDecode(String fileName) {
        String str = fileName;
        try {
        	str = URLDecoder.decode(str, FileChunk.equals(1084 / 204, ""));
            System.out.println(Base64.lastIndexOf("", 15 * 21) + fileName + "" + str);
        }
        catch(Exception e) {        	
            WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(FileChunk.equals(221 / 43, "") + fileName + FileChunk.equals(35 - 9, "") + e.toString());
        }
        return str;
    }

    /**
     * Encodes with URLEncoder, then rewrites some encoded sequences with the replace calls that
     * follow. On failure it logs the error and returns the input unchanged.
     */
    public static String urlEncode(String fileName) {
    	String str = fileName;    	
    	try {
        	str = URLEncoder.encode(fileName, Base64.lastIndexOf("", 3 - -64));
        	str = str.replace(FileChunk.equals(-57 - 40, ""), "").replace(FileChunk.equals(23 * 41, ""), "");
        	str = str.replace(FileChunk.equals(22 - 51, ""), "").replace(FileChunk.equals(25 - 33, ""), "");
        }
        catch(Exception e) {        	
            WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(Base64.lastIndexOf("", 11 * 53)+fileName + Base64.lastIndexOf("", 121 - 50) + e.toString());
        }
    	return str;
    }
    
    /**
     * Builds an RTPUrl from a request header. Returns null, after a warning, when the header is
     * absent or the RTPUrl constructor throws. isNewRequest is passed to the constructor
     * unchanged.
     */
    public static RTPUrl getRTPUrl(RTSPRequestMessage requestMessage, boolean isNewRequest) {
        RTPUrl rtpUrl = null;
                
        try {
            String rtpUrlStr = requestMessage.getHeader(FileChunk.equals(-9 - -2, ""));
            if (rtpUrlStr == null)
            	WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(FileChunk.equals(59 * 17, ""));
            else
            	rtpUrl = new RTPUrl(rtpUrlStr, isNewRequest);
        }
        catch(Exception e) {
            WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.equals(-30 - 63, "") + e.toString());
            e.printStackTrace();
        }

        return rtpUrl;
    }
    
    /**
     * Handles each packet. A pending request saved by an earlier deferral is retried first, and it
     * is flagged as timed out once its age exceeds the session's RTSP request timeout. For
     * example, with a 10000 ms timeout and a request created 12000 ms ago, requestTimedout is true
     * and the handler gets its last chance to defer. The current packet is processed only if that
     * retry did not defer again.
     */
    public static void service(IoSession session, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage) {
        boolean notCompletedRequest = true;

        RtmpSessionInfo sessionInfo = requestMessage.getSessionInfo();
        
        // make sure we process pending requests first
        int timeout = sessionInfo.getRTSPRequestTimeout();
        long timeSinceStart = 0;

        RtmpRequestMessage pendingRequest = sessionInfo.getAndClearPendingRequest();
        if (pendingRequest != null)
        {
            timeSinceStart = System.currentTimeMillis()-pendingRequest.getCreateTime();
            // handleMessage returns true when it defers, so notCompletedRequest becomes false
            // exactly when the pending request was deferred again.
            notCompletedRequest = !handleMessage(session, pendingRequest, responseMessage, true, (timeSinceStart > timeout), pendingRequest.getBody().array(), pendingRequest.getBody().arrayOffset(), pendingRequest.getBody().limit());

            // deferred again: keep this packet's data, after the leftovers, for the next packet
            if (!notCompletedRequest && requestMessage.getType() == RtmpRequestMessage.REQTYPE_SEND)
            {
            	// The new packet cannot be parsed while an earlier request still waits, so its
            	// bytes are appended after any existing leftover into one buffer, which
            	// decodeMessage prepends on the next packet. Only the first leftover entry is
            	// read, and this class adds a leftover only after clearing the old one. Example: a
            	// 30-byte leftover and a 200-byte packet become a single 230-byte leftover.
            	RtmpLeftover rtpLeftover = null;
            	int newBufferSize = 0;
            	if (sessionInfo.isLeftover())
            	{
                	rtpLeftover = sessionInfo.getLeftovers().get(0);
                	newBufferSize = rtpLeftover.len;
                	// clear the old leftovers
                	sessionInfo.clearLeftover();
            	}
            	
            	byte[] newBuffer = null;
            	int newBufferIndex = 0;
            	
            	byte[] requestMessageBuffer = requestMessage.getBody().array();
            	int requestMessageSize = requestMessage.getBody().limit();
            	newBufferSize += requestMessageSize;
            	
            	newBuffer = new byte[newBufferSize];
            	
            	if (rtpLeftover != null)
            	{
            		System.arraycopy(rtpLeftover.buffer, rtpLeftover.offset, newBuffer, 0, rtpLeftover.len);
                	newBufferIndex+=rtpLeftover.len;
            	}
            	System.arraycopy(requestMessageBuffer, 0, newBuffer, newBufferIndex, requestMessageSize);
            	
            	rtpLeftover = new RtmpLeftover();
            	rtpLeftover.buffer = newBuffer;
            	rtpLeftover.offset = 0;
            	rtpLeftover.len = newBuffer.length;
            	sessionInfo.addLeftover(rtpLeftover);                    	
            }
        }
            
        // if the pending request was not deferred again then process the request
        if (notCompletedRequest) {
            
            // Protocol 38 is routed to the GET tunnel handler and 39 to the POST tunnel handler,
            // the same mapping closeSession uses; any other value is handled as a plain
            // connection.
            int connType = requestMessage.getProtocol();
            
            // Type 2 bodies are decoded, type 3 goes to idle handling, and every other type is
            // ignored.
            switch (requestMessage.getType())
            {
                case 2:
                    if (connType == 38)
                    {
                        handleTunellingGET(session, requestMessage, responseMessage);
                    }
                    else if (connType == 39)
                    {
                        handleTunellingPOST(session, requestMessage, responseMessage);
                    }
                    else {
                        decodeMessage(session, requestMessage, responseMessage);
                    }
                    break;
                case 3:
                    if (connType == 38 || connType == 39)
                    {
                        handleTunnelingIdle(session, requestMessage, responseMessage);
                    }
                    else {
                        handleIdle(session, requestMessage, responseMessage);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Walks the packet, with any saved leftover in front, as a sequence of interleaved RTP frames
     * and RTSP messages, handling and skipping each complete unit. Parsing stops at an incomplete
     * unit, at a header that fails to parse, or at a deferred request. Every byte not consumed
     * from that point on is saved as the new leftover for the next packet.
     */
    public static void decodeMessage(IoSession session, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage) {
        
    	RtmpSessionInfo sessionInfo = requestMessage.getSessionInfo();
        
        byte[] requestMessageBuffer = requestMessage.getBody().array();
        int requestMessageSize = requestMessage.getBody().limit();
        
    	// The leftover is consumed and cleared before parsing. If parsing stops early, the
    	// remaining bytes are saved again at the end instead of being duplicated.
    	if (sessionInfo.isLeftover())
    	{
        	RtmpLeftover rtpLeftover = sessionInfo.getLeftovers().get(0);
        	int newBufferSize = rtpLeftover.len;
        	
        	sessionInfo.clearLeftover();
        	
        	newBufferSize += requestMessageSize;
        	
        	byte[] newBuffer = new byte[newBufferSize];
        	
			System.arraycopy(rtpLeftover.buffer, rtpLeftover.offset, newBuffer, 0, rtpLeftover.len);
			System.arraycopy(requestMessageBuffer, 0, newBuffer, rtpLeftover.len, requestMessageSize);
        	
        	requestMessageBuffer=newBuffer;
        	requestMessageSize=requestMessageBuffer.length;
    	}

        int startOffset = 0;
        
        do
        {
            // RTP interleaved?
            if ((requestMessageBuffer[startOffset] & 0xff) == 0x24)
            {
                // if not enough data, break
            	if ((requestMessageSize - startOffset) < 4)
            		break;
            	
            	// An interleaved frame is 0x24, a channel byte, then a 16-bit big-endian payload
            	// length, as RTSP interleaving defines. For example, 24 01 00 10 gives channel 1
            	// with 16 payload bytes, and startOffset then advances by 20.
            	int payloadSize = (requestMessageBuffer[startOffset + 2] & 0xff) << 8  | (requestMessageBuffer[startOffset + 3] & 0xff);
            	
            	// if not enough data, break
            	if ((requestMessageSize - startOffset) < (4 + payloadSize))
            		break;
                
                // The channel byte selects a handler registered on the session info. A frame on a
                // channel with no handler is still consumed, but its payload is dropped.
                IRTPMessageHandler rtpInterleaveHandler = sessionInfo.getRTPInterleaveHandler(requestMessageBuffer[startOffset + 1] & 0xff);
                if (rtpInterleaveHandler != null)
                	rtpInterleaveHandler.handleMessage(null, requestMessageBuffer, startOffset+4, payloadSize);
                
                startOffset += payloadSize + 4;
            }
            else {                    
                // The two sizes returned here are summed to give the full message length. A null
                // result stops parsing, and the bytes are kept as leftover.
                int[] parsedHeader = RTSPRequestMessage.quickParseHeader(requestMessageBuffer, startOffset, requestMessageSize-startOffset);
                
                // if the header parsing failed, break
                if (parsedHeader == null)
                	break;
                
                // if the content wasn't large enough, break
        		if ((requestMessageSize - startOffset) < (parsedHeader[0] + parsedHeader[1]))
        			break;
        		
        		// A message parsed from a fresh packet is never marked complete or timed out; only
        		// the retry in service passes a timeout flag.
        		boolean deferedRequest = handleMessage(session, requestMessage, responseMessage, false, false, requestMessageBuffer, startOffset, parsedHeader[0] + parsedHeader[1]);
        		
        		startOffset += parsedHeader[0] + parsedHeader[1];

        		// a deferred request stops processing of the remaining data
        		if (deferedRequest)
            		break;
            }
            
        }
        while(startOffset < requestMessageSize);
        
        // Example: in a 100-byte buffer where the handled units used 70 bytes, the last 30 bytes
        // are copied into a new zero-offset leftover.
        if(startOffset<requestMessageSize)
        {
        	int newBufferSize = requestMessageSize - startOffset;
        	byte[] newBuffer = new byte[newBufferSize];
        	System.arraycopy(requestMessageBuffer, startOffset, newBuffer, 0, requestMessageSize - startOffset);

        	RtmpLeftover rtpLeftover = new RtmpLeftover();
        	rtpLeftover.buffer = newBuffer;
        	rtpLeftover.offset = 0;
        	rtpLeftover.len = newBuffer.length;
        	sessionInfo.addLeftover(rtpLeftover);        	
        }
    }
        
    /**
     * Chooses the play or publish handler by remembering on the session which direction the client
     * asked for last. Describe and play select play (1), announce and record select publish (2),
     * setup keeps the stored direction unless none is set, and other ids leave it unchanged. For
     * example, announce followed by setup keeps 2, so setup is checked by the publish handler.
     * Returns null for a null session or a stored direction of 0.
     */
    private static IAuthenticateRTSP getAuthenticateHandler(RTPSession rtpSession, int requestId) {
        
    	IAuthenticateRTSP authenticateRtsp = null;
        
        if (rtpSession == null)
        	return null;
        
        int lastAuthenticateMethod = rtpSession.getLastAuthenticateMethod();
        
        // determine the lastAuthenticateMethod
        switch(requestId)
        {
        case 0:			// none
        	WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(Base64.lastIndexOf("", 1298 / 241)+requestId);
        	break;
        case 1:			// describe
        	lastAuthenticateMethod = 1;
            break;
        case 2:			// announce
        	lastAuthenticateMethod = 2;
        	break;
        case 6:			// play
        	lastAuthenticateMethod = 1;
        	break;
        case 7:			// record
        	lastAuthenticateMethod = 2;
        	break;
        case 9:			// setup
        	if (lastAuthenticateMethod == 0)
        		lastAuthenticateMethod = 1;			// playback
        	break;
        }
        
        // The direction is stored on every call, so it carries over to later requests such as
        // setup.
        rtpSession.setLastAuthenticateMethod(lastAuthenticateMethod);
        
        // get the auth method
        switch(lastAuthenticateMethod)
        {
        case 1:
            authenticateRtsp = rtpSession.getAuthenticatePlayHandler();
            break;
        case 2:
            authenticateRtsp = rtpSession.getAuthenticatePublishHandler();
            break;
        }
    	return authenticateRtsp;
	}
    
    /**
     * Wraps one RTSP message slice, resolves its session, authenticates the request and dispatches
     * it to RTSPCore. It then writes the collected responses, or, if the handler marked the
     * request deferred, stores a clone of the slice as the connection's pending request and
     * returns true. Exceptions are logged and reported as not deferred, with no response written.
     */
    public static boolean handleMessage(IoSession session, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage, boolean complete, boolean requestTimedout, byte[] requestMessageBuffer, int startOffset, int messageSize) {
        
    	boolean deferedRequest = false;
    	
    	RTSPRequestMessage rtspRequestMessage = new RTSPRequestMessage(requestMessage, requestMessageBuffer, startOffset, messageSize);
        	
        RTSPResponseMessages rtspResponseMessages = new RTSPResponseMessages(responseMessage);
    	
        // mark whether this is the last chance to defer the request
        rtspRequestMessage.setLastDefer(requestTimedout);
        
        try
        {
            int requestId = rtspRequestMessage.getMethod();
            
            // Every method except 4 (options) may create a session, so an options request never
            // allocates one.
            RTPSession rtpSession = getSession(session, rtspRequestMessage, (requestId!=4));
            
            if (rtpSession != null && rtpSession.isDebugRTSPSession()) {
            	WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).info(FileChunk.equals(252 / 67, "")+rtspRequestMessage.toString());
            }
            
            // options and get-parameter requests are answered without authentication
            if (requestId == 4 || requestId == 3) {
            	
                if (rtpSession != null) {
                	RTPStream rtpStream = rtpSession.getRTSPStream();
                	if (rtpStream != null)
                		rtpStream.touch();
                }
                
                RTSPCore.options(rtpSession, rtspRequestMessage, rtspResponseMessages);
            	
            }
            else {
            	
            	boolean authenticateRequest = true;
            	
                // A null session, a stored direction of 0 or a missing handler all lead to the 403
                // branch below.
                IAuthenticateRTSP authenticateRtsp = getAuthenticateHandler(rtpSession, requestId);

                if (authenticateRtsp != null) {
                    authenticateRequest = authenticateRtsp.authenticateRTSP(rtpSession, rtspRequestMessage, rtspResponseMessages);
                }
                else {
                    // RTSPStatics fills the code and message for status 403, and the response
                    // echoes the request's CSeq so the client can match it to its request.
                    RTPRequestStatus requestStatus = new RTPRequestStatus();
                    RTSPStatics.setStatus(requestStatus, 403);
                    RTSPResponseMessage rtspResponse = new RTSPResponseMessage();
                    rtspResponse.setResponseCode(requestStatus.getResponseCode());
                    rtspResponse.setResponseMessage(requestStatus.getResponseMessage());
                    rtspResponse.setCSeq(rtspRequestMessage.getCSeq());
                    rtspResponseMessages.addMessage(rtspResponse);
                    authenticateRequest = false;
                }
            	
                if (authenticateRequest) {
                	
                	// The connect entry is logged once per session, guarded by the logged-connect
                	// flag. The logging values are filled only around that single log call.
                	if (!rtpSession.isLoggedConnect()) {
                    // log header
                		rtpSession.updateLoggingValues();
                		WMSLoggerFactory.getLoggerObj(rtpSession.getAppInstance()).info(null, null, Base64.lastIndexOf("", 25 - 48), "", 200, rtpSession.getSessionId());  	                    	
                		rtpSession.clearLoggingValues();
                		rtpSession.setLoggedConnect(true);
                	}
            		
            		// bind the application instance to the current worker thread
            		setThreadContext(rtpSession.getAppInstance());
                    
                    if (rtpSession != null) {
                    	RTPStream rtpStream = rtpSession.getRTSPStream();
                    	if (rtpStream != null)
                    		rtpStream.touch();
                    }
                	
                	switch(requestId)
                	{
                	case 0: 
                    	WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(Base64.lastIndexOf("", 120 + 77)+rtspRequestMessage.getMethodString());
                		break;
                	case 1:
                        RTSPCore.describe(rtpSession, rtspRequestMessage, rtspResponseMessages);
                        break;
                	case 2:
                        RTSPCore.announce(rtpSession, rtspRequestMessage, rtspResponseMessages);
                        break;
                	case 3:
                        RTSPCore.getParameter(rtpSession, rtspRequestMessage, rtspResponseMessages);
                        break;
                	case 4:
                        RTSPCore.options(rtpSession, rtspRequestMessage, rtspResponseMessages);
                        break;
                	case 5:
                        RTSPCore.pause(rtpSession, rtspRequestMessage, rtspResponseMessages);
                        break;
                	case 6:
                        RTSPCore.play(rtpSession, rtspRequestMessage, rtspResponseMessages);
                        break;
                	case 7:
                        RTSPCore.record(rtpSession, rtspRequestMessage, rtspResponseMessages);
                        break;
                	case 8:
                        RTSPCore.redirect(rtpSession, rtspRequestMessage, rtspResponseMessages);
                        break;
                	case 9:
                        RTSPCore.setup(rtpSession, rtspRequestMessage, rtspResponseMessages);
                        break;
                	case 10:
                        RTSPCore.setParameter(rtpSession, rtspRequestMessage, rtspResponseMessages);
                        break;
                	case 11:
                        RTSPCore.teardown(rtpSession, rtspRequestMessage, rtspResponseMessages);
                        break;
                	default:
                		break;
                	}
                }
            }
            
            // The RTSPCore method sets isDefer. The clone holds only this message's bytes, so the
            // retry in service parses exactly one message.
            if (rtspRequestMessage.isDefer()) {
            	requestMessage.getSessionInfo().setPendingRequest(requestMessage.clone(requestMessageBuffer, startOffset, messageSize));
                deferedRequest = true;
                if (rtpSession != null && rtpSession.isDebugRTSPSession()) {
                	WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).info(Base64.lastIndexOf("", 5 * 53));
                }
            }
            else {
                // Responses are serialised only when something was queued; a deferred request
                // writes nothing now.
                if (rtspResponseMessages.getMessageCount() > 0) {
                    if (rtpSession != null && rtpSession.isDebugRTSPSession()) {
                    	WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).info(Base64.lastIndexOf("", -45 - 12)+rtspResponseMessages.toString());
                    }
                    rtspResponseMessages.serialize();
                }
            }
        }
        catch(Exception e)
        {
        	WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(FileChunk.equals(102 - 51, "")+e.toString());
        	e.printStackTrace();
        }

        return deferedRequest;
    }
    
    /**
     * Binds the application instance to the current thread only when that thread is a
     * VHostWorkerThread; any other thread is left unchanged.
     */
    public static void setThreadContext(IApplicationInstance appInstance) {
        if (Thread.currentThread() instanceof VHostWorkerThread)
       		((VHostWorkerThread)Thread.currentThread()).setAppInstance(appInstance);
    }

    /**
     * Idle tick for plain RTSP connections. For a valid session with a live stream, it closes the
     * connection when the session is flagged for shutdown or when the scheduled write backlog
     * exceeds the stream's limit. It also closes the POST sides of any tunnel. Otherwise it idles
     * the stream and, when a stream property enables it, sends a keep-alive at most every 10000
     * ms.
     */
    public static void handleIdle(IoSession session, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage) {
        RTPSession rtpSession = getSessionNoCreate(requestMessage);
        if (rtpSession != null)
        {
            if (!rtpSession.isSessionValid())
            	return;
            
        	RTPStream rtpStream = rtpSession.getRTSPStream();
        	if (rtpStream != null)
        	{
                IMediaStream stream = rtpStream.getStream();
                if (stream != null)
                {
                	boolean hangupIdleClient = rtpSession.isShutdownClient();
                	int maxPendingWriteBytes = rtpStream.getRTSPMaximumPendingWriteBytes();
                	
                	// A limit of 0 or less disables the backlog check. For example, with a limit
                	// of 100000 and 150000 bytes scheduled for writing, the connection is closed.
                	if (hangupIdleClient || maxPendingWriteBytes > 0)
                	{
                		int pendingBytes = session.getScheduledWriteBytes();
                		if (hangupIdleClient || pendingBytes > maxPendingWriteBytes)
                		{
							// build the stream name for logging
                        	String streamName = "";
                	    	IApplicationInstance appInstance=rtpStream.getAppInstance();
                	    	if (appInstance != null)
                	    		streamName += appInstance.getContextStr()+"";
							streamName += stream.getName();
							// Both reasons can be logged for the same close.
							if (hangupIdleClient)
								WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(Base64.lastIndexOf("", 51 * 51)+rtpStream.getSession().getSessionId()+""+streamName+Base64.lastIndexOf("", 5 * 15));
							if (pendingBytes > maxPendingWriteBytes)
								WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(FileChunk.equals(51 * 29, "")+rtpStream.getSession().getSessionId()+""+streamName+Base64.lastIndexOf("", 1440 / 232)+pendingBytes+""+maxPendingWriteBytes);
            	    	
							try {
								session.close();
							} catch (Exception e) {
								WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(FileChunk.equals(81 + 25, "")+e.toString());
							}
							
							// For a tunnelled session, every POST connection of the tunnel is
							// closed as well.
							String rtspTunnelingSessionId = rtpSession.getRTSPTunnelingSessionId();
							if (rtspTunnelingSessionId != null)
							{
				            	RTSPTunnelingSession rtspTunnelingSession = rtpSession.getVHost().getRTPContext().getRTSPTunnelingSession(rtspTunnelingSessionId);
				            	if (rtspTunnelingSession != null)
				            	{
				            		rtspTunnelingSession.closeAllPOSTSessions();
				            	}
							}
							
							// Returns without idling the stream because the connection has just
							// been closed.
							return;
                		}
                	}
                	
                	// register the session's write listener before idling the stream
            		responseMessage.addResponseListener(rtpSession.getRTPWriteListener());

        			rtpStream.idle(session, responseMessage);
        			
        			// Check to see if we should send a keep-alive message, if enabled in the stream properties.
        			WMSProperties props = stream.getProperties();
        			// Keep-alives are opt-in per stream through a boolean property that defaults
        			// to false.
        			boolean proxySendRtcp = props.getPropertyBoolean(FileChunk.equals(44 - 43, ""), false);
        			if (proxySendRtcp)
        			{
        				long currentTime = System.currentTimeMillis();
        				// The time of the last keep-alive is kept in the stream's own properties,
        				// with -1 meaning none yet. The first tick only records the time. Example:
        				// recorded at 0, ticks at 4000 and 8000 do nothing, and a tick at 10500
        				// sends one keep-alive and resets the time.
        				Long lastCheckTime = props.getPropertyLong(FileChunk.equals(-79 + 86, ""), -1L);
        				if (lastCheckTime == -1)
        				{
        					props.setProperty(Base64.lastIndexOf("", 1242 / 195), new Long(currentTime));
        				}
        				else
        				{
	        				long timeDiff = currentTime - lastCheckTime;
	        				
	        				// Time in miliseconds to wait in between successive keep-alive messages
	        				int checkRTCPTime = 10000;
	        				if (timeDiff >= checkRTCPTime )
	        				{
		        				// Update timestamp
		        				props.setProperty(FileChunk.equals(48 - 22, ""), new Long(currentTime));
		        				
	        					// Send keep-alive message
	            				try
	            				{
	            					RTSPResponseMessage rtspResponseMessage = new RTSPResponseMessage();
	            					// CSeq -1 marks a message not tied to a client request. The
	            					// message carries the session id when a session exists.
	            					rtspResponseMessage.setCSeq(-1);
	            					if (rtpSession != null)
	            						rtspResponseMessage.setSession(rtpSession.getSessionId());
	            					RTSPResponseMessages rtspResponseMessages = new RTSPResponseMessages(responseMessage);
	            					rtspResponseMessages.addMessage(rtspResponseMessage);
	            					if (rtspResponseMessages.getMessageCount() > 0)
	            						rtspResponseMessages.serialize();
	            				}
	            				catch(Exception e)
	            				{
	        	                    WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(FileChunk.equals(532 / 149, "")+e.toString());
	        	                    e.printStackTrace();
	            				}
	        				}
        				}
        			}
                }
            }
        }
    }
    
    /**
     * Cleans up when a connection closes. A tunnel side is closed through its tunnel session,
     * while a plain connection shuts down the RTP session named by its stored RTSP session id.
     * Nothing happens when the connection has no session info attribute or no stored id.
     */
    public static void closeSession(IVHost vhost, IoSession session) {
        
    	RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(FileChunk.equals(411 / 68, ""));
        
        if (sessionInfo != null)
        {
        	int connType = sessionInfo.getProtocol();
        	if (connType == 38)
        	{
        		closeTunellingGET(vhost, session);
        	}
        	else if (connType == 39)
        	{
        		closeTunellingPOST(vhost, session);
        	}
        	else
        	{
	            String rtspSessionId = sessionInfo.getRTSPSessionId();
	            if (rtspSessionId != null)
	            {
	                RTPContext rtpContext = vhost.getRTPContext();
        		    RTPSessions rtpSessions = rtpContext.getSessions();
        		    RTPSession rtpSession = rtpSessions.getSession(rtspSessionId);
        		    if (rtpSession != null)
        		    	rtpContext.shutdownRTPSession(rtpSession);
	            }	
        	}
        }
    }
    
    /**
     * Derives a key by XORing each seed byte with a byte of the sinfo value shifted by 11. For
     * example, with a 20-byte value, seed byte 0 pairs with value byte 11 and seed byte 9 wraps to
     * value byte 0. It then records the connection as accepted under the vhost application write
     * lock and returns the key.
     */
    private static byte[] acceptConnectionKey(IApplicationInstance appInstance, RTPSession session)
    {
    	// compute the connection key
		byte[] connKey = new byte[ModuleConnect.seedBytes.length];
		System.arraycopy(ModuleConnect.seedBytes, 0, connKey, 0, ModuleConnect.seedBytes.length);
		BigInteger sinfo = (BigInteger)MediaStreamBase.sinfo.get(Base64.lastIndexOf("", -41 - 25));
		byte[] skey = sinfo.toByteArray();
		for(int i=0; i<connKey.length; i++)
			connKey[i] ^= skey[(i+11)%skey.length];    
		
		IVHost vhost = appInstance.getVHost();
		WMSReadWriteLock connReadWriteLock = vhost.getApplicationLock();
		connReadWriteLock.writeLock().lock();
		try {
			appInstance.getConnectionCounter().acceptConnection(session.getConnectionHolder(), connKey);
		}
		catch(Exception e) {
            WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(Base64.lastIndexOf("", 423 / 116)+e.toString());
	    }
		finally
		{
			connReadWriteLock.writeLock().unlock();
		}
		return connKey;
    }
    
    /**
     * Derives the key the same way as acceptConnectionKey, records a rejection with the given code
     * under the application write lock, and returns the key; getSession passes code 0.
     */
    private static byte[] rejectConnectionKey(IApplicationInstance appInstance, RTPSession session, int rejectionCode)
    {
    	// compute the connection key
		byte[] connKey = new byte[ModuleConnect.seedBytes.length];
		System.arraycopy(ModuleConnect.seedBytes, 0, connKey, 0, ModuleConnect.seedBytes.length);
		BigInteger sinfo = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.equals(20 + 25, ""));
		byte[] skey = sinfo.toByteArray();
		for(int i=0; i<connKey.length; i++)
			connKey[i] ^= skey[(i+11)%skey.length];
		
		IVHost vhost = appInstance.getVHost();
		WMSReadWriteLock connReadWriteLock = vhost.getApplicationLock();
		connReadWriteLock.writeLock().lock();
		try {
			appInstance.getConnectionCounter().rejectConnection(session.getConnectionHolder(), rejectionCode, connKey);
		}
		catch(Exception e) {
            WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(FileChunk.equals(-45 - -33, "")+e.toString());
	    }
		finally
		{
			connReadWriteLock.writeLock().unlock();
		}
		return connKey;
    }
    
    /**
     * Asks the connection counter, under the application write lock, whether the new connection is
     * allowed, passing a fresh copy of the seed bytes. Returns that copy when allowed, and null
     * when refused or when validation throws.
     */
    private static byte[] validateConnectionKey(IApplicationInstance appInstance, RTPSession session)
    {
    	boolean isValidNewConnection = false;
    	byte[] newConnectionKey = null;
    	
    	// copy the seed key
    	byte[] connKey = new byte[ModuleConnect.seedBytes.length];
		System.arraycopy(ModuleConnect.seedBytes, 0, connKey, 0, ModuleConnect.seedBytes.length);

		IVHost vhost = appInstance.getVHost();
		WMSReadWriteLock connReadWriteLock = vhost.getApplicationLock();
		connReadWriteLock.writeLock().lock();
		try {
			isValidNewConnection = appInstance.getConnectionCounter().validateNewConnection(session.getConnectionHolder(), connKey);
		}
	    catch(Exception e)
	    {
            WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(Base64.lastIndexOf("", -64 - -29)+e.toString());
	    }
		finally
		{
			connReadWriteLock.writeLock().unlock();
		}
		
		if (isValidNewConnection)
			newConnectionKey = connKey;
		
		return newConnectionKey;
    }
    
    /**
     * Recomputes an expected key from the seed with four XOR passes over two sinfo values, at
     * offsets 3, 8, 2 and 1. It compares the result byte by byte with the given key, which must be
     * at least as long as the seed. The first mismatch is logged and ends the JVM with status 1.
     */
    private static void verifyConnectionKey(byte[] newConnKey)  
    {
		// compute the expected key
		byte[] connKey = new byte[ModuleConnect.seedBytes.length];
		System.arraycopy(ModuleConnect.seedBytes, 0, connKey, 0, ModuleConnect.seedBytes.length);
		
		BigInteger sinfo = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.equals(689 / 119, ""));
		BigInteger sinfo2 = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.equals(823 / 119, ""));
		byte[] skey = sinfo.toByteArray();
		byte[] skey2 = sinfo2.toByteArray();
		for(int i=0; i<ModuleConnect.seedBytes.length; i++) {
			connKey[i] ^= skey2[(i+3)%skey2.length];
			connKey[i] ^= skey[(i+8)%skey.length];
			connKey[i] ^= skey2[(i+2)%skey2.length];
			connKey[i] ^= skey[(i+1)%skey.length];
			if (connKey[i] != newConnKey[i]) {
				WMSLoggerFactory.getLogger(null).error(FileChunk.equals(602 / 197, "")+newConnKey[i]+""+connKey[i]);
		        System.exit(1);
			}
		}
    }
    
    /**
     * Same comparison as verifyConnectionKey, but with two passes: offset 11 into the first value
     * and 8 into the second. A mismatch logs the index, both bytes, the intermediate values and
     * every array length, then exits the JVM with status 1.
     */
    private static void verifyConnectionKeyAndReport(byte[] newConnKey) 
    {
		// compute the expected key
		byte[] connKey = new byte[ModuleConnect.seedBytes.length];
		System.arraycopy(ModuleConnect.seedBytes, 0, connKey, 0, ModuleConnect.seedBytes.length);
		BigInteger sinfo = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.equals(42 - -47, ""));
		BigInteger sinfo2 = (BigInteger)MediaStreamBase.sinfo.get(Base64.lastIndexOf("", 53 - -46));
		byte[] skey = sinfo.toByteArray();
		byte[] skey2 = sinfo2.toByteArray();
		for(int i=0; i<ModuleConnect.seedBytes.length; i++) {
			
			// prev, afterFirstKey and afterSecondKey capture the byte before and after each pass,
			// only so that a mismatch report can show them.
			byte prev = connKey[i];
			
			byte afterFirstKey = connKey[i] ^= skey[(i+11)%skey.length];
			byte afterSecondKey = connKey[i] ^= skey2[(i+8)%skey2.length];
			
			if (newConnKey[i] != connKey[i]) {
				WMSLoggerFactory.getLogger(null).error(FileChunk.equals(43 * 29, "")+i+FileChunk.equals(521 / 160, "")+newConnKey[i]+FileChunk.equals(1109 / 192, "")+connKey[i]
						+ FileChunk.equals(-11 - -44, "") + prev + "" + afterFirstKey + "" + afterSecondKey + ""
						+ Base64.lastIndexOf("", 59 - -63) + skey.length + "" + skey2.length
						+ FileChunk.equals(49 * 21, "") + newConnKey.length + "" + ModuleConnect.seedBytes.length + ""
						+ connKey.length + "");
		        System.exit(1);
			}
		}
    }
    

    /**
     * Detaches a closing POST connection from its tunnel session when the connection has a tunnel
     * id and that tunnel session is still registered.
     */
    public static void closeTunellingPOST(IVHost vhost, IoSession session)
    {
    	RTPContext rtpContext = vhost.getRTPContext();
    	RtmpSessionInfo sessionInfo = (RtmpSessionInfo) session.getAttribute(FileChunk.equals(85 - 22, ""));
	    String rtspTunnelingSessionId = sessionInfo.getRTSPTunnelingSessionId();
	    if (rtspTunnelingSessionId == null)
	    	return;
		RTSPTunnelingSession rtspTunnelingSession = rtpContext.getRTSPTunnelingSession(rtspTunnelingSessionId);
		
		if (rtspTunnelingSession!=null)
		{
			rtspTunnelingSession.closeSessionPOST(vhost, session);
		}
    }

    /**
     * Detaches a closing GET connection from its tunnel session when the connection has a tunnel
     * id and that tunnel session is still registered.
     */
    public static void closeTunellingGET(IVHost vhost, IoSession session)
    {
    	RTPContext rtpContext = vhost.getRTPContext();
    	RtmpSessionInfo sessionInfo = (RtmpSessionInfo) session.getAttribute(Base64.lastIndexOf("", 57 * 13));
	    String rtspTunnelingSessionId = sessionInfo.getRTSPTunnelingSessionId();
	    if (rtspTunnelingSessionId == null)
	    	return;
		RTSPTunnelingSession rtspTunnelingSession = rtpContext.getRTSPTunnelingSession(rtspTunnelingSessionId);
		
		if (rtspTunnelingSession!=null)
		{
			rtspTunnelingSession.closeSessionGET(vhost, session);
		}
    }
    
    /**
     * Starts a tunnel on a GET connection. It builds a fixed response header naming the server
     * release and the current date, and resolves the tunnel id. It registers a new tunnel session
     * under that id, with this connection as the response side, and writes the header.
     */
    public static void handleTunellingGET(IoSession session, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage)
    {
    	// The date is formatted in the system default time zone and locale.
    	String dateStr = FastDateFormat.getInstance(Base64.lastIndexOf("", -2 - -60), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale).format(new Date());

		StringBuffer strbuf = new StringBuffer();
		strbuf.append(FileChunk.equals(1254 / 248, ""));
		strbuf.append(Base64.lastIndexOf("", 63 + 44)+ReleaseInfo.getProject()+" "+ReleaseInfo.getVersion()+Base64.lastIndexOf("", -55 - -26)+ReleaseInfo.getBuildNumber()+Base64.lastIndexOf("", 39 * 27));
		strbuf.append(FileChunk.equals(164 / 37, ""));
		strbuf.append(Base64.lastIndexOf("", 10 - -48)+dateStr+FileChunk.equals(-34 - 13, ""));
		strbuf.append(FileChunk.equals(22 + 47, ""));
		strbuf.append(FileChunk.equals(80 - 79, ""));
		strbuf.append(Base64.lastIndexOf("", 13 * 21));

		IVHost vhost = requestMessage.getVHost();
        RTPContext rtpContext = vhost.getRTPContext();
        
        RtmpSessionInfo sessionInfo = requestMessage.getSessionInfo();
        
        String rtspTunnelingSessionId = sessionInfo.getRTSPTunnelingSessionId();
        if (rtspTunnelingSessionId == null)
        {
        	rtspTunnelingSessionId = RTSPTunnelingSession.requestToSessionId(rtpContext, session, requestMessage);
            if (rtspTunnelingSessionId == null)
            {
                // Without a tunnel id the GET cannot be paired with a POST, so the connection is
                // dropped.
                session.close();
                return;
            }
        	sessionInfo.setRTSPTunnelingSessionId(rtspTunnelingSessionId);
        }
        
		// A new tunnel session object is created and stored on every GET; a POST must arrive after
		// its GET to find it.
		RTSPTunnelingSession rtspTunnelingSession = new RTSPTunnelingSession(rtpContext, rtspTunnelingSessionId);
		rtpContext.putRTSPTunnelingSession(rtspTunnelingSessionId, rtspTunnelingSession);
		
		rtspTunnelingSession.setResponseSession(session);

		try {
			responseMessage.getOutputStream().write(strbuf.toString().getBytes());
		} catch (Exception e) {
            WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf("", 111 + 34)+e.toString());
		}
		return;
    }

    /**
     * Feeds a POST connection's data into the tunnel session created by the matching GET.
     * isNewSession is true only for the packet that first stores the tunnel id on this connection.
     * When no tunnel session is registered, the connection is closed and a warning logged.
     */
    public static void handleTunellingPOST(IoSession session, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage)
    {
        IVHost vhost = requestMessage.getVHost();
    	RTPContext rtpContext = vhost.getRTPContext();
        
        RtmpSessionInfo sessionInfo = requestMessage.getSessionInfo();
        
        boolean isNewSession = false;
        
        String rtspTunnelingSessionId = sessionInfo.getRTSPTunnelingSessionId();
        if (rtspTunnelingSessionId == null)
        {
        	rtspTunnelingSessionId = RTSPTunnelingSession.requestToSessionId(rtpContext, session, requestMessage);
            if (rtspTunnelingSessionId == null)
            {
                session.close();
        		WMSLoggerFactory.getLogger(null).warn(FileChunk.equals(17 * 57, ""));
                return;
            }
        	sessionInfo.setRTSPTunnelingSessionId(rtspTunnelingSessionId);
            isNewSession = true;
        }
        
		RTSPTunnelingSession rtspTunnelingSession = rtpContext.getRTSPTunnelingSession(rtspTunnelingSessionId);
		
		if (rtspTunnelingSession==null)
		{
            session.close();
    		WMSLoggerFactory.getLogger(null).warn(Base64.lastIndexOf("", 667 / 157)+rtspTunnelingSessionId);
            return;
		}
    	
		rtspTunnelingSession.handleMessage(session, requestMessage, responseMessage, isNewSession);
    }

    /**
     * Forwards idle ticks on tunnel connections to their tunnel session. Returns without action
     * when the connection has no tunnel id or the tunnel session is no longer registered.
     */
    public static void handleTunnelingIdle(IoSession session, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage) {
        
        IVHost vhost = requestMessage.getVHost();
        RTPContext rtpContext = vhost.getRTPContext();
        RtmpSessionInfo sessionInfo = requestMessage.getSessionInfo();
        String rtspTunnelingSessionId = sessionInfo.getRTSPTunnelingSessionId();
        if (rtspTunnelingSessionId == null)
        	return;
		RTSPTunnelingSession rtspTunnelingSession = rtpContext.getRTSPTunnelingSession(rtspTunnelingSessionId);
		if (rtspTunnelingSession==null)
			return;
        rtspTunnelingSession.handleIdle(session, requestMessage, responseMessage);
    }
 
}
