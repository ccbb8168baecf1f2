/*
 * Keeps a live playlist's video entries under bitrate keys in first-insertion order, plus one
 * audio stream's name and bitrate. put numbers each new entry by arrival, and get(int) looks
 * entries up by that order. remapBitrates rebuilds the map under new keys while keeping the order.
 * Every method that touches the map is synchronized on the playlist.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A live multi bitrate playlist: its video entries by bitrate key in playlist order, and its audio stream.
 */
public class SmoothStreamingLivePlaylist
{
	/**
	 * A LinkedHashMap keeps first-insertion order, and replacing the value under an existing key
	 * keeps that key's place.
	 */
	private Map<String, SmoothStreamingLivePlaylistEntry> entries = new LinkedHashMap<String, SmoothStreamingLivePlaylistEntry>();
	private String audioStreamName = null;
	private String audioBitrate = null;
	private int entryBitrateTotal = 0;
	private int entryBitrateAudio = 0;
	private int entryBitrateVideo = 0;
	private int entryType = 9;

	public synchronized boolean contains(String bitrate)
	{
		return entries.containsKey(bitrate);
	}

	public synchronized void put(String bitrate, SmoothStreamingLivePlaylistEntry entry)
	{
		// The index is set only for a new key, to the current size, so entries are numbered 0, 1,
		// 2 by first arrival. An entry that replaces an existing key keeps whatever index it
		// already carries.
		if (!entries.containsKey(bitrate))
			entry.setIndex(entries.size());
		entries.put(bitrate, entry);
	}

	public synchronized SmoothStreamingLivePlaylistEntry get(String bitrate)
	{
		return entries.get(bitrate);
	}

	public synchronized SmoothStreamingLivePlaylistEntry get(int index)
	{
		if (index < 0 || index >= entries.size())
			return null;
		// The values are copied into a list on every call, so a lookup by position costs time
		// linear in the entry count.
		return new ArrayList<SmoothStreamingLivePlaylistEntry>(entries.values()).get(index);
	}

	public synchronized List<String> getBitrates()
	{
		return new ArrayList<String>(entries.keySet());
	}

	/**
	 * Renames the bitrate keys found in remap (old key to new key), keeping the order.
	 */
	public synchronized void remapBitrates(Map<String, String> remap)
	{
		Map<String, SmoothStreamingLivePlaylistEntry> newEntries = new LinkedHashMap<String, SmoothStreamingLivePlaylistEntry>();
		for (Map.Entry<String, SmoothStreamingLivePlaylistEntry> entry : entries.entrySet())
		{
			// Keys missing from remap stay unchanged, and each entry's own bitrate is set to its
			// new key. If two keys map to the same one, the later entry's value replaces the
			// earlier one at the earlier place.
			String bitrate = remap.containsKey(entry.getKey()) ? remap.get(entry.getKey()) : entry.getKey();
			entry.getValue().setBitrate(bitrate);
			newEntries.put(bitrate, entry.getValue());
		}
		// The whole map is swapped in one assignment. Entry indexes are not touched.
		entries = newEntries;
	}

	/**
	 * @return the distinct stream names of the entries and of the audio stream
	 */
	public synchronized List<String> getStreamNames()
	{
		// Duplicates are skipped by a linear contains check. Names keep first-seen order, and the
		// audio stream comes last unless an entry already named it.
		List<String> streamNames = new ArrayList<String>();
		for (SmoothStreamingLivePlaylistEntry entry : entries.values())
		{
			if (entry.getStreamName() != null && !streamNames.contains(entry.getStreamName()))
				streamNames.add(entry.getStreamName());
		}
		if (audioStreamName != null && !streamNames.contains(audioStreamName))
			streamNames.add(audioStreamName);
		return streamNames;
	}

	public String getAudioStreamName()
	{
		return audioStreamName;
	}

	public void setAudioStreamName(String audioStreamName)
	{
		this.audioStreamName = audioStreamName;
	}

	public String getAudioBitrate()
	{
		return audioBitrate;
	}

	public void setAudioBitrate(String audioBitrate)
	{
		this.audioBitrate = audioBitrate;
	}

	public void setEntryBitrateTotal(int entryBitrateTotal)
	{
		this.entryBitrateTotal = entryBitrateTotal;
	}

	public int getEntryBitrateAudio()
	{
		return entryBitrateAudio;
	}

	public void setEntryBitrateAudio(int entryBitrateAudio)
	{
		this.entryBitrateAudio = entryBitrateAudio;
	}

	public void setEntryBitrateVideo(int entryBitrateVideo)
	{
		this.entryBitrateVideo = entryBitrateVideo;
	}

	public void setEntryType(int entryType)
	{
		this.entryType = entryType;
	}
}
