/*
 * Collects fragments in order and flattens them into one array. size is recomputed from the
 * fragments on each call, and toByteArray copies each fragment in full, one after another.
 */
package com.lanteza.wms.rtp.depacketizer;

import java.util.ArrayList;
import java.util.List;

public class RTPPacketFragmentList
{
	private List<RTPPacketFragment> fragments = new ArrayList<RTPPacketFragment>();
	private long startTime = 0;
	private long duration = 0;

	public void addPacketFragment(RTPPacketFragment fragment)
	{
		fragments.add(fragment);
	}

	public void addPacketFragments(RTPPacketFragmentList list)
	{
		// Adds the other list's fragment objects themselves, so both lists share them.
		fragments.addAll(list.getFragments());
	}

	public List<RTPPacketFragment> getFragments()
	{
		return fragments;
	}

	/**
	 * @return the byte count of all fragments
	 */
	public int size()
	{
		int size = 0;
		for (RTPPacketFragment fragment : fragments)
			size += fragment.getLen();
		return size;
	}

	public long getStartTime()
	{
		return startTime;
	}

	public long getDuration()
	{
		return duration;
	}

	public byte[] toByteArray()
	{
		// The array is sized from the same fragment lengths that the loop copies, so with
		// fragments of 3 and 5 bytes it returns 8 bytes.
		byte[] ret = new byte[size()];
		int pos = 0;
		for (RTPPacketFragment fragment : fragments)
		{
			System.arraycopy(fragment.getBuffer(), fragment.getOffset(), ret, pos, fragment.getLen());
			pos += fragment.getLen();
		}
		return ret;
	}
}
