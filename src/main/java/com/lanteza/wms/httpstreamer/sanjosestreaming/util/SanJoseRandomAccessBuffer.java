package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

import com.lanteza.util.BufferUtils;

/**
 * A byte buffer written like a file: writes go to the file pointer and the buffer grows as needed,
 * so that a box's size field can be filled in once the box is complete.
 */
public class SanJoseRandomAccessBuffer
{
	private byte[] buffer = null;
	private int pos = 0;
	private int length = 0;

	public SanJoseRandomAccessBuffer(int size)
	{
		buffer = new byte[Math.max(size, 16)];
	}

	private final void ensureCapacity(int needed)
	{
		if (needed > buffer.length)
		{
			byte[] newBuffer = new byte[Math.max(needed, buffer.length * 2)];
			System.arraycopy(buffer, 0, newBuffer, 0, length);
			buffer = newBuffer;
		}
	}

	public long getFilePointer()
	{
		return pos;
	}

	public void write(int value)
	{
		ensureCapacity(pos + 1);
		buffer[pos++] = (byte)value;
		length = Math.max(length, pos);
	}

	public void write(byte[] data)
	{
		write(data, 0, data.length);
	}

	public void write(byte[] data, int offset, int len)
	{
		ensureCapacity(pos + len);
		System.arraycopy(data, offset, buffer, pos, len);
		pos += len;
		length = Math.max(length, pos);
	}

	/**
	 * Writes the size of the box that starts at boxStart (up to the file pointer) into its first 4 bytes.
	 */
	public void writeAtomSize(long boxStart)
	{
		BufferUtils.intToByteArray(pos - (int)boxStart, buffer, (int)boxStart, 4);
	}

	/**
	 * Nothing to release: the bytes stay readable through toArray.
	 */
	public void close()
	{
	}

	public byte[] toArray()
	{
		byte[] ret = new byte[length];
		System.arraycopy(buffer, 0, ret, 0, length);
		return ret;
	}
}
