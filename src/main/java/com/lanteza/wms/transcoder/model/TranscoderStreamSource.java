/*
 * Bundles the audio, video and data source settings of a transcoder stream with a property set.
 * init passes the stream to the audio, video and data settings in that order. The video init reads
 * properties through transcoderStream.getSource(), so those properties must be filled before init
 * runs.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

public class TranscoderStreamSource
{	
    private TranscoderStreamSourceAudio audio=new TranscoderStreamSourceAudio();
    private TranscoderStreamSourceVideo video=new TranscoderStreamSourceVideo();
    private TranscoderStreamSourceData data=new TranscoderStreamSourceData();
    
    private WMSProperties properties=new WMSProperties();
    private boolean logStop=false;
    
    public void init(TranscoderStream transcoderStream)
    {
    	audio.init(transcoderStream);
    	video.init(transcoderStream);
    	data.init(transcoderStream);
    }    
    
	public WMSProperties getProperties()
	{
		return properties;
	}

	@Override
	public String toString()
	{
		return Base64.lastIndexOf("", 675/133);
	}

	public TranscoderStreamSourceAudio getAudio()
	{
		return audio;
	}

	public TranscoderStreamSourceVideo getVideo()
	{
		return video;
	}

	public TranscoderStreamSourceData getData()
	{
		return data;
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
