/*
 * Abstract base for stream play handlers: init stores the owning stream and the stream map in
 * protected fields that subclasses read directly, and getParent returns the owner. Playback,
 * naming, seeking, closing and sizing are left for subclasses, while setBufferTime,
 * updateLoggingValues and initLiveStreamRepeating default to doing nothing. Both fields start
 * null, so init must run before any subclass code that uses parent or streams.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFObj;

import java.io.OutputStream;

abstract public class MediaStreamPlay implements IMediaStreamPlay
{

	/**
	 * Protected so subclasses can reach the owner and the shared stream map without the getter;
	 * only init assigns them here.
	 */
	protected IMediaStream parent = null;
	protected MediaStreamMap streams = null;
	
	public void init(IMediaStream parent, MediaStreamMap streams)
	{
		this.parent = parent;
		this.streams = streams;
	}

	public IMediaStream getParent()
	{
		return parent;
	}
	
	abstract public void shutdown();
	abstract public void reset(boolean isReset);
	abstract public void resetNoLookup();
	abstract public int play(OutputStream outStream, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] sizeCounts);
	abstract public boolean play();
	abstract public void seek(int timetoSeek);
	abstract public void pause(int mS,long clocktime);
	abstract public void pauseRaw(int mS,long clocktime);
	public void setBufferTime(int mS){}
	public void updateLoggingValues(){}
	abstract public void setName(String streamName, String streamPrefix, String  streamExt, String qStr, double tStart, double tEnd, int switchMode);
	abstract public void switchName(String streamName, String streamPrefix, String  streamExt, String qStr, double tStart, double tEnd, int switchMode);
	abstract public void stopName(String streamName, String streamPrefix, String  streamExt, String qStr, double tStart, double tEnd, int switchMode);
	abstract public void close();
	abstract public void interruptPlay();
	abstract public void startPlay();
	abstract public void switchPlay();
	abstract public double length();
	abstract public long size();
	
	/*
	* set up repeating of a live stream from another live packetizer; does nothing by default
	*/
	public void initLiveStreamRepeating(String streamName, String repeaterPacketizer) {}
}
