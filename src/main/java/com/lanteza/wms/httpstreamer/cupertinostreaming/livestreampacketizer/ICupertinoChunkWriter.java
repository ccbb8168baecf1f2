/*
 * A contract for building chunks from packets: a caller starts a chunk with a stream mode, codec
 * ids and index, adds packet holders, then ends it with a duration, while the isPacketize flags
 * report which packet kinds the writer takes.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

public interface ICupertinoChunkWriter
{
	public void startChunk(int streamMode, int videoCodecId, int audioCodecId, long chunkIndex);

	public void endChunk(long chunkDuration);

	public void addToChunk(CupertinoPacketHolder packetHolder);

	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio);

	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo);

	public boolean isPacketizeAudio();

	public boolean isPacketizeVideo();

	public boolean isPacketizeData();
}
