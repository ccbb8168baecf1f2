/*
 * Per-client HTTP session that caches opened indexes by id, so repeated requests for the same
 * media reuse one index. It moves the session's stream position forward as live or on-demand
 * chunks are served, and remembers which URL ids have already made a first ABST request. Indexes
 * are created lazily by getIndex or getIndexLive and are all closed at shutdown before the base
 * session shuts down.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.HTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.HTTPStreamerSanJoseLiveIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HTTPStreamerSessionSanJose extends HTTPStreamerSessionBase
{
	private Map<String, IHTTPStreamerSanJoseIndex> indexes = new HashMap<String, IHTTPStreamerSanJoseIndex>();
	/**
	 * -1 until the first on-demand chunk is logged, so that first chunk is never treated as a
	 * seek.
	 */
	private long lastChunkIndex = -1;
	private Set<String> firstAbstRequestKeys = new HashSet<String>();

	public HTTPStreamerSessionSanJose()
	{
		super();

		connectionHolder.setConnectionType(4);
		this.setSessionProtocol(2);
		this.setSessionTimeout(20000);

	}

	private final void closeIndexes()
	{
		// The map is copied and cleared under its lock and the indexes are closed outside it, so
		// slow closes do not hold the lock, and later lookups build fresh indexes.
		List<IHTTPStreamerSanJoseIndex> closeList = new ArrayList<IHTTPStreamerSanJoseIndex>();
		synchronized (indexes)
		{
			closeList.addAll(indexes.values());
			indexes.clear();
		}

		for(IHTTPStreamerSanJoseIndex index : closeList)
		{
			index.close();
		}
	}

	@Override
	public void shutdown()
	{
		closeIndexes();

		super.shutdown();

		// The disconnect is logged only for validated sessions, with the logging values set just
		// before the call and cleared after it.
		if (this.isValidated())
		{
			updateLoggingValues();
			WMSLoggerFactory.getLoggerObj(this.getAppInstance()).info(null, null, Base64.lastIndexOf("", 229 / 47), "disconnect", 200, getSessionId());

			clearLoggingValues();
		}
	}

	public boolean containsIndex(String indexId)
	{
		return indexes.containsKey(indexId);
	}

	/**
	 * Builds a live index without caching it. If init, open or indexFile fails, it logs a warning,
	 * closes the partly built index (ignoring close errors) and returns null.
	 */
	public static IHTTPStreamerSanJoseIndex createIndexLive(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession session, String path, String mediaFile, String indexId)
	{
		IHTTPStreamerSanJoseIndex index = null;
		boolean valid = false;
		try
		{
			index = new HTTPStreamerSanJoseLiveIndex();
			// Offset 0 and duration -1 are the same defaults the fragment id uses when no play
			// window is given.
			index.init(appContext, session, path, mediaFile, indexId, 0, -1);
			index.open();
			index.indexFile(session);
			valid = true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.class).warn(FileChunk.equals(481 / 101, "")+e.toString());
		}

		if (!valid)
		{
			try
			{
				if (index != null)
					index.close();
			}
			catch (Exception e)
			{}
			index = null;
		}
		return index;
	}

	public IHTTPStreamerSanJoseIndex getIndexLive(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession session, String path, String mediaFile, String indexId)
	{
		IHTTPStreamerSanJoseIndex index = null;

		index = indexes.get(indexId);
		if (index == null)
		{
			index = createIndexLive(appContext, session, path, mediaFile, indexId);
			// Only a successful index is cached, so a failed creation is retried on the next
			// request.
			if (index != null)
				indexes.put(indexId, index);
		}

		return index;
	}

	public IHTTPStreamerSanJoseIndex getIndex(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession session, String path, String mediaFile, String indexId, long playTimeOffset, long playDuration)
	{
		IHTTPStreamerSanJoseIndex index = null;

		appContext.getAppInstance();

		// The play window applies only when the index is first created; a later call with the same
		// indexId gets the cached index whatever window it passes.
		index = indexes.get(indexId);
		if (index == null)
		{
			boolean valid = false;
			try
			{
				index = new HTTPStreamerSanJoseIndex();
				index.init(appContext, session, path, mediaFile, indexId, playTimeOffset, playDuration);
				index.open();
				index.indexFile(session);
				// The index is stored only after indexFile succeeds, so the map never holds a
				// half-built index.
				indexes.put(indexId, index);
				valid = true;
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.class).warn(FileChunk.equals(17 * 59, "")+e.toString());
			}

			if (!valid)
			{
				try
				{
					if (index != null)
						index.close();
				}
				catch (Exception e)
				{}
				index = null;
			}
		}

		return index;
	}

	@Override
	public void updateLoggingValues()
	{
		super.updateLoggingValues();
		WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf("", 702 / 200), "http (sanjose)");
	}

	@Override
	public void clearLoggingValues()
	{
		super.clearLoggingValues();
	}

	public void logLiveChunk(LiveStreamPacketizerSanJoseChunk chunk)
	{
		if (chunk != null)
		{
			synchronized(lock)
			{
				// A live chunk simply moves the position to its end timecode.
				setStreamPosition(chunk.getStartTimecode() + chunk.getDuration());
			}
		}
	}

	public void logVODChunk(LiveStreamPacketizerSanJoseChunk chunk)
	{
		if (chunk != null)
		{
			synchronized(lock)
			{
				long chunkIndex = chunk.getChunkIndex();
				long startTimecode = chunk.getStartTimecode();
				long duration = chunk.getDuration();
				// A chunk index that does not follow the previous one counts as a seek: after 4,
				// index 5 continues normally, while index 9 first sets the position to its start
				// and logs a seek.
				if (lastChunkIndex >= 0 && chunkIndex != lastChunkIndex+1)
				{
					setStreamPosition(startTimecode);
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.equals(697 / 138, ""), "seek", 200, stream.getName());
				}
				lastChunkIndex = chunkIndex;
				setStreamPosition(startTimecode + duration);
			}
		}
	}

	/**
	 * Returns true until addFirstABSTRequest records the same urlId; checking alone does not
	 * record it.
	 */
	public boolean isFirstABSTRequest(String urlId)
	{
		boolean isFirstRequest = false;
		synchronized(firstAbstRequestKeys)
		{
			isFirstRequest = !firstAbstRequestKeys.contains(urlId);
		}
		return isFirstRequest;
	}

	public void addFirstABSTRequest(String urlId)
	{
		synchronized(firstAbstRequestKeys)
		{
			firstAbstRequestKeys.add(urlId);
		}
	}

}
