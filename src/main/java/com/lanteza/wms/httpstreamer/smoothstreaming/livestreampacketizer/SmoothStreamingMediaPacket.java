/*
 * Carries one sample through fragment writing. getFragment in the MP4 reader sets its type,
 * timecode, composition offset and frame type, and either adds the raw sample to the list or swaps
 * in the encrypted one. It then appends that list after the written header.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.wms.rtp.depacketizer.RTPPacketFragmentList;

/**
 * One audio, video or data sample of a fragment: its payload fragments, timecode (100 ns units),
 * composition time offset and frame type.
 */
public class SmoothStreamingMediaPacket
{
	private int type = 0;
	private long timecode = 0;
	private int ctts = 0;
	private int frameType = 0;
	/**
	 * The list starts empty, so unencrypted samples are added directly, while setFragmentList
	 * replaces it for encrypted ones.
	 */
	private RTPPacketFragmentList fragmentList = new RTPPacketFragmentList();

	public int getType()
	{
		return this.type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public long getTimecode()
	{
		return this.timecode;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public int getCTTS()
	{
		return this.ctts;
	}

	public void setCTTS(int ctts)
	{
		this.ctts = ctts;
	}

	public int getFrameType()
	{
		return this.frameType;
	}

	public void setFrameType(int frameType)
	{
		this.frameType = frameType;
	}

	public RTPPacketFragmentList getFragmentList()
	{
		return this.fragmentList;
	}

	public void setFragmentList(RTPPacketFragmentList fragmentList)
	{
		this.fragmentList = fragmentList;
	}

	public int getSize()
	{
		return this.fragmentList.size();
	}
}
