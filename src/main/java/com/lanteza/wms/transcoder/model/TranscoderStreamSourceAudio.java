/*
 * Audio source settings; init only defers to the base class, whose init does nothing.
 */
package com.lanteza.wms.transcoder.model;

public class TranscoderStreamSourceAudio extends TranscoderStreamSourceBase
{
    @Override
    public void init(TranscoderStream transcoderStream)
    {
    	super.init(transcoderStream);
    }
}
