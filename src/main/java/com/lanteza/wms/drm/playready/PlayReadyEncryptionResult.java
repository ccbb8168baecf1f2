package com.lanteza.wms.drm.playready;

import com.lanteza.wms.rtp.depacketizer.RTPPacketFragmentList;

import java.util.ArrayList;
import java.util.List;

/**
 * One encrypted sample: its IV, its bytes (clear and encrypted parts in order) and, for sub sample
 * encryption, the clear/encrypted byte counts of each part.
 */
public class PlayReadyEncryptionResult
{
	private byte[] iv = null;
	private RTPPacketFragmentList fragments = new RTPPacketFragmentList();
	private List<PlayReadySubSampleInfo> segments = new ArrayList<PlayReadySubSampleInfo>();

	public byte[] getIv()
	{
		return iv;
	}

	public void setIv(byte[] iv)
	{
		this.iv = iv;
	}

	public RTPPacketFragmentList getFragments()
	{
		return fragments;
	}

	public void addSegment(int bytesClear, int bytesEncrypted)
	{
		PlayReadySubSampleInfo segment = new PlayReadySubSampleInfo();
		segment.bytesClear = bytesClear;
		segment.bytesEncrypted = bytesEncrypted;
		segments.add(segment);
	}

	public List<PlayReadySubSampleInfo> getSegments()
	{
		return segments;
	}
}
