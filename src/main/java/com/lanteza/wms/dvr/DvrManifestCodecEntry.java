/*
 * Manifest entry recording the audio and video codec configuration from a given point in the
 * stream, always built with type 999 and read back by the factory's 999 branch. Its binary layout
 * leaves out the stop time and writes the video codec before the audio codec, each
 * length-prefixed, which is the order the factory reads them.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.io.DataOutputStream;

public class DvrManifestCodecEntry extends DvrManifestEntry
{
	private static final Class<DvrManifestCodecEntry> ownerClass = DvrManifestCodecEntry.class;	
	
	private MediaCodecInfoVideo videoCodec = null;
	private MediaCodecInfoAudio audioCodec = null;
 
	public DvrManifestCodecEntry(int index, long startTimecode, long packetTime,
			long utcTime, MediaCodecInfoAudio audioCodec, MediaCodecInfoVideo videoCodec) {
		// The type is fixed at 999 and stop equals start, so getDuration returns 0 for codec
		// entries.
		super(999,
				index, startTimecode, startTimecode, packetTime, utcTime);

		this.videoCodec = videoCodec;
		this.audioCodec = audioCodec;
	}

	public MediaCodecInfoVideo getVideoCodec()
	{
		return this.videoCodec;
	}

	public MediaCodecInfoAudio getAudioCodec()
	{
		return this.audioCodec;
	}

	@Override
	public void serialize(DataOutputStream out)
	{
		try
		{
			out.writeByte(DvrManifestEntry.SERIALIZE_CURRENT_VERSION);

			out.writeInt(this.type);
			out.writeInt(this.index);

			// Unlike chunk entries, no stop time is written; the reader must not expect one for
			// type 999.
			out.writeLong(this.dvrStart);
			
			out.writeLong(this.packetTime);
			out.writeLong(this.utcTime);

			// A missing codec is written as length 0, which the factory reads back as null.
			if(this.videoCodec == null)
			{
				out.writeInt(0);
			}
			else
			{
				// getSerializeSize sizes the buffer before serialize fills it from offset 0.
				int dataSize = this.videoCodec.getSerializeSize();
				byte[] data = new byte[dataSize];
				this.videoCodec.serialize(data, 0);
				out.writeInt(dataSize);
				out.write(data);
			}

			if(this.audioCodec == null)
			{
				out.writeInt(0);
			}
			else
			{
				int dataSize = this.audioCodec.getSerializeSize();
				byte[] data = new byte[dataSize];
				this.audioCodec.serialize(data, 0);
				out.writeInt(dataSize);
				out.write(data);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ownerClass).error(Base64.lastIndexOf("", 56+100)+e.toString());
			e.printStackTrace();
		}
	}
	
	@Override
	public String getManifestRepresentation() {

		// Each codec goes through encodeBytes, so a null codec appears as an empty string.
		String codecsStr = String.format(Base64.lastIndexOf("", 61*19),
				 Base64.lastIndexOf("", 1139/231), encodeBytes(this.audioCodec==null ? null : this.audioCodec.serialize()),
				 FileChunk.equals(52-  -12, ""), encodeBytes(this.videoCodec==null ? null :this.videoCodec.serialize())
				 );
		
		return getCommonInitialTextRepString() + codecsStr + FileChunk.equals(-4-46, "");
	}
	
	@Override
	public String toString()
	{
		return String.format(Base64.lastIndexOf("", 499/126), Base64.lastIndexOf("", 19-18),
				this.type, this.index, 
				DebugUtils.formatMilliseconds(this.dvrStart), DebugUtils.formatMilliseconds(this.dvrStop),
				this.videoCodec, this.audioCodec);
	}

}
