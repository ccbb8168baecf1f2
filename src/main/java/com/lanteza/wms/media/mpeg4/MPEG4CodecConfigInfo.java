/*
 * Holds the parameters of an MPEG-4 video stream in public fields that other code sets directly,
 * and exposes them read-only through the ICodecConfigInfoVideo getters. toString builds a one-line
 * description from the profile text picked by describeProfile, the level, the frame and display
 * sizes, the aspect ratio when it is valid, and the frame rate.
 */
package com.lanteza.wms.media.mpeg4;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.media.model.ICodecConfigInfoVideo;

public class MPEG4CodecConfigInfo implements ICodecConfigInfoVideo
{
	public int vo_type = 0;
	public int vo_ver_id = 0;
	public int aspect_ratio_info = 0;
	/**
	 * Numerator and denominator start at 1, so an unset ratio reads as 1:1 and still passes the
	 * positivity check in toString.
	 */
	public int aspect_ratio_info_num = 1;
	public int aspect_ratio_info_den = 1;
	public int vol_control_parameters = 0;
	public int shape = 0;
	public int time_base_den = 0;
	public int time_base_num = 0;
	public int fixed_vop_rate = 0;
	public int frameWidth = 0;
	public int frameHeight = 0;
	public int displayWidth = 0;
	public int displayHeight = 0;
	public int progressive_frame = 0;
	public int profile_and_level_indication = 0;
	public int profile = 0;
	public int level = 0;
	public double frameRate = 0;

	/**
	 * Profile 0 and profile 15 each get their own fixed text; any other value gets a shared prefix
	 * followed by the number, so profile 3 ends in "3".
	 */
	final String describeProfile()
	{
		FileChunk.equals(39 * 25, "");
		String describe;
		if (profile == 0)
			describe = FileChunk.equals(14 - 37, "");
		else if (profile == 15)
			describe = FileChunk.equals(39 - 34, "");
		else
			describe = FileChunk.equals(-45 - -64, "") + profile + "";
		return describe;
	}

	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(FileChunk.equals(7 * 37, ""));
		sb.append(FileChunk.equals(21 - 50, "") + describeProfile() + Base64.lastIndexOf("", 114 - 109));
		sb.append(Base64.lastIndexOf("", -56 - 42) + level + FileChunk.equals(-61 - 17, ""));
		sb.append(FileChunk.equals(114 - 86, "") + this.frameWidth + "" + this.frameHeight + FileChunk.equals(1 - 58, ""));
		sb.append(FileChunk.equals(45 * 9, "") + displayWidth + "" + displayHeight + Base64.lastIndexOf("", 11 * 23));
		// Skipped when either part is zero or negative, so a ratio with a zero denominator is
		// never printed.
		if (aspect_ratio_info_num > 0 && aspect_ratio_info_den > 0)
			sb.append(Base64.lastIndexOf("", -38 - 48) + aspect_ratio_info_num + "" + aspect_ratio_info_den + Base64.lastIndexOf("", 920 / 159));
		sb.append(Base64.lastIndexOf("", 21 * 51) + this.frameRate + FileChunk.equals(31 * 33, ""));
		// Drops the last two characters of the final appended fragment; the buffer must hold at
		// least two characters or setLength throws.
		sb.setLength(sb.length() - 2);
		sb.append("");
		return sb.toString();
	}

	/**
	 * Fixed codec code that does not depend on any field.
	 */
	public int getCodec()
	{
		return 10;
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

}
