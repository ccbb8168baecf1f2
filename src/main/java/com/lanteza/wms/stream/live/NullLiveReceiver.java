/*
 * ILiveReceiver that stores no packets: it only counts bytes per media type so the missing-byte
 * queries give numbers, and answers every other query with 0, null, -1 or true while ignoring
 * setters, lifecycle and config calls.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.ArrayList;
import java.util.List;

public class NullLiveReceiver implements ILiveReceiver {

	/**
	 * Bytes counted since the level last wrapped to zero, one counter per media type.
	 */
	protected int videoLevel = 0;
	protected int audioLevel = 0;
	protected int dataLevel = 0;
	/**
	 * Raw list that nothing here adds to; getPlayPackets returns this same instance on each call.
	 */
	protected List playPackets = new ArrayList();
	
	/**
	 * Capacity minus the current level, e.g. max 100 with 30 bytes counted gives 70.
	 */
	public int getAudioMissing(int max) {
		return max-audioLevel;
	}

	public int getDataMissing(int max) {
		return max-dataLevel;
	}

	public int getVideoMissing(int max) {
		return max-videoLevel;
	}

	/**
	 * Only length is used; data, offset and ts are ignored. Once the level reaches max it drops to
	 * 0 and any overshoot is discarded, e.g. max 100, level 70, length 40 gives 110, then 0, so
	 * getAudioMissing(100) returns 100.
	 */
	public void addAudioData(byte[] data, int offset, int length, int max, long ts) {
		audioLevel += length;
		if(audioLevel>=max)audioLevel =0;
		
	}

	/**
	 * Same counting rule as audio, for data chunks.
	 */
	public void addDataData(byte[] data, int offset, int length, int max, long ts) {
		dataLevel += length;
		if(dataLevel>=max)dataLevel =0;
		
	}

	/**
	 * Same counting rule, for video chunks.
	 */
	public void addVideoData(byte[] data, int offset, int length, int max, long ts) {
		videoLevel += length;
		if(videoLevel>=max)videoLevel =0;
	}

	public void close() {
		
	}

	/**
	 * No codec config is kept, so both config lookups return null.
	 */
	public AMFPacket getAudioCodecConfigPacket(long ts) {
		return null;
	}

	public long getFirstPacketTC() {
		return 0;
	}

	public long getLastFlushAudioTC() {
		return 0;
	}

	public long getLastFlushDataTC() {
		return 0;
	}

	public long getLastFlushRTTimecode() {
		return 0;
	}

	public long getLastFlushTime() {
		return 0;
	}

	public long getLastFlushTimecode() {
		return 0;
	}

	public long getLastFlushVideoTC() {
		return 0;
	}

	public AMFPacket getLastKeyFrame() {
		return null;
	}

	public AMFPacket getLastPacket() {
		return null;
	}

	public long getLastPacketTC() {
		return 0;
	}

	public long getLastReceivedAudioTC() {
		return 0;
	}

	public long getLastReceivedDataTC() {
		return 0;
	}

	public long getLastReceivedVideoTC() {
		return 0;
	}

	public long getLastSentAudioTC() {
		return 0;
	}

	public long getLastSentDataTC() {
		return 0;
	}

	public long getLastSentVideoTC() {
		return 0;
	}

	public ILiveStreamPacketizer getLiveStreamPacketizer(String type) {
		return null;
	}

	public int getMaximumLiveLatency() {
		return 0;
	}

	public long getMaxTimecode() {
		return 0;
	}

	public int getPacketCount() {
		return 0;
	}

	/**
	 * Always the shared, empty list.
	 */
	public List<AMFPacket> getPlayPackets() {
		return playPackets;
	}

	public int getSrc() {
		return 0;
	}

	public long getTimecodeOffset() {
		return 0;
	}

	public AMFPacket getVideoCodecConfigPacket(long ts) {
		return null;
	}

	public void init(IMediaStream stream) {
		
	}

	public void onStreamStart(List p, long frameid) {
		
	}

	public void resetTimecodes() {
		
	}

	public void setMaximumLiveLatency(int max) {
		
	}

	public void setSrc(int src) {
		
	}

	public void startAudioPacket() {
		
	}

	public void startDataPacket() {
		
	}

	public void startVideoPacket() {
		
	}

	public void trim() {
		
	}

	public void trim(List<AMFPacket> p) {
		
	}

	public void updateLoggingValues() {
		
	}

	public void addVideoCodecConfigPacket(long timecode, AMFPacket video) {
		
	}

	public void flush() {
		
	}

	public void addAudioCodecConfigPacket(long timecode, AMFPacket audio) {
		
	}
	
	/**
	 * Codec ids are -1; the setters below discard values, so these never change.
	 */
	public int getVideoCodecId() {
		return -1;
	}
	public int getAudioCodecId() {
		return -1;
	}

	public void setVideoCodecId(int videoCodecId) {
	}

	public void setAudioCodecId(int audioCodecId) {
	}

	/**
	 * Always ready, whatever the flags.
	 */
	public boolean isPublishStreamReady(boolean ignoreVideo, boolean ignoreAudio) {
		return true;
	}

	public void shutdown() {
		
		
	}

	public void setMaximumPacketsPerSecond(int max) {
		
		
	}
	
}
