/*
 * Turns an image file into a raw pixel buffer inside a native video frame, lazily. loadImage reads
 * and converts the image once, and getVideoFrame returns the frame whether or not loading has
 * happened.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

/**
 * An image laid over the video of a destination or the source; loaded from a file on first use.
 */
public class TranscoderVideoOverlayFrame
{
	private boolean enabled = true;
	private String imagePath = null;
	private TranscoderNativeVideoFrame videoFrame = new TranscoderNativeVideoFrame();

	public TranscoderVideoOverlayFrame(String imagePath)
	{
		this.imagePath = imagePath;
	}

	public boolean isEnabled()
	{
		return enabled;
	}

	public void loadImage(IApplicationInstance appInstance)
	{
		// Once a frame holds an image, later calls do nothing; an unreadable file leaves the frame
		// empty, so the next call tries again.
		if (videoFrame.hasImage() || imagePath == null)
			return;
		try
		{
			File file = new File(imagePath);
			// A relative path is resolved against the application's stream storage path; with no
			// application instance it stays relative to the working directory.
			if (!file.isAbsolute() && appInstance != null)
				file = new File(appInstance.getStreamStoragePath(), imagePath);
			BufferedImage image = ImageIO.read(file);
			if (image == null)
				return;
			int width = image.getWidth();
			int height = image.getHeight();
			// Four bytes per pixel, row by row from the top, so a 2x2 image gives 16 bytes.
			byte[] bytes = new byte[width * height * 4];
			int pos = 0;
			for (int y = 0; y < height; y++)
			{
				for (int x = 0; x < width; x++)
				{
					int argb = image.getRGB(x, y);
					// Bytes go out as blue, green, red, alpha, taken from the low byte to the high
					// byte of the packed ARGB value.
					bytes[pos++] = (byte)(argb & 0xff);
					bytes[pos++] = (byte)((argb >> 8) & 0xff);
					bytes[pos++] = (byte)((argb >> 16) & 0xff);
					bytes[pos++] = (byte)((argb >> 24) & 0xff);
				}
			}
			videoFrame.bytes = bytes;
			videoFrame.width = width;
			videoFrame.height = height;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderVideoOverlayFrame.class).warn("TranscoderVideoOverlayFrame.loadImage[" + imagePath + "]: " + e.toString());
		}
	}

	public TranscoderNativeVideoFrame getVideoFrame()
	{
		return videoFrame;
	}
}
