/*
 * Holds one data track's stream index settings, extra attributes, quality levels and timed data
 * for the manifest. A timeScale of -1 means none is set. manifestOutput is true by default. The
 * getters return the live map, list and datas object, not copies, so a caller's changes alter the
 * track itself.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One data track: its stream index attributes, quality levels and timed data.
 */
public class SmoothStreamingDataTrack
{
	private String type = null;
	private String name = null;
	private String subType = null;
	private long timeScale = -1;
	private String parentStreamIndex = null;
	private boolean manifestOutput = true;
	private Map<String, String> attributes = new HashMap<String, String>();
	private List<SmoothStreamingDataTrackQualityLevel> qualityLevels = new ArrayList<SmoothStreamingDataTrackQualityLevel>();
	private SmoothStreamingDataTrackDatas datas = new SmoothStreamingDataTrackDatas();

	public String getType()
	{
		return type;
	}

	public String getName()
	{
		return name;
	}

	public String getSubType()
	{
		return subType;
	}

	public long getTimeScale()
	{
		return timeScale;
	}

	public String getParentStreamIndex()
	{
		return parentStreamIndex;
	}

	public boolean isManifestOutput()
	{
		return manifestOutput;
	}

	public Map<String, String> getAttributes()
	{
		return attributes;
	}

	public List<SmoothStreamingDataTrackQualityLevel> getQualityLevels()
	{
		return qualityLevels;
	}

	public SmoothStreamingDataTrackDatas getDatas()
	{
		return datas;
	}
}
