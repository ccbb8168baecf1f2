/*
 * Collects the chunk spans of one identifier in insertion order alongside a sorted set of gaps,
 * and can merge both into one timeline. The gap set is public and getGaps returns it directly, so
 * callers can change it.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.wms.dvr.IDvrConstants;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/**
 * The chunk spans of one store and the gaps found between them.
 */
public class DvrChunkSpans
{
	public String identifier;
	/**
	 * Ordering and duplicate handling follow DvrSpanGap's comparison, and gaps that compare equal
	 * are kept once.
	 */
	public TreeSet<DvrSpanGap> gaps = new TreeSet<DvrSpanGap>();
	protected List<DvrChunkSpan> spans = new ArrayList<DvrChunkSpan>();

	public DvrChunkSpans(String identifier)
	{
		this.identifier = identifier;
	}

	public void addSpan(DvrChunkSpan span)
	{
		this.spans.add(span);
	}

	public void addGap(DvrSpanGap gap)
	{
		this.gaps.add(gap);
	}

	public TreeSet<DvrSpanGap> getGaps()
	{
		return this.gaps;
	}

	public int size()
	{
		return this.spans.size();
	}

	public DvrChunkSpan get(int index)
	{
		return this.spans.get(index);
	}

	public DvrChunkSpan getFirstSpan()
	{
		return this.spans.isEmpty() ? null : this.spans.get(0);
	}

	public DvrChunkSpan getLastSpan()
	{
		return this.spans.isEmpty() ? null : this.spans.get(this.spans.size() - 1);
	}

	private static long startTime(DvrChunkSpan span, IDvrConstants.DvrTimeScale timeScale)
	{
		// Any scale other than UTC or DVR time, including packet time, uses packetTimecode.
		switch (timeScale)
		{
			case UTC_TIME:
				return span.utcTimecode;
			case DVR_TIME:
				return span.dvrTime;
			default:
				return span.packetTimecode;
		}
	}

	/**
	 * Spans and gaps merged in the order of their start times on the given time scale.
	 */
	public List<Object> getSpansAndGaps(IDvrConstants.DvrTimeScale timeScale)
	{
		// Spans must already be in start order. Each gap starting strictly before a span goes
		// ahead of it, a gap at the same start follows the span, and the remaining gaps trail at
		// the end. Spans at 0 and 100 with gaps at 50 and 100 give span 0, gap 50, span 100, gap
		// 100.
		List<Object> result = new ArrayList<Object>();
		List<DvrSpanGap> gapList = new ArrayList<DvrSpanGap>(this.gaps);
		int gapIndex = 0;
		for (DvrChunkSpan span : this.spans)
		{
			long spanStart = startTime(span, timeScale);
			while (gapIndex < gapList.size() && gapList.get(gapIndex).startTime < spanStart)
				result.add(gapList.get(gapIndex++));
			result.add(span);
		}
		while (gapIndex < gapList.size())
			result.add(gapList.get(gapIndex++));
		return result;
	}

	@Override
	public String toString()
	{
		return this.identifier + " " + this.spans + " " + this.gaps;
	}
}
