/*
 * Declares the receiving side of a live stream. Raw bytes come in per track through addAudioData,
 * addVideoData and addDataData, alongside start calls for each track. The receiver reports the
 * first and last packet timecodes and, per track, the last received, sent and flushed timecodes.
 * It also keeps codec config packets and codec ids per track, hands out play packets, trims and
 * flushes them, caps latency and packet rate, and looks up a live stream packetizer by type
 * string.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.List;

public interface ILiveReceiver
{
	/**
	 * Each of the three missing counts takes its own max argument.
	 */
	public int getAudioMissing(int max);
	public int getDataMissing(int max);
	public int getVideoMissing(int max);
	/**
	 * The three add methods share one shape: a byte slice starting at offset for length bytes, a
	 * max value and a timestamp.
	 */
	public void addAudioData(byte[] data, int offset, int length, int max, long ts);
	public void addDataData(byte[] data, int offset, int length, int max, long ts);
	public void addVideoData(byte[] data, int offset, int length, int max, long ts);
	public void close();
	public AMFPacket getAudioCodecConfigPacket(long ts);
	public long getFirstPacketTC();
	public long getLastFlushAudioTC();
	public long getLastFlushDataTC();
	public long getLastFlushRTTimecode();
	public long getLastFlushTime();
	public long getLastFlushTimecode();
	public long getLastFlushVideoTC();
	public AMFPacket getLastKeyFrame();
	public AMFPacket getLastPacket();
	public long getLastPacketTC();
	public long getLastReceivedAudioTC();
	public long getLastReceivedDataTC();
	public long getLastReceivedVideoTC();
	public long getLastSentAudioTC();
	public long getLastSentDataTC();
	public long getLastSentVideoTC();
	public ILiveStreamPacketizer getLiveStreamPacketizer(String type);
	public int getMaximumLiveLatency();
	public long getMaxTimecode();
	public int getPacketCount();
	public List<AMFPacket> getPlayPackets();
	public int getSrc();
	public long getTimecodeOffset();
	public AMFPacket getVideoCodecConfigPacket(long ts);
	public void init(IMediaStream stream);
	public void onStreamStart(List p, long frameid);
	public void resetTimecodes();
	public void setMaximumLiveLatency(int max);
	public void setSrc(int src);
	public void startAudioPacket();
	public void startDataPacket();
	public void startVideoPacket();
	public void trim();
	public void trim(List<AMFPacket> p);
	public void updateLoggingValues();
	/**
	 * Codec config packets are stored with a timecode here and fetched by timestamp through the
	 * matching getters above.
	 */
	public void addVideoCodecConfigPacket(long timecode, AMFPacket video);
	public void flush();
	public void addAudioCodecConfigPacket(long timecode, AMFPacket audio);
	public int getVideoCodecId();
	public int getAudioCodecId();
	public void setVideoCodecId(int videoCodecId);
	public void setAudioCodecId(int audioCodecId);
	public boolean isPublishStreamReady(boolean ignoreVideo, boolean ignoreAudio);
	public void shutdown();
	public void setMaximumPacketsPerSecond(int max);
}
