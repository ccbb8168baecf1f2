package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;

/**
 * The header fragment (moof and DVR uuid atoms) written at the front of a DVR chunk.
 */
public class DvrChunkHeader
{
	private RTPPacketFragment headerData = null;

	public RTPPacketFragment getHeaderData()
	{
		return this.headerData;
	}

	public void setHeaderData(RTPPacketFragment headerData)
	{
		this.headerData = headerData;
	}
}
