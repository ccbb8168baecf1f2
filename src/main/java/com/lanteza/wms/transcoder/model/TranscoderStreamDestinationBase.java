/*
 * Keeps per-output settings as plain unsynchronized fields that are filled while a template loads.
 * A stop-logging flag is guarded by its own logLock, so concurrent callers of getAndSetLogStop see
 * one consistent value.
 */
package com.lanteza.wms.transcoder.model;

/**
 * What an audio, video or data output of a destination shares: its codec (or pass-through/disable), implementation and bitrate.
 */
public class TranscoderStreamDestinationBase
{
	protected TranscoderStreamDestination destination = null;
	protected int codec = TranscoderStream.TRANSCODING_PASSTHROUGH;
	protected int implementation = TranscoderStream.ENCODING_IMPLEMENTATION_DEFAULT;
	protected int bitrate = 0;
	/**
	 * -1 is the default, and it stays when a template has no GPUID because loadTemplate passes the
	 * current value as the fallback.
	 */
	protected int gpuId = -1;
	protected boolean logStop = false;
	protected Object logLock = new Object();

	/**
	 * Only links back to the owning destination; loadTemplate calls it after the codec and the
	 * other fields are set.
	 */
	public void init(TranscoderStreamDestination destination)
	{
		this.destination = destination;
	}

	public TranscoderStreamDestination getDestination()
	{
		return destination;
	}

	public int getCodec()
	{
		return codec;
	}

	public void setCodec(int codec)
	{
		this.codec = codec;
	}

	public int getImplementation()
	{
		return implementation;
	}

	public void setImplementation(int implementation)
	{
		this.implementation = implementation;
	}

	public int getBitrate()
	{
		return bitrate;
	}

	public void setBitrate(int bitrate)
	{
		this.bitrate = bitrate;
	}

	public int getGPUID()
	{
		return gpuId;
	}

	public void setGPUID(int gpuId)
	{
		this.gpuId = gpuId;
	}

	public boolean isPassThrough()
	{
		return codec == TranscoderStream.TRANSCODING_PASSTHROUGH;
	}

	public boolean isDisable()
	{
		return codec == TranscoderStream.TRANSCODING_DISABLE;
	}

	public boolean isLogStop()
	{
		synchronized (logLock)
		{
			return logStop;
		}
	}

	/**
	 * @return whether the start was logged already; from now on it is
	 */
	public boolean getAndSetLogStop()
	{
		synchronized (logLock)
		{
			// The first call returns false and every later call returns true, so exactly one
			// caller across threads gets false.
			boolean ret = logStop;
			logStop = true;
			return ret;
		}
	}
}
