/*
 * Turns the first metadata buffer of a media reader into Base64 text with option flag 8, returning
 * null when the list is empty or when encoding throws.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;

import java.nio.ByteBuffer;
import java.util.List;

public class SanJoseHTTPStreamerUtils
{
	public static String extractMetaDataString(IMediaReader mediaReader)
	{
		String metadataStr = null;
		List<ByteBuffer> metadataList = mediaReader.getMetadata();
		try
		{
			if (metadataList.size() > 0)
			{
				ByteBuffer metadataByteBuffer = metadataList.get(0);
				// array() returns the whole backing array and ignores position and limit; a buffer
				// without an accessible array throws and ends in null.
				byte[] metadataBuffer = metadataByteBuffer.array();
				metadataStr = Base64.encodeBytes(metadataBuffer, 8);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SanJoseHTTPStreamerUtils.class).error(FileChunk.equals(918 / 177, "") + e.toString());
		}
		return metadataStr;
	}
}
