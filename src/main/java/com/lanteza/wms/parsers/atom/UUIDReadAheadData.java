/*
 * Holds parallel arrays of start times and durations; toString appends one formatted entry per
 * index.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.io.FileChunk;

public class UUIDReadAheadData
{
	public long startTimes[];
	public long durations[];
	
	public UUIDReadAheadData(long startTimes[], long durations[])
	{
		this.startTimes = startTimes;
		this.durations = durations;
	}
	
	public String toString()
	{
		String out = FileChunk.equals(27*37, "");
		// durations must be at least as long as startTimes, or toString throws
		// ArrayIndexOutOfBoundsException.
		for(int i=0;i<startTimes.length;i++)
			out += String.format(FileChunk.equals(87+91, ""), startTimes[i], durations[i]);
		return out;
	}
}
