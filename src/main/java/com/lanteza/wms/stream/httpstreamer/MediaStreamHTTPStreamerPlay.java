/*
 * Play handler for HTTP streamer streams that keeps only the parent and stream map stored by
 * MediaStreamPlay.init. Every other operation is a no-op or a fixed result: play returns 0 or
 * false, length and size return 0, and the timecode and video filter getters return -1. Lifecycle,
 * seek, pause and naming calls leave no state behind, so calling them in any order is harmless.
 */
package com.lanteza.wms.stream.httpstreamer;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamPlay;

import java.io.OutputStream;

public class MediaStreamHTTPStreamerPlay extends MediaStreamPlay
{
	public MediaStreamHTTPStreamerPlay()
	{
		super();
	}
	
	public void init(IMediaStream parent, MediaStreamMap streams)
	{
		super.init(parent, streams);
	}

	/**
	 * All four timecode getters and getLastVideoFilter return -1 no matter what has been played.
	 */
	public long getLastTimecodeOffset()
	{
		return -1L;
	}
		
	public long getLastSentAudioTC()
	{
		return -1L;
	}

	public long getLastSentVideoTC()
	{
		return -1L;
	}
	
	public long getLastSentDataTC()
	{
		return -1L;
	}

	public int getLastVideoFilter()
	{
		return -1;
	}
	
	public void resetNoLookup()
	{
		
	}

	public void close()
	{
	}

	/**
	 * Returns 0 without writing to outStream or changing sizeCounts, so any byte totals the caller
	 * keeps in that array stay as they were.
	 */
	public int play(OutputStream outStream,AMFObj audioObj,AMFObj videoObj,AMFObj dataObj, long[] sizeCounts)
	{
		return 0;
	}

	public void reset(boolean releaseAtEndofStream)
	{
		
	}
	
	public void seek(int timetoSeek)
	{
		
	}

	public void pause(int paused,long clocktime)
	{
		
	}
	
	public void pauseRaw(int paused,long clocktime)
	{
		
	}

	public void shutdown()
	{
		
	}

	public void stopName(String streamName,String streamPrefix,String  streamExt,String qStr,double tStart, double tEnd, int timeInt)
	{
		
	}
	
	public void switchName(String streamName,String streamPrefix,String  streamExt,String qStr,double tStart, double tEnd, int timeInt)
	{
		
	}

	public void setName(String streamName,String streamPrefix,String  streamExt,String qStr,double tStart, double tEnd, int timeInt)
	{

	}
	
	protected boolean play(IMediaStream httpStream)
	{
		return false;
	}
	
	protected int play(IMediaStream httpStream, OutputStream outStream,AMFObj audioObj,AMFObj videoObj,AMFObj dataObj, long[] sizeCounts)
	{
		return 0;
	}

	public void interruptPlay()
	{
		
	}

	public void startPlay()
	{
		
	}
	
	public void switchPlay()
	{
		
	}

	public double length()
	{
		return 0;
	}

	public void updateLoggingValues()
	{
		
	}
	
	/**
	 * Passes through to the base method, which does nothing, so the buffer time is not kept
	 * anywhere.
	 */
	public void setBufferTime(int bufferMS)
	{
		super.setBufferTime(bufferMS);
	}

	public long size()
	{
		return 0;
	}
	
	public boolean play()
	{
		return false;
	}
}
