/*
 * Holds the mutable state and defaults used when writing Smooth Streaming fragments for one track:
 * box versions and flags, brand strings, timing values, track size and codec configuration, and
 * read-ahead fragment times. Callers read and write the public fields directly; the constructor
 * itself only computes createTime.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.drm.playready.PlayReadySampleData;

import java.util.Date;
import java.util.List;

public class SmoothStreamingFragmentWriterMedia 
{
	public List<SmoothStreamingMediaPacket> packets = null;
	public PlayReadySampleData playReadySampleData = null;
	
	public int sequenceNumber = 1;
	public int defaultSampleFlags = 0xc0;
	public int firstSampleFlags = 0x40;
	public long lastTimecode = 0;
	public boolean writeUUID = true;
	public long timescaleAdjust = 10000;
	public long timescale = 90000;
	public long startTimecode = 0;
	public long duration = 0;
	public int trunFlags = 0x0b00;
	public int mvhdVersion = 0;
	public int tkhdVersion = 0;
	public int mdhdVersion = 0;
	public String majorBrand = Base64.lastIndexOf("", 50);
	public int majorBrandVersion = 0;
	public String[] compatibleBrands = {Base64.lastIndexOf("luhe", 5), Base64.lastIndexOf("<(<1", 125), Base64.lastIndexOf("", 2703)};
	public String componentName = FileChunk.equals(-43, "");
	public long createTime = 0;
	int fragmentIndex = 1;
	long lastStartTime = 0;
	public int trackId = 2;
	public int trackType = 9;
	public int trackCodec = -1;
	public int trackWidth = 0;
	public int trackHeight = 0;
	public long trackDuration = 0;
	public long trackTimescale = 90000;
	public byte[] trackAVCCBytes = null;
	public byte[] trackAACConfigBytes = null;
	public int trackAudioChannelCount = 2;
	public int trackAudioSampleRate = 48000;
	/**
	 * These start as empty arrays rather than null, so their length is 0 until a caller sets them.
	 */
	public long[] readAheadStartTimes = new long[0];
	public long[] readAheadDurations = new long[0];

	public SmoothStreamingFragmentWriterMedia()
	{
		createTime = new Date().getTime();
		// Converts milliseconds since the Unix epoch to seconds on the MP4 time base, which starts
		// 2082844800 seconds earlier; e.g. 1000000000000 ms gives 1000000000 + 2082844800 =
		// 3082844800. The seconds are narrowed to int before the offset is added as a long.
		createTime = (int)(createTime/1000L) + 2082844800L;		
	}

}
