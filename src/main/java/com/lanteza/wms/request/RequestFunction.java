package com.lanteza.wms.request;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

/**
 * One incoming RTMP message (command, data or shared object message) as its
 * chunks were collected.
 */
public class RequestFunction
{
	private int size = 0;
	private int src = 0;
	private int type = 0;
	private long timecode = 0;
	private int wmsNumber = 0;
	private int headerSize = 0;
	private ByteArrayOutputStream data = new ByteArrayOutputStream();
	private AMFDataList message = null;

	public void setSize(int size)
	{
		this.size = size;
	}

	public int getSrc()
	{
		return src;
	}

	public void setSrc(int src)
	{
		this.src = src;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public int getWmsNumber()
	{
		return wmsNumber;
	}

	public void setWmsNumber(int wmsNumber)
	{
		this.wmsNumber = wmsNumber;
	}

	public void setHeaderSize(int headerSize)
	{
		this.headerSize = headerSize;
	}

	public void addData(byte[] buffer, int offset, int len)
	{
		data.write(buffer, offset, len);
		message = null;
	}

	public byte[] getData()
	{
		return data.toByteArray();
	}

	/**
	 * Whether the message body has not all come in yet.
	 */
	public boolean isPartial()
	{
		return data.size() < size;
	}

	/**
	 * The body read as a list of AMF values. The AMF3 kinds of the command
	 * and data messages (0x11, 0x0f) begin with one format byte.
	 */
	public AMFDataList getMessage()
	{
		if (message == null)
		{
			byte[] bytes = getData();
			int offset = (type == 0x11 || type == 0x0f) ? 1 : 0;
			if (bytes.length < offset)
				return null;
			message = new AMFDataList(ByteBuffer.wrap(bytes, offset, bytes.length - offset), AMFData.createContextDeserialize());
		}
		return message;
	}
}
