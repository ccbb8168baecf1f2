/*
 * Merges up to three QTMediaCursors into one stream of samples. The constructor wraps each
 * non-null trak in its slot (0 video, 1 audio, 2 data) and then calls selectCurrent. Every method
 * that moves, restores or resets a track calls selectCurrent again, so current names the slot to
 * read next, or -1 once every track is at its end. The public getters read the cursor of the
 * current slot. The per-track methods forward to one slot and return 0 or -1 when that track is
 * absent. H264CursorPosition snapshots let a caller save and restore all three positions together.
 */
package com.lanteza.wms.mediareader.h264;

import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.mediareader.h264.atom.QTMediaCursor;

/**
 * Walks the samples of the video, audio and data tracks of an MP4 file in time order: the current
 * sample is the one with the lowest time of the tracks not at their end (the highest when moving back).
 * Packet types: 9 video, 8 audio, 18 data.
 */
public class H264Cursor
{
	/**
	 * Slot indexes into tracks and TYPES. TYPES maps a slot to the packet type that getCurrentType
	 * returns, so its order must match the traks array the constructor builds.
	 */
	static final int VIDEO = 0;
	static final int AUDIO = 1;
	static final int DATA = 2;
	static final int[] TYPES = {9, 8, 18};

	/**
	 * One cursor per slot. A null entry means the file has no such track, and every accessor
	 * checks for this before using the slot.
	 */
	QTMediaCursor[] tracks = new QTMediaCursor[3];
	/**
	 * Slot of the track whose sample comes next, or -1 when none is left. Only selectCurrent and
	 * close change it.
	 */
	int current = -1;
	int cursorId = 0;

	public H264Cursor(QTAtomtrak videoTrack, QTAtomtrak audioTrack, QTAtomtrak dataTrack)
	{
		// Defaults the cursor id to 0.
		this(videoTrack, audioTrack, dataTrack, 0);
	}

	public H264Cursor(QTAtomtrak videoTrack, QTAtomtrak audioTrack, QTAtomtrak dataTrack, int cursorId)
	{
		this.cursorId = cursorId;
		QTAtomtrak[] traks = {videoTrack, audioTrack, dataTrack};
		for (int i = 0; i < traks.length; i++)
		{
			if (traks[i] != null)
				tracks[i] = new QTMediaCursor(traks[i]);
		}
		// Picks the first sample before any move so the getters work right after construction.
		// With no tracks, current stays -1 and isAtEnd is true.
		selectCurrent(false);
	}

	void selectCurrent(boolean backwards)
	{
		// Recomputed from scratch on each call, so a track flagged at end simply drops out of the
		// choice.
		current = -1;
		for (int i = 0; i < tracks.length; i++)
		{
			if (tracks[i] == null || tracks[i].isAtEnd())
				continue;
			if (current < 0)
			{
				current = i;
				continue;
			}
			// Example: video at 1000 ms and audio at 980 ms give diff -20 when going forward, so
			// audio becomes current.
			long diff = tracks[i].getTimeMillis() - tracks[current].getTimeMillis();
			// On equal times, the file offsets decide: the lower offset wins going forward and the
			// higher one going backwards.
			if (diff == 0)
				diff = tracks[i].getFileLoc() - tracks[current].getFileLoc();
			// Only a strictly lower value (strictly higher when backwards) replaces current. When
			// both time and offset tie, the lowest slot keeps it, so video wins over audio and
			// audio over data.
			if (backwards ? diff > 0 : diff < 0)
				current = i;
		}
	}

	public void close()
	{
		// Drops all track cursors, so afterwards every accessor treats the tracks as absent and
		// returns its 0 or -1 default.
		tracks = new QTMediaCursor[3];
		current = -1;
	}

	public boolean isAtEnd()
	{
		return current < 0;
	}

	public int getCurrentType()
	{
		return current < 0 ? -1 : TYPES[current];
	}

	public long getSample()
	{
		return current < 0 ? -1 : tracks[current].getSample();
	}

	public long getTimeMillis()
	{
		return current < 0 ? 0 : tracks[current].getTimeMillis();
	}

	public long getTimeScaled(int timescale)
	{
		if (current < 0)
			return 0;
		// Rescales the track's timecode from the track's own timescale. Example: timecode 45000 at
		// track timescale 90000, asked for timescale 1000, gives 45000*1000/90000 = 500. The
		// multiply happens before the divide so that whole-unit precision is kept.
		return (tracks[current].getTimecode() * timescale) / tracks[current].getTimescale();
	}

	public long getFileLoc()
	{
		return current < 0 ? 0 : tracks[current].getFileLoc();
	}

	public long getSize()
	{
		return current < 0 ? 0 : tracks[current].getSize();
	}

	public long getSampleDesc()
	{
		return current < 0 ? 0 : tracks[current].getSampleDesc();
	}

	public boolean isKeyFrame()
	{
		// Only a current video sample can be a key frame. Audio and data samples return false, and
		// so does an exhausted cursor.
		return current == VIDEO && tracks[VIDEO].isKeyFrame(tracks[VIDEO].getSample());
	}

	public int getCTTSMillis()
	{
		return current < 0 ? 0 : tracks[current].getCTTSMillis();
	}

	public void moveNextSample()
	{
		if (current < 0)
			return;
		QTMediaCursor track = tracks[current];
		// Only the current track advances. When moveToSample fails, that track is flagged at end
		// and leaves the merge, while the other tracks keep their samples.
		if (!track.moveToSample(track.getSample() + 1))
			track.setAtEnd(true);
		selectCurrent(false);
	}

	public void movePrevSample()
	{
		if (current < 0)
			return;
		QTMediaCursor track = tracks[current];
		// Stepping back before a track's first sample also flags it at end, which removes it from
		// the backwards merge as well.
		if (!track.moveToSample(track.getSample() - 1))
			track.setAtEnd(true);
		// Backwards selection makes the latest remaining sample current.
		selectCurrent(true);
	}

	public H264CursorPosition getCurrentPosition()
	{
		H264CursorPosition position = new H264CursorPosition();
		for (int i = 0; i < tracks.length; i++)
		{
			// An absent track is saved as sample -1 and at end.
			position.samples[i] = tracks[i] == null ? -1 : tracks[i].getSample();
			position.atEnd[i] = tracks[i] == null || tracks[i].isAtEnd();
		}
		return position;
	}

	public void setCurrentPosition(H264CursorPosition position)
	{
		for (int i = 0; i < tracks.length; i++)
		{
			if (tracks[i] != null)
				tracks[i].setAtEnd(position.atEnd[i] || !tracks[i].moveToSample(position.samples[i]));
		}
		// Restoring always reselects forwards, so restoring after a backwards walk gives the
		// earliest sample.
		selectCurrent(false);
	}

	long sampleOf(int track)
	{
		return tracks[track] == null ? -1 : tracks[track].getSample();
	}

	void setSample(int track, long sample)
	{
		if (tracks[track] != null)
			tracks[track].setAtEnd(!tracks[track].moveToSample(sample));
		selectCurrent(false);
	}

	void resetAtEnd(int track)
	{
		// Clears the end flag only when the track's present sample is valid. Otherwise the track
		// stays out of the merge.
		if (tracks[track] != null && tracks[track].isValidSample(tracks[track].getSample()))
			tracks[track].setAtEnd(false);
		selectCurrent(false);
	}

	long sampleToTimecode(int track, long sample)
	{
		return tracks[track] == null ? 0 : tracks[track].sampleToTimecode(sample);
	}

	long timecodeToSample(int track, long timecode)
	{
		return tracks[track] == null ? -1 : tracks[track].timecodeToSample(timecode);
	}

	long timecodeToTimeMillis(int track, long timecode)
	{
		return tracks[track] == null ? 0 : tracks[track].timecodeToTimeMillis(timecode);
	}

	long timeMillisToTimecode(int track, long timeMillis)
	{
		return tracks[track] == null ? 0 : tracks[track].timeMillisToTimecode(timeMillis);
	}

	boolean contains(int track)
	{
		// A track counts only if it exists and has at least one sample, so an empty trak reports
		// false.
		return tracks[track] != null && tracks[track].getSampleCount() > 0;
	}

	public boolean containsVideo()
	{
		return contains(VIDEO);
	}

	public boolean containsAudio()
	{
		return contains(AUDIO);
	}

	public boolean containsData()
	{
		return contains(DATA);
	}

	public long getVideoSampleCount()
	{
		return tracks[VIDEO] == null ? 0 : tracks[VIDEO].getSampleCount();
	}

	public long getAudioSampleCount()
	{
		return tracks[AUDIO] == null ? 0 : tracks[AUDIO].getSampleCount();
	}

	public long getDataSampleCount()
	{
		return tracks[DATA] == null ? 0 : tracks[DATA].getSampleCount();
	}

	public long getVideoSample()
	{
		return sampleOf(VIDEO);
	}

	public long getAudioSample()
	{
		return sampleOf(AUDIO);
	}

	public long getDataSample()
	{
		return sampleOf(DATA);
	}

	public void setVideoSample(long sample)
	{
		setSample(VIDEO, sample);
	}

	public void setAudioSample(long sample)
	{
		setSample(AUDIO, sample);
	}

	public void setDataSample(long sample)
	{
		setSample(DATA, sample);
	}

	public boolean isAtDataEnd()
	{
		// An absent data track counts as being at its end.
		return tracks[DATA] == null || tracks[DATA].isAtEnd();
	}

	public void setDataAtEnd()
	{
		if (tracks[DATA] != null)
			tracks[DATA].setAtEnd(true);
		selectCurrent(false);
	}

	public void resetVideoAtEnd()
	{
		resetAtEnd(VIDEO);
	}

	public void resetAudioAtEnd()
	{
		resetAtEnd(AUDIO);
	}

	public void resetDataAtEnd()
	{
		resetAtEnd(DATA);
	}

	public boolean getAudioSampleValid(long sample)
	{
		return tracks[AUDIO] != null && tracks[AUDIO].isValidSample(sample);
	}

	public boolean getDataSampleValid(long sample)
	{
		return tracks[DATA] != null && tracks[DATA].isValidSample(sample);
	}

	public long videoSampleToTimecode(long sample)
	{
		return sampleToTimecode(VIDEO, sample);
	}

	public long audioSampleToTimecode(long sample)
	{
		return sampleToTimecode(AUDIO, sample);
	}

	public long dataSampleToTimecode(long sample)
	{
		return sampleToTimecode(DATA, sample);
	}

	public long videoTimecodeToSample(long timecode)
	{
		return timecodeToSample(VIDEO, timecode);
	}

	public long audioTimecodeToSample(long timecode)
	{
		return timecodeToSample(AUDIO, timecode);
	}

	public long dataTimecodeToSample(long timecode)
	{
		return timecodeToSample(DATA, timecode);
	}

	public long videoTimecodeToTimeMillis(long timecode)
	{
		return timecodeToTimeMillis(VIDEO, timecode);
	}

	public long audioTimecodeToTimeMillis(long timecode)
	{
		return timecodeToTimeMillis(AUDIO, timecode);
	}

	public long dataTimecodeToTimeMillis(long timecode)
	{
		return timecodeToTimeMillis(DATA, timecode);
	}

	public long videoTimeMillisToTimecode(long timeMillis)
	{
		return timeMillisToTimecode(VIDEO, timeMillis);
	}

	public long audioTimeMillisToTimecode(long timeMillis)
	{
		return timeMillisToTimecode(AUDIO, timeMillis);
	}

	public long dataTimeMillisToTimecode(long timeMillis)
	{
		return timeMillisToTimecode(DATA, timeMillis);
	}

	public long videoFindKeySample(long sample, int mode)
	{
		// Passes mode straight to the video cursor. Returns -1 when there is no video track.
		return tracks[VIDEO] == null ? -1 : tracks[VIDEO].findKeySample(sample, mode);
	}

	public int getVideoKeyFrameCount()
	{
		return tracks[VIDEO] == null ? 0 : tracks[VIDEO].getKeyFrameCount();
	}

	public long getVideoKeyFrameSample(int index)
	{
		return tracks[VIDEO] == null ? -1 : tracks[VIDEO].getKeyFrameSample(index);
	}

	public long getAudioTimescale()
	{
		return tracks[AUDIO] == null ? 0 : tracks[AUDIO].getTimescale();
	}

	public long videoGetTotalTrackSize()
	{
		return tracks[VIDEO] == null ? 0 : tracks[VIDEO].getTotalTrackSize();
	}

	public long audioGetTotalTrackSize()
	{
		return tracks[AUDIO] == null ? 0 : tracks[AUDIO].getTotalTrackSize();
	}
}
