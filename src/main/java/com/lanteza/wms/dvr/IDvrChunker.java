/*
 * Declares chunk grouping: a group identifier for a UTC time, and the group duration in seconds.
 */
package com.lanteza.wms.dvr;

public interface IDvrChunker
{
	public String determineChunkGroupIdentifier(long utcTime);
	public int getChunkGroupDuration();
	public void setChunkGroupDuration(int chunkDurationInSeconds);
}
