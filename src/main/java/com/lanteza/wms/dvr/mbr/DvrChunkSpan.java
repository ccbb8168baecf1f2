/*
 * Extends a time mapping record with a chunk index range and a duration. create copies the four
 * mapping fields of an existing record and leaves the index range and duration at 0 for the caller
 * to fill.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.wms.dvr.TimeMapRecord;

/**
 * A run of contiguous chunks (startIndex..endIndex) that shares one time mapping.
 */
public class DvrChunkSpan extends TimeMapRecord
{
	public long duration = 0;
	public long startIndex = 0;
	public long endIndex = 0;

	public static DvrChunkSpan create(TimeMapRecord record)
	{
		DvrChunkSpan span = new DvrChunkSpan();
		span.dvrTime = record.dvrTime;
		span.packetTimecode = record.packetTimecode;
		span.utcTimecode = record.utcTimecode;
		span.name = record.name;
		return span;
	}

	@Override
	public String toString()
	{
		return "{" + this.startIndex + "-" + this.endIndex + ", " + this.duration + ", " + super.toString() + "}";
	}
}
