/*
 * Holds the settings of one video encode of a transcoder session: codec info, frame size and rate,
 * frame-skip counters and flags. Each accessor reads or writes its field while synchronized on the
 * object held in lock, and setLock lets that monitor be one shared with another object.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.media.model.MediaCodecInfoVideo;

public class TranscoderSessionVideoEncode
{
	private String name = null;
	private Object lock = new Object();
	private MediaCodecInfoVideo codecInfo = null;
	private int encoderWidth = 0;
	private int encoderHeight = 0;
	private double encoderFrameRate = 0;
	private int skipFrameCount = 0;
	private int framesSkipped = 0;
	private boolean keyFramesOnly = false;
	private boolean setup = false;

	public TranscoderSessionVideoEncode(String name)
	{
		this.name = name;
	}

	/**
	 * Every accessor synchronizes on whatever object is here when it is called, so swap the lock
	 * before other threads start using this object.
	 */
	public void setLock(Object lock)
	{
		this.lock = lock;
	}

	public Object getLock()
	{
		return lock;
	}

	public MediaCodecInfoVideo getCodecInfo()
	{
		synchronized (lock)
		{
			return codecInfo;
		}
	}

	public void setCodecInfo(MediaCodecInfoVideo codecInfo)
	{
		synchronized (lock)
		{
			this.codecInfo = codecInfo;
		}
	}

	public void setEncoderWidth(int encoderWidth)
	{
		synchronized (lock)
		{
			this.encoderWidth = encoderWidth;
		}
	}

	public void setEncoderHeight(int encoderHeight)
	{
		synchronized (lock)
		{
			this.encoderHeight = encoderHeight;
		}
	}

	public void setEncoderFrameRate(double encoderFrameRate)
	{
		synchronized (lock)
		{
			this.encoderFrameRate = encoderFrameRate;
		}
	}

	/**
	 * @return the delta frames skipped between encoded ones, which the behind filter sets
	 */
	public int getSkipFrameCount()
	{
		synchronized (lock)
		{
			return skipFrameCount;
		}
	}

	public void setSkipFrameCount(int skipFrameCount)
	{
		synchronized (lock)
		{
			this.skipFrameCount = skipFrameCount;
		}
	}

	public int getFramesSkipped()
	{
		synchronized (lock)
		{
			return framesSkipped;
		}
	}

	/**
	 * Stored as given; nothing here compares it with skipFrameCount or resets it.
	 */
	public void setFramesSkipped(int framesSkipped)
	{
		synchronized (lock)
		{
			this.framesSkipped = framesSkipped;
		}
	}

	public boolean isKeyFramesOnly()
	{
		synchronized (lock)
		{
			return keyFramesOnly;
		}
	}

	public void setSetup(boolean setup)
	{
		synchronized (lock)
		{
			this.setup = setup;
		}
	}
}
