package com.lanteza.util;

public class FastLongBuffer extends FastBufferBase implements IFastLongBuffer
{
	public long get(int index, int field)
	{
		return getValue(index, field);
	}

	// entries are read through the window on demand: there is no index to build
	public void generateIndex()
	{
	}
}
