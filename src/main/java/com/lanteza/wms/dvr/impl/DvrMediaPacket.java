package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaPacket;

/**
 * A media packet of a DVR chunk, with its timecode on the 90kHz clock.
 */
public class DvrMediaPacket
{
	private SmoothStreamingMediaPacket smoothMediaPacket = null;
	private long timecode90 = -1;

	public DvrMediaPacket(SmoothStreamingMediaPacket smoothMediaPacket)
	{
		this.smoothMediaPacket = smoothMediaPacket;
	}

	public SmoothStreamingMediaPacket getSmoothMediaPacket()
	{
		return this.smoothMediaPacket;
	}

	public long getTimecode90()
	{
		return this.timecode90;
	}

	public void setTimecode90(long timecode90)
	{
		this.timecode90 = timecode90;
	}
}
