/*
 * Declares a table of entries read as ints by entry index and field, sized by setters and fed from
 * a byte array or a random-access reader.
 */
package com.lanteza.util;

import com.lanteza.io.IRandomAccessReader;

public interface IFastIntBuffer
{
	public void setEntrySize(int entrySize);
	public void setDataSize(int dataSize);
	public void setBufferSize(int bufferSize);
	public void setRandomAccessReader(IRandomAccessReader reader);
	public void setRandomAccessReaderStartPos(long startPos);
	public void allocateBuffer();
	public void setData(byte[] data);
	public int size();
	public int get(int index, int field);
}
