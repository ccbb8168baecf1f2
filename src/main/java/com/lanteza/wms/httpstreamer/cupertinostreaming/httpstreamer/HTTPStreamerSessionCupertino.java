/*
 * Keeps the per-session state of an HTTP streaming session: a cache of media indexes keyed by
 * master id, and the stream position reported as chunks are served. getIndex builds an index on
 * first request, choosing the playlist type when the application reports content type 2 and the
 * file type otherwise, and notifies the application context's VOD listeners after the create,
 * init, open and indexing steps. shutdown closes every cached index and notifies the listeners
 * before the base shutdown runs. logLiveChunk and logVODChunk move the position to the end of each
 * chunk, and the VOD path also logs a seek when chunk indexes jump.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.HTTPStreamerCupertinoIndexFile;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.HTTPStreamerCupertinoIndexPlaylist;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HTTPStreamerSessionCupertino extends HTTPStreamerSessionBase
{
	/**
	 * Index of the last VOD chunk logged; it stays -1 until the first one, so the first chunk is
	 * never treated as a seek.
	 */
	private long lastChunkIndex = -1;

	// indexes opened by this session, keyed by master id
	private Map<String,IHTTPStreamerCupertinoIndex> indexes = new HashMap<String,IHTTPStreamerCupertinoIndex>();
	
	public HTTPStreamerSessionCupertino()
	{
		super();
		
		connectionHolder.setConnectionType(2);
		setSessionProtocol(1);
		setSessionTimeout(20000);
	}
	
	private final void closeIndexes()
	{
		// The map is copied and cleared under its lock, then each index is closed outside it, so
		// close calls and listener callbacks don't hold the lock and a second call finds nothing
		// left to close.
		List<IHTTPStreamerCupertinoIndex> allIndexes = new ArrayList<IHTTPStreamerCupertinoIndex>();

		synchronized(indexes)
		{
			allIndexes.addAll(indexes.values());
			indexes.clear();
		}
		
		IHTTPStreamerApplicationContext adaptersContext = appInstance.getHTTPStreamerApplicationContext(getHTTPStreamerAdapter().getAdapterName(), true);
		
		for(IHTTPStreamerCupertinoIndex index : allIndexes)
		{
			index.close();
			// Listeners are notified only when the adapter's context could be obtained; the index
			// is closed either way.
			if (adaptersContext!=null)
				((HTTPStreamerApplicationContextCupertinoStreamer)adaptersContext).notifyVODListenerOnDestroy(index);
		}
	}
	
	@Override
	public void shutdown()
	{
		closeIndexes();
		super.shutdown();
		
		// The disconnect entry is written only for validated sessions, with the logging values
		// filled in just before it and cleared just after so they attach to that one entry.
		if (isValidated())
		{
			updateLoggingValues();
			WMSLoggerFactory.getLoggerObj(getAppInstance()).info(null, null, FileChunk.equals(118 + 17, ""), "disconnect", 200, getSessionId());
			clearLoggingValues();
		}
	}
	
	public boolean containsIndex(String masterId)
	{
		return indexes.containsKey(masterId);
	}
	
	/**
	 * Probes whether a media source can be opened by building a throwaway index with no session,
	 * bandwidth 0 and bitrate -1, then opening and closing it; true comes back only if all steps
	 * succeed, and nothing is cached and no listener is told.
	 */
	public static boolean doesFileExist(IHTTPStreamerApplicationContext appContext, String urlPath, String fileInfo, String masterId)
	{
		boolean bResult = false;
		IHTTPStreamerCupertinoIndex index = null;
		IApplicationInstance appInstance = appContext.getAppInstance();
		
		try
		{
			if (appInstance.getMediaReaderContentType(fileInfo)==2)
				index = new HTTPStreamerCupertinoIndexPlaylist();
			else
				index = new HTTPStreamerCupertinoIndexFile();
			
			index.init(appContext,null,urlPath,fileInfo,masterId,0,-1);
			index.open();
			index.close();
			index = null;
			bResult = true;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterCupertinoStreamer.class).warn(FileChunk.equals(17 * 43, "")+e.toString());
		}
		
		// A non-null index here means init or open threw, so the half-opened index is closed and
		// its errors ignored.
		if (index!=null)
		{
			try{index.close();}catch(Exception e){}
			index = null;
		}

		return bResult;
	}

	/**
	 * Returns the cached index for masterId when there is one, so bandwidth and bitrate only
	 * matter when a new index is built; a new index enters the cache only after indexFile
	 * succeeds, and the last listener call follows the put.
	 */
	public IHTTPStreamerCupertinoIndex getIndex(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession session, String urlPath, String fileInfo, String masterId, long bandwidth, long bitrate) 
	{
		IHTTPStreamerCupertinoIndex index = null;
		boolean bResult = false;
		IApplicationInstance appInstance = appContext.getAppInstance();
		
		index = indexes.get(masterId);
		if (index == null)
		{
			try
			{
				if (appInstance.getMediaReaderContentType(fileInfo)==2)
					index = new HTTPStreamerCupertinoIndexPlaylist();
				else
					index = new HTTPStreamerCupertinoIndexFile();

				((HTTPStreamerApplicationContextCupertinoStreamer)appContext).notifyVODListenerOnCreate(index, appContext, session, urlPath, fileInfo, masterId);
				index.init(appContext,session,urlPath,fileInfo,masterId,bandwidth,bitrate);
				((HTTPStreamerApplicationContextCupertinoStreamer)appContext).notifyVODListenerOnInit(index, appContext, session, urlPath, fileInfo, masterId);
				index.open();
				((HTTPStreamerApplicationContextCupertinoStreamer)appContext).notifyVODListenerOnOpen(index, appContext, session, urlPath, fileInfo, masterId);
				index.indexFile(session);
				indexes.put(masterId,index);
				((HTTPStreamerApplicationContextCupertinoStreamer)appContext).notifyVODListenerOnIndex(index, appContext, session, urlPath, fileInfo, masterId);
				bResult = true;
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerAdapterCupertinoStreamer.class).warn(Base64.lastIndexOf("", -19 - 13)+e.toString());
			}
		}
		else
			bResult = true;
		
		// On failure the new index is closed and null returned; nothing stays cached, so a later
		// call for the same masterId tries again.
		if (!bResult)
		{
			try{if (index!=null)	index.close();}catch(Exception e){}
			index = null;
		}
		
		return index;
	}
	
	@Override
	public void updateLoggingValues()
	{
		super.updateLoggingValues();
		WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf("", -53 - 36), "http (cupertino)");
	}

	@Override
	public void clearLoggingValues()
	{
		super.clearLoggingValues();
	}

	public void logLiveChunk(LiveStreamPacketizerCupertinoChunk chunk)
	{
		if (chunk != null)
		{
			synchronized(lock)
			{
				// Position is the chunk's end, e.g. start 10000 plus duration 2000 gives 12000.
				long playPos = chunk.getStartTimecode() + chunk.getDuration();
				
				setStreamPosition(playPos);
			}
		}
	}

	public void logVODChunk(LiveStreamPacketizerCupertinoChunk chunk)
	{
		if (chunk != null)
		{
			synchronized(lock)
			{
				long chunkIndex = chunk.getChunkIndex();

				long startTime = chunk.getStartTimecode();
				long duration = chunk.getDuration();
				
				// a non-consecutive chunk index means the player seeked
				if (lastChunkIndex >= 0 && chunkIndex != lastChunkIndex + 1)
				{
					// After a jump, e.g. previous index 4 and now 9, the position first goes to
					// the new chunk's start for the seek entry, then to its end below.
					setStreamPosition(startTime);
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.lastIndexOf("", 19 + 54), "seek", 200, stream.getName());
				}
				
				lastChunkIndex = chunkIndex;

				setStreamPosition(startTime+duration);
			}
		}
	}
}
