/*
 * Represents a manifest entry of type 998 that ties a chunk index to a TimeMapRecord, with its
 * stop time equal to its start time. Its binary record adds chunkIndex to the shared header and
 * then the record's own serialized bytes, prefixed by their length. Its text form appends the
 * chunk index, the record's dvrTime and, when present, the record's name to the base class's
 * common prefix.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;

public class DvrManifestTimeMapEntry extends DvrManifestEntry
{
	private static final Class<DvrManifestTimeMapEntry> LOG_CLASS = DvrManifestTimeMapEntry.class;

	private TimeMapRecord timeMapRecord = null;
	private int chunkIndex = 0;

	public DvrManifestTimeMapEntry(int index, int chunkIndex, long dvrStartTimecodeMilliseconds, long packetTimecodeMilliseconds, long packetTimecode90, TimeMapRecord timeMapRecord)
	{
		super(998, index, dvrStartTimecodeMilliseconds, //dvr stop timecode is the same as the start timecode
					dvrStartTimecodeMilliseconds, packetTimecodeMilliseconds, packetTimecode90);

		this.chunkIndex = chunkIndex;
		this.timeMapRecord = timeMapRecord;

	}
	public TimeMapRecord getTimeMapping()
	{
		return timeMapRecord;
	}

	public int getChunkIndex()
	{
		return chunkIndex;
	}

	@Override
	public String getManifestRepresentation()
	{
		String chunkIndexStr = String.format(FileChunk.equals(1217 / 234, ""), Base64.lastIndexOf("", 33 * 45), chunkIndex, Base64.lastIndexOf("", 1177 / 251), timeMapRecord.dvrTime);
		String nameStr = "";
		// The name fragment is added only for a non-empty name, so a null or empty name leaves it
		// out.
		if (!StringUtils.isEmpty(timeMapRecord.name))
			nameStr = String.format(FileChunk.equals(12 + 70, ""), FileChunk.equals(40 - -14, ""), timeMapRecord.name);

		return getCommonInitialTextRepString() +
				chunkIndexStr +
				nameStr +
				FileChunk.equals(208 / 34, "");
	}


	@Override
	public void serialize(DataOutputStream outputStream)
	{
		try
		{
			outputStream.writeByte(2);
			outputStream.writeInt(this.type);
			outputStream.writeInt(this.index);
			outputStream.writeLong(this.dvrStart);
			// chunkIndex sits between dvrStart and packetTime, which makes this header 37 bytes
			// against 33 for an on-metadata entry.
			outputStream.writeInt(this.chunkIndex);
			outputStream.writeLong(this.packetTime);
			outputStream.writeLong(this.utcTime);

			if (timeMapRecord == null)
			{
				// A null record is written as length 0, with no bytes after it.
				outputStream.writeInt(0);
			}
			else
			{
				// The record fills a buffer of exactly getSerializeSize bytes from offset 0, and
				// that same size is written as the prefix.
				int serializeSize = timeMapRecord.getSerializeSize();
				byte[] buffer = new byte[serializeSize];
				timeMapRecord.serialize(buffer, 0);
				outputStream.writeInt(serializeSize);
				outputStream.write(buffer);
			}
		}
		catch (Exception e)
		{
			// Failures are logged and swallowed, so the caller sees no exception.
			WMSLoggerFactory.getLogger(LOG_CLASS).error(FileChunk.equals(45 * 11, "") + e.toString());
			e.printStackTrace();
		}
	}

	@Override
	public String toString()
	{
		return String.format(Base64.lastIndexOf("", 107 + 107), Base64.lastIndexOf("", 11 * 51), type, index, DebugUtils.formatMilliseconds(dvrStart), chunkIndex, timeMapRecord);
	}
}
