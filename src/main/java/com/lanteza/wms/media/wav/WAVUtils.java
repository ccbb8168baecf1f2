/*
 * Parses the start of a WAV file through a RandomAccessFile and then reads raw sample bytes from
 * it. readWAVHeader must run first: it fills a WAVHeaderInfo and leaves the file pointer past the
 * header. readSamples then reads from wherever the pointer is, sizing each read from the header's
 * blockAlign. Both methods catch every exception, log it at debug level and return what they have
 * instead of throwing.
 */
package com.lanteza.wms.media.wav;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.RandomAccessFile;

public class WAVUtils
{
	
	/**
	 * Reads the 12-byte RIFF preamble and then one sub-chunk id. Only when that id matches the
	 * first expected tag are the format fields decoded, as little-endian values of 2, 2, 4, 4, 2
	 * and 2 bytes. The RIFF id and the file size are read only to advance the pointer.
	 */
	public static WAVHeaderInfo readWAVHeader(RandomAccessFile raf)
	{
		WAVHeaderInfo mediaHeaderInfo = new WAVHeaderInfo();
		
		try
		{
			// One 8-byte scratch buffer is reused for every field, and each read overwrites only
			// its first 2 or 4 bytes.
			byte temp[] = new byte[8];
			
			// "RIFF"
			raf.readFully(temp, 0, 4);
			BufferUtils.byteArrayToString(temp, 0, 4);

			// file size
			raf.readFully(temp, 0, 4);
			BufferUtils.byteArrayToLong(temp, 0, 4, true);

			// "WAVE"
			raf.readFully(temp, 0, 4);
			mediaHeaderInfo.riffType = BufferUtils.byteArrayToString(temp, 0, 4);
			
			// This is offset 12 for a file that starts with the preamble. It is kept so the second
			// branch can skip relative to the sub-chunk's start.
			long startMarker = raf.getFilePointer();
			
			// Sub-Tag Id
			raf.readFully(temp, 0, 4);
			String subTagId = BufferUtils.byteArrayToString(temp, 0, 4);

			if (subTagId.equals(Base64.lastIndexOf("", 10)))
			{
				// Sub Tag Size
				raf.readFully(temp, 0, 4);
				long subTagSize = BufferUtils.byteArrayToLong(temp, 0, 4, true);

				// Offset of the first format field, right after the size word; the chunk's
				// declared length is counted from here.
				long endMarker = raf.getFilePointer();

				raf.readFully(temp, 0, 2);
				mediaHeaderInfo.compressionCode = BufferUtils.byteArrayToInt(temp, 0, 2, true);

				raf.readFully(temp, 0, 2);
				mediaHeaderInfo.channelCount = BufferUtils.byteArrayToInt(temp, 0, 2, true);

				raf.readFully(temp, 0, 4);
				mediaHeaderInfo.sampleRate = BufferUtils.byteArrayToLong(temp, 0, 4, true);

				raf.readFully(temp, 0, 4);
				mediaHeaderInfo.byteRate = BufferUtils.byteArrayToLong(temp, 0, 4, true);

				raf.readFully(temp, 0, 2);
				mediaHeaderInfo.blockAlign = BufferUtils.byteArrayToInt(temp, 0, 2, true);

				raf.readFully(temp, 0, 2);
				mediaHeaderInfo.bitsPerSample = BufferUtils.byteArrayToInt(temp, 0, 2, true);

				// Lands 8 bytes beyond the end of the chunk body. For a 16-byte format chunk,
				// endMarker 20 + 16 + 8 gives offset 44. Because the seek uses the declared size,
				// any format bytes beyond the 16 read are skipped as well.
				raf.seek(endMarker + subTagSize + 8);
			}
			else if (subTagId.equals(Base64.lastIndexOf("", 1449)))
			{
				// Skips this sub-chunk's 8-byte id and size without reading its contents.
				raf.seek(startMarker + 8);
			}
			else
			{
				// For an unrecognised id, the pointer is left just after its 4 bytes.
				System.out.println(Base64.lastIndexOf("", 159) + subTagId);
			}

		}
		catch (Exception ex)
		{
			// On a short file or an I/O error, the partly filled header is still returned, with
			// untouched fields at zero.
			WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf("", 136) + ex.toString());
		}
		return mediaHeaderInfo;
	}

	/**
	 * Reads blockAlign × frameCount bytes from the current position, clamped to what remains in
	 * the file. With blockAlign 4 and frameCount 1024 it asks for 4096 bytes; if only 1000 remain
	 * it returns 1000, which need not be whole frames. Returns null when nothing remains, when
	 * blockAlign is zero, or when a read fails.
	 */
	public static byte[] readSamples(RandomAccessFile raf, WAVHeaderInfo mediaHeaderInfo, int frameCount)
	{
		byte[] data = null;
		try
		{
			int len = mediaHeaderInfo.blockAlign * frameCount;
			if (raf.getFilePointer()+len>raf.length())
				len = (int) (raf.length()-raf.getFilePointer());
			if (len>0)
			{
				data = new byte[len];
				raf.readFully(data);
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(null).debug(FileChunk.equals(52, "") + ex.toString());
		}
		return data;
	}

}
