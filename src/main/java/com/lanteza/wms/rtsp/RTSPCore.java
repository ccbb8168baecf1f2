/*
 * Serves the RTSP methods for one RTPSession: each public static handler first calls the session's
 * matching on-method callback, checks isSessionValid, works on the session's RTPStream, then
 * builds an RTSPResponseMessage carrying the CSeq and session id and adds it to responseMessages.
 * Streams come from createRtspStream, which builds them from the request URL in mode 1 for
 * DESCRIBE, mode 2 for ANNOUNCE (from the SDP body) and mode 0 for SETUP. A client is expected to
 * send DESCRIBE or ANNOUNCE, then SETUP, then PLAY or RECORD, and finally TEARDOWN. SETUP can also
 * pick up a stream that ANNOUNCE cached on the RTPContext when there was no session. Each handler
 * makes its own RTPRequestStatus, whose code and message go into the reply; in DESCRIBE, ANNOUNCE
 * and SETUP a failed status shuts the session down and marks the connection closed. Every handler
 * catches any Exception, logs a warning with the stack trace and returns.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPStreamPlayResult;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtp.model.RTPUrl;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.util.RTPUtils;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.time.FastDateFormat;

public class RTSPCore
{
	public static final String HEADER_SESSION                = "";
	public static final String HEADER_CONTEXT                = "";
	public static final String HEADER_PUBLIC                 = "";
	public static final String HEADER_TRANSPORT              = "";
	public static final String HEADER_USERAGENT              = "";

    /**
     * Builds the RTPStream for the request URL and attaches it to the session before the stream
     * name is resolved, so the session holds the stream even when resolution fails. A null
     * streamStr gives a fresh stream; otherwise RTPUtils.decodeStreamInfo builds it from that text
     * (ANNOUNCE passes its SDP body). The mode is stored as given, and SETUP later plays a track
     * when getMode() is 1 and records it otherwise. The result is null only if an exception is
     * thrown before the stream exists; a later exception returns the partly filled stream.
     */
    private static RTPStream createRtspStream(RTPRequestStatus requestStatus, RTPSession rtpSession, RTSPRequestMessage requestMessage, RTSPResponseMessages responseMessages, int mode, String streamStr)
    {
    	RTPStream rtpStream = null;

    	try
        {
			RTPUrl uri = RTSPRequestAdapter.getRTPUrl(requestMessage,false);
			// The URL id becomes the stream's context id; SETUP also uses a URL id as the key when
			// it takes a cached stream off the context.
			String contextId = uri.getUrlId();

			RTPContext rtpContext = requestMessage.getVHost().getRTPContext(); 
			if (streamStr == null)
			{
				rtpStream = new RTPStream(rtpContext, contextId);
			}
			else
			{
				rtpStream = RTPUtils.decodeStreamInfo(rtpContext, contextId, streamStr);
        	}

        	// The client's IP address from the WMS session becomes the stream's out host.
        	String inIpAddress = requestMessage.getWMSSessionInfo().getIpAddress();
        	rtpStream.setRTSP(true);
        	rtpStream.setMode(mode);
        	rtpStream.setOutHost(inIpAddress);

			rtpSession.addRTSPStream(rtpStream);
        			
			// A host already decoded from the SDP is kept; the URL host is used only when the
			// stream has none.
			if (rtpStream.getHost() == null)
				rtpStream.setHost(uri.getHost());
			rtpStream.setAppName(uri.getAppName());
			rtpStream.setAppInstanceName(uri.getAppInstanceName());

			String queryStr = uri.getQueryStr();

			String streamName = uri.getStreamName();
			
			String extToParse=Base64.lastIndexOf("", 356 / 84);
			
			IApplicationInstance appInstance = rtpSession.getAppInstance();
			// Play alias resolution can rename the stream or reject it; null means the stream is
			// refused, which sets 404 and invalidates the session, and the callers then shut the
			// session down because the status is no longer good.
			streamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName,rtpSession);
			if (streamName == null)
			{
				RTSPStatics.setStatus(requestStatus, 404);
				rtpSession.setSessionValid(false);
			}
			else
			{
				// The resolved name is split into [0], the bare stream name, and [1], its
				// extension, and these are stored separately from the query string.
				String streamAry[] = ModuleUtils.decodeStreamExtension(streamName,extToParse);
				streamName = streamAry[0];
				String extOut = streamAry[1];
				rtpStream.setStreamName(streamName);
				rtpStream.setStreamNameLogging(streamName);
				rtpStream.setStreamExt(extOut);
				rtpStream.setStreamQueryStr(queryStr);
				// createStream runs last, after the name, extension and query string are set, and
				// gets the same requestStatus that the caller checks afterwards.
				rtpStream.createStream(requestStatus);
	        }
        }
    	catch (Exception e)
        {
        	// The error is only logged; the caller still gets whatever stream was built before the
        	// failure.
        	WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.equals(11 - 54, "") + e.toString());
			e.printStackTrace();
        }
    	
    	return rtpStream;
    }

	/**
	 * Answers DESCRIBE. It reuses the session's stream or creates one in mode 1, runs onDescribe,
	 * and then does one of three things: it queues a redirect reply, it defers the request until a
	 * published stream is ready, or it builds the SDP and queues it as the reply body. A session
	 * invalidated by the hook gets 403, and a stream without an application instance gets 403 and
	 * invalidates the session. A failed status shuts the session down and drops the SDP, but an
	 * error reply is still queued unless the request was deferred or redirected.
	 */
	public static void describe(RTPSession rtpSession, RTSPRequestMessage requestMessage, RTSPResponseMessages responseMessages)
	{
        try
        {
			RTPRequestStatus requestStatus = new RTPRequestStatus();

			String sdp = null;
			boolean needPublishStream = false;
			IApplicationInstance appInstance = null;
			
			// The bandwidth header is read first because both the redirect log line and the normal
			// reply use it.
			String bandwidth = requestMessage.getHeader(FileChunk.equals(98 + 2, ""));
			RTPStream rtpStream = rtpSession.getRTSPStream();
			// A repeated DESCRIBE on the same session keeps the stream made the first time instead
			// of creating another one.
			if (rtpStream == null)
			{
				rtpStream = createRtspStream(requestStatus, rtpSession, requestMessage, responseMessages, 1, null);
			}

			boolean validSession = true;
			boolean redirected = false;
			if (rtpSession != null)
			{
				// The onDescribe hook can invalidate the session or turn it into a redirect
				// session; both cases are checked right after it returns.
				rtpSession.onDescribe(requestMessage, responseMessages);
				validSession = rtpSession.isSessionValid();
				if (!validSession)
					RTSPStatics.setStatus(requestStatus, 403);
				else if (rtpSession.isRedirectSession())
				{
					// Redirect path: the response code comes from the session, the message is set
					// only when the session has one, and the redirect URL header is added only
					// when a URL is set.
					RTSPStatics.setStatus(requestStatus, rtpSession.getRedirectSessionCode());
		            
					RTSPResponseMessage response = new RTSPResponseMessage();
		            response.setResponseCode(requestStatus.getResponseCode());
		            
		            String resp = rtpSession.getRedirectSessionMessage();
		            if (resp != null)
		            	response.setResponseMessage(resp);
		            
		            response.setCSeq(requestMessage.getCSeq());
		            response.setHeader(FileChunk.equals(46 - -46, ""), "");
		            
		            String redirectURL = rtpSession.getRedirectSessionURL();
		            if (redirectURL != null)
		            {
		            	response.setHeader(Base64.lastIndexOf("", 13 * 3), redirectURL);
		            }
		            
		            if (rtpSession != null)
		            {
		                String sessionHeader = rtpSession.getSessionId();
		                response.setSession(sessionHeader);
		            }
		            
		            // The redirect reply is queued here and logged, and redirected keeps the
		            // normal reply below from being built as well.
		            responseMessages.addMessage(response);
		            
		            WMSLoggerFactory.getLogger(RTSPCore.class).info(FileChunk.equals(57 * 27, "") + bandwidth + Base64.lastIndexOf("", 5 * 3) + resp + "" + rtpSession.getRedirectSessionCode() + Base64.lastIndexOf("", 46 - 11) + redirectURL);

		            // the redirect response is already queued, so the stream is not described
		            redirected = true;
		        }
			}
			
			// Describes the stream only on a valid, non-redirected session.
			if (validSession && !redirected)
			{
				List<String> streamNames = new ArrayList<String>();
				streamNames.add(rtpStream.getStreamName());
				rtpStream.lockRepeaterStreams(streamNames);
				
				// A stream whose application instance cannot be found is refused with 403 and
				// invalidates the session, which the status check below turns into a shutdown.
				appInstance = rtpStream.getAppInstance();
				if (appInstance == null)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).warn(FileChunk.equals(2 - 29, "") + rtpStream.getAppName() + Base64.lastIndexOf("", 546 / 156));
					RTSPStatics.setStatus(requestStatus, 403);
					rtpSession.setSessionValid(false);
				}
				else
				{
					if (rtpSession != null)
						rtpSession.setDescribe(true);

					// The SDP is built now if this is the last allowed deferral or the published
					// stream is already ready; otherwise needPublishStream makes the request wait.
					// For example, a first DESCRIBE for a live stream that has not been published
					// yet is deferred with no reply, and once isLastDefer is true it is described
					// anyway, even if that yields a null SDP.
					if (requestMessage.isLastDefer() || rtpStream.isPublishStreamReady())
					{
						sdp = rtpStream.describe(rtpSession, requestStatus);
						if (sdp != null && rtpSession.isDebugRTSPSession())
							WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).info(Base64.lastIndexOf("", -56 - -63) + sdp);
					}
					else
					{
						needPublishStream = true;
					}
				}
            }
            
            // On failure the session is invalidated and shut down, the connection is marked
            // closed, and the SDP is cleared so the error reply has no body.
            if (!requestStatus.isGood())
            {
                rtpSession.setSessionValid(false);
                rtpSession.shutdown(requestStatus);
                responseMessages.setIsDidClose(true);
                sdp = null;
            }
			// A deferred request only gets marked deferred; this call queues no reply at all.
			if (needPublishStream)
			{
	            requestMessage.setDefer(true);
			}
			else if (!redirected)
			{
	            RTSPResponseMessage response = new RTSPResponseMessage();
	            response.setResponseCode(requestStatus.getResponseCode());
	            response.setResponseMessage(requestStatus.getResponseMessage());
	            response.setCSeq(requestMessage.getCSeq());
	            response.setHeader(FileChunk.equals(-36 - 48, ""), "");
	
	            // The same time, formatted with the system default time zone and locale, is
	            // written into two headers.
	            Date d = new Date();
	            FastDateFormat dateFormatter = FastDateFormat.getInstance(Base64.lastIndexOf("", 31 + 95), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
	            String dateStr = dateFormatter.format(d);
	            
	            response.setHeader(Base64.lastIndexOf("", -7 - 39), dateStr);
	            response.setHeader(FileChunk.equals(46 + 92, ""), dateStr);
	            response.setHeader(FileChunk.equals(8 + 77, ""), "");
	
	            // The bandwidth value is echoed only when the request header is present and
	            // contains the looked-up marker; otherwise bandwidthStr stays null and no header
	            // is added.
	            if (bandwidth != null)
	            {
	            	String bandwidthStr = null;
	            	int bandwidthVal = bandwidth.indexOf(Base64.lastIndexOf("", 59 - -35));
	            	if(bandwidthVal >= 0)
	            	{
		            	bandwidthStr = bandwidth.trim();
		            	bandwidthVal = bandwidthStr.indexOf("");
		            	if (bandwidthVal >= 0)
		            		bandwidthStr = bandwidthStr.substring(0, bandwidthVal);
		            	if (!bandwidthStr.endsWith(""))
		            		bandwidthStr += "";
	            	}

		            if (bandwidthStr != null)
		            	response.setHeader(Base64.lastIndexOf("", 47 - 34), bandwidthStr);
	            }
	
	            if (rtpSession != null)
	            {
	                String sessionHeader = rtpSession.getSessionId();
	                response.setSession(sessionHeader);
	            }
	
		        if (sdp != null)
		        {
		            // The SDP bytes use the platform default charset; a write failure is only
		            // logged, and the reply is still queued without a body.
		            try
		            {
		                OutputStream bodyWriter = response.getOutputStream();
		                bodyWriter.write(sdp.getBytes());
		            }
		            catch (Exception e)
		            {
		                WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.equals(1 - 35, "") + e.toString());
		            }
		        }

		        responseMessages.addMessage(response);

		        // The access log entry is written only while the session is still valid, with its
		        // logging values set just before and cleared right after.
		        if (rtpSession.isSessionValid())
            	{
            		rtpSession.updateLoggingValues();
            		WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, FileChunk.equals(73 - 15, ""), "", 200, rtpSession.getSessionId());
            		rtpSession.clearLoggingValues();
            	}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.lastIndexOf("", 726 / 175) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Answers ANNOUNCE, where the client publishes a stream described by the SDP body.
	 * createRtspStream turns that body into a mode-2 stream. The stream is attached to the
	 * session, or cached on the RTP context when there is no session, so that SETUP can take it
	 * later. The session is then marked announced and rtpStream.announce runs. A failed status
	 * shuts the session down. The reply, with code, message, CSeq and session id, is queued unless
	 * an exception is thrown first.
	 */
	public static void announce(RTPSession rtpSession, RTSPRequestMessage requestMessage, RTSPResponseMessages responseMessages)
	{
        try
        {
			IApplicationInstance appInstance = null;
			
			RTPRequestStatus requestStatus = new RTPRequestStatus();
			boolean validSession = true;
			
			if (rtpSession != null)
			{
				rtpSession.onAnnounce(requestMessage, responseMessages);
				validSession = rtpSession.isSessionValid();
				if (!validSession)
					RTSPStatics.setStatus(requestStatus, 403);
			}

			if (validSession)
			{
		        RTPContext rtpContext = requestMessage.getVHost().getRTPContext();
				
		        // The body may be null, in which case createRtspStream builds an empty stream
		        // rather than decoding one.
		        String sdp = requestMessage.getBodyAsString();
		        if (sdp != null && rtpSession.isDebugRTSPSession())
	                WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).info(Base64.lastIndexOf("", 31 * 11) + sdp);

		        RTPStream rtpStream = RTSPCore.createRtspStream(requestStatus, rtpSession, requestMessage, responseMessages, 2, sdp);

			    // Without a session the stream is kept in the context cache under its id for a
			    // later SETUP to claim with uncacheRTPStream.
			    if (rtpSession == null)
			    {
			    	rtpContext.cacheRTPStream(rtpStream);
			    }
			    else
			    {
			    	rtpSession.addRTSPStream(rtpStream);
			    }
			    
				// As in DESCRIBE, a missing application instance gives 403 and invalidates the
				// session, and the status check below then shuts it down.
				appInstance = rtpStream.getAppInstance();
				if (appInstance == null)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).warn(Base64.lastIndexOf("", 59 - -19) + rtpStream.getAppName() + Base64.lastIndexOf("", 92 + 15));
					RTSPStatics.setStatus(requestStatus, 403);
					rtpSession.setSessionValid(false);
				}
				else
				{
					if (rtpSession != null)
						rtpSession.setAnnounce(true);
					rtpStream.announce(requestStatus);
					// The access log entry is written only if announce left the session valid.
					if (rtpSession.isSessionValid())
	            	{
	            		rtpSession.updateLoggingValues();
	            		WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, Base64.lastIndexOf("", 40 + 2), "", 200, rtpSession.getSessionId());
	            		rtpSession.clearLoggingValues();
	            	}
				}
			}
			
            if (!requestStatus.isGood())
            {
                rtpSession.setSessionValid(false);
                rtpSession.shutdown(requestStatus);
                responseMessages.setIsDidClose(true);
            }

            RTSPResponseMessage response = new RTSPResponseMessage();
            response.setResponseCode(requestStatus.getResponseCode());
            response.setResponseMessage(requestStatus.getResponseMessage());
            response.setCSeq(requestMessage.getCSeq());
            response.setHeader(FileChunk.equals(-10 - -37, ""), "");

            if (rtpSession != null)
            {
                String sessionHeader = rtpSession.getSessionId();
                response.setSession(sessionHeader);
            }
            
            responseMessages.addMessage(response);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.equals(1244 / 202, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Answers GET_PARAMETER with a reply that has CSeq, one fixed header and the session id, and
	 * no body. If onGetParameter invalidated the session, the method returns without queuing any
	 * reply, and the 403 set on the local status is never sent. No response code is set here, so
	 * the reply keeps whatever code RTSPResponseMessage starts with.
	 */
	public static void getParameter(RTPSession rtpSession, RTSPRequestMessage requestMessage, RTSPResponseMessages responseMessages)
	{
        try
        {
			RTPRequestStatus requestStatus = new RTPRequestStatus();

			if (rtpSession != null)
			{
				rtpSession.onGetParameter(requestMessage, responseMessages);
				boolean validSession = rtpSession.isSessionValid();
				if (!validSession)
				{
					RTSPStatics.setStatus(requestStatus, 403);
					return;
				}
			}

			RTSPResponseMessage response = new RTSPResponseMessage();
            response.setCSeq(requestMessage.getCSeq());
            response.setHeader(FileChunk.equals(37 * 35, ""), "");
            if (rtpSession != null)
            {
                String sessionHeader = rtpSession.getSessionId();
                response.setSession(sessionHeader);
            }
            responseMessages.addMessage(response);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.lastIndexOf("", 124 + 3) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Answers SET_PARAMETER in the same way as getParameter: the onSetParameter hook runs, an
	 * invalid session gets no reply, and otherwise a body-less reply with CSeq, one fixed header
	 * and the session id is queued.
	 */
	public static void setParameter(RTPSession rtpSession, RTSPRequestMessage requestMessage, RTSPResponseMessages responseMessages)
	{
        try
        {
			RTPRequestStatus requestStatus = new RTPRequestStatus();

			if (rtpSession != null)
			{
				rtpSession.onSetParameter(requestMessage, responseMessages);
				boolean validSession = rtpSession.isSessionValid();
				if (!validSession)
				{
					RTSPStatics.setStatus(requestStatus, 403);
					return;
				}
			}

			RTSPResponseMessage response = new RTSPResponseMessage();
            response.setCSeq(requestMessage.getCSeq());
            response.setHeader(FileChunk.equals(57 * 61, ""), "");
            if (rtpSession != null)
            {
                String sessionHeader = rtpSession.getSessionId();
                response.setSession(sessionHeader);
            }
            responseMessages.addMessage(response);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.lastIndexOf("", 21 - -4) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Answers OPTIONS: after the onOptions hook, it queues a body-less reply with CSeq, the
	 * session id when there is a session, and three fixed headers. An invalid session returns
	 * early and gets no reply.
	 */
	public static void options(RTPSession rtpSession, RTSPRequestMessage requestMessage, RTSPResponseMessages responseMessages)
	{
        try
        {
			RTPRequestStatus requestStatus = new RTPRequestStatus();

			if (rtpSession != null)
			{
				rtpSession.onOptions(requestMessage, responseMessages);
				boolean validSession = rtpSession.isSessionValid();
				if (!validSession)
				{
					RTSPStatics.setStatus(requestStatus, 403);
					return;
				}
			}

			RTSPResponseMessage response = new RTSPResponseMessage();
            response.setCSeq(requestMessage.getCSeq());
            response.setHeader(FileChunk.equals(246 / 48, ""), "");
            if (rtpSession != null)
            {
                String sessionHeader = rtpSession.getSessionId();
                response.setSession(sessionHeader);
            }
            response.setHeader(FileChunk.equals(42 + 74, ""), "");
            response.setHeader(Base64.lastIndexOf("", 42 + 80), "");
            responseMessages.addMessage(response);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.lastIndexOf("", 25 * 39) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Answers PAUSE. After onPause, it pauses the session's stream with the shared status, or only
	 * logs the request's session header when the session has no stream. The reply carries the
	 * status code, message, CSeq and session id, and the access log entry is written while the
	 * session stays valid.
	 */
	public static void pause(RTPSession rtpSession, RTSPRequestMessage requestMessage, RTSPResponseMessages responseMessages)
	{
        try
        {
        	requestMessage.getTrackId();
			
			RTPRequestStatus requestStatus = new RTPRequestStatus();
			IApplicationInstance appInstance = null;
			
			boolean validSession = true;
			if (rtpSession != null)
			{
				rtpSession.onPause(requestMessage,responseMessages);
				validSession = rtpSession.isSessionValid();
				if (!validSession)
					RTSPStatics.setStatus(requestStatus, 403);
			}

			if (validSession)
			{
				// A missing stream does not fail the request: the status stays as it was, so the
				// client still gets a normal reply.
				RTPStream rtpStream = rtpSession.getRTSPStream();
				if (rtpStream == null)
				{
	                String sessionHeader = requestMessage.getHeader(FileChunk.equals(81 + 22, ""));
	                WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.lastIndexOf("", -37 - 33) + sessionHeader);
				}
				else
				{
					appInstance = rtpStream.getAppInstance();
					rtpStream.pause(requestStatus);
				}
			}

			RTSPResponseMessage response = new RTSPResponseMessage();
            response.setResponseCode(requestStatus.getResponseCode());
            response.setResponseMessage(requestStatus.getResponseMessage());
            response.setCSeq(requestMessage.getCSeq());
            response.setHeader(Base64.lastIndexOf("", 47 + 68), "");
            response.setSession(rtpSession.getSessionId());
            responseMessages.addMessage(response);

            if (rtpSession.isSessionValid())
        	{
        		rtpSession.updateLoggingValues();
        		WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, Base64.lastIndexOf("", 1714 / 247), "", 200, rtpSession.getSessionId());
        		rtpSession.clearLoggingValues();
        	}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.lastIndexOf("", -54 - -36) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Answers PLAY. It decodes the optional range header into start and end values and lets
	 * rtpStream.play choose the range that is actually played. It then attaches the stream to the
	 * client's WMS session and replies with that range and, when available, the RTP info. A
	 * session that onPlay invalidated gets 403 and nothing is played.
	 */
	public static void play(RTPSession rtpSession, RTSPRequestMessage requestMessage, RTSPResponseMessages responseMessages)
	{
        try
        {
        	requestMessage.getTrackId();
			
			RTPRequestStatus requestStatus = new RTPRequestStatus();
			RTPStream rtpStream = null;
			IApplicationInstance appInstance = null;
			RTPStreamPlayResult result = null;

			// A value of -1 means the range was not given, and the range header in the reply is
			// built only from non-negative values.
			double playStart = -1.0;
			double playEnd = -1.0;
			
			boolean validSession = true;
			if (rtpSession != null)
			{
				rtpSession.onPlay(requestMessage, responseMessages);
				validSession = rtpSession.isSessionValid();
				if (!validSession)
					RTSPStatics.setStatus(requestStatus, 403);
			}

			if (validSession)
			{
				rtpStream = rtpSession.getRTSPStream();
				if (rtpStream == null)
				{
	                String sessionHeader = requestMessage.getHeader(FileChunk.equals(876 / 172, ""));
	                WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.equals(-41 - 26, "") + sessionHeader);
				}
				else
				{
					String rangeHeader = requestMessage.getHeader(Base64.lastIndexOf("", 58 + 88));
					if (rangeHeader != null)
					{
		            	double[] tVal = RTPUtils.decodeRangeHeader(rangeHeader);
		            	
		            	playStart = tVal[0];
		            	playEnd = tVal[1];
		    			// A negative end from the decoded range is replaced by the stream
		    			// duration. For example, a decoded start of 12.5 and end of -1 on a stream
		    			// of duration 60 asks play for the range 12.5 to 60.
		    			if (playEnd < 0)
		    				playEnd = rtpStream.getDuration();
					}
	            	result = rtpStream.play(requestStatus, playStart, playEnd);
	            	// The values returned by play replace the requested ones, so the reply reports
	            	// the range the stream chose rather than the one the client asked for.
	            	playStart = result.getRangeStart();
	            	playEnd = result.getRangeStop();
		                
	                // The stream is attached to the client's WMS session only after play has been
	                // called; teardown detaches it again.
	                rtpStream.attachToWMSSession(requestMessage.getWMSSessionInfo());

					appInstance = rtpStream.getAppInstance();
				}
			}

			RTSPResponseMessage response = new RTSPResponseMessage();
            response.setResponseCode(requestStatus.getResponseCode());
            response.setResponseMessage(requestStatus.getResponseMessage());
            response.setCSeq(requestMessage.getCSeq());
            response.setHeader(FileChunk.equals(-4 - 16, ""), "");
            response.setSession(rtpSession.getSessionId());
            
            if (rtpStream != null)
            {
            	// A live stream gets a fixed range header. A stored stream reports both start and
            	// end when both are non-negative, only the start when just the start is, and no
            	// range header otherwise.
            	if (rtpStream.isLive())
            	{
            		response.setHeader(Base64.lastIndexOf("", 2 + 97),"");
            	}
            	else
            	{
					if (playStart >= 0 && playEnd >= 0)
					{
						response.setHeader(Base64.lastIndexOf("", 177 / 42), FileChunk.equals(9 + 114, "") + playStart + "" + playEnd);
	                }
					else if (playStart >= 0)
					{
						response.setHeader(FileChunk.equals(22 - -56, ""), Base64.lastIndexOf("", 96 + 96) + playStart + "");
	                }
            	}
            }
            
            // RTP info is added only when play returned a result that carries it; it stays null
            // when there was no stream.
            if (result != null && result.getRTPInfo() != null)
            {
            	response.setHeader(FileChunk.equals(31 * 53, ""), result.getRTPInfo());
            }
            
            responseMessages.addMessage(response);
            
            if (rtpSession.isSessionValid())
        	{
        		rtpSession.updateLoggingValues();
        		WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, FileChunk.equals(786 / 140, ""), "", 200, rtpSession.getSessionId());
        		rtpSession.clearLoggingValues();
        	}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.lastIndexOf("", 61 - 46) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Answers RECORD with the same steps as play, except that rtpStream.record receives the range:
	 * the range header is decoded, a negative end becomes the stream duration, the stream is
	 * attached to the WMS session, and the reply reports the range, the RTP info and the access
	 * log entry on a valid session.
	 */
	public static void record(RTPSession rtpSession, RTSPRequestMessage requestMessage, RTSPResponseMessages responseMessages)
	{
        try
        {
        	requestMessage.getTrackId();
			
			RTPRequestStatus requestStatus = new RTPRequestStatus();
			RTPStream rtpStream = null;
			IApplicationInstance appInstance = null;
			RTPStreamPlayResult result = null;

			double playStart = -1.0;
			double playEnd = -1.0;
			
			boolean validSession = true;
			if (rtpSession != null)
			{
				rtpSession.onRecord(requestMessage,responseMessages);
				validSession = rtpSession.isSessionValid();
				if (!validSession)
					RTSPStatics.setStatus(requestStatus, 403);
			}

			if (validSession)
			{
				rtpStream = rtpSession.getRTSPStream();
				if (rtpStream == null)
				{
	                String sessionHeader = requestMessage.getHeader(FileChunk.equals(15 + 60, ""));
	                WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.equals(754 / 213, "") + sessionHeader);
				}
				else
				{
					String rangeHeader = requestMessage.getHeader(Base64.lastIndexOf("", 133 / 38));
					if (rangeHeader != null)
					{
		            	double[] tVal = RTPUtils.decodeRangeHeader(rangeHeader);
		            	
		            	playStart = tVal[0];
		            	playEnd = tVal[1];
		    			if (playEnd < 0)
		    				playEnd = rtpStream.getDuration();
					}
	            	result = rtpStream.record(requestStatus, playStart, playEnd);
	            	playStart = result.getRangeStart();
	            	playEnd = result.getRangeStop();
		                
	                rtpStream.attachToWMSSession(requestMessage.getWMSSessionInfo());

				    appInstance = rtpStream.getAppInstance();
				}
			}


			RTSPResponseMessage response = new RTSPResponseMessage();
            response.setResponseCode(requestStatus.getResponseCode());
            response.setResponseMessage(requestStatus.getResponseMessage());
            response.setCSeq(requestMessage.getCSeq());
            response.setHeader(Base64.lastIndexOf("", 750 / 111), "");
            response.setSession(rtpSession.getSessionId());
            
            if (rtpStream != null)
            {
                if (rtpStream.isLive())
                {
                	response.setHeader(Base64.lastIndexOf("", 29 - 27),"");
                }
                else
                {
					if (playStart >= 0 && playEnd >= 0)
					{
						response.setHeader(FileChunk.equals(346 / 80, ""),Base64.lastIndexOf("", 61 * 51) + playStart + "" + playEnd);
					}
					else if (playStart >= 0)
					{
						response.setHeader(Base64.lastIndexOf("", 35 * 15),FileChunk.equals(19 * 45, "") + playStart + "");
					}
                }
            }
        
			if (result != null && result.getRTPInfo() != null)
			{
				response.setHeader(Base64.lastIndexOf("", 50 + 50), result.getRTPInfo());
			}
            
            responseMessages.addMessage(response);
            
            if (rtpSession.isSessionValid())
        	{
        		rtpSession.updateLoggingValues();
        		WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, Base64.lastIndexOf("", 892 / 192), "", 200, rtpSession.getSessionId());
        		rtpSession.clearLoggingValues();
        	}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.lastIndexOf("", 15 * 25) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Answers a REDIRECT request: after onRedirect, a valid session gets a body-less reply with
	 * CSeq, one fixed header and the session id, and an invalid session returns without any reply.
	 */
	public static void redirect(RTPSession rtpSession, RTSPRequestMessage requestMessage, RTSPResponseMessages responseMessages)
	{
        try
        {
			RTPRequestStatus requestStatus = new RTPRequestStatus();

			if (rtpSession != null)
			{
				rtpSession.onRedirect(requestMessage, responseMessages);
				boolean validSession = rtpSession.isSessionValid();
				if (!validSession)
				{
					RTSPStatics.setStatus(requestStatus, 403);
					return;
				}
			}

			RTSPResponseMessage response = new RTSPResponseMessage();
            response.setCSeq(requestMessage.getCSeq());
            response.setHeader(FileChunk.equals(317 / 95, ""), "");
            if (rtpSession != null)
            {
                String sessionId = rtpSession.getSessionId();
                response.setSession(sessionId);
            }
            responseMessages.addMessage(response);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.lastIndexOf("", 27 + 93) + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Answers SETUP for one track. It finds the stream, picks the track the request names, sets up
	 * that track's transport from the client's transport header, and starts play or record on the
	 * track according to the stream mode. A missing transport header, stream or track is only
	 * logged. A failed status shuts the session down. The reply includes the negotiated transport
	 * and two date headers only when the status is good.
	 */
	public static void setup(RTPSession rtpSession, RTSPRequestMessage requestMessage, RTSPResponseMessages responseMessages)
	{
        try
        {
			RTPRequestStatus requestStatus = new RTPRequestStatus();
			String transport = null;

			boolean validSession = true;
			if (rtpSession != null)
			{
				rtpSession.onSetup(requestMessage, responseMessages);
				validSession = rtpSession.isSessionValid();
				if (!validSession)
				{
					RTSPStatics.setStatus(requestStatus, 403);
				}
			}
			
			if (validSession)
			{
				RTPStream rtpStream = rtpSession.getRTSPStream();
	
		        transport = requestMessage.getHeader(Base64.lastIndexOf("", 47 * 23));

		        if (transport == null)
		        {
                    WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.lastIndexOf("", 45 * 59));
                }
            	else
            	{
            		String name = requestMessage.getHeader(FileChunk.equals(9 * 49, ""));
		            // The stream is looked up in three steps: first the session's own stream, then
		            // one cached by an ANNOUNCE that had no session, taken off the cache by URL
		            // id, and finally a new mode-0 stream. Whatever is found is attached to the
		            // session.
		            if (rtpStream == null)
		            {
		            	String urlId = RTSPRequestAdapter.getRTPUrl(requestMessage,true).getUrlId();
		            	RTPContext rtpContext = requestMessage.getVHost().getRTPContext(); 
		            	rtpStream = rtpContext.uncacheRTPStream(urlId);
		            	if (rtpStream == null)
		            		rtpStream = createRtspStream(requestStatus, rtpSession, requestMessage, responseMessages, 0, null);
		            	if (rtpStream != null)
		            		rtpSession.addRTSPStream(rtpStream);
		            }
		            
		            if (rtpStream == null)
		            {
		            	String contextVal = requestMessage.getHeader(Base64.lastIndexOf("", 47 * 43));
	                    WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.lastIndexOf("", 9 * 49) + contextVal);
		            }
		            else
		            {
            			String[] tempProtocolAry = rtpStream.transportFindBestMatch(transport).split(Base64.lastIndexOf("", 55 * 5));
            			String tempProtocol = tempProtocolAry.length > 0 ? tempProtocolAry[0] : null;
	
		            	String streamTrackIdStr = null;
						RTPTrack rtpTrack = null;
						// A track id is read from the URL only after ANNOUNCE or DESCRIBE; a SETUP
						// with neither leaves it null and falls into the MPEG-TS case below.
						if (rtpSession.isAnnounceOrDescribe())
		            	{
		            		streamTrackIdStr = requestMessage.getTrackId();
		            	}
		            	else
		            	{
		            		streamTrackIdStr = null;
		            	}
	
						boolean autoStart = false;
						// With no track id, the whole stream is switched to MPEG-TS output and
						// served as its single stream track, and autoStart makes this SETUP start
						// playback itself, with no PLAY needed.
						if (streamTrackIdStr == null)
						{
							rtpStream.setMPEGTSOut(true);
		            		rtpStream.switchSetupToMPEGTS();
							autoStart = true;
							rtpTrack = rtpStream.getStreamTrack();
		            	}
		            	else if (streamTrackIdStr.equals(rtpStream.getStreamName()))
		            	{
		            		rtpTrack = rtpStream.getStreamTrack();

							if (rtpTrack == null && !rtpStream.isMPEGTSOut())
							{
								rtpStream.setMPEGTSOut(true);
		            			rtpStream.switchSetupToMPEGTS();
								rtpTrack = rtpStream.getStreamTrack();
							}
		            	}
						else
						{
		            		// Other ids are looked up with getTrack, and sloppyGetTrack is used
		            		// only when the exact lookup finds nothing.
		            		rtpTrack = rtpStream.getTrack(streamTrackIdStr);
		            		if (rtpTrack == null)
		            			rtpTrack = rtpStream.sloppyGetTrack(streamTrackIdStr);
						}
    	      			// As a last resort, a fixed default track id is tried before the setup is
    	      			// given up with a warning.
    	      			if (rtpTrack == null)
    	      				rtpTrack = rtpStream.getTrack(FileChunk.equals(471 / 131, ""));
						
    	      			if (rtpTrack == null)
		            	{
		            		WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.equals(31 * 39, "") + streamTrackIdStr);
		            	}
		            	else
		            	{
		            		// createStream runs only for a stream that does not yet exist, for
		            		// example one that was taken off the ANNOUNCE cache.
		            		if (!rtpStream.streamExists())
		            			rtpStream.createStream(requestStatus);
		            		// Ports are cleared before setup, and the track records the request's
		            		// URL before it parses the transport header.
		            		rtpTrack.clearPorts();
    	            		rtpTrack.setRTSPSetupURL(name);
		            		rtpTrack.setup(requestStatus, transport);
		                	// The transport string sent back is the track's version only when
		                	// setup succeeded; on failure the client's header is kept, but it is
		                	// never sent because of the status check below.
		                	if (requestStatus.isGood())
		                		transport = rtpTrack.getTransportStr(transport);
		                	// Mode 1 (streams created by DESCRIBE) plays the track; modes 0 and 2
		                	// record it.
		                	if (rtpStream.getMode() == 1)
		                		rtpTrack.play(requestStatus, false);
		                	else
		                		rtpTrack.record(requestStatus, false);
	
		            		// In the auto-started MPEG-TS case the whole stream is played and
		            		// attached to the WMS session here, which PLAY would otherwise do.
		            		if (autoStart)
		            		{
			                	rtpStream.play(requestStatus);
				                rtpStream.attachToWMSSession(requestMessage.getWMSSessionInfo());
				            }
		                }
		            }
            	}   
			}
		    // A failed setup invalidates and shuts down the session and marks the connection
		    // closed before the error reply is built.
		    if (!requestStatus.isGood())
		    {
		    	rtpSession.setSessionValid(false);
	    		rtpSession.shutdown(requestStatus);
	    		responseMessages.setIsDidClose(true);
		    }
	        
	        RTSPResponseMessage response = new RTSPResponseMessage();
            response.setResponseCode(requestStatus.getResponseCode());
            response.setResponseMessage(requestStatus.getResponseMessage());
            response.setCSeq(requestMessage.getCSeq());
            response.setHeader(FileChunk.equals(126 - 90, ""), "");
            response.setSession(rtpSession.getSessionId());

	        // The transport and date headers are added only on success, with one timestamp
	        // formatted in the system default zone and locale and written into two headers.
	        if (requestStatus.isGood())
	        {
	            Date d = new Date();
	            response.setHeader(Base64.lastIndexOf("", 17 * 39), transport);
	            FastDateFormat dateFormatter = FastDateFormat.getInstance(FileChunk.equals(181 / 35, ""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
	            String dateStr = dateFormatter.format(d);
	            response.setHeader(Base64.lastIndexOf("", 63 * 9), dateStr);
	            response.setHeader(FileChunk.equals(790 / 159, ""), dateStr);
	        }
            
            responseMessages.addMessage(response);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.lastIndexOf("", -32 - 8) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Answers TEARDOWN. It runs onTeardown, detaches the session's stream from the client's WMS
	 * session, shuts the session down, marks the connection to close and queues a reply with the
	 * shutdown status, CSeq and session id. The close flag is set even when the session has no
	 * stream.
	 */
	public static void teardown(RTPSession rtpSession, RTSPRequestMessage requestMessage, RTSPResponseMessages responseMessages)
	{
        try
        {
			RTPRequestStatus requestStatus = new RTPRequestStatus();
			if (rtpSession != null)
			{
				rtpSession.onTeardown(requestMessage, responseMessages);
			}
				
			RTPStream rtpStream = rtpSession.getRTSPStream();
			if (rtpStream != null)
			{
				rtpStream.detachFromWMSSession(requestMessage.getWMSSessionInfo());
			}
				
			if (rtpSession != null)
			{
				rtpSession.shutdown(requestStatus);
			}
			
			responseMessages.setIsDidClose(true);
			
			RTSPResponseMessage response = new RTSPResponseMessage();
			response.setResponseCode(requestStatus.getResponseCode());
			response.setResponseMessage(requestStatus.getResponseMessage());
			response.setCSeq(requestMessage.getCSeq());
			response.setHeader(FileChunk.equals(-41 - 49, ""), "");
			if (rtpSession != null)
			{
				response.setSession(rtpSession.getSessionId());
			}
			
			responseMessages.addMessage(response);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.equals(8 - -49, "") + e.toString());
			e.printStackTrace();
		}
	}
}
