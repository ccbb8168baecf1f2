package com.lanteza.wms.rtp.model;

/**
 * An RTP push started by RTPUtils.startRTPPull: its session and the SDP that describes it.
 */
public class RTPPushPublishSession
{
	private RTPSession rtpSession = null;
	private String sdpData = null;

	public RTPSession getRTPSession()
	{
		return rtpSession;
	}

	public void setRTPSession(RTPSession rtpSession)
	{
		this.rtpSession = rtpSession;
	}

	public void setSDPData(String sdpData)
	{
		this.sdpData = sdpData;
	}
}
