/*
 * Output of CupertinoRepeaterHolder.serialize: a header slice and, for TS types only, a data slice
 * of another array, plus a timecode and a type. The fields are package-private and are filled by
 * code in this package.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

public class CupertinoRepeaterHolderSerialized
{
	byte[] header = null;
	int hoffset = 0;
	int hlen = 0;
	byte[] data = null;
	int doffset = 0;
	int dlen = 0;
	long timecode = 0;
	int type = 0;

	public byte[] getHeader()
	{
		return header;
	}

	public int getHoffset()
	{
		return hoffset;
	}

	public int getHlen()
	{
		return hlen;
	}

	public byte[] getData()
	{
		return data;
	}

	public int getDoffset()
	{
		return doffset;
	}

	public int getDlen()
	{
		return dlen;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public int getType()
	{
		return type;
	}
}
