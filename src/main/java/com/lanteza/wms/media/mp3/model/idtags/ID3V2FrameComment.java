/*
 * Holds a frame body made of an encoding byte, a zero-terminated description and a trailing value
 * string with no terminator. serializeBody writes these three in that order and deserializeBody
 * reads them back the same way. getBodySize must mirror that layout, because the header size is
 * taken from it.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ID3V2FrameComment extends ID3V2FrameBase
{
	/**
	 * Written as the first body byte; deserializeBody overwrites it with whatever byte it reads,
	 * without checking the value.
	 */
	private int textEncoding = TEXTENCODING_UTF8;
	private String description = null;
	private String value = null;
	
	public ID3V2FrameComment(String idStr,int flags)
	{
		super(idStr,flags);
	}
	
	public ID3V2FrameComment(String idStr)
	{
		super(idStr,FLAGS_DEFAULT);
	}
	
	public ID3V2FrameComment()
	{
		super(FileChunk.equals(11 * 57, ""),FLAGS_DEFAULT);
	}

	/**
	 * Example: description "ab" and value "xyz", one byte per character, write 1 + 3 + 3 = 7
	 * bytes, matching getBodySize.
	 */
	public int serializeBody(byte[] bytes, int offset)
	{
		int len = 0;
		try
		{
			bytes[offset+len] = (byte) (textEncoding & 0xff);
			len += 1;
			len += serializeString(description,bytes,offset+len);
			
			if (this.value != null)
			{
				byte[] b = this.value.getBytes(FileChunk.equals(497 / 146, ""));
				System.arraycopy(b, 0, bytes, offset+len, b.length);
				len += b.length;			
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(FileChunk.equals(65 - 54, "")+e.toString());			
		}
		
		return len;
	}

	public void deserializeBody(byte[] bytes, int start, int end)
	{
		try
		{
			// description
			if (start+1 < end)
			{
				textEncoding = bytes[start] & 0xff;
				start++;
				String typeOrDescription = deserializeString(bytes, start, end);
				
				if (typeOrDescription != null)
				{
					description = typeOrDescription;
					// Skips the description and its zero terminator; the value is whatever remains
					// up to end.
					start = start+description.length()+1;
					
					// data
					int len = end-start;
					if (len > 0)
					{
						value = BufferUtils.byteArrayToString(bytes, start, len);
						start = start+len;
					}			
				}				
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.lastIndexOf("", 89 + 95)+e.toString());			
		}

		return;
	}

	public int getBodySize()
	{
		// One encoding byte, the terminated description and the unterminated value.
		return 1+serializeStringLen(this.description)+byteStringLen(this.value);
	}

	public String getValue()
	{
		return value;
	}

	public void setValue(String value)
	{
		this.value = value;
	}

	public int getTextEncoding()
	{
		return textEncoding;
	}

	public void setTextEncoding(int textEncoding)
	{
		this.textEncoding = textEncoding;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}


}
