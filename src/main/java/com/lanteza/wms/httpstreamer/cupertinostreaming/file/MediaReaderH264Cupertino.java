/*
 * Serves a QuickTime-atom (MP4-style) file with H.264 video as HTTP chunks. indexFile reads the
 * track atoms into the indexer's codec info, bitrates and duration, then splits the timeline into
 * index items at video keyframes or, when there are none, at fixed time steps. fillChunk walks the
 * inherited cursor over one item's samples and wraps each in an AMFPacket with FLV-style header
 * bytes. It passes that list to a lazily built chunker. writeDashChunk turns such a list into a
 * fragmented-MP4 segment file plus an initialization file. indexFile and fillChunk both hold the
 * inherited lock because both move or read the shared cursor and container.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoPacketHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunker;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerFileInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingFragmentWriter;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingFragmentWriterContext;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingFragmentWriterMedia;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaPacket;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingPendingFragment;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.mediareader.h264.H264ReadAheadPacket;
import com.lanteza.wms.mediareader.h264.H264StreamPosition;
import com.lanteza.wms.mediareader.h264.MediaReaderH264;
import com.lanteza.wms.mediareader.h264.atom.AVCCData;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.rtp.depacketizer.RTPPacketCodecConfigInfo;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragmentList;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

/**
 * Adds Cupertino indexing and chunk filling to the inherited H.264 reader. The fields below
 * persist between fillChunk calls, so one-time config decoding and the running audio sample clocks
 * carry over from one chunk to the next.
 */
public class MediaReaderH264Cupertino extends MediaReaderH264 implements IMediaReaderCupertino
{
	/**
	 * Minimum chunk length in milliseconds. indexFile uses it only through maxChunkMillis -
	 * minChunkMillis, the keyframe gap that closes a chunk (10000 - 500 = 9500 by default).
	 */
	private int minChunkMillis = 500;
	/**
	 * Chunk step in milliseconds for time-based items. Half of it is also the reposition threshold
	 * in the audio-only branch of fillChunk.
	 */
	private int maxChunkMillis = 10000;
	/**
	 * How close, in milliseconds, the first keyframe at or after playStart must be to playStart
	 * for the first chunk to start there instead of at the previous keyframe.
	 */
	private int keyFrameToleranceMillis  = 500;	
	/**
	 * Handed to the chunker when getChunker creates it.
	 */
	private int audioGroupCount = 3;
	/**
	 * Built once by getChunker and reused for every chunk this reader fills.
	 */
	private LiveStreamPacketizerCupertinoChunker chunker = null;

	/**
	 * Cleared after the first loadProperties call whether or not an application context was found,
	 * so properties are read at most once per reader.
	 */
	private boolean propertiesPending = true;
	/**
	 * Cleared after the first video codec config packet in fillChunk, so that config is decoded
	 * only once per reader.
	 */
	private boolean videoConfigPending = true;
	/**
	 * Cleared by the first AAC config packet or the first MP3 packet of at least five bytes.
	 * Afterwards the AAC config decode and its log line no longer run.
	 */
	private boolean audioConfigPending = true;
	/**
	 * Handed to the chunker; when true, getChunker also writes an info log line.
	 */
	private boolean forceBaselineProfile = false;
	/**
	 * When true, AAC sample-clock smoothing prints its drift and rebase values to standard output.
	 */
	private boolean debugAudioTimestamps = false;
	
	/**
	 * AAC sample rate and samples per frame from the first decoded AAC config. They stay -1 until
	 * then, which keeps smoothing off because it needs a positive rate.
	 */
	private int aacSampleRate = -1;
	private int aacSamplesPerFrame = -1;
	
	/**
	 * MP3 counterpart of debugAudioTimestamps.
	 */
	private boolean debugMp3Timestamps = false;
	/**
	 * Taken from the first MP3 frame header that syncs. While it is negative, every MP3 packet of
	 * at least five bytes retries the header parse.
	 */
	private int mp3SampleRate = -1;
	private int mp3SamplesPerFrame = -1;
	private int mp3ObjectType = -1;
	/**
	 * Four-byte scratch copy of an MP3 frame header and its parse target, both allocated on first
	 * use and then reused.
	 */
	private byte[] mp3HeaderBytes = null;
	private MP3HeaderData mp3HeaderData = null;
	/**
	 * Rate the AAC clock was started with; -1 until the first smoothed packet, and a different
	 * rate restarts the clock.
	 */
	private long lastAacRate = -1;
	/**
	 * Running AAC position in samples at the last packet; each packet that lands in step adds
	 * aacSamplesPerFrame.
	 */
	private long aacTimeBase = -1;
	/**
	 * MP3 clock state, following the same rules as lastAacRate and aacTimeBase.
	 */
	private long lastMp3Rate = -1;
	private long mp3TimeBase = -1;
	
	/**
	 * Each key is looked up in the application properties, then in the application instance's HTTP
	 * streamer properties. Every lookup passes the current value as its default, so a missing key
	 * keeps the earlier value and a later source or key overrides an earlier one.
	 */
	private final void loadProperties(IHTTPStreamerCupertinoIndex indexer)
	{
		if(propertiesPending)
		{
			// With no application context all field defaults stay, but the pending flag below is
			// still cleared.
			IHTTPStreamerApplicationContext httpStreamerAppContext = indexer.getApplicationContext();
			
			if(httpStreamerAppContext != null)
			{
				WMSProperties appProperties = httpStreamerAppContext.getProperties();
				WMSProperties appInstanceHTTPSProperties = httpStreamerAppContext.getAppInstance().getHTTPStreamerProperties();
				// The minimum chunk length is read under two keys per source, alternating sources;
				// the last key present wins.
				minChunkMillis = appProperties.getPropertyInt(FileChunk.equals(-62 - 51, ""), minChunkMillis);
				minChunkMillis = appInstanceHTTPSProperties.getPropertyInt(FileChunk.equals(103 - 23, ""), minChunkMillis);				
				minChunkMillis = appProperties.getPropertyInt(FileChunk.equals(551 / 122, ""), minChunkMillis);
				minChunkMillis = appInstanceHTTPSProperties.getPropertyInt(FileChunk.equals(49 - -36, ""), minChunkMillis);				
				keyFrameToleranceMillis = appProperties.getPropertyInt(Base64.lastIndexOf("", 99 + 112), keyFrameToleranceMillis);
				keyFrameToleranceMillis = appInstanceHTTPSProperties.getPropertyInt(FileChunk.equals(21 * 31, ""), keyFrameToleranceMillis);				
				maxChunkMillis = appProperties.getPropertyInt(FileChunk.equals(34 + 93, ""), maxChunkMillis);
				maxChunkMillis = appInstanceHTTPSProperties.getPropertyInt(Base64.lastIndexOf("", 41 * 47), maxChunkMillis);
				maxChunkMillis = appProperties.getPropertyInt(Base64.lastIndexOf("", 45 * 27), maxChunkMillis);
				maxChunkMillis = appInstanceHTTPSProperties.getPropertyInt(FileChunk.equals(521 / 87, ""), maxChunkMillis);
				audioGroupCount = appProperties.getPropertyInt(Base64.lastIndexOf("", -43 - 44), audioGroupCount);
				audioGroupCount = appInstanceHTTPSProperties.getPropertyInt(Base64.lastIndexOf("", -27 - -35), audioGroupCount);
				audioGroupCount = appProperties.getPropertyInt(FileChunk.equals(-49 - 40, ""), audioGroupCount);
				audioGroupCount = appInstanceHTTPSProperties.getPropertyInt(Base64.lastIndexOf("", 429 / 75), audioGroupCount);
				forceBaselineProfile = appProperties.getPropertyBoolean(Base64.lastIndexOf("", 280 / 84), forceBaselineProfile);
				forceBaselineProfile = appProperties.getPropertyBoolean(Base64.lastIndexOf("", 51 * 3), forceBaselineProfile);
				forceBaselineProfile = appInstanceHTTPSProperties.getPropertyBoolean(FileChunk.equals(280 / 46, ""), forceBaselineProfile);
				forceBaselineProfile = appInstanceHTTPSProperties.getPropertyBoolean(Base64.lastIndexOf("", 41 * 45), forceBaselineProfile);
				debugAudioTimestamps = appProperties.getPropertyBoolean(Base64.lastIndexOf("", 24 - -46), debugAudioTimestamps);
				debugAudioTimestamps = appInstanceHTTPSProperties.getPropertyBoolean(FileChunk.equals(224 / 33, ""), debugAudioTimestamps);
				debugMp3Timestamps = appProperties.getPropertyBoolean(Base64.lastIndexOf("", 18 + 18), debugMp3Timestamps);
				debugMp3Timestamps = appInstanceHTTPSProperties.getPropertyBoolean(FileChunk.equals(104 + 117, ""), debugMp3Timestamps);
			}
			
			propertiesPending = false;
		}
	}

	/**
	 * Under the lock, fills the indexer's codec info, bitrates and duration from the audio and
	 * video track atoms, then adds numbered index items and registers file size and duration with
	 * the HTTP session. Keyframe items carry first and last video samples; time-based items carry
	 * -1 samples that fillChunk treats as time ranges.
	 */
	public void indexFile(IHTTPStreamerCupertinoIndex indexer)
	{
		// Loaded before taking the lock; it only touches this reader's settings fields, and it
		// must run before the first getChunker call for the chunker to see them.
		loadProperties(indexer);
		
		synchronized (lock)
		{
			try
			{
				double duration = 0.0;
				double bitrate = 0;

				indexer.setAudioCodec(audioCodec);

				QTAtommoov moov = container.getMoovAtom();

				double durationV = 0;
				double durationA = 0;

				
				// Setup audio codec
				QTAtomtrak audioTrackAtom = moov.getAudioTrack(trackIndexAudio);
				if (audioTrackAtom != null)
				{
					long timeScale = audioTrackAtom.getMdiaAtom().getTimescale();
					// Track duration in seconds is the atom duration divided by the timescale,
					// e.g. 4410000 / 44100 = 100 s.
					double trackDuration = ((double) audioTrackAtom.getMdiaAtom().getDuration() / (double) timeScale);
					long trackSize = cursor.audioGetTotalTrackSize();
					if (trackDuration >= 0)
					{
						// Bits per second over the whole track: 1,000,000 bytes over 100 s gives
						// 8,000,000 / 100 = 80000.
						bitrate = (8 * trackSize) / trackDuration;
						indexer.setAudioBitrate((int) Math.round(bitrate));
						durationA = trackDuration;
					}

					QTAtomstbl stbl = null;

					if (audioTrackAtom != null)
						stbl = audioTrackAtom.getMdiaAtom().getMinfAtom().getStblAtom();

					if (stbl != null)
					{
						MediaCodecInfoAudio codecInfoAudio = indexer.getCodecInfoAudio();
						codecInfoAudio.setCodecId(audioCodec);
						codecInfoAudio.setAudioChannels(stbl.getAudioChannels());
						codecInfoAudio.setAudioSampleFrequency((int) audioTrackAtom.getMdiaAtom().getTimescale());
						
						// Defaults before any config is read: 1024 samples per frame, and object
						// type 34 for audio codec 2, otherwise 2. For audio codec 10, a decodable
						// config below replaces object type, frame size, channels and rate.
						codecInfoAudio.setAudioSamplesPerFrame(1024);

						if (audioCodec == 2)
							codecInfoAudio.setAudioObjectType(34);
						else
							codecInfoAudio.setAudioObjectType(2);

						AVCCData avccd = stbl.getAVCCData();
						if (avccd != null)
						{
							byte[] data = avccd.getAvccBytes();
							if (data != null)
							{
								// The raw config bytes are stored for every audio codec, not only
								// for audio codec 10.
								codecInfoAudio.setCodecConfig(data);
								if (audioCodec == 10)
								{
									AACFrame frame = AACUtils.decodeAACCodecConfig(data, 0);
									if (frame != null)
									{
										codecInfoAudio.setAudioObjectType(frame.getProfileObjectType());
										codecInfoAudio.setAudioSamplesPerFrame(frame.getSampleCount());
										codecInfoAudio.setAudioChannels(frame.getChannels());
										codecInfoAudio.setAudioSampleFrequency(frame.getSampleRate());
									}
								}
							}
						}

						// Only the log message differs, chosen by more than 2 channels or a rate
						// above 48000; the codec info is the same either way.
						if (codecInfoAudio.getAudioChannels() > 2 || codecInfoAudio.getAudioSampleFrequency() > 48000)
							WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.lastIndexOf("", 1057 / 183) + stream.getContextStr() + Base64.lastIndexOf("", -61 - 30) + codecInfoAudio.toCodecsStr() + FileChunk.equals(35 * 15, "") + FLVUtils.audioCodecToString(codecInfoAudio.getCodecId()) + FileChunk.equals(1128 / 202, "") + codecInfoAudio.toString());
						else
							WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.equals(-15 - 25, "") + stream.getContextStr() + Base64.lastIndexOf("", -62 - 19) + codecInfoAudio.toCodecsStr() + FileChunk.equals(1 - 46, "") + FLVUtils.audioCodecToString(codecInfoAudio.getCodecId()) + Base64.lastIndexOf("", -19 - -52) + codecInfoAudio.toString());
					}
				}

				// Setup video codec
				QTAtomtrak videoTrackAtom = moov.getVideoTrack(trackIndexVideo);
				if (videoTrackAtom != null)
				{
					long timeScale = videoTrackAtom.getMdiaAtom().getTimescale();
					double trackDuration = ((double) videoTrackAtom.getMdiaAtom().getDuration() / (double) timeScale);
					long trackSize = cursor.videoGetTotalTrackSize();
					if (trackDuration >= 0)
					{
						bitrate = (8 * trackSize) / trackDuration;
						indexer.setVideoBitrate((int) Math.round(bitrate));
						durationV = trackDuration;
					}

					QTAtomstbl stbl = null;

					if (videoTrackAtom != null)
						stbl = videoTrackAtom.getMdiaAtom().getMinfAtom().getStblAtom();

					if (stbl != null)
					{
						AVCCData avccd = stbl.getAVCCData();
						if (avccd != null)
						{
							// Video codec info is filled only when the sample table has AVC config
							// data; otherwise the indexer's video info is left untouched.
							MediaCodecInfoVideo codecInfoVideo = indexer.getCodecInfoVideo();
							codecInfoVideo.setCodecId(7);
							codecInfoVideo.setVideoLevel(avccd.getAvcLevel());
							codecInfoVideo.setVideoProfile(avccd.getAvcProfile());
							codecInfoVideo.setVideoWidth(stbl.getFrameWidth());
							codecInfoVideo.setVideoHeight(stbl.getFrameHeight());
							codecInfoVideo.setDisplayWidth(stbl.getDisplayWidth());
							codecInfoVideo.setDisplayHeight(stbl.getDisplayHeight());
							codecInfoVideo.setFrameRate(stbl.getFrameRate());

							byte[] data = avccd.getAvccBytes();
							if (data != null)
								codecInfoVideo.setCodecConfig(data);

							// Profile 66 with level at most 30 selects one log message and
							// anything else the other; nothing else depends on this test.
							if (codecInfoVideo.getVideoProfile() == 66 && codecInfoVideo.getVideoLevel() <= 30)
								WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.lastIndexOf("", -33 - 13) + stream.getContextStr() + Base64.lastIndexOf("", 53 * 3) + codecInfoVideo.toCodecsStr() + Base64.lastIndexOf("", 49 * 3) + codecInfoVideo.toString());
							else
								WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.lastIndexOf("", 4 - -63) + stream.getContextStr() + FileChunk.equals(89 - 61, "") + codecInfoVideo.toCodecsStr() + FileChunk.equals(17 * 17, "") + codecInfoVideo.toString());
						}
					}
				}

				
				// The longer of the two tracks sets the reported duration, in seconds as computed
				// above.
				duration = Math.max(durationA, durationV);
				indexer.setDuration(duration);
	
	
				// playStart and playDuration are compared with keyframe times in milliseconds and
				// narrow the index to a window. Zero or less means no limit.
				long playStart = indexer.getPlayStart();
				long playDuration = indexer.getPlayDuration();

				// Create index based on keyframes and size
				int iFrames = cursor.getVideoKeyFrameCount();
				// Stays true unless the window end is reached inside the loop. It decides whether
				// the trailing open-ended item is added after the loop.
				boolean iFrameBased = false;
				if(iFrames > 0)
				{
					iFrameBased = true;
					int chunkIndex = 0;
					long timecodeStart = 0;
					long sampleStart = 0;
		
					// test for force a start on an i-frame
					boolean checkforStartGap = false;
					long lastIFrameTimecodeMillis = 0;
					long lastIFrameSample = 0;
					
					for (int f = 0; f < iFrames; f++)
					{
						long trackIdxH264Sample = cursor.getVideoKeyFrameSample(f);
						if (trackIdxH264Sample >= 0)
						{
							long trackIdxH264Timecode = cursor.videoSampleToTimecode(trackIdxH264Sample);
							long trackIdxH264TimeMillis = cursor.videoTimecodeToTimeMillis(trackIdxH264Timecode);
		
							// Example with playStart 15000 and tolerance 500: keyframes at 14000
							// and 16000 give |15000 - 16000| = 1000, not below 500, so the first
							// chunk starts at 14000. A keyframe at 15200 would start it there. If
							// the first keyframe is already past playStart, the fallback is sample
							// 0 at 0 ms.
							if(!checkforStartGap && playStart > 0)
							{
								if(trackIdxH264TimeMillis < playStart)
								{
									lastIFrameTimecodeMillis = trackIdxH264TimeMillis;
									lastIFrameSample = trackIdxH264Sample;
									continue;
								}
								
								checkforStartGap = true;
								
								if(Math.abs(playStart-trackIdxH264TimeMillis) < keyFrameToleranceMillis)
								{
									timecodeStart = trackIdxH264TimeMillis;
									sampleStart = trackIdxH264Sample;
								}
								else
								{
									timecodeStart = lastIFrameTimecodeMillis;
									sampleStart = lastIFrameSample;
								}
							}

							// When a keyframe reaches the window end, one last item runs from the
							// current start to the window end, capped by the reader's duration
							// field. Its last sample of -2 makes fillChunk stop by time, and no
							// trailing item follows.
							if(playDuration > 0 &&
									trackIdxH264TimeMillis>=(playStart+playDuration))
							{
								HTTPStreamerCupertinoIndexItemH264 indexItem = new HTTPStreamerCupertinoIndexItemH264();
								chunkIndex++;
								indexItem.setIndex(chunkIndex);
								indexItem.setStartTimecode(timecodeStart);
								
								indexItem.setStopTimecode(Math.min(playStart + playDuration, this.duration));
								indexItem.setStartVideoSample(sampleStart);
								indexItem.setLastVideoSample(-2); // timebased
								indexer.addIndexItem(indexItem);
								
								iFrameBased = false;
								break;
							}

							// A chunk closes at the first keyframe at least maxChunkMillis -
							// minChunkMillis after its start. With the defaults (9500) and
							// keyframes every 2000 ms, chunks run 0-10000, then 10000-20000, and
							// so on; the closing keyframe starts the next chunk.
							long chunkDuration = trackIdxH264TimeMillis - timecodeStart;
							long minDuration = (long) (maxChunkMillis - minChunkMillis);
							if (chunkDuration >= minDuration)
							{
								HTTPStreamerCupertinoIndexItemH264 indexItem = new HTTPStreamerCupertinoIndexItemH264();
								chunkIndex++;
								indexItem.setIndex(chunkIndex);
								indexItem.setStartTimecode(timecodeStart);
								indexItem.setStopTimecode(trackIdxH264TimeMillis);
								indexItem.setStartVideoSample(sampleStart);
								// The last sample is the next chunk's first keyframe; fillChunk
								// stops on reaching it, so that keyframe is not included twice.
								indexItem.setLastVideoSample(trackIdxH264Sample);
								indexer.addIndexItem(indexItem);

								timecodeStart = trackIdxH264TimeMillis;
								sampleStart = trackIdxH264Sample;
							}
						}
					}
					
					// Whatever follows the last boundary becomes one item ending at the window end
					// or the reader's duration. Its last sample of -1 makes fillChunk read until
					// the cursor ends.
					if(iFrameBased && iFrames > 0)
					{
						HTTPStreamerCupertinoIndexItemH264 indexItem = new HTTPStreamerCupertinoIndexItemH264();
						chunkIndex++;
						indexItem.setIndex(chunkIndex);
						indexItem.setStartTimecode(timecodeStart);
						if(playDuration > 0)
						{
							indexItem.setStopTimecode(Math.min(playStart + playDuration, this.duration));
						}
						else
						{
							indexItem.setStopTimecode(this.duration);
						}
						indexItem.setStartVideoSample(sampleStart);
						indexItem.setLastVideoSample(-1); // no end sample
						indexer.addIndexItem(indexItem);
					}
				}
				else
				{
					// With no keyframes the index is purely time-based, in steps of
					// maxChunkMillis. Stream mode 2 is chosen for audio codec 2, otherwise 3.
					indexer.setStreamMode(audioCodec == 2 ? 2 : 3);
					
					long nextStart = 0;
					if(playStart > 0)
						nextStart = playStart;					
					
					long maxEnd = this.duration;
					if(playDuration > 0)
						maxEnd = Math.min(this.duration, (playStart + playDuration));
					

					int chunkIndex = 0;
					// Example: maxEnd 25000 and maxChunkMillis 10000 give 0-10000, 10000-20000 and
					// 20000-25000, then nextStart 30000 ends the loop. A start at or past maxEnd
					// yields no item, because the length check breaks first.
					do
					{
						long curStart = nextStart;
						long curEnd = curStart + (long)maxChunkMillis;
						nextStart = curEnd;
						if(curEnd > maxEnd)
							curEnd = maxEnd;
					
						if((curEnd-curStart) <= 0)
							break;
						
						HTTPStreamerCupertinoIndexItemH264 indexItem = new HTTPStreamerCupertinoIndexItemH264();
						chunkIndex++;
						indexItem.setIndex(chunkIndex);
						indexItem.setStartTimecode(curStart);
						indexItem.setStopTimecode(curEnd);
						// Both samples set to -1 send fillChunk to its time-based branch.
						indexItem.setStartVideoSample(-1);
						indexItem.setLastVideoSample(-1);
						indexer.addIndexItem(indexItem);
						
					}while(nextStart<maxEnd);
				}

				// File size and duration in seconds are registered with the session under the
				// stream name.
				IHTTPStreamerSession httpSession = indexer.getHttpStreamerSession();
				if (httpSession != null)
				{
					HTTPStreamerFileInfo fileInfo = new HTTPStreamerFileInfo(indexer.getStreamName(), this.length, (this.duration/1000.0));
					httpSession.putFileInfo(indexer.getStreamName(), fileInfo);
				}
			}
			catch (Exception e)
			{
				// Any failure is logged, and index items already added stay in the indexer.
				WMSLoggerFactory.getLogger(MediaReaderH264Cupertino.class).error(FileChunk.equals(26 - 40, "") + e.toString());
			}
		}

	}

	/**
	 * Creates the chunker on first use with the settings current at that moment; later changes to
	 * those fields do not reach it.
	 */
	private final LiveStreamPacketizerCupertinoChunker getChunker()
	{
		if(chunker == null)
		{
			chunker = new LiveStreamPacketizerCupertinoChunker();
			chunker.setAudioGroupCount(audioGroupCount);
			chunker.setForceH264BaselineProfile(forceBaselineProfile);

			if (forceBaselineProfile)
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.equals(308 / 48, "") + appInstance.getContextStr() + "" + mediaName + FileChunk.equals(33 - -61, ""));
		}
		
		return chunker;
	}
	
	
	/**
	 * Fills chunk with one index item's packets. For keyframe items outside chunked HTTP mode it
	 * seeks to the item's first video sample and collects every track's samples until the item's
	 * end; otherwise it collects audio and metadata samples by time. A changed sample description
	 * first emits a codec config packet, when config bytes exist, and the holder list then goes to
	 * the chunker.
	 */
	public void fillChunk(HTTPStreamerApplicationContextCupertinoStreamer httpContext, IHTTPStreamerCupertinoIndex indexer, IHTTPStreamerCupertinoIndexItem index, LiveStreamPacketizerCupertinoChunk chunk, boolean chunkedHTTPMode, ID3Frames id3Frames, ID3Frames groupFrames)
	{
		synchronized (lock)
		{
			try
			{
				LiveStreamPacketizerCupertinoChunker chunker = getChunker();
				
				long timecodeStart = index.getStartTimecode();
				long timecodeEnd = index.getStopTimecode();
				long videoStart = ((HTTPStreamerCupertinoIndexItemH264) index).getStartVideoSample();
				long videoEnd = ((HTTPStreamerCupertinoIndexItemH264) index).getLastVideoSample();
				chunk.setStartTimecode(timecodeStart);
				// Chunk duration is the item's stop timecode minus its start timecode.
				chunk.setDuration(timecodeEnd-timecodeStart);
				
				// Keyframe path: needs a real start sample. Time-based items (-1) and chunked HTTP
				// mode take the else branch.
				if(!chunkedHTTPMode && videoStart >= 0)
				{
					// line the audio and data tracks up with the first video sample of the chunk
					if(cursor.getVideoSample() != videoStart)
					{
						long videoTimecode = cursor.videoSampleToTimecode(videoStart);
						long videoTimeMillis = cursor.videoTimecodeToTimeMillis(videoTimecode);
						long audioTimecode = cursor.audioTimeMillisToTimecode(videoTimeMillis);
						long audioSample = cursor.audioTimecodeToSample(audioTimecode);
						long dataTimecode = cursor.dataTimeMillisToTimecode(videoTimeMillis);
						long dataSample = cursor.dataTimecodeToSample(dataTimecode);

						// Moves the data sample forward at most ten steps until its time reaches
						// the video start. If the next data sample is not valid, data is turned
						// off with -1.
						if(dataSample >= 0)
						{
							for(int i = 0; i < 10; i++)
							{
								long dataSampleTimecode = cursor.dataSampleToTimecode(dataSample);
								if(cursor.dataTimecodeToTimeMillis(dataSampleTimecode) >= videoTimeMillis)
									break;

								if(!cursor.getDataSampleValid(dataSample + 1))
								{
									dataSample = -1;
									break;
								}

								dataSample += 1;
							}
						}

						// If the looked-up audio sample starts before the video time and a next
						// sample exists, audio moves one sample forward.
						long audioSampleTimecode = cursor.audioSampleToTimecode(audioSample);
						if(cursor.audioTimecodeToTimeMillis(audioSampleTimecode) < videoTimeMillis && cursor.getAudioSampleValid(audioSample + 1))
						{
							audioSample += 1;
							cursor.audioSampleToTimecode(audioSample);
						}

						// All three track positions are applied together, then the video and audio
						// end states are reset so the loop below can read from the new position.
						setStreamPosition(new H264StreamPosition(audioSample, videoStart, dataSample));
						cursor.resetVideoAtEnd();
						cursor.resetAudioAtEnd();
					}
					
					List<CupertinoPacketHolder> cursorHolders = new ArrayList<CupertinoPacketHolder>();

					// Last sample description seen per track; a change emits a codec config
					// packet, when config bytes exist, ahead of the sample.
					long lastAudioSampleDesc = -1;
					long lastVideoSampleDesc = -1;
					// Compared with the decoded AAC and MP3 rates: smoothing applies only when the
					// track timescale differs from the codec sample rate.
					long audioTimescale = cursor.getAudioTimescale();

					while(true)
					{
						int trackType = cursor.getCurrentType();
						long timecodeAbs = cursor.getTimeMillis();
						// timecode is in ticks of 90000 per second, while timecodeAbs is in
						// milliseconds.
						long timecode = cursor.getTimeScaled(90000);
						long sample = cursor.getSample();
						
						// Header bytes before the sample data: 1 by default, 2 for audio codec 10,
						// and 5 for video.
						int metaExtraBytes = 1;
						int cttsMillis = 0;
						
						long sampleDesc = getSampleDesc(cursor, sample, trackType);
						switch (trackType)
						{
							case 8:
								// Audio config packet: two header bytes, then the config bytes.
								// The first such config also sets the AAC rate and frame size that
								// drive smoothing.
								if (lastAudioSampleDesc != sampleDesc)
								{
									byte[] aacHeaderBytes = getAudioCodecConfig(sampleDesc);
									
									if(aacHeaderBytes != null)
									{
										AMFPacket aacHeader = new AMFPacket(8, 0, aacHeaderBytes.length+2);
										aacHeader.setAbsTimecode(timecodeAbs);
										CupertinoPacketHolder aacHeaderHolder = new CupertinoPacketHolder(aacHeader,timecode);								
								        cursorHolders.add(aacHeaderHolder);
								        
										byte[] dst = aacHeader.getData();
										dst[0] = -81;
										System.arraycopy(aacHeaderBytes, 0, dst, 2, aacHeaderBytes.length);

										if(audioConfigPending)
										{
											AACFrame aacFrame = AACUtils.decodeAACCodecConfig(aacHeaderBytes, 0);
											if(aacFrame != null)
											{
												aacSampleRate = aacFrame.getSampleRate(); 
												aacSamplesPerFrame = aacFrame.getSampleCount();
											}
											
											audioConfigPending = false;
										}
										
									}
									
									lastAudioSampleDesc = sampleDesc;
								}
								
								// While consecutive packets land within 1 ms of the predicted
								// position, the 90000-tick timecode comes from the sample count.
								// At 44100 Hz and 1024 samples, a first packet at 1000 ms sets the
								// base to 44100. The next predicts 45124 samples, round(45124000 /
								// 44100) = 1023 ms; if the cursor says 1023, the timecode becomes
								// round(45124 * 90000 / 44100) = 92090.
								if(aacSampleRate > 0 && audioTimescale != aacSampleRate)
								{
									// keep timecodes on a steady sample clock
									if(lastAacRate != -1 && lastAacRate == aacSampleRate)
									{
	
										long sw = aacTimeBase + aacSamplesPerFrame;
										long sl = Math.round((sw*1000.0) / lastAacRate);
										int diff = (int)Math.abs(sl-timecodeAbs);
										if(debugAudioTimestamps)
											System.out.println(Base64.lastIndexOf("", 89 - 30)+diff+FileChunk.equals(-18 - -26, "")+sl+""+timecodeAbs+""+lastAacRate);
										if(diff <= 1)
										{
											aacTimeBase = sw;
											timecode = Math.round((double)(sw*90000) / lastAacRate);
										}
										else
										{
											// A gap over 1 ms rebases on the cursor time in
											// samples, e.g. 2000 ms at 44100 Hz is 88200, and this
											// packet keeps the cursor's timecode.
											aacTimeBase = Math.round((double)(timecodeAbs*lastAacRate)/1000.0);
											if(debugAudioTimestamps)
												System.out.println(Base64.lastIndexOf("", 63 * 49)+aacTimeBase);
										}
									}
									else
									{
										// The first packet, or a change of rate, starts the clock
										// from the cursor time, and that packet keeps the cursor's
										// timecode.
										lastAacRate = aacSampleRate;
										aacTimeBase = Math.round((double)(timecodeAbs*lastAacRate)/1000.0);
									}
								}
								
								if (audioCodec == 10)
									metaExtraBytes += 1;
								break;
							case 9:
								// Video config packet: five header bytes, then the config bytes.
								if (lastVideoSampleDesc != sampleDesc)
								{
									byte[] avcCbytes = getVideoCodecConfig(sampleDesc);
									if(avcCbytes != null)
									{
										AMFPacket avcCpacket = new AMFPacket(9, 0, avcCbytes.length + 5);
										avcCpacket.setAbsTimecode(timecodeAbs);
										CupertinoPacketHolder avcCPacketHolder = new CupertinoPacketHolder(avcCpacket,timecode);								
								        cursorHolders.add(avcCPacketHolder);
								        
										byte[] dst = avcCpacket.getData();
										dst[0] = (byte) 0x17;
	
										System.arraycopy(avcCbytes, 0, dst, 5, avcCbytes.length);
										
										// The first config is decoded once; a decode error is
										// ignored and the flag is still cleared.
										if(videoConfigPending)
										{
											try
											{
												H264Utils.decodeAVCC(avcCpacket.getData(), 5);
											}
											catch (Exception e)
											{
											}
											
											videoConfigPending = false;
										}
										
									}
									lastVideoSampleDesc = sampleDesc;
								}
								
								// video packets carry the packet type and the composition time offset
								metaExtraBytes += 4;
								// Composition offset in milliseconds, written below as three
								// big-endian bytes; e.g. 40 gives 00 00 28 hex.
								cttsMillis = cursor.getCTTSMillis();
								break;
							default:
								break; 
						}
						
						int sampleLength1 = 0;
						
						// Sample bytes come from the read-ahead buffer. A missing or empty one
						// produces no packet, but the cursor still advances.
						H264ReadAheadPacket rdPacket = getReadAheadPacket(trackType, sample);
						if(rdPacket != null)
						{
							sampleLength1 = (int)rdPacket.getSize();
						}
						
						if(sampleLength1 > 0)
						{
							AMFPacket packet = new AMFPacket(trackType, 0, sampleLength1 + metaExtraBytes);
							packet.setAbsTimecode(timecodeAbs); 
							byte[] dst = packet.getData();
							dst[0] = getFirstByte(cursor);
							
							if (metaExtraBytes > 1)
								dst[1] = 1;	// follows the packet header which aligns with the FLV structure
							
							if(metaExtraBytes > 2)
							{
		                        dst[2] = (byte)((cttsMillis >> 16) & 0xFF);
		                        dst[3] = (byte)((cttsMillis >> 8) & 0xFF);
		                        dst[4] = (byte)(cttsMillis & 0xFF);
							}

							// Sample data follows the header bytes, so packet size is sample size
							// plus metaExtraBytes.
							System.arraycopy(rdPacket.getBuffer(),rdPacket.boffset,dst, metaExtraBytes, sampleLength1);

							if(sampleLength1 >= 5) // header bytes + mp3 hdr len
							{
								// For audio codec 2, the four bytes after the first header byte
								// are parsed as a frame header until one syncs, which sets the
								// rate, samples per frame and object type.
								if(trackType == 8 && audioCodec == 2)
								{
									if(mp3SampleRate < 0)
									{
										if(mp3HeaderBytes==null)
										{
											mp3HeaderBytes = new byte[4];
											mp3HeaderData = new MP3HeaderData();
										}
										
										System.arraycopy(packet.getData(), 1, mp3HeaderBytes, 0, 4);
										int mp3HeaderData1 = MP3BufferedDecoder.syncHeader((byte)0, mp3HeaderBytes, mp3HeaderData);
	
										if(mp3HeaderData1 != 0)
										{
											MP3BufferedDecoder.decodeHeader(mp3HeaderData1, 0, mp3HeaderData);
											mp3SampleRate = MP3BufferedDecoder.frequency(mp3HeaderData);
											mp3SamplesPerFrame = MP3BufferedDecoder.samples_per_frame(mp3HeaderData);
											mp3ObjectType = MP3Utils.layerToObjectType(mp3HeaderData.h_layer);
										}
									}
									
									if(audioConfigPending)
									{
										audioConfigPending = false;
									}
									
									// Same sample-clock smoothing as for AAC, using
									// mp3SamplesPerFrame; the holder created below takes the
									// adjusted timecode.
									if(mp3SampleRate > 0 && audioTimescale != mp3SampleRate)
									{
										// keep timecodes on a steady sample clock
										if(lastMp3Rate != -1 && lastMp3Rate == mp3SampleRate)
										{
											long sw = mp3TimeBase + mp3SamplesPerFrame;
											long sl = Math.round((sw*1000.0) / lastMp3Rate);
											int diff = (int)Math.abs(sl-timecodeAbs);
											if(debugMp3Timestamps)
												System.out.println(Base64.lastIndexOf("", 117 - 63)+diff+Base64.lastIndexOf("", -20 - -30)+sl+""+timecodeAbs+""+lastMp3Rate+""+audioTimescale);
											if(diff <= 1)
											{
												mp3TimeBase = sw;
												timecode = Math.round((double)(sw*90000) / lastMp3Rate);
											}
											else
											{
												mp3TimeBase = Math.round((double)(timecodeAbs*lastMp3Rate)/1000.0);
												if(debugMp3Timestamps)
													System.out.println(Base64.lastIndexOf("", 1160 / 169)+mp3TimeBase);
											}
										}
										else
										{
											lastMp3Rate = mp3SampleRate;
											mp3TimeBase = Math.round((double)(timecodeAbs*lastMp3Rate)/1000.0);
										}
									}	
								}
							}
							
							// The holder pairs the packet with its 90000-tick timecode, smoothed
							// for audio when smoothing applies.
							CupertinoPacketHolder audioPacketHolder = new CupertinoPacketHolder(packet,timecode);
					        cursorHolders.add(audioPacketHolder);
						}

						// The stop checks below look at the new position, so the sample that
						// triggers a stop is left for the next chunk.
						cursor.moveNextSample();

						if (cursor.isAtEnd())
							break;
						
						long currVideoSample = cursor.getVideoSample();
						
						// A non-negative last sample stops at the next chunk's keyframe; -2 stops
						// once time passes the item's stop timecode; -1 reads until the cursor
						// ends.
						if(videoEnd>=0 && currVideoSample>=videoEnd)
							break;
						else if(videoEnd==(-2))
						{
							if(cursor.getTimeMillis() > timecodeEnd)
								break;
						}
						
					}

					// The keyframe path passes the video codec, while the time-based path passes
					// -1.
					chunker.fillChunk(httpContext, indexer, index, chunkedHTTPMode, chunk, cursorHolders, videoCodec, audioCodec, id3Frames, groupFrames);
				}
				
				else
				{				
					// Time-based path: stream mode 2 for audio codec 2, otherwise 3, matching
					// indexFile.
					chunk.setStreamMode(audioCodec == 2 ? 2 : 3);
					
					long timecodeMillis = cursor.isAtEnd()?0:cursor.getTimeMillis();
					long timeStamp = cursor.isAtEnd()?0:cursor.getTimeScaled(90000);
		
					// Audio is repositioned only when the cursor is before the chunk start or at
					// least half a max chunk past it. With start 20000 and max 10000, it seeks
					// below 20000 or from 25000 on, so consecutive chunks continue without a seek.
					// An ended cursor reads as time 0.
					if(timecodeMillis < timecodeStart || timecodeMillis >= (timecodeStart + (long)(maxChunkMillis/2)))
					{
						long audioTimecode = cursor.audioTimeMillisToTimecode(timecodeStart);
						long audioSample = cursor.audioTimecodeToSample(audioTimecode);
						cursor.setAudioSample(audioSample);
					}
					
					List<CupertinoPacketHolder> cursorHolders = new ArrayList<CupertinoPacketHolder>();					
	
					// A single description tracker, used only by audio in this branch.
					long lastSampleDesc = -1;

					while(true)
					{
						int trackType = cursor.getCurrentType();
						long timecodeAbs = cursor.getTimeMillis();
						long timecode = cursor.getTimeScaled(90000);
						long sample = cursor.getSample();
						
						boolean writeSample = true;
						int metaExtraBytes = 1;
						int cttsMillis = 0;
						
						long sampleDesc = getSampleDesc(cursor, sample, trackType);
						// Only audio and types 18 and 15 are written; video and any other type are
						// skipped, as is the sample at onMetadataSample.
						switch (trackType)
						{
							case 8:
								if (lastSampleDesc != sampleDesc)
								{
									byte[] aacHeaderBytes = getAudioCodecConfig(sampleDesc);
									
									if(aacHeaderBytes != null)
									{
										AMFPacket aacHeader = new AMFPacket(8, 0, aacHeaderBytes.length+2);
										aacHeader.setAbsTimecode(timecodeAbs);
										CupertinoPacketHolder aacHeaderHolder = new CupertinoPacketHolder(aacHeader,timecode);								
								        cursorHolders.add(aacHeaderHolder);
								        
										byte[] dst = aacHeader.getData();
										dst[0] = -81;
										System.arraycopy(aacHeaderBytes, 0, dst, 2, aacHeaderBytes.length);

										if(audioConfigPending)
										{
											AACFrame aacFrame = AACUtils.decodeAACCodecConfig(aacHeaderBytes, 0);
											if(aacFrame != null)
											{
												// Logs the first decoded AAC config, with a
												// different message above 2 channels or 48000 Hz.
												if (aacFrame.getChannels() > 2 || aacFrame.getSampleRate() > 48000)
													WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.equals(-2 - 30, "") + stream.getContextStr() + Base64.lastIndexOf("", 27 * 33) + aacFrame.toString());
												else
													WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.equals(43 * 43, "") + stream.getContextStr() + Base64.lastIndexOf("", 70 + 15) + aacFrame.toString());
											}
											
											audioConfigPending = false;
										}
										
									}
									
									lastSampleDesc = sampleDesc;
								}
								
								if (audioCodec == 10)
									metaExtraBytes += 1;
								break;
							case 18: 
							case 15:
								if(onMetadataSample >= 0 && sample == onMetadataSample)
									writeSample = false;
								break;
							default:
								writeSample = false;
								break; 
						}
						
						if(writeSample)
						{

							int sampleLength1 = 0;
							
							H264ReadAheadPacket rdPacket = getReadAheadPacket(trackType, sample);
							if(rdPacket != null)
							{
								sampleLength1 = (int)rdPacket.getSize();
							}
							
							// Same packet layout as the keyframe path; metaExtraBytes is at most 2
							// here, so no composition bytes are written.
							if(sampleLength1 > 0)
							{
								AMFPacket packet = new AMFPacket(trackType, 0, sampleLength1 + metaExtraBytes);
								packet.setAbsTimecode(timecodeAbs); 
								byte[] dst = packet.getData();
								dst[0] = getFirstByte(cursor);
								
								if (metaExtraBytes > 1)
									dst[1] = 1;	// follows the packet header which aligns with the FLV structure
								
								if(metaExtraBytes > 2)
								{
			                        dst[2] = (byte)((cttsMillis >> 16) & 0xFF);
			                        dst[3] = (byte)((cttsMillis >> 8) & 0xFF);
			                        dst[4] = (byte)(cttsMillis & 0xFF);
								}

								System.arraycopy(rdPacket.getBuffer(),rdPacket.boffset,dst, metaExtraBytes, sampleLength1);

								CupertinoPacketHolder audioPacketHolder = new CupertinoPacketHolder(packet,timecode);
						        cursorHolders.add(audioPacketHolder);
							}
						}
						
						
	
						cursor.moveNextSample();
	
						if (cursor.isAtEnd())
							break;
	
						// Stops at the first sample at or after the item's stop time, which stays
						// under the cursor for the next chunk.
						if(cursor.getTimeMillis() >= timecodeEnd)
							break;
						
					}
	
					chunker.fillChunk(httpContext, indexer, index, chunkedHTTPMode, chunk, cursorHolders, -1, audioCodec, id3Frames, groupFrames);
				}

			}
			catch (Exception e)
			{
				// Errors are logged with a stack trace; the chunk keeps whatever start and
				// duration were set before the failure.
				WMSLoggerFactory.getLogger(MediaReaderH264Cupertino.class).error(Base64.lastIndexOf("", 29 * 13) + e.toString());
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Builds a video segment from packet holders that fillChunk filled. Each non-config video
	 * packet becomes a media packet timed in 90000 ticks, written as styp, sidx, moof and mdat
	 * into one buffer and saved under a name carrying the item index. An initialization moov with
	 * empty sample tables is saved alongside. Neither the lock nor the cursor is used.
	 */
	public void writeDashChunk(HTTPStreamerApplicationContextCupertinoStreamer httpContext, IHTTPStreamerCupertinoIndex indexer, IHTTPStreamerCupertinoIndexItem index, boolean chunkedHTTPMode, LiveStreamPacketizerCupertinoChunk chunk, List<CupertinoPacketHolder> cursorHolders, int offset, int chunkNumber, ID3Frames id3Frames, ID3Frames id3FramesMP3)
	{
		try
		{
			String appRoot = Base64.lastIndexOf("", 13 - -35);
			int fileNumber = index.getIndex();
			SmoothStreamingPendingFragment fragment = new SmoothStreamingPendingFragment();
			long adjusted_timecode = -1;
	        
			// 90000 ticks per second for all segment and track timing.
			int twoMinuteTB = 90000;
			for(CupertinoPacketHolder pktHolder:cursorHolders)
			{
				AMFPacket pkt = pktHolder.getPacket();
				byte[] videoHeaders = pkt.getData();
				// Media starts after the five header bytes fillChunk writes for video.
				int mediaDataOffset = 1 + 4;
				int mediaLength = pkt.getSize() - mediaDataOffset;
				// Audio, data and video config packets are left out of the segment.
				if(pkt.getType() != 9 || FLVUtils.isVideoCodecConfig(pkt))
					continue;
				
				// Milliseconds become ticks: 2000 ms gives 90000 * 2000 / 1000 = 180000, and a 40
				// ms composition offset gives 3600.
				adjusted_timecode = twoMinuteTB*pkt.getAbsTimecode()/1000;
				int ctts = twoMinuteTB*FLVUtils.getVideoTimecodeOffset(pkt)/1000;
				int frameType = FLVUtils.getFrameType(pkt.getFirstByte());

				RTPPacketFragmentList fragmentList = new RTPPacketFragmentList();
				fragmentList.addPacketFragment(new RTPPacketFragment(videoHeaders, mediaDataOffset, mediaLength));
				
				SmoothStreamingMediaPacket dataPacket = new SmoothStreamingMediaPacket();
				dataPacket.setType(9);
		
				dataPacket.getFragmentList().addPacketFragments(fragmentList);
				dataPacket.setTimecode(adjusted_timecode);
				dataPacket.setCTTS(ctts);
				dataPacket.setFrameType(frameType);
				
				fragment.frames.add(dataPacket);
				fragment.size += fragmentList.size();
				// The segment starts at the first frame's timecode.
				if (fragment.startTime == -1)
					fragment.startTime = adjusted_timecode;
			}

			// Duration spans the first to the last frame start; frames at 0, 3000 and 6000 give
			// 6000.
			fragment.duration = adjusted_timecode - fragment.startTime;
			
			SmoothStreamingFragmentWriterContext writerContext = new SmoothStreamingFragmentWriterContext();
			SmoothStreamingFragmentWriterMedia writerMedia = new SmoothStreamingFragmentWriterMedia();
			
			writerMedia.packets = fragment.frames;
			
			writerMedia.lastTimecode = adjusted_timecode;
			writerMedia.writeUUID = false;
			writerMedia.timescaleAdjust = 1;
			writerMedia.timescale = twoMinuteTB;
			writerMedia.sequenceNumber = fileNumber;
			writerMedia.playReadySampleData = null;

			writerMedia.startTimecode = fragment.startTime;
			writerMedia.duration = fragment.duration;
			writerMedia.trunFlags = 0x00000B05;

			writerMedia.trackId = 1;
			writerMedia.trackType = 9;
			writerMedia.trackCodec = 7;
			writerMedia.trackTimescale = twoMinuteTB;
			writerMedia.trackDuration = fragment.duration;
			writerMedia.trackWidth = 0;
			writerMedia.trackHeight = 0;
			writerMedia.trackAVCCBytes = null;

			{
				// The track config and display size come from the indexer's video codec info. The
				// stored config is split into SPS and PPS sets, rebuilt into AVC config bytes,
				// then decoded for width and height. A failure at any step leaves width and height
				// 0, and no config bytes if the rebuild failed.
				MediaCodecInfoVideo codecInfoVideo = indexer.getCodecInfoVideo();
				if(codecInfoVideo != null)
				{
					byte[] videoCodecConfig = codecInfoVideo.getCodecConfig();
					if(videoCodecConfig != null)
					{
						H264CodecConfigParts codecConfigParts = H264Utils.breakApartAVCC(videoCodecConfig, 0, videoCodecConfig.length);
						if (codecConfigParts != null)
						{
					        RTPPacketCodecConfigInfo codecConfigInfo = new RTPPacketCodecConfigInfo();
					        codecConfigInfo.sps = codecConfigParts.sps;
					        codecConfigInfo.ppss = new ArrayList<>();
					        codecConfigInfo.ppss.addAll(codecConfigParts.ppss);
							byte[] avcCBytes = H264Utils.codecConfigInfoToAVCC(codecConfigInfo, codecConfigParts.profileLevel);
							if (avcCBytes != null)
							{
								writerMedia.trackAVCCBytes = avcCBytes;
							
	
								H264CodecConfigInfo codecConfig = H264Utils.decodeAVCC(writerMedia.trackAVCCBytes);
								if (codecConfig != null)
								{
									writerMedia.trackWidth = codecConfig.getDisplayWidth();
									writerMedia.trackHeight = codecConfig.getDisplayHeight();
								}
							}
						}
					}
				}
			}

			// Buffer size is the fragment header size plus all media bytes, as reported by the
			// writer.
			int fragmentOnly = SmoothStreamingFragmentWriter.getFragmentSizeDASH(writerMedia, false, true);
			int mediaSize = SmoothStreamingFragmentWriter.getMediaSize(writerMedia);
	
			byte[] primaryBuffer = new byte[fragmentOnly + mediaSize];
			int primaryPtr = 0;
			int primaryPtr2 = 0;
	
			primaryPtr = SmoothStreamingFragmentWriter.writeAtomSTYP(primaryBuffer, primaryPtr, writerContext, writerMedia);
			// The sidx is given the buffer space left after styp.
			primaryPtr2 = SmoothStreamingFragmentWriter.writeAtomSIDX(primaryBuffer, primaryPtr, writerContext, (primaryBuffer.length - primaryPtr), writerMedia);
			primaryPtr = primaryPtr2;
			primaryPtr2 = SmoothStreamingFragmentWriter.writeStartMOOF(primaryBuffer, primaryPtr, writerContext);
			primaryPtr2 = SmoothStreamingFragmentWriter.writeAtomMFHD(primaryBuffer, primaryPtr2, writerContext, writerMedia);
			primaryPtr2 = SmoothStreamingFragmentWriter.writeStartTRAF(primaryBuffer, primaryPtr2, writerContext);
			primaryPtr2 = SmoothStreamingFragmentWriter.writeAtomTFHD(primaryBuffer, primaryPtr2, writerContext, writerMedia);
			// TRUN is given the fragment header size minus the bytes before moof.
			primaryPtr2 = SmoothStreamingFragmentWriter.writeAtomTRUNDASH(primaryBuffer, primaryPtr2, writerContext, fragmentOnly - primaryPtr, writerMedia);
			primaryPtr2 = SmoothStreamingFragmentWriter.writeAtomSDTP(primaryBuffer, primaryPtr2, writerContext, writerMedia);
			if (writerMedia.writeUUID)
				primaryPtr2 = SmoothStreamingFragmentWriter.writeAtomUUID(primaryBuffer, primaryPtr2, writerContext, writerMedia);
			if (writerMedia.playReadySampleData != null)
				primaryPtr2 = SmoothStreamingFragmentWriter.writeAtomPlayReadyTrackUUID(primaryBuffer, primaryPtr2, writerContext, writerMedia);
			primaryPtr2 = SmoothStreamingFragmentWriter.writeStopTRAF(primaryBuffer, primaryPtr2, writerContext);
			primaryPtr = primaryPtr2;
			primaryPtr2 = SmoothStreamingFragmentWriter.writeStopMOOF(primaryBuffer, primaryPtr, writerContext);
			primaryPtr = primaryPtr2;
			// Media bytes are copied fragment by fragment into mdat, in the same packet order the
			// trun describes.
			primaryPtr2 = SmoothStreamingFragmentWriter.writeStartMDAT(primaryBuffer, primaryPtr, writerContext);
			int packetCount = writerMedia.packets.size();
			for (int p = 0; p < packetCount; p++)
			{
				SmoothStreamingMediaPacket packet = writerMedia.packets.get(p);
				for (RTPPacketFragment f : (List<RTPPacketFragment>) (List) packet.getFragmentList().getFragments())
				{
					System.arraycopy(f.getBuffer(), f.getOffset(), primaryBuffer, primaryPtr2, f.getLen());
					primaryPtr2 += f.getLen();
				}
			}
			primaryPtr = primaryPtr2;
			primaryPtr2 = SmoothStreamingFragmentWriter.writeStopMDAT(primaryBuffer, primaryPtr2, writerContext);
			primaryPtr = primaryPtr2;

	
			// The file name comes from a pattern whose token is replaced by the item index; an
			// existing file of that name is deleted first.
			String fragName = Base64.lastIndexOf("", 1591 / 229).replace(FileChunk.equals(92 - 43, ""), fileNumber + "");
	
		    File tmpFrag = new File(appRoot + fragName);
		    
		    if (tmpFrag.exists())
		    	tmpFrag.delete();
	        
	    	RandomAccessFile raf;
	
	    	raf = new RandomAccessFile(appRoot + fragName, Base64.lastIndexOf("", 55 * 9));
	    	raf.write(primaryBuffer,0,primaryBuffer.length);
	    	raf.close();


		    
			// Initialization segment in a fixed 10240-byte buffer. Each start writer is paired
			// with its stop writer so the nested boxes close in order.
			byte[] buffer = new byte[10240];
			int ptr = 0;

			ptr = SmoothStreamingFragmentWriter.writeAtomFTYP(buffer, ptr, writerContext, writerMedia);
			ptr = SmoothStreamingFragmentWriter.writeStartMOOV(buffer, ptr, writerContext);
			ptr = SmoothStreamingFragmentWriter.writeAtomMVHD(buffer, ptr, writerContext, writerMedia);
			ptr = SmoothStreamingFragmentWriter.writeAtomIODS(buffer, ptr, writerContext, writerMedia);
			ptr = SmoothStreamingFragmentWriter.writeStartMVEX(buffer, ptr, writerContext);
			ptr = SmoothStreamingFragmentWriter.writeAtomTREX(buffer, ptr, writerContext, writerMedia);
			ptr = SmoothStreamingFragmentWriter.writeStopMVEX(buffer, ptr, writerContext);
			ptr = SmoothStreamingFragmentWriter.writeStartTRAK(buffer, ptr, writerContext);
			ptr = SmoothStreamingFragmentWriter.writeAtomTKHD(buffer, ptr, writerContext, writerMedia);
			ptr = SmoothStreamingFragmentWriter.writeStartMDIA(buffer, ptr, writerContext);
			ptr = SmoothStreamingFragmentWriter.writeAtomMDHD(buffer, ptr, writerContext, writerMedia);
	       	ptr = SmoothStreamingFragmentWriter.writeAtomHDLR(buffer, ptr, writerContext, writerMedia);
	        ptr = SmoothStreamingFragmentWriter.writeStartMINF(buffer, ptr, writerContext);
	        ptr = SmoothStreamingFragmentWriter.writeAtomVMHD(buffer, ptr, writerContext, writerMedia);
	        ptr = SmoothStreamingFragmentWriter.writeStartDINF(buffer, ptr, writerContext);
	        ptr = SmoothStreamingFragmentWriter.writeAtomDREF(buffer, ptr, writerContext, writerMedia);
	        ptr = SmoothStreamingFragmentWriter.writeStopDINF(buffer, ptr, writerContext);
	        ptr = SmoothStreamingFragmentWriter.writeStartSTBL(buffer, ptr, writerContext);
	        ptr = SmoothStreamingFragmentWriter.writeAtomSTSD(buffer, ptr, writerContext, writerMedia);
	        ptr = SmoothStreamingFragmentWriter.writeAtomSTTSEmpty(buffer, ptr, writerContext, writerMedia);
	        ptr = SmoothStreamingFragmentWriter.writeAtomSTSCEmpty(buffer, ptr, writerContext, writerMedia);
	        ptr = SmoothStreamingFragmentWriter.writeAtomSTSZEmpty(buffer, ptr, writerContext, writerMedia);
	        ptr = SmoothStreamingFragmentWriter.writeAtomSTCOEmpty(buffer, ptr, writerContext, writerMedia);
	        ptr = SmoothStreamingFragmentWriter.writeStopSTBL(buffer, ptr, writerContext);
	        ptr = SmoothStreamingFragmentWriter.writeStopMINF(buffer, ptr, writerContext);
	        ptr = SmoothStreamingFragmentWriter.writeStopMDIA(buffer, ptr, writerContext);
	        ptr = SmoothStreamingFragmentWriter.writeStopTRAK(buffer, ptr, writerContext);
	        ptr = SmoothStreamingFragmentWriter.writeStopMOOV(buffer, ptr, writerContext);

			// The initialization file has a fixed name, so each call overwrites it.
			String moovFragName = FileChunk.equals(115 - 78, "");
	        
		    tmpFrag = new File(appRoot + moovFragName);
		    
		    if (tmpFrag.exists())
		    	tmpFrag.delete();
		    		        
	    	raf = new RandomAccessFile(appRoot + moovFragName, FileChunk.equals(39 * 49, ""));
	    	raf.write(buffer,0,ptr);
	    	raf.close();
		}
		catch(Exception ex)
		{
			// Any failure is logged and printed; files already written stay on disk.
			WMSLoggerFactory.getLogger(MediaReaderH264Cupertino.class).error(FileChunk.equals(29 + 101, "") + ex.toString());
			ex.printStackTrace();
		}	
		
	}
}
