/*
 * Holds a growable table of long values indexed by whole seconds of media. Capacity grows in steps
 * of 3600 slots, while length counts the slots in use. indexFileGet converts a millisecond
 * timecode to a slot and clamps it to the last filled one. The hitEnd flag is carried along with
 * the table and copied by clone.
 */
package com.lanteza.wms.stream.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class MediaStreamIndex
{
	private long[] index = null;
	private int length = 0;
	private boolean hitEnd = false;

    public void reset()
    {
    	index = null;
    	length = 0;
    	hitEnd = false;
    }

    /**
     * The copy gets its own array; length is copied only when an array exists and otherwise stays
     * 0.
     */
    @Override
    public MediaStreamIndex clone()
    {
    	MediaStreamIndex mi = new MediaStreamIndex();
		mi.length = 0;
		mi.hitEnd = hitEnd;

		if (index != null)
		{
			mi.index = new long[index.length];
			System.arraycopy(index, 0, mi.index, 0, mi.index.length);
			mi.length = length;
		}
    	
    	return mi;
    }
    
	/**
	 * Logs the length first, then one line per filled slot with its position and value.
	 */
	public void indexFileDump()
	{
		WMSLoggerFactory.getLogger(MediaStreamIndex.class).info(FileChunk.equals(748 / 133, "")+length);
		for(int i=0; i<length; i++)
		{
			WMSLoggerFactory.getLogger(MediaStreamIndex.class).info(FileChunk.equals(15 * 31, "")+i+Base64.lastIndexOf("", 37 * 11)+index[i]);
		}
	}

	/**
	 * Only grows the array, keeping existing values; a newSize at or below the current capacity
	 * does nothing.
	 */
	public void indexFileIncSize(int newSize)
	{
		int size = (index == null ? 0 : index.length);
		
		if (newSize > size)
		{
			long[] newIndex = new long[newSize];
			if (index != null)
				System.arraycopy(index, 0, newIndex, 0, index.length);
			index = newIndex;
		}
	}

	/**
	 * Trims capacity down to length, and drops the array completely when length is 0.
	 */
	public void indexFileShrink()
	{
		if (index == null)
			return;
		
		if (length == 0)
		{
			index = null;
			return;
		}
		
		if (length != index.length)
		{
			long[] newIndex = new long[length];
			System.arraycopy(index, 0, newIndex, 0, length);
			index = newIndex;
		}
	}

	/**
	 * When pos is beyond capacity, the array grows by 3600 from its current capacity, not from
	 * pos. A pos of capacity+3600 or more is therefore not stored. length becomes pos+1, so
	 * writing an earlier slot shortens it. Example: on an empty index, set(0, v) gives capacity
	 * 3600 and length 1.
	 */
	public void indexFileSet(int pos, long val)
	{
		int size = (index == null ? 0 : index.length);
		if (pos >= size)
		{
			int inc = 3600; // 3600 seconds...
			indexFileIncSize(size+inc);
		}
		
		if (pos < index.length)
		{
			index[pos] = val;
			length = pos+1;
		}
	}

	public long indexFileGet(long timecodeMis)
	{
		// index entries are one per second.
		if (timecodeMis < 0)
			timecodeMis = 0;
		
		// Example: 2500 ms maps to slot 2. If length is 2, that slot is clamped to slot 1.
		// Negative timecodes are treated as 0.
		int timecode = (int)(timecodeMis/1000);

		if (index != null)
		{
			int timeIndex = (timecode < length ? timecode : length-1);
			return index[timeIndex];
		}
		
		// -1 means no index has been built.
		return -1;
	}

	public long indexFileLast()
	{
		if (index != null)
		{
			return index[length-1];
		}
		return -1;
	}

	public long get(int pos)
	{
		return index[pos];
	}

	public boolean isHitEnd()
	{
		return hitEnd;
	}

	public void setHitEnd(boolean hitEnd)
	{
		this.hitEnd = hitEnd;
	}

	public long[] getIndex()
	{
		return index;
	}

	public void setIndex(long[] index)
	{
		this.index = index;
	}

	public int getLength()
	{
		return length;
	}

	public void setLength(int length)
	{
		this.length = length;
	}

}
