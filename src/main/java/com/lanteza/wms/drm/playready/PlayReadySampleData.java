package com.lanteza.wms.drm.playready;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * The sample encryption entries of one fragment, in the order of its samples: for each sample its IV and,
 * with sub sample encryption, the entry count<2> followed by clear<2>/encrypted<4> byte counts.
 * The samples use the default key of the protection header, so no key id of their own is written.
 */
public class PlayReadySampleData
{
	private byte[] keyId = null;
	private int algorithmId = PlayReadyKeyInfo.ALGORITHMID_NONE;
	private int ivLen = 0;
	private List<PlayReadyEncryptionResult> results = new ArrayList<PlayReadyEncryptionResult>();
	private List<RTPPacketFragment> fragments = new ArrayList<RTPPacketFragment>();

	public void add(PlayReadyEncryptionResult result)
	{
		results.add(result);
		if (result.getIv() != null)
			ivLen = result.getIv().length;
	}

	public boolean isSubSamples()
	{
		for (PlayReadyEncryptionResult result : results)
		{
			if (result.getSegments().size() > 0)
				return true;
		}
		return false;
	}

	/**
	 * Writes the entries of all samples added so far.
	 */
	public void flush()
	{
		boolean subSamples = isSubSamples();
		fragments.clear();
		for (PlayReadyEncryptionResult result : results)
		{
			byte[] iv = result.getIv();
			List<PlayReadySubSampleInfo> segments = result.getSegments();
			int size = (iv == null ? 0 : iv.length) + (subSamples ? 2 + segments.size() * 6 : 0);
			byte[] entry = new byte[size];
			int pos = 0;
			if (iv != null)
			{
				System.arraycopy(iv, 0, entry, 0, iv.length);
				pos += iv.length;
			}
			if (subSamples)
			{
				BufferUtils.intToByteArray(segments.size(), entry, pos, 2);
				pos += 2;
				for (PlayReadySubSampleInfo segment : segments)
				{
					BufferUtils.intToByteArray(segment.bytesClear, entry, pos, 2);
					BufferUtils.intToByteArray(segment.bytesEncrypted, entry, pos + 2, 4);
					pos += 6;
				}
			}
			fragments.add(new RTPPacketFragment(entry, 0, size));
		}
	}

	public List<RTPPacketFragment> getFragments()
	{
		return fragments;
	}

	public int getCount()
	{
		return fragments.size();
	}

	public int getSize()
	{
		int size = 0;
		for (RTPPacketFragment fragment : fragments)
			size += fragment.getLen();
		return size;
	}

	public byte[] getKeyId()
	{
		return keyId;
	}

	public int getAlgorithmId()
	{
		return algorithmId;
	}

	public int getIvLen()
	{
		return ivLen;
	}
}
