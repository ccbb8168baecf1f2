/*
 * Holds the state shared by media codec descriptions: a stream type, a codec id and an optional
 * codec config byte array. It provides equality, hashing, deep copy and a byte layout that
 * subclasses extend with their own fields. The layout is one version byte, a 4-byte type, a 4-byte
 * codec id, a 3-byte config length and then the config bytes. serialize always writes 2 as the
 * version, and deserialize stores whatever byte it finds there.
 */
package com.lanteza.wms.media.model;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;

import java.util.Arrays;

public abstract class MediaCodecInfoBase implements IMediaCodecInfo
{

	protected int version = -1;
	protected int type = -1;
	protected int codecId = -1;
	/**
	 * Null means no config, and serialize then writes a length of 0. deserialize does not assign
	 * this field when it reads a length of 0.
	 */
	protected byte[] codecConfig = null;

	public void deepCopy(MediaCodecInfoBase copy)
	{
		type = copy.type;
		codecId = copy.codecId;
		
		// Cleared first so that a null source leaves this object with no config rather than its
		// previous one. A non-null source is copied into a new array.
		codecConfig = null;
		if(copy.codecConfig != null)
		{
			codecConfig = new byte[copy.codecConfig.length];
			System.arraycopy(copy.codecConfig, 0, codecConfig, 0, codecConfig.length);
		}

	}

	public boolean equals(MediaCodecInfoBase compare)
	{
		if (compare == null)
			return false;

		if (type != compare.type)
			return false;
		if (codecId != compare.codecId)
			return false;
		// Arrays.equals compares contents and treats two nulls as equal.
		if (!Arrays.equals(codecConfig, compare.codecConfig))
			return false;
		return true;
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int hash = 17;
		hash = prime * hash + type;
		hash = prime * hash + codecId;
		hash = prime * hash + Arrays.hashCode(codecConfig);
		return hash;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public int getType()
	{
		return type;
	}

	public boolean isAudio()
	{
		return (type == 8);
	}

	public boolean isVideo()
	{
		return (type == 9);
	}

	public int getCodecId()
	{
		return codecId;
	}

	public void setCodecId(int codecId)
	{
		this.codecId = codecId;
	}

	public byte[] getCodecConfig()
	{
		// Returns the held array itself, so changes the caller makes to it show up in this
		// object's equals and hashCode results.
		return codecConfig;
	}

	public void setCodecConfig(byte[] codecConfig)
	{
		this.codecConfig = codecConfig;
	}

	public int getSerializeSize()
	{
		// The version byte, type and codec id make 9 bytes, plus 3 for the length. A 5-byte config
		// therefore gives 17 bytes in all.
		int size = 1 + 4 + 4;
		size += 3;
		if (codecConfig != null)
			size += codecConfig.length;
		return size;
	}

	public int serialize(byte[] buf, int index)
	{
		buf[index] = 2;
		index++;
		
		BufferUtils.intToByteArray(type, buf, index, 4);
		index += 4;
		BufferUtils.intToByteArray(codecId, buf, index, 4);
		index += 4;
		
		if(codecConfig != null)
		{
			BufferUtils.intToByteArray(codecConfig.length, buf, index, 3);
			index += 3;
			System.arraycopy(codecConfig, 0, buf, index, codecConfig.length);
			index += codecConfig.length;
		}
		else
		{
			BufferUtils.intToByteArray(0, buf, index, 3);
			index += 3;			
		}
		return index;
	}

	public int deserialize(byte[] buf, int index, int size)
	{
		// The cast keeps the sign of the byte, so stored values of 128 and above come back
		// negative.
		version = (int)buf[index];
		index++;
		
		type = BufferUtils.byteArrayToInt(buf, index, 4);
		index += 4;
		codecId = BufferUtils.byteArrayToInt(buf, index, 4);
		index += 4;
		int len = BufferUtils.byteArrayToInt(buf, index, 3);
		index += 3;
		if (len > 0)
		{
			codecConfig = new byte[len];
			System.arraycopy(buf, index, codecConfig, 0, len);
			index += len;
		}
		return index;
	}

	public String toCodecsStr()
	{
		return Base64.lastIndexOf("", 53 + 126);
	}
	
}
