/*
 * Declares a DVR manifest: setup, import and merge, serialization, per-type channel lookup, the
 * time map, next index counters, and queries for recorded or live entries by index, time, range or
 * limit. Entry types are ints; in this document DvrPurgeControllerBase reads channels 9, 8 and 18
 * through it, and DvrTimeScaleUtils takes its time map.
 */
package com.lanteza.wms.dvr;

import java.util.List;

public interface IDvrManifest
{
	public void initialize();
	public void refreshManifest();
	public void importManifest(IDvrManifest manifest, boolean replace);
	public void addToManifest(List<DvrManifestEntry> entries);
	/**
	 * Uses the same range group type that IDvrStreamStore.purgeEntries and IDvrStoreChunkListener
	 * receive, and returns a list of entries.
	 */
	public List<DvrManifestEntry> purgeEntries(DvrManifestEntryRangeGroup ranges);
	public DvrManifestEntryRangeGroup getEntriesToPurge(int retainedSize);
	public byte[] serialize(boolean headerOnly);
	public void deserialize(byte[] buf);
	/**
	 * DvrPurgeControllerBase asks this for types 9, 8 and 18 and skips any channel that is null or
	 * empty.
	 */
	public DvrChannelManifest getManifestChannel(int type);
	/**
	 * DvrTimeScaleUtils converts packet-time and UTC-time playlist requests through the map
	 * returned here.
	 */
	public IDvrTimeMap getTimeMap();
	public boolean hasVideo();
	public boolean hasAudio();
	public boolean hasData();
	public boolean hasOnMetadata();
	public int getNextChunkIndex();
	public int getNextCodecIndex();
	public int getNextMetadataIndex();
	public int getNextTimeMapIndex();
	public long getDvrTime(int type);
	public long getClosestStartTime(int type, long startTime);
	public long expandStartTime(int type, long startTime);
	public long expandEndTime(int type, long endTime);
	public DvrManifestCodecEntry getCodecEntryForTime(long dvrTime);
	public DvrManifestOnMetadataEntry getMetadataEntryForTime(long dvrTime);
	public DvrManifestEntry getFirstEntry(int type);
	public DvrManifestEntry getLastRecordedEntry(int type);
	public DvrManifestEntry getRecordedEntryByIndex(int type, int index);
	public DvrManifestEntry getRecordedEntryByTimeKey(int type, long timecode);
	public List<DvrManifestEntry> getRecordedEntries(int type);
	public List<DvrManifestEntry> getRecordedEntries(int type, long startTime);
	public List<DvrManifestEntry> getRecordedEntries(int type, long startTime, long endTime);
	public List<DvrManifestEntry> getRecordedEntriesInRange(DvrManifestEntryRange range);
	public List<DvrManifestEntry> getRecordedEntriesWithLimit(int type, long startTime, int limit);
	public List<DvrManifestEntry> getLiveEntries(int type, long startTime);
	public List<DvrManifestEntry> getLiveEntriesWithLimit(int type, long startTime, int limit);
	public int getNumberLiveEntries(int type, long startTime);
	public int getNumberRecordedEntries(int type, long startTime, long endTime);
}
