/*
 * Serves HTTP streaming requests that arrive over a MINA IoSession: manifests and bootstrap data,
 * media fragments, and a cross-domain policy text, chosen by path in serviceMsg. service is also
 * called on idle ticks, where it retries a request parked on the session's RtmpSessionInfo or
 * enforces idle and stalled-write timeouts. onPlaylist and onMediaFile resolve the application
 * context and stream name, find or create an HTTP streamer session, validate it, then read from
 * DVR stores, a live packetizer or an on-demand index. When a source is not ready, onPlaylist
 * parks the request instead of answering; otherwise an unfinished request ends with 404, or 403
 * when a session is refused.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignedEntry;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignmentManager;
import com.lanteza.wms.dvr.mbr.DvrMbrPlaylistAlignment;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerContext;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerStreamNameParts;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.dvr.DvrPlayerAdapterSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamingSanJoseBlock;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.vhost.IVHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.IoSession;

/**
 * Extends HTTPStreamerAdapterBase, which supplies the properties, vhost, session helpers,
 * packetizer names and dvrPlayerAdapter used here; init must run before any request so the
 * settings below are in place.
 */
public class HTTPStreamerAdapterSanJoseStreamer extends HTTPStreamerAdapterBase
{
	/**
	 * Class handed to every logger lookup in this adapter except the fragment-range debug message
	 * in onMediaFile, which logs under ModuleCore.
	 */
	private static final Class<HTTPStreamerAdapterSanJoseStreamer> logClass = HTTPStreamerAdapterSanJoseStreamer.class;
	
	/**
	 * Mirrors the logger's debug level, captured once at the end of init; it gates the extra
	 * info-level tracing in canHandle, serviceMsg, onPlaylist, onMediaFile and findDvrChunk, so
	 * changing the level later has no effect until init runs again.
	 */
	protected boolean debugLog = false;

	/**
	 * Minimum age in milliseconds of the cached cross-domain text before onCrossdomain reads the
	 * file again; with 5000, a request at t=12000 after a read at t=6000 triggers a reread (6000 >
	 * 5000), one at t=10000 does not (4000).
	 */
	public final static int CROSSDOMAIN_READ_FREQUENCY = 5000; 
		
	/**
	 * Milliseconds a parked request may keep being retried by idle ticks in service, measured from
	 * the request's create time; overridable in init.
	 */
	protected int requestTimeout = 8000;
	
	/**
	 * Idle milliseconds after which service closes a connection whose close-on-idle flag was set
	 * by serviceMsg from the request headers and that has nothing left to write.
	 */
	protected int tcpTimeToLive = 500;
	/**
	 * Idle milliseconds before service closes any other connection with nothing to write; it is
	 * also the limit for a connection whose queued write byte count stops changing.
	 */
	protected int tcpKeepAliveTimeout = 5000;
	
	/**
	 * Default content types, each replaced in init by its property when one is set.
	 */
	protected String playlistMimeType = FileChunk.equals(56 - 32, "");
	protected String videoMimeType = Base64.lastIndexOf("", 20 - -36);
	protected String audioAACMimeType = Base64.lastIndexOf("", 12 + 47);
	protected String audioMP3MimeType = Base64.lastIndexOf("", 88 + 88);
	protected String keyMimeType = FileChunk.equals(-49 - -33, "");
	/**
	 * Path of the cross-domain file, possibly holding variables; getCrossdomainFile expands it in
	 * place once a vhost is available and records that in crossdomainResolved.
	 */
	protected String crossdomainPath = FileChunk.equals(57 - 27, "");
	protected boolean crossdomainResolved = false;
	/**
	 * Time of the last read attempt on an existing cross-domain file (-1 before any), followed by
	 * the cached text served by onCrossdomain; null means nothing has been read yet.
	 */
	protected long lastCrossdomainRead = -1;
	protected String crossdomainStr = null;
	/**
	 * Names of the query parameters whose values override the session's play start and duration
	 * when onPlaylist renders a manifest or bootstrap.
	 */
	protected String playStartQueryParameter = Base64.lastIndexOf("", 3 * 37);
	protected String playDurationQueryParameter = FileChunk.equals(5 + 62, "");
	
	/**
	 * Calls the base init first, then installs a DvrPlayerAdapterSanJose; the two debug flags are
	 * read with that adapter's current values as defaults, and every other setting falls back to
	 * its field's current value when its property is absent.
	 */
	@Override
	public void init()
	{
		super.init();

		// The playlist and fragment paths cast dvrPlayerAdapter to DvrPlayerAdapterSanJose, so any
		// replacement must keep that type or those casts throw ClassCastException inside the
		// request handlers.
		super.dvrPlayerAdapter = new DvrPlayerAdapterSanJose();
		
		boolean cDebug = getProperties().getPropertyBoolean(Base64.lastIndexOf("", 1266 / 197), super.dvrPlayerAdapter.isDebug());
		super.dvrPlayerAdapter.setDebug(cDebug);

		boolean cMbrDebug = getProperties().getPropertyBoolean(FileChunk.equals(35 + 42, ""), super.dvrPlayerAdapter.isMbrDebug());
		super.dvrPlayerAdapter.setMbrDebug(cMbrDebug);

		crossdomainPath = properties.getPropertyStr(FileChunk.equals(1051 / 208, ""), crossdomainPath);
		
		playlistMimeType = getProperties().getPropertyStr(Base64.lastIndexOf("", 109 + 69), playlistMimeType);
		videoMimeType = getProperties().getPropertyStr(FileChunk.equals(37 * 55, ""), videoMimeType);
		audioAACMimeType = getProperties().getPropertyStr(Base64.lastIndexOf("", 26 - -59), audioAACMimeType);
		audioMP3MimeType = getProperties().getPropertyStr(Base64.lastIndexOf("", 41 * 5), audioMP3MimeType);
		keyMimeType = getProperties().getPropertyStr(FileChunk.equals(348 / 112, ""), keyMimeType);
	
		// Integer properties; the timeouts are in milliseconds and are read by service on every
		// idle tick.
		requestTimeout = getProperties().getPropertyInt(Base64.lastIndexOf("", 10 - 33), requestTimeout);
		
		tcpTimeToLive = getProperties().getPropertyInt(FileChunk.equals(13 - 28, ""), tcpTimeToLive);
		tcpKeepAliveTimeout = getProperties().getPropertyInt(FileChunk.equals(100 + 5, ""), tcpKeepAliveTimeout);
		
		playStartQueryParameter = getProperties().getPropertyStr(Base64.lastIndexOf("", -8 - -14), playStartQueryParameter);
		playDurationQueryParameter = getProperties().getPropertyStr(Base64.lastIndexOf("", -31 - -57), playDurationQueryParameter);
		
		if (WMSLoggerFactory.getLogger(logClass).isDebugEnabled())
			debugLog = true;
	}
	
	/**
	 * Accepts a URI when the base adapter accepts the cut-down URI or, failing that, when it
	 * contains a fixed marker string; the decision is logged only under debugLog.
	 */
	@Override
	public boolean canHandle(String uri)
	{
		boolean result = false;
		
		int pos = uri.indexOf("");
		if (pos>=0)
			uri = uri.substring(0,pos);
		
		result = super.canHandle(uri);
				
		if (!result)
			result = (uri.indexOf(Base64.lastIndexOf("", -57 - 28)) >= 0);

		if (debugLog)
			WMSLoggerFactory.getLogger(logClass).info(Base64.lastIndexOf("", 94 + 63)+uri+FileChunk.equals(1094 / 206, "")+result);

		return result;
	}
	
	/**
	 * Entry point for both real requests and idle ticks on the same IoSession. Non-idle requests
	 * go straight to serviceMsg; idle ticks either retry the parked request or police connection
	 * timeouts, which is how parked playlist requests eventually get answered.
	 */
	public void service(IoSession session, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		long now = System.currentTimeMillis();
		
		if (request.getType() == RtmpRequestMessage.REQTYPE_IDLE)
		{
			// The parked request is taken and cleared before retrying, so serviceMsg may park it
			// again; only such a re-parked request is tested against requestTimeout.
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.lastIndexOf("", 95 + 1));
			RtmpRequestMessage pendingRequest = rtmpSessionInfo.getAndClearPendingRequest();
			if (pendingRequest != null)
			{
				serviceMsg(now, session, pendingRequest, response);
				// Drops a request that is still pending after the retry once its age exceeds
				// requestTimeout: created at t=1000 with the default 8000, a retry at t=9500 that
				// parks it again sees 8500 ms, clears it and answers 404, while one at t=8500
				// leaves it parked.
				if (rtmpSessionInfo.isPendingRequest() && (now - pendingRequest.getCreateTime()) > requestTimeout)
				{
					WMSLoggerFactory.getLogger(logClass).warn(Base64.lastIndexOf("", 4 + 87)+requestTimeout);

					rtmpSessionInfo.getAndClearPendingRequest();
					response.setResponseCode(404);
				}
			}
			else
			{
				// ttl is the time since the last read or write on the connection, and toWriteBytes
				// is what MINA still has queued to send.
				long ttl = now - session.getLastIoTime() ;
				long toWriteBytes = session.getScheduledWriteBytes();
				boolean timedout = false;
				// With nothing queued, the stall tracker is reset to -1 and the connection is
				// closed purely on idle time: tcpTimeToLive for close-on-idle connections,
				// tcpKeepAliveTimeout otherwise. Only the second case sets timedout.
				if (toWriteBytes <= 0)
				{
					// clear counters
					rtmpSessionInfo.setLastBytesToWriteBytes(-1);

					if (rtmpSessionInfo.isCloseOnIdle())
					{
						if (ttl >= tcpTimeToLive)
						{
							session.close();
						}
					}
					else
					{
						if (ttl >= tcpKeepAliveTimeout)
						{
							session.close();
							timedout = true;
						}
					}
				}
				else
				{
					long lastBytesToWriteBytes = rtmpSessionInfo.getLastBytesToWriteBytes();
					long lastBytesToWriteTimecode = rtmpSessionInfo.getLastBytesToWriteTimecode();
					// A write counts as stalled when the queued byte count equals the one seen on
					// an earlier tick; the connection closes once that has lasted longer than
					// tcpKeepAliveTimeout. Example: 2000 bytes queued at t=0 and still 2000 at
					// t=5001 closes it, while any change in the count restarts the clock below.
					if (lastBytesToWriteBytes != -1 && lastBytesToWriteBytes == toWriteBytes)
					{
						if (now-lastBytesToWriteTimecode > tcpKeepAliveTimeout)
						{
							session.close();
							timedout = true;
						}
					}
					else
					{
						rtmpSessionInfo.setLastBytesToWriteBytes(toWriteBytes);
						rtmpSessionInfo.setLastBytesToWriteTimecode(now);
					}
				}
				
				// Touching each HTTP streamer session registered on this connection keeps them
				// alive while the TCP connection stays open, even without new requests.
				if (!timedout)
				{
					Set<IHTTPStreamerSession> sessions = rtmpSessionInfo.getHTTPSession();
					for(IHTTPStreamerSession httpStreamerSession : sessions)
					{
						httpStreamerSession.touch(now);
					}
				}
			}
		}
		else
		{
			serviceMsg(now, session, request, response);
		}
	}
	
	/**
	 * Normalises the request path, records the close-on-idle flag from a request header, and
	 * dispatches by path shape to onPlaylist, onMediaFile or onCrossdomain. A path matching none
	 * of them gets no handler and no status here. Exceptions are logged and swallowed so one bad
	 * request does not escape into the caller.
	 */
	public void serviceMsg(long now, IoSession session, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		try
		{
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(FileChunk.equals(1179 / 246, ""));

			String cmp = request.getPath();

			// A path ending in the given suffix loses its last character before matching.
			if (cmp.endsWith(Base64.lastIndexOf("", 10 - -43)))
				cmp = cmp.substring(0,cmp.length()-1);

			if (debugLog)
				WMSLoggerFactory.getLogger(logClass).info(FileChunk.equals(61 - 27, "")+cmp);

			HTTPStreamerRequest httpRequest = new HTTPStreamerRequest(request);
			HTTPStreamerResponse httpResponse = new HTTPStreamerResponse(response);
			
			IVHost vhost = request.getVHost();
			
			httpRequest.getHeader(Base64.lastIndexOf("", 28 + 79));
			
			String connectionHeader = httpRequest.getHeader(Base64.lastIndexOf("", 980 / 190));
			// The flag is true only when the header is present and equals the fixed token ignoring
			// case; service reads it on later idle ticks to choose between tcpTimeToLive and
			// tcpKeepAliveTimeout.
			boolean closeOnIdle = (connectionHeader != null && connectionHeader.equalsIgnoreCase(FileChunk.equals(21 + 24, "")));
			rtmpSessionInfo.setCloseOnIdle(closeOnIdle);

			int pos = cmp.indexOf("");
			if (pos>=0)
			{
				cmp = cmp.substring(0,pos);
			}
			
			// Order matters: the manifest suffixes are tested before the fragment marker, so a
			// manifest path that also contains the marker still goes to onPlaylist. The boolean
			// passed on tells onPlaylist whether to render the text manifest or the binary
			// bootstrap data.
			if (cmp.endsWith(FileChunk.equals(983 / 192, "")) || cmp.endsWith(Base64.lastIndexOf("", 51 * 63)))
			{
				onPlaylist(now, session, vhost, httpRequest, httpResponse, cmp.endsWith(Base64.lastIndexOf("", 15 * 59)));
			}
			else if (cmp.indexOf(FileChunk.equals(19 * 19, "")) >= 0)
			{
				onMediaFile(now, session, vhost, httpRequest, httpResponse);
			}
			else if (cmp.endsWith(FileChunk.equals(651 / 171, "")))
			{
				onCrossdomain(now, session, vhost, httpRequest, httpResponse);
			}			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.lastIndexOf("", -53 - 16)+e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Returns the given session or, when it is null, a new HTTPStreamerSessionSanJose filled from
	 * the request but not passed through createSession, so resolveStreamName always has a session
	 * to read request details from.
	 */
	public IHTTPStreamerSession createPhantomSessionIfNeeded(IHTTPStreamerSession httpStreamerSession, IHTTPRequest req)
	{
		IHTTPStreamerSession result = httpStreamerSession;
		if (result == null)
		{
			result = new HTTPStreamerSessionSanJose();
			if (req != null)
				result.extractHTTPRequestInfo(req);
		}
		return result;
	}
	
	/**
	 * Builds a real session: copies request details, records the stream domain string that later
	 * isValidStreamDomainStr checks compare against, and registers it through the base
	 * createSession under sessionId, which may be null.
	 */
	protected IHTTPStreamerSession createSession(IHTTPRequest req,IApplicationInstance appInstance, String sessionId, String streamDomainStr)
	{
		IHTTPStreamerSession httpStreamerSession = new HTTPStreamerSessionSanJose();
		httpStreamerSession.extractHTTPRequestInfo(req);
		httpStreamerSession.addStreamDomainStr(streamDomainStr);
		createSession(httpStreamerSession, appInstance, sessionId);
		return httpStreamerSession;
	}

	/**
	 * Expands the variables in crossdomainPath once, using two entries taken from the vhost (its
	 * name and home path), and overwrites the field so later calls skip expansion. Until a vhost
	 * is set, the unexpanded path is used and expansion is attempted again on the next call.
	 */
	public File getCrossdomainFile()
	{
		if (!crossdomainResolved && vhost != null)
		{
			Map<String, String> vars = new HashMap<String, String>();
			vars.put(FileChunk.equals(194 / 58, ""), vhost.getName());
			vars.put(FileChunk.equals(-40 - 8, ""), vhost.getHomePath());
			
			crossdomainPath = SystemUtils.expandEnvironmentVariables(crossdomainPath, vars);
			
			crossdomainResolved = true;
		}
		
		return new File(crossdomainPath);
	}
	
	/**
	 * Serves the cross-domain text from a cache refreshed at most every CROSSDOMAIN_READ_FREQUENCY
	 * ms, replying with the text when it is non-empty and 404 otherwise.
	 */
	public void onCrossdomain(long now, IoSession session, IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		try
		{
			// Reloads on the first request or when the cache is older than the limit. If the file
			// no longer exists, the previous text stays cached and is still served, and the
			// timestamp is not advanced, so every request checks the file again.
			if (crossdomainStr == null || (now-lastCrossdomainRead) > CROSSDOMAIN_READ_FREQUENCY)
			{
				File file = getCrossdomainFile();
				if (file.exists())
				{
					BufferedReader reader = null;
	            	try
	            	{
		            	// Lines are rejoined with a newline after each one, so the served text
		            	// always ends in a newline and the file's own line endings are replaced by
		            	// single newlines.
		            	StringBuffer strBuffer = new StringBuffer();
	            		reader = new BufferedReader(new FileReader(file));
	            		String line = null;
	            		while ((line = reader.readLine()) != null) 
	            		{
	            			strBuffer.append(line + "\n");
	            		}

	            		// The cache is replaced only after the whole file is read; a read failure
	            		// is ignored and keeps the earlier text.
	            		crossdomainStr = strBuffer.toString();
	            	}
	            	catch(Exception e)
	            	{
	            	}
					finally
					{
						if (reader != null)
						{
							try
							{
								reader.close();
							}
							catch(Exception e) {}
						}
					}
					
					// Advanced even when the read failed, so a failing file is tried again only
					// after the next interval.
					lastCrossdomainRead = now;
				}
			}			

			// Null or empty cached text means there is nothing to serve and the reply is 404.
			boolean falseString = true;
	    	if (crossdomainStr == null)
	    		falseString = false;
	    	else if (crossdomainStr.length() == 0)
	    		falseString=false;
	    	
	    	try
	    	{
		        if (falseString)
		        {
		            resp.setHeader(Base64.lastIndexOf("", 29 - -23), "");
		            resp.setHeader(Base64.lastIndexOf("", 25 * 3), "");
		            resp.setHeader(FileChunk.equals(427 / 126, ""), "");

		            OutputStream os = resp.getOutputStream();
		            // getBytes uses the platform default charset.
		            os.write(crossdomainStr.getBytes());
		        }
		        else
		        {
		            resp.setResponseCode(404);
		        }
	    	}
	        catch(Exception e)
	        {
	        	WMSLoggerFactory.getLogger(logClass).error(FileChunk.equals(698 / 125, "")+e.toString());
	        }		
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.lastIndexOf("", -61 - 30)+e.toString());
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Answers a manifest request (f4mFile true) or a bootstrap request (false) in two phases: a
	 * readiness check for DVR and live-repeater sources that can park the request before any
	 * session exists, then session lookup or creation, validation and rendering from DVR stores, a
	 * live packetizer or an on-demand index. Every break out of handleRequest falls to the final
	 * block, which parks the request when requestIsPending is set and otherwise answers 404 unless
	 * a reply was already written.
	 */
	public void onPlaylist(long now, IoSession session, IVHost vhost, IHTTPRequest req, IHTTPResponse resp,boolean f4mFile)
	{
		boolean requestComplete = false;	// tells us if we sent the result back to the requester
		boolean requestIsPending = false;	// tells us if we will be servicing the request later (pending)
		
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.lastIndexOf("", 31 * 61));
		String httpSessionId = null;
		DvrMbrPlaylistAlignment  dvrMbrPlaylistAlignment = null;
		boolean isFirstABSTRequest = false;

		// cache DVR versions so that only one is chosen
		HashMap<String,String> dvrStreamVersionMap = new HashMap<String,String>();

		DvrPlaylistRequest dvrPlaylistRequest = null;

		// The label lets nested checks abandon handling with break; rtmpSessionInfo,
		// requestComplete and requestIsPending live outside the try so the final block can act on
		// them.
		handleRequest:
		try
		{
			// The request URL comes from a request header; when that header is missing nothing is
			// rendered and the request ends with 404.
			String url = req.getHeader(FileChunk.equals(63 * 43, ""));
			if (url != null)
			{
				String uri = HTTPStreamerUtils.urlDecode(url);
				if (uri.endsWith(FileChunk.equals(58 - 32, "")))
					uri = uri.substring(0, uri.length()-1);

				SanJoseStreamingURL ssURL = new SanJoseStreamingURL(uri, 1);
				
				String appName = ssURL.getAppName();
				String appInstanceName = ssURL.getAppInstanceName();
				String streamName = ssURL.getStreamName();
	
				String sourceStreamExt = null;
				requestIsPending = false;
				
				req.getHeader(Base64.lastIndexOf("", 49 - -25));
				
				String queryStr = ssURL.getQueryStr();
				// The query string is split and reassembled, giving a normalised form that is
				// later merged with the session's user query and substituted into the manifest
				// text.
				Map<String, String> queryPrams = HTTPUtils.splitQueryStr(queryStr);
				String queryStrFromSource = HTTPUtils.assembleQueryStr(queryPrams);
				
				// The key is used only in the warning below.
				String key = ""+uri+Base64.lastIndexOf("", 57 * 7)+appName+""+appInstanceName;
				
				IHTTPStreamerApplicationContext httpApplicationContext = getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName(), true);
				if (httpApplicationContext == null)
				{
					WMSLoggerFactory.getLogger(logClass).warn(FileChunk.equals(-4 - -32, "")+key+Base64.lastIndexOf("", 19 * 3)+appName+""+appInstanceName);
				}
				else
				{
					IApplicationInstance appInstance = httpApplicationContext.getAppInstance();
					setThreadContext(appInstance);
					String streamDomainStr = getStreamDomainStr(appInstance, streamName);
	
					HTTPStreamerContext httpStreamerContext = vhost.getHTTPStreamerContext();
					boolean live = isLive(appInstance);
					boolean repeater = isRepeater(appInstance);
					boolean dvrRepeater = isDvrRepeater(appInstance);
					
					// DVR mode comes from the query parameters here, while onMediaFile decides it
					// from the URL path with isDvrUrl.
					boolean isDvr = isDvr(queryPrams);
					String dvrId = determineDvrId(isDvr, dvrRepeater);
					
					IHTTPStreamerSession httpStreamerSession = null; 
					String bitRateStr = null;
					// Only bootstrap requests carry a fragment id with a session id and bitrate in
					// the URL; manifest requests never find an existing session, so each one
					// creates a new session further down. bitRateStr stays null when no positive
					// bitrate is present.
					if (!f4mFile)
					{
						SanJoseFragmentId sjfi = SanJoseFragmentId.parseURL(uri,false);
						
						if (sjfi != null)
						{
							httpSessionId = sjfi.getSessionId();
							bitRateStr = sjfi.getBitrate() > 0 ? sjfi.getBitrate() + "" : null;
							if (httpSessionId != null)
								httpStreamerSession = httpStreamerContext.getSessions().getSession(httpSessionId);
						}
					}
				
					// Readiness phase: every DVR source the request will need is checked before a
					// session exists, so a request that gets parked leaves no session behind.
					if (isDvr)
					{	
						// A phantom session is used because the real one may not exist yet; the
						// name is resolved again after the session is in place.
						HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(null, req), appInstance, isDvr?dvrRepeater:repeater, streamName);
						sourceStreamExt = streamNameParts.streamExt;
	
						if (streamNameParts.resolvedName == null)
						{
							// could not find/create resolved name
							break handleRequest;
						}
						else
						{
							// Content type 2 means the stream name is expanded through an index
							// into per-bitrate stream names, each with its own DVR store; any
							// other type uses a single store.
							if (appInstance.getMediaReaderContentType(sourceStreamExt) == 2)
							{
								IHTTPStreamerSanJoseIndex indexLive = null; 
								if (httpStreamerSession != null)
									indexLive = ((HTTPStreamerSessionSanJose)httpStreamerSession).getIndexLive(httpApplicationContext, httpStreamerSession, streamName, streamNameParts.streamExt, streamNameParts.resolvedName); 
								else
									indexLive = HTTPStreamerSessionSanJose.createIndexLive(httpApplicationContext, null, streamName, streamNameParts.streamExt, streamNameParts.resolvedName);

								// A missing index or one with no bitrates ends with 404, not a
								// pending retry.
								if (indexLive == null || indexLive.getBitrates().isEmpty())
								{
									break handleRequest;
								}
								else
								{
									Iterator<String> bitratesIter = indexLive.getStreamNames().iterator();
									List<IDvrStreamStore> dvrStores = new ArrayList<IDvrStreamStore>();
									
									// A missing manager or store marks the request pending but the
									// loop continues, so startDvrRepeat is called for every
									// bitrate in one pass rather than one bitrate per retry.
									while(bitratesIter.hasNext())
									{
										String bitrateStreamName = bitratesIter.next();
										
										if (dvrRepeater)
											startDvrRepeat(httpApplicationContext, MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, bitrateStreamName));

										IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, bitrateStreamName, true);
										if (dvrStreamManager == null)
										{
											requestIsPending = true;
											continue;
										}

										// Without a session the version is chosen through
										// dvrStreamVersionMap, which then seeds the new session's
										// DvrSessionInfo; with a session, its stored version and
										// playlist request are reused so repeated requests see the
										// same recording.
										String verStreamName = null;
										if (httpStreamerSession == null)
										{
											verStreamName = determineDvrStreamVersion(dvrStreamVersionMap, dvrStreamManager, bitrateStreamName);
										}
										else
										{
											DvrSessionInfo dvrSessionInfo = httpStreamerSession.getDvrSessionInfo();
											
											verStreamName = dvrSessionInfo.getStreamVersionName(bitrateStreamName, false);
											dvrPlaylistRequest = dvrSessionInfo.getPlaylistRequest();
										}
										
										IDvrStreamStore dvrStore = dvrStreamManager.getStreamStore(verStreamName);
										if (dvrStore == null)
										{
											requestIsPending = true;
											continue;
										}
	
										dvrStores.add(dvrStore);
									} 
									
									if (requestIsPending)
										break handleRequest;
									
									// The playlist request is built once from the stores and query
									// parameters and reused while rendering.
									if (dvrPlaylistRequest == null)
										dvrPlaylistRequest = dvrPlayerAdapter.getDvrPlaylistRequest(httpApplicationContext, dvrStores, queryPrams);
									
									if (dvrPlaylistRequest == null)
									{
										requestIsPending = true;
										break handleRequest;
									}
									
									// The multi-bitrate alignment is computed from the index
									// bitrates and the collected stores; after session creation
									// its id is saved in DvrSessionInfo, which onMediaFile uses to
									// map fragment indexes.
									if (dvrMbrPlaylistAlignment == null)
										dvrMbrPlaylistAlignment = DvrMbrAlignmentManager.getDvrMbrPlaylistAlignment(indexLive.getBitrates(), dvrStores);
									
									if (!dvrPlayerAdapter.isPlaylistReady(dvrStores, dvrPlaylistRequest))
									{
										requestIsPending = true;
										break handleRequest;
									}
								}
							}
							else
							{
								// Single-stream DVR: the same checks as above with one manager and
								// one store, where any failure parks the request.
								if (dvrRepeater)
									startDvrRepeat(httpApplicationContext, streamNameParts.repeaterName);
								
								String verStreamName = streamNameParts.resolvedName;
								
								IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, verStreamName, true);
								if (dvrStreamManager == null)
								{
									requestIsPending = true;
									break handleRequest;
								}
								
								if (httpStreamerSession == null)
								{
									verStreamName = determineDvrStreamVersion(dvrStreamVersionMap, dvrStreamManager, verStreamName);
								}
								else
								{
									DvrSessionInfo dvrSessionInfo = httpStreamerSession.getDvrSessionInfo();
									
									verStreamName = dvrSessionInfo.getStreamVersionName(verStreamName, false);
									dvrPlaylistRequest = dvrSessionInfo.getPlaylistRequest();
								}
								
								IDvrStreamStore dvrStore = dvrStreamManager.getStreamStore(verStreamName);
								if (dvrStore == null)
								{
									requestIsPending = true;
									break handleRequest;
								}
		
								if (dvrPlaylistRequest == null)
									dvrPlaylistRequest = dvrPlayerAdapter.getDvrPlaylistRequest(httpApplicationContext, dvrStore, queryPrams);
								
								if (!dvrPlayerAdapter.isPlaylistReady(dvrStore, dvrPlaylistRequest))
								{
									requestIsPending = true;
									break handleRequest;
								}
							}
						}
					}
					else if (repeater && live)
					{
						MediaStreamMap streams = appInstance.getStreams();
	
						HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(null, req), appInstance, isDvr?dvrRepeater:repeater, streamName);
						sourceStreamExt = streamNameParts.streamExt;
						if (streamNameParts.resolvedName == null)
						{
							// could not find/create resolved name
							break handleRequest;
						}
						else
						{
							if (appInstance.getMediaReaderContentType(sourceStreamExt) == 2)
							{
								IHTTPStreamerSanJoseIndex indexLive = null; 
								if (httpStreamerSession != null)
									indexLive = ((HTTPStreamerSessionSanJose)httpStreamerSession).getIndexLive(httpApplicationContext, httpStreamerSession, streamName, streamNameParts.streamExt, streamNameParts.resolvedName); 
								else
									indexLive = HTTPStreamerSessionSanJose.createIndexLive(httpApplicationContext, null, streamName, streamNameParts.streamExt, streamNameParts.resolvedName);
	
								if (indexLive == null)
								{
									break handleRequest;
								}
								else
								{
									Iterator<String> bitratesIter = indexLive.getStreamNames().iterator();
									while(bitratesIter.hasNext())
									{
										String bitratesStreamName = bitratesIter.next();
										
										// Each bitrate's repeat is started before its packetizer
										// is checked, so the first request starts every repeat and
										// a later retry can find them ready.
										if (repeater)
											startLiveStreamRepeat(httpApplicationContext, MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, bitratesStreamName));

										ILiveStreamPacketizer lspBase = streams.getLiveStreamPacketizer(bitratesStreamName, liveStreamPacketizer, false);
										if (lspBase == null)
										{
											requestIsPending = true;
											continue;
										}
										
										LiveStreamPacketizerSanJose lsp = (LiveStreamPacketizerSanJose)lspBase; 
										if (!lsp.isPlaylistReady())
											requestIsPending = true;
									}
									
									if (requestIsPending)
										break handleRequest;
								}
							}
							else
							{
								if (repeater)
									startLiveStreamRepeat(httpApplicationContext, streamNameParts.repeaterName);

								ILiveStreamPacketizer lspBase = streams.getLiveStreamPacketizer(streamNameParts.resolvedName, liveStreamPacketizer, false);
								if (lspBase == null)
								{
									requestIsPending = true;
									break handleRequest;
								}
								
								LiveStreamPacketizerSanJose lsp = (LiveStreamPacketizerSanJose)lspBase; 
								if (!lsp.isPlaylistReady())
								{
									requestIsPending = true;
									break handleRequest;
								}
							}
						}
					}
					
					if (debugLog)
						WMSLoggerFactory.getLogger(logClass).info(Base64.lastIndexOf("", 386 / 68)+httpSessionId);
	
					// Session creation happens only after the readiness phase passed;
					// httpSessionId is null for manifest requests, leaving the id to
					// createSession.
					boolean newSession = false;
					if (httpStreamerSession == null)
					{
						newSession = true;
						httpStreamerSession = createSession(req,appInstance,httpSessionId,streamDomainStr);
					}

					// Resolved again, now with the real session in place; this result is what the
					// session and the rendering below use.
					HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpStreamerSession, req), appInstance, isDvr?dvrRepeater:repeater, streamName);

					if (streamNameParts.resolvedName == null)
					{
						// could not find/create resolved name
					}
					else
					{
						if (httpStreamerSession == null)
						{
							// session creation failed
							WMSLoggerFactory.getLogger(logClass).warn(Base64.lastIndexOf("", 456 / 141)+uri+Base64.lastIndexOf("", 67 + 62)+appName+""+appInstanceName);
						}
						else
						{
							// A new session records the resolved name and extension; for DVR it
							// also gets a DvrSessionInfo built from the version choices, playlist
							// request and alignment id made in the readiness phase, so later
							// bootstrap and fragment requests reuse them.
							if (newSession)
							{
								httpStreamerSession.setStreamExt(streamNameParts.streamExt);
								httpStreamerSession.setStreamName(streamNameParts.resolvedName);
								
								if (isDvr)
								{
									String dvrPlaylistAlignmentId = null;
									if (dvrMbrPlaylistAlignment != null)
										dvrPlaylistAlignmentId = dvrMbrPlaylistAlignment.getId();
									
									httpStreamerSession.setDvrSessionInfo(new DvrSessionInfo(appInstance, dvrId, dvrStreamVersionMap, dvrPlaylistRequest, dvrPlaylistAlignmentId));
								}
							}
							// queryPrams is passed on to getDvrPlaylistRequest while rendering, so
							// the session id is among the parameters it sees.
							queryPrams.put(Base64.lastIndexOf("", 96 + 99), httpStreamerSession.getSessionId());
							
							// Registering the session on the connection lets idle ticks in service
							// touch it.
							rtmpSessionInfo.addHTTPSession(httpStreamerSession);
	
							if (httpStreamerSession != null)
							{
								// Validation runs once per session: it attaches the live
								// packetizer name, calls markSessionValid with the resolved name
								// and the caller's address, and sets the session type that
								// onMediaFile later uses to pick its data source.
								if (!httpStreamerSession.isValidated())
								{
									httpStreamerSession.setLiveStreamingPacketizer(liveStreamPacketizer);
									markSessionValid(appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, queryStr, Base64.lastIndexOf("", 17 * 13), httpStreamerSession, req.getRemoteAddr());
									httpStreamerSession.setSessionType(determineSessionType(live, isDvr));
								}
								// record time
								httpStreamerSession.touch(now);
							}
							
							// markSessionValid did not validate the session, so the reply is 403.
							if (!httpStreamerSession.isValidated())
							{
								// rejected
								WMSLoggerFactory.getLogger(logClass).warn(Base64.lastIndexOf("", -56 - 9));
								resp.setResponseCode(403);
								requestComplete = true;
							}
							else
							{
								// Creation is announced only for new sessions that passed
								// validation. The checks that follow run in order: a refused
								// session gets 403, a redirected one gets the redirect reply, and
								// a stream domain the session does not cover gets 403.
								if (newSession)
									notifySessionCreate(httpStreamerSession, appInstance);
	
								if (!httpStreamerSession.isAcceptSession())
								{
									resp.setResponseCode(403);
									requestComplete = true;
								}
								else if (httpStreamerSession.isRedirectSession())
								{
									WMSLoggerFactory.getLogger(logClass).info(FileChunk.equals(713 / 209, "")+uri+FileChunk.equals(115 + 25, "")+httpStreamerSession.getSessionId()+FileChunk.equals(-37 - -34, "")+httpStreamerSession.getRedirectSessionURL());
									httpStreamerSession.doSessionRedirect(resp);
									requestComplete = true;
								}
								else if (!httpStreamerSession.isValidStreamDomainStr(streamDomainStr))
								{
									resp.setResponseCode(403);
									requestComplete = true;
								}
								else
								{
									String userQueryStr = httpStreamerSession.getUserQueryStr();
									if (userQueryStr != null)
									{
										if (queryStrFromSource.length()>0)
											queryStrFromSource += "";
										queryStrFromSource += userQueryStr;
									}

									// The play window starts from the session's values and can be
									// overridden per request by the configured query parameters;
									// if the start parameter holds 30000, playStart becomes 30000,
									// while a non-numeric value fails parseLong and the session
									// value stays.
									long playStart = (httpStreamerSession == null ? 0 : httpStreamerSession.getPlayStart());
									long playDuration = (httpStreamerSession == null ? -1 : httpStreamerSession.getPlayDuration());

									String playlistPlayStartStr = queryPrams.get(playStartQueryParameter);
									if (playlistPlayStartStr != null)
									{
										try
										{
											playStart = Long.parseLong(playlistPlayStartStr);
										}
										catch(Exception e) {}
									}

									String playlistPlayDurationStr = queryPrams.get(playDurationQueryParameter);
									if (playlistPlayDurationStr != null)
									{
										try
										{
											playDuration = Long.parseLong(playlistPlayDurationStr);
										}
										catch(Exception e) {}
									}

									// playlistStr holds a text manifest and dataBuff binary
									// bootstrap data; bootstrapVersion and chunkRange are filled
									// only when fragment-request debugging is enabled, and
									// streamName2 names the live stream whose bootstrap is sent.
									String playlistStr = null;
									byte dataBuff[] = null;
									
									int bootstrapVersion = -1;
									long chunkRange[] = null;
									String streamName2 = null;
									
									// render the playlist based on live or recorded
									if (isDvr)
									{
										// DVR rendering with a multi-bitrate index. The index is
										// read through the session this time, and every bitrate
										// name is added to the session's stream domains so
										// fragment requests for those names pass
										// isValidStreamDomainStr.
										if (appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
										{
											IHTTPStreamerSanJoseIndex indexLive = ((HTTPStreamerSessionSanJose)httpStreamerSession).getIndexLive(httpApplicationContext, httpStreamerSession, streamName, streamNameParts.streamExt, streamNameParts.resolvedName); 
											if (indexLive == null)
											{
												break handleRequest;
											}
											else
											{
												if (httpStreamerSession != null)
												{
													List<String> liveStreamNames = indexLive.getStreamNames();
													httpStreamerSession.addStreamDomainStrs(liveStreamNames);
													if (dvrRepeater)
														httpStreamerSession.lockRepeaterStreams(liveStreamNames, super.dvrPacketizer, super.dvrRepeater, httpApplicationContext.getStreamTypeStr());
												}
												
												// Manifest: every bitrate needs a DVR store. A
												// missing one is pending for DVR repeaters and only
												// a warning otherwise; either way no manifest is
												// sent on this request.
												if (f4mFile)
												{
													
													DvrSessionInfo dvrSessionInfo = httpStreamerSession.getDvrSessionInfo();
													DvrPlaylistRequest f4mDvrPlaylistRequest = dvrSessionInfo.getPlaylistRequest();
													
													Iterator<String> bitratesIter = indexLive.getStreamNames().iterator();
													boolean dvrStreamdsReady = true;
													List<IDvrStreamStore> dvrStores = new ArrayList<IDvrStreamStore>();
													
													while(bitratesIter.hasNext())
													{
														String bitrateStreamName = bitratesIter.next();
														IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, bitrateStreamName, false);
														if (dvrStreamManager == null)
														{
															dvrStreamdsReady = false;
															
															if (dvrRepeater)
																requestIsPending = true;
															else
																WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.equals(17 * 39, ""),Base64.lastIndexOf("", -57 - 27),uri,bitrateStreamName));
															
															continue;
														}
														
														String verStreamName = getOrDetermineDvrStreamVersion(dvrStreamManager, httpStreamerSession, bitrateStreamName);
														IDvrStreamStore dvrStore = dvrStreamManager.getStreamStore(verStreamName);
														if (dvrStore == null)
														{
															dvrStreamdsReady = false;
															if (dvrRepeater)
																requestIsPending = true;
															else
																WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.equals(65 + 41, ""),Base64.lastIndexOf("", 25 * 41),uri,verStreamName));
														
															continue;
														}
														
														dvrStores.add(dvrStore);
													}
													
													if (!dvrStreamdsReady)
														break handleRequest;
														
													// The session's stored playlist request is
													// preferred; one is built only when the session has
													// none.
													if (f4mDvrPlaylistRequest == null)
														f4mDvrPlaylistRequest = dvrPlayerAdapter.getDvrPlaylistRequest(httpApplicationContext, dvrStores, queryPrams);
													
													if (!dvrPlayerAdapter.isPlaylistReady(dvrStores, f4mDvrPlaylistRequest))
													{
														dvrStreamdsReady = false;
														requestIsPending = true;
													}
													
													if (!dvrStreamdsReady)
														break handleRequest;
														
													// A null manifest here ends with 404.
													playlistStr = ((DvrPlayerAdapterSanJose)dvrPlayerAdapter).getMultibitratePlaylistF4M(httpApplicationContext, uri, appInstance, dvrSessionInfo, streamNameParts.resolvedName, indexLive, f4mDvrPlaylistRequest, dvrMbrPlaylistAlignment);
													if (playlistStr == null)
													{
														WMSLoggerFactory.getLogger(logClass).warn(FileChunk.equals(43 * 3, "")+uri+Base64.lastIndexOf("", 7 + 25)+streamNameParts.resolvedName);
														break handleRequest;
													}
												}
												else
												{
													// Bootstrap for one bitrate: bitRateStr is mapped to
													// its stream name; when no name matches, dataBuff
													// stays null and the request ends with 404, or is
													// parked for DVR repeaters.
													String bitRateStreamName = indexLive.bitrateStrToStreamName(bitRateStr);
													if (bitRateStreamName != null)
													{
														IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, bitRateStreamName, false);
														if (dvrStreamManager == null)
														{
															if (dvrRepeater)
																requestIsPending = true;
															else
																WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.lastIndexOf("", -28 - 37),Base64.lastIndexOf("", 5 - -18),uri,bitRateStreamName));
															
															break handleRequest;
														}
														
														String verStreamName = getOrDetermineDvrStreamVersion(dvrStreamManager, httpStreamerSession, bitRateStreamName);
														IDvrStreamStore dvrStore = dvrStreamManager.getStreamStore(verStreamName);
														if (dvrStore == null)
														{
															if (dvrRepeater)
																requestIsPending = true;
															else
																WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.lastIndexOf("", -32 - 23),Base64.lastIndexOf("", -8 - -11),uri,verStreamName));
															
															break handleRequest;
														}
														
														dataBuff = ((DvrPlayerAdapterSanJose)dvrPlayerAdapter).getMultiBitratePlaylistAbst(httpApplicationContext, dvrStore, dvrPlaylistRequest, dvrMbrPlaylistAlignment);
													}
												}
											}
										}
										else
										{
											// Single-stream DVR: a missing manager or store parks
											// only for DVR repeaters and otherwise warns and ends
											// with 404, while an unready playlist always parks.
											String verStreamName = streamNameParts.resolvedName;
											
											IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, verStreamName, false);
											if (dvrStreamManager == null)
											{
												if (dvrRepeater)
													requestIsPending = true;
												else
													WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.lastIndexOf("", 21 * 57),Base64.lastIndexOf("", 49 - 8),uri,verStreamName));
												
												break handleRequest;
											}
											
											verStreamName = getOrDetermineDvrStreamVersion(dvrStreamManager, httpStreamerSession, verStreamName);
											IDvrStreamStore dvrStore = dvrStreamManager.getStreamStore(verStreamName);
											if (dvrStore == null)
											{
												if (dvrRepeater)
													requestIsPending = true;
												else
													WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.equals(45 * 43, ""),Base64.lastIndexOf("", 34 - 7),uri,verStreamName));
												
												break handleRequest;
											}
											
											if (dvrPlaylistRequest == null)
												dvrPlaylistRequest = dvrPlayerAdapter.getDvrPlaylistRequest(httpApplicationContext, dvrStore, queryPrams);
											
											if (!dvrPlayerAdapter.isPlaylistReady(dvrStore, dvrPlaylistRequest))
											{
												requestIsPending = true;
												break handleRequest;
											}
	
											if (f4mFile)
											{
												playlistStr = ((DvrPlayerAdapterSanJose)dvrPlayerAdapter).getPlaylistF4M(httpApplicationContext, dvrStore, dvrPlaylistRequest);
												if (playlistStr == null)
												{
													WMSLoggerFactory.getLogger(logClass).warn(FileChunk.equals(457 / 92, "")+uri+Base64.lastIndexOf("", 11 * 19)+verStreamName);
													break handleRequest;
												}
											}
											else
											{
												dataBuff = ((DvrPlayerAdapterSanJose)dvrPlayerAdapter).getPlaylistAbst(httpApplicationContext, dvrStore, dvrPlaylistRequest);
												if (dataBuff == null)
												{
													WMSLoggerFactory.getLogger(logClass).warn(FileChunk.equals(560 / 115, "")+uri+FileChunk.equals(67 + 25, "")+verStreamName);
													break handleRequest;
												}
											}
										}
									}
									else if (live)
									{
										MediaStreamMap streams = appInstance.getStreams();
	
										if (appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
										{
											IHTTPStreamerSanJoseIndex indexLive = ((HTTPStreamerSessionSanJose)httpStreamerSession).getIndexLive(httpApplicationContext, httpStreamerSession, streamName, streamNameParts.streamExt, streamNameParts.resolvedName); 
	
											if (indexLive == null)
											{
												break handleRequest;
											}
											else
											{
												if (httpStreamerSession != null)
												{
													List<String> liveStreamNames = indexLive.getStreamNames();
													httpStreamerSession.addStreamDomainStrs(liveStreamNames);
													if (repeater)
														httpStreamerSession.lockRepeaterStreams(liveStreamNames, liveStreamPacketizer, liveStreamRepeater, httpApplicationContext.getStreamTypeStr());
												}
	
												if (f4mFile)
												{
													// Collects ready packetizers per bitrate in index
													// order; any missing or unready one keeps the
													// manifest from being sent on this request.
													Map<String, LiveStreamPacketizerSanJose> mbrStreams = new HashMap<String, LiveStreamPacketizerSanJose>();
													List<String> streamList = new ArrayList<String>();
													
													Iterator<String> bitratesIter = indexLive.getStreamNames().iterator();
													boolean lspReady = true;
													while(bitratesIter.hasNext())
													{
														String bitratesStreamName = bitratesIter.next();
														
														ILiveStreamPacketizer lspBase = streams.getLiveStreamPacketizer(bitratesStreamName, liveStreamPacketizer, false);
														if (lspBase == null)
														{
															lspReady = false;
															if (repeater)
																requestIsPending = true;
															else
																WMSLoggerFactory.getLogger(logClass).warn(Base64.lastIndexOf("", -66 - 8)+uri+FileChunk.equals(971 / 218, "")+streamNameParts.resolvedName);
															continue;
														}
														
														LiveStreamPacketizerSanJose lsp = (LiveStreamPacketizerSanJose)lspBase; 
														if (!lsp.isPlaylistReady())
														{
															lspReady = false;
															requestIsPending = true;
															continue;
														}
														
														mbrStreams.put(bitratesStreamName, lsp);
														
														streamList.add(bitratesStreamName);
													}
													if (!lspReady)
														break handleRequest;

													playlistStr = LiveStreamPacketizerSanJose.getMultibitratePlaylistF4M(streamNameParts.resolvedName, indexLive, streamList, mbrStreams);
												}
												else
												{
													// bitRateStr is mapped to one bitrate's stream name,
													// kept in streamName2 for the first-request record;
													// when nothing matches, no data is sent.
													String bitRateStreamName = indexLive.bitrateStrToStreamName(bitRateStr);
													if (bitRateStreamName != null)
													{
														streamName2 = bitRateStreamName;
																										
														ILiveStreamPacketizer lspBase = streams.getLiveStreamPacketizer(bitRateStreamName, liveStreamPacketizer, false);
														if (lspBase == null)
														{
															if (repeater)
																requestIsPending = true;
															else
																WMSLoggerFactory.getLogger(logClass).warn(FileChunk.equals(25 - -64, "")+uri+Base64.lastIndexOf("", 51 * 63)+streamNameParts.resolvedName);
															
															break handleRequest;
														}
			
														LiveStreamPacketizerSanJose lsp = (LiveStreamPacketizerSanJose)lspBase;
														Object lspLockObj = lsp.getLock();
														
														isFirstABSTRequest = ((HTTPStreamerSessionSanJose)httpStreamerSession).isFirstABSTRequest(streamName2);
	
														// The packetizer lock is held while reading the
														// bootstrap data and, in debug mode, the chunk range
														// and bootstrap version, so all three come from the
														// same state. When isFirstABSTRequest reports true
														// for the stream, start data is sent; otherwise the
														// full data.
														synchronized(lspLockObj)
														{
															dataBuff = isFirstABSTRequest ? lsp.getABSTStartData() : lsp.getABSTFullData();
															if (((HTTPStreamerApplicationContextSanJoseStreamer)httpApplicationContext).isSanjoseDebugFragmentRequestErrors())
															{
																chunkRange = lsp.getChunkRange();
																bootstrapVersion = lsp.getABSTBoostrapVersion();
															}
														}
													}
												}
											}
										}
										else
										{
											// Single-stream live: streamName2 is set before the
											// lookup so the first-request record is kept under the
											// resolved name.
											streamName2 = streamNameParts.resolvedName;
											
											ILiveStreamPacketizer lspBase = streams.getLiveStreamPacketizer(streamNameParts.resolvedName, liveStreamPacketizer, false);
											if (lspBase == null)
											{
												if (repeater)
													requestIsPending = true;
												else
													WMSLoggerFactory.getLogger(logClass).warn(FileChunk.equals(43 * 33, "")+uri+Base64.lastIndexOf("", 84 + 12)+streamNameParts.resolvedName);
	
												break handleRequest;
											}
											LiveStreamPacketizerSanJose lsp = (LiveStreamPacketizerSanJose)lspBase; 
	
											if (!lsp.isPlaylistReady())
											{
												requestIsPending = true;
												break handleRequest;
											}
	
											if (f4mFile)
											{
												// The manifest text comes straight from the
												// packetizer.
												playlistStr = lsp.getPlaylistStr();
											}
											else
											{
												Object lspLockObj = lsp.getLock();
												isFirstABSTRequest = ((HTTPStreamerSessionSanJose)httpStreamerSession).isFirstABSTRequest(streamName2);
	
												synchronized(lspLockObj)
												{
													dataBuff = isFirstABSTRequest ? lsp.getABSTStartData() : lsp.getABSTFullData();
													if (((HTTPStreamerApplicationContextSanJoseStreamer)httpApplicationContext).isSanjoseDebugFragmentRequestErrors())
													{
														chunkRange = lsp.getChunkRange();
														bootstrapVersion = lsp.getABSTBoostrapVersion();
													}
												}
											}
										}
									}
									else
									{
										// On-demand content: the session's index is built for the
										// requested play window; a null index ends with 404.
										IHTTPStreamerSanJoseIndex index = ((HTTPStreamerSessionSanJose)httpStreamerSession).getIndex(httpApplicationContext, httpStreamerSession, streamName, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration);
										
										if (index == null)
										{
											// index not yet read in (or error occurred)
											break handleRequest;
										}
										else
										{
											if (f4mFile)
											{
												playlistStr = index.getPlaylistStr();
											}
											else
											{
												dataBuff = index.getABSTData(bitRateStr);
											}
										}
									}
	
									// Two fixed tokens in the manifest text are replaced: one with
									// the merged query string, or with nothing when that is empty,
									// and one with the session id, so requests built from the
									// manifest can carry the session id back.
									if (playlistStr != null && httpStreamerSession != null)
									{
										String usrKey = queryStrFromSource.replace("", FileChunk.equals(35 * 53, ""));
										
										playlistStr = (usrKey.length() > 0) ? playlistStr.replace(FileChunk.equals(65 + 28, ""), ""+usrKey) : playlistStr.replace(FileChunk.equals(65 + 28, ""), "");
										playlistStr = playlistStr.replace(FileChunk.equals(-1 - -14, ""), httpStreamerSession.getSessionId());
									}
	
									String mimeType = "";
									// Text manifests are sent as bytes in the platform default
									// charset with one content type; bootstrap data uses the
									// other.
									if (playlistStr != null)
									{
										dataBuff = playlistStr.getBytes();
										mimeType = FileChunk.equals(739 / 123, "");
									}
									else
										mimeType = FileChunk.equals(-43 - 20, "");
	
									// No data from a repeater or DVR repeater source parks the
									// request; otherwise it ends with 404.
									if (dataBuff == null)
									{
										if (repeater || dvrRepeater)
											requestIsPending = true;
									}
									else
									{
										if (debugLog)
											WMSLoggerFactory.getLogger(logClass).info(mimeType+Base64.lastIndexOf("", 1311 / 231)+DebugUtils.formatBytes(dataBuff, 0, 32));
										
										// Session-specific headers are added first, then the
										// content type, a cache header and the date.
										if (httpStreamerSession != null)
											httpStreamerSession.addUserHTTPHeaders(resp);	
	
										resp.setHeader(Base64.lastIndexOf("", 15 + 4), mimeType);
										resp.setHeader(Base64.lastIndexOf("", 404 / 88), "");
										resp.setHeader(FileChunk.equals(1087 / 164, ""), getHTTPDate());
	
										// Debug-only headers carry the bootstrap version and the
										// packetizer's chunk range.
										if (bootstrapVersion >= 0)
											resp.setHeader(Base64.lastIndexOf("", 28 + 6),bootstrapVersion+"");
										
										if (chunkRange != null)
											resp.setHeader(FileChunk.equals(15 * 43, ""),""+chunkRange[0]+""+chunkRange[1]);
										
										OutputStream os = resp.getOutputStream();
										os.write(dataBuff);
										requestComplete = true;
	
										// After a bootstrap is sent, the stream is recorded on the
										// session, which changes what isFirstABSTRequest reports
										// on the next bootstrap request for that stream.
										if (!f4mFile && streamName2 != null)
											((HTTPStreamerSessionSanJose)httpStreamerSession).addFirstABSTRequest(streamName2);
										
										// The session's counter counts header bytes together with
										// the body.
										if (dataBuff != null && httpStreamerSession !=null)
											httpStreamerSession.getIOPerformanceCounter().incrementMessagesOut(dataBuff.length+resp.getHeaderSize(), 1);
									}
								}
							}
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.equals(9 * 51, "")+e.toString());
			e.printStackTrace();
		}
		
		// Runs after every path, including exceptions: an unanswered pending request is stored on
		// the connection for service to retry on idle ticks, and any other unanswered request gets
		// 404.
		if (!requestComplete)
		{
			if (requestIsPending)
			{
				rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest)req).getRTMPRequest());
			}
			else
				resp.setResponseCode(404);
		}
	}
	
	/**
	 * Serves one media fragment. The session is found by the id in the fragment URL or created on
	 * the spot, validated, and the fragment is taken from DVR stores, the session's index or a
	 * live packetizer according to the session type, then written block by block.
	 */
	public void onMediaFile(long now, IoSession session, IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		boolean requestComplete = false;	// tells us if we sent the result back to the requester
		boolean requestIsPending = false;	// tells us if we will be servicing the request later (pending)
		DvrMbrPlaylistAlignment dvrMbrPlaylistAlignment = null;
		
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.lastIndexOf("", -84 + 102));

		// cache DVR versions so that only one is chosen
		HashMap<String,String> dvrStreamVersionMap = new HashMap<String,String>();

		handleRequest:
		try
		{
			String url = req.getHeader(Base64.lastIndexOf("", 51 + 44));
			if (url != null)
			{
				String uri = HTTPStreamerUtils.urlDecode(url);
				if (debugLog)
					WMSLoggerFactory.getLogger(logClass).info(Base64.lastIndexOf("", 59 - 23)+uri);
				
				SanJoseStreamingURL ssURL = new SanJoseStreamingURL(uri, 2);
				
				String appName = ssURL.getAppName();
				String appInstanceName = ssURL.getAppInstanceName();
				String streamName = ssURL.getStreamName();
				String queryStr = ssURL.getQueryStr();
				HTTPUtils.splitQueryStr(queryStr);
				
				boolean newSession = false;

				IHTTPStreamerApplicationContext httpApplicationContext = getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName());
				if (httpApplicationContext == null)
				{
					WMSLoggerFactory.getLogger(logClass).warn(Base64.lastIndexOf("", 7 * 23)+uri+FileChunk.equals(-15 - 4, "")+appName+""+appInstanceName);
				}
				else
				{
					IApplicationInstance appInstance = httpApplicationContext.getAppInstance();
					setThreadContext(appInstance);
					String streamDomainStr = getStreamDomainStr(appInstance, streamName);

					boolean live = isLive(appInstance);
					boolean repeater = isRepeater(appInstance);
					boolean dvrRepeater = isDvrRepeater(appInstance);
					
					// DVR mode is decided from the path here, not from query parameters as in
					// onPlaylist.
					boolean isDvr = isDvrUrl(uri);
					String dvrId = determineDvrId(isDvr, dvrRepeater);
					
					SanJoseFragmentId sjfi = SanJoseFragmentId.parseURL(uri,true);
					String sessionId = sjfi.getSessionId();
					String bitRateStr = "";
					
					// Without a positive bitrate the bitrate string is empty, not null as in
					// onPlaylist.
					bitRateStr = sjfi.getBitrate() > 0 ? sjfi.getBitrate() + "" : "";
					
					HTTPStreamerContext httpStreamerContext = vhost.getHTTPStreamerContext();
					IHTTPStreamerSession httpStreamerSession = null;
					
					// Unlike manifest requests, a fragment whose session id is unknown creates a
					// session directly.
					if (sessionId != null)
						httpStreamerSession = httpStreamerContext.getSessions().getSession(sessionId);

					if (httpStreamerSession == null)
					{
						httpStreamerSession = createSession(req,appInstance,sessionId,streamDomainStr);
						newSession = true;
					}

					HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpStreamerSession, req), appInstance, isDvr?dvrRepeater:repeater, streamName);

					if (streamNameParts.resolvedName == null)
					{
						// could not find/create resolved name
					}
					else
					{
						// A new session gets a DvrSessionInfo without version choices or playlist
						// request; versions are filled in below as fragments arrive.
						if (newSession)
						{
							httpStreamerSession.setStreamExt(streamNameParts.streamExt);
							httpStreamerSession.setStreamName(streamNameParts.resolvedName);
							
							if (isDvr)
								httpStreamerSession.setDvrSessionInfo(new DvrSessionInfo(appInstance, dvrId));
						}
						
						// sessionActive defaults to true; sessionType 0 means not yet set and is
						// derived below from the live and DVR flags.
						boolean sessionActive = true;
						int sessionType = 0;

						if (httpStreamerSession != null)
						{
							if (!httpStreamerSession.isValidated())
								markSessionValid(appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, queryStr, Base64.lastIndexOf("", 71 - 8), httpStreamerSession, req.getRemoteAddr());

							httpStreamerSession.touch(now);
							sessionActive = httpStreamerSession.isActive();
							sessionType = httpStreamerSession.getSessionType();
							
							rtmpSessionInfo.addHTTPSession(httpStreamerSession);
						}
						
						// Rejected by markSessionValid, so the reply is 403.
						if (!httpStreamerSession.isValidated())
						{
							WMSLoggerFactory.getLogger(logClass).warn(Base64.lastIndexOf("", 30 - 40));
							// rejected
							resp.setResponseCode(403);
							requestComplete = true;
						}
						else
						{
							if (newSession)
								notifySessionCreate(httpStreamerSession, appInstance);
	
							// The domain is checked before activity; an inactive session gets no
							// reply here and ends with 404.
							if (!httpStreamerSession.isValidStreamDomainStr(streamDomainStr))
							{
								resp.setResponseCode(403);
								requestComplete = true;
							}
							else if (sessionActive)
							{
								if (httpStreamerSession != null && !httpStreamerSession.isAcceptSession())
								{
									resp.setResponseCode(403);
									requestComplete = true;
								}
								else if (httpStreamerSession.isRedirectSession())
								{
									WMSLoggerFactory.getLogger(logClass).info(FileChunk.equals(41 - -43, "")+uri+FileChunk.equals(-35 - 49, "")+httpStreamerSession.getSessionId()+Base64.lastIndexOf("", 5 * 13)+httpStreamerSession.getRedirectSessionURL());
									httpStreamerSession.doSessionRedirect(resp);
									requestComplete = true;
								}
								else
								{
									// The play window comes from the fragment id and is passed to
									// the session's index for on-demand sessions.
									long playStart = sjfi.getPlayStart();
									long playDuration = sjfi.getPlayDuration();
								
									LiveStreamPacketizerSanJoseChunk chunk = null;
									
									long chunkRange[] = null;
									int index2 = uri.lastIndexOf("");
									if (index2 >= 0)
									{
										String fileName = uri.substring(index2+1);
										int index3 = fileName.indexOf("");
										if (index3 >= 0)
											fileName.substring(0, index3);

										if (sessionType == 0)
											sessionType = determineSessionType(live, isDvr);
											
										// Type 3 reads from DVR stores, type 2 from the session's
										// on-demand index, and any other type from a live
										// packetizer.
										if (sessionType == 3)
										{
											DvrSessionInfo dvrSessionInfo = httpStreamerSession.getDvrSessionInfo();
											
											String streamName2 = "";
											if (appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
											{
												IHTTPStreamerSanJoseIndex indexLive = ((HTTPStreamerSessionSanJose)httpStreamerSession).getIndexLive(httpApplicationContext, httpStreamerSession, streamName, streamNameParts.streamExt, streamNameParts.resolvedName); 
												if (indexLive == null)
												{
													break handleRequest;
												}
												else
												{
													// The alignment id is stored in DvrSessionInfo the
													// first time and reused afterwards. If the alignment
													// manager no longer holds that alignment, it is
													// rebuilt from the current stores and the new id
													// replaces the old one.
													if (dvrSessionInfo != null)
													{
														// should only need to setup once
														String dvrPlaylistAlignmentId = dvrSessionInfo.getPlaylistAlignmentId();
														if (dvrPlaylistAlignmentId == null)
														{
															dvrPlaylistAlignmentId = DvrMbrAlignmentManager.determineId(getDvrStores(appInstance,dvrId,httpStreamerSession, indexLive));
															dvrSessionInfo.setPlaylistAlignmentId(dvrPlaylistAlignmentId);
														}
														
														dvrMbrPlaylistAlignment = DvrMbrAlignmentManager.getDvrMbrPlaylistAlignment(dvrPlaylistAlignmentId);
														if (dvrMbrPlaylistAlignment == null)
														{
															List<IDvrStreamStore> dvrStores = getDvrStores(appInstance,dvrId,httpStreamerSession, indexLive);
															dvrMbrPlaylistAlignment = DvrMbrAlignmentManager.getDvrMbrPlaylistAlignment(indexLive.getBitrates(), dvrStores);
															if (dvrMbrPlaylistAlignment != null)
																dvrSessionInfo.setPlaylistAlignmentId(dvrMbrPlaylistAlignment.getId());
														}
													}
													
													// A bitrate that matches no stream gives a null
													// name, no chunk and a 404.
													streamName2 = indexLive.bitrateStrToStreamName(bitRateStr);
												}
											}
											else
												streamName2 = streamNameParts.resolvedName;
								
											if (streamName2 != null)
											{
												IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, streamName2, false);
												if (dvrStreamManager == null)
												{
													WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.lastIndexOf("", -40 - 42),Base64.lastIndexOf("", -38 - -54),uri,streamName2));
													break handleRequest;
												}
												
												String verStreamName = null;
												// The first fragment for a stream picks its version
												// and stores the mapping; once a mapping exists the
												// name is passed to getStreamStore unchanged.
												if (!dvrSessionInfo.hasStreamVersion(streamName2))
												{
													verStreamName = determineDvrStreamVersion(dvrStreamVersionMap, dvrStreamManager, streamName2);
													dvrSessionInfo.putStreamVersionMapping(streamName2, verStreamName);
												}
												else
													verStreamName = streamName2;
												
												IDvrStreamStore dvrStore = dvrStreamManager.getStreamStore(verStreamName);
												if (dvrStore == null)
												{
													WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.lastIndexOf("", 119 - 112),FileChunk.equals(114 + 86, ""),uri,verStreamName));
													break handleRequest;
												}
												
												// findDvrChunk maps the fragment id through the
												// alignment before reading the store.
												chunk = findDvrChunk(httpApplicationContext,dvrStore,sjfi.getFragmentId(),dvrMbrPlaylistAlignment);
											}
											
											// A missing chunk is logged; with no reply written the
											// request ends with 404.
											if (chunk == null)
												WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.equals(29 * 47, ""), FileChunk.equals(53 * 5, ""), sjfi.getFragmentId(), uri, streamName2));
										}
										else if (sessionType == 2)
										{
											IHTTPStreamerSanJoseIndex index = (httpStreamerSession == null ? null : ((HTTPStreamerSessionSanJose)httpStreamerSession).getIndex(httpApplicationContext, httpStreamerSession, streamName, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration));
											
											if (index == null)
											{
												// index not yet read in (or error occurred)
												break handleRequest;
											}
											else
											{
												// The chunk is picked by bitrate and fragment id
												// from the on-demand index and logged on the
												// session.
												chunk = index.getChunk(sjfi.getBitrate(), sjfi.getFragmentId());
												((HTTPStreamerSessionSanJose)httpStreamerSession).logVODChunk(chunk);
											}
										}
										else
										{
											MediaStreamMap streams = appInstance.getStreams();
											
											ILiveStreamPacketizer lspBase = null;
											// Multi-bitrate live content maps the bitrate to a
											// stream name first; a name that matches nothing
											// leaves no packetizer and the request ends with 404.
											if (appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
											{
												IHTTPStreamerSanJoseIndex indexLive = ((HTTPStreamerSessionSanJose)httpStreamerSession).getIndexLive(httpApplicationContext, httpStreamerSession, streamName, streamNameParts.streamExt, streamNameParts.resolvedName); 
												String streamName2 = indexLive.bitrateStrToStreamName(bitRateStr);
												if (streamName2 != null)
												{
													lspBase = streams.getLiveStreamPacketizer(streamName2, liveStreamPacketizer, false);
													
													if (lspBase == null)
													{
														WMSLoggerFactory.getLogger(logClass).warn(FileChunk.equals(21 + 12, "")+uri+FileChunk.equals(83 - 76, "")+streamNameParts.resolvedName);
														break handleRequest;	
													}
												}
											}
											else
											{
												lspBase = streams.getLiveStreamPacketizer(streamNameParts.resolvedName, liveStreamPacketizer, false);
												if (lspBase == null)
												{
													WMSLoggerFactory.getLogger(logClass).warn(Base64.lastIndexOf("", 760 / 134)+uri+FileChunk.equals(89 + 101, "")+streamNameParts.resolvedName);
													break handleRequest;
												}
											}
											
											if (lspBase != null)
											{
												if (((HTTPStreamerApplicationContextSanJoseStreamer)httpApplicationContext).isSanjoseDebugFragmentRequestErrors())
													chunkRange = ((LiveStreamPacketizerSanJose)lspBase).getChunkRange();
												
												// The fragment id is used directly as the
												// packetizer's chunk index; a miss is logged with
												// the available chunk range only in debug mode.
												chunk = ((LiveStreamPacketizerSanJose)lspBase).getChunkByIndex(sjfi.getFragmentId());
												
												if (chunk != null)
													((HTTPStreamerSessionSanJose)httpStreamerSession).logLiveChunk(chunk);
												else
													if (((HTTPStreamerApplicationContextSanJoseStreamer)httpApplicationContext).isSanjoseDebugFragmentRequestErrors())
														if (chunkRange != null)
															WMSLoggerFactory.getLogger(ModuleCore.class).info(FileChunk.equals(271 / 63, "")+appInstance.getContextStr()+""+streamName+Base64.lastIndexOf("", 43 * 13)+sjfi.getFragmentId()+FileChunk.equals(583 / 103, "")+chunkRange[0]+""+chunkRange[1]);
											}
										}
										
										if (chunk != null)
										{
											// The play log line is written only when
											// checkAndSetPlayLogged returns false.
											if (!httpStreamerSession.checkAndSetPlayLogged())
												WMSLoggerFactory.getLogger(logClass).info(null, httpStreamerSession.getStream(), FileChunk.equals(47 - 36, ""), "", 200, httpStreamerSession.getStreamName());

											String mimeType = Base64.lastIndexOf("", 7 + 120);

											if (httpStreamerSession != null)
												httpStreamerSession.addUserHTTPHeaders(resp);	

											resp.setHeader(FileChunk.equals(1016 / 149, ""), mimeType);
											// The cache header value is chosen by
											// chunk.isCacheable, one fixed value for cacheable
											// chunks and another for the rest.
											resp.setHeader(FileChunk.equals(57 * 13, ""), chunk.isCacheable() ? FileChunk.equals(98 + 33, "") : Base64.lastIndexOf("", 306 / 102));
											resp.setHeader(Base64.lastIndexOf("", 19 * 23), getHTTPDate());
											
											if (chunkRange != null)
												resp.setHeader(FileChunk.equals(42 + 105, ""),""+chunkRange[0]+""+chunkRange[1]);
											
											OutputStream os = resp.getOutputStream();
											int bytesWritten=0;
											IFasterByteArrayWriteReference bos = null;
											// Blocks are written without joining them into one
											// buffer: each block's buffer, offset and length go to
											// the four-argument write when the output stream
											// implements IFasterByteArrayWriteReference, and to
											// the plain OutputStream write otherwise.
											if (os instanceof IFasterByteArrayWriteReference)
												bos = (IFasterByteArrayWriteReference)os;
											
											List<LiveStreamingSanJoseBlock> dataBuffList = chunk.getBlockList();
											for(LiveStreamingSanJoseBlock block : dataBuffList)
											{
												if (bos != null)
													bos.write(block.getBuffer(), block.getOffset(), block.getLen(), true);
												else
													os.write(block.getBuffer(), block.getOffset(), block.getLen());
												
												bytesWritten += block.getLen();
											}
											
											// The stream's counter gets body bytes only and the
											// session's counter body plus header bytes; for blocks
											// of 1000, 500 and 250 bytes with 200 header bytes,
											// they grow by 1750 and 1950.
											if (httpStreamerSession != null )
											{
												IMediaStream stream = httpStreamerSession.getStream();
												if (stream != null )
													stream.getMediaIOPerformance().incrementMessagesOut(bytesWritten, 1);
												httpStreamerSession.getIOPerformanceCounter().incrementMessagesOut(bytesWritten+resp.getHeaderSize(), 1);
											}
											
											requestComplete = true;
										}
									}
								}
							}
						}
					}
				}
			}
		}
		catch(Exception e)
		{
	    	WMSLoggerFactory.getLogger(logClass).error(FileChunk.equals(3 + 66, "")+e.toString());
	    	e.printStackTrace();
		}

		// Nothing in this method sets requestIsPending, so an unanswered fragment request always
		// gets 404 rather than being parked.
		if (!requestComplete)
		{
			if (requestIsPending)
				rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest)req).getRTMPRequest());
			else
				resp.setResponseCode(404);
		}
	}
	
	/**
	 * Builds a fragment from a DVR store. When an alignment has an entry for this store and index,
	 * the entry supplies the store, index and time delta actually read; otherwise the given store
	 * and index are used with delta 0. Track type 9 is read when the store has video and type 8
	 * when it has audio; missing pieces are logged and passed on as null to convertDvrChunks,
	 * which receives the requested index, not the mapped one.
	 */
	private final LiveStreamPacketizerSanJoseChunk findDvrChunk(IHTTPStreamerApplicationContext httpStreamerAppContext,IDvrStreamStore dvrStore,long index,DvrMbrPlaylistAlignment dvrMbrPlaylistAlignment)
	{
		if (debugLog)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf("", 59 * 25),Base64.lastIndexOf("", 340 / 55),index));

		IDvrStreamStore ds = dvrStore;
		// The long index is narrowed to int.
		int chunkIndex = (int)index;
		DvrMbrAlignedEntry entry = null;
		long delta = 0;

		if (dvrMbrPlaylistAlignment != null)
		{
			entry = dvrMbrPlaylistAlignment.getAlignedEntryByIndex(dvrStore, index);
		}

		// For example, a request for index 120 whose entry points at index 118 of another store
		// reads that store's entries at 118, while convertDvrChunks still numbers the result 120
		// and applies the entry's delta.
		if (entry != null)
		{
			ds = entry.actualStore;
			chunkIndex = (int)entry.actualStoreIndex;
			delta = entry.delta;
		}

		DvrChunk vDvrChunk = null;
		DvrManifestEntry vme = null;
		DvrChunk aDvrChunk = null; 
		DvrManifestEntry ame = null;

		if (ds != null)
		{
			if (ds.hasVideo())					// have video tracks
			{
				vme = ds.getRecordedEntryByIndex(9, chunkIndex);
	
				if (vme == null)
					WMSLoggerFactory.getLogger(logClass).warn(FileChunk.equals(37 * 51, "")+chunkIndex);
	
				vDvrChunk = ds.getDvrChunkByIndex(9, chunkIndex);
				if (vDvrChunk == null)
					WMSLoggerFactory.getLogger(logClass).warn(FileChunk.equals(1095 / 213, "")+chunkIndex);	
			}
			
			if (ds.hasAudio())
			{
				ame = ds.getRecordedEntryByIndex(8, chunkIndex);
	
				if (ame == null)
					WMSLoggerFactory.getLogger(logClass).warn(FileChunk.equals(496 / 161, "")+chunkIndex);
	
				aDvrChunk = ds.getDvrChunkByIndex(8, chunkIndex);	
				if (aDvrChunk == null)
					WMSLoggerFactory.getLogger(logClass).warn(Base64.lastIndexOf("", 10 - -43)+chunkIndex);
			}
		}

		LiveStreamPacketizerSanJoseChunk chunk = (LiveStreamPacketizerSanJoseChunk)((DvrPlayerAdapterSanJose)dvrPlayerAdapter).convertDvrChunks(httpStreamerAppContext,(int)index, vme, vDvrChunk, ame, aDvrChunk, delta);

		return chunk;
	}
	
	/**
	 * Decides DVR mode from the URL path: the text before the position found by lastIndexOf is
	 * split on a regular expression, and the last piece, upper-cased, must start with a fixed
	 * prefix.
	 */
	private final boolean isDvrUrl(String uri)
	{
		int posDot = uri.lastIndexOf("");
		if (posDot >= 0)
		{
			String name = uri.substring(0,posDot);
			String parts[] = name.split(FileChunk.equals(-61 - -53, ""));
			if (parts.length >= 1)
			{
				String fragStr = parts[parts.length-1].toUpperCase();
				return fragStr.startsWith(FileChunk.equals(45 * 5, ""));
			}
		}
		return false;
	}
}
