/*
 * Holds the DVR playback state for one session: the application instance and DVR manager id used
 * to find stream stores, a cache from base stream names to version names, a playlist request with
 * its alignment id, and a first chunk index. getStreamVersionName reads the cache and, when asked,
 * fills a missing entry from the stream manager's default streaming store. The other fields are
 * only set through constructors or setters and read back.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;

import java.util.HashMap;
import java.util.Map;

public class DvrSessionInfo
{
	protected IApplicationInstance appInstance;
	private String dvrManagerId;
	// maps a base stream name to its stream version name
	protected Map<String, String> baseToVersionMapping = new HashMap<>();
	protected DvrPlaylistRequest playlistRequest;
	protected String playlistAlignmentId;
	/**
	 * Stays 0 until setFirstChunkIndex is called.
	 */
	private long firstChunkIndex = 0;

	public void setPlaylistAlignmentId(String playlistAlignmentId)
	{
		this.playlistAlignmentId = playlistAlignmentId;
	}
	public DvrPlaylistRequest getPlaylistRequest()
	{
		return playlistRequest;
	}
	public String getPlaylistAlignmentId()
	{
		return playlistAlignmentId;
	}
	
	public DvrSessionInfo(IApplicationInstance appInstance, String dvrManagerId)
	{
		// Both shorter constructors end in the full one with nulls, so the mapping starts empty
		// and the playlist request and alignment id start null.
		this(appInstance, dvrManagerId, null);
	}
	public DvrSessionInfo(IApplicationInstance appInstance, String dvrManagerId, Map<String, String> baseToVersionMapping)
	{
		this(appInstance, dvrManagerId, baseToVersionMapping, null, null);
	}

	public DvrSessionInfo(IApplicationInstance appInstance, String dvrManagerId, Map<String, String> baseToVersionMapping, DvrPlaylistRequest playlistRequest, String playlistAlignmentId)
	{
		this.appInstance = appInstance;
		this.dvrManagerId = dvrManagerId;
		// The caller's entries are copied into this instance's own map, so later changes to the
		// caller's map do not reach this session.
		if(baseToVersionMapping != null)
		{
			this.baseToVersionMapping.putAll(baseToVersionMapping);
		}
		this.playlistRequest = playlistRequest;
		this.playlistAlignmentId = playlistAlignmentId;
	}
	
	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}
	
	public boolean hasStreamVersion(String streamName)
	{
		// Searches values, not keys, so this is true when streamName is the version name of some
		// base stream; it scans the whole map.
		return this.baseToVersionMapping.containsValue(streamName);
	}


	public String getDvrManagerId()
	{
		return dvrManagerId;
	}

	public void putStreamVersionMapping(String streamName, String versionName)
	{
		// Replaces any version already stored for the same base name.
		this.baseToVersionMapping.put(streamName, versionName);
	}
	
	public String getStreamVersionName(String streamName, boolean bFetchIfMissing)
	{
		String versionName = this.baseToVersionMapping.get(streamName);
		// A cache miss triggers a lookup only when bFetchIfMissing is true; otherwise null comes
		// back at once.
		if(bFetchIfMissing && versionName == null)
		{
			IDvrStreamStore streamStore = findStreamStore(streamName);
			if(streamStore != null)
			{
				versionName = streamStore.getStreamName();
				// Caching the found name lets later calls skip the lookup; if no store is found,
				// nothing is cached and the next call looks again.
				this.putStreamVersionMapping(streamName, versionName);
			}
		}
		return versionName;
	}
	
	private final IDvrStreamStore findStreamStore(String streamName)
	{
		IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(this.appInstance, this.dvrManagerId, streamName, false);
		// No stream manager for this name means no store, and getStreamVersionName then returns
		// null.
		if(streamManager == null)
		{
			return null;
		}
		return streamManager.getDefaultStreamingStore();
	}
	
	/**
	 * @param firstChunkIndex the firstChunkIndex to set
	 */
	public void setFirstChunkIndex(long firstChunkIndex)
	{
		this.firstChunkIndex = firstChunkIndex;
	}
	/**
	 * @return the firstChunkIndex
	 */
	public long getFirstChunkIndex()
	{
		return firstChunkIndex;
	}
	
	@Override
	public String toString()
	{
		// The arguments fill the pattern in this order: manager id, playlist request, alignment
		// id, mapping, first chunk index.
		return String.format(FileChunk.equals(1326 / 220, ""), dvrManagerId, playlistRequest, playlistAlignmentId, baseToVersionMapping, firstChunkIndex);
	}

}
