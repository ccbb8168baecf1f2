/*
 * Holds the values read from an AAC header. The fields are package-private so that AACUtils can
 * fill them directly, and setting rateIndex or channelIndex through AACUtils also sets sampleRate
 * or channels.
 */
package com.lanteza.wms.media.aac;

/**
 * The values of one AAC frame: read from an ADTS header or from an AudioSpecificConfig.
 */
public class AACFrame
{
	int profileObjectType = 0;
	int rateIndex = 0;
	int sampleRate = 0;
	int channelIndex = 0;
	int channels = 0;
	/**
	 * 1024 by default. An ADTS header sets it to the frame's raw block count times 1024, and a
	 * codec config sets 960 or 1024.
	 */
	int sampleCount = 1024;
	/**
	 * From an ADTS header, the frame length including the 7 byte header.
	 */
	int size = 0;
	boolean errorBitsAbsent = true;

	public int getProfileObjectType()
	{
		return profileObjectType;
	}

	public int getRateIndex()
	{
		return rateIndex;
	}

	public int getSampleRate()
	{
		return sampleRate;
	}

	public int getChannelIndex()
	{
		return channelIndex;
	}

	public int getChannels()
	{
		return channels;
	}

	public int getSampleCount()
	{
		return sampleCount;
	}

	public int getSize()
	{
		return size;
	}

	public void setSize(int size)
	{
		this.size = size;
	}

	public boolean isErrorBitsAbsent()
	{
		return errorBitsAbsent;
	}
}
