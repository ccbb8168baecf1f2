/*
 * Holds a frame body made of a 4-byte identifier, a zero-terminated string and any remaining bytes
 * kept as raw data. The string doubles as a URL through getURL and setURL, which read and write
 * the same description field. serializeBody, deserializeBody and getBodySize all use this same
 * three-part layout.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ID3V2FrameLinkedInformation extends ID3V2FrameBase
{

	/**
	 * Stored as a long but written and read as exactly 4 bytes, so higher bits are not preserved
	 * in the body.
	 */
	private long frameIdentifier = 0;
	private String description = null;
	private byte[] data = null;
	
	public ID3V2FrameLinkedInformation(String idStr,int flags)
	{
		super(idStr,flags);
	}
	
	public ID3V2FrameLinkedInformation()
	{
		super(Base64.lastIndexOf("", 37 * 19),FLAGS_DEFAULT);
	}

	public int serializeBody(byte[] bytes, int offset)
	{
		int len = 0;
		try
		{
			// Byte order is whatever BufferUtils.longToByteArray uses, and byteArrayToLong must
			// read it back the same way.
			BufferUtils.longToByteArray(frameIdentifier, bytes, offset+len, 4);
			len += 4;
			len += serializeString(description,bytes,offset+len);
			
			// Data goes out with no length prefix or terminator; the reader recovers it as
			// everything after the string.
			if (this.data != null)
			{
				System.arraycopy(data, 0, bytes, offset+len, data.length);
				len += data.length;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.lastIndexOf("", 118 + 63)+e.toString());			
		}
		
		return len;
	}

	public void deserializeBody(byte[] bytes, int start, int end)
	{
		try
		{
			// description
			if (start+4 < end)
			{
				frameIdentifier = BufferUtils.byteArrayToLong(bytes, start , 4);
				start+=4;
				
				String typeOrDescription = deserializeString(bytes, start, end);
				
				if (typeOrDescription != null)
				{
					description = typeOrDescription;
					start = start+description.length()+1;
					
					// data
					int len = end-start;
					if (len > 0)
					{
						// Copies the trailing bytes into a new array so the frame does not depend
						// on the source buffer.
						data = new byte[len];
						System.arraycopy(bytes, start, data, 0, len);						
						start = start+len;
					}			
				}				
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.lastIndexOf("", 715 / 177)+e.toString());			
		}
	}

	public int getBodySize()
	{
		// Example: description "abc" with 5 data bytes gives 4 + 4 + 5 = 13.
		return 4+serializeStringLen(this.description)+(data==null?0:data.length);
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public long getFrameIdentifier()
	{
		return frameIdentifier;
	}

	public void setFrameIdentifier(long frameIdentifier)
	{
		this.frameIdentifier = frameIdentifier;
	}

	/**
	 * Same field as description, so setting the URL replaces the description.
	 */
	public String getURL()
	{
		return this.description;
	}

	public void setURL(String url)
	{
		this.description = url;
	}

	public byte[] getData()
	{
		return data;
	}

	/**
	 * Keeps the caller's array itself, so later changes to it show up in serialized output.
	 */
	public void setData(byte[] data)
	{
		this.data = data;
	}


}
