package com.lanteza.wms.httpstreamer.dvrrepeater;

/**
 * A repeater holder serialized for sending: its header and data byte ranges, timecode and packet type.
 */
public class DvrRepeaterHolderSerialized
{
	public byte[] header = null;
	public int hoffset = 0;
	public int hlen = 0;
	public byte[] data = null;
	public int doffset = 0;
	public int dlen = 0;
	public long timecode = 0;
	public int type = 0;

	public byte[] getHeader()
	{
		return this.header;
	}

	public int getHoffset()
	{
		return this.hoffset;
	}

	public int getHlen()
	{
		return this.hlen;
	}

	public byte[] getData()
	{
		return this.data;
	}

	public int getDoffset()
	{
		return this.doffset;
	}

	public int getDlen()
	{
		return this.dlen;
	}

	public long getTimecode()
	{
		return this.timecode;
	}

	public int getType()
	{
		return this.type;
	}
}
