/*
 * Records the outcome of a reader's seek: it is built with the timecode searched for, then filled
 * by setResults with the landed position, timecode, type and flags, while the video position and
 * video timecode are set on their own. Positions stay null and timecodes zero until set.
 */
package com.lanteza.wms.stream;

/**
 * Where a media reader's seek landed: the stream position and timecode of the result, and the
 * position and timecode of the video key frame at or before it.
 */
public class PlaylistSeekResult
{
	private long searchTimecode = 0;
	private long resultTimecode = 0;
	private long resultVideoTimecode = 0;
	private IMediaReaderStreamPosition streamPos = null;
	private IMediaReaderStreamPosition videoStreamPos = null;
	private int resultType = 0;
	private int resultFlags = 0;

	public PlaylistSeekResult(long searchTimecode)
	{
		this.searchTimecode = searchTimecode;
	}

	/**
	 * Sets the four main results in one call; the video position and video timecode keep their
	 * values and need their own setters.
	 */
	public void setResults(IMediaReaderStreamPosition streamPos, long resultTimecode, int resultType, int resultFlags)
	{
		this.streamPos = streamPos;
		this.resultTimecode = resultTimecode;
		this.resultType = resultType;
		this.resultFlags = resultFlags;
	}

	public void setSearchTimecode(long searchTimecode)
	{
		this.searchTimecode = searchTimecode;
	}

	public long getResultTimecode()
	{
		return resultTimecode;
	}

	public void setResultTimecode(long resultTimecode)
	{
		this.resultTimecode = resultTimecode;
	}

	public long getResultVideoTimecode()
	{
		return resultVideoTimecode;
	}

	public void setResultVideoTimecode(long resultVideoTimecode)
	{
		this.resultVideoTimecode = resultVideoTimecode;
	}

	public IMediaReaderStreamPosition getStreamPos()
	{
		return streamPos;
	}

	public IMediaReaderStreamPosition getVideoStreamPos()
	{
		return videoStreamPos;
	}

	public void setVideoStreamPos(IMediaReaderStreamPosition videoStreamPos)
	{
		this.videoStreamPos = videoStreamPos;
	}
}
