/*
 * Data source settings; adds nothing to the base class, and init just calls the base version.
 */
package com.lanteza.wms.transcoder.model;

public class TranscoderStreamSourceData extends TranscoderStreamSourceBase
{
    @Override
    public void init(TranscoderStream transcoderStream)
    {
    	super.init(transcoderStream);
    }
}
