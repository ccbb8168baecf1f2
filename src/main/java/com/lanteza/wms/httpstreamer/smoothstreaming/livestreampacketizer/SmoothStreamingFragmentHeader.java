package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;

/**
 * The written moof atom of a fragment followed by the mdat atom header.
 */
public class SmoothStreamingFragmentHeader
{
	private RTPPacketFragment headerData = null;

	public RTPPacketFragment getHeaderData()
	{
		return headerData;
	}

	public void setHeaderData(RTPPacketFragment headerData)
	{
		this.headerData = headerData;
	}
}
