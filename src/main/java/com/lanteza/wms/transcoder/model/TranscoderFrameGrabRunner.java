/*
 * The request and the frame are fixed by the constructor. Run then delivers that frame to the
 * request's callback once.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * Hands a grabbed frame to the callback that asked for it, off the encoder's thread.
 */
public class TranscoderFrameGrabRunner implements Runnable
{
	private TranscoderFrameGrabHolder frameGrabHolder = null;
	private TranscoderNativeVideoFrame videoFrame = null;

	public TranscoderFrameGrabRunner(TranscoderFrameGrabHolder frameGrabHolder, TranscoderNativeVideoFrame videoFrame)
	{
		this.frameGrabHolder = frameGrabHolder;
		this.videoFrame = videoFrame;
	}

	public void run()
	{
		try
		{
			// A request without a callback is skipped silently.
			if (frameGrabHolder.grabResult != null)
				frameGrabHolder.grabResult.onGrabFrame(videoFrame);
		}
		catch (Exception e)
		{
			// Catching here keeps an exception thrown by the callback from escaping into the
			// thread that runs this; the exception is only logged.
			WMSLoggerFactory.getLogger(TranscoderFrameGrabRunner.class).error("TranscoderFrameGrabRunner.run: " + e.toString());
		}
	}
}
