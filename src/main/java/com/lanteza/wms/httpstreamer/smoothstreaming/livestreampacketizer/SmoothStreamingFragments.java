package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragmentList;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The written fragments of one track (8 audio, 9 video) of a live stream by start timecode (100 ns units),
 * trimmed to the buffer target duration; the manifest's window is taken from them.
 */
public class SmoothStreamingFragments
{
	private int type = 9;
	private Object lock = new Object();
	private TreeMap<Long, SmoothStreamingFragment> fragments = new TreeMap<Long, SmoothStreamingFragment>();
	private int smoothBufferTargetDuration = 50000;
	private int smoothManifestTargetDuration = 24000;
	private int smoothBufferMinFragmentCount = 4;
	private int smoothManifestMinFragmentCount = 4;
	private String contextStr = "";

	public SmoothStreamingFragments(int type)
	{
		this.type = type;
	}

	public Object getLock()
	{
		return lock;
	}

	public void addFragment(long startTimecode, SmoothStreamingFragment fragment)
	{
		synchronized(lock)
		{
			fragments.put(new Long(startTimecode), fragment);
		}
	}

	/**
	 * Drops the oldest fragments that start more than the buffer target duration before nowTime
	 * (the last start timecode when nowTime is negative), keeping at least the minimum count.
	 */
	public void trim(long nowTime)
	{
		synchronized(lock)
		{
			if (fragments.size() == 0)
				return;
			if (nowTime < 0)
				nowTime = fragments.lastKey().longValue();
			long minStart = nowTime - smoothBufferTargetDuration * 10000L;
			while (fragments.size() > smoothBufferMinFragmentCount && fragments.firstKey().longValue() < minStart)
				fragments.remove(fragments.firstKey());
		}
	}

	public void clear()
	{
		synchronized(lock)
		{
			fragments.clear();
		}
	}

	public int size()
	{
		synchronized(lock)
		{
			return fragments.size();
		}
	}

	public long getLastStartTimecode()
	{
		synchronized(lock)
		{
			return fragments.size() == 0 ? -1 : fragments.lastKey().longValue();
		}
	}

	public long getDuration()
	{
		synchronized(lock)
		{
			if (fragments.size() == 0)
				return 0;
			return fragments.lastEntry().getValue().getStopTimecode() - fragments.firstKey().longValue();
		}
	}

	/**
	 * @return first start, last stop and the duration of the last minCount fragments, null if there are none
	 */
	public long[] getStartStopTimecodes(int minCount)
	{
		synchronized(lock)
		{
			if (fragments.size() == 0)
				return null;
			List<Long> starts = new ArrayList<Long>(fragments.keySet());
			long stop = fragments.lastEntry().getValue().getStopTimecode();
			int minIndex = Math.max(0, starts.size() - minCount);
			return new long[] {starts.get(0).longValue(), stop, stop - starts.get(minIndex).longValue()};
		}
	}

	/**
	 * @return start and stop timecodes of the fragments that lie in the window, or of the last minCount fragments when fewer do
	 */
	public List<long[]> getTimeInfo(long startTime, long endTime, int minCount)
	{
		List<long[]> ret = new ArrayList<long[]>();
		List<long[]> all = new ArrayList<long[]>();
		synchronized(lock)
		{
			for (SmoothStreamingFragment fragment : fragments.values())
			{
				long[] timeInfo = new long[] {fragment.getStartTimecode(), fragment.getStopTimecode()};
				all.add(timeInfo);
				if (timeInfo[0] >= startTime && timeInfo[1] <= endTime)
					ret.add(timeInfo);
			}
		}
		if (ret.size() < minCount)
			return all.subList(Math.max(0, all.size() - minCount), all.size());
		return ret;
	}

	public SmoothStreamingMediaInfoAudio getMediaInfoAudio()
	{
		synchronized(lock)
		{
			return fragments.size() == 0 ? null : fragments.lastEntry().getValue().getMediaInfoAudio();
		}
	}

	public SmoothStreamingMediaInfoVideo getMediaInfoVideo()
	{
		synchronized(lock)
		{
			return fragments.size() == 0 ? null : fragments.lastEntry().getValue().getMediaInfoVideo();
		}
	}

	public RTPPacketFragmentList getFragmentBytes(long startTime, boolean infoOnly)
	{
		return getFragmentBytes(startTime, infoOnly, 0);
	}

	/**
	 * The bytes of the fragment that starts at startTime, or else of the one that starts closest to it within
	 * tolerance milliseconds; with infoOnly just its moof atom. Null if there is none.
	 */
	public RTPPacketFragmentList getFragmentBytes(long startTime, boolean infoOnly, int tolerance)
	{
		SmoothStreamingFragment fragment = null;
		synchronized(lock)
		{
			fragment = fragments.get(new Long(startTime));
			if (fragment == null && tolerance > 0)
			{
				long best = tolerance * 10000L + 1;
				Map.Entry<Long, SmoothStreamingFragment> lower = fragments.floorEntry(new Long(startTime));
				Map.Entry<Long, SmoothStreamingFragment> higher = fragments.ceilingEntry(new Long(startTime));
				if (lower != null && startTime - lower.getKey().longValue() < best)
				{
					best = startTime - lower.getKey().longValue();
					fragment = lower.getValue();
				}
				if (higher != null && higher.getKey().longValue() - startTime < best)
					fragment = higher.getValue();
			}
		}
		if (fragment == null)
			return null;

		RTPPacketFragmentList ret = new RTPPacketFragmentList();
		if (infoOnly)
		{
			RTPPacketFragment header = fragment.getFragmentList().getFragments().get(0);
			ret.addPacketFragment(new RTPPacketFragment(header.getBuffer(), header.getOffset(), header.getLen() - 8));
		}
		else
			ret.addPacketFragments(fragment.getFragmentList());
		return ret;
	}

	public void setSmoothBufferTargetDuration(int smoothBufferTargetDuration)
	{
		this.smoothBufferTargetDuration = smoothBufferTargetDuration;
	}

	public void setSmoothManifestTargetDuration(int smoothManifestTargetDuration)
	{
		this.smoothManifestTargetDuration = smoothManifestTargetDuration;
	}

	public void setSmoothBufferMinFragmentCount(int smoothBufferMinFragmentCount)
	{
		this.smoothBufferMinFragmentCount = smoothBufferMinFragmentCount;
	}

	public void setSmoothManifestMinFragmentCount(int smoothManifestMinFragmentCount)
	{
		this.smoothManifestMinFragmentCount = smoothManifestMinFragmentCount;
	}

	public void setContextStr(String contextStr)
	{
		this.contextStr = contextStr;
	}
}
