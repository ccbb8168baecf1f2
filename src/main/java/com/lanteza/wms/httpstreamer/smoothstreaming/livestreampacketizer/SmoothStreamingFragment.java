/*
 * Pairs one written fragment's bytes with its start, stop and duration and the audio or video
 * media info it was written with. SmoothStreamingFragments keys these objects by start timecode,
 * takes the moof header from the first element of the list, and reports media info from the newest
 * fragment.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.wms.rtp.depacketizer.RTPPacketFragmentList;

/**
 * A written fragment: its bytes as a fragment list, its time span (100 ns units) and the media info it carries.
 */
public class SmoothStreamingFragment
{
	private long startTimecode = 0;
	private long stopTimecode = 0;
	private long duration = 0;
	private SmoothStreamingMediaInfoAudio mediaInfoAudio = null;
	private SmoothStreamingMediaInfoVideo mediaInfoVideo = null;
	/**
	 * The list is created empty and has no setter, so callers fill the list they get back. Its
	 * first element is read as the header, trimmed by 8 bytes when only info is wanted.
	 */
	private RTPPacketFragmentList fragmentList = new RTPPacketFragmentList();

	public long getStartTimecode()
	{
		return this.startTimecode;
	}

	public void setStartTimecode(long startTimecode)
	{
		this.startTimecode = startTimecode;
	}

	public long getStopTimecode()
	{
		return this.stopTimecode;
	}

	public void setStopTimecode(long stopTimecode)
	{
		this.stopTimecode = stopTimecode;
	}

	public long getDuration()
	{
		return this.duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	public SmoothStreamingMediaInfoAudio getMediaInfoAudio()
	{
		return this.mediaInfoAudio;
	}

	public void setMediaInfoAudio(SmoothStreamingMediaInfoAudio mediaInfoAudio)
	{
		this.mediaInfoAudio = mediaInfoAudio;
	}

	public SmoothStreamingMediaInfoVideo getMediaInfoVideo()
	{
		return this.mediaInfoVideo;
	}

	public void setMediaInfoVideo(SmoothStreamingMediaInfoVideo mediaInfoVideo)
	{
		this.mediaInfoVideo = mediaInfoVideo;
	}

	public RTPPacketFragmentList getFragmentList()
	{
		return this.fragmentList;
	}
}
