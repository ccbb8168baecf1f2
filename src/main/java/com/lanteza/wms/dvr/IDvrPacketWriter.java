/*
 * Declares the chunk writer that DvrPacketWriter implements: which media types it records, the
 * codec info to attach, and, for each chunk, the call order startChunk, then addToChunk any number
 * of times, then endChunk, with sendOnMetadata alongside.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

public interface IDvrPacketWriter
{
	public boolean canRecordAudio();
	public boolean canRecordVideo();
	public boolean canRecordData();
	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio);
	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo);
	public void startChunk(int chunkFormat, int videoCodecId, int audioCodecId, long timecode, long utcTimecode);
	public void addToChunk(DvrPacketHolder packetHolder);
	public void endChunk(long timecode, long audioEndTimecode);
	public void sendOnMetadata(long timecode, AMFPacket onMetadata);
}
