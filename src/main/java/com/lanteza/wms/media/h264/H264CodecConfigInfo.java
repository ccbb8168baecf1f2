package com.lanteza.wms.media.h264;

import com.lanteza.wms.media.model.ICodecConfigInfoVideo;

/**
 * The values of an H.264 sequence parameter set.
 */
public class H264CodecConfigInfo implements ICodecConfigInfoVideo
{
	public int profileIDC = 0;
	public int levelIDC = 0;
	public int width = 0;
	public int height = 0;
	public int displayWidth = 0;
	public int displayHeight = 0;
	public double frameRate = 0;

	public int getFrameWidth()
	{
		return width;
	}

	public int getFrameHeight()
	{
		return height;
	}

	public int getDisplayWidth()
	{
		return displayWidth;
	}

	public int getDisplayHeight()
	{
		return displayHeight;
	}

	public double getFrameRate()
	{
		return frameRate;
	}
}
