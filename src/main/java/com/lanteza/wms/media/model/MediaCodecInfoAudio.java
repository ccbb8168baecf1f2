/*
 * Holds audio codec parameters on top of the type, codec id and config kept by MediaCodecInfoBase,
 * and marks itself as audio by setting type 8. Equality, hashing, copying and binary serialization
 * each run the base step first and then handle the four audio ints in one fixed order. A new field
 * has to be added to each of them, in the same position in serialize and deserialize.
 */
package com.lanteza.wms.media.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.media.aac.AACUtils;

public class MediaCodecInfoAudio extends MediaCodecInfoBase
{
	protected int audioSampleFrequency = 0;
	protected int audioChannels = 0;
	protected int audioSamplesPerFrame = 0;
	protected int audioObjectType = 0;

	public MediaCodecInfoAudio()
	{
		super();
		// Type 8 is the value isAudio checks for. Without it, the inherited -1 would make the
		// object neither audio nor video.
		type = 8;
	}

	public boolean equals(MediaCodecInfoAudio compare)
	{
		// The base comparison runs first and returns false for a null argument, so the field reads
		// below never see null. This method overloads Object.equals rather than overriding it, so
		// it is chosen only where the argument's static type is MediaCodecInfoAudio.
		if (!super.equals(compare))
			return false;
		if (audioSampleFrequency != compare.audioSampleFrequency)
			return false;
		if (audioChannels != compare.audioChannels)
			return false;
		if (audioSamplesPerFrame != compare.audioSamplesPerFrame)
			return false;
		if (audioObjectType != compare.audioObjectType)
			return false;
		return true;
	}
	
	@Override
	public int hashCode()
	{
		final int prime = 31;
		// Starts from the base hash and mixes in the same four fields that equals compares, so
		// equal objects get equal hashes.
		int hash = super.hashCode();
		hash = prime * hash + audioSampleFrequency;
		hash = prime * hash + audioChannels;
		hash = prime * hash + audioSamplesPerFrame;
		hash = prime * hash + audioObjectType;
		return hash;
	}
	
	public void deepCopy(MediaCodecInfoAudio copy)
	{
		// The base step copies the codec config into a new array, so the copy and its source do
		// not share it; the audio fields are plain ints.
		super.deepCopy(copy);
		audioSampleFrequency = copy.audioSampleFrequency;
		audioChannels = copy.audioChannels;
		audioSamplesPerFrame = copy.audioSamplesPerFrame;
		audioObjectType = copy.audioObjectType;
	}
		
	public int getAudioSampleFrequency()
	{
		return audioSampleFrequency;
	}

	public void setAudioSampleFrequency(int audioSampleFrequency)
	{
		this.audioSampleFrequency = audioSampleFrequency;
	}

	public int getAudioChannels()
	{
		return audioChannels;
	}

	public void setAudioChannels(int audioChannels)
	{
		this.audioChannels = audioChannels;
	}

	public int getAudioSamplesPerFrame()
	{
		return audioSamplesPerFrame;
	}

	public void setAudioSamplesPerFrame(int audioSamplesPerFrame)
	{
		this.audioSamplesPerFrame = audioSamplesPerFrame;
	}

	public int getAudioObjectType()
	{
		return audioObjectType;
	}

	public void setAudioObjectType(int audioObjectType)
	{
		this.audioObjectType = audioObjectType;
	}

	@Override
	public int getSerializeSize()
	{
		int size = super.getSerializeSize();
		// Four 4-byte ints follow the base layout. With no codec config that comes to 12 + 16 = 28
		// bytes.
		size += 4 + 4 + 4 + 4;
		return size;
	}

	@Override
	public int serialize(byte[] buf, int index)
	{
		// The caller must supply a buffer with getSerializeSize() bytes free from index. The
		// return value is the index just past the last audio field, so further writes can follow
		// from it.
		index = super.serialize(buf, index);
		BufferUtils.intToByteArray(audioSampleFrequency, buf, index, 4);
		index += 4;
		BufferUtils.intToByteArray(audioChannels, buf, index, 4);
		index += 4;
		BufferUtils.intToByteArray(audioSamplesPerFrame, buf, index, 4);
		index += 4;
		BufferUtils.intToByteArray(audioObjectType, buf, index, 4);
		index += 4;
		return index;
	}
	
	public byte[] serialize()
	{
		// The array is sized exactly, so it holds nothing beyond the serialized object.
		byte[] buf = new byte[getSerializeSize()];
		serialize(buf, 0);
		return buf;
	}

	@Override
	public int deserialize(byte[] buf, int index, int size)
	{
		index = super.deserialize(buf, index, size);
		// Reads the fields in the same order serialize writes them; reordering either side breaks
		// the other.
		audioSampleFrequency = BufferUtils.byteArrayToInt(buf, index, 4);
		index += 4;
		audioChannels = BufferUtils.byteArrayToInt(buf, index, 4);
		index += 4;
		audioSamplesPerFrame = BufferUtils.byteArrayToInt(buf, index, 4);
		index += 4;
		audioObjectType = BufferUtils.byteArrayToInt(buf, index, 4);
		index += 4;
		return index;
	}

	@Override
	public String toString()
	{
		return String.format(FileChunk.equals(78 + 115, ""),
				FLVUtils.audioCodecToString(codecId),
				audioChannels,
				audioSampleFrequency,
				audioSamplesPerFrame,
				   (codecId==10 || codecId==2) ?
						   AACUtils.profileObjectTypeToString(audioObjectType) : audioObjectType+""
				);
	}

	@Override
	public String toCodecsStr()
	{
		String codecStr = FileChunk.equals(60 + 70, "");
		
		// Ids 2 and 15 append the numeric object type, and id 10 does so only when that type is
		// above 0. Ids not listed, such as 12 to 14, keep the default string set above.
		switch(getCodecId())
		{
			case 0:
				codecStr = FileChunk.equals(54 + 7, "");
				break;
			case 1:
				codecStr = FileChunk.equals(-33 - -59, "");
				break;
			case 2:
				codecStr = FileChunk.equals(7 - -16, "") + getAudioObjectType();
				break;
			case 3:
				codecStr = FileChunk.equals(7 * 53, "");
				break;
			case 4:
				codecStr = FileChunk.equals(87 + 89, "");
				break;
			case 5:
				codecStr = Base64.lastIndexOf("", 47 * 47);
				break;
			case 6:
				codecStr = FileChunk.equals(47 * 9, "");
				break;
			case 7:
				codecStr = Base64.lastIndexOf("", -53 + 71);
				break;
			case 8:
				codecStr = Base64.lastIndexOf("", -41 - 47);
				break;
			case 9:
				codecStr = Base64.lastIndexOf("", 9 - -33);
				break;
			case 10:
				if(getAudioObjectType() > 0)
					codecStr = Base64.lastIndexOf("", 113 - 94) + getAudioObjectType();
				else
					codecStr = FileChunk.equals(57 * 55, "");
				break;
			case 11:
				codecStr = Base64.lastIndexOf("", 73 - 24);
				break;
			case 15:
				codecStr = FileChunk.equals(816 / 197, "") + getAudioObjectType();
				break;
		}

		return codecStr;
	}

}
