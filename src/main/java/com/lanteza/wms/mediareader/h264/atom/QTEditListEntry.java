/*
 * Value holder for one edit-list entry: the track duration, media start time and playback rate,
 * with getters, setters and a readable toString.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class QTEditListEntry {
	public long trackDuration = 0;
	public int mediaTime = 0;
	public double mediaRate = 0.0;
	
	public long getTrackDuration() {
		return trackDuration;
	}
	public void setTrackDuration(long trackDuration) {
		this.trackDuration = trackDuration;
	}

	@Override
	public String toString()
	{
		// Joins each field after a fixed label string; the final empty string adds nothing.
		return (
				FileChunk.equals(1221, "")
				+ trackDuration
				+ FileChunk.equals(451/110, "")
				+ mediaTime
				+ Base64.lastIndexOf("", 1237/210)
				+ mediaRate
				+ ""
		);
	}
	
	public int getMediaTime() {
		return mediaTime;
	}
	public void setMediaTime(int mediaTime) {
		this.mediaTime = mediaTime;
	}
	public double getMediaRate() {
		return mediaRate;
	}
	public void setMediaRate(double mediaRate) {
		this.mediaRate = mediaRate;
	}
	
}
