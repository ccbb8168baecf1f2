package com.lanteza.wms.amf;

import java.util.ArrayList;
import java.util.List;

/**
 * The state of one RTMP chunk stream: the last message header read or
 * written on it and the body collected so far.
 */
public class AMFObj
{
	public static final boolean AMFDEBUGHEADERSIZE = false;

	private int id = 0;
	private int objectEncoding = 0;
	private int src = 0;
	private int size = 0;
	private int type = 0;
	private long timecode = 0;
	private long absTimecode = 0;
	private boolean longTimecode = false;
	private boolean isNew = true;
	private boolean lastSentAbsTimecode = false;
	private long chunkCounter = 0;
	private int byteContainerLevel = 0;
	private List<AMFObjChunk> chunks = new ArrayList<AMFObjChunk>();

	public AMFObj(int id, int objectEncoding)
	{
		this.id = id;
		this.objectEncoding = objectEncoding;
	}

	public int getId()
	{
		return id;
	}

	public int getObjectEncoding()
	{
		return objectEncoding;
	}

	public void setObjectEncoding(int objectEncoding)
	{
		this.objectEncoding = objectEncoding;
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

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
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

	/**
	 * An extended (32 bit) timestamp: the absolute time as it stands.
	 */
	public void setAbsTimecodeLong(long absTimecode)
	{
		this.absTimecode = absTimecode;
	}

	/**
	 * A 24 bit absolute timestamp: replaces the low 24 bits and keeps the
	 * rollovers counted above them.
	 */
	public void setAbsTimecodeShort(long absTimecode)
	{
		this.absTimecode = (this.absTimecode & ~0xFFFFFFL) | (absTimecode & 0xFFFFFFL);
	}

	public void incAbsTimecode(long delta)
	{
		this.absTimecode += delta;
	}

	public boolean isLongTimecode()
	{
		return longTimecode;
	}

	public void setLongTimecode(boolean longTimecode)
	{
		this.longTimecode = longTimecode;
	}

	public boolean isNew()
	{
		return isNew;
	}

	public void setNew(boolean isNew)
	{
		this.isNew = isNew;
	}

	public boolean isLastSentAbsTimecode()
	{
		return lastSentAbsTimecode;
	}

	public void setLastSentAbsTimecode(boolean lastSentAbsTimecode)
	{
		this.lastSentAbsTimecode = lastSentAbsTimecode;
	}

	public long getChunkCounter()
	{
		return chunkCounter;
	}

	public void setChunkCounter(long chunkCounter)
	{
		this.chunkCounter = chunkCounter;
	}

	public void addChunk(byte[] buffer, int offset, int len)
	{
		byte[] copy = new byte[len];
		System.arraycopy(buffer, offset, copy, 0, len);
		chunks.add(new AMFObjChunk(copy, 0, len));
	}

	public List getChunks()
	{
		return chunks;
	}

	public int getByteContainerLevel()
	{
		return byteContainerLevel;
	}

	public void incByteContainerLevel(int len)
	{
		byteContainerLevel += len;
	}

	public boolean isByteContainerEmpty()
	{
		return byteContainerLevel == 0;
	}

	public boolean isByteContainerFull()
	{
		return byteContainerLevel >= size;
	}

	/**
	 * Starts a new message body; the chunks handed out before stay with
	 * whoever holds them.
	 */
	public void clearByteContainer()
	{
		byteContainerLevel = 0;
		chunks = new ArrayList<AMFObjChunk>();
	}
}
