/*
 * Manifest entry for a recorded media chunk: it holds the optional artifact (container, name,
 * size) and optional encryption info alongside the common timing fields of DvrManifestEntry.
 * serialize writes the binary layout that DvrManifestEntryFactory reads back for types 8, 9 and
 * 18. getManifestRepresentation builds the text form from the common prefix, the stop time, the
 * artifact part and the encryption part, in that order.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;

public class DvrManifestChunkEntry extends DvrManifestEntry
{
	private static final Class<DvrManifestChunkEntry> ownerClass = DvrManifestChunkEntry.class;	
	
	/**
	 * May be null; serialize then writes zero lengths and the text form leaves out the artifact
	 * part.
	 */
	protected DvrChunkArtifact artifact;
	protected DvrEncryptionInfoHolder encryptions = null;

	public DvrManifestChunkEntry(int type, int index, long startTimecode, long stopTimecode, long packetTime, long utcTime, DvrChunkArtifact dvrArtifact)
	{
		this(type, index, startTimecode, stopTimecode, packetTime, utcTime, dvrArtifact, null);
	}

	/**
	 * Full constructor; the shorter one passes null encryptions, which serialize encodes as a
	 * single zero length.
	 */
	public DvrManifestChunkEntry(int type, int index, long startTimecode, long stopTimecode, long packetTime, long utcTime, DvrChunkArtifact dvrArtifact, DvrEncryptionInfoHolder encryptions)
	{
		super(type, index, startTimecode, stopTimecode, packetTime, utcTime);
		this.artifact = dvrArtifact;
		this.encryptions = encryptions;
	}

	public DvrChunkArtifact getDvrArtifact()
	{
		return this.artifact;
	}

	public void setEncryptions(DvrEncryptionInfoHolder encryptions)
	{
		this.encryptions = encryptions;
	}

	public DvrEncryptionInfoHolder getEncryptions()
	{
		return encryptions;
	}

	@Override
	public void serialize(DataOutputStream out)
	{
		try
		{
			out.writeByte(DvrManifestEntry.SERIALIZE_CURRENT_VERSION);

			out.writeInt(this.type);
			out.writeInt(this.index);

			out.writeLong(this.dvrStart);
			out.writeLong(this.dvrStop);

			out.writeLong(this.packetTime);
			out.writeLong(this.utcTime);

			// After the common header come an int length plus the bytes of the container, the same
			// for the artifact name, then the int size. writeBytes keeps only the low byte of each
			// char, so the length equals the byte count only for single-byte characters.
			if(this.artifact != null)
			{
				out.writeInt(this.artifact.container.length());
				out.writeBytes(this.artifact.container);

				out.writeInt(this.artifact.artifact.length());
				out.writeBytes(this.artifact.artifact);

				out.writeInt(this.artifact.size);
			}
			else
			{
				// Three zeros stand for an empty container, an empty name and size 0; the factory
				// turns an empty container or name into a null artifact, so a null artifact reads
				// back as null.
				out.writeInt(0);
				out.writeInt(0);
				out.writeInt(0);
			}

			if(this.encryptions != null)
			{
				// Encryption info is length-prefixed so the factory can take exactly that many
				// bytes for DvrEncryptionInfoHolder.deserialize; a zero length means none.
				byte[] ba = this.encryptions.serialize();
				out.writeInt(ba.length);
				out.write(ba);
			}
			else
			{
				out.writeInt(0);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ownerClass).error(Base64.lastIndexOf("", -22-24)+e.toString());
			e.printStackTrace();
		}
	}

	
	@Override
	public String getManifestRepresentation() {

		String dvrStopStr = String.format(FileChunk.equals(1497/240, ""), FileChunk.equals(266/74, ""),
				this.dvrStop);
		String artStr = getArtifactsTextRepresentation();
		String encStr = this.getEncryptionsTextRepresentation();
		
		return getCommonInitialTextRepString() + dvrStopStr
				+ artStr + encStr + Base64.lastIndexOf("", 619/175);
	}
	
	protected String getEncryptionsTextRepresentation()
	{
		String encStr = "";
		// Absent or empty encryption info yields an empty string, which drops this part from the
		// text form.
		if (this.encryptions != null && !this.encryptions.isEmpty())
		{
			encStr = String.format(FileChunk.equals(63*55, ""), Base64.lastIndexOf("", 39-34),
					Base64.encodeBytes(this.encryptions.serialize()));
		}
		
		return encStr;
	}

	protected String getArtifactsTextRepresentation()
	{
		String artStr = "";
		if(this.artifact != null)
		{
			artStr = String.format(Base64.lastIndexOf("", 108-102), FileChunk.equals(674/191, ""),
					this.artifact.size, Base64.lastIndexOf("", 62-  -55), this.artifact.artifact); 
		}
		
		return artStr;
	}

	@Override
	public String toString()
	{
		return String.format(Base64.lastIndexOf("", -56-11),
				Base64.lastIndexOf("", 5*51), this.type, this.index, 
				DebugUtils.formatMilliseconds(this.dvrStart), DebugUtils.formatMilliseconds(this.dvrStop), 
				DebugUtils.formatMilliseconds(this.dvrStop - this.dvrStart),
				DebugUtils.formatMilliseconds(this.packetTime), DebugUtils.formatMilliseconds(this.utcTime));
	}

}
