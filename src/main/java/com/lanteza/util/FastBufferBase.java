package com.lanteza.util;

import com.lanteza.io.IRandomAccessReader;

// a table of fixed-size entries, each made of fields of dataSize big-endian bytes: held whole in
// memory (setData), or read from a random access reader through a window of bufferSize bytes
abstract class FastBufferBase
{
	protected int entrySize = 4;
	protected int dataSize = 4;
	protected int bufferSize = 65536;
	protected IRandomAccessReader reader = null;
	protected long startPos = 0;
	protected int entryCount = 0;

	protected byte[] buffer = null;
	protected long bufferStart = 0;		// table offset of buffer[0]
	protected int bufferLength = 0;

	public void setEntrySize(int entrySize)
	{
		this.entrySize = entrySize;
	}

	public void setDataSize(int dataSize)
	{
		this.dataSize = dataSize;
	}

	public void setBufferSize(int bufferSize)
	{
		this.bufferSize = bufferSize;
	}

	public void setRandomAccessReader(IRandomAccessReader reader)
	{
		this.reader = reader;
	}

	public void setRandomAccessReaderStartPos(long startPos)
	{
		this.startPos = startPos;
	}

	public void setData(byte[] data)
	{
		this.reader = null;
		this.buffer = data;
		this.bufferStart = 0;
		this.bufferLength = data.length;
	}

	// the table's entry count stands in the 4 bytes before it; reads it and the first window
	public void allocateBuffer()
	{
		byte[] countBytes = new byte[4];
		synchronized (reader)
		{
			reader.seek(startPos - 4);
			reader.read(countBytes, 0, 4);
		}
		entryCount = BufferUtils.byteArrayToInt(countBytes);
		buffer = new byte[Math.max(bufferSize - (bufferSize % entrySize), entrySize)];
		fillBuffer(0);
	}

	public int size()
	{
		if (reader == null)
			return (buffer == null) ? 0 : bufferLength / entrySize;
		return entryCount;
	}

	protected long getValue(int index, int field)
	{
		long offset = (long)index * entrySize + (long)field * dataSize;
		if (offset < bufferStart || offset + dataSize > bufferStart + bufferLength)
			fillBuffer((long)index * entrySize);
		return BufferUtils.byteArrayToLong(buffer, (int)(offset - bufferStart), dataSize);
	}

	private void fillBuffer(long tableOffset)
	{
		int len = (int)Math.min(buffer.length, (long)entryCount * entrySize - tableOffset);
		synchronized (reader)
		{
			reader.seek(startPos + tableOffset);
			bufferLength = Math.max(reader.read(buffer, 0, len), 0);
		}
		bufferStart = tableOffset;
	}
}
