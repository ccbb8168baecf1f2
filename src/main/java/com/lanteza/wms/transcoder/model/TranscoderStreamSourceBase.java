/*
 * Base for the source track settings: holds a logStop flag and has an empty init that subclasses
 * override.
 */
package com.lanteza.wms.transcoder.model;

public class TranscoderStreamSourceBase
{
    private boolean logStop=false;

    public void init(TranscoderStream transcoderStream)
    {
    }
	
	public boolean isLogStop()
	{
		return logStop;
	}

	public void setLogStop(boolean logStop)
	{
		this.logStop = logStop;
	}
}
