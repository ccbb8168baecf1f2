/*
 * Holds a playlist request's time range and the time scale its values are in, which defaults to
 * DVR time. A request with no positive end is treated as live, so a new request starts live at
 * time 0.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class DvrPlaylistRequest 
{
	private IDvrConstants.DvrTimeScale timeScale = IDvrConstants.DvrTimeScale.DVR_TIME;
	
	private long playlistStart = 0;	// the start of the requested range
	private long playlistEnd = 0;	// the end of the requested range; 0 means none
	
	public DvrPlaylistRequest()
	{
		
	}
	
	public DvrPlaylistRequest(IDvrConstants.DvrTimeScale timeScale)
	{
		this.timeScale = timeScale;
	}
	
	public void setPlaylistStart(long startTime)
	{
		this.playlistStart = startTime;
	}
	
	public long getPlaylistStart()
	{
		return playlistStart;
	}
	
	public void setPlaylistEnd(long endTime)
	{
		this.playlistEnd = endTime;
	}
	
	public long getPlaylistEnd()
	{
		return playlistEnd;
	}
	
	public void setTimeScale(IDvrConstants.DvrTimeScale timeScale)
	{
		this.timeScale = timeScale;
	}
	
	public IDvrConstants.DvrTimeScale getTimeScale()
	{
		return this.timeScale;
	}
	
	/**
	 * Live means no positive end. An end of 0 or a negative end both count as live, and
	 * hasSpecifiedEnd picks the open or bounded recorded query in the adapter.
	 */
	public final boolean isLiveRequest()
	{
		return !hasSpecifiedEnd();
	}
	
	public boolean hasSpecifiedEnd()
	{
		return playlistEnd > 0;
	}
	
	
	@Override
	public String toString()
	{
		return String.format(Base64.lastIndexOf("", 75 + 99), 
				isLiveRequest() ? Base64.lastIndexOf("", 73 + 8) : FileChunk.equals(56 - 28, ""),
				timeScale, playlistStart, hasSpecifiedEnd() ? "" + playlistEnd : Base64.lastIndexOf("", 9 * 23));
	}
		
}
