package com.lanteza.wms.httpstreamer.smoothstreaming.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The timed data of a data track; indexOffset numbers the first of them.
 */
public class SmoothStreamingDataTrackDatas
{
	public long indexOffset = 0;
	public List<SmoothStreamingDataTrackData> datas = new ArrayList<SmoothStreamingDataTrackData>();
}
