package com.lanteza.util;

// a counter of the given bit width (such as a 32-bit RTP timestamp) unrolled into a long
public class RolloverLong
{
	private long range = 0;
	private long value = 0;
	private boolean isSet = false;

	public RolloverLong(int bits)
	{
		this.range = 1L << bits;
	}

	public long get()
	{
		return value;
	}

	// takes the next wrapped value; the unrolled value moves by the shortest step to it, forward or back
	public void set(long wrappedValue)
	{
		wrappedValue &= (range - 1);
		if (!isSet)
		{
			value = wrappedValue;
			isSet = true;
			return;
		}

		long delta = (wrappedValue - value) & (range - 1);
		if (delta >= range / 2)
			delta -= range;
		value += delta;
	}

	public void setAbs(long absValue)
	{
		value = absValue;
		isSet = true;
	}
}
