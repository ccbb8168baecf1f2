package com.lanteza.wms.mediareader.h264.util;

import com.lanteza.io.IRandomAccessReader;

/**
 * Settings and state of one parse of a file: which tracks to keep, and the index tables that
 * stay in the file and are read through indexFilePtr (counted by indexRefCount).
 */
public class QTParseContext
{
	int clientId = -1;
	int indexBufferSize = 0;
	boolean parseAudioTrack = true;
	boolean parseVideoTrack = true;
	int indexRefCount = 0;
	IRandomAccessReader indexFilePtr = null;

	public void setClientId(int clientId)
	{
		this.clientId = clientId;
	}

	public int getIndexBufferSize()
	{
		return indexBufferSize;
	}

	public void setIndexBufferSize(int indexBufferSize)
	{
		this.indexBufferSize = indexBufferSize;
	}

	public boolean isParseAudioTrack()
	{
		return parseAudioTrack;
	}

	public void setParseAudioTrack(boolean parseAudioTrack)
	{
		this.parseAudioTrack = parseAudioTrack;
	}

	public boolean isParseVideoTrack()
	{
		return parseVideoTrack;
	}

	public void setParseVideoTrack(boolean parseVideoTrack)
	{
		this.parseVideoTrack = parseVideoTrack;
	}

	public int getIndexRefCount()
	{
		return indexRefCount;
	}

	public void incIndexRefCount()
	{
		indexRefCount++;
	}

	public IRandomAccessReader getIndexFilePtr()
	{
		return indexFilePtr;
	}
}
