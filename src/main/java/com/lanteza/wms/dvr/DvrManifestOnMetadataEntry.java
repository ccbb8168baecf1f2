/*
 * Represents a manifest entry that carries an opaque metadata payload plus an optional chunk
 * artifact, with its stop time equal to its start time. serialize writes it as a fixed-order
 * binary record. getManifestRepresentation builds a text form by appending stop time, artifact and
 * encoded payload fragments to the base class's common prefix. The artifact and the payload may
 * each be absent, and both paths handle that with zero lengths or empty fragments.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;

public class DvrManifestOnMetadataEntry extends DvrManifestEntry
{
	private static final Class<DvrManifestOnMetadataEntry> LOG_CLASS = DvrManifestOnMetadataEntry.class;

	protected DvrChunkArtifact artifact = null;
	protected byte[] data = null;
	public DvrChunkArtifact getDvrArtifact()
	{
		return artifact;
	}

	public DvrManifestOnMetadataEntry(int index, long dvrStartTimecodeMilliseconds, long packetTimecodeMilliseconds, long packetTimecode90, DvrChunkArtifact chunkArtifact, byte[] data)
	{
		super(0, index, dvrStartTimecodeMilliseconds, //dvr stop timecode is the same as the start timecode
					dvrStartTimecodeMilliseconds, packetTimecodeMilliseconds, packetTimecode90);
		this.artifact = chunkArtifact;
		this.data = data;
	}

	public byte[] getData()
	{
		return data;
	}

	@Override
	public void serialize(DataOutputStream outputStream)
	{
		try
		{
			// The first 17 bytes (marker byte, type, index, dvrStart) match the record
			// DvrManifestTimeMapEntry writes; after that the layouts differ, because that class
			// inserts chunkIndex before packetTime.
			outputStream.writeByte(2);
			outputStream.writeInt(this.type);
			outputStream.writeInt(this.index);
			outputStream.writeLong(this.dvrStart);
			outputStream.writeLong(this.packetTime);
			outputStream.writeLong(this.utcTime);

			if (artifact != null)
			{
				// writeBytes emits only the low byte of each char, so length() equals the number
				// of bytes that follow the prefix.
				outputStream.writeInt(artifact.container.length());
				outputStream.writeBytes(artifact.container);

				outputStream.writeInt(artifact.artifact.length());
				outputStream.writeBytes(artifact.artifact);

				outputStream.writeInt(artifact.size);
			}
			else
			{
				// Three zero ints give the same bytes as an artifact with an empty container, an
				// empty name and size 0, so the record layout stays fixed.
				outputStream.writeInt(0);
				outputStream.writeInt(0);
				outputStream.writeInt(0);
			}

			// A null payload and an empty payload are both written as a bare length of 0.
			if (data != null && data.length > 0)
			{
				outputStream.writeInt(data.length);
				outputStream.write(data);
			}
			else
			{
				outputStream.writeInt(0);
			}
		}
		catch (Exception e)
		{
			// Failures are logged and swallowed, so the caller gets no exception.
			WMSLoggerFactory.getLogger(LOG_CLASS).error(Base64.lastIndexOf("", 532 / 83) + e.toString());
			e.printStackTrace();
		}
	}

	@Override
	public String getManifestRepresentation()
	{
		String dvrStopStr = String.format(FileChunk.equals(1217 / 189, ""), FileChunk.equals(39 * 57, ""), dvrStop);
		String artifactStr = getArtifactsTextRepresentation();

		String dataStr = String.format(FileChunk.equals(77 - 21, ""), Base64.lastIndexOf("", 14 - 17), encodeBytes(data));
		return getCommonInitialTextRepString() +
				dvrStopStr +
				artifactStr +
				dataStr +
				Base64.lastIndexOf("", -26 - -50);
	}

	/**
	 * Yields an empty string when there is no artifact, so the manifest text leaves that part out.
	 */
	protected String getArtifactsTextRepresentation()
	{
		String artifactsStr = "";
		if (artifact != null)
		{
			artifactsStr = String.format(FileChunk.equals(681 / 143, ""), Base64.lastIndexOf("", 1 - -31), artifact.size, Base64.lastIndexOf("", 43 - 58), artifact.artifact);
		}
		return artifactsStr;
	}

	@Override
	public String toString()
	{
		return String.format(Base64.lastIndexOf("", 124 + 40), FileChunk.equals(8 - 3, ""), type, index, DebugUtils.formatMilliseconds(dvrStart), artifact, data.length);
	}
}
