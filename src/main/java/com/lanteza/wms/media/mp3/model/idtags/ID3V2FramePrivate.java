/*
 * Holds a frame body made of a zero-terminated owner string followed by opaque data bytes.
 * deserializeBody splits the body at the first zero byte, and serializeBody writes the owner, its
 * terminator and then the data. getBodySize adds the owner's serialized length to the data length.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ID3V2FramePrivate extends ID3V2FrameBase
{
	private String owner = null;
	private byte[] data = null;
	
	public ID3V2FramePrivate(String idStr,int flags)
	{
		super(idStr,flags);
	}
	
	public ID3V2FramePrivate()
	{
		super(FileChunk.equals(51 * 39, ""),FLAGS_DEFAULT);
	}

	public int serializeBody(byte[] bytes, int offset)
	{
		int len = 0;
		try
		{
			len += serializeString(this.owner,bytes,offset+len);

			if (this.data != null)
			{
				System.arraycopy(data, 0, bytes, offset+len, data.length);
				len += data.length;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(FileChunk.equals(5 * 3, "")+e.toString());			
		}
		
		return len;
	}

	public void deserializeBody(byte[] bytes, int start, int end)
	{
		try
		{
			// Without a zero terminator in range, owner and data keep their previous values.
			String ownerStr = deserializeString(bytes, start, end);
			
			if (ownerStr != null)
			{
				this.owner = ownerStr;

				// Skips the owner and its terminator; with an owner of 3 ASCII bytes in a 10-byte
				// body, the data is the last 6 bytes.
				start = start+owner.length()+1;
				
				// data
				int len = end-start;
				if (len > 0)
				{
					data = new byte[len];
					System.arraycopy(bytes, start, data, 0, len);						
				}			
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.lastIndexOf("", 21 * 55)+e.toString());			
		}
	}

	public int getBodySize()
	{
		// A null owner still counts 1 byte, matching the lone zero serializeString writes.
		return serializeStringLen(this.owner)+(data==null?0:data.length);
	}

}
