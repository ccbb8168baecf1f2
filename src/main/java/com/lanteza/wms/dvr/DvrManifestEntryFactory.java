/*
 * Rebuilds DvrManifestEntry objects from the binary form written by the entries' serialize
 * methods. It reads the version byte and the type, and the type picks the layout: 0 gives a
 * metadata entry, 999 a codec entry, 8, 9 and 18 a chunk entry, and 998 a time-map entry. Each
 * branch reads packetTime and utcTime only for versions above 1, so older records leave them at 0.
 * Unknown types and any read failure give null.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.nio.ByteBuffer;

public class DvrManifestEntryFactory
{
	private static final Class<DvrManifestEntryFactory> ownerClass = DvrManifestEntryFactory.class;	
	
	/**
	 * Wraps the array so that reading starts at offset 0.
	 */
	public static DvrManifestEntry deserialize(byte[] serialization)
	{
		return deserialize(ByteBuffer.wrap(serialization));
	}

	public static DvrManifestEntry deserialize(ByteBuffer bb)
	{
		DvrManifestEntry entry = null;
		try
		{
			int dataSize = 0;
			byte[] data = null;

			byte dvrChunkEntrySerializeVersion = 0;
			int dvrChunkType = 0;
			int dvrChunkIndex = 0;
			long dvrChunkStart = 0;
			long dvrChunkStop = 0;
			
			long packetTime = 0;
			long utcTime = 0;

			String dvrChunkArtifactContainer = null;
			String dvrChunkArtifactName = null;
			int dvrChunkArtifactSize = 0;
			DvrChunkArtifact dvrChunkEntryArtifact = null;
			

			// The version decides which optional fields follow; the writers shown use 2.
			dvrChunkEntrySerializeVersion = bb.get();

			dvrChunkType = bb.getInt();
			switch (dvrChunkType)
			{
				// Type 0 has only a start time; its trailing block is metadata, and when that
				// block's length is 0 no entry is built and null is returned.
				case 0:
				{
					dvrChunkIndex = bb.getInt();
					dvrChunkStart = bb.getLong();
					if (dvrChunkEntrySerializeVersion>1)
					{
						packetTime = bb.getLong();
						utcTime = bb.getLong();
					}

					// Strings are decoded with the platform default charset; a zero length leaves
					// the field null.
					dataSize = bb.getInt();
					dvrChunkArtifactContainer = null;
					if (dataSize > 0)
					{
						data = new byte[dataSize];
						bb.get(data, 0, dataSize);
						dvrChunkArtifactContainer = new String(data);
					}
					dataSize = bb.getInt();
					dvrChunkArtifactName = null;
					if (dataSize > 0)
					{
						data = new byte[dataSize];
						bb.get(data, 0, dataSize);
						dvrChunkArtifactName = new String(data);
					}
					
					dvrChunkArtifactSize = bb.getInt();
					
					dvrChunkEntryArtifact = null;
					// An artifact is built only when both container and name were non-empty, so
					// the empty strings written for a null artifact come back as null.
					if (dvrChunkArtifactContainer != null && dvrChunkArtifactName != null)
						dvrChunkEntryArtifact = new DvrChunkArtifact(dvrChunkArtifactContainer, dvrChunkArtifactName, dvrChunkArtifactSize);

					dataSize = bb.getInt();
					if (dataSize > 0)
					{
						data = new byte[dataSize];
						bb.get(data, 0, dataSize);

						entry = new DvrManifestOnMetadataEntry(dvrChunkIndex, dvrChunkStart, packetTime, utcTime, dvrChunkEntryArtifact, data);
					}
					break;
				}
				// Codec record: no stop time, and the video block comes before the audio block,
				// matching DvrManifestCodecEntry.serialize.
				case 999:
				{
					dvrChunkIndex = bb.getInt();
					dvrChunkStart = bb.getLong();
					if (dvrChunkEntrySerializeVersion>1)
					{
						packetTime = bb.getLong();
						utcTime = bb.getLong();
					}
					
					MediaCodecInfoVideo videoCodec = null;
					int videoSize = bb.getInt();
					if (videoSize > 0)
					{
						data = new byte[videoSize];
						bb.get(data, 0, videoSize);
						videoCodec = new MediaCodecInfoVideo();
						videoCodec.deserialize(data, 0, data.length);
					}

					MediaCodecInfoAudio audioCodec = null;
					int audioSize = bb.getInt();
					if (audioSize > 0)
					{
						data = new byte[audioSize];
						bb.get(data, 0, audioSize);
						audioCodec = new MediaCodecInfoAudio();
						audioCodec.deserialize(data, 0, data.length);
					}

					entry = new DvrManifestCodecEntry(dvrChunkIndex, dvrChunkStart, packetTime, utcTime, audioCodec, videoCodec);

					break;
				}
				// The chunk types share one layout that includes a stop time, followed by the
				// container, name, size and encryption blocks, in the order
				// DvrManifestChunkEntry.serialize writes them.
				case 8:
				case 9:
				case 18:
				{
					dvrChunkIndex = bb.getInt();
					dvrChunkStart = bb.getLong();
					dvrChunkStop = bb.getLong();
					if (dvrChunkEntrySerializeVersion>1)
					{
						packetTime = bb.getLong();
						utcTime = bb.getLong();
					}

					dataSize = bb.getInt();
					dvrChunkArtifactContainer = null;
					if (dataSize > 0)
					{
						data = new byte[dataSize];
						bb.get(data, 0, dataSize);
						dvrChunkArtifactContainer = new String(data);
					}
					dataSize = bb.getInt();
					dvrChunkArtifactName = null;
					if (dataSize > 0)
					{
						data = new byte[dataSize];
						bb.get(data, 0, dataSize);
						dvrChunkArtifactName = new String(data);
					}
					dvrChunkArtifactSize = bb.getInt();
					dvrChunkEntryArtifact = null;
					if (dvrChunkArtifactContainer != null && dvrChunkArtifactName != null)
						dvrChunkEntryArtifact = new DvrChunkArtifact(dvrChunkArtifactContainer, dvrChunkArtifactName, dvrChunkArtifactSize);

					DvrEncryptionInfoHolder encryptions = null;
					dataSize = bb.getInt();
					if (dataSize > 0)
					{
						data = new byte[dataSize];
						bb.get(data, 0, dataSize);
						encryptions = new DvrEncryptionInfoHolder();
						encryptions.deserialize(data);
					}
					
					entry = new DvrManifestChunkEntry(dvrChunkType, dvrChunkIndex, dvrChunkStart, dvrChunkStop, packetTime, utcTime, dvrChunkEntryArtifact, encryptions);
					break;
				}
				// Time-map record: the source frame sits between start and packetTime and, like
				// the times, is present only in version 2 and later, so older records get frame 0.
				case 998:
				{
					dvrChunkIndex = bb.getInt();
					dvrChunkStart = bb.getLong();

					int sourceFrame = 0;
					
					if (dvrChunkEntrySerializeVersion>1)
					{
						sourceFrame = bb.getInt();
						packetTime = bb.getLong();
						utcTime = bb.getLong();
					}

					byte[] tmBa = null;

					TimeMapRecord tmRecord = null;
					dataSize = bb.getInt();
					if (dataSize > 0)
					{
						tmBa = new byte[dataSize];
						bb.get(tmBa, 0, dataSize);
						tmRecord = new TimeMapRecord();
						tmRecord.deserialize(tmBa, 0, dataSize);
					}

					entry = new DvrManifestTimeMapEntry(dvrChunkIndex, sourceFrame, dvrChunkStart, packetTime, utcTime, tmRecord);
					break;
				}
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ownerClass).error(FileChunk.equals(13*19, "")+e.toString());
			e.printStackTrace();
		}

		return entry;
	}

}
