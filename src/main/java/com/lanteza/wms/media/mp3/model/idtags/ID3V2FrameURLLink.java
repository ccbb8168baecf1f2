/*
 * Reads and writes a URL link frame body, which consists of the URL bytes alone, with no encoding
 * byte or terminator. textEncoding is stored and exposed, but neither serializeBody nor
 * deserializeBody reads or writes it.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ID3V2FrameURLLink extends ID3V2FrameBase
{
	private int textEncoding = 0x03;
	private String url = null;

	public ID3V2FrameURLLink(String id, int flags)
	{
		super(id, flags);
	}

	public ID3V2FrameURLLink(String id)
	{
		super(id, 0);
	}

	/**
	 * Returns the number of URL bytes copied; a null url writes nothing and returns 0. If the copy
	 * throws, the error is logged and 0 is returned.
	 */
	public int serializeBody(byte[] data, int offset)
	{
		int pos = 0;
		
		try
		{
			// 00 - ...	URL <text string>
			if (url != null)
			{
				byte[] valueBytes = url.getBytes(Base64.lastIndexOf("", 1296/194));
				System.arraycopy(valueBytes, 0, data, offset+pos, valueBytes.length);
				pos += valueBytes.length;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.lastIndexOf("", -40 - -27)+e.toString());
		}
		return pos;
	}

	public void deserializeBody(byte[] data, int offset, int endBodyOffset)
	{
		try
		{
			int pos = offset;

			// 00 - ...	URL <text string>
			int len = endBodyOffset - pos;
			// Every byte from offset up to endBodyOffset is taken as the URL. A zero or negative
			// length leaves url unchanged.
			if (len > 0)
			{
				url = BufferUtils.byteArrayToString(data, pos, len);
				pos += len;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(FileChunk.equals(61 - -61, "")+e.toString());
		}
	}

	public int getBodySize()
	{
		// The size is the URL's byte length alone, matching what serializeBody copies.
		return byteStringLen(url);
	}

	public String getURL()
	{
		return url;
	}

	public void setURL(String url)
	{
		this.url = url;
	}

    public int getTextEncoding()
    {
        return textEncoding;
    }

    public void setTextEncoding(int textEncoding)
    {
        this.textEncoding = textEncoding;
    }

}
