/*
 * Lookups go through getLiveStreamTranscoderDef, which returns null for a null name instead of
 * handing that name to the TreeMap. The TreeMap's natural ordering would throw on a null key. The
 * map itself is returned live, so callers add definitions by changing it directly.
 */
package com.lanteza.wms.stream.livetranscoder;

import java.util.Map;
import java.util.TreeMap;

/**
 * The live stream transcoder types of a vhost, by name, and the limit of concurrent transcodes (0: no limit).
 */
public class LiveStreamTranscoderList
{
	/**
	 * A TreeMap, so definitions iterate sorted by name.
	 */
	private Map<String, LiveStreamTranscoderItem> liveStreamTranscoderDefs = new TreeMap<String, LiveStreamTranscoderItem>();
	private int maximumConcurrentTranscodes = 0;

	public Map<String, LiveStreamTranscoderItem> getLiveStreamTranscoderDefs()
	{
		return liveStreamTranscoderDefs;
	}

	public LiveStreamTranscoderItem getLiveStreamTranscoderDef(String name)
	{
		if (name == null)
			return null;
		return liveStreamTranscoderDefs.get(name);
	}

	public boolean containsLiveStreamTranscoderDef(String name)
	{
		// Also false when a name is mapped to a null item.
		return getLiveStreamTranscoderDef(name) != null;
	}

	public int getMaximumConcurrentTranscodes()
	{
		return maximumConcurrentTranscodes;
	}

	public void setMaximumConcurrentTranscodes(int maximumConcurrentTranscodes)
	{
		this.maximumConcurrentTranscodes = maximumConcurrentTranscodes;
	}
}
