package com.lanteza.util;

// writes bits most significant first into the given buffer
public class BitWriter
{
	private byte[] data = null;
	private int pos = 0;

	public BitWriter(byte[] data)
	{
		this.data = data;
	}

	// writes the low bits of value
	public void putInt(int bits, int value)
	{
		for (int i = bits - 1; i >= 0; i--)
		{
			int bit = (i < 32) ? ((value >>> i) & 1) : 0;
			int index = pos >> 3;
			int mask = 1 << (7 - (pos & 7));
			data[index] = (byte)(bit != 0 ? (data[index] | mask) : (data[index] & ~mask));
			pos++;
		}
	}

	public int count()
	{
		return pos;
	}
}
