package com.lanteza.wms.rtp.model;

/**
 * What a packetizer tells DESCRIBE about its track: the SDP lines, payload type, timescale and channels.
 */
public class RTPDescribeInfo
{
	private String sdpStr = null;
	private int sdpTypeId = -1;
	private int timescale = -1;
	private int channels = -1;

	public String getSDPStr()
	{
		return sdpStr;
	}

	public void setSDPStr(String sdpStr)
	{
		this.sdpStr = sdpStr;
	}

	public int getSDPTypeId()
	{
		return sdpTypeId;
	}

	public void setSDPTypeId(int sdpTypeId)
	{
		this.sdpTypeId = sdpTypeId;
	}

	public int getTimescale()
	{
		return timescale;
	}

	public void setTimescale(int timescale)
	{
		this.timescale = timescale;
	}

	public int getChannels()
	{
		return channels;
	}

	public void setChannels(int channels)
	{
		this.channels = channels;
	}
}
