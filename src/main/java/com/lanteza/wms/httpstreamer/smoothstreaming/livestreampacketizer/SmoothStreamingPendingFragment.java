package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.wms.drm.playready.PlayReadySampleData;

import java.util.ArrayList;
import java.util.List;

/**
 * A fragment still being filled: its samples, start time and duration (100 ns units), byte size and,
 * once its header is written, the media info it carries.
 */
public class SmoothStreamingPendingFragment
{
	public long fragmentId = 0;
	public long startTime = -1;
	public long duration = 0;
	public int size = 0;
	public List<SmoothStreamingMediaPacket> frames = new ArrayList<SmoothStreamingMediaPacket>();
	public SmoothStreamingMediaInfoAudio mediaInfoAudio = null;
	public SmoothStreamingMediaInfoVideo mediaInfoVideo = null;
	public PlayReadySampleData playReadySampleData = null;
}
