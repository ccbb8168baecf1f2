/*
 * Keeps a frame body as an uninterpreted byte array and writes it back unchanged. It is the
 * fallback type deserializeFrame builds for ids matching no other branch.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ID3V2FrameRawBytes extends ID3V2FrameBase
{

	private byte[] data = null;
	
	public ID3V2FrameRawBytes(String idStr,int flags)
	{
		super(idStr,flags);
	}
	
	public ID3V2FrameRawBytes(String idStr)
	{
		super(idStr,FLAGS_DEFAULT);
	}

	public int serializeBody(byte[] bytes, int offset)
	{
		int len = 0;
		try
		{
			if (this.data != null)
			{
				System.arraycopy(data, 0, bytes, offset+len, data.length);
				len += data.length;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(FileChunk.equals(23 * 25, "")+e.toString());			
		}
		
		return len;
	}

	public void deserializeBody(byte[] bytes, int start, int end)
	{
		// An empty range leaves data untouched, so a new frame keeps null and reports body size 0.
		if (start < end)
		{
			int len = end-start;
			// Copies the body so the frame does not share the caller's buffer.
			data = new byte[len];
			System.arraycopy(bytes, start, data, 0, len);						
		}
	}

	public int getBodySize()
	{
		// Zero when no data is set, in which case serializeBody writes nothing.
		return (data==null?0:data.length);
	}

}
