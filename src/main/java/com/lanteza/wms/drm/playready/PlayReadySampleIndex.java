/*
 * Holds, for one track fragment, the file position and byte size of its sample encryption entries,
 * together with the flags, algorithm id, IV size and key id that describe their encryption, plus
 * the localKeyId flag. Each field is a plain value set and read through its accessor with no
 * checks, so unset fields stay 0, null or false.
 */
package com.lanteza.wms.drm.playready;

/**
 * Where the sample encryption entries (IVs and sub samples) of a track fragment are in the file,
 * and the key they use.
 */
public class PlayReadySampleIndex
{
	private int flags = 0;
	private int algorithmID = 0;
	private int ivSize = 0;
	private byte[] keyID = null;
	private boolean localKeyId = false;
	private long filePos = 0;
	private int size = 0;

	public int getFlags()
	{
		return flags;
	}

	public void setFlags(int flags)
	{
		this.flags = flags;
	}

	public int getAlgorithmID()
	{
		return algorithmID;
	}

	public void setAlgorithmID(int algorithmID)
	{
		this.algorithmID = algorithmID;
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
		return keyID;
	}

	public void setKeyID(byte[] keyID)
	{
		this.keyID = keyID;
	}

	public boolean isLocalKeyId()
	{
		return localKeyId;
	}

	public void setLocalKeyId(boolean localKeyId)
	{
		this.localKeyId = localKeyId;
	}

	public long getFilePos()
	{
		return filePos;
	}

	public void setFilePos(long filePos)
	{
		this.filePos = filePos;
	}

	public int getSize()
	{
		return size;
	}

	public void setSize(int size)
	{
		this.size = size;
	}
}
