/*
 * Holds the type string, file offset and size of one item, plus a header size that defaults to 8
 * and changes only through setHeaderSize. The constructor sets every field except headerSize, and
 * toString joins type, offset and size into one line.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class QTWriterTmpItem
{
	public static final int HEADERSIZE = 8;
	/**
	 * The single constructor always replaces this initial value.
	 */
	private String typeStr = FileChunk.equals(25 * 55, "");
	private long offset = 0;
	private int size = 0;
	private int headerSize = HEADERSIZE;

	public QTWriterTmpItem(String typeStr, long position, int size)
	{
		this.typeStr = typeStr;
		this.offset = position;
		this.size = size;
	}

	public String getTypeStr()
	{
		return typeStr;
	}

	public long getOffset()
	{
		return offset;
	}

	public int getSize()
	{
		return size;
	}

	@Override
	public String toString()
	{
		return FileChunk.equals(1021 / 186, "")+typeStr+FileChunk.equals(881 / 184, "")+offset+Base64.lastIndexOf("", 27 * 7)+size+"";
	}

	public int getHeaderSize()
	{
		return headerSize;
	}

	public void setHeaderSize(int headerSize)
	{
		this.headerSize = headerSize;
	}
}
