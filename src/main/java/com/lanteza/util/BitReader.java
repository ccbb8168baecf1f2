package com.lanteza.util;

// reads bits most significant first; bits past the end read as 0
public class BitReader
{
	private byte[] data = null;
	private long start = 0;		// bit position of the first bit
	private long end = 0;		// bit position after the last bit
	private long pos = 0;

	public BitReader(byte[] data)
	{
		this(data, 0, data.length);
	}

	public BitReader(byte[] data, int length)
	{
		this(data, 0, length);
	}

	public BitReader(byte[] data, int offset, int length)
	{
		this.data = data;
		this.start = offset * 8L;
		this.end = (offset + (long)length) * 8L;
		this.pos = this.start;
	}

	public int getBit()
	{
		int bit = 0;
		if (pos < end)
			bit = (data[(int)(pos >> 3)] >> (7 - (int)(pos & 7))) & 1;
		pos++;
		return bit;
	}

	public int getInt(int bits)
	{
		int value = 0;
		for (int i = 0; i < bits; i++)
			value = (value << 1) | getBit();
		return value;
	}

	public int getIntSigned(int bits)
	{
		int value = getInt(bits);
		if (bits > 0 && bits < 32 && (value & (1 << (bits - 1))) != 0)
			value -= (1 << bits);
		return value;
	}

	public void skip(int bits)
	{
		pos += bits;
	}

	public int remaining()
	{
		return (int)Math.max(end - pos, 0);
	}

	public int count()
	{
		return (int)(pos - start);
	}
}
