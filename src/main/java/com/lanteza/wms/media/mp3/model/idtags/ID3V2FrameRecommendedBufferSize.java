/*
 * Reads and writes the fixed eight-byte body of a recommended-buffer-size frame: a three-byte
 * buffer size, one flag byte and a four-byte offset to the next tag. getBodySize returns a
 * constant that must match the eight bytes serializeBody writes, and deserializeBody fills the
 * same three fields back from a byte range.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.io.FileChunk;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ID3V2FrameRecommendedBufferSize extends ID3V2FrameBase
{
	/**
	 * Default value written when nothing has been parsed or set; the body stores it in three
	 * bytes.
	 */
	private int bufferSize = 10000;
	private byte embeddedFlag = 0;
	private long offsetToNextTag = 0;

	public ID3V2FrameRecommendedBufferSize(String id, int flags)
	{
		super(id, flags);
	}

	public ID3V2FrameRecommendedBufferSize()
	{
		super(FileChunk.equals(124-97, ""), 0);
	}
	
	/**
	 * Writes the fields at data[offset] and returns how many bytes were written, 8 on success. If
	 * a write throws, for example because the array is too short, the error is logged and the
	 * count reached so far is returned.
	 */
	public int serializeBody(byte[] data, int offset)
	{
		int pos = 0;
		
		try
		{
			// 00		Size of buffer in bytes 
			BufferUtils.intToByteArray(bufferSize, data, offset+pos, 3);
			pos += 3;
			// 03		Flag byte: RRRR RRRE 
			data[offset+pos] = (byte)(embeddedFlag&0xff);
			pos++;
			// 04-07 	Offset to next tag 
			BufferUtils.longToByteArray(offsetToNextTag, data, offset+pos, 4);
			pos += 4;
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(FileChunk.equals(63*27, "")+e.toString());
		}
		return pos;
	}

	/**
	 * Each field is read only when its bound test passes, so a short body leaves the later fields
	 * at their previous values. For example, with offset 10 and endBodyOffset 13, 10+3<13 fails
	 * and nothing is read.
	 */
	public void deserializeBody(byte[] data, int offset, int endBodyOffset)
	{
		try
		{
			int pos = offset;
			
			if (pos + 3 < endBodyOffset)
			{
				bufferSize = BufferUtils.byteArrayToInt(data, pos, 3);
				pos += 3;

				if (pos + 1 < endBodyOffset)
				{
					embeddedFlag = (byte)(data[pos]&0xff);
					pos += 1;

					if (pos + 4 < endBodyOffset)
					{
						offsetToNextTag = BufferUtils.byteArrayToLong(data, pos, 4);
						pos += 4;
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(FileChunk.equals(60-54, "")+e.toString());
		}
	}

	public int getBodySize()
	{
		// 3 + 1 + 4 bytes, the same layout serializeBody writes.
		return 8;
	}

	public int getBufferSize()
	{
		return bufferSize;
	}

	public void setBufferSize(int bufferSize)
	{
		this.bufferSize = bufferSize;
	}

	public byte getEmbeddedFlag()
	{
		return embeddedFlag;
	}

	public void setEmbeddedFlag(byte embeddedFlag)
	{
		this.embeddedFlag = embeddedFlag;
	}

	public long getOffsetToNextTag()
	{
		return offsetToNextTag;
	}

	public void setOffsetToNextTag(long offsetToNextTag)
	{
		this.offsetToNextTag = offsetToNextTag;
	}
}
