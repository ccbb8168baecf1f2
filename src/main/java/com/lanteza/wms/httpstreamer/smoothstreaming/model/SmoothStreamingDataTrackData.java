package com.lanteza.wms.httpstreamer.smoothstreaming.model;

/**
 * One timed item of a data track, written as text or as a CDATA section.
 */
public class SmoothStreamingDataTrackData
{
	private long timecode = 0;
	private String dataStr = null;
	private boolean isCDATA = false;

	public long getTimecode()
	{
		return timecode;
	}

	public String getDataStr()
	{
		return dataStr;
	}

	public boolean isCDATA()
	{
		return isCDATA;
	}
}
