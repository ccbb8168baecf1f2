/*
 * Holds one message body as a byte array that fills in pieces. addData appends after the bytes
 * already in, and addDataEx writes at any offset, growing the array when needed. getMissing
 * compares the declared size with the end of the furthest write. size grows when more bytes arrive
 * than declared. setDataBuffer and truncatePacket replace the body and set size and dataLen to the
 * new length, so the packet then counts as complete. clone copies the body into a new array of its
 * own.
 */
package com.lanteza.wms.amf;

import java.nio.ByteBuffer;

/**
 * One media or data message of a stream (RTMP message type 8 audio, 9 video,
 * 18/15 data) with its timing.
 */
public class AMFPacket
{
	private int type = 0;
	private int src = 0;
	private int size = 0;
	private byte[] data = null;
	/**
	 * The end of the furthest write so far, not a count of bytes written: a write at offset 50
	 * into an empty body makes this 50 plus its length, gap included.
	 */
	private int dataLen = 0;
	private long timecode = 0;
	private long absTimecode = 0;
	private long seq = 0;

	public AMFPacket()
	{
	}

	public AMFPacket(int type, int src, int size)
	{
		this.type = type;
		this.src = src;
		this.size = size;
		// Allocating the whole declared body up front lets addData chunks land without the array
		// regrowing.
		this.data = new byte[size];
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public int getSrc()
	{
		return src;
	}

	public void setSrc(int src)
	{
		this.src = src;
	}

	public int getSize()
	{
		return size;
	}

	public void setSize(int size)
	{
		this.size = size;
	}

	public byte[] getData()
	{
		return data;
	}

	public ByteBuffer getDataBuffer()
	{
		// Wraps the array itself, so writes through the buffer change the body; the buffer's limit
		// is size.
		return (data == null) ? null : ByteBuffer.wrap(data, 0, size);
	}

	public void setDataBuffer(byte[] data)
	{
		this.data = data;
		this.size = data.length;
		this.dataLen = data.length;
	}

	public void setDataBuffer(ByteBuffer buffer)
	{
		byte[] b = new byte[buffer.remaining()];
		// Reads from a duplicate, so the caller's buffer keeps its position.
		buffer.duplicate().get(b);
		setDataBuffer(b);
	}

	/**
	 * The bytes still to come before the packet is whole.
	 */
	public int getMissing()
	{
		// Example: size 100 with 60 bytes in gives 40.
		return size - dataLen;
	}

	/**
	 * Appends to the body; returns the bytes still missing.
	 */
	public int addData(byte[] buffer, int offset, int len)
	{
		return addDataEx(buffer, offset, dataLen, len);
	}

	/**
	 * Copies len bytes from buffer[offset] to the body at dataOffset; returns
	 * the bytes still missing.
	 */
	public int addDataEx(byte[] buffer, int offset, int dataOffset, int len)
	{
		if (data == null || dataOffset + len > data.length)
		{
			// Grows to the larger of size and the end of the write. Example: a 10-byte array with
			// size 10 and 4 bytes written at offset 8 becomes 12 bytes, with the old 10 copied
			// first.
			byte[] newData = new byte[Math.max(size, dataOffset + len)];
			if (data != null)
				System.arraycopy(data, 0, newData, 0, Math.min(data.length, newData.length));
			data = newData;
		}
		System.arraycopy(buffer, offset, data, dataOffset, len);
		if (dataOffset + len > dataLen)
			dataLen = dataOffset + len;
		// Raising size to dataLen keeps getMissing at zero, not negative, once more arrives than
		// was declared.
		if (dataLen > size)
			size = dataLen;
		return getMissing();
	}

	public void truncatePacket(int size)
	{
		// Only shrinks; a size at or above the current one leaves the packet as it is.
		if (size >= this.size)
			return;
		byte[] newData = new byte[size];
		System.arraycopy(data, 0, newData, 0, size);
		setDataBuffer(newData);
	}

	public boolean isAudio()
	{
		return type == 8;
	}

	public boolean isVideo()
	{
		return type == 9;
	}

	public AMFPacket clone()
	{
		// The copy gets its own array sized to size, so later writes to either packet do not reach
		// the other.
		AMFPacket packet = new AMFPacket(type, src, size);
		if (data != null)
			System.arraycopy(data, 0, packet.data, 0, Math.min(size, data.length));
		packet.dataLen = dataLen;
		packet.timecode = timecode;
		packet.absTimecode = absTimecode;
		packet.seq = seq;
		return packet;
	}

	public int getFirstByte()
	{
		// Read as unsigned 0 to 255, and 0 when there is no first byte.
		return (data != null && data.length > 0) ? (data[0] & 0xFF) : 0;
	}

	public int getSecondByte()
	{
		return (data != null && data.length > 1) ? (data[1] & 0xFF) : 0;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public long getAbsTimecode()
	{
		return absTimecode;
	}

	public void setAbsTimecode(long absTimecode)
	{
		this.absTimecode = absTimecode;
	}

	public void setTimecodes(long timecode, long absTimecode)
	{
		this.timecode = timecode;
		this.absTimecode = absTimecode;
	}

	public long getSeq()
	{
		return seq;
	}

	public void setSeq(long seq)
	{
		this.seq = seq;
	}
}
