/*
 * One index entry: its position, start and stop timecodes, and the first and last video sample
 * numbers.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

public class HTTPStreamerSanJoseIndexItemH264 implements IHTTPStreamerSanJoseIndexItem
{
	private int index = 0;
	private long startTimecode = 0;
	private long stopTimecode = 0;
	/**
	 * Sample numbers are -1 until they are set.
	 */
	private long startVideoSample = -1;
	private long lastVideoSample = -1;

	public void setIndex(int index)
	{
		this.index = index;
	}

	public long getStartTimecode()
	{
		return startTimecode;
	}

	public void setStartTimecode(long startTimecode)
	{
		this.startTimecode = startTimecode;
	}

	public long getStopTimecode()
	{
		return stopTimecode;
	}

	public void setStopTimecode(long stopTimecode)
	{
		this.stopTimecode = stopTimecode;
	}

	public void setStartVideoSample(long startVideoSample)
	{
		this.startVideoSample = startVideoSample;
	}

	public void setLastVideoSample(long lastVideoSample)
	{
		this.lastVideoSample = lastVideoSample;
	}
}
