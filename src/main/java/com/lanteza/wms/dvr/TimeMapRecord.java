/*
 * Ties one point on the DVR time line to its packet timecode, its UTC timecode and an optional
 * name. It writes and reads them in a fixed big-endian layout: three longs, an int name length,
 * then the name's UTF-8 bytes.
 */
package com.lanteza.wms.dvr;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * One mapping between the DVR time line, the packet time line and UTC time.
 */
public class TimeMapRecord
{
	public long dvrTime = 0;
	public long packetTimecode = 0;
	public long utcTimecode = 0;
	public String name = null;

	public TimeMapRecord()
	{
	}

	public TimeMapRecord(long dvrTime, long packetTimecode, long utcTimecode)
	{
		this(dvrTime, packetTimecode, utcTimecode, null);
	}

	public TimeMapRecord(long dvrTime, long packetTimecode, long utcTimecode, String name)
	{
		this.dvrTime = dvrTime;
		this.packetTimecode = packetTimecode;
		this.utcTimecode = utcTimecode;
		this.name = name;
	}

	private final byte[] nameBytes()
	{
		return this.name == null ? new byte[0] : this.name.getBytes(StandardCharsets.UTF_8);
	}

	public int getSerializeSize()
	{
		// 28 fixed bytes plus the name, so a name "ab" gives 30 and a null name gives 28.
		return 8 + 8 + 8 + 4 + nameBytes().length;
	}

	public int serialize(byte[] buffer, int offset)
	{
		byte[] nameData = nameBytes();
		ByteBuffer bb = ByteBuffer.wrap(buffer, offset, getSerializeSize());
		bb.putLong(this.dvrTime);
		bb.putLong(this.packetTimecode);
		bb.putLong(this.utcTimecode);
		bb.putInt(nameData.length);
		bb.put(nameData);
		// ByteBuffer.wrap starts the position at offset, so this difference is the number of bytes
		// written; if the buffer has fewer than getSerializeSize bytes after offset, wrap throws.
		return bb.position() - offset;
	}

	public void deserialize(byte[] buffer, int offset, int len)
	{
		ByteBuffer bb = ByteBuffer.wrap(buffer, offset, len);
		this.dvrTime = bb.getLong();
		this.packetTimecode = bb.getLong();
		this.utcTimecode = bb.getLong();
		int nameLen = bb.getInt();
		this.name = null;
		// A length of zero reads back as a null name, so an empty name and a null name both come
		// back as null.
		if (nameLen > 0)
		{
			byte[] nameData = new byte[nameLen];
			bb.get(nameData);
			this.name = new String(nameData, StandardCharsets.UTF_8);
		}
	}

	@Override
	public String toString()
	{
		return "{" + this.dvrTime + ", " + this.packetTimecode + ", " + this.utcTimecode + (this.name == null ? "" : ", " + this.name) + "}";
	}
}
