/*
 * Plain mutable holder for one index item: an int index, start and stop timecodes, and an optional
 * CupertinoEncInfo. Fields start at zero and null. The setters make no checks, so a start can be
 * later than its stop.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;

public class HTTPStreamerCupertinoIndexItemBase implements IHTTPStreamerCupertinoIndexItem
{
	private int index = 0;
	private long startTimecode = 0;
	private long stopTimecode = 0;
	private CupertinoEncInfo encInfo = null;

	public int getIndex()
	{
		return index;
	}

	public void setIndex(int index)
	{
		this.index = index;
	}

	public long getStartTimecode()
	{
		return startTimecode;
	}

	public void setStartTimecode(long startTimecode)
	{
		this.startTimecode = startTimecode;
	}

	public long getStopTimecode()
	{
		return stopTimecode;
	}

	public void setStopTimecode(long stopTimecode)
	{
		this.stopTimecode = stopTimecode;
	}

	public CupertinoEncInfo getEncInfo()
	{
		return encInfo;
	}

	public void setEncInfo(CupertinoEncInfo encInfo)
	{
		this.encInfo = encInfo;
	}
}
