/*
 * A window of len bytes starting at offset in a byte array. The array is held by reference, so a
 * later change to it shows in every packet or list holding this fragment.
 */
package com.lanteza.wms.rtp.depacketizer;

public class RTPPacketFragment
{
	private byte[] buffer = null;
	private int offset = 0;
	private int len = 0;

	public RTPPacketFragment(byte[] buffer, int offset, int len)
	{
		this.buffer = buffer;
		this.offset = offset;
		this.len = len;
	}

	public RTPPacketFragment(byte[] buffer)
	{
		// Covers the whole array; a null buffer throws here.
		this(buffer, 0, buffer.length);
	}

	public byte[] getBuffer()
	{
		return buffer;
	}

	public void setBuffer(byte[] buffer)
	{
		this.buffer = buffer;
	}

	public int getOffset()
	{
		return offset;
	}

	public void setOffset(int offset)
	{
		this.offset = offset;
	}

	public int getLen()
	{
		return len;
	}

	public void setLen(int len)
	{
		this.len = len;
	}
}
