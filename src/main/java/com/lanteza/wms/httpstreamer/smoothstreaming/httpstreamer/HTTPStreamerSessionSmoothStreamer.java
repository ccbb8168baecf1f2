/*
 * Represents one HTTP Smooth Streaming client session and caches one opened index per URL id, so
 * repeat requests reuse it. getIndex picks a playlist or a file index from the media reader
 * content type, then inits, opens and indexes it. It caches the index only if all three steps
 * succeed; otherwise it closes the partial index and returns null. shutdown closes every cached
 * index before the base shutdown runs. For validated sessions it then writes a disconnect log
 * entry between setting and clearing the logging values. The session also carries an optional live
 * playlist reference.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.HTTPStreamerSmoothStreamerIndexFile;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.HTTPStreamerSmoothStreamerIndexPlaylist;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.IHTTPStreamerSmoothStreamerIndex;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylist;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragmentList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HTTPStreamerSessionSmoothStreamer extends HTTPStreamerSessionBase
{
	/**
	 * The map is keyed by URL id. closeIndexes synchronizes on the map itself.
	 */
	private Map<String, IHTTPStreamerSmoothStreamerIndex> indexes = new HashMap<String, IHTTPStreamerSmoothStreamerIndex>();
	private SmoothStreamingLivePlaylist livePlaylist = null;

	/**
	 * Every instance starts with the same connection type, session protocol and a session timeout
	 * of 50000, replacing whatever the base constructor set.
	 */
	public HTTPStreamerSessionSmoothStreamer()
	{
		super();
		connectionHolder.setConnectionType(3);
		setSessionProtocol(0);
		setSessionTimeout(50000);
	}
	
	private final void closeIndexes()
	{
		// The map is copied and cleared under the lock, and the indexes are closed outside it. A
		// slow close then never holds the map lock, and the map is already empty while the closes
		// run.
		List<IHTTPStreamerSmoothStreamerIndex> l = new ArrayList<IHTTPStreamerSmoothStreamerIndex>();

		synchronized(indexes)
		{
			l.addAll(indexes.values());
			indexes.clear();
		}
		
		for(IHTTPStreamerSmoothStreamerIndex index : l)
		{
			index.close();
		}
	}

	@Override
	public void shutdown()
	{
		closeIndexes();
		super.shutdown();
		
		// Only validated sessions log a disconnect. The logging values are filled just before the
		// info call and cleared right after, so the entry carries this session's fields.
		if (isValidated())
		{
			updateLoggingValues();
			WMSLoggerFactory.getLoggerObj(getAppInstance()).info(null, null, Base64.lastIndexOf("", 59 * 43), "disconnect", 200, getSessionId());
			clearLoggingValues();
		}
	}	

	public boolean containsIndex(String urlId)
	{
		return indexes.containsKey(urlId);
	}
	
	/**
	 * A cached index is returned as-is. Example: a second call with the same urlId but a different
	 * bitrate or startTime returns the first index, and those arguments are ignored. Only a miss
	 * builds a new index.
	 */
	public IHTTPStreamerSmoothStreamerIndex getIndex(IHTTPStreamerSession httpSession, IHTTPStreamerApplicationContext appCtx, String streamName, String urlId, long bitrate, long startTime)
	{
		IApplicationInstance appInstance = appCtx.getAppInstance();

		IHTTPStreamerSmoothStreamerIndex index = null;
		index = indexes.get(urlId);
		
		if (index == null)
		{
			boolean isOK = false;
	    	try
	    	{
	    		// content type 2 is a playlist
	    		if (appInstance.getMediaReaderContentType(streamName) == 2)
	    			index = new HTTPStreamerSmoothStreamerIndexPlaylist();
	    		else
	    			index = new HTTPStreamerSmoothStreamerIndexFile();

	    		// The order is init, open, indexFile. The index is cached only after all three
	    		// return, so a failure in any of them never leaves a half-built index in the map.
	    		index.init(httpSession, appCtx, streamName, urlId, bitrate, startTime);
	    		
	    		index.open();
	    		index.indexFile();
	    		
	    		indexes.put(urlId, index);
	    		isOK = true;
	    	}
	    	catch(Exception e)
	    	{
				// Any exception is logged and leaves isOK false, which sends control to the
				// cleanup below.
				WMSLoggerFactory.getLogger(HTTPStreamerSessionSmoothStreamer.class).warn(FileChunk.equals(35 * 47, "")+e.toString());
	    		e.printStackTrace();
	    	}
	    	
	    	if (!isOK)
	    	{
	    		// An error from close is swallowed, so the caller always gets null rather than an
	    		// exception when creation fails.
	    		try
	    		{
		    		if (index != null)
		    			index.close();
	    		}
	    		catch(Exception e) {}
	    		
	    		index = null;
	    	}
		}
		
		return index;
	}

	@Override
	public void updateLoggingValues()
	{
		super.updateLoggingValues();
		// The base values are set first, and then the protocol label is added.
		WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf("", 1414 / 223), "http (smooth)");
	}

	@Override
	public void clearLoggingValues()
	{
		super.clearLoggingValues();
	}

	public SmoothStreamingLivePlaylist getLivePlaylist()
	{
		return livePlaylist;
	}

	public void setLivePlaylist(SmoothStreamingLivePlaylist livePlaylist)
	{
		this.livePlaylist = livePlaylist;
	}

	public void logLiveFragment(SmoothStreamerFragmentId fragmentId, RTPPacketFragmentList packets)
	{
	}
	
	public void logVODFragment(SmoothStreamerFragmentId fragmentId, RTPPacketFragmentList packets)
	{
	}
}
