package com.lanteza.wms.mediareader.h264;

/**
 * A snapshot of an H264Cursor: the sample and end state of each track.
 */
public class H264CursorPosition
{
	long[] samples = new long[3];
	boolean[] atEnd = new boolean[3];
}
