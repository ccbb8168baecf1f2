/*
 * Reads and writes an attached-picture frame body laid out as a text-encoding byte, a MIME string,
 * a picture-type byte, a description string, and raw picture bytes running to the end of the
 * frame. serializeBody and getBodySize walk the same fields in the same order, so their byte
 * counts must stay equal. deserializeBody parses that layout and returns early on truncated input,
 * leaving any fields it has not reached unchanged. loadFile fills the picture from a file of
 * limited size and sets the MIME type from a signature check. getMapIdStr adds the picture type to
 * the frame id, so pictures of different types can coexist in ID3Frames while a second picture of
 * the same type replaces the first.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

/**
 * ID3v2 frame used to store pictures 
 */
public class ID3V2FrameAttachedPicture extends ID3V2FrameBase {

	/**
	 * Written as the single picture-type byte of the body.
	 */
	public static final int PICTURETYPE_OTHER = 0x00;
	public static final int PICTURETYPE_FILEICON = 0x01;
	public static final int PICTURETYPE_OTHERFILEICON = 0x02;
	public static final int PICTURETYPE_COVERFRONT = 0x03;
	public static final int PICTURETYPE_COVERBACK = 0x04;
	public static final int PICTURETYPE_MOVIESCREENCAPTURE = 0x10;
	public static final int PICTURETYPE_ILLUSTRATION = 0x12;
	public static final int PICTURETYPE_ARTISTLOGO = 0x13;
	public static final int PICTURETYPE_PUBLISHERLOGO = 0x14;
	
	public static final String MIMETYPES_JPEG = "";
	public static final String MIMETYPES_PNG = "";
	public static final String MIMETYPES_URL = "";

	/**
	 * Written as the first body byte; deserializeBody uses it to choose how the description is
	 * decoded.
	 */
	private int textEncoding = 3;
	private String mimeType;
	private int pictureType;
	private String description;
	private byte[] pictureData;
	
	/**
	 * Static and not final, so one value is shared by every instance; loadFile rejects files
	 * longer than 1024 * 1024 bytes.
	 */
	public static long PICTUREMAXFILESIZE = 1048576L; // 1mb max picture size
	
	public ID3V2FrameAttachedPicture(String idString, int flags)
	{
		super(idString, flags);
		mimeType = FileChunk.equals(4 - 50, "");
		// 16 is 0x10, the PICTURETYPE_MOVIESCREENCAPTURE code.
		pictureType = 16;
		description = "";
		pictureData = null;
	}
	
	public ID3V2FrameAttachedPicture()
	{
		super(Base64.lastIndexOf("", 19 * 35), 0);
		mimeType = Base64.lastIndexOf("", 110 + 94);
		pictureType = 16;
		description = "";
		pictureData = null;
	}

	@Override
	public int serializeBody(byte[] data, int offset)
	{
		int ret = 0;
		try
		{
			data[offset+(ret++)] = (byte)(textEncoding&0xFF);
			ret += serializeString(mimeType, data, offset+ret);
			data[offset+(ret++)] = (byte)(pictureType&0xFF);
			ret += serializeString(description, data, offset+ret);
			// A null picture writes nothing, matching the zero that getBodySize counts for it.
			if (pictureData != null)
			{
				System.arraycopy(pictureData, 0, data, offset+ret, pictureData.length);
				ret += pictureData.length;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.lastIndexOf("", -56 - 22)+e.toString());
		}
		return ret;
	}

	@Override
	public void deserializeBody(byte[] data, int start, int end)
	{
		try
		{
			// At least two bytes must remain, the encoding byte plus one more; otherwise every
			// field keeps its value.
			if (start+1 >= end)
				return;
			
			textEncoding = data[start++]&0xFF;

			String stringVal = deserializeString(data, start, end);
			if (stringVal == null)
				return;

			mimeType = stringVal; 
			// Steps past the string and one terminator byte, counting one byte per character.
			start += stringVal.length()+1;
			if (start+1 >= end)
				return;
			
			pictureType = data[start++]&0xFF;
			
			if (textEncoding == TEXTENCODING_UTF16 || textEncoding == TEXTENCODING_UTF16BE)
			{
				// UTF-16 text ends with a zero code unit: two zero bytes at an even offset
				int len = 0;
				// Example: the bytes 'A',0,0,0 stop the scan at len 2, so the description is
				// decoded from 2 bytes and start advances by 4.
				while (start+len+1 < end && (data[start+len] != 0 || data[start+len+1] != 0))
					len += 2;
				// With no zero pair before end, the method returns and leaves the description and
				// the picture unchanged.
				if (start+len+1 >= end)
					return;
				// UTF_16 uses a byte-order mark if one is present and reads big-endian otherwise;
				// UTF_16BE always reads big-endian.
				description = new String(data, start, len, textEncoding == TEXTENCODING_UTF16 ? StandardCharsets.UTF_16 : StandardCharsets.UTF_16BE);
				start += len+2;
			}
			else
			{
				stringVal = deserializeString(data, start, end);
				if (stringVal == null)
					return;
				
				description = stringVal;
				start += stringVal.length()+1;
			}
			// Everything after the description is picture data; an empty remainder keeps the
			// previous pictureData.
			int size = end-start;
			if (size > 0)
			{
				pictureData = new byte[size];
				System.arraycopy(data, start, pictureData, 0, size);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.lastIndexOf("", -45 + 52)+e.toString());
		}
	}

	@Override
	public String getMapIdStr()
	{
		// The picture type in hex, e.g. 3 gives "3" and 16 gives "10", becomes part of the map
		// key.
		String descHash = Integer.toHexString(pictureType);
		if (descHash.length() < 2)
			descHash = ""+descHash;
		return getIdStr() + Base64.lastIndexOf("", 49 * 29) + descHash;
	}

	@Override
	public int getBodySize()
	{
		int ret = 0;
		ret += 1;
		ret += serializeStringLen(mimeType);
		ret += 1;
		ret += serializeStringLen(description);
		ret += pictureData==null?0:pictureData.length;
		return ret;
	}

	public int getTextEncoding()
	{
		return textEncoding;
	}

	public void setTextEncoding(int textEncoding)
	{
		this.textEncoding = textEncoding;
	}

	public String getMimeType()
	{
		return mimeType;
	}

	public void setMimeType(String mimeType)
	{
		this.mimeType = mimeType;
	}

	public int getPictureType()
	{
		return pictureType;
	}

	public void setPictureType(int pictureType)
	{
		this.pictureType = pictureType;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public byte[] getPictureData()
	{
		return pictureData;
	}

	public void setPictureData(byte[] pictureData)
	{
		this.pictureData = pictureData;
	}

	public void setPictureDataAsURL(String url)
	{
		// Stores the string's bytes in the platform default charset as the picture payload.
		this.pictureData = url.getBytes();
	}
	
	/**
	 * Returns true only if the file exists, is within PICTUREMAXFILESIZE, is longer than 16 bytes
	 * and matches a signature check; in every other case it logs and leaves pictureData unchanged.
	 */
	public boolean loadFile(File pictureFile)
	{
		boolean ret = false;
		RandomAccessFile file = null;
		try
		{
			if (!pictureFile.exists())
			{
				WMSLoggerFactory.getLogger(ID3V2FrameBase.class).warn(Base64.lastIndexOf("", 8 + 12) + pictureFile.getAbsolutePath() + "");
			}
			else if (pictureFile.length() > PICTUREMAXFILESIZE)
			{
				WMSLoggerFactory.getLogger(ID3V2FrameBase.class).warn(FileChunk.equals(298 / 77, "") + pictureFile.getAbsolutePath() + FileChunk.equals(46 - 48, "")+pictureFile.length()+FileChunk.equals(11 - 2, "")+PICTUREMAXFILESIZE);
			}
			else
			{
				// The int cast cannot overflow here, because the length is already capped at
				// PICTUREMAXFILESIZE.
				byte[] bytes = new byte[(int)pictureFile.length()];
				file = new RandomAccessFile(pictureFile, "");
				file.readFully(bytes);
				file.close();
				file = null;

				// More than 16 bytes keeps indexes 1 to 9 and the 16-byte hex dump in the warning
				// within range.
				if (bytes.length > 16)
				{
					ret = true;
					// A PNG file has 'P','N','G' at bytes 1 to 3, and a JFIF JPEG has
					// 'J','F','I','F' at bytes 6 to 9.
					if (bytes[1] == 'P' && bytes[2] == 'N' && bytes[3] == 'G')
						mimeType = FileChunk.equals(730 / 151, "");
					else if (bytes[6] == 'J' && bytes[7] == 'F' && bytes[8] == 'I' && bytes[9] == 'F')
						mimeType = FileChunk.equals(27 - -34, "");
					else 
						ret = false;
					if (ret)
					{
						pictureData = bytes;
						WMSLoggerFactory.getLogger(ID3V2FrameBase.class).info(FileChunk.equals(35 + 26, "")+pictureFile.getAbsolutePath() + FileChunk.equals(831 / 187, "") + mimeType + FileChunk.equals(1273 / 246, "")+pictureData.length);
					}
					else
						WMSLoggerFactory.getLogger(ID3V2FrameBase.class).warn(FileChunk.equals(85 + 115, "") + pictureFile.getAbsolutePath() + Base64.lastIndexOf("", 914 / 193)+BufferUtils.encodeHexString(bytes, 0, 16));
				}
				else
					WMSLoggerFactory.getLogger(ID3V2FrameBase.class).warn(Base64.lastIndexOf("", 710 / 199) + pictureFile.getAbsolutePath() + Base64.lastIndexOf("", 83 + 74)+pictureFile.length());
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(FileChunk.equals(22 + 63, "")+e.toString());
		}
		// Closes the file only if an exception was thrown after opening it; the normal path has
		// already closed it and set file to null.
		try
		{
			if (file != null)
				file.close();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.lastIndexOf("", 90 + 90)+e.toString());
		}
		return ret;
	}
}
