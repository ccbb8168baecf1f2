/*
 * Declares the per-stream DVR manager, which is itself a live stream packetizer. It covers
 * configuration such as the storage directory, window seconds and archive strategy, and recording
 * control, where start, pause, resume and stop each return a store. It also covers chunk and
 * onMetadata storage, the stores used for recording, for default playback and for the highest
 * version, and notifications and repeater hooks that pass manifests, purges and entries by
 * version.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.dvr.io.manifest.DvrManifestHolder;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRepeaterHolder;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.List;

public interface IDvrStreamManager extends ILiveStreamPacketizer
{
	public IApplicationInstance getApplicationInstance();
	public String getContextStr();
	public WMSProperties getProperties();
	public String getStreamBaseName();
	public String getArchiveStrategy();
	public String getDvrStorageDir();
	public String getDvrFileSystemClass();
	/**
	 * DvrPurgeControllerBase multiplies this by 1000 to get its purge window in milliseconds; a
	 * value of 0 or less turns purging off there.
	 */
	public int getDvrStorageWindowSeconds();
	public int getMinimumAvailableChunks();
	public IDvrStreamVersionHandler getStreamVersionHandler();
	public DvrBaseEncryptionInfoDelegate getEncryptionDelegate();
	public String getEncryptionRepeaterSharedSecret();
	public boolean canRecord();
	public boolean isRecording();
	public boolean isRecordingPaused();
	public IDvrStreamStore startRecording();
	public IDvrStreamStore pauseRecording();
	public IDvrStreamStore resumeRecording();
	public IDvrStreamStore stopRecording();
	public void resetStream();
	/**
	 * DvrPacketWriter calls this once per non-empty chunk with a duration and a holder for each of
	 * video, audio and data, passing a null holder and a zero duration for each type the chunk
	 * lacks.
	 */
	public long storeChunks(int videoDuration, DvrPacketHolder videoPacketHolder, int audioDuration, DvrPacketHolder audioPacketHolder, int dataDuration, DvrPacketHolder dataPacketHolder);
	/**
	 * DvrPacketWriter passes the packet timecode and a UTC time derived from the chunk start as
	 * the two long arguments.
	 */
	public boolean storeOnMetadata(long currentTimestamp, long frameDuration, AMFPacket onMetadata);
	public void addDvrRecordingListener(IDvrRecordingListener dvrRecordingListener);
	public void touch(long timeNow);
	public IDvrStreamStore getRecordingStreamStore();
	public void setRecordingStreamStore(IDvrStreamStore dvrStreamStore);
	public IDvrStreamStore getDefaultStreamingStore();
	public void setDefaultStreamingStore(IDvrStreamStore streamStore);
	public IDvrStreamStore getHighestVersionedStore();
	public IDvrStreamStore getStreamStore(String storeName);
	public List<IDvrStreamStore> getStreamStores();
	public IDvrStreamStore loadArchivedStore(String storeName, DvrManifestHolder mainRecordingHolder);
	public void notifyTimeReset(IDvrStreamStore recordingStream, long chunkId, long chunkTime, TimeMapRecord timeRecord);
	public void notifyDvrStreamStorageDeleted(IDvrStreamStore dvrStreamStore, IDvrFileSystem dvrFileSystem, boolean fileSystemDeleted);
	public void stateChange(String handle, DvrStreamStoreState state);
	public void initialManifest(String version, IDvrManifest manifest);
	public void purgeManifestEntries(String version, DvrManifestEntryRangeGroup purgeSet);
	public void addManifestEntries(String version, List<DvrManifestEntry> manifestEntries);
	public void getInitialRepeaterItems(List<DvrRepeaterHolder> repeaterHolders);
	public void getRepeaterItemsDvr(List<DvrRepeaterHolder> repeaterItems, long repeaterId);
}
