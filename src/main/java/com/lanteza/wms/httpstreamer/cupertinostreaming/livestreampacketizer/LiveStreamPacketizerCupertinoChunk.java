/*
 * Holds one chunk's output as an ordered list of byte ranges, together with the chunk's index,
 * start timecode, duration, stream mode, encryption settings, codec info and counters. A writer
 * appends blocks with addBlock and bumps the counters as packets go in, and a reader joins the
 * blocks in list order to get the chunk's bytes. Nothing here is synchronized.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.ArrayList;
import java.util.List;

public class LiveStreamPacketizerCupertinoChunk
{
	private int chunkIndex = 0;
	/**
	 * Blocks stay in append order, and each one keeps a reference to the array it was given rather
	 * than a copy, so that array must not be reused while the chunk is alive.
	 */
	private List<LiveStreamingCupertinoBlock> blockList = new ArrayList<LiveStreamingCupertinoBlock>();
	private long startTimecode = 0;
	private long duration = 0;
	/**
	 * Transport stream mode until setStreamMode is called.
	 */
	private int streamMode = LiveStreamPacketizerCupertino.STREAMMODE_TS;
	private boolean cacheable = false;
	private String encUrl = null;
	private byte[] encRepeaterBytes = null;
	private boolean newCodecInfo = false;
	private MediaCodecInfoAudio codecInfoAudio = null;
	private MediaCodecInfoVideo codecInfoVideo = null;
	private int audioCount = 0;
	private int videoCount = 0;
	private int videoKeyCount = 0;
	/**
	 * Sum of media packet sizes passed to incDataSize; it is kept apart from getSize, which totals
	 * the bytes of the blocks, headers included.
	 */
	private long dataSize = 0;

	public LiveStreamPacketizerCupertinoChunk(int chunkIndex)
	{
		this.chunkIndex = chunkIndex;
	}

	public int getChunkIndex()
	{
		return chunkIndex;
	}

	public void addBlock(byte[] buffer, int offset, int len)
	{
		blockList.add(new LiveStreamingCupertinoBlock(buffer, offset, len));
	}

	public List<LiveStreamingCupertinoBlock> getBlockList()
	{
		return blockList;
	}

	public void setBlockList(List<LiveStreamingCupertinoBlock> blockList)
	{
		// Replaces the list itself, so later addBlock calls append to the caller's list.
		this.blockList = blockList;
	}

	public int getBlockCount()
	{
		return blockList.size();
	}

	/**
	 * Recomputed on each call by walking every block, so blocks of 188 and 376 bytes give 564.
	 */
	public int getSize()
	{
		int size = 0;
		for (LiveStreamingCupertinoBlock block : blockList)
			size += block.getLen();
		return size;
	}

	public long getDataSize()
	{
		return dataSize;
	}

	public void incDataSize(int dataLen)
	{
		// Accumulates into a long, so many int-sized packets can be counted.
		dataSize += dataLen;
	}

	public long getStartTimecode()
	{
		return startTimecode;
	}

	public void setStartTimecode(long startTimecode)
	{
		this.startTimecode = startTimecode;
	}

	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	public int getStreamMode()
	{
		return streamMode;
	}

	public void setStreamMode(int streamMode)
	{
		this.streamMode = streamMode;
	}

	public boolean isCacheable()
	{
		return cacheable;
	}

	public void setCacheable(boolean cacheable)
	{
		this.cacheable = cacheable;
	}

	public String getEncUrl()
	{
		return encUrl;
	}

	public void setEncUrl(String encUrl)
	{
		this.encUrl = encUrl;
	}

	public void setEncRepeaterBytes(byte[] encRepeaterBytes)
	{
		this.encRepeaterBytes = encRepeaterBytes;
	}

	public boolean isNewCodecInfo()
	{
		return newCodecInfo;
	}

	public void setNewCodecInfo(boolean newCodecInfo)
	{
		this.newCodecInfo = newCodecInfo;
	}

	public MediaCodecInfoAudio getCodecInfoAudio()
	{
		return codecInfoAudio;
	}

	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio)
	{
		this.codecInfoAudio = codecInfoAudio;
	}

	public MediaCodecInfoVideo getCodecInfoVideo()
	{
		return codecInfoVideo;
	}

	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo)
	{
		this.codecInfoVideo = codecInfoVideo;
	}

	public int getAudioCount()
	{
		return audioCount;
	}

	public void setAudioCount(int audioCount)
	{
		this.audioCount = audioCount;
	}

	public void incAudioCount()
	{
		audioCount++;
	}

	public int getVideoCount()
	{
		return videoCount;
	}

	public void incVideoCount()
	{
		videoCount++;
	}

	public int getVideoKeyCount()
	{
		return videoKeyCount;
	}

	public void incVideoKeyCount()
	{
		videoKeyCount++;
	}
}
