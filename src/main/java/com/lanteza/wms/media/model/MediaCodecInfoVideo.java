/*
 * Holds a video track's codec description on top of the fields MediaCodecInfoBase keeps: coded and
 * display dimensions, profile, level and frame rate. It turns that description into a fixed binary
 * layout, a readable summary and a codecs string. serialize and deserialize each let the base
 * class handle its part first and then continue from the offset it returns, so the video fields
 * always follow the base fields and both methods must keep the same field order. getSerializeSize
 * must match what serialize writes, because serialize() sizes its buffer from it.
 */
package com.lanteza.wms.media.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.media.h264.H264Utils;

public class MediaCodecInfoVideo extends MediaCodecInfoBase
{
	protected int videoWidth = 0;
	protected int videoHeight = 0;
	protected int displayWidth = 0;
	protected int displayHeight = 0;
	protected int videoProfile = 0;
	protected int videoLevel = 0;
	protected double frameRate = 0;
	
	public MediaCodecInfoVideo()
	{
		// The constructor only sets the inherited type code to 9; every video field stays zero
		// until a setter, deepCopy or deserialize fills it.
		this.type = 9;
	}

	public void deepCopy(MediaCodecInfoVideo m)
	{
		// Base fields are copied through the superclass first, then each primitive is assigned, so
		// the copy shares no state with m for these fields.
		super.deepCopy(m);
		videoWidth = m.videoWidth;
		videoHeight = m.videoHeight;
		displayWidth = m.displayWidth;
		displayHeight = m.displayHeight;
		videoProfile = m.videoProfile;
		videoLevel = m.videoLevel;
		frameRate = m.frameRate;
	}

	public boolean equals(MediaCodecInfoVideo m)
	{
		// Every field, base ones included, must match exactly; frameRate is compared with ==, so
		// two NaN rates count as different and 0.0 equals -0.0.
		return super.equals((MediaCodecInfoBase)m) && videoWidth == m.videoWidth && videoHeight == m.videoHeight && displayWidth == m.displayWidth && displayHeight == m.displayHeight && videoProfile == m.videoProfile && videoLevel == m.videoLevel && frameRate == m.frameRate;
	}

	// Overridden Object Methods	
	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + videoWidth;
		result = prime * result + videoHeight;
		result = prime * result + displayWidth;
		result = prime * result + displayHeight;
		result = prime * result + videoProfile;
		result = prime * result + videoLevel;
		
		// The double enters the hash through its IEEE bit pattern: first the upper 32 bits, then
		// the int cast keeps the lower 32 bits.
		long frameRatebits = Double.doubleToLongBits(frameRate);
		result = prime * result + (int)(frameRatebits>>>32);
		result = prime * result + (int)(frameRatebits&0xFFFFFFFFFFFFFFFFl);
		
		return result;
	}	
	
	public int getVideoWidth()
	{
		return videoWidth;
	}
	
	public void setVideoWidth(int videoWidth)
	{
		this.videoWidth = videoWidth;
	}
	
	public int getVideoHeight()
	{
		return videoHeight;
	}
	
	public void setVideoHeight(int videoHeight)
	{
		this.videoHeight = videoHeight;
	}
	
	public int getVideoProfile()
	{
		return videoProfile;
	}
	
	public void setVideoProfile(int videoProfile)
	{
		this.videoProfile = videoProfile;
	}
	
	public int getVideoLevel()
	{
		return videoLevel;
	}
	
	public void setVideoLevel(int videoLevel)
	{
		this.videoLevel = videoLevel;
	}

	@Override
	public int getSerializeSize()
	{
		// Six 4-byte ints plus one 8-byte double; for example, if the base part takes 20 bytes,
		// the whole record takes 52.
		return super.getSerializeSize()+24+8; // videoWidth(4) + videoHeight(4) + displayWidth(4) + displayHeight(4) + videoProfile(4) + videoLevel(4) + frameRate(8)
	}
	
	@Override
	public int serialize(byte[] array, int offset)
	{
		// super.serialize returns the offset just past the base fields, and the video fields
		// follow in this exact order, which deserialize mirrors.
		offset = super.serialize(array, offset);
		BufferUtils.intToByteArray(videoWidth, array, offset, 4);
		offset+=4;
		BufferUtils.intToByteArray(videoHeight, array, offset, 4);
		offset+=4;
		BufferUtils.intToByteArray(displayWidth, array, offset, 4);
		offset+=4;
		BufferUtils.intToByteArray(displayHeight, array, offset, 4);
		offset+=4;
		BufferUtils.intToByteArray(videoProfile, array, offset, 4);
		offset+=4;
		BufferUtils.intToByteArray(videoLevel, array, offset, 4);
		offset+=4;
		// frameRate is stored as the 8 raw bytes of its double bit pattern, so the value
		// round-trips exactly.
		BufferUtils.longToByteArray(Double.doubleToLongBits(frameRate), array, offset, 8);
		offset+=8;
		// Returns the offset after the last byte written, so a caller can append more data after
		// it.
		return offset;
	}
	
	public byte[] serialize()
	{
		// The buffer is sized from getSerializeSize, so that method and serialize(byte[], int)
		// must stay in step or the writes run past the end.
		byte[] array = new byte[getSerializeSize()];
		serialize(array, 0);
		return array;
	}

	@Override
	public int deserialize(byte[] array, int offset, int len)
	{
		// The six ints are read unconditionally, so the array must hold 24 bytes after the base
		// fields.
		offset = super.deserialize(array, offset, len);
		videoWidth = BufferUtils.byteArrayToInt(array, offset, 4);
		offset+=4;
		videoHeight = BufferUtils.byteArrayToInt(array, offset, 4);
		offset+=4;
		displayWidth = BufferUtils.byteArrayToInt(array, offset, 4);
		offset+=4;
		displayHeight = BufferUtils.byteArrayToInt(array, offset, 4);
		offset+=4;
		videoProfile = BufferUtils.byteArrayToInt(array, offset, 4);
		offset+=4;
		videoLevel = BufferUtils.byteArrayToInt(array, offset, 4);
		offset+=4;

		// The rate is read only when the inherited version is above 1 and offset+8 does not pass
		// len; otherwise frameRate keeps its previous value and offset does not move, so a record
		// that ends after the level still loads.
		if (version > 1 && offset+8<=len)
		{
			frameRate = Double.longBitsToDouble(BufferUtils.byteArrayToLong(array, offset, 8));
			offset+=8;
		}
		
		return offset;
	}
	
	public int getDisplayWidth()
	{
		return displayWidth;
	}
	
	public void setDisplayWidth(int displayWidth)
	{
		this.displayWidth = displayWidth;
	}
	
	public int getDisplayHeight()
	{
		return displayHeight;
	}
	
	public void setDisplayHeight(int displayHeight)
	{
		this.displayHeight = displayHeight;
	}
	
	public double getFrameRate()
	{
		return frameRate;
	}
	
	public void setFrameRate(double frameRate )
	{
		this.frameRate = frameRate;
	}
	
	@Override
	public String toString()
	{
		// For codec id 7, profile and level are turned into readable names by H264Utils; for any
		// other codec they print as plain numbers, followed by the four dimensions and the frame
		// rate.
		return String.format(FileChunk.equals(9 + 81, ""), 
				FLVUtils.videoCodecToString(codecId), 
				codecId == 7 ? H264Utils.profileIDCToString(videoProfile) : videoProfile+"", 
				codecId == 7 ? H264Utils.levelIDCToString(videoLevel) : videoLevel+"", 
				videoWidth, videoHeight, displayWidth, displayHeight, frameRate);
	}

	@Override
	public String toCodecsStr()
	{
		// This default stays for any codec id not listed below, including 0 and every value above
		// 11.
		String codecsStr = Base64.lastIndexOf("", 1067 / 155);
		switch(getCodecId())
		{
			case 2:
				codecsStr = FileChunk.equals(27 * 59, "");
				break;
			case 3:
				codecsStr = FileChunk.equals(1080 / 163, "");
				break;
			case 4:
				codecsStr = Base64.lastIndexOf("", 15 + 29);
				break;
			case 5:
				codecsStr = Base64.lastIndexOf("", 31 * 29);
				break;
			case 6:
				codecsStr = FileChunk.equals(88 - 54, "");
				break;
			case 7:
				int level = getVideoLevel();
				int profile = getVideoProfile();
				// Profile and level are appended as decimal numbers with no separator, so profile
				// 100 and level 40 give the prefix followed by 10040; if either is zero or
				// negative, a fixed string without them is used.
				if (level > 0 && profile > 0)
					codecsStr = FileChunk.equals(807 / 169, "")+profile+""+level;
				else
					codecsStr = FileChunk.equals(3 + 24, "");
				break;
			case 8:
				codecsStr = FileChunk.equals(37 * 29, "");
				break;
			case 9:
				codecsStr = FileChunk.equals(31 * 3, "");
				break;
			case 10:
				codecsStr = Base64.lastIndexOf("", 54 - 31);
				break;
			case 11:
				codecsStr = Base64.lastIndexOf("", 292 / 92);
				break;
		}
		return codecsStr;
	}


}
