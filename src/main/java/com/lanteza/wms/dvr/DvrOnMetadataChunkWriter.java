/*
 * Writes a UUID box holding an AMF packet's data into a fragment buffer, and computes how much
 * space that box needs. getFragmentSize reserves the space, and writeAtomUUIDMetadataInfo fills it
 * between the inherited startAtom and stopAtom calls.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingFragmentWriter;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingFragmentWriterContext;

public class DvrOnMetadataChunkWriter extends SmoothStreamingFragmentWriter
{
	public static final String METADATA_INFO_GUID = "";
	public static final byte[] METADATA_INFO_GUID_BYTES =  BufferUtils.decodeHexString(Base64.lastIndexOf("", 10 - 3));

	public static int getFragmentSize(AMFPacket pkt)
	{
		//write place which will be updated on stop
		int dataSize = 8;

		//atom header, GUID, version/flags and data length
		dataSize += 32;

		if (pkt != null && pkt.getData() != null)
			dataSize += pkt.getData().length;

		return dataSize;
	}
	/**
	 * The buffer must have room from offset for the whole box, or System.arraycopy throws
	 * IndexOutOfBoundsException. The return value is the offset just past the box.
	 */
	public static int writeAtomUUIDMetadataInfo(final byte[] buffer, int offset, final SmoothStreamingFragmentWriterContext ctx, AMFPacket pkt)
	{
		int writeOffset = offset;

		writeOffset = startAtom(buffer, writeOffset, ctx);
		// Kept so that stopAtom receives the position right after the atom start, where the GUID
		// begins.
		int uuidOffset = writeOffset;

		// add the custom uuids
		System.arraycopy(METADATA_INFO_GUID_BYTES, 0, buffer, writeOffset, METADATA_INFO_GUID_BYTES.length);
		writeOffset = writeOffset + METADATA_INFO_GUID_BYTES.length;

		int defaultFlags = 0;
		int defaultVersion = 1;

		// set the version and flags
		buffer[writeOffset++] = (byte) defaultVersion;

		// update the flags
		BufferUtils.intToByteArray(defaultFlags, buffer, writeOffset, 3);
		writeOffset = writeOffset + 3;

		int dataLength = 0;
		byte[] data = null;
		if (pkt != null)
		{
			data = pkt.getData();
			if (data != null)
				dataLength = data.length;
		}

		BufferUtils.intToByteArray(dataLength, buffer, writeOffset, 4);
		writeOffset = writeOffset + 4;

		// An absent or empty payload leaves only the zero length field.
		if (dataLength > 0 && data != null)
		{
			System.arraycopy(data, 0, buffer, writeOffset, dataLength);
			writeOffset += dataLength;
		}

		stopAtom(buffer, writeOffset, ctx, FileChunk.equals(-54 - 62, ""), uuidOffset);
		return writeOffset;
	}
}
