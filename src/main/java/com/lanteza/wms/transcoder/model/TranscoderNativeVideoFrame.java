package com.lanteza.wms.transcoder.model;

/**
 * A raw video frame passed to and from the native library (overlays, frame grabs).
 */
public class TranscoderNativeVideoFrame
{
	public int width = 0;
	public int height = 0;
	public int fourcc = TranscoderStream.FOURCC_BGRA;
	public byte[] bytes = null;

	public void setWidth(int width)
	{
		this.width = width;
	}

	public void setHeight(int height)
	{
		this.height = height;
	}

	/**
	 * @return true when the frame holds pixels for its size
	 */
	public boolean hasImage()
	{
		return bytes != null && width > 0 && height > 0 && bytes.length >= width * height * 4;
	}
}
