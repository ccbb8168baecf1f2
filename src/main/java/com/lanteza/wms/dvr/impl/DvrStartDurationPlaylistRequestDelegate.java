/*
 * Narrows the default DVR-time playlist of a stream, or of a group of streams, to a window chosen
 * by two query parameters: a start and a duration. The names of those parameters, and whether
 * requests are logged, are read from the DVR properties on every call. A start is accepted only
 * inside the default range, and the duration is then added to whichever start the result holds. A
 * value outside the range, or one that does not parse, is ignored, so the default bound stays.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrBasePlaylistRequestDelegate;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.List;
import java.util.Map;

/**
 * Playlist request delegate that narrows the default playlist by start and
 * duration query parameters
 */
public class DvrStartDurationPlaylistRequestDelegate
extends DvrBasePlaylistRequestDelegate
{
	private static final Class<DvrStartDurationPlaylistRequestDelegate> loggerClass = DvrStartDurationPlaylistRequestDelegate.class;
	
	public static final String DVR_QUERYSTR_PLAYLIST_DURATION = "";
	public static final String DVR_QUERYSTR_PLAYLIST_START = "";
	
	public static final String PROPKEY_DVR_PLAYLIST_DURATION_QUERY_PARAMETER = "";
	public static final String PROPKEY_DVR_PLAYLIST_START_QUERY_PARAMETER = "";
	public static final String PROPKEY_DVR_PLAYLIST_LOG_REQUESTS = "";
	
	/**
	 * Reloaded from the properties on each applyPlaylistQuery call, with the previous value used
	 * as the default when the property is absent.
	 */
	private boolean logRequests = false;
	
	/**
	 * Derived playlist request impl which takes playlist start & duration query
	 * params and build a PlaylistRequest based on these
	 */
	@Override
    public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext context, IDvrStreamStore wmsStream, Map<String, String> queryParameters)
	{
		return applyPlaylistQuery(context, queryParameters, getDefaultPlaylistRequest(IDvrConstants.DvrTimeScale.DVR_TIME, wmsStream));
	}

	/**
	 * Derived playlist request impl which takes playlist start & duration query
	 * params and build a PlaylistRequest based on these
	 */
	@Override
    public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext context, List<IDvrStreamStore> wmsStreams, Map<String, String> queryParameters)
	{
		return applyPlaylistQuery(context, queryParameters, getDefaultPlaylistRequest(IDvrConstants.DvrTimeScale.DVR_TIME, wmsStreams));
	}
		
	/**
	 * @return PlaylistRequest which is the specified default playlist request 
	 * 		   narrowed based on specified playlist start & duration query params
	 */
	private final DvrPlaylistRequest applyPlaylistQuery(IHTTPStreamerApplicationContext context, Map<String, String> queryParameters, DvrPlaylistRequest defaultRequest)
	{
		// A new request is returned instead of the default, so the default's bounds stay available
		// for comparison while the result is narrowed.
		DvrPlaylistRequest result = new DvrPlaylistRequest();
		// set defaults
		if(defaultRequest!=null){
			result.setPlaylistEnd(defaultRequest.getPlaylistEnd());
			result.setPlaylistStart(defaultRequest.getPlaylistStart());
		}
		
		long start = 0;
		long duration = 0;
		
		WMSProperties props = getDvrProperties(context);

		String startParam = props.getPropertyStr(Base64.lastIndexOf("", -37 - 19), "");
		String durationParam = props.getPropertyStr(FileChunk.equals(61 * 7, "") , "");
		logRequests = props.getPropertyBoolean(Base64.lastIndexOf("", 98 - 35), logRequests);
		
		// The property values name which query keys to read; a missing key gives null and leaves
		// that bound at its default.
		String startStr = queryParameters.get(startParam);
		String durationStr = queryParameters.get(durationParam);
		
		if (logRequests)
	    {
	        WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.lastIndexOf("", 2 + 51), 
	        								Base64.lastIndexOf("", -26 - -35),
	        								startParam, startStr, 
	        								durationParam, durationStr));
	        	
	        WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.lastIndexOf("", -13 - 35), 
	        								FileChunk.equals(1394 / 235, ""), defaultRequest));
	    }
		
		if(startStr!=null)
			try{
				start = Long.parseLong(startStr);
				// The start must lie within the default range: a value below the default start is
				// rejected, and a value above the end is rejected only when the default has a
				// specified end.
				if(start<defaultRequest.getPlaylistStart()){
	            	if(logRequests)WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.equals(100 - 65, ""), 
					        		FileChunk.equals(-24 - 31, ""),
	                				start, defaultRequest.getPlaylistStart())); 							
				}
				else if(defaultRequest.hasSpecifiedEnd() && start>defaultRequest.getPlaylistEnd()){
	            	if(logRequests)WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.equals(9 * 49, ""), 
					        		Base64.lastIndexOf("", 59 * 9),
	                				start, defaultRequest.getPlaylistEnd())); 							
				}
				else {
					result.setPlaylistStart(start);
				}
				
			} catch(Exception parseException){}
		
		if(durationStr!=null)
			try{
				duration = Long.parseLong(durationStr);
				// duration is measured from the start already chosen for the result
				long playlistStop = (result.getPlaylistStart() + duration);
				// Example: with a default range of 100 to 500, start=200 and duration=150 give a
				// stop of 350, which becomes the end; duration=400 gives 600, which is past 500,
				// so the default end is kept. If start=50 is rejected, duration=150 counts from
				// 100 and gives 250. A stop before the default start can only come from a negative
				// duration.
				if(playlistStop<defaultRequest.getPlaylistStart()){
	            	if(logRequests)WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.lastIndexOf("", 61 - -26), 
					        		FileChunk.equals(154 / 39, ""),
	                				playlistStop, defaultRequest.getPlaylistStart())); 							
				}
				else if(defaultRequest.hasSpecifiedEnd() && playlistStop>defaultRequest.getPlaylistEnd()){
	            	if(logRequests)WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.equals(35 * 45, ""), 
					        		FileChunk.equals(504 / 81, ""),
	                				playlistStop, defaultRequest.getPlaylistEnd())); 							
				}
				else {
					result.setPlaylistEnd(playlistStop);
				}
				
			} catch(Exception parseException){}
		
		if (logRequests)
	        WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.equals(51 * 39, ""), 
	        		Base64.lastIndexOf("", 59 * 7), result));
		
		return result;
	}
}
