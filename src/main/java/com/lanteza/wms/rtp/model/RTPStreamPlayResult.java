/*
 * Holds an rtpInfo string and a range start and stop in double. They are null and -1 until set.
 */
package com.lanteza.wms.rtp.model;

public class RTPStreamPlayResult
{
	private String rtpInfo = null;
	private double rangeStart = -1;
	private double rangeStop = -1;

	public String getRTPInfo()
	{
		return rtpInfo;
	}

	public void setRTPInfo(String rtpInfo)
	{
		this.rtpInfo = rtpInfo;
	}

	public double getRangeStart()
	{
		return rangeStart;
	}

	public void setRangeStart(double rangeStart)
	{
		this.rangeStart = rangeStart;
	}

	public double getRangeStop()
	{
		return rangeStop;
	}

	public void setRangeStop(double rangeStop)
	{
		this.rangeStop = rangeStop;
	}
}
