/*
 * Declares what a live player offers a play stream: setup through init, packet writing through
 * four play variants, naming through setName, switchName and stopName, control through pause,
 * seek, reset, interrupt and shutdown, and length and size reports. MediaStreamLivePlayAbstract
 * forwards each of its calls to one implementation, and NullLivePlayer is the empty one.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

import java.io.OutputStream;

public interface ILivePlayer
{
	public void init(IMediaStream mediaStream, MediaStreamMap streams);
	public int play(IMediaStream mediaStream, OutputStream out, AMFObj flvAudioObj, AMFObj flvVideoObj, AMFObj flvDataObj, long[] sizeCounts);
	public int play(OutputStream out, AMFObj flvAudioObj, AMFObj flvVideoObj, AMFObj flvDataObj, long[] sizeCounts);
	public boolean play(IMediaStream mediaStream);
	public boolean play();
	public void close();
	public void resetNoLookup();
	public void reset(boolean sendPlayStopTimecode);
	public void pause(int pause, long timecode);
	public void pauseRaw(int pause, long timecode);
	public void seek(int timecode);
	public void setBufferTime(int bufferTime);
	public void shutdown();
	/**
	 * The three naming calls take the same seven values in the same order.
	 */
	public void stopName(String streamName, String playPrefix, String streamTypeStr, String queryStr, double playStart, double playLen, int playTransition);
	public void switchName(String streamName, String playPrefix, String streamTypeStr, String queryStr, double playStart, double playLen, int playTransition);
	public void setName(String streamName, String playPrefix, String streamTypeStr, String queryStr, double playStart, double playLen, int playTransition);
	public void interruptPlay();
	public void startPlay();
	public void switchPlay();
	public void updateLoggingValues();
	public double length();
	public long size();
}
