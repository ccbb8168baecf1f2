/*
 * Holds the output settings of one named audio encode: channel count, sample rate, codec info,
 * codec private data and a setup flag. Each accessor except getName and the lock methods
 * synchronizes on a lock object. That object starts as the instance's own and can be swapped with
 * setLock, for example to share a parent session's monitor.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;

public class TranscoderSessionAudioEncode
{
	private String name = null;
	private byte[] audioPrivateData = null;
    private int encoderChannels = 0;
    private int encoderSampleRate = 0;
    
    private Object lock = new Object();
    private MediaCodecInfoAudio codecInfo = null;

    /**
     * False until setSetup(true) is called.
     */
    private boolean setup = false;

	public TranscoderSessionAudioEncode(String name)
	{
		this.name = name;
	}

	/**
	 * The swap itself is unsynchronized, so a thread already inside an accessor keeps holding the
	 * old monitor until it leaves.
	 */
	public void setLock(Object lock)
	{
        this.lock = lock;
	}

	public Object getLock()
	{
		return lock;
	}
	
	public String getName()
	{
		return name;
	}

	public void setEncoderAudioInfo(int encoderChannels, int encoderSampleRate)
	{
        synchronized (lock)
        {
        	this.encoderChannels = encoderChannels;
        	this.encoderSampleRate = encoderSampleRate;
        }
	}

	/**
	 * Returns the stored array reference itself, so a caller's changes to it are visible here.
	 */
	public byte[] getAudioPrivateData()
	{
        synchronized (lock)
        {
        	return audioPrivateData;
        }
	}

	public void setAudioPrivateData(byte[] audioPrivateData)
	{
        synchronized (lock)
        {
        	this.audioPrivateData = audioPrivateData;
        }
	}

	public int getEncoderChannels()
	{
        synchronized (lock)
        {
        	return encoderChannels;
        }
	}

	public void setEncoderChannels(int encoderChannels)
	{
        synchronized (lock)
        {
        	this.encoderChannels = encoderChannels;
        }
	}

	public int getEncoderSampleRate()
	{
        synchronized (lock)
        {
        	return encoderSampleRate;
        }
	}

	public void setEncoderSampleRate(int encoderSampleRate)
	{
        synchronized (lock)
        {
        	this.encoderSampleRate = encoderSampleRate;
        }
	}

	public MediaCodecInfoAudio getCodecInfo()
	{
        synchronized (lock)
        {
            return this.codecInfo;
        }
	}
	
	public void setCodecInfo(MediaCodecInfoAudio codecInfo)
	{
        synchronized (lock)
        {
        	this.codecInfo = codecInfo;
        }
	}

	public boolean isSetup()
	{
        synchronized (lock)
        {
            return setup;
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
