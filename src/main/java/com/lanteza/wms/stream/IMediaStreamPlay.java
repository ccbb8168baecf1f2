/*
 * Contract for the player attached to a stream. MediaStreamFactory builds one from the stream
 * type's play class, calls init with the parent stream and the stream map, and then attaches it
 * with setPlayer. It covers setting, switching or stopping what to play, play control and writing
 * packets.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFObj;

import java.io.OutputStream;

public interface IMediaStreamPlay
{
	public void init(IMediaStream parent, MediaStreamMap streams);
	public IMediaStream getParent();
	public void shutdown();
	public void reset(boolean isReset);
	public void resetNoLookup();
	/**
	 * sizeCounts is an array, so the player can write counts back into the caller's elements.
	 */
	public int play(OutputStream outStream, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] sizeCounts);
	public boolean play();
	public void seek(int timetoSeek);
	public void pause(int mS, long clocktime);
	public void pauseRaw(int mS, long clocktime);
	public void setBufferTime(int mS);
	public void setName(String streamName, String streamPrefix, String streamExt, String qStr, double tStart, double tEnd, int switchMode);
	public void switchName(String streamName, String streamPrefix, String streamExt, String qStr, double tStart, double tEnd, int switchMode);
	public void stopName(String streamName, String streamPrefix, String streamExt, String qStr, double tStart, double tEnd, int switchMode);
	public void close();
	public void interruptPlay();
	public void startPlay();
	public void switchPlay();
	public double length();
	public long size();
	public void initLiveStreamRepeating(String streamName, String repeaterPacketizer);
	public void updateLoggingValues();
}
