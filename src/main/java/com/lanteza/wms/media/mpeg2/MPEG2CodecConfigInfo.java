/*
 * Holds the video parameters decoded from an MPEG-2 sequence header and the extension after it, as
 * public fields that MPEG2Utils.decodeConfigBytes writes directly after construction. The getters
 * expose these values through the video codec-info interface, and toString joins them into one
 * line of text.
 */
package com.lanteza.wms.media.mpeg2;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.media.model.ICodecConfigInfoVideo;

public class MPEG2CodecConfigInfo implements ICodecConfigInfoVideo
{
	/**
	 * Holds the 4-bit aspect code from the header. aspect_num and aspect_den are set from it only
	 * when it indexes the aspect table, and stay 0 otherwise.
	 */
	public int aspect_ratio_info = 0;
	public int aspect_num = 0;
	public int aspect_den = 0;
	/**
	 * Holds one bit read from the sequence extension, and stays 0 when no extension follows the
	 * header.
	 */
	public int escx = 0;
	public int frame_rate_index = 0;
	/**
	 * Holds the frames per second, which stays 0.0 when the rate code is outside the frame-rate
	 * table or its denominator is not positive.
	 */
	public double frameRate = 0.0;	
	public int frameWidth = 0;
	public int frameHeight = 0;
	/**
	 * Display width equals frameWidth unless both aspect terms are positive, in which case it is
	 * derived from the height.
	 */
	public int displayWidth = 0;
	public int displayHeight = 0;
	public int profile = 0;
	public int level = 0;
	public boolean progressive = false;

	public MPEG2CodecConfigInfo()
	{
		
	}

	public String toString()
	{
		StringBuffer outputBuffer = new StringBuffer();
		
		outputBuffer.append(FileChunk.equals(1608/243, ""));
		outputBuffer.append(FileChunk.equals(912/150, "")+profile+Base64.lastIndexOf("", 41-30));
		outputBuffer.append(FileChunk.equals(71-12, "")+level+Base64.lastIndexOf("", 49*55));
		outputBuffer.append(FileChunk.equals(33*37, "")+progressive+Base64.lastIndexOf("", 29*11));
		outputBuffer.append(FileChunk.equals(37*35, "")+frameWidth+""+frameHeight+FileChunk.equals(49*9, ""));
		outputBuffer.append(Base64.lastIndexOf("", 991/146)+displayWidth+""+displayHeight+Base64.lastIndexOf("", 1305/204));
		outputBuffer.append(Base64.lastIndexOf("", 1060/202)+aspect_num+""+aspect_den+FileChunk.equals(14-29, ""));
		outputBuffer.append(Base64.lastIndexOf("", 113+9)+frameRate+Base64.lastIndexOf("", 13*37));
		// Drops the last two characters of the text built above. setLength throws if the buffer
		// holds fewer than two.
		outputBuffer.setLength(outputBuffer.length() - 2);
		outputBuffer.append("");

		return outputBuffer.toString();		
	}

	public int getFrameWidth()
	{
		return frameWidth;
	}

	public int getFrameHeight()
	{
		return frameHeight;
	}

	public int getDisplayWidth()
	{
		return displayWidth;
	}

	public int getDisplayHeight()
	{
		return displayHeight;
	}

	public int getProfile()
	{
		return profile;
	}

	public int getLevel()
	{
		return level;
	}

	public double getFrameRate()
	{
		return frameRate;
	}

	public int getCodec()
	{
		// MPEG-2 video codec id
		return 11;
	}	
}
