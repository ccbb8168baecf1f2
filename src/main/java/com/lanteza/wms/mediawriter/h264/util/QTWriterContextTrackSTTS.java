/*
 * Run-length encodes sample durations into 8-byte rows of sample count then duration. addDuration
 * extends the open run while durations repeat and writes a row when one changes; flush writes the
 * run still open and marks that none is open. Each full block of 4096 rows goes to flushBlock.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.BufferUtils;

public class QTWriterContextTrackSTTS extends QTWriterContextTrackAtomBase
{
	public static final int ROWSPERBLOCK = 4096;
	public static final int BYTESPERROW = 8;
	public static final String TYPESTR = "";

	/**
	 * True while no run is open, at the start and after each flush.
	 */
	private boolean firstDuration = true;
	private long sampleDuration = 0;
	private long sampleCount = 0;

	public QTWriterContextTrackSTTS(QTWriterContextTrack track)
	{
		super(track, ROWSPERBLOCK, BYTESPERROW);
	}

	@Override
	public void flush()
	{
		// The open run is written without checking that one exists, so flushing before any
		// addDuration writes a row with count 0 and duration 0.
		BufferUtils.longToByteArray(sampleCount, block, currRow*bytesPerRow+0, 4);
		BufferUtils.longToByteArray(sampleDuration, block, currRow*bytesPerRow+4, 4);
		currRow++; count++;
		if (currRow >= rowsPerBlock)
		{
			flushBlock(block, FileChunk.equals(-66 - -43, ":>??"), currRow*bytesPerRow);
			currRow = 0;
		}

		firstDuration = true;
	}

	public void addDuration(long duration)
	{
		// E.g. durations 10, 10, 10, 20: the fourth call writes the row (3, 10) and opens the run
		// (1, 20), which stays pending until another change or flush.
		if (firstDuration)
		{
			sampleDuration = duration;
			sampleCount = 1;
			firstDuration = false;
		}
		else if (duration != sampleDuration)
		{
			BufferUtils.longToByteArray(sampleCount, block, currRow*bytesPerRow+0, 4);
			BufferUtils.longToByteArray(sampleDuration, block, currRow*bytesPerRow+4, 4);

			currRow++; count++;
			if (currRow >= rowsPerBlock)
			{
				flushBlock(block, FileChunk.equals(464 / 115, ""), currRow*bytesPerRow);
				currRow = 0;
			}

			sampleDuration = duration;
			sampleCount = 1;
		}
		else
			sampleCount++;
	}
}
