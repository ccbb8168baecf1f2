/*
 * Holds the changing play state that one PlaylistPlayer shares with the media reader writing its
 * packets. Node-level timing, buffering and packet counters are cleared by reset, while seek
 * settings, codec configs, the absolute-timecode flags and the start timecode survive it. Readers
 * bracket their writing with enterReader and leaveReader and poll isBreakLoop, which
 * setInterruptPlay or a seek turns true. Each pass takes its limits from the single write control
 * and records its outcome in the single reused write results. No member is synchronized.
 */
package com.lanteza.wms.stream.file;

import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The play state that a PlaylistPlayer shares with the media reader that writes its packets:
 * timecodes sent so far, pending seek, buffer filling, codec configs sent and the write control.
 */
public class PlaylistCursor
{
	/**
	 * Created with the cursor and never replaced, so every pass shares this one object; reset here
	 * leaves it untouched.
	 */
	private PlaylistWriteControl writeControl = new PlaylistWriteControl();
	/**
	 * One reused instance; because getWriteResults clears it before handing it out, its counts
	 * only ever cover the latest pass.
	 */
	private PlaylistReaderWriteResults writeResults = new PlaylistReaderWriteResults();
	/**
	 * Null means no fast play, and calcTCAdj then returns timecodes unchanged.
	 */
	private FastPlaySettings fastPlaySettings = null;
	private PlaylistNode node = null;

	/**
	 * Number of readers now between enterReader and leaveReader; leaveReader keeps it from going
	 * below zero.
	 */
	private int readerCount = 0;
	/**
	 * Set only while a reader is inside and cleared only when the last reader leaves, so every
	 * nested reader sees the same stop.
	 */
	private boolean breakLoop = false;
	/**
	 * Kept apart from breakLoop so a seek reports a break even with no reader inside, and
	 * leaveReader does not clear it.
	 */
	private boolean seeking = false;

	private boolean startPlaying = false;
	private boolean fillBuffer = false;
	private boolean delayedFillBuffer = false;
	private boolean firstStream = false;
	private boolean playlistReset = false;
	private boolean waitForKeyFrame = false;
	/**
	 * These three start true and reset does not touch them, so whatever a node sets them to
	 * carries into the next node.
	 */
	private boolean sendAbsAudioTC = true;
	private boolean sendAbsVideoTC = true;
	private boolean sendAbsBroadcastTC = true;
	private boolean lastAudioWasZero = false;
	private boolean videoCanDFrame = false;
	private boolean videoCanPFrame = false;

	/**
	 * calcTCAdj measures fast-play distance from this value; reset keeps it.
	 */
	private long startTC = 0;
	private long startTCOffset = 0;
	/**
	 * endTC and forceVideoTC start at -1, the value reset restores, while the other timecodes go
	 * back to 0.
	 */
	private long endTC = -1;
	private long lastTC = 0;
	private long lastAudioTC = 0;
	private long lastVideoTC = 0;
	private long lastBroadcastTC = 0;
	private long lastVideoFastTC = 0;
	private long forceVideoTC = -1;
	private long realStartTC = 0;
	private long realStartTime = 0;
	private int lastSendBufferTime = 0;
	private int sendSeqCount = 0;

	/**
	 * No seek field is touched by reset; each changes only through its own setter or
	 * clearSeekTypes.
	 */
	private int seekType = PlaylistPlayer.SEEKTYPE_NONE;
	/**
	 * getSeekTypes hands out this list itself, so callers adding or removing through it change the
	 * cursor's state.
	 */
	private List<Integer> seekTypes = new ArrayList<Integer>();
	private int seekTarget = 1;
	private int seekVideoTarget = 3;
	private long seekReqLocation = 0;
	private long seekResLocation = 0;
	private IMediaReaderStreamPosition seekStartStreamPos = null;
	private IMediaReaderStreamPosition seekVideoStreamPos = null;

	/**
	 * Put back to -1 by resetSampleDesc on every reset, unlike the codec configs below, which
	 * outlive reset.
	 */
	private long audioSampleDesc = -1;
	private long videoSampleDesc = -1;
	/**
	 * Stored by reference, not copied: a caller changing the array after passing it in changes
	 * what later comparisons see.
	 */
	private byte[] lastAudioCodecConfig = null;
	private byte[] lastVideoCodecConfig = null;

	/**
	 * Per-node counters that reset zeroes through resetPacketCounts.
	 */
	private long audioPacketCount = 0;
	private long videoPacketCount = 0;
	private long dataPacketCount = 0;

	// the state of one node's play; seek settings and the start offset stay
	public void reset()
	{
		startPlaying = false;
		fillBuffer = false;
		delayedFillBuffer = false;
		waitForKeyFrame = false;
		endTC = -1;
		lastTC = 0;
		lastAudioTC = 0;
		lastVideoTC = 0;
		lastBroadcastTC = 0;
		lastVideoFastTC = 0;
		forceVideoTC = -1;
		sendSeqCount = 0;
		resetSampleDesc();
		resetPacketCounts();
	}

	public PlaylistWriteControl getWriteControl()
	{
		return writeControl;
	}

	// the results of one write pass
	public PlaylistReaderWriteResults getWriteResults()
	{
		// Since the object is cleared on each call, a caller keeping an earlier result sees it
		// emptied, and calling twice in one pass loses the first pass's counts.
		writeResults.reset();
		return writeResults;
	}

	public void setFastPlaySettings(FastPlaySettings fastPlaySettings)
	{
		this.fastPlaySettings = fastPlaySettings;
	}

	// a timecode on the play timeline: fast play scales the distance from the start by its multiplier
	public long calcTCAdj(long timecode)
	{
		// Reads the field once so the null check and the multiplier come from the same object even
		// if setFastPlaySettings runs in between.
		FastPlaySettings settings = fastPlaySettings;
		if (settings == null || settings.getMultiplier() <= 0)
			return timecode;
		// With startTC 1000 and multiplier 2, timecode 5000 gives 1000 + 4000 / 2 = 3000; timecode
		// 600 is 400 away and gives 1200, because the distance is taken as absolute.
		return startTC + Math.round(Math.abs(timecode - startTC) / settings.getMultiplier());
	}

	public long getLastTCAdj()
	{
		// Gives lastTC on the same fast-play timeline that calcTCAdj uses for new timecodes.
		return calcTCAdj(lastTC);
	}

	public PlaylistNode getNode()
	{
		return node;
	}

	public void setNode(PlaylistNode node)
	{
		this.node = node;
	}

	public void enterReader()
	{
		readerCount++;
	}

	public void leaveReader()
	{
		// The guard keeps an extra leaveReader from pushing the count negative, where the zero
		// test below would never match again.
		if (readerCount > 0)
			readerCount--;
		// Only the last reader to leave clears the interrupt; with two readers inside, the first
		// to leave still leaves breakLoop true for the other.
		if (readerCount == 0)
			breakLoop = false;
	}

	// stops a reader that is writing now; the next pass starts clean
	public void setInterruptPlay()
	{
		// With no reader inside, the request is dropped rather than held, so it cannot stop a
		// later pass.
		if (readerCount > 0)
			breakLoop = true;
	}

	public boolean isBreakLoop()
	{
		// Readers stop on either an interrupt or a seek in progress.
		return breakLoop || seeking;
	}

	public void setSeeking(boolean seeking)
	{
		this.seeking = seeking;
	}

	public boolean isStartPlaying()
	{
		return startPlaying;
	}

	public void setStartPlaying(boolean startPlaying)
	{
		this.startPlaying = startPlaying;
	}

	public boolean isFillBuffer()
	{
		return fillBuffer;
	}

	public void setFillBuffer(boolean fillBuffer)
	{
		this.fillBuffer = fillBuffer;
	}

	public boolean isDelayedFillBuffer()
	{
		return delayedFillBuffer;
	}

	public void setDelayedFillBuffer(boolean delayedFillBuffer)
	{
		this.delayedFillBuffer = delayedFillBuffer;
	}

	public boolean isFirstStream()
	{
		return firstStream;
	}

	public void setFirstStream(boolean firstStream)
	{
		this.firstStream = firstStream;
	}

	public boolean isPlaylistReset()
	{
		return playlistReset;
	}

	public void setPlaylistReset(boolean playlistReset)
	{
		this.playlistReset = playlistReset;
	}

	public boolean isWaitForKeyFrame()
	{
		return waitForKeyFrame;
	}

	public void setWaitForKeyFrame(boolean waitForKeyFrame)
	{
		this.waitForKeyFrame = waitForKeyFrame;
	}

	public boolean isSendAbsAudioTC()
	{
		return sendAbsAudioTC;
	}

	public void setSendAbsAudioTC(boolean sendAbsAudioTC)
	{
		this.sendAbsAudioTC = sendAbsAudioTC;
	}

	public boolean isSendAbsVideoTC()
	{
		return sendAbsVideoTC;
	}

	public void setSendAbsVideoTC(boolean sendAbsVideoTC)
	{
		this.sendAbsVideoTC = sendAbsVideoTC;
	}

	public boolean isSendAbsBroadcastTC()
	{
		return sendAbsBroadcastTC;
	}

	public void setSendAbsBroadcastTC(boolean sendAbsBroadcastTC)
	{
		this.sendAbsBroadcastTC = sendAbsBroadcastTC;
	}

	public void setLastAudioWasZero(boolean lastAudioWasZero)
	{
		this.lastAudioWasZero = lastAudioWasZero;
	}

	public void setVideoCanDFrame(boolean videoCanDFrame)
	{
		this.videoCanDFrame = videoCanDFrame;
	}

	public void setVideoCanPFrame(boolean videoCanPFrame)
	{
		this.videoCanPFrame = videoCanPFrame;
	}

	public long getStartTC()
	{
		return startTC;
	}

	public void setStartTC(long startTC)
	{
		this.startTC = startTC;
	}

	public long getStartTCOffset()
	{
		return startTCOffset;
	}

	public void setStartTCOffset(long startTCOffset)
	{
		this.startTCOffset = startTCOffset;
	}

	public long getEndTC()
	{
		return endTC;
	}

	public void setEndTC(long endTC)
	{
		this.endTC = endTC;
	}

	public long getLastTC()
	{
		return lastTC;
	}

	public void setLastTC(long lastTC)
	{
		this.lastTC = lastTC;
	}

	public long getLastAudioTC()
	{
		return lastAudioTC;
	}

	public void setLastAudioTC(long lastAudioTC)
	{
		this.lastAudioTC = lastAudioTC;
	}

	public long getLastVideoTC()
	{
		return lastVideoTC;
	}

	public void setLastVideoTC(long lastVideoTC)
	{
		this.lastVideoTC = lastVideoTC;
	}

	public long getLastBroadcastTC()
	{
		return lastBroadcastTC;
	}

	public void setLastBroadcastTC(long lastBroadcastTC)
	{
		this.lastBroadcastTC = lastBroadcastTC;
	}

	public long getLastVideoFastTC()
	{
		return lastVideoFastTC;
	}

	public void setLastVideoFastTC(long lastVideoFastTC)
	{
		this.lastVideoFastTC = lastVideoFastTC;
	}

	public void incLastVideoFastTC(long delta)
	{
		// Adds delta to the running fast-play video timecode, which reset sets back to 0.
		this.lastVideoFastTC += delta;
	}

	public long getForceVideoTC()
	{
		return forceVideoTC;
	}

	public void setForceVideoTC(long forceVideoTC)
	{
		this.forceVideoTC = forceVideoTC;
	}

	public void setRealStartTC(long realStartTC)
	{
		this.realStartTC = realStartTC;
	}

	public long getRealStartTime()
	{
		return realStartTime;
	}

	public void setRealStartTime(long realStartTime)
	{
		this.realStartTime = realStartTime;
	}

	public int getLastSendBufferTime()
	{
		return lastSendBufferTime;
	}

	public void setLastSendBufferTime(int lastSendBufferTime)
	{
		this.lastSendBufferTime = lastSendBufferTime;
	}

	public int getSendSeqCount()
	{
		return sendSeqCount;
	}

	public void setSendSeqCount(int sendSeqCount)
	{
		this.sendSeqCount = sendSeqCount;
	}

	public void incSendSeqCount()
	{
		this.sendSeqCount++;
	}

	public int getSeekType()
	{
		return seekType;
	}

	public void setSeekType(int seekType)
	{
		this.seekType = seekType;
	}

	public List<Integer> getSeekTypes()
	{
		return seekTypes;
	}

	public void addSeekType(int seekType)
	{
		seekTypes.add(new Integer(seekType));
	}

	public void clearSeekTypes()
	{
		seekTypes.clear();
	}

	public int getSeekTarget()
	{
		return seekTarget;
	}

	public void setSeekTarget(int seekTarget)
	{
		this.seekTarget = seekTarget;
	}

	public int getSeekVideoTarget()
	{
		return seekVideoTarget;
	}

	public void setSeekVideoTarget(int seekVideoTarget)
	{
		this.seekVideoTarget = seekVideoTarget;
	}

	public long getSeekReqLocation()
	{
		return seekReqLocation;
	}

	public void setSeekReqLocation(long seekReqLocation)
	{
		this.seekReqLocation = seekReqLocation;
	}

	public long getSeekResLocation()
	{
		return seekResLocation;
	}

	public void setSeekResLocation(long seekResLocation)
	{
		this.seekResLocation = seekResLocation;
	}

	public IMediaReaderStreamPosition getSeekStartStreamPos()
	{
		return seekStartStreamPos;
	}

	public void setSeekStartStreamPos(IMediaReaderStreamPosition seekStartStreamPos)
	{
		this.seekStartStreamPos = seekStartStreamPos;
	}

	public IMediaReaderStreamPosition getSeekVideoStreamPos()
	{
		return seekVideoStreamPos;
	}

	public void setSeekVideoStreamPos(IMediaReaderStreamPosition seekVideoStreamPos)
	{
		this.seekVideoStreamPos = seekVideoStreamPos;
	}

	public long getAudioSampleDesc()
	{
		return audioSampleDesc;
	}

	public void setAudioSampleDesc(long audioSampleDesc)
	{
		this.audioSampleDesc = audioSampleDesc;
	}

	public long getVideoSampleDesc()
	{
		return videoSampleDesc;
	}

	public void setVideoSampleDesc(long videoSampleDesc)
	{
		this.videoSampleDesc = videoSampleDesc;
	}

	public void resetSampleDesc()
	{
		audioSampleDesc = -1;
		videoSampleDesc = -1;
	}

	public void setLastAudioCodecConfig(byte[] lastAudioCodecConfig)
	{
		this.lastAudioCodecConfig = lastAudioCodecConfig;
	}

	public void setLastVideoCodecConfig(byte[] lastVideoCodecConfig)
	{
		this.lastVideoCodecConfig = lastVideoCodecConfig;
	}

	// true when this config was the last one sent; else it becomes the last one
	public boolean compareAndSetAudioCodecConfig(byte[] codecConfig)
	{
		// The first call after construction always stores and returns false, since nothing is
		// stored yet; a null argument never matches, because Arrays.equals of a non-null and a
		// null array is false, and it then clears the stored config. reset leaves the stored
		// config in place, so an identical config at the next node returns true.
		if (lastAudioCodecConfig != null && Arrays.equals(lastAudioCodecConfig, codecConfig))
			return true;
		lastAudioCodecConfig = codecConfig;
		return false;
	}

	public boolean compareAndSetVideoCodecConfig(byte[] codecConfig)
	{
		// Same rule as the audio version, kept separately so an audio config never suppresses a
		// video one.
		if (lastVideoCodecConfig != null && Arrays.equals(lastVideoCodecConfig, codecConfig))
			return true;
		lastVideoCodecConfig = codecConfig;
		return false;
	}

	public void incAudioPacketCount()
	{
		audioPacketCount++;
	}

	public void incVideoPacketCount()
	{
		videoPacketCount++;
	}

	public void incDataPacketCount()
	{
		dataPacketCount++;
	}

	public void resetPacketCounts()
	{
		audioPacketCount = 0;
		videoPacketCount = 0;
		dataPacketCount = 0;
	}
}
