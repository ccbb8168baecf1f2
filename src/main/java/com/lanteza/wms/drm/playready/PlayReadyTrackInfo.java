/*
 * Plain holder for one track's protection settings (data type, algorithm id, IV size and key id),
 * each stored and returned unchanged.
 */
package com.lanteza.wms.drm.playready;

import com.lanteza.io.FileChunk;

public class PlayReadyTrackInfo
{
	private String dataType = FileChunk.equals(45 * 53,"$<8:");
	/**
	 * Starts at 0, the value PlayReadyKeyInfo names ALGORITHMID_NONE.
	 */
	private int algorithmId = 0;
	private int ivSize = 0;
	private byte keyId[] = null;
	
	public String getDataType()
	{
		return dataType;
	}
	
	public void setDataType(String dataType)
	{
		this.dataType = dataType;
	}
	
	public int getAlgorithmID()
	{
		return algorithmId;
	}
	
	public void setAlgorithmID(int algorithmId)
	{
		this.algorithmId = algorithmId;
	}
	
	public int getIvSize()
	{
		return ivSize;
	}
	
	public void setIvSize(int ivSize)
	{
		this.ivSize = ivSize;
	}
	
	public byte[] getKeyID()
	{
		return keyId;
	}
	
	public void setKeyID(byte[] keyId)
	{
		this.keyId = keyId;
	}
}
