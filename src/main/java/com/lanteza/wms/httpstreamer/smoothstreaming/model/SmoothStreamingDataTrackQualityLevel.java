/*
 * Describes one quality level of a data track by bitrate, codec private data and FourCC, all kept
 * as strings. getAttributes returns the live map, so entries a caller adds stay with the level.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.model;

import java.util.HashMap;
import java.util.Map;

/**
 * One quality level of a data track.
 */
public class SmoothStreamingDataTrackQualityLevel
{
	private String bitrate = null;
	private String codecPrivateData = null;
	private String fourCC = null;
	private Map<String, String> attributes = new HashMap<String, String>();

	public String getBitrate()
	{
		return bitrate;
	}

	public String getCodecPrivateData()
	{
		return codecPrivateData;
	}

	public String getFourCC()
	{
		return fourCC;
	}

	public Map<String, String> getAttributes()
	{
		return attributes;
	}
}
