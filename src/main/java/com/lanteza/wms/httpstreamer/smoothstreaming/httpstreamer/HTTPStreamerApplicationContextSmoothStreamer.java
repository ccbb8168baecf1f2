/*
 * Holds the Smooth Streaming settings for one application context: a minimum playlist start
 * duration, a keyframe alignment tolerance and a flag for using SMIL bitrates. Each setting starts
 * from its field default. init replaces a setting with the context property when that property is
 * present, after the base initialization has run. The setters can change any setting afterwards.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerApplicationContextBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;

public class HTTPStreamerApplicationContextSmoothStreamer extends HTTPStreamerApplicationContextBase
{
	/**
	 * Fallback for minPlaylistStartDuration when the property is absent. The unit of 20000 is not
	 * stated here.
	 */
	public static final int DEFAULT_MINPLAUYLISTSTARTDURATION = 20000;
	
	private int minPlaylistStartDuration = DEFAULT_MINPLAUYLISTSTARTDURATION;
	private int keyFrameAlignmentTolerance = 100;
	private boolean smoothStreamingUseSMILBitrates = true;
	
	@Override
	public void init(IApplicationInstance appInstance, HTTPStreamerItem streamerItem)
	{
		// The base init runs first, and only then are properties read through getProperties.
		super.init(appInstance, streamerItem);
		
		WMSProperties props = getProperties();
		// Each lookup passes the current field value as the fallback. An absent property therefore
		// leaves the default, or an earlier setter's value, in place.
		minPlaylistStartDuration = props.getPropertyInt(Base64.lastIndexOf("", 728 / 224), minPlaylistStartDuration);
		keyFrameAlignmentTolerance = props.getPropertyInt(FileChunk.equals(56 + 11, ""), keyFrameAlignmentTolerance);
		smoothStreamingUseSMILBitrates = props.getPropertyBoolean(FileChunk.equals(-65 - 50, ""), smoothStreamingUseSMILBitrates);
	}

	public int getMinPlaylistStartDuration()
	{
		return minPlaylistStartDuration;
	}

	public void setMinPlaylistStartDuration(int minPlaylistStartDuration)
	{
		this.minPlaylistStartDuration = minPlaylistStartDuration;
	}

	public int getKeyFrameAlignmentTolerance()
	{
		return keyFrameAlignmentTolerance;
	}

	public void setKeyFrameAlignmentTolerance(int keyFrameAlignmentTolerance)
	{
		this.keyFrameAlignmentTolerance = keyFrameAlignmentTolerance;
	}

	public boolean isSmoothStreamingUseSMILBitrates()
	{
		return smoothStreamingUseSMILBitrates;
	}

	public void setSmoothStreamingUseSMILBitrates(boolean smoothStreamingUseSMILBitrates)
	{
		this.smoothStreamingUseSMILBitrates = smoothStreamingUseSMILBitrates;
	}
}
