/*
 * Declares one DVR store of a stream: its lifecycle, and access to its manager, manifest, file
 * system, chunker and purge controller. It also declares flags for recording, playing and
 * encryption, recording control, chunk and onMetadata storage, chunk and entry lookups, and
 * purging or adding manifest entries.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.io.IDvrFileSystem;

import java.util.List;

public interface IDvrStreamStore
{
	public void init();
	public void shutdown();
	public void reset();
	public String getStreamName();
	public String getContextStr();
	public IApplicationInstance getAppInstance();
	/**
	 * DvrPurgeControllerBase reads the storage window through this manager during init.
	 */
	public IDvrStreamManager getDvrManager();
	public WMSProperties getProperties();
	public IDvrManifest getManifest();
	public IDvrFileSystem getFileSystem();
	public IDvrChunker getChunker();
	public IDvrPurgeController getPurgeController();
	public boolean hasVideo();
	public boolean hasAudio();
	public boolean canRecord();
	public void setCanRecord(boolean canRecord);
	public boolean canPlay();
	public void setCanPlay(boolean canPlay);
	public boolean hasEncryption();
	public void setHasEncryption(boolean hasEncryption);
	public boolean isLive();
	public boolean isRecording();
	public boolean isRecordingPaused();
	public boolean startRecording();
	public boolean pauseRecording();
	public boolean resumeRecording();
	public boolean stopRecording();
	public long storeChunks(int videoDuration, DvrPacketHolder vph, int audioDuration, DvrPacketHolder aph, int dataDuration, DvrPacketHolder d1ph);
	public boolean storeOnMetadata(long dvrStartTime, long utcTime, AMFPacket onMetadata);
	public DvrChunk getDvrChunkAtTime(int type, long timecode);
	public DvrChunk getDvrChunkByIndex(int type, int idx);
	public DvrManifestEntry getRecordedEntryByIndex(int channelId, int id);
	public List<DvrManifestEntry> getRecordedEntriesWithLimit(int channelId, long dvrFirstTimecode, int limit);
	public long getClosestStartTime(int channelId, long startTime);
	/**
	 * DvrPurgeControllerBase calls this once per purge with the ranges from channels 9, 8 and 18
	 * that end before the cut-off, and only when that group is not empty.
	 */
	public void purgeEntries(DvrManifestEntryRangeGroup ranges);
	public void addManifestEntries(List<DvrManifestEntry> entries);
}
