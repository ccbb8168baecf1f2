/*
 * Holds an inclusive pair of entry indexes; a negative start, or an end below the start, makes the
 * range empty, and an empty range contains no index.
 */
package com.lanteza.wms.dvr;

/**
 * Inclusive range of manifest entry indexes; -1 marks an empty range.
 */
public class IndexRange
{
	private int startIndex = -1;
	private int endIndex = -1;

	public IndexRange()
	{
	}

	public IndexRange(int startIndex, int endIndex)
	{
		this.startIndex = startIndex;
		this.endIndex = endIndex;
	}

	public int getStartIndex()
	{
		return this.startIndex;
	}

	public int getEndIndex()
	{
		return this.endIndex;
	}

	public boolean isEmpty()
	{
		return this.startIndex < 0 || this.endIndex < this.startIndex;
	}

	public boolean isInRange(int index)
	{
		// The range 3 to 5 holds 3, 4 and 5; the range 5 to 4 holds none.
		return !isEmpty() && index >= this.startIndex && index <= this.endIndex;
	}
}
