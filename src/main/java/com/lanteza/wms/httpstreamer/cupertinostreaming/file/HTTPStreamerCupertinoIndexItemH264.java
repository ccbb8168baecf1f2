/*
 * An index item that adds two video sample positions, start and last, to the base item as plain
 * settable longs that default to zero.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

public class HTTPStreamerCupertinoIndexItemH264 extends HTTPStreamerCupertinoIndexItemBase
{
	private long startVideoSample = 0;
	private long lastVideoSample = 0;

	public long getStartVideoSample()
	{
		return startVideoSample;
	}

	public void setStartVideoSample(long startVideoSample)
	{
		this.startVideoSample = startVideoSample;
	}
	
	public long getLastVideoSample()
	{
		return lastVideoSample;
	}

	public void setLastVideoSample(long lastVideoSample)
	{
		this.lastVideoSample = lastVideoSample;
	}
	

}
