package com.lanteza.wms.stream.file;

/**
 * What one write pass of a media reader may send: up to which timecode, which video frames
 * (a bit mask of frame types: 1 key, 2 inter, 4 disposable) and whether audio is held back.
 */
public class PlaylistWriteControl
{
	private int chunkSize = 128;
	private long maxTC = 0;
	private int videoFilter = 7;
	private boolean audioFilter = false;
	private boolean skipAudio = false;

	public void reset()
	{
		maxTC = 0;
		videoFilter = 7;
		audioFilter = false;
		skipAudio = false;
	}

	public int getChunkSize()
	{
		return chunkSize;
	}

	public void setChunkSize(int chunkSize)
	{
		this.chunkSize = chunkSize;
	}

	public long getMaxTC()
	{
		return maxTC;
	}

	public void setMaxTC(long maxTC)
	{
		this.maxTC = maxTC;
	}

	public int getVideoFilter()
	{
		return videoFilter;
	}

	public void setVideoFilter(int videoFilter)
	{
		this.videoFilter = videoFilter;
	}

	public boolean isAudioFilter()
	{
		return audioFilter;
	}

	public void setAudioFilter(boolean audioFilter)
	{
		this.audioFilter = audioFilter;
	}

	public boolean isSkipAudio()
	{
		return skipAudio;
	}

	public void setSkipAudio(boolean skipAudio)
	{
		this.skipAudio = skipAudio;
	}

	// firstByte is the first byte of an FLV video tag: its upper nibble is the frame type
	public boolean testVideoFrame(int firstByte)
	{
		int frameType = (firstByte & 0xF0) >> 4;
		return (videoFilter & (1 << (frameType - 1))) != 0;
	}
}
