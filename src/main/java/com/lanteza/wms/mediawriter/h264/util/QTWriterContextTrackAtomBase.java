/*
 * Base for the sample-table builders. Fixed-width rows fill an in-memory block, and a full block
 * is appended to the context's shared temporary file and remembered by offset and size. getBlock
 * serves saved blocks by index from that file and, after them, the rows still in memory. Access to
 * the temporary file is synchronized on it because every track of the context writes there.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

public class QTWriterContextTrackAtomBase
{
	protected List<QTWriterTmpItem> savedBlocks = new ArrayList<QTWriterTmpItem>();
	protected QTWriterContextTrack track = null;
	protected int rowsPerBlock = 0;
	protected int bytesPerRow = 0;
	protected byte[] block = null;
	protected int currRow = 0;
	protected int count = 0;
	
	protected int appendCount = 0;
	protected int appendBlockCount = 0;
	
	public QTWriterContextTrackAtomBase(QTWriterContextTrack track, int rowsPerBlock, int bytesPerRow)
	{
		this.track = track;
		this.rowsPerBlock = rowsPerBlock;
		this.bytesPerRow = bytesPerRow;
		// For example, 4096 rows of 8 bytes give a 32768-byte block.
		block = new byte[rowsPerBlock*bytesPerRow];
	}
	
	/**
	 * Registers an existing region of the temporary file at a chosen position without writing any
	 * bytes.
	 */
	public void insertBlock(int idx, String atomType, long offset, int size)
	{
		QTWriterTmpItem tmpItem = new QTWriterTmpItem(atomType, offset, size);
		savedBlocks.add(idx, tmpItem);
	}

	protected void flushBlock(byte[] block, String atomType, int size)
	{
		try
		{
			byte[] workBuffer = new byte[8];
			// The header is the first four bytes of atomType followed by size in four bytes. The
			// offset kept points past the header, so later reads return only the rows.
			System.arraycopy(atomType.getBytes(), 0, workBuffer, 0, 4);
			BufferUtils.intToByteArray(size, workBuffer, 4, 4);

			long offset = 0;
			RandomAccessFile tmpOut = track.getContext().getTmpOut();
			synchronized (tmpOut)
			{
				// Seeks to the end first because reads elsewhere move the shared file pointer.
				tmpOut.seek(tmpOut.length());
				tmpOut.write(workBuffer);
				offset = tmpOut.getFilePointer();
				tmpOut.write(block, 0, size);
				tmpOut.getFD().sync();
			}
			QTWriterTmpItem tmpItem = new QTWriterTmpItem(atomType, offset, size);			
			savedBlocks.add(tmpItem);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterContextTrackAtomBase.class).error(FileChunk.equals(571 / 95, "")+e.toString());
		}
	}
	
	protected byte[] getSavedBlock(int idx)
	{
		byte[] data = null;
		if (idx < savedBlocks.size())
		{
			QTWriterTmpItem tmpItem = savedBlocks.get(idx);
			
			try
			{
				data = new byte[tmpItem.getSize()];
				
				RandomAccessFile tmpOut = track.getContext().getTmpOut();
				synchronized (tmpOut)
				{
					tmpOut.seek(tmpItem.getOffset());
					tmpOut.readFully(data);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(QTWriterContextTrackAtomBase.class).error(FileChunk.equals(522 / 103, "")+e.toString());
			}			
		}
		return data;
	}
	
	/**
	 * An index equal to the saved-block count returns a copy of the pending rows. With 2 saved
	 * blocks and 10 rows of 8 bytes, getBlock(2) returns 80 bytes, and a larger index or no
	 * pending rows gives null.
	 */
	public byte[] getBlock(int idx)
	{
		byte[] data = null;
		if (idx < savedBlocks.size())
		{
			return getSavedBlock(idx);
		}
		
		if (currRow > 0)
		{
			data = new byte[currRow*bytesPerRow];
			System.arraycopy(block, 0, data, 0, currRow*bytesPerRow);
		}
		return data;
	}
	
	public int getBlockCount()
	{
		return ((currRow > 0) ? 1 : 0) + savedBlocks.size();
	}
	
	/**
	 * Counts every row written, across saved blocks and the pending one.
	 */
	public int getItemCount()
	{
		return count;
	}
	
	public void flush()
	{
		
	}

	public int getAppendCount()
	{
		return appendCount;
	}
	
	public void setAppendCount(int appendCount)
	{
		this.appendCount = appendCount;
	}
	
	public int getAppendBlockCount()
	{
		return appendBlockCount;
	}
	
	public void setAppendBlockCount(int appendBlockCount)
	{
		this.appendBlockCount = appendBlockCount;
	}
}
