/*
 * Serves HTTP streaming requests carried as RTMP-framed messages: availability checks, playlists,
 * encryption keys and media chunks for live, DVR and file-based streams. On an idle tick, service
 * retries a parked request or closes idle and stalled connections; otherwise serviceMsg picks a
 * handler from a request header and the path suffix. The handlers decode the full URI, find the
 * application context and resolve the stream name; all but the availability check also find the
 * session by the id in the query string. A handler ends with a 404, or, when stopProcessing is set
 * because a repeater source is not ready, it parks the request for the next idle tick to replay.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.DvrTimeScaleUtils;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignedEntry;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignmentManager;
import com.lanteza.wms.dvr.mbr.DvrMbrPlaylistAlignment;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.cupertinostreaming.dvr.DvrPlayerAdapterCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamingCupertinoBlock;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerContext;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerStreamNameParts;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.vhost.IVHost;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.IoSession;

/**
 * Adapter that turns RTMP request messages into streamer requests and answers them from live
 * packetizers, DVR stores or per-session file indexes. It also keeps the connection alive or
 * closes it, based on the idle time and on bytes that sit unsent.
 */
public class HTTPStreamerAdapterCupertinoStreamer extends HTTPStreamerAdapterBase {
	
	/**
	 * Class token used for every logger lookup in this adapter, so all log output goes under one
	 * logger name.
	 */
	private static final Class<HTTPStreamerAdapterCupertinoStreamer> adapterClass = HTTPStreamerAdapterCupertinoStreamer.class;
	
	/**
	 * Verbose logging flag. Only init sets it, and only to true, when the class logger has debug
	 * enabled. It gates the per-request debug and info lines and the playlist dump to standard
	 * output.
	 */
	protected boolean debugLog = false;
	
	/**
	 * Maximum age in milliseconds of a parked request. service compares it with the time since the
	 * request was created and answers 404 once it is exceeded.
	 */
	protected int requestTimeout = 8000;
	/**
	 * Idle time in milliseconds after which service closes a connection marked close-on-idle once
	 * it has nothing left to write.
	 */
	protected int tcpTimeToLive = 500;
	/**
	 * Idle time in milliseconds after which service closes a keep-alive connection. It is also the
	 * time that an unchanged count of queued write bytes may persist before service treats the
	 * connection as stalled and closes it.
	 */
	protected int tcpKeepAliveTimeout = 5000;
	
	/**
	 * MIME type sent on playlist responses. The default comes from a string resource, and init
	 * replaces it with the configured property when one is set.
	 */
	protected String playlistMimeType = Base64.lastIndexOf("", 27 + 17);
	/**
	 * Default content type for media chunks, used in onMediaFile whenever the chunk's stream mode
	 * is neither 2 nor 3.
	 */
	protected String videoMimeType = Base64.lastIndexOf("", 1056 / 250);
	/**
	 * Content type used in onMediaFile for chunks whose stream mode is 3.
	 */
	protected String audioAACMimeType = Base64.lastIndexOf("", 110 + 83);
	/**
	 * Content type used in onMediaFile for chunks whose stream mode is 2.
	 */
	protected String audioMP3MimeType = FileChunk.equals(47 * 41, "");
	/**
	 * Content type sent with encryption key bytes in onEncKey.
	 */
	protected String keyMimeType = Base64.lastIndexOf("", 559 / 83);
	/**
	 * Query parameter name whose presence, with any value, selects the audio-only rendition. It is
	 * also substituted into generated playlists and appended to the audio entry of the wrapper
	 * playlist.
	 */
	protected String audioOnlyQueryParameter = Base64.lastIndexOf("", 61 - -28);
	/**
	 * Query parameter name read as a long to override the session's play start. Invalid numbers
	 * are ignored.
	 */
	protected String playStartQueryParameter = Base64.lastIndexOf("", 65 - 15);
	/**
	 * Query parameter name read as a long to override the session's play duration. Invalid numbers
	 * are ignored.
	 */
	protected String playDurationQueryParameter = Base64.lastIndexOf("", 112 - 55);
	
	/**
	 * Chunk duration target for an application, read from its HTTP streamer properties.
	 */
	public static int getChunkDurationTarget(IApplicationInstance appInstance) {
		
		WMSProperties props = appInstance.getHTTPStreamerProperties();
		
		// First lookup: the first property key, or 10000 if it is not set.
		int chunkDuration = props.getPropertyInt(FileChunk.equals(-63 - -15, ""), 10000);

		// The second key is read with the first result as its default, so it wins when set. For
		// example, if only the first key is 6000 the result is 6000; if the second key is 4000 the
		// result is 4000 whatever the first holds.
		chunkDuration = props.getPropertyInt(FileChunk.equals(38 + 100, ""), chunkDuration);

		return chunkDuration;
	}
	
	/**
	 * Sets up the adapter after the base class. The DVR player adapter must exist before the debug
	 * flags are read, because its current flags serve as their defaults.
	 */
	@Override
    public void init()
    {
    	// The base init runs first, so getProperties and the inherited fields are ready before
    	// they are read here.
    	super.init();
    	
    	// Replaces the base DVR player adapter. Later code in onPlaylist, onMediaFile and
    	// getDvrCupertinoFragments casts dvrPlayerAdapter to DvrPlayerAdapterCupertino and relies
    	// on this assignment.
    	super.dvrPlayerAdapter = new DvrPlayerAdapterCupertino();

    	// The DVR debug flag keeps the adapter's own setting unless the property overrides it.
    	boolean dvrPlayerDebug = getProperties().getPropertyBoolean(Base64.lastIndexOf("", 710 / 183), super.dvrPlayerAdapter.isDebug());
    	super.dvrPlayerAdapter.setDebug(dvrPlayerDebug);
    		
    	// The multibitrate debug flag is handled the same way as the DVR debug flag above.
    	boolean dvrMBRDebug = getProperties().getPropertyBoolean(Base64.lastIndexOf("", 90 + 97), super.dvrPlayerAdapter.isMbrDebug());
    	super.dvrPlayerAdapter.setMbrDebug(dvrMBRDebug);

    	// Each setting below is read with the field's current value as the default, so a missing
    	// property keeps the field initializer's value.
    	playlistMimeType = getProperties().getPropertyStr(Base64.lastIndexOf("", 5 * 41), playlistMimeType);
    	videoMimeType = getProperties().getPropertyStr(Base64.lastIndexOf("", -15 - 60), videoMimeType);
    	audioAACMimeType = getProperties().getPropertyStr(FileChunk.equals(118 - 79, ""), audioAACMimeType);
    	audioMP3MimeType = getProperties().getPropertyStr(Base64.lastIndexOf("", 59 * 43), audioMP3MimeType);
    	keyMimeType = getProperties().getPropertyStr(FileChunk.equals(-32 - 15, ""), keyMimeType);
    	// The three timing values are in milliseconds and are compared with differences of
    	// System.currentTimeMillis values in service.
    	requestTimeout = getProperties().getPropertyInt(FileChunk.equals(104 - 102, ""), requestTimeout);
    	tcpTimeToLive = getProperties().getPropertyInt(FileChunk.equals(665 / 206, ""), tcpTimeToLive);
       	tcpKeepAliveTimeout = getProperties().getPropertyInt(Base64.lastIndexOf("", 25 + 122), tcpKeepAliveTimeout);
    	audioOnlyQueryParameter = getProperties().getPropertyStr(FileChunk.equals(1400 / 222, ""), audioOnlyQueryParameter);
    	playStartQueryParameter = getProperties().getPropertyStr(Base64.lastIndexOf("", 557 / 182), playStartQueryParameter);
    	playDurationQueryParameter = getProperties().getPropertyStr(FileChunk.equals(3 * 51, ""), playDurationQueryParameter);
    	
    	// Debug logging can only be switched on here; no code in this class clears the flag again.
    	if (WMSLoggerFactory.getLogger(adapterClass).isDebugEnabled()) {
    		debugLog = true;
    	}
    }

	/**
	 * Cuts the path before the first match of the search string, if there is one, and lets the
	 * base class decide on the shortened path.
	 */
	@Override
	public boolean canHandle(String uriPath) {
		
		int pos = uriPath.indexOf("");
		if (pos >= 0) {
			uriPath = uriPath.substring(0, pos);
		}
		
		// The base class makes the actual decision; this override only trims the path and logs the
		// result.
		boolean canHandle = super.canHandle(uriPath);
		if (debugLog)
			WMSLoggerFactory.getLogger(adapterClass).debug(Base64.lastIndexOf("", 17 * 43) + uriPath + Base64.lastIndexOf("", 37 + 108) + canHandle);
		
		return canHandle;
	}
	
	/**
	 * Entry point for each RTMP-framed HTTP message. An idle-type message drives retries and
	 * connection upkeep, and any other type is handled at once.
	 */
	public void service(IoSession session, RtmpRequestMessage msg, RtmpResponseMessage response)
	{
		// One timestamp is taken per call and shared by the timeout checks and the session
		// touches, so they all see the same time.
		long curTime = System.currentTimeMillis();
	
		// Idle ticks do not carry a client request. They are used to replay a parked request or to
		// decide whether the connection should be closed.
		if (msg.getType()==RtmpRequestMessage.REQTYPE_IDLE)
		{
			// The connection's RtmpSessionInfo is stored as an IoSession attribute. It holds the
			// pending request, the close-on-idle flag, the stale-write snapshot and the linked
			// HTTP sessions.
			RtmpSessionInfo rtmpSessionInfo =(RtmpSessionInfo)session.getAttribute(FileChunk.equals(-20 - -58, ""));
			// The pending request is removed before it is replayed. If it still cannot be
			// answered, the handler parks it again through setPendingRequest.
			RtmpRequestMessage pendingRequest = rtmpSessionInfo.getAndClearPendingRequest();
			if(pendingRequest != null)
			{
				serviceMsg(curTime, session, pendingRequest, response);
				// The request was parked again, so check how long it has waited in total, measured
				// from its original creation time.
				if(rtmpSessionInfo.isPendingRequest())
				{
					// Example: a request created at 1000 and checked at 9500 has waited 8500 ms,
					// which is more than the default 8000, so it is dropped and answered with 404.
					if ((curTime - pendingRequest.getCreateTime()) > requestTimeout)
					{
						WMSLoggerFactory.getLogger(adapterClass).warn(Base64.lastIndexOf("", 123 + 51)+requestTimeout);
						rtmpSessionInfo.getAndClearPendingRequest();
						// The request is already cleared from the session info, so this 404 ends
						// it for good.
						response.setResponseCode(404);
					}
				}
			}
			else
			{
				// No request is waiting, so only connection upkeep runs: close idle connections,
				// detect stalled writes, and keep linked sessions alive.
				long sessionIdleTime = curTime - session.getLastIoTime();
				long schedBytes = session.getScheduledWriteBytes();
				boolean idle = false;
				// Nothing is queued for writing, so the stale-write snapshot is reset to -1 and
				// only idle time matters.
				if (schedBytes <= 0)
				{
					rtmpSessionInfo.setLastBytesToWriteBytes(-1L);
					// Connections marked close-on-idle use the shorter tcpTimeToLive (default 500
					// ms) and others the longer tcpKeepAliveTimeout (default 5000 ms). In the
					// close-on-idle branch idle stays false, so sessions are still touched after
					// the close.
					if(rtmpSessionInfo.isCloseOnIdle())
					{
						if (sessionIdleTime >= tcpTimeToLive)
						{
							session.close();
						}
					}
					else
					{
						if (sessionIdleTime >= tcpKeepAliveTimeout)
						{
							session.close();
							idle = true;
						}
					}
				}
				else
				{
					// check if we have stale data -- request has timed out
					long lastCheckBytes = rtmpSessionInfo.getLastBytesToWriteBytes();
					// Snapshot from an earlier tick: the queued byte count and the time it was
					// first seen.
					long lastCheckTime = rtmpSessionInfo.getLastBytesToWriteTimecode();
					// On the first observation, or when the queued count has changed, the data is
					// moving, so the snapshot and its timestamp are restarted.
					if (lastCheckBytes == -1 || lastCheckBytes != schedBytes)
					{
						// Recording the new count restarts the stall timer. A connection that
						// keeps draining slowly is therefore never closed by the branch below.
						rtmpSessionInfo.setLastBytesToWriteBytes(schedBytes);
						rtmpSessionInfo.setLastBytesToWriteTimecode(curTime);
					}
					else
					{
						// this conn seems to have stale data hanging around -- close it
						if ((curTime - lastCheckTime) > tcpKeepAliveTimeout)
						{
							// Example: 2048 bytes were queued at time 0 and are still exactly 2048
							// at time 5001. That exceeds the 5000 ms default, so the connection is
							// closed.
							session.close();
							idle = true;
						}
					}
				}
				
				// refresh all sessions
				if (!idle)
				{
					// Touching every linked session with the shared time keeps them from expiring
					// while their connection is still open. The raw cast adapts the untyped set
					// that RtmpSessionInfo returns.
					for(IHTTPStreamerSession httpSession: (Set<IHTTPStreamerSession>)(Set)rtmpSessionInfo.getHTTPSession())
						httpSession.touch(curTime);
				}
			}
		}
		else serviceMsg(curTime, session, msg, response);
	}
	
	/**
	 * Routes one request to a handler. Any exception is logged here and not rethrown, so the
	 * response stays as the handler left it.
	 */
	public void serviceMsg(long curTime, IoSession session, RtmpRequestMessage msg, RtmpResponseMessage response)
	{
		try
		{
			// The same connection state object that service reads; handlers park requests and link
			// sessions on it.
			RtmpSessionInfo rtmpSessionInfo =(RtmpSessionInfo)session.getAttribute(FileChunk.equals(114 - 112, ""));
			String requestURIPath = msg.getPath();
			if (debugLog)
				WMSLoggerFactory.getLogger(adapterClass).debug(FileChunk.equals(-39 - -13, "") + requestURIPath);

			// The RTMP message and response are wrapped in the streamer request and response
			// types. The handlers later unwrap the request again with getRTMPRequest when parking
			// it.
			HTTPStreamerRequest httpRequest = new HTTPStreamerRequest(msg);
			HTTPStreamerResponse httpResponse = new HTTPStreamerResponse(response);
			IVHost vhost = msg.getVHost();
			
			// This header decides whether the request is an availability check rather than a
			// content request.
			String connHeaderStr = httpRequest.getHeader(Base64.lastIndexOf("", 67 - 20));
			
			// The close-on-idle flag is set again on every request from this header, so the latest
			// request decides how service treats the idle connection.
			String connection = httpRequest.getHeader(FileChunk.equals(-54 - 55, ""));
			boolean closeOnIdle = false;
			if (connection != null && connection.equalsIgnoreCase(Base64.lastIndexOf("", 1139 / 254)))
				closeOnIdle = true;
			
			rtmpSessionInfo.setCloseOnIdle(closeOnIdle);
			
			boolean availibility = false;
			
			// The header counts as an availability check only if its trimmed value is not empty
			// and the text after the first match of the search string equals the fixed id.
			if(connHeaderStr != null)
			{
				connHeaderStr = connHeaderStr.trim();
				if(connHeaderStr.length()>0)
				{
					int pos = connHeaderStr.indexOf("");
					if (pos >= 0)
					{
						String clientID = connHeaderStr.substring(pos + 1);
						if (clientID.equals(Base64.lastIndexOf("", 33 * 11)))
							availibility = true;
					}
				}
			}

			// The path is cut before the first match of the search string, so only the part before
			// it is tested against the suffixes below.
			int pos = requestURIPath.indexOf("");
			if (pos >= 0)
				requestURIPath = requestURIPath.substring(0, pos);
			
			// The availability check takes precedence over the path. Otherwise the suffix picks
			// the playlist, key or media handler, and a path matching none of them gets no handler
			// and no response code from this method.
			if(availibility)
				onCheckAvailibility(curTime, session, vhost, httpRequest, httpResponse);
			else if (requestURIPath.endsWith(FileChunk.equals(15 * 49, "")) || requestURIPath.endsWith(Base64.lastIndexOf("", 39 * 61)))
				onPlaylist(curTime, session, vhost, httpRequest, httpResponse);
			else if (requestURIPath.endsWith(FileChunk.equals(37 * 27, "")))
				onEncKey(curTime, session, vhost, httpRequest, httpResponse);
			else if (requestURIPath.endsWith(FileChunk.equals(45 - -25, "")) || requestURIPath.endsWith(Base64.lastIndexOf("", 63 * 31)) || requestURIPath.endsWith(Base64.lastIndexOf("", 961 / 252)))
				onMediaFile(curTime, session, vhost, httpRequest, httpResponse);
		}
		catch (Exception e)
		{
			// Only exceptions that escape the handlers themselves reach this catch; each handler
			// already catches its own.
			WMSLoggerFactory.getLogger(adapterClass).error(FileChunk.equals(1295 / 222, "")+e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Answers an availability check for a stream
	 */
	public void onCheckAvailibility(long curTime, IoSession session, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse) {

		// sendResponse marks that a full answer was written. stopProcessing marks that a repeater
		// source is not ready yet and the request should be parked instead of refused.
		boolean sendResponse = false;
		boolean stopProcessing = false;
		
		// The connection state is needed at the end, to park the request when stopProcessing is
		// set.
		RtmpSessionInfo rtmpSessionInfo =(RtmpSessionInfo)session.getAttribute(FileChunk.equals(-6 - -26, ""));
		
		// do/while(false) runs once. Each break skips straight to the shared ending after the
		// loop.
		do
		{
			try
			{
				// The full URI comes from a request header and is URL-decoded before
				// CupertinoStreamingURL splits it into application, instance, stream and query
				// string.
				String fullURIPath = httpRequest.getHeader(FileChunk.equals(959 / 206, ""));

				if (fullURIPath != null)
				{
					fullURIPath = HTTPStreamerUtils.urlDecode(fullURIPath);

					if (debugLog)
						WMSLoggerFactory.getLogger(adapterClass).info(FileChunk.equals(55 * 23, "") + fullURIPath);

					CupertinoStreamingURL cupertinoURL = new CupertinoStreamingURL(fullURIPath, true);
					String appName = cupertinoURL.getAppName();
					String appInstanceName = cupertinoURL.getAppInstanceName();
					String stream = cupertinoURL.getStreamName();
					Map<String, String> queryStrMap = HTTPUtils.splitQueryStr(cupertinoURL.getQueryStr());

					// This call passes an extra true argument, as onPlaylist does; onEncKey and
					// onMediaFile use the overload without it. A null context is logged and
					// answered with 404.
					IHTTPStreamerApplicationContext httpAppCtx = getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName(), true);
					if (httpAppCtx == null)
					{
						WMSLoggerFactory.getLogger(adapterClass).warn(FileChunk.equals(4 - 39, "") + fullURIPath + Base64.lastIndexOf("", -39 - -33) + appName + "" + appInstanceName);
						break;
					}
					
					IApplicationInstance appInstance = httpAppCtx.getAppInstance();
					// The thread context is set before any stream lookup, so later calls in this
					// request run for this application instance.
					setThreadContext(appInstance);
					
					// determine if the stream exists and what type of stream it is
					// if the stream exists then return response code 200
					boolean live = isLive(appInstance);
					boolean isRepeater = isRepeater(appInstance);
					
					boolean isDvrRepeater = isDvrRepeater(appInstance);
					boolean isDvr = isDvr(queryStrMap);
					String dvrId = determineDvrId(isDvr, isDvrRepeater);
					
					// The stream name is resolved with a throwaway session. The inner call creates
					// it from the request and the outer call returns it unchanged, and
					// createSession is never called, so no session is registered. DVR requests use
					// the DVR repeater flag and others the live one.
					HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(
							createPhantomSessionIfNeeded(createPhantomSessionIfNeeded(null, httpRequest), httpRequest), 
							appInstance, 
							isDvr ? isDvrRepeater : isRepeater, 
							stream
					);
					
					// A name that cannot be resolved ends the check with 404.
					if (streamNameParts.resolvedName == null)  // file not found
						break;
					
					String response = "";
					
					// Content type 2 is checked as a file, like the VOD branch below, before the
					// live or DVR state is considered.
					if(appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
					{
						if(!HTTPStreamerSessionCupertino.doesFileExist(httpAppCtx, stream, streamNameParts.streamExt, streamNameParts.resolvedName))
							break;  // the file is not present
						
						response = Base64.lastIndexOf("", 378 / 56);
					}
					else
					{
						// DVR check: the DVR repeater is started first so that the stream manager
						// can appear. For non-repeater streams the manager may be created here,
						// because the create argument is !isDvrRepeater.
						if(isDvr)
						{
							if (isDvrRepeater)
								startDvrRepeat(httpAppCtx, streamNameParts.repeaterName);
							
							String streamName = streamNameParts.resolvedName;
							
							IDvrStreamManager manager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, streamName, !isDvrRepeater);
							// A missing manager on a repeater parks the request for a retry, since
							// the repeat may not have delivered data yet. On a local stream it is
							// logged and answered with 404.
							if (manager == null) {
								if (isDvrRepeater)
									stopProcessing = true;
								else 
									WMSLoggerFactory.getLogger(adapterClass).warn(String.format(Base64.lastIndexOf("", -40 - 54), Base64.lastIndexOf("", 27 - -20), fullURIPath, streamName));
								break;
							}
							
							response = FileChunk.equals(43 - -43, "");
						}
						else if(live)
						{
							MediaStreamMap streams = appInstance.getStreams();
							
							if (isRepeater) {
								startLiveStreamRepeat(httpAppCtx, streamNameParts.repeaterName);
							}
							
							ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(streamNameParts.resolvedName, super.liveStreamPacketizer, false);
							if(liveStreamPacketizer==null)
							{
								if (isRepeater)
									stopProcessing = true;
								else 
									WMSLoggerFactory.getLogger(adapterClass).warn(Base64.lastIndexOf("", 99 - 48) + fullURIPath + FileChunk.equals(53 + 89, "") + streamNameParts.resolvedName);
								break;
							}
							
							response = FileChunk.equals(723 / 224, "");
						}
						else
						{
							if(!HTTPStreamerSessionCupertino.doesFileExist(httpAppCtx, stream, streamNameParts.streamExt, streamNameParts.resolvedName))
								break;  // the file is not present
							
							response = Base64.lastIndexOf("", 54 - -38);
						}
					}
					
					// Success writes the standard headers and the branch-specific body. No session
					// is created or touched here.
					httpResponse.setHeader(Base64.lastIndexOf("", 644 / 159), "");
					httpResponse.setHeader(Base64.lastIndexOf("", -115 + 125), "");
					httpResponse.setHeader(Base64.lastIndexOf("", 5 * 11), getHTTPDate());
					httpResponse.getOutputStream().write(response.getBytes());
					
					sendResponse = true;
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(adapterClass).error(FileChunk.equals(70 - 34, "") + e.toString());
				e.printStackTrace();
			}
		} while (false);

		// Shared ending: a request with no answer is parked if stopProcessing was set, and
		// answered with 404 otherwise.
		if (!sendResponse)
		{
			if (stopProcessing)
				rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest)httpRequest).getRTMPRequest());
			else
				httpResponse.setResponseCode(404);
		}
		
	}
	
	/**
	 * Returns the given session, or, if it is null, a new session filled from the request that is
	 * never registered. Callers use it so resolveStreamName always receives a session. A null
	 * request leaves the new session without request info.
	 */
	public IHTTPStreamerSession createPhantomSessionIfNeeded(IHTTPStreamerSession httpSession, IHTTPRequest httpRequest) {
		IHTTPStreamerSession phantomHttpSession = httpSession;
		if(phantomHttpSession == null) {
			phantomHttpSession = new HTTPStreamerSessionCupertino();
			if (httpRequest != null)
				phantomHttpSession.extractHTTPRequestInfo(httpRequest);
		}
		
		return phantomHttpSession;
	}
	
	/**
	 * Creates a real session: it copies the request info, allows the requested stream domain, and
	 * registers the session through the base overload under the requested id, which may be null.
	 */
	protected IHTTPStreamerSession createSession(IHTTPRequest httpRequest, IApplicationInstance appInstance, String sessionId, String streamNameStr)
	{
		IHTTPStreamerSession httpSession = new HTTPStreamerSessionCupertino();
		httpSession.extractHTTPRequestInfo(httpRequest);
		// Allowing this domain lets the later isValidStreamDomainStr check pass for the stream
		// that created the session.
		httpSession.addStreamDomainStr(streamNameStr);
		createSession(httpSession, appInstance, sessionId);
		
		return httpSession;
	}

	/**
	 * Send playlist
	 */
	public void onPlaylist(long curTime, IoSession session, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
	{
		// Same meaning as in onCheckAvailibility: sendResponse marks a written answer, and
		// stopProcessing asks for the request to be parked and retried.
		boolean sendResponse = false;
		boolean stopProcessing = false;
		
		RtmpSessionInfo rtmpSessionInfo =(RtmpSessionInfo)session.getAttribute(Base64.lastIndexOf("", 49 - 6));
		
		do
		{
			try
			{
				// The playlist URI is taken from a header and decoded the same way as in
				// onCheckAvailibility.
				String fullURIPath = httpRequest.getHeader(FileChunk.equals(61 * 17, ""));

				if (fullURIPath != null)
				{
					fullURIPath = HTTPStreamerUtils.urlDecode(fullURIPath);

					if (debugLog)
						WMSLoggerFactory.getLogger(adapterClass).info(Base64.lastIndexOf("", 778 / 221) + fullURIPath);

					CupertinoStreamingURL cupertinoURL = new CupertinoStreamingURL(fullURIPath, true);
					String appName = cupertinoURL.getAppName();
					String appInstanceName = cupertinoURL.getAppInstanceName();
					String streamName = cupertinoURL.getStreamName();
					String queryStr = cupertinoURL.getQueryStr();
					Map<String, String> queryStrMap = HTTPUtils.splitQueryStr(queryStr);
					// Audio-only is selected by the presence of the configured parameter name,
					// whatever its value.
					boolean audioOnly = queryStrMap.containsKey(audioOnlyQueryParameter);
					
					IHTTPStreamerApplicationContext httpAppCtx = getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName(), true);
					if (httpAppCtx == null)
					{
						WMSLoggerFactory.getLogger(adapterClass).warn(Base64.lastIndexOf("", 5 * 61) + fullURIPath + Base64.lastIndexOf("", 19 * 35) + appName + "" + appInstanceName);
						break;
					}
					
					// The context is cast to the streamer-specific type for playlist settings. A
					// context of another type throws ClassCastException, which the outer catch
					// logs before the request ends with 404.
					HTTPStreamerApplicationContextCupertinoStreamer httpAppCtxCupertinoStreamer = (HTTPStreamerApplicationContextCupertinoStreamer) httpAppCtx;
					String playlistHostDomain = httpAppCtxCupertinoStreamer.getPlaylistHostDomain();
					String connHostName = httpRequest.getHeader(FileChunk.equals(5 - 19, ""));

					// A configured host domain takes precedence over the connection's host header,
					// and both get the configured protocol prefix. With neither, playlistHost
					// stays empty and placeholders for it are replaced by an empty string.
					String playlistHost = "";
					if (playlistHostDomain != null)
						playlistHost = httpAppCtxCupertinoStreamer.getPlaylistHostProtocol() + playlistHostDomain;
					else if(connHostName != null) {
						playlistHost = httpAppCtxCupertinoStreamer.getPlaylistHostProtocol() + connHostName;
					}
					

					IApplicationInstance appInstance = httpAppCtx.getAppInstance();
					setThreadContext(appInstance);
					// The stream domain string is checked later with isValidStreamDomainStr, so a
					// session cannot fetch playlists for streams it was not allowed.
					String streamNameStr = getStreamDomainStr(appInstance,streamName);
					
					// An existing session is found only through the id in the query string;
					// without a match a new session is created below.
					String sessionId = parseSessionId(queryStr);
					HTTPStreamerContext httpCtx = vhost.getHTTPStreamerContext();
					IHTTPStreamerSession httpSession = null;
					if (sessionId != null)
						httpSession = httpCtx.getSessions().getSession(sessionId);

					boolean sessionCreated = false;
					boolean paramsChanged = false;
					// A new session marks paramsChanged, which makes this request return a small
					// wrapper playlist that points back to the same URI with the session id added.
					if (httpSession == null)
					{
						sessionCreated = true;
						paramsChanged = true;
						httpSession = createSession(httpRequest, appInstance, sessionId, streamNameStr);
						// When the new session received exactly the requested id, the client
						// already carries that id, so paramsChanged goes back to false and the
						// real playlist is served directly.
						if (sessionId != null && sessionId.equals(httpSession.getSessionId()))
							paramsChanged = false;
					}

					// determine if the stream exists and what type of stream it is
					boolean live = isLive(appInstance);
					boolean isRepeater = isRepeater(appInstance);
					
					boolean isDvrRepeater = isDvrRepeater(appInstance);
					boolean isDvr = isDvr(queryStrMap);
					String dvrId = determineDvrId(isDvr, isDvrRepeater);
					
					DvrPlaylistRequest playlistRequest = null;
					DvrMbrPlaylistAlignment playlistAlignment = null;
					
					// The real session, not a throwaway one, is used for name resolution here,
					// because it is the session the playlist is built for.
					HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(
							createPhantomSessionIfNeeded(httpSession, httpRequest), 
							appInstance, 
							isDvr ? isDvrRepeater : isRepeater, 
							streamName
					);

					String playlistStr = null;
					String resolvedStreamName = null;
					
					if (streamNameParts.resolvedName == null)
						break;
					
					if (httpSession == null)
					{
						WMSLoggerFactory.getLogger(adapterClass).warn(FileChunk.equals(-4 - 47, "") + fullURIPath + Base64.lastIndexOf("", -29 - 41) + appName + "" + appInstanceName);
						break;
					}
					
					// For a new DVR-repeater session, the repeaters are started early so that DVR
					// data can begin to arrive before the stores are looked up below.
					if(sessionCreated)
					{
						// start the DVR repeaters for a new session
						if(isDvr && isDvrRepeater)
						{
							// Content type 2 names several streams in the session's index. Each is
							// resolved and its repeater started, and the first name that cannot be
							// resolved stops the loop.
							if(appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
							{
								IHTTPStreamerCupertinoIndex index = ((HTTPStreamerSessionCupertino)httpSession).getIndex(httpAppCtx, httpSession, streamName, streamNameParts.streamExt, streamNameParts.resolvedName, 0L, 0L);
								if(index != null)
								{
									List<String> streamNames = index.getStreamNames();
									
									for (int i = 0; i < streamNames.size(); i++)
									{
										String sn = streamNames.get(i);
										HTTPStreamerStreamNameParts parts = resolveStreamName(createPhantomSessionIfNeeded(null, httpRequest), appInstance, isDvrRepeater, sn);
										if(parts.resolvedName == null)
											break;
										
										if (isDvrRepeater)
											startDvrRepeat(httpAppCtx, parts.repeaterName);
									}
									
								}								
							}
							else
							{
								// Otherwise the single resolved stream's repeater is started.
								if(streamNameParts.resolvedName != null) {
									if (isDvrRepeater)
										startDvrRepeat(httpAppCtx, streamNameParts.repeaterName);
								} else
									break;
							}
						}
					}

					// resolve the DVR playlist request and alignment
					if(isDvr)
					{
						// An existing session reuses the playlist request and alignment stored
						// when it was created, so later playlist refreshes keep the same DVR
						// window.
						if(!sessionCreated)
						{
							if (httpSession != null)
							{
								DvrSessionInfo dvrSessionInfo = httpSession.getDvrSessionInfo();
								if (dvrSessionInfo != null) {
									playlistRequest = dvrSessionInfo.getPlaylistRequest();
									playlistAlignment = super.dvrPlayerAdapter.getPlaylistAlignment(httpSession);
								}
							}
						}
						else if(appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
						{
							// For a new session over an index, the stores and their bitrates are
							// collected in two lists kept in step by index, one pair per usable
							// stream.
							IHTTPStreamerCupertinoIndex index = ((HTTPStreamerSessionCupertino)httpSession).getIndex(httpAppCtx, httpSession, streamName, streamNameParts.streamExt, streamNameParts.resolvedName, 0L, 0L);
							ArrayList<IDvrStreamStore> streamStores = new ArrayList<IDvrStreamStore>();
							ArrayList<Long>  streamBitrates = new ArrayList<Long>();
							if(index!=null)
							{
								List<Long> indexBitrates = index.getStreamBitrates();
								List<String> streamNames = index.getStreamNames();
								
								for (int i = 0; i < streamNames.size(); i++)
								{
									String sn = streamNames.get(i);
									long bitrate = indexBitrates.get(i);
									
									IDvrStreamManager manager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, sn, true);
									// A stream with no manager or no store is skipped with
									// continue, so the playlist is built from the remaining
									// streams. For repeaters stopProcessing is set as well, which
									// parks the request at the check below.
									if (manager == null) {
										if (isDvrRepeater)
											stopProcessing = true;
										else  
											WMSLoggerFactory.getLogger(adapterClass).warn(String.format(Base64.lastIndexOf("", 115 + 116), Base64.lastIndexOf("", 704 / 232), fullURIPath, sn));
										continue;
									}
	
									// The stream version is stored on the session or determined
									// here, so all later requests of this session use the same
									// recording version.
									String sv = getOrDetermineDvrStreamVersion(manager, httpSession, sn);
	
									// stream store
									IDvrStreamStore streamStore = manager.getStreamStore(sv);
									if (streamStore == null) {
										if (isDvrRepeater)
											stopProcessing = true;
										else  
											WMSLoggerFactory.getLogger(adapterClass).warn(String.format(Base64.lastIndexOf("", 27 * 31), Base64.lastIndexOf("", 799 / 144), fullURIPath, sv));
										continue;
									}
									
									streamStores.add(streamStore);
									
									streamBitrates.add(bitrate);		
								}
								
								// The playlist request is built from all collected stores, and the
								// multibitrate alignment lines up chunks across the collected
								// bitrates. Both are set only if no earlier step set them.
								if(!streamStores.isEmpty())
								{
									if (playlistRequest == null)
										playlistRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(httpAppCtx, streamStores, queryStrMap);
										
									if (playlistAlignment == null)
										playlistAlignment = DvrMbrAlignmentManager.getDvrMbrPlaylistAlignment(streamBitrates, streamStores);
								}
							}
						}
						else
						{
							// A single DVR stream needs both a manager and a store. Either one
							// missing ends the request: parked for repeaters, 404 otherwise.
							resolvedStreamName = streamNameParts.resolvedName;
							IDvrStreamManager manager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, resolvedStreamName, true);
							if (manager == null) {
								if (isDvrRepeater)
									stopProcessing = true;
								else  
									WMSLoggerFactory.getLogger(adapterClass).warn(String.format(Base64.lastIndexOf("", 31 * 31), FileChunk.equals(87 + 38, ""), fullURIPath, resolvedStreamName));
								break;
							}
			
							String sv = getOrDetermineDvrStreamVersion(manager, httpSession, resolvedStreamName);
			
							// stream store
							IDvrStreamStore streamStore = manager.getStreamStore(sv);
							if (streamStore == null) {
								if (isDvrRepeater)
									stopProcessing = true;
								else  
									WMSLoggerFactory.getLogger(adapterClass).warn(String.format(FileChunk.equals(4 - 35, ""), FileChunk.equals(930 / 253, ""), fullURIPath, sv));
								break;
							}
							
							if (playlistRequest == null)
								playlistRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(httpAppCtx, streamStore, queryStrMap);
						}
						
						// Any DVR lookup above that asked for a retry stops here and parks the
						// request, after a line is printed to standard output.
						if (stopProcessing)
						{
							System.out.println(FileChunk.equals(45 * 21, ""));
							break;
						}					
					}
					
					// A new session stores its resolved stream and, for DVR, the playlist request
					// and alignment id. Later playlist, key and chunk requests for the session
					// read these back.
					if(sessionCreated)
					{
						httpSession.setStreamExt(streamNameParts.streamExt);
						httpSession.setStreamName(streamNameParts.resolvedName);
						
						if (isDvr) {
							String alignmentId = null;
							if (playlistAlignment != null)
								alignmentId = playlistAlignment.getId();
							
							DvrSessionInfo dvrSessionInfo = new DvrSessionInfo(appInstance, dvrId, null, playlistRequest, alignmentId);
							httpSession.setDvrSessionInfo(dvrSessionInfo);
						}
					}						

					// The session id is added to the query map under a fixed key. Two query
					// strings are then built: one with every parameter, and one without the DVR
					// parameters. They replace different placeholders in the playlist.
					queryStrMap.put(FileChunk.equals(572 / 95, ""), httpSession.getSessionId());
					
					String queryStrWithSessionID = HTTPUtils.assembleQueryStr(queryStrMap);
					
					String queryStrWithoutDvrStart = HTTPUtils.assembleQueryStr(getQueryMapNoDvr(queryStrMap));

					// Linking the session to the connection lets idle ticks in service touch it
					// while the connection stays open.
					rtmpSessionInfo.addHTTPSession(httpSession);

					// For a DVR repeater that is not index based, the repeat is started and the
					// manager and store are required without creating them. A miss parks the
					// request.
					if(isDvr && isDvrRepeater && appInstance.getMediaReaderContentType(streamNameParts.streamExt) != 2)
					{
						if (isDvrRepeater)
							startDvrRepeat(httpAppCtx, streamNameParts.repeaterName);
						
						resolvedStreamName = streamNameParts.resolvedName;	
						IDvrStreamManager manager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, resolvedStreamName, false);
						if (manager == null) {
							if (isDvrRepeater)
							{
								stopProcessing = true;
								break;
							}
							WMSLoggerFactory.getLogger(adapterClass).warn(String.format(FileChunk.equals(105 + 80, ""), Base64.lastIndexOf("", -36 - 18), fullURIPath, resolvedStreamName));
							break;
						}
						
						String sv = getOrDetermineDvrStreamVersion(manager, httpSession, resolvedStreamName);
		
						// stream store
						if (manager.getStreamStore(sv) == null) {
							if (isDvrRepeater)
							{
								stopProcessing = true;
								break;
							}
							WMSLoggerFactory.getLogger(adapterClass).warn(String.format(FileChunk.equals(1086 / 241, ""), FileChunk.equals(4 - -30, ""), fullURIPath, sv));
							break;
						}
					}
					else if(live && isRepeater && appInstance.getMediaReaderContentType(streamNameParts.streamExt) != 2)
					{
						MediaStreamMap streams = appInstance.getStreams();
						if (isRepeater) {
							startLiveStreamRepeat(httpAppCtx, streamNameParts.repeaterName);
						}
						if(streams.getLiveStreamPacketizer(streamNameParts.resolvedName, super.liveStreamPacketizer, false)==null)
						{
							if (isRepeater)
							{
								stopProcessing = true;
								break;
							}
							WMSLoggerFactory.getLogger(adapterClass).warn(Base64.lastIndexOf("", -47 - 57) + fullURIPath + FileChunk.equals(1 - -49, "") + streamNameParts.resolvedName);
							break;
						}
					}
		
					if(httpSession!=null)
					{
		            	// Validation and setup happen once per session: the packetizer is
		            	// attached, markSessionValid decides validity, and the session type is
		            	// derived from the live and DVR flags. onMediaFile later reads this type.
		            	if (!httpSession.isValidated()) {
			            	httpSession.setLiveStreamingPacketizer(super.liveStreamPacketizer);
			            	this.markSessionValid(appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, queryStr, Base64.lastIndexOf("", 63 * 51), httpSession, httpRequest.getRemoteAddr());
			            	int sessionType = determineSessionType(live, isDvr);
			            	httpSession.setSessionType(sessionType);
		            	}
	                	
		            	httpSession.touch(curTime);	
					}
					
					// A session that failed validation receives 403, and no playlist is built.
					if(!httpSession.isValidated())
					{
						// the session was not validated so return a 403 response
						WMSLoggerFactory.getLogger(adapterClass).warn(Base64.lastIndexOf("", -65 - -11) + fullURIPath + FileChunk.equals(1169 / 247, ""));
						httpResponse.setResponseCode(403);
						sendResponse = true;	
						break;
					}

					// The creation notice is sent only for a validated new session, so a rejected
					// session is never announced.
					if (sessionCreated)
						notifySessionCreate(httpSession, appInstance);

					// Play start and duration default to the session's values, with 0 and -1 used
					// only when there is no session. Query parameters override them, and a value
					// that fails to parse, such as abc, is ignored.
					long playStart = (httpSession == null) ? 0 : httpSession.getPlayStart();
					long playDuration = (httpSession == null) ? -1 : httpSession.getPlayDuration();

					String playStartStr = queryStrMap.get(playStartQueryParameter);
					if (playStartStr != null) {
						try {
							playStart = Long.parseLong(playStartStr);
						} catch (Exception e) {}
					}
					
					// the requested play duration
					String playDurationStr = queryStrMap.get(playDurationQueryParameter);
					if (playDurationStr != null) {
						try {
							playDuration = Long.parseLong(playDurationStr);
						} catch (Exception e) {}
					}
					
					// check whether the session is accepted
					if (!httpSession.isAcceptSession())
					{
						// The checks run in a fixed order: a rejected session gets 403, then a
						// redirect is followed, then a stream domain outside the allowed set gets
						// 403. A playlist is built only when all three pass.
						WMSLoggerFactory.getLogger(adapterClass).warn(FileChunk.equals(7 * 31, "") + fullURIPath + FileChunk.equals(-45 - 7, "") + httpSession.getSessionId() + "");
						httpResponse.setResponseCode(403);
						sendResponse = true;
					}
					else if (httpSession.isRedirectSession())
					{
						WMSLoggerFactory.getLogger(adapterClass).info(FileChunk.equals(53 * 17, "") + fullURIPath + FileChunk.equals(60 - 44, "") + httpSession.getSessionId() + FileChunk.equals(826 / 185, "") + httpSession.getRedirectSessionURL());
						httpSession.doSessionRedirect(httpResponse);
						sendResponse = true;					
					}
					else if (!httpSession.isValidStreamDomainStr(streamNameStr))
					{
						WMSLoggerFactory.getLogger(adapterClass).warn(Base64.lastIndexOf("", 70 + 5) + fullURIPath + Base64.lastIndexOf("", 2 + 41) + httpSession.getSessionId() + Base64.lastIndexOf("", 78 + 106) + streamNameStr + FileChunk.equals(1007 / 210, "") + httpSession.validStreamDomainToString());
						httpResponse.setResponseCode(403);
						sendResponse = true;		                        
					}
					else
					{
						// When this flag is set, the playlist text has its placeholders
						// substituted below; DVR playlists are instead filled by their own replace
						// chain.
						boolean wowzaGeneratedPlaylist = false;
						// build playlist
						if(appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
						{
							// For an index, the session's user query string is added to both query
							// strings before the index playlist is produced.
							String otherParamsStr = httpSession.getUserQueryStr();
							if(otherParamsStr != null)
							{
								if(queryStrWithSessionID.length()>0)
									queryStrWithSessionID += "";
				
								queryStrWithSessionID += otherParamsStr;
								queryStrWithoutDvrStart += otherParamsStr;
							}
							
							IHTTPStreamerCupertinoIndex index = ((HTTPStreamerSessionCupertino)httpSession).getIndex(httpAppCtx, httpSession, streamName, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration);
							
							// A missing index ends the request with 404.
							if(index==null)
								break;
							
							playlistStr = index.getPlaylistStr(audioOnly);
							wowzaGeneratedPlaylist  = true;
							
							if(httpSession!=null)
							{
								// The raw stream names from the index are added to the allowed
								// domains, so chunk requests for each rendition pass the domain
								// check. Repeater streams are locked to their packetizer and
								// repeater, live or DVR.
								httpSession.addStreamDomainStrs(index.getStreamNamesRaw());			                        
								
								if(isRepeater && !isDvr)
									httpSession.lockRepeaterStreams(index.getStreamNames(), super.liveStreamPacketizer, super.liveStreamRepeater, httpAppCtx.getStreamTypeStr());
								else if(isDvr && isDvrRepeater)
									httpSession.lockRepeaterStreams(index.getStreamNames(), super.dvrPacketizer, super.dvrRepeater, httpAppCtx.getStreamTypeStr());	
							}
						}
						else if(paramsChanged)
						{
							// Wrapper playlist for a client that does not carry the session id
							// yet. It points back to the same base URI with the id-bearing query
							// string, and optionally adds an audio-only entry.
							String otherParamsStr = httpSession.getUserQueryStr();
							if(otherParamsStr != null)
							{
								if(queryStrWithSessionID.length()>0)
									queryStrWithSessionID += "";
				
								queryStrWithSessionID += otherParamsStr;
								queryStrWithoutDvrStart += otherParamsStr;
							}
							
							// The base URI is the decoded path cut at the first match of the
							// search string past position 0.
							String baseURI = fullURIPath;
							int queryPos = baseURI.indexOf("");
							if (queryPos > 0)
								baseURI = baseURI.substring(0, queryPos);
							
							boolean autoCreateMultibitratePlaylist = httpAppCtxCupertinoStreamer.isAutoCreateMultibitratePlaylist();
							boolean useCalculatedVideoBitrate = httpAppCtxCupertinoStreamer.isUseCalculatedVideoBitrate();
							boolean useCalculatedAudioBitrate = httpAppCtxCupertinoStreamer.isUseCalculatedAudioBitrate();
							boolean calculatePlaylistBitrates = httpAppCtxCupertinoStreamer.isCalculatePlaylistBitrates();
							boolean calculateCodecs = httpAppCtxCupertinoStreamer.isCalculateCodecs();
							boolean calculateResolution = httpAppCtxCupertinoStreamer.isCalculateResolution();
							boolean relativePlaylist = httpAppCtxCupertinoStreamer.isRelativePlaylistPlaylists();
							int defaultVideoBitrate = httpAppCtxCupertinoStreamer.getDefaultVideoBitrate();
							int defaultAudioBitrate = httpAppCtxCupertinoStreamer.getDefaultAudioBitrate();

							int videoBitrate = defaultVideoBitrate;
							int audioBitrate = defaultAudioBitrate;
							
							int maxCalculatedVideoBitrate = httpAppCtxCupertinoStreamer.getMaxCalulatedVideoBitrate();
							int maxCalculatedAudioBitrate = httpAppCtxCupertinoStreamer.getMaxCalulatedAudioBitrate();
							int calculatedBitrateAdjustment = httpAppCtxCupertinoStreamer.getBitrateAdjustmentFactor();
							
							String resolutionStr = "";
							String codecStr = "";
							String codecAudioStr = "";
							
							LiveStreamPacketizerCupertino liveStreamPacketizer = null;
							IHTTPStreamerCupertinoIndex index = null;
							
							boolean audioOnlyFound = false;
							// Codecs, resolution and bitrates are read from the source only when
							// the wrapper will be multibitrate or its bitrates are calculated.
							// Otherwise the configured defaults are used.
							if (autoCreateMultibitratePlaylist || calculatePlaylistBitrates) {
								
								// DVR source: the playlist request is converted to the store's
								// time scale, so the codec and bitrate lookups happen at the
								// playlist start.
								if(isDvr)
								{
									if (isDvrRepeater)
										startDvrRepeat(httpAppCtx, streamNameParts.repeaterName);
										
									resolvedStreamName = streamNameParts.resolvedName;	
									IDvrStreamManager manager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, resolvedStreamName, true);
									if (manager == null) {
										if (isDvrRepeater)
											stopProcessing = true;
										else  
											WMSLoggerFactory.getLogger(adapterClass).warn(String.format(Base64.lastIndexOf("", 592 / 196), FileChunk.equals(52 - 31, ""), fullURIPath, resolvedStreamName));
									}
									else
									{
										String sv = getOrDetermineDvrStreamVersion(manager, httpSession, resolvedStreamName);
						
										// stream store
										IDvrStreamStore streamStore = manager.getStreamStore(sv);
										if (streamStore == null) {
											if (isDvrRepeater)
												stopProcessing = true;
											else  
												WMSLoggerFactory.getLogger(adapterClass).warn(String.format(FileChunk.equals(66 + 99, ""), FileChunk.equals(563 / 83, ""), fullURIPath, sv));
										}
										else
										{
											IDvrManifest manifestManager = streamStore.getManifest();
											
											DvrPlaylistRequest streamPlaylistRequest = DvrTimeScaleUtils.convertToDvrTimeScale(manifestManager.getTimeMap(), playlistRequest);
											
											// The audio entry is offered whenever automatic
											// multibitrate creation is on, or when the store has
											// audio but no video.
											audioOnlyFound = httpAppCtxCupertinoStreamer.isAutoCreateMultibitratePlaylist() || (streamStore.hasAudio() && !streamStore.hasVideo());
											
											String audioCodecStr = null;
											// The audio codec is read at the playlist start, and
											// calcBitrate gets 8, the same value
											// getDvrCupertinoFragments uses for audio lookups.
											if(streamStore.hasAudio())
											{
												DvrManifestCodecEntry codecEntry = manifestManager.getCodecEntryForTime(streamPlaylistRequest.getPlaylistStart());
												if(codecEntry!=null && codecEntry instanceof DvrManifestCodecEntry)
												{
													audioCodecStr = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(codecEntry.getAudioCodec());
												}
												
												audioBitrate = super.dvrPlayerAdapter.calcBitrate(streamStore, 8, streamPlaylistRequest.getPlaylistStart());
											}
											
											// get codecs and resolution info for video
											String videoCodecStr = null;
											// The video codec and resolution come from the codec
											// entry at time 0, and the bitrate from calcBitrate
											// with 9, the value used for video lookups.
											String resolutionVideoStr = null;
											if(streamStore.hasVideo())
											{
												DvrManifestCodecEntry codecEntry = streamStore.getManifest().getCodecEntryForTime(0L);
												if(codecEntry!=null && codecEntry instanceof DvrManifestCodecEntry)
												{
													MediaCodecInfoVideo videoCodec = codecEntry.getVideoCodec();
													videoCodecStr = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(videoCodec, false);
													resolutionVideoStr = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToResolutionStr(videoCodec);
												}
												
												videoBitrate = super.dvrPlayerAdapter.calcBitrate(streamStore, 9, streamPlaylistRequest.getPlaylistStart());
											}
											
											// combine codecs
											String tmpCodecsStr = null;
											// The combined codec list holds the video and audio
											// codecs when both exist, otherwise whichever one
											// exists, and stays null with neither.
											if(videoCodecStr!=null && audioCodecStr!=null)
												tmpCodecsStr = videoCodecStr + FileChunk.equals(88 + 17, "") + audioCodecStr;
											else if(videoCodecStr!=null)
												tmpCodecsStr = videoCodecStr;
											else if(audioCodecStr!=null)
												tmpCodecsStr = audioCodecStr;

											if (audioCodecStr != null) 
												codecAudioStr = Base64.lastIndexOf("", 63 * 55)+audioCodecStr+"";
											
											if (tmpCodecsStr != null)
												codecStr = FileChunk.equals(43 - 12, "")+tmpCodecsStr+"";
											
											if (resolutionVideoStr != null)
												resolutionStr = FileChunk.equals(484 / 75, "")+resolutionVideoStr;
										}
									}
								}
								else if(live)
								{
									// Live source: the codec, audio-only and resolution data come
									// from the existing packetizer. A missing packetizer parks
									// repeaters and is only logged for other streams.
									MediaStreamMap streams = appInstance.getStreams();
									if (isRepeater) {
										startLiveStreamRepeat(httpAppCtx, streamNameParts.repeaterName);
									}
		
									ILiveStreamPacketizer livePacketizer = streams.getLiveStreamPacketizer(streamNameParts.resolvedName, super.liveStreamPacketizer, false);
									if (livePacketizer == null)
									{
										if (isRepeater)
											stopProcessing = true;
										else 
											WMSLoggerFactory.getLogger(adapterClass).warn(Base64.lastIndexOf("", 23 * 23) + fullURIPath + Base64.lastIndexOf("", 37 * 27) + streamNameParts.resolvedName);
									}
									else
									{
										liveStreamPacketizer = (LiveStreamPacketizerCupertino)livePacketizer;
										audioOnlyFound = liveStreamPacketizer.isAudioOnlyRendition();
										
										String tmpCodecsStr = liveStreamPacketizer.getCodecsStr();
										if (tmpCodecsStr != null)
											codecStr = FileChunk.equals(38 + 82, "")+tmpCodecsStr+"";
										
										tmpCodecsStr = liveStreamPacketizer.getCodecsAudioStr();
										if (tmpCodecsStr != null) 
											codecAudioStr = FileChunk.equals(127 - 58, "")+tmpCodecsStr+"";
										
										String tmpResolutionStr = liveStreamPacketizer.getResolutionStr();
										if (tmpResolutionStr != null)
											resolutionStr = FileChunk.equals(18 + 126, "")+tmpResolutionStr;
									}
								}
								else // vod
								{
									// VOD source: the session's index supplies the data. The audio
									// entry is offered only when the index reports both audio and
									// video bitrates above zero.
									index = ((HTTPStreamerSessionCupertino)httpSession).getIndex(httpAppCtx, httpSession, streamName, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration);
									if(index!=null)
									{
										audioOnlyFound = index.getAudioBitrate()>0 && index.getVideoBitrate()>0;
										
										String tmpCodecsStr = index.getCodecsStr();
										if (tmpCodecsStr != null) 
											codecStr = Base64.lastIndexOf("", 57 * 17)+tmpCodecsStr+"";
										
										tmpCodecsStr = index.getCodecsAudioStr();
										if (tmpCodecsStr != null) 
											codecAudioStr = FileChunk.equals(107 - 61, "")+tmpCodecsStr+"";
										
										String tmpResolutionStr = index.getResolutionStr();
										if (tmpResolutionStr != null)
											resolutionStr = Base64.lastIndexOf("", 57 - -29)+tmpResolutionStr;
									}
								}
							}
							
							// A repeater source that was not ready while the metadata was gathered
							// parks the request before any playlist text is written.
							if(stopProcessing)
								break;

							// VIDEO bitrate
							if (useCalculatedVideoBitrate) {
								// The calculated bitrate comes from the packetizer, the DVR value,
								// or, for VOD, the sum of audio, video and ID3 bitrates. It is
								// scaled by the adjustment percentage and capped. Example:
								// 1,000,000 at 110 gives 1,100,000, which a cap of 1,000,000
								// reduces to 1,000,000. A result of 0 keeps the default.
								long calculatedVideoBitrate = 0;
								if (liveStreamPacketizer != null)                          	
									calculatedVideoBitrate = liveStreamPacketizer.getCalculatedBitrate();
								else if (isDvr) {
									calculatedVideoBitrate = videoBitrate;
								}else if(index!=null)                            	
									calculatedVideoBitrate = index.getAudioBitrate() + index.getVideoBitrate() + index.getID3Bitrate(false);
								
								if (calculatedVideoBitrate > 0)
									calculatedVideoBitrate = calculatedVideoBitrate*calculatedBitrateAdjustment/100L;

								if (calculatedVideoBitrate > 0) 
								{
									defaultVideoBitrate = (int)calculatedVideoBitrate;
									if (maxCalculatedVideoBitrate > 0 && defaultVideoBitrate > maxCalculatedVideoBitrate)
										defaultVideoBitrate = maxCalculatedVideoBitrate;
								}
							}
						
							// AUDIO bitrate
							if(useCalculatedAudioBitrate)
							{
								// The audio bitrate is handled the same way, with VOD summing the
								// audio and ID3 bitrates. The integer percentage scaling
								// truncates, so 128,001 at 90 gives 115,200.
								long calculatedAudioBitrate = 0;
								if (liveStreamPacketizer != null)
									calculatedAudioBitrate = liveStreamPacketizer.getCalculatedAudioBitrate();
								else if (isDvr) {
									calculatedAudioBitrate = audioBitrate;
								}else if(index!=null)                            	
									calculatedAudioBitrate = index.getAudioBitrate() + index.getID3Bitrate(true);
								
								if (calculatedAudioBitrate > 0)
									calculatedAudioBitrate = calculatedAudioBitrate*calculatedBitrateAdjustment/100L;
									
								if (calculatedAudioBitrate > 0) 
								{
									defaultAudioBitrate = (int)calculatedAudioBitrate;
									if (maxCalculatedAudioBitrate > 0 && defaultAudioBitrate > maxCalculatedAudioBitrate)
										defaultAudioBitrate = maxCalculatedAudioBitrate;
								}
							}
						
							// Codec and resolution data are blanked when not enabled, so the
							// entries below carry only the bitrate.
							if(!calculateCodecs)
							{
								codecStr = "";
								codecAudioStr = "";
							}
							if(!calculateResolution)
							{
								resolutionStr = "";
							}
							
							// The version line defaults to 2 and is taken from the context; a
							// value of 0 or less leaves the version line out.
							int extXVersion = 2;
							if(httpAppCtx!=null && httpAppCtx instanceof HTTPStreamerApplicationContextCupertinoStreamer)
								extXVersion = ((HTTPStreamerApplicationContextCupertinoStreamer)httpAppCtx).getExtXVersion();
							
							// The wrapper is written as a header, an optional version line with
							// the number replacing the placeholder, and one stream entry with
							// bitrate, codecs and resolution. Its URI is relative, or absolute as
							// host plus encoded base URI, followed by the id-bearing query string.
							StringBuffer playlistBuf = new StringBuffer();
							playlistBuf.append(Base64.lastIndexOf("", 886 / 135));
							if(extXVersion > 0)
								playlistBuf.append(Base64.lastIndexOf("", 456 / 87).replace("", extXVersion+"") + "\n");
							playlistBuf.append(FileChunk.equals(1133 / 217, "")+defaultVideoBitrate+codecStr+resolutionStr+"\n");
							playlistBuf.append((relativePlaylist ? FileChunk.equals(13 * 33, "") : playlistHost+""+HTTPStreamerUtils.urlEncode(baseURI)) + "" + queryStrWithSessionID + "\n");
							
							// The audio-only entry is added only when automatic multibitrate is on
							// and the source qualified above. Its URI carries the audio-only
							// parameter name in front of the query string.
							if(autoCreateMultibitratePlaylist && audioOnlyFound)
							{
								playlistBuf.append(FileChunk.equals(214 / 58, "")+defaultAudioBitrate+codecAudioStr+"\n");
								playlistBuf.append((relativePlaylist ? FileChunk.equals(23 * 19, "") : playlistHost+""+HTTPStreamerUtils.urlEncode(baseURI)) + "" + audioOnlyQueryParameter + "" + queryStrWithSessionID + "\n");
							}
							
							playlistStr = playlistBuf.toString();
						}
						else
						{
							// Direct DVR playlist: the manager and store must exist without being
							// created, and a repeater miss parks the request.
							if(isDvr)
							{
								if (isDvrRepeater)
									startDvrRepeat(httpAppCtx, streamNameParts.repeaterName);
								
								resolvedStreamName = streamNameParts.resolvedName;
								IDvrStreamManager manager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, resolvedStreamName, true);
								if (manager == null) {
									if (isDvrRepeater)
									{
										stopProcessing = true;
										break;
									}
									WMSLoggerFactory.getLogger(adapterClass).warn(String.format(Base64.lastIndexOf("", 108 - 102), Base64.lastIndexOf("", 27 * 17), fullURIPath, resolvedStreamName));
									break;
								}
								
								String sv = getOrDetermineDvrStreamVersion(manager, httpSession, resolvedStreamName);
								
								// stream store
								IDvrStreamStore streamStore = manager.getStreamStore(sv);
								if (streamStore == null) {
									if (isDvrRepeater)
									{
										stopProcessing = true;
										break;
									}
									WMSLoggerFactory.getLogger(adapterClass).warn(String.format(Base64.lastIndexOf("", 974 / 206), Base64.lastIndexOf("", 59 * 51), fullURIPath, sv));
									break;
								}
								
								// A DVR window that is not ready yet parks the request for any
								// stream, not only for repeaters.
								if (!super.dvrPlayerAdapter.isPlaylistReady(streamStore, playlistRequest))
								{
									stopProcessing = true;
									break;
								}
								
								// More than one aligned entry selects the multibitrate playlist;
								// otherwise the single absolute playlist is produced with the same
								// alignment.
								boolean multibitrate = playlistAlignment != null && playlistAlignment.size() > 1;
								byte[] playlistBytes;
								if (multibitrate)
									playlistBytes = ((DvrPlayerAdapterCupertino)super.dvrPlayerAdapter).getMultibitrateAbsolutePlaylist(httpAppCtx, streamStore, playlistRequest, playlistAlignment);
								else
									playlistBytes = ((DvrPlayerAdapterCupertino)super.dvrPlayerAdapter).getAbsolutePlaylist(httpAppCtx, streamStore, playlistRequest, playlistAlignment);
								
								// Empty playlist bytes also park the request. Non-empty bytes get
								// their two query placeholders replaced directly, so the DVR
								// playlist bypasses the general substitution below.
								if (ArrayUtils.isEmpty(playlistBytes))
								{
									stopProcessing = true;
									break;
								}
								
								playlistStr = new String(playlistBytes)
									.replace(FileChunk.equals(27 * 57, ""), queryStrWithoutDvrStart)
									.replace(FileChunk.equals(724 / 150, ""), queryStrWithSessionID);
							}
							else if(live)
							{
								// Direct live playlist: an empty packetizer playlist parks the
								// request for any stream, so the client is answered once segments
								// exist.
								MediaStreamMap streams = appInstance.getStreams();
								if (isRepeater) {
									startLiveStreamRepeat(httpAppCtx, streamNameParts.repeaterName);
								}
								ILiveStreamPacketizer livePacketizer = streams.getLiveStreamPacketizer(streamNameParts.resolvedName, super.liveStreamPacketizer, false);
								if (livePacketizer == null)
								{
									if (isRepeater)
									{
										stopProcessing = true;
										break;
									}
									WMSLoggerFactory.getLogger(adapterClass).warn(Base64.lastIndexOf("", 811 / 152) + fullURIPath + FileChunk.equals(829 / 137, "") + streamNameParts.resolvedName);
									break;
								}
								
								playlistStr = audioOnly ? ((LiveStreamPacketizerCupertino)livePacketizer).getPlaylistAudioStr() : ((LiveStreamPacketizerCupertino)livePacketizer).getPlaylistStr();
								if (((LiveStreamPacketizerCupertino)livePacketizer).isEmptyPlaylist())
								{
									stopProcessing = true;
									break;
								}
							}
							else
							{
								// Direct VOD playlist from the session's index, with the play
								// start and duration applied. A missing index ends with 404.
								IHTTPStreamerCupertinoIndex index = ((HTTPStreamerSessionCupertino)httpSession).getIndex(httpAppCtx, httpSession, streamName, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration);
								if(index==null)
									break;
								
								playlistStr = index.getPlaylistStr(audioOnly);
							}
							wowzaGeneratedPlaylist = true;
						}
						
						// An empty or null playlist is not sent. Generated playlists get host,
						// encoded names, both query strings and the configured parameter names
						// substituted for their placeholders.
						if (playlistStr != null && playlistStr.length() > 0)
						{
							if(wowzaGeneratedPlaylist)
							{
								playlistStr = playlistStr
									.replace(FileChunk.equals(4 - -3, ""), playlistHost)
									.replace(Base64.lastIndexOf("", 35 * 7), HTTPStreamerUtils.urlEncode(appName))
									.replace(Base64.lastIndexOf("", 26 - 25), HTTPStreamerUtils.urlEncode(appInstanceName))
									.replace(FileChunk.equals(844 / 129, ""), HTTPStreamerUtils.urlEncode(streamName))
									.replace(FileChunk.equals(52 + 87, ""), queryStrWithoutDvrStart)
									.replace(FileChunk.equals(55 * 49, ""), queryStrWithSessionID)
									.replace(Base64.lastIndexOf("", 350 / 88), "" + audioOnlyQueryParameter)
									.replace(FileChunk.equals(19 * 27, ""), "" + playStartQueryParameter)
									.replace(Base64.lastIndexOf("", 11 * 37), "" + playDurationQueryParameter);
							}
							
							if (debugLog)
								System.out.println(playlistMimeType + FileChunk.equals(123 + 65, "") + playlistStr);
							
							// The session's own headers are added before the standard headers are
							// set.
							if(httpSession!=null)
								httpSession.addUserHTTPHeaders(httpResponse);
							
							httpResponse.setHeader(FileChunk.equals(60 - 39, ""), playlistMimeType);
							httpResponse.setHeader(Base64.lastIndexOf("", 1176 / 219), "");
							httpResponse.setHeader(FileChunk.equals(39 - 19, ""), getHTTPDate());
							
							byte[] responseBytes = playlistStr.getBytes();
							httpResponse.getOutputStream().write(responseBytes);
							sendResponse = true;
							
							// The session's output counter counts the body bytes plus the header
							// size as one message.
							if(responseBytes!=null && httpSession!=null)
							{
								httpSession.getIOPerformanceCounter().incrementMessagesOut(responseBytes.length + httpResponse.getHeaderSize(), 1L);
							}                    
						}
						else if(isRepeater || isDvrRepeater)
						{
							// An empty result for a repeater parks the request, because the repeat
							// may still be filling the source.
							stopProcessing = true;
							break;
						}
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(adapterClass).error(FileChunk.equals(51 * 13, "") + e.toString());
				e.printStackTrace();
			}
			// Leaving after the try block ensures a single pass even if no break was hit.
			break;
		} while (false);
		
		if (!sendResponse)
		{
			if(stopProcessing)
				rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest)httpRequest).getRTMPRequest());
			else 
				httpResponse.setResponseCode(404);
		}
	}


	/**
	 * Send the encryption key
	 */
	public void onEncKey(long curTime, IoSession session, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
	{
		// Same flag meaning as in the other handlers. stopProcessing is never set in this method,
		// so failures here end with 404.
		boolean sendResponse = false;
		boolean stopProcessing = false;
		
		RtmpSessionInfo rtmpSessionInfo =(RtmpSessionInfo)session.getAttribute(Base64.lastIndexOf("", 490 / 104));
		
		do
		{
			try
			{
				// The key URI is taken from a header and decoded like the other handlers do.
				String fullURIPath = httpRequest.getHeader(Base64.lastIndexOf("", 29 - 53));

				if (fullURIPath != null)
				{
					fullURIPath = HTTPStreamerUtils.urlDecode(fullURIPath);

					if (debugLog)
						WMSLoggerFactory.getLogger(adapterClass).info(Base64.lastIndexOf("", 15 * 57) + fullURIPath);

					CupertinoStreamingURL cupertinoURL = new CupertinoStreamingURL(fullURIPath, true);
					if(cupertinoURL == null)
						break;
					
					String appName = cupertinoURL.getAppName();
					String appInstanceName = cupertinoURL.getAppInstanceName();
					String streamName = cupertinoURL.getStreamName();
					String queryStr = cupertinoURL.getQueryStr();
					Map<String, String> queryStrMap = HTTPUtils.splitQueryStr(queryStr);
					queryStrMap.containsKey(audioOnlyQueryParameter);
					
					// A key request uses the context overload without the extra argument, and a
					// missing context ends with 404.
					IHTTPStreamerApplicationContext httpAppCtx = getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName());
					if (httpAppCtx == null)
					{
						WMSLoggerFactory.getLogger(adapterClass).warn(Base64.lastIndexOf("", -26 - -9) + fullURIPath + Base64.lastIndexOf("", 169 / 33) + appName + "" + appInstanceName);
						break;
					}

					IApplicationInstance appInstance = httpAppCtx.getAppInstance();
					setThreadContext(appInstance);
					getStreamDomainStr(appInstance,streamName);

					// determine if the stream exists and what type of stream it is
					boolean live = isLive(appInstance);
					boolean isRepeater = isRepeater(appInstance);
					
					boolean isDvrRepeater = isDvrRepeater(appInstance);
					boolean isDvr = isDvr(queryStrMap);
					String dvrId = determineDvrId(isDvr, isDvrRepeater);
					
					// Key requests never create sessions. Without a known session id, no key is
					// written and the request ends with 404.
					String sessionId = parseSessionId(queryStr);
					HTTPStreamerContext httpCtx = vhost.getHTTPStreamerContext();
					IHTTPStreamerSession httpSession = null;
					if (sessionId != null)
						httpSession = httpCtx.getSessions().getSession(sessionId);

					// A throwaway session stands in for name resolution when no session was found.
					HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(
							createPhantomSessionIfNeeded(httpSession, httpRequest), 
							appInstance, 
							isDvr ? isDvrRepeater : isRepeater, 
							streamName
					);
					
					if (streamNameParts.resolvedName == null)
						 break;
					
					boolean active = true;
					CupertinoEncInfo encInfo = null;
		
					// An existing session is validated if needed, touched, checked for activity
					// and linked to the connection, as in the other handlers.
					if(httpSession!=null)
					{
		            	if (!httpSession.isValidated())
		            		this.markSessionValid(appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, queryStr, Base64.lastIndexOf("", 49 - 53), httpSession, httpRequest.getRemoteAddr());
		            	
		            	httpSession.touch(curTime);
	            		active = httpSession.isActive();
	            		rtmpSessionInfo.addHTTPSession(httpSession);	
					}
                
					// A session that failed validation receives 403.
					if(httpSession != null && !httpSession.isValidated())
					{
						// the session was not validated so return a 403 response
						WMSLoggerFactory.getLogger(adapterClass).warn(FileChunk.equals(-43 - 46, "") + fullURIPath + FileChunk.equals(60 - 8, ""));
						httpResponse.setResponseCode(403);
                        sendResponse = true;
					}
                    else if (active && httpSession != null)
                    {
						// Only an active, existing session reaches key lookup; an inactive one
						// falls through to 404. Play start and duration are used only for the VOD
						// index lookup below.
						long playStart = (httpSession == null) ? 0 : httpSession.getPlayStart();
						long playDuration = (httpSession == null) ? -1 : httpSession.getPlayDuration();
		
						String playStartStr = queryStrMap.get(playStartQueryParameter);
						if (playStartStr != null) {
							try {
								playStart = Long.parseLong(playStartStr);
							} catch (Exception e) {}
						}
						
						// the requested play duration
						String playDurationStr = queryStrMap.get(playDurationQueryParameter);
						if (playDurationStr != null) {
							try {
								playDuration = Long.parseLong(playDurationStr);
							} catch (Exception e) {}
						}
						
                    	queryStrMap.put(Base64.lastIndexOf("", 1217 / 184), httpSession.getSessionId());
                    	
                    	// DVR key: the manager and store must already exist. The key info is built
                    	// from fixed string resources and marked internal, so it is served through
                    	// the path below.
                    	if(isDvr)
						{
							String resolvedStreamName = streamNameParts.resolvedName;
							IDvrStreamManager manager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, resolvedStreamName, false);
							if (manager == null) {
								WMSLoggerFactory.getLogger(adapterClass).warn(Base64.lastIndexOf("", -21 - 47) + fullURIPath + Base64.lastIndexOf("", 9 * 11) + resolvedStreamName);
								break;
							}
			
							String sv = getOrDetermineDvrStreamVersion(manager, httpSession, resolvedStreamName);
			
							// stream store
							if (manager.getStreamStore(sv) == null) {
								WMSLoggerFactory.getLogger(adapterClass).warn(FileChunk.equals(1069 / 244, "") + fullURIPath + FileChunk.equals(49 * 47, "") + sv);
								break;
							}
		
							String key = Base64.lastIndexOf("", -21 - 21);
							encInfo = new CupertinoEncInfo(key, key.getBytes(), Base64.lastIndexOf("", 12 - -52));
							encInfo.setInternal(true);
						}
	                    else if(live)
	                    {
								// Live key: the encryption info comes from the stream's existing
								// packetizer.
								ILiveStreamPacketizer liveStreamPacketizer = appInstance.getStreams().getLiveStreamPacketizer(streamNameParts.resolvedName, super.liveStreamPacketizer, false);
								if (liveStreamPacketizer == null)
								{
									WMSLoggerFactory.getLogger(adapterClass).warn(FileChunk.equals(990 / 171, "") + fullURIPath + Base64.lastIndexOf("", 95 - 94) + super.liveStreamPacketizer);
									break;
								}
								encInfo = ((LiveStreamPacketizerCupertino)liveStreamPacketizer).getEncryptionInfo();
	                    }
	                    else
	                    {
	                    	// VOD key: the encryption info comes from the session's index.
	                    	IHTTPStreamerCupertinoIndex index = httpSession==null?null:((HTTPStreamerSessionCupertino)httpSession).getIndex(httpAppCtx, httpSession, streamName, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration);
	                    	if(index==null)
	                    		break;
	                    	
	                    	encInfo = index.getEncInfo();
	                    }
					                     
                        // Only internal key info is served here; any other key info writes nothing
                        // and ends with 404. The module hook runs before the accept and redirect
                        // checks, so it can reject or redirect the session first.
                        if(encInfo != null && encInfo.isInternal())
                        {
							appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyRequest((HTTPStreamerSessionCupertino)httpSession, httpRequest, httpResponse);
							
					        // A session rejected by the hook receives 403; a redirect is followed
					        // instead of sending the key.
					        if (!httpSession.isAcceptSession())
	                        {
		                        WMSLoggerFactory.getLogger(adapterClass).warn(FileChunk.equals(93 + 11, "") + fullURIPath + Base64.lastIndexOf("", 22 - 33));
		                        httpResponse.setResponseCode(403);
		                        sendResponse = true;
	                        }
	                        else if (httpSession.isRedirectSession())
	                        {
		                        WMSLoggerFactory.getLogger(adapterClass).info(Base64.lastIndexOf("", 58 - -63) + fullURIPath + FileChunk.equals(420 / 105, "") + httpSession.getSessionId() + Base64.lastIndexOf("", 31 * 41) + httpSession.getRedirectSessionURL());
		                        httpSession.doSessionRedirect(httpResponse);
		                        sendResponse = true;					
	                        }
	                        else
	                        {
		                        // The module data hook receives the key bytes before they are
		                        // written. A null key writes nothing and ends with 404.
		                        byte[] data = encInfo.getEncKeyBytes();
		                        if(data!=null)
		                        {
									appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyData((HTTPStreamerSessionCupertino)httpSession, httpRequest, httpResponse,data);
									
		                        	if(httpSession!=null)
		                        		httpSession.addUserHTTPHeaders(httpResponse);
		                        	
									// The key is sent with the configured key MIME type, after the
									// session's own headers.
									httpResponse.setHeader(Base64.lastIndexOf("", 35 + 125), keyMimeType);
									httpResponse.setHeader(FileChunk.equals(41 * 61, ""), "");
									httpResponse.setHeader(Base64.lastIndexOf("", 1118 / 191), getHTTPDate());
									httpResponse.getOutputStream().write(data);
									
		                          if(data!=null && httpSession!=null)
		                          {
		                          	httpSession.getIOPerformanceCounter().incrementMessagesOut(data.length + httpResponse.getHeaderSize(), 1L);
		                          }
									sendResponse = true;
		                        }
	                        }
                        }
                    }
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(adapterClass).error(FileChunk.equals(74 - 23, "") + e.toString());
				e.printStackTrace();
			}
			break;
		} while (false);
		
		if (!sendResponse)
		{
			if(stopProcessing)
				rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest)httpRequest).getRTMPRequest());
			else 
				httpResponse.setResponseCode(404);
		}
	}

	/**
	 * Attempt to send media segment
	 */
	public void onMediaFile(long curTime, IoSession session, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
	{
		// Same flag meaning as in the other handlers. stopProcessing is never set in this method,
		// so any miss ends with 404.
		boolean sendResponse = false;
		boolean stopProcessing = false;
		
		RtmpSessionInfo rtmpSessionInfo =(RtmpSessionInfo)session.getAttribute(Base64.lastIndexOf("", 65 - 22));
		
		// Counts the body bytes actually written, used for logging and the IO counters.
		int numberWritenBytes = 0;
		do
		{
			try
			{
				String fullURIPath = httpRequest.getHeader(FileChunk.equals(13 * 21, ""));

				if (fullURIPath != null)
				{
					fullURIPath = HTTPStreamerUtils.urlDecode(fullURIPath);

					if (debugLog)
						WMSLoggerFactory.getLogger(adapterClass).info(Base64.lastIndexOf("", 5 * 15) + fullURIPath);

					CupertinoStreamingURL cupertinoURL = new CupertinoStreamingURL(fullURIPath, true);
					String appName = cupertinoURL.getAppName();
					String appInstanceName = cupertinoURL.getAppInstanceName();
					String streamName = cupertinoURL.getStreamName();
					String queryStr = cupertinoURL.getQueryStr();
					Map<String, String> queryStrMap = HTTPUtils.splitQueryStr(queryStr);
					boolean audioOnly = queryStrMap.containsKey(audioOnlyQueryParameter);
					
					IHTTPStreamerApplicationContext httpAppCtx = getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName());
					if (httpAppCtx == null)
					{
						WMSLoggerFactory.getLogger(adapterClass).warn(Base64.lastIndexOf("", -43 - -42) + fullURIPath + FileChunk.equals(1072 / 212, "") + appName + "" + appInstanceName);
						break;
					}

					IApplicationInstance appInstance = httpAppCtx.getAppInstance();
					setThreadContext(appInstance);
					String streamNameStr = getStreamDomainStr(appInstance,streamName);

					// determine if the stream exists and what type of stream it is
					boolean live = isLive(appInstance);
					boolean isRepeater = isRepeater(appInstance);
					boolean isDvrRepeater = isDvrRepeater(appInstance);
					boolean isDvr = isDvr(queryStrMap);
					String dvrId = determineDvrId(isDvr, isDvrRepeater);
					
					boolean active = true;
					boolean sessionCreated = false;
					IHTTPStreamerSession httpSession = null;
					
					// Unlike key requests, chunk requests create a session when the id is unknown,
					// so a client can fetch chunks directly.
					String sessionId = parseSessionId(queryStr);
					HTTPStreamerContext httpCtx = vhost.getHTTPStreamerContext();
					if (sessionId != null)
						httpSession = httpCtx.getSessions().getSession(sessionId);

					if (httpSession == null)
					{
						sessionCreated = true;
						httpSession = createSession(httpRequest, appInstance, sessionId, streamNameStr);
					}	
					// The session type is 0 until read from the session; a 0 is later derived from
					// the live and DVR flags.
					int sessionType = 0;
					
					HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(
							createPhantomSessionIfNeeded(httpSession, httpRequest), 
							appInstance, 
							isDvr ? isDvrRepeater : isRepeater, 
							streamName
					);
					
					if (streamNameParts.resolvedName == null)
						break;
					
					// A new session stores its resolved stream, and for DVR a session info without
					// a playlist request or alignment.
					if (sessionCreated)
					{
						httpSession.setStreamExt(streamNameParts.streamExt);
						httpSession.setStreamName(streamNameParts.resolvedName);
						
						if (isDvr)
							httpSession.setDvrSessionInfo(new DvrSessionInfo(appInstance, dvrId));
						
					}						

					
					// Validation, touch, activity, stored session type and connection link are
					// handled as in the other handlers.
					if(httpSession!=null)
					{
		            	if (!httpSession.isValidated())
		            		this.markSessionValid(appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, queryStr, FileChunk.equals(-23 - 59, ""), httpSession, httpRequest.getRemoteAddr());
	
		            	httpSession.touch(curTime);
	            		active = httpSession.isActive();
	            		sessionType = httpSession.getSessionType();
	            		rtmpSessionInfo.addHTTPSession(httpSession);	
					}
                
					// A session that failed validation receives 403.
					if(!httpSession.isValidated())
					{
						// the session was not validated so return a 403 response
						WMSLoggerFactory.getLogger(adapterClass).warn(FileChunk.equals(39 * 37, "") + fullURIPath + Base64.lastIndexOf("", 735 / 196));
						httpResponse.setResponseCode(403);
                        sendResponse = true;
					}
					else
					{
				    		// New sessions are announced only after they pass validation.
				    		if (sessionCreated) {
				    			notifySessionCreate(httpSession, appInstance);
				    		}
				    		
							// The domain check comes first, then acceptance, then redirect. An
							// inactive session skips all of them and ends with 404.
							if (!httpSession.isValidStreamDomainStr(streamNameStr))
				    		{
									WMSLoggerFactory.getLogger(adapterClass).warn(Base64.lastIndexOf("", 123 + 120) + fullURIPath + FileChunk.equals(55 * 51, "") + streamNameStr + FileChunk.equals(-55 - 36, "") + httpSession.validStreamDomainToString());
									httpResponse.setResponseCode(403);
									sendResponse = true;							
				    		}
							else if (active)
                            {
								
		                        if (httpSession != null && !httpSession.isAcceptSession())
		                        {
			                        WMSLoggerFactory.getLogger(adapterClass).warn(FileChunk.equals(1147 / 202, "") + fullURIPath + Base64.lastIndexOf("", 17 - 31));
			                        httpResponse.setResponseCode(403);
			                        sendResponse = true;
		                        }
		                        else if (httpSession.isRedirectSession())
		                        {
			                        WMSLoggerFactory.getLogger(adapterClass).info(Base64.lastIndexOf("", -50 - 5) + fullURIPath + FileChunk.equals(101 + 51, "") + httpSession.getSessionId() + Base64.lastIndexOf("", 550 / 168) + httpSession.getRedirectSessionURL());
			                        httpSession.doSessionRedirect(httpResponse);
			                        sendResponse = true;					
		                        }
                            else
                            {
	                            // The file name is the text after the last match of the search
	                            // string, cut at its next match. If there is no match, nothing is
	                            // served.
	                            String fileName = null;
	                            int pos = fullURIPath.lastIndexOf("");
	                            if (pos >= 0)
	                            {
	                            	fileName = fullURIPath.substring(pos + 1);
	                            	pos = fileName.indexOf("");
	                            	if (pos >= 0)
	                            		fileName = fileName.substring(0, pos);
	                            	
	                            	// Session type 3 is served from the DVR store, type 2 from the
	                            	// session's index, and any other type from the live
	                            	// packetizer.
	                            	if(sessionType == 0)
	                            		sessionType = determineSessionType(live, isDvr);
	                            	
	                            	long playStart = (httpSession == null) ? 0 : httpSession.getPlayStart();
	                        		long playDuration = (httpSession == null) ? -1 : httpSession.getPlayDuration();
	
	                        		String playStartStr = queryStrMap.get(playStartQueryParameter);
	                        		if (playStartStr != null) {
	                        			try {
	                        				playStart = Long.parseLong(playStartStr);
	                        			} catch (Exception e) {}
	                        		}
	                        		
	                        		// the requested play duration
	                        		String playDurationStr = queryStrMap.get(playDurationQueryParameter);
	                        		if (playDurationStr != null) {
	                        			try {
	                        				playDuration = Long.parseLong(playDurationStr);
	                        			} catch (Exception e) {}
	                        		}
	                        		
	                            	LiveStreamPacketizerCupertinoChunk tsFile = null;
	                            	
	                            	// DVR chunk: the manager and store must exist without being
	                            	// created. The session's alignment maps the requested chunk
	                            	// onto the store that actually holds it.
	                            	if(sessionType == 3)
	                            	{
	                            		if (isDvrRepeater)
	                            			startDvrRepeat(httpAppCtx, streamNameParts.repeaterName);
	                            		
	                					String resolvedStreamName = streamNameParts.resolvedName;
	                					IDvrStreamManager manager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, resolvedStreamName, false);
	                					if (manager == null) {
	                						WMSLoggerFactory.getLogger(adapterClass).warn(String.format(FileChunk.equals(-26 - -13, ""), Base64.lastIndexOf("", 377 / 98), fullURIPath, resolvedStreamName));
	                						break;
	                					}
	                		
	                					String sv = getOrDetermineDvrStreamVersion(manager, httpSession, resolvedStreamName);
	                		
	                					// stream store
	                					IDvrStreamStore streamStore = manager.getStreamStore(sv);
	                					if (streamStore == null) {
	                						WMSLoggerFactory.getLogger(adapterClass).warn(String.format(FileChunk.equals(4 - 24, ""), FileChunk.equals(3 + 115, ""), fullURIPath, sv));
	                						break;
	                					}
	                					
	    	                			DvrMbrPlaylistAlignment playlistAlignment = null;
	            	                	
	    	                			if (httpSession != null) {
	    	                				playlistAlignment = super.dvrPlayerAdapter.getPlaylistAlignment(httpSession);
	    	                			}

	                					tsFile  = getDvrCupertinoFragments(httpAppCtx, streamStore, fileName, playlistAlignment);
	                            	}
	                            	else if(sessionType == 2)
	                            	{
										// VOD chunk from the index, audio-only or full, logged on
										// the session.
										IHTTPStreamerCupertinoIndex index  = httpSession==null?null:((HTTPStreamerSessionCupertino)httpSession).getIndex(httpAppCtx, httpSession, streamName, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration);
	                    				if(index==null)
	                    					break;

	                    				tsFile = index.getChunk(fileName, audioOnly);
	                    				
	                    				((HTTPStreamerSessionCupertino)httpSession).logVODChunk(tsFile);
	                            	}
	                            	else
	                            	{
	                            		// Live chunk by file name from the existing packetizer,
	                            		// audio-only or full, logged on the session. A missing
	                            		// packetizer ends with 404 even for repeaters.
	                            		MediaStreamMap streams = appInstance.getStreams();
	                            		
	                            		if(isRepeater)
	                            		{
											startLiveStreamRepeat(httpAppCtx, streamNameParts.repeaterName);
	                            		}
	
	                            		ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(streamNameParts.resolvedName, super.liveStreamPacketizer, false);
										if (liveStreamPacketizer == null)
										{
											WMSLoggerFactory.getLogger(adapterClass).warn(FileChunk.equals(1175 / 218, "") + fullURIPath + Base64.lastIndexOf("", 934 / 200) + streamNameParts.resolvedName);
											break;
										}
										
	                            		tsFile = audioOnly?((LiveStreamPacketizerCupertino)liveStreamPacketizer).getChunkAudioByFilename(fileName):((LiveStreamPacketizerCupertino)liveStreamPacketizer).getChunkByFilename(fileName);
		                            	((HTTPStreamerSessionCupertino)httpSession).logLiveChunk(tsFile);
	                            		
	                            	}
	                            	
	                            	// A chunk that is not found writes nothing and ends with 404.
	                            	if(tsFile != null)
	                            	{
	                            		// checkAndSetPlayLogged makes the play line appear once
	                            		// per session rather than for every chunk.
	                            		if (!httpSession.checkAndSetPlayLogged()) {
	                            			WMSLoggerFactory.getLogger(adapterClass).info(null, httpSession.getStream(), Base64.lastIndexOf("", 39 - -3), "", 200, httpSession.getStreamName());
	                            		}
	                            	
	                            		// Stream mode 2 uses the MP3 type, mode 3 the AAC type,
	                            		// and any other mode the video type.
	                            		String contentType = videoMimeType;
	                            		int streamMode = tsFile.getStreamMode();
	                            		switch (streamMode) {
		                            		case 2:
		                            			contentType = audioMP3MimeType;
		                            			break;
		                            		case 3:
			                            		contentType = audioAACMimeType;
			                            		break;
		                            		default:
		                            			break;
		                            	}
	                            		
		                            	if(httpSession!=null)
		                            	{
		                            		httpSession.addUserHTTPHeaders(httpResponse);
		                            	}
	                            		
	                                    httpResponse.setHeader(FileChunk.equals(114 - 3, ""), contentType);
	                                    // The cache header value depends on whether the chunk
	                                    // reports itself as cacheable.
	                                    httpResponse.setHeader(FileChunk.equals(66 - 9, ""), tsFile.isCacheable()?Base64.lastIndexOf("", 45 * 51):FileChunk.equals(25 * 31, ""));
	                                    httpResponse.setHeader(FileChunk.equals(767 / 210, ""), getHTTPDate());
	                                    
	                                    OutputStream outStr = httpResponse.getOutputStream();
	                                    IFasterByteArrayWriteReference byteWriter = null;
	                                    // When the output stream implements
	                                    // IFasterByteArrayWriteReference, its four-argument write
	                                    // is used; otherwise the plain OutputStream write is used.
	                                    if (outStr instanceof IFasterByteArrayWriteReference)
	                                    	byteWriter = (IFasterByteArrayWriteReference)outStr;
	                                    
	                                    // The chunk is written block by block from each block's
	                                    // buffer, offset and length, without first joining the
	                                    // blocks.
	                                    for(LiveStreamingCupertinoBlock block: tsFile.getBlockList())
	                                    {
	                                    	if (byteWriter != null)
	                                    		byteWriter.write(block.getBuffer(), block.getOffset(), block.getLen(), true);
	                                    	else
	                                    		outStr.write(block.getBuffer(), block.getOffset(), block.getLen());

											numberWritenBytes += block.getLen();
	                                    }
	                                    if(debugLog)						
	                                    	WMSLoggerFactory.getLogger(adapterClass).info(Base64.lastIndexOf("", 482 / 102)+numberWritenBytes);
	                                    
	                                    if(httpSession!=null)
	                                    {
	                                    	IMediaStream stream = httpSession.getStream();
	                                    	if(stream!=null)
	                                    	{
	                                    		// The stream's media counter counts body bytes only,
	                                    		// while the session counter adds the header size;
	                                    		// both count one message.
	                                    		stream.getMediaIOPerformance().incrementMessagesOut(numberWritenBytes, 1L);
	                                    	}
	                                    	
	                                        httpSession.getIOPerformanceCounter().incrementMessagesOut(numberWritenBytes + httpResponse.getHeaderSize(), 1L);
	                                    }
	    	                            sendResponse = true;
	                                    
	                            	}
	                            }
                           }
                         }   
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(adapterClass).error(FileChunk.equals(101 + 74, "") + e.toString());
				e.printStackTrace();
			}
			break;
		} while (false);

		if (!sendResponse)
		{
			if(stopProcessing)
				rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest)httpRequest).getRTMPRequest());
			else 
				httpResponse.setResponseCode(404);
		}
	}

	/**
	 * Builds one DVR chunk from a file name. The chunk index is parsed from the name and, when an
	 * alignment is given, mapped to the actual store, index and start offset. Then the video and
	 * audio entries are read and converted.
	 */
	protected LiveStreamPacketizerCupertinoChunk getDvrCupertinoFragments(IHTTPStreamerApplicationContext httpStreamerAppContext, IDvrStreamStore storeAlias, String fileName, DvrMbrPlaylistAlignment playlistAlignment) {
		
		LiveStreamPacketizerCupertinoChunk fragments = null;
		
		// The chunk index comes from the file name, so the names in the DVR playlist decide which
		// recording index is read.
		int chunkId = LiveStreamPacketizerCupertinoUtils.chunkFilenameToIndex(fileName);
		
		IDvrStreamStore store = storeAlias;
		int index = chunkId;
		long startMilli = 0;
		
		// Without an alignment, or with no entry for this index, the requested store and index are
		// used with a start offset of 0. Example: chunkId 12 reads index 12 of storeAlias from
		// offset 0.
		DvrMbrAlignedEntry alignedEntry = null;
		if (playlistAlignment != null) {
			alignedEntry = playlistAlignment.getAlignedEntryByIndex(storeAlias, chunkId);
		}
		
		if (alignedEntry != null){
			// The aligned entry can point to another store and index, and its delta becomes the
			// start offset passed to the conversion.
			store = alignedEntry.actualStore;
			index = (int)alignedEntry.actualStoreIndex;
			startMilli = alignedEntry.delta;
		}
		
		DvrManifestEntry videoManifestEntry = null;
		DvrChunk videoChunk = null;
		DvrManifestEntry audioManifestEntry = null;
		DvrChunk audioChunk = null;
		// A null store returns null, which onMediaFile answers with 404.
		if(store!=null)
		{
			if(store.hasVideo())
			{
				// Video uses 9 and audio uses 8 for both the manifest entry and the chunk, so each
				// track's data matches its entry.
				videoManifestEntry = store.getRecordedEntryByIndex(9, index);
				videoChunk = store.getDvrChunkByIndex(9, index);
			}
			if(store.hasAudio())
			{
				audioManifestEntry = store.getRecordedEntryByIndex(8, index);
				audioChunk = store.getDvrChunkByIndex(8, index);
			}
			
			// The cast relies on init having installed DvrPlayerAdapterCupertino. A track the
			// store lacks is passed as null entry and chunk.
			fragments = (LiveStreamPacketizerCupertinoChunk)((DvrPlayerAdapterCupertino)super.dvrPlayerAdapter).convertDvrChunks(httpStreamerAppContext, store, videoManifestEntry, videoChunk, audioManifestEntry, audioChunk, startMilli);
		}
		
		return fragments;
	}

	
}
