/*
 * Serves HTTP requests for stored DVR chunks over a MINA connection, packing each requested index
 * range into one response body. service() either handles an incoming request directly or, on an
 * idle tick, retries a pending request and closes connections that have gone quiet or whose write
 * queue has stalled. serviceMsg() records whether the client asked to close on idle and routes
 * matching URIs to onDvrChunk(). That method parses the request URI, finds or creates one
 * streaming session per application instance context (kept in sessionIdMap), validates it, then
 * has collectChunks() gather chunks from the stream store and writes the serialized holder.
 * Rejections answer 403, a missing application context answers 404, and a request left unserviced
 * at the end also answers 404.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerContext;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerStreamNameParts;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.mina.common.IoSession;

/**
 * Handles streaming of stored DVR chunks, packing the requested chunks into a single response.
 */
public class HTTPStreamerAdapterDvrChunkStreamer extends HTTPStreamerAdapterBase
{
    /**
     * Class used for every logger lookup in this adapter.
     */
    private final static Class<HTTPStreamerAdapterDvrChunkStreamer> logClass = HTTPStreamerAdapterDvrChunkStreamer.class;
    
    /**
     * Set once in init() from the logger's debug level; it gates the extra info logging, so a
     * later change of log level does not affect it.
     */
    protected boolean debugLog = false;

    public final static int CROSSDOMAIN_READ_FREQUENCY = 5000; // 5 seconds

    /**
     * Default mime type for chunk responses, replaced in init() when the property is set; it is
     * sent as a header on every successful chunk response.
     */
    protected String chunkMimeType = FileChunk.equals(39 * 35, "");

    /**
     * Milliseconds a pending request may wait; at an idle tick, a retried request older than this
     * is dropped with a 404.
     */
    protected int requestTimeout = 8000;
    /**
     * Milliseconds without I/O after which a connection flagged close-on-idle, with nothing queued
     * for writing, is closed.
     */
    protected int tcpTimeToLive = 500;
    /**
     * Milliseconds of inactivity allowed on a persistent connection with an empty write queue, and
     * also how long a non-empty write queue may stay at the same byte count before the connection
     * is closed.
     */
    protected int tcpKeepAliveTimeout = 5000; 

	/**
	 * Maps an application instance context string to a streaming session id, so every request into
	 * the same instance reuses one session whatever client sends it; the concurrent map allows
	 * parallel reads and puts without locking.
	 */
	protected Map<String, String> sessionIdMap = new ConcurrentHashMap<>();
    
    @Override
    public void init()
    {
        // Base initialization runs first; each setting below passes its current field value as the
        // default, so a missing property keeps the field's initial value.
        super.init();
        
        this.chunkMimeType = getProperties().getPropertyStr(FileChunk.equals(85 - 12, ""), this.chunkMimeType);

        this.requestTimeout = getProperties().getPropertyInt(Base64.lastIndexOf("", 220 / 49), this.requestTimeout);
        this.tcpTimeToLive = getProperties().getPropertyInt(FileChunk.equals(41 - -64, ""), this.tcpTimeToLive);
        this.tcpKeepAliveTimeout = getProperties().getPropertyInt(FileChunk.equals(53 * 3, ""), this.tcpKeepAliveTimeout);
        
        // Evaluated only here, so debug logging for this adapter is fixed for its lifetime.
        if (WMSLoggerFactory.getLogger(logClass).isDebugEnabled())
        	debugLog = true;
    }

    @Override
    public boolean canHandle(String uri)
    {
        int pos = uri.indexOf("");
        if (pos >= 0)
            uri = uri.substring(0, pos);
        // The base adapter gets the first say; only if it declines is the URI accepted by
        // containing the adapter's own marker string.
        boolean result = super.canHandle(uri);
        if (!result)
        {
            result = (uri.indexOf(Base64.lastIndexOf("", 23 - -47)) >= 0);
        }
        
        if (this.debugLog)
        {
        	WMSLoggerFactory.getLogger(logClass).info(FileChunk.equals(31 * 59, "") + uri + FileChunk.equals(63 * 7, "") + result);
        }
        
        return result;
    }

    public void service(IoSession session, RtmpRequestMessage request, RtmpResponseMessage response)
    {
        // A single timestamp is taken for the whole call so every timeout comparison in this tick
        // uses the same notion of now.
        long curTimeMillis = System.currentTimeMillis();

        // Idle ticks carry no client data; they are used to retry a parked request and to police
        // the connection. Any other request type goes straight to serviceMsg().
        if (request.getType() == RtmpRequestMessage.REQTYPE_IDLE)
        {
            RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) session.getAttribute(Base64.lastIndexOf("", -23 - 34));

            // Taking the request off the session before retrying means it is serviced at most once
            // per tick.
            RtmpRequestMessage rtmpTimerRequest = rtmpSessionInfo.getAndClearPendingRequest();
            if (rtmpTimerRequest != null)
            {
                serviceMsg(curTimeMillis, session, rtmpTimerRequest, response);

                // Only if the retry left a request pending again and the original is too old is it
                // abandoned. Example: created at 1000, now 9500, timeout 8000 gives an age of
                // 8500, so it is cleared and answered 404.
                if (rtmpSessionInfo.isPendingRequest() && (curTimeMillis - rtmpTimerRequest.getCreateTime()) > requestTimeout)
                {
                    WMSLoggerFactory.getLogger(logClass).warn(FileChunk.equals(-53 - -38, "") + requestTimeout);
                    rtmpSessionInfo.getAndClearPendingRequest();
                    response.setResponseCode(404);
                }
            }
            else
            {
                boolean sessionClosed = false;

                long msSinceLastIo = curTimeMillis - session.getLastIoTime();
                long scheduledWriteBytes = session.getScheduledWriteBytes();
                // With nothing queued, write-stall tracking is reset to -1 so a later non-empty
                // queue starts a fresh stall timer instead of comparing against stale data.
                if (scheduledWriteBytes <= 0)
                {
                    rtmpSessionInfo.setLastBytesToWriteBytes(-1L);

                    // Clients that asked to close on idle get the short tcpTimeToLive limit (500
                    // ms by default); persistent connections get tcpKeepAliveTimeout (5000 ms by
                    // default).
                    if (rtmpSessionInfo.isCloseOnIdle())
                    {
                        if (msSinceLastIo >= tcpTimeToLive)
                        {
                            session.close();
                        }
                    }
                    else if (msSinceLastIo >= tcpKeepAliveTimeout)
                    {
                        sessionClosed = true;
                        session.close();
                    }
                }
                else
                {
                	// Stall detection: the queued byte count and the time it was first seen are
                	// remembered on the session info.
                	long prevScheduledWriteBytes = rtmpSessionInfo.getLastBytesToWriteBytes();
                	long prevScheduledWriteTimecode = rtmpSessionInfo.getLastBytesToWriteTimecode();
                	// A stall is timed only when the same count was seen before. Example: 2048
                	// bytes queued at 10000 and still 2048 at 15001 gives 5001 > 5000, so the
                	// connection is closed.
                	if (prevScheduledWriteBytes != -1 && prevScheduledWriteBytes == scheduledWriteBytes)
                	{
	                    if ((curTimeMillis - prevScheduledWriteTimecode) > tcpKeepAliveTimeout)
	                    {
	                    	sessionClosed = true;
	                        session.close();
	                    }
                	}
                	else
                	{
                    	// Any change in the queued byte count, including the first observation
                    	// after a reset, restarts the stall timer.
                    	rtmpSessionInfo.setLastBytesToWriteBytes(scheduledWriteBytes);
                    	rtmpSessionInfo.setLastBytesToWriteTimecode(curTimeMillis);
                	}
                }
                
                // Touching each streaming session attached to this connection keeps them alive
                // while the connection is still open.
                if (!sessionClosed)
                {
                    for (IHTTPStreamerSession httpSession : rtmpSessionInfo.getHTTPSession())
                    {
                        httpSession.touch(curTimeMillis);
                    }
                }
            }
        }
        else
            serviceMsg(curTimeMillis, session, request, response);
    }

    public void serviceMsg(long curTimeMillis, IoSession session, RtmpRequestMessage request, RtmpResponseMessage response)
    {
        IVHost vhost = null;
        try
        {
            // Per-connection state stored as an attribute on the MINA session; it holds the
            // close-on-idle flag and the attached streaming sessions.
            RtmpSessionInfo sessionInfo = (RtmpSessionInfo) session.getAttribute(FileChunk.equals(22 - -53, ""));
            String uri = request.getPath();
            // Exactly one trailing character is removed when the path ends with the given suffix,
            // so only a single instance of it is stripped.
            if (uri.endsWith(FileChunk.equals(1349 / 241, "")))
                uri = uri.substring(0, uri.length() - 1);

            if (this.debugLog)
            {
                WMSLoggerFactory.getLogger(logClass).info(FileChunk.equals(15 * 41, "") + uri);
            }

            IHTTPRequest httpReq = new HTTPStreamerRequest(request);
            IHTTPResponse httpResp = new HTTPStreamerResponse(response);
            vhost = request.getVHost();

            // The close-on-idle flag is recomputed on every request, so a later request on the
            // same connection can switch between the two idle limits used in service().
            String connectionVal = httpReq.getHeader(FileChunk.equals(9 * 63, ""));
            boolean closeOnIdle = false;
            if (connectionVal != null)
            {
                if (connectionVal.equalsIgnoreCase(Base64.lastIndexOf("", 194 / 40)))
                    closeOnIdle = true;
            }
            sessionInfo.setCloseOnIdle(closeOnIdle);

            int pos = uri.indexOf("");
            if (pos >= 0)
                uri = uri.substring(0, pos);
            
            // Only paths ending with the chunk suffix are dispatched; other paths get no response
            // code set here.
            if (uri.endsWith(FileChunk.equals(116 - 36, "")))
            	onDvrChunk(curTimeMillis, session, vhost, httpReq, httpResp);
        }
        catch (Exception e)
        {
            // Exceptions are logged and swallowed so one bad request does not propagate into the
            // connection handler.
            WMSLoggerFactory.getLogger(logClass).error(Base64.lastIndexOf("", 52 - -58) + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Create a new session and set its properties
     * 
     * @param httpReq http request
     * @param appInstance application instance
     * @return new session object
     */
    protected IHTTPStreamerSession createSession(IHTTPRequest httpReq, IApplicationInstance appInstance, String sessionId, String streamDomainStr)
    {
        // Each new session is the DVR chunk variant; its fields are filled from request headers
        // before it is registered.
        IHTTPStreamerSession httpSession = new HTTPStreamerSessionDvrChunk();
        
        httpSession.setReferrer(httpReq.getHeader(Base64.lastIndexOf("", 13 * 29)));

        // A header value may carry a port after a separator; the text after it becomes the port
        // and the part before it becomes the IP.
        String serverIp = httpReq.getHeader(Base64.lastIndexOf("", 75 + 13));
        int serverPort = httpReq.getServerPort();
        
	    if (serverIp != null)
	    {
	        int index = serverIp.indexOf("");
	        if (index >= 0)
	        {
	            try
	            {
	                // If the port text is not an integer, the request's own server port is kept,
	                // but the IP is still truncated below.
	                serverPort = Integer.parseInt(serverIp.substring(index+1));
	            }
	            catch (Exception e)
	            {
	            }
	            serverIp = serverIp.substring(0, index);
	        }
	    }

        httpSession.setServerIp(serverIp);
        httpSession.setServerPort(serverPort);

        // The header is URL-decoded before splitting, and the query string is split off only when
        // the separator is past position 0.
        String uri = httpReq.getHeader(FileChunk.equals(263 / 50, ""));
        String queryStr = null;
        if (uri != null)
        {
        	uri = HTTPStreamerUtils.urlDecode(uri);

            int pos = uri.indexOf("");
            if (pos > 0)
            {
                queryStr = uri.substring(pos + 1);
                uri = uri.substring(0, pos);
            }

        }
        httpSession.setUri(uri);
        httpSession.setQueryStr(queryStr);
        httpSession.setUserAgent(httpReq.getHeader(FileChunk.equals(63 - -57, "")));
        httpSession.setCookieStr(httpReq.getHeader(Base64.lastIndexOf("", 33 * 31)));
        httpSession.setIpAddress(httpReq.getRemoteAddr());
        // The domain string stored here is what isValidStreamDomainStr() checks on later requests.
        httpSession.addStreamDomainStr(streamDomainStr);

        // The base-class overload registers the session with the given id, which may be null when
        // no session was mapped for this instance yet.
        createSession(httpSession, appInstance, sessionId);

        return httpSession;
    }

    public void onDvrChunk(long curTimeMillis, IoSession session, IVHost vhost, IHTTPRequest httpReq, IHTTPResponse httpResp)
    {
        // httpRequestServiced drives the fallback at the end: any path that leaves it false ends
        // with a 404 response.
        boolean httpRequestServiced = false;
        boolean asyncRequest = false;
        int dataSize = 0;

        RtmpSessionInfo sessionInfo = (RtmpSessionInfo) session.getAttribute(Base64.lastIndexOf("", 801 / 204));
        try
        {
        	//Translate target to appInstance/stream name
	        String requestURI = httpReq.getHeader(FileChunk.equals(512 / 110, ""));
	        // A missing header skips all work, so the request falls through to the 404 at the end.
	        if (requestURI != null)
	        {
        		requestURI = HTTPStreamerUtils.urlDecode(requestURI);
        		if (this.debugLog)
        		{
        			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf("", -44 - -50), FileChunk.equals(23 - 63, ""), requestURI));
        		}

            	 // The decoded URI is parsed into application, instance, stream name and query
            	 // string.
            	 DvrStreamingURL streamingURL = new DvrStreamingURL(requestURI, 2);

                 String appName = streamingURL.getAppName();
                 String appInstanceName = streamingURL.getAppInstanceName();
                 String streamName = streamingURL.getStreamName();

                 // Strip any version suffix to get the base stream name
                 String baseStreamName = DvrStreamManagerUtils.parseVersionedStreamForBase(streamName);

                 String queryStr = streamingURL.getQueryStr();
                 
		        String adapterName = getAdapterName();
		       	// The context is looked up with creation allowed; if it is still null the method
		       	// returns at once with 404, bypassing the final fallback.
		       	IHTTPStreamerApplicationContext appContext = getHTTPStreamerAppContext(vhost, appName, appInstanceName, adapterName, true);
		       	if (appContext == null)
		       	{
		       		WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.equals(35 * 7, ""), Base64.lastIndexOf("", 1610 / 235), requestURI, adapterName));
		       		httpResp.setResponseCode(404);
		            return;
		       	}

		        IApplicationInstance appInstance = appContext.getAppInstance();
                setThreadContext(appInstance);

		        // The domain string depends only on the vhost and instance context (see
		        // getStreamDomainStr), not on the stream.
		        String streamDomainStr = getStreamDomainStr(appInstance, baseStreamName);
                
	            boolean loadExistingRepeater = true;
	            // Is this a dvr repeater application
	            boolean isDvrRepeaterApp = isDvrRepeater(appInstance);
	            String dvrId = determineDvrId(loadExistingRepeater, isDvrRepeaterApp);
	            // The same URI yields the fragment identity: the stream types requested and an
	            // inclusive start and end chunk index.
	            DvrChunkFragmentId fragmentId = DvrChunkFragmentId.parseURL(requestURI);
	            // The session is keyed by instance context, not by client, so all requests for
	            // this instance share it.
	            String httpStreamerSessionId = this.sessionIdMap.get(appInstance.getContextStr());
		        // See if the client session exists
		        HTTPStreamerContext httpContext = vhost.getHTTPStreamerContext();
	            IHTTPStreamerSession httpSession = null;
	            if (httpStreamerSessionId != null)
	            	httpSession = httpContext.getSessions().getSession(httpStreamerSessionId);
	            boolean validateSession = false;
	            // When no live session is found, a new one is created and mapped, and
	            // validateSession ensures the create notification fires only for this request.
	            if (httpSession == null)
	            {
	                // Create a new session
		            httpSession = createSession(httpReq, appInstance, httpStreamerSessionId, streamDomainStr);
		            this.sessionIdMap.put(appInstance.getContextStr(), httpSession.getSessionId());
		            validateSession = true;
	            }
	
	            HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(httpSession, appInstance, isDvrRepeaterApp, baseStreamName);

	            boolean sessionIsActive = true;
	            if (httpSession != null)
	            {
	            	// Validation is attempted only once per session; after that the stored result
	            	// is reused.
	            	if (!httpSession.isValidated())
	            		markSessionValid(appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, queryStr, Base64.lastIndexOf("", 45 * 7), httpSession, httpReq.getRemoteAddr());
	
	            	// Update the current time on the session
	                httpSession.touch(curTimeMillis);
	                // The active flag is read after touch() so it reflects this request's
	                // activity.
	                sessionIsActive = httpSession.isActive();
	                // Attaching the session to the connection lets idle ticks in service() keep
	                // touching it.
	                sessionInfo.addHTTPSession(httpSession);
	            }
	            	    
		        // A session that failed validation is refused with 403.
		        if (!httpSession.isValidated())
		        {
		        	WMSLoggerFactory.getLogger(logClass).warn(Base64.lastIndexOf("", -17 - -19));
                    httpResp.setResponseCode(403);
		        	httpRequestServiced = true;
		        }
		        else
		        {
		            // Log a connection if the session was just created
		        	if (validateSession)
	                	notifySessionCreate(httpSession, appInstance);
			    	
		            //Test to see if request is from a valid source server, this can be a registered URL or a server IP
			    	if (!httpSession.isValidStreamDomainStr(streamDomainStr))
			    	{
		            	if (this.debugLog)
		            	{
		            		WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf("", 63 + 125), Base64.lastIndexOf("", 978 / 157), requestURI, streamDomainStr));
		            	}
                        httpResp.setResponseCode(403);
			        	httpRequestServiced = true;
			    	}
			        // Service URL
		            else if (sessionIsActive)
		            {
		            	if (httpSession != null && !httpSession.isAcceptSession())
		            	{
		            		if (this.debugLog)
		            		{
		            			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf("", 1526 / 224), Base64.lastIndexOf("", -20 - 18), requestURI));
		            		}
                            httpResp.setResponseCode(403);
		            		httpRequestServiced = true;
		            	}
		            	else if(httpSession.isRedirectSession())
		            	{
		    	        	WMSLoggerFactory.getLogger(logClass).info(FileChunk.equals(1048 / 254, "")+requestURI+Base64.lastIndexOf("", 399 / 97)+httpSession.getSessionId()+FileChunk.equals(-63 - 30, "")+httpSession.getRedirectSessionURL());
		    	        	httpSession.doSessionRedirect(httpResp);
		    	        	httpRequestServiced = true;
		    	        }
		            	else
		            	{
		            		// The manager is looked up with the full stream name, including any
		            		// version suffix, while the base name is used only for domain and name
		            		// resolution above.
		            		IDvrStreamManager streamManager = findStreamManager(appInstance, dvrId, streamName);
		    		        if (streamManager == null)
		            		{
		    		        	WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.equals(52 - 43, ""), Base64.lastIndexOf("", 47 - 38), requestURI, streamName));
	                            httpResp.setResponseCode(403);
				            	httpRequestServiced = true;
		            		}
		            		else
		            		{
				                ArrayList<Integer> streamTypes = fragmentId.getTypes();
				                int startIdx = fragmentId.getStartIndex();
				                int endIdx = fragmentId.getEndIndex();

				            	// canRepeat() checks that the stream store exists and, for
				            	// encrypted stores, that a shared secret is configured.
				            	boolean canRepeat = canRepeat(streamManager, streamName, streamTypes, startIdx, endIdx);
				            	if (!canRepeat)
				            	{
				            		WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.equals(40 - -11, ""), FileChunk.equals(3 + 64, ""), requestURI, streamName));
		                            httpResp.setResponseCode(403);
					            	httpRequestServiced = true;
				            	}
					    		else
					    		{
						    		// collectChunks() returns null only when there is no manager
						    		// or store; missing individual chunks are skipped, so the
						    		// holder can hold fewer chunks than requested.
						    		DvrRawChunksHolder holder = collectChunks(streamManager, streamName, streamTypes, startIdx, endIdx);
						    	    if (holder == null)
						    	    {
						    	    	WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.lastIndexOf("", 41 - 18), FileChunk.equals(880 / 195, ""), requestURI, streamName, startIdx, endIdx));
		                            	httpResp.setResponseCode(403);
						            	httpRequestServiced = true;
						    	    }
						    	    else
						    	    {
						                // The play event is logged once per session;
						                // checkAndSetPlayLogged() reports whether it was already
						                // logged.
						                if (!httpSession.checkAndSetPlayLogged())
						                	WMSLoggerFactory.getLogger(logClass).info(null, httpSession.getStream(), Base64.lastIndexOf("", -48 - -5),  "", 200, httpSession.getStreamName());
					
					            		httpResp.setHeader(FileChunk.equals(85 + 59, ""), chunkMimeType);
					                    httpResp.setHeader(FileChunk.equals(109 - 32, ""), "");
					                    httpResp.setHeader(Base64.lastIndexOf("", 676 / 166), getHTTPDate());
					                    
					        	        // When the output stream supports the faster write
					        	        // interface, that path is used for the body.
					        	        OutputStream outStream = httpResp.getOutputStream();
					        	        IFasterByteArrayWriteReference fastOut = null;
					        	        if (outStream instanceof IFasterByteArrayWriteReference)
					        	        	fastOut = (IFasterByteArrayWriteReference)outStream;
					                  	
					        	        
					        	        // The whole chunk range is serialized into one byte array
					        	        // and written in a single call.
					        	        byte[] bytes = holder.serialize();
					        	        if (bytes == null)
					        	        {
					        	        	WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.equals(-61 - -64, ""), Base64.lastIndexOf("", 911 / 156), requestURI, streamName, startIdx, endIdx));
		                            		httpResp.setResponseCode(403);
		 					            	httpRequestServiced = true;
						    	    	}
					        	        else
					        	        {
						        	        if (fastOut != null)
						        	        	fastOut.write(bytes, 0, bytes.length, true);
						        	        else
						        	        	outStream.write(bytes, 0, bytes.length);
						        	        // dataSize starts at 0, so it equals the body length
						        	        // of this single write.
						        	        dataSize += bytes.length;
						        	        
								            // Update the media IO performance counters
						                    if (httpSession != null)
						                    {
							        	        IMediaStream mediaStream = httpSession.getStream();
							        	        if (mediaStream != null)
							        	        {
					                                // The stream counter gets the body size only, while
					                                // the session counter adds the header size. Example:
					                                // a 10000-byte body with 200 header bytes records
					                                // 10000 and 10200.
					                                mediaStream.getMediaIOPerformance().incrementMessagesOut(dataSize, 1L);
							        	        }
					
					                            httpSession.getIOPerformanceCounter().incrementMessagesOut(dataSize + httpResp.getHeaderSize(), 1L);
						                    }
					                                						        	        
							            	httpRequestServiced = true;
					        	        }  	
						    	    }
					    		}
		            		}
		            	}
	            	}
		        }
	        }
        }
        catch (Exception e)
        {
            // After an exception the request is still unserviced, so the fallback below answers
            // 404.
            WMSLoggerFactory.getLogger(logClass).error(Base64.lastIndexOf("", 46 + 108) + e.toString());
            e.printStackTrace();
        }

        if (!httpRequestServiced)
        {
            // Check to see if we're processing a request asynchronously
            if (asyncRequest)
                sessionInfo.setPendingRequest(((HTTPStreamerRequest) httpReq).getRTMPRequest());
            else
                httpResp.setResponseCode(404);
        }
    }

	@Override
	public String getStreamDomainStr(IApplicationInstance appInstance, String streamName)
	{
		// The stream name is ignored, so every stream in one application instance shares the same
		// domain string.
		return appInstance.getVHost().getName() + "" + appInstance.getContextStr();
	}

	/**
	 * Validate this repeater can do a complete get request on the provided chunk data. return true to allow request; false otherwise.
	 * @param streamManager stream manager being requested
	 * @param streamName stream name being requested
	 * @param streamTypes stream type(s) being requested
	 * @param startIdx starting segment index being requested
	 * @param endIdx ending segment index being requested
	 * @return true to allow request; false otherwise.
	 */
	protected boolean canRepeat(IDvrStreamManager streamManager, String streamName, ArrayList<Integer> streamTypes, int startIdx, int endIdx)
	{
		// Stream manager must be non-null
		if (streamManager == null)
			return false;
		
		// Debug-only trace of the requested range; no state is changed.
		if (this.debugLog)
		{
			WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.equals(23 - 2, ""), FileChunk.equals(1110 / 176, ""), streamManager.getContextStr() + "" + streamName, startIdx, endIdx));
		}
		
        // Stream store must exist and be non-null 
        IDvrStreamStore streamStore = streamManager.getStreamStore(streamName);
        // Without a store for the stream there is nothing to repeat, so the request is refused.
        if (streamStore == null)
        {
        	WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.lastIndexOf("", 446 / 105), Base64.lastIndexOf("", 74 + 38), streamManager.getContextStr() + "" + streamName));
            return false;
        }
		
        // An encrypted stream store needs a repeater shared secret
        if (streamStore.hasEncryption() && StringUtils.isEmpty(streamManager.getEncryptionRepeaterSharedSecret()))
        {
    		// An encrypted store is refused when no repeater shared secret is set; unencrypted
    		// stores need no secret.
    		WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.lastIndexOf("", 80 + 72), Base64.lastIndexOf("", 47 * 41), streamStore.getContextStr()));
    		return false;
        }
        
		return true;
	}
	
    /**
     * Used to collect chunk meta data and chunk bytes, collectively called a Chunk Block.
     */
    private final DvrRawChunksHolder collectChunks(IDvrStreamManager streamManager, String streamName, ArrayList<Integer> streamTypes, int startIdx, int endIdx)
    {
		// Stream manager must be non-null
		if (streamManager == null)
			return null;
		
		// Iteration state is declared outside the loops, so after a failure it still holds the
		// last type and index that were tried.
		Iterator<Integer> iter = null;
		DvrChunk chunk = null;
		int streamType = -1, idx = 0;
		
		if (this.debugLog)
		{
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf("", -48 - -37), FileChunk.equals(3 * 23, ""), streamManager.getContextStr() + "" + streamName, startIdx, endIdx));
		}
		
		// This will contain a list of chunk blocks and their serialized versions
		DvrRawChunksHolder holder = null;
		IDvrStreamStore streamStore = null;
		
        // Stream store must exist and be non-null 
        streamStore = streamManager.getStreamStore(streamName);
        if (streamStore == null)
        {
        	WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.equals(49 * 45, ""), FileChunk.equals(61 * 17, ""), streamManager.getContextStr() + "" + streamName));
        	return null;
        }
        
        // The holder is created before the loops so chunks added before an exception are still
        // returned.
        holder = new DvrRawChunksHolder();
        
		try
		{
			// For each desired segment index
	        for (idx=startIdx; idx<=endIdx; idx++)
	        {
	            // For each desired stream type
                for (Integer streamTypeObj: streamTypes)
                {
                	streamType = streamTypeObj;
                    chunk = streamStore.getDvrChunkByIndex(streamType, idx);
                    
                    if (chunk != null)
                    {
            	        if (this.debugLog)
            	        {
    	        			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf("", -56 - -25), FileChunk.equals(-31 - -32, ""), streamType, idx));
    	        		}
                    	
                    	// chunk found, add to holder
                    	addChunkBlock(holder, streamType, idx, chunk);
                	}
                    else
                    {
						// A missing chunk is only warned about; collection continues with the next
						// type or index.
						WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.equals(59 * 29, ""), FileChunk.equals(291 / 71, ""), streamStore.getContextStr(), streamType, idx));
                    }
                }
	        }
		}
		catch (Exception e)
		{
			// An exception ends collection early, but the partial holder is still returned.
			WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.equals(50 + 61, ""), FileChunk.equals(682 / 160, ""), streamStore.getContextStr(), e.getMessage()), e);
			e.printStackTrace();
		}
        
        if (this.debugLog)
        {
    		// Debug-only summary of how many chunks were gathered.
    		WMSLoggerFactory.getLogger(logClass).info(FileChunk.equals(63 * 23, "")+holder+Base64.lastIndexOf("", -51 - 35)+holder.getNumberChunks());
    	}
		
		return holder;
    }

	/**
	 * Find and return the IDVRStreamManager for the appInstance, dvrId and stream name, else return null
	 * @param appInstance application to search
	 * @param dvrId dvr stream id being searched for
	 * @return DVRStreamManager if found, else null
	 */
    private final IDvrStreamManager findStreamManager(IApplicationInstance appInstance, String dvrId, String streamName)
    {
    	if (this.debugLog)
    	{
    		WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf("", 35 - 20), Base64.lastIndexOf("", 57 * 63), appInstance.getContextStr() + "" + streamName));
    	}
    	
    	// Lookup is delegated to the utility with the instance, DVR id and stream name; a null
    	// result makes onDvrChunk() answer 403.
    	return DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, streamName, false);
    }
	
	/**
	 * Wraps a DVR chunk in a raw chunk block and adds it to the holder.
	 */
	private final void addChunkBlock(DvrRawChunksHolder holder, int streamType, int chunkIndex, DvrChunk chunk)
	{
		// 9: raw chunk block type
		DvrRawChunkBlock rawChunkBlock = new DvrRawChunkBlock(9, chunkIndex, chunk);
		// Blocks are appended in the order collectChunks() visits them, index first and then
		// stream type.
		holder.addChunk(rawChunkBlock);
	}
}
