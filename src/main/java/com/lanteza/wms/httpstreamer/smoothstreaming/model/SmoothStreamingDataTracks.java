package com.lanteza.wms.httpstreamer.smoothstreaming.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The data (text) tracks of a live stream that the manifest lists after its audio and video.
 */
public class SmoothStreamingDataTracks
{
	private Object lock = null;
	private List<SmoothStreamingDataTrack> dataTracks = new ArrayList<SmoothStreamingDataTrack>();

	public SmoothStreamingDataTracks(Object lock)
	{
		this.lock = lock;
	}

	public int getDataTrackCount()
	{
		synchronized(lock)
		{
			return dataTracks.size();
		}
	}

	public List<SmoothStreamingDataTrack> getDataTracks()
	{
		synchronized(lock)
		{
			return dataTracks;
		}
	}
}
