package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import java.util.ArrayList;
import java.util.List;

/**
 * The repeater items of one track of a live stream in sequence order, for the edges to fetch what they lack.
 */
public class SmoothStreamingRepeaterList
{
	private Object lock = null;
	private int type = 9;
	private long lastSequence = 0;
	private List<SmoothStreamingRepeaterHolder> items = new ArrayList<SmoothStreamingRepeaterHolder>();

	public SmoothStreamingRepeaterList(Object lock, int type)
	{
		this.lock = lock;
		this.type = type;
	}

	public void addRepeaterItem(SmoothStreamingRepeaterHolder repHolder)
	{
		synchronized(lock)
		{
			repHolder.setSequence(++lastSequence);
			items.add(repHolder);
		}
	}

	public long getRepeaterLastSeqence()
	{
		synchronized(lock)
		{
			return lastSequence;
		}
	}

	/**
	 * Adds the items after lastSequence to repeaterItems.
	 */
	public void getRepeaterItems(List<SmoothStreamingRepeaterHolder> repeaterItems, long lastSequence)
	{
		synchronized(lock)
		{
			for (SmoothStreamingRepeaterHolder item : items)
			{
				if (item.getSequence() > lastSequence)
					repeaterItems.add(item);
			}
		}
	}

	/**
	 * Drops the oldest items whose fragment starts before both the last minCount fragments and
	 * targetDuration (milliseconds) before lastStartTimecode (the last fragment start here when negative).
	 */
	public void trim(int minCount, int targetDuration, long lastStartTimecode)
	{
		synchronized(lock)
		{
			List<Long> starts = new ArrayList<Long>();
			for (SmoothStreamingRepeaterHolder item : items)
			{
				if (item.getRepeaterType() == 1)
					starts.add(new Long(item.getStartTime()));
			}
			if (starts.size() <= minCount)
				return;
			if (lastStartTimecode < 0)
				lastStartTimecode = starts.get(starts.size() - 1).longValue();
			long cutoff = Math.min(starts.get(starts.size() - minCount).longValue(), lastStartTimecode - targetDuration * 10000L);
			while (items.size() > 0 && items.get(0).getStartTime() < cutoff)
				items.remove(0);
		}
	}
}
