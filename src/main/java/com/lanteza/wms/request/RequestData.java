/*
 * Holds a slice of a MINA buffer, dataSize bytes starting at dataOffset, together with a message
 * list, and returns each of them unchanged through getters.
 */
package com.lanteza.wms.request;

import java.util.List;

import org.apache.mina.common.ByteBuffer;

/**
 * Bytes read from a client's session, queued for its client worker.
 */
public class RequestData
{
	private ByteBuffer data = null;
	private int dataOffset = 0;
	private int dataSize = 0;
	private List msgQueue = null;

	public RequestData(ByteBuffer data, int dataOffset, int dataSize, List msgQueue)
	{
		this.data = data;
		this.dataOffset = dataOffset;
		this.dataSize = dataSize;
		this.msgQueue = msgQueue;
	}

	public ByteBuffer getData()
	{
		return data;
	}

	public int getDataOffset()
	{
		return dataOffset;
	}

	public int getDataSize()
	{
		return dataSize;
	}

	public List getMsgQueue()
	{
		return msgQueue;
	}
}
