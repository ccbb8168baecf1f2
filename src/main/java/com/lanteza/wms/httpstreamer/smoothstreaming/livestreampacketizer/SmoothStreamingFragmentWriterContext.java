package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import java.util.ArrayList;
import java.util.List;

/**
 * State of one fragment being written: the start offsets of the atoms that are still open.
 */
public class SmoothStreamingFragmentWriterContext
{
	private List<Integer> startLocs = new ArrayList<Integer>();

	public void pushStartLoc(int startLoc)
	{
		this.startLocs.add(startLoc);
	}

	public int popStartLoc()
	{
		return this.startLocs.remove(this.startLocs.size() - 1);
	}
}
