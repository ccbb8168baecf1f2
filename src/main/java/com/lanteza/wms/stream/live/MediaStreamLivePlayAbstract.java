/*
 * Adapts MediaStreamPlay calls to an ILivePlayer: each method checks the protected player field
 * and, when one is set, passes its arguments through unchanged and returns the player's result.
 * With no player, void calls do nothing, the int, long and double results are 0 and the boolean
 * play calls return false. A subclass sets player in its constructor, as MediaStreamLivePlay does
 * with a LivePlayer, so it is in place before init forwards the parent stream and stream map.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamPlay;

import java.io.OutputStream;

/**
 * Plays a live stream through the live player that a subclass sets.
 */
public class MediaStreamLivePlayAbstract extends MediaStreamPlay
{
	/**
	 * Null is a valid state: every forwarding method checks it, so the stream stays inert instead
	 * of failing.
	 */
	protected ILivePlayer player = null;

	public void init(IMediaStream parent, MediaStreamMap streams)
	{
		// The base init runs first, then the player gets the same parent and map.
		super.init(parent, streams);
		if (player != null)
			player.init(parent, streams);
	}

	public int play(IMediaStream stream, OutputStream outStream, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] sizeCounts)
	{
		return player == null ? 0 : player.play(stream, outStream, audioObj, videoObj, dataObj, sizeCounts);
	}

	public int play(OutputStream outStream, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] sizeCounts)
	{
		return player == null ? 0 : player.play(outStream, audioObj, videoObj, dataObj, sizeCounts);
	}

	public boolean play(IMediaStream stream)
	{
		return player == null ? false : player.play(stream);
	}

	public boolean play()
	{
		return player == null ? false : player.play();
	}

	public void shutdown()
	{
		if (player != null)
			player.shutdown();
	}

	/**
	 * isReset is handed on as the player's sendPlayStopTimecode argument.
	 */
	public void reset(boolean isReset)
	{
		if (player != null)
			player.reset(isReset);
	}

	public void resetNoLookup()
	{
		if (player != null)
			player.resetNoLookup();
	}

	public void seek(int timecode)
	{
		if (player != null)
			player.seek(timecode);
	}

	public void pause(int pause, long timecode)
	{
		if (player != null)
			player.pause(pause, timecode);
	}

	public void pauseRaw(int pause, long timecode)
	{
		if (player != null)
			player.pauseRaw(pause, timecode);
	}

	public void setBufferTime(int bufferTime)
	{
		if (player != null)
			player.setBufferTime(bufferTime);
	}

	/**
	 * streamExt fills the player's streamTypeStr slot; setName, switchName and stopName all pass
	 * the same seven values in the same order.
	 */
	public void setName(String streamName, String playPrefix, String streamExt, String queryStr, double playStart, double playLen, int playTransition)
	{
		if (player != null)
			player.setName(streamName, playPrefix, streamExt, queryStr, playStart, playLen, playTransition);
	}

	public void switchName(String streamName, String playPrefix, String streamExt, String queryStr, double playStart, double playLen, int playTransition)
	{
		if (player != null)
			player.switchName(streamName, playPrefix, streamExt, queryStr, playStart, playLen, playTransition);
	}

	public void stopName(String streamName, String playPrefix, String streamExt, String queryStr, double playStart, double playLen, int playTransition)
	{
		if (player != null)
			player.stopName(streamName, playPrefix, streamExt, queryStr, playStart, playLen, playTransition);
	}

	public void close()
	{
		if (player != null)
			player.close();
	}

	public void interruptPlay()
	{
		if (player != null)
			player.interruptPlay();
	}

	public void startPlay()
	{
		if (player != null)
			player.startPlay();
	}

	public void switchPlay()
	{
		if (player != null)
			player.switchPlay();
	}

	public void updateLoggingValues()
	{
		if (player != null)
			player.updateLoggingValues();
	}

	public double length()
	{
		return player == null ? 0 : player.length();
	}

	public long size()
	{
		return player == null ? 0 : player.size();
	}
}
