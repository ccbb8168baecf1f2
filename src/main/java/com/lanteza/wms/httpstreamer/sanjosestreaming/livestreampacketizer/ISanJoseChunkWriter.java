/*
 * Takes packets for chunks between startChunk and endChunk, both given a timecode, and takes
 * metadata through setMetaData; codec info setters and three isPacketize flags go alongside.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

public interface ISanJoseChunkWriter
{
	public void startChunk(int chunkIndex, int videoCodecId, int audioCodecId, long timecode);

	public void endChunk(long timecode);

	public void addToChunk(SanJosePacketHolder packetHolder);

	public void setMetaData(SanJosePacketHolder packetHolder);

	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio);

	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo);

	public boolean isPacketizeAudio();

	public boolean isPacketizeVideo();

	public boolean isPacketizeData();
}
