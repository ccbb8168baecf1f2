package com.lanteza.wms.stream.file;

/**
 * What one write pass of a media reader sent: packet counts, first and last timecode, size,
 * and whether the reader hit the end of its media.
 */
public class PlaylistReaderWriteResults
{
	private int audioPackets = 0;
	private int videoPackets = 0;
	private int dataPackets = 0;
	private long firstTC = -1;
	private long lastTC = -1;
	private int totalSize = 0;
	private boolean hitEnd = false;

	public void reset()
	{
		audioPackets = 0;
		videoPackets = 0;
		dataPackets = 0;
		firstTC = -1;
		lastTC = -1;
		totalSize = 0;
		hitEnd = false;
	}

	public int getAudioPackets()
	{
		return audioPackets;
	}

	public void incAudioPackets()
	{
		audioPackets++;
	}

	public int getVideoPackets()
	{
		return videoPackets;
	}

	public void incVideoPackets()
	{
		videoPackets++;
	}

	public void incDataPackets()
	{
		dataPackets++;
	}

	public long getFirstTC()
	{
		return firstTC;
	}

	public long getLastTC()
	{
		return lastTC;
	}

	public void setLastTC(long lastTC)
	{
		if (firstTC < 0)
			firstTC = lastTC;
		this.lastTC = lastTC;
	}

	public void setTotalSize(int totalSize)
	{
		this.totalSize = totalSize;
	}

	public boolean isHitEnd()
	{
		return hitEnd;
	}

	public void setHitEnd(boolean hitEnd)
	{
		this.hitEnd = hitEnd;
	}
}
