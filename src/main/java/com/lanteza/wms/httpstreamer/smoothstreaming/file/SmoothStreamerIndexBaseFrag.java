package com.lanteza.wms.httpstreamer.smoothstreaming.file;

/**
 * One fragment of a track of a VOD file: its start and end timecodes (100 ns units, end -1 when it runs
 * to the end of the track) and its first sample and sample count.
 */
public class SmoothStreamerIndexBaseFrag
{
	public long timecode = 0;
	public long endTimecode = -1;
	public int firstSample = 0;
	public int sampleCount = 0;
}
