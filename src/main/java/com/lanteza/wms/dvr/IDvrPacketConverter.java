/*
 * Declares builders of audio, video and data DVR chunks from a DVR start time, sequence number,
 * duration and packet holder, plus a builder of onMetadata chunks.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.amf.AMFPacket;

public interface IDvrPacketConverter
{
	public DvrChunk createDvrAudioChunk(long dvrStart, int seqnum, int duration, DvrPacketHolder holder);
	public DvrChunk createDvrVideoChunk(long dvrStart, int seqnum, int duration, DvrPacketHolder holder);
	public DvrChunk createDvrDataChunk(long dvrStart, int seqnum, int duration, DvrPacketHolder holder);
	public DvrChunk createDvrOnMetadataChunk(long dvrStart, long packetStart, AMFPacket packet);
}
