/*
 * Turns a live stream's FLV-style audio and video packets into Smooth Streaming fragments for the
 * packetizer given to init. Each packet enters handlePacket, optionally passes through the packet
 * sorter, and in handlePacketSorted either fills the audio or video media info from a codec config
 * packet or is appended, possibly PlayReady-encrypted, to the open pending fragment of its track.
 * An audio fragment closes on a duration target and a video fragment on a key frame. Closed
 * fragments queue until more than readAheadSize are waiting, then the oldest gets a moof header
 * built from its frames plus the start times and durations of the ones after it. Timecodes are
 * held in 100-nanosecond units, and startStream must follow init because it clears the
 * packetizer's fragments.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.drm.playready.PlayReadyEncryptionResult;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadySampleData;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragmentList;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.live.LiveReceiverPacketSorter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

/**
 * Holds per-stream fragmenting state in plain fields with no synchronization, so packets for one
 * stream are expected to arrive through one caller at a time.
 */
public class SmoothStreamingPacketHandler
{
	/**
	 * Parsed H.264 parameter sets; until this is non-null no video frame is fragmented, and it is
	 * also used to split frames into delimited NAL units for media version 1.
	 */
	protected H264CodecConfigParts h264CodecConfigPart = null;
	/**
	 * Filled from the AAC or MP3 config and passed with every audio header; a non-null
	 * WaveFormatEx here is what lets audio frames be queued at all.
	 */
	protected SmoothStreamingMediaInfoAudio mediaInfoAudio = new SmoothStreamingMediaInfoAudio();
	protected SmoothStreamingMediaInfoVideo mediaInfoVideo = new SmoothStreamingMediaInfoVideo();
	/**
	 * Fragment currently receiving frames for its track; null between a fragment closing and the
	 * next accepted packet.
	 */
	protected SmoothStreamingPendingFragment pendingVideoFragment = null;
	protected SmoothStreamingPendingFragment pendingAudioFragment = null;
	/**
	 * Closed fragments waiting for header building; the oldest is only written once more than
	 * readAheadSize follow it.
	 */
	protected List<SmoothStreamingPendingFragment> pendingVideoFragments = new ArrayList<SmoothStreamingPendingFragment>();
	protected List<SmoothStreamingPendingFragment> pendingAudioFragments = new ArrayList<SmoothStreamingPendingFragment>();

	/**
	 * Video frames are dropped until the first key frame, so every stream's first video fragment
	 * starts on a key frame.
	 */
	protected boolean waitingForKeyFrame = true;
	/**
	 * Last accepted timecode per track in 100-ns units, -1 meaning none yet; packets earlier than
	 * this are dropped.
	 */
	protected long lastAdjAudioTimecode = -1;
	protected long lastAdjVideoTimecode = -1;
	/**
	 * Allows one backwards-timecode warning per track until the next reset.
	 */
	protected boolean lastAdjAudioTimecodeWarning = true;
	protected boolean lastAdjVideoTimecodeWarning = true;
	/**
	 * Counts dropped backwards packets in a row; any forward packet puts it back to 0, and more
	 * than 10 triggers resetStream.
	 */
	protected int lastAdjAudioTimecodeBackwardsCount = 0;
	protected int lastAdjVideoTimecodeBackwardsCount = 0;

	protected boolean videoExists = false;
	/**
	 * Set when a key frame is accepted and cleared when an audio fragment closes.
	 */
	protected boolean videoHitKeyFrame = false;
	/**
	 * Consecutive key frames that were not allowed to close a too-short video fragment; the fourth
	 * one closes it anyway.
	 */
	protected int videoMinDurationSkipBreakCount = 0;

	protected LiveStreamPacketizerSmoothStreaming smoothStreamingPacketizer = null;

	protected PlayReadyEncryptor playReadyEncryptorAudio = null;
	protected PlayReadyEncryptor playReadyEncryptorVideo = null;

	/**
	 * Durations of the first three closed video fragments, used for a single log line on fragment
	 * lengths.
	 */
	protected long[] fragmentDurations = new long[3];
	protected int fragmentDurationIndex = 0;

	/**
	 * Reorders packets when the packetizer's packetSortTime is positive; replaced on every reset
	 * so buffered packets are discarded.
	 */
	protected LiveReceiverPacketSorter packetSorter = new LiveReceiverPacketSorter();

	/**
	 * Must be called before any other method, since every other path reads the packetizer's
	 * settings through this field.
	 */
	public void init(LiveStreamPacketizerSmoothStreaming smoothStreamingPacketizer)
	{
		this.smoothStreamingPacketizer = smoothStreamingPacketizer;
	}

	public void startStream(IMediaStream stream)
	{
		// Resets all fragment state, including the packetizer's audio and video fragments, before
		// the start is logged.
		clearPendingState();
		
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(com.lanteza.util.Base64.lastIndexOf("", 447/130) + smoothStreamingPacketizer.getContextStr() + "");
	}

	/**
	 * Lighter than clearPendingState: clears timecode tracking, the short-fragment counter and the
	 * sorter, but keeps pending fragments, media info and the key-frame wait state, so fragmenting
	 * continues from the next packet.
	 */
	public void resetStream(IMediaStream stream)
	{
		lastAdjAudioTimecode = -1;
		lastAdjVideoTimecode = -1;
		lastAdjAudioTimecodeWarning = true;
		lastAdjVideoTimecodeWarning = true;
		lastAdjAudioTimecodeBackwardsCount = 0;
		lastAdjVideoTimecodeBackwardsCount = 0;
		videoMinDurationSkipBreakCount = 0;
		packetSorter = new LiveReceiverPacketSorter();
	}

	/**
	 * Full reset used at stream start: everything resetStream clears plus the key-frame wait, the
	 * video flags, the duration log ring, both pending fragments and lists, and the packetizer's
	 * stored fragments.
	 */
	private final void clearPendingState()
	{
		waitingForKeyFrame = true;
		lastAdjAudioTimecode = -1;
		lastAdjVideoTimecode = -1;
		lastAdjAudioTimecodeWarning = true;
		lastAdjVideoTimecodeWarning = true;
		lastAdjAudioTimecodeBackwardsCount = 0;
		lastAdjVideoTimecodeBackwardsCount = 0;
		videoMinDurationSkipBreakCount = 0;
		videoExists = false;
		videoHitKeyFrame = false;
		fragmentDurations = new long[3];
		fragmentDurationIndex = 0;
		packetSorter = new LiveReceiverPacketSorter();
		
		pendingAudioFragment = null;
		pendingVideoFragment = null;
		pendingAudioFragments.clear();
		pendingVideoFragments.clear();

		smoothStreamingPacketizer.clearFragmentAudio();
		smoothStreamingPacketizer.clearFragmentVideo();
	}

	/**
	 * Sums the gaps between consecutive frame timecodes plus the gap from the last frame to
	 * durationNow; a negative gap is replaced by the previous non-negative gap (0 if none yet).
	 * Example: frames at 0, 400000, 300000 with durationNow 700000 give 400000 + 400000 (backwards
	 * gap replaced) + 400000 = 1,200,000. An empty fragment yields 0.
	 */
	public long recalculateDuration(SmoothStreamingPendingFragment frag, long durationNow)
	{
		long duration = 0;
		long timecode = -1;
		// Despite its name this holds the last non-negative gap between frames, not a timecode.
		long lastTimecode = 0;
		for (int i = 0; i < frag.frames.size(); i++)
		{
			SmoothStreamingMediaPacket mpkt = frag.frames.get(i);
			long thisTimecode = mpkt.getTimecode();

			if (timecode >= 0)
			{
				long packetDuration = thisTimecode - timecode;
				if (packetDuration < 0)
				{
					packetDuration = lastTimecode;
				}
				else
					lastTimecode = packetDuration;

				duration += packetDuration;
			}

			timecode = thisTimecode;
		}
		// Only when at least one frame exists does the tail gap to durationNow count.
		if (timecode >= 0)
		{
			long packetDuration = durationNow - timecode;
			if (packetDuration < 0)
				packetDuration = lastTimecode;
			duration += packetDuration;
		}

		return duration;
	}

	/**
	 * With packetSortTime at 0 or less packets go straight through; otherwise the sorter buffers
	 * them and releases, in order, those it considers ready, which may be none or several per
	 * call.
	 */
	public void handlePacket(long streamID, IMediaStream stream, AMFPacket amfPacket)
	{
		if (smoothStreamingPacketizer.packetSortTime <= 0)
		{
			handlePacketSorted(streamID, stream, amfPacket);
		}
		else
		{
			packetSorter.addPacket(amfPacket, streamID);
			List<AMFPacket> sortedPackets = packetSorter.getPackets(streamID, smoothStreamingPacketizer.packetSortTime);
			if (sortedPackets.size() > 0)
			{
				for (AMFPacket pkt : sortedPackets)
					handlePacketSorted(streamID, stream, pkt);
			}
		}
	}

	/**
	 * Handles one packet whose data starts with an FLV tag body: audio is type 8 and video type 9,
	 * and any other type or a too-short packet is ignored. Every exception inside is logged and
	 * swallowed, and the backwards-timecode check at the end still runs.
	 */
	public void handlePacketSorted(long streamID, IMediaStream stream, AMFPacket amfPacket)
	{
		int packetType = amfPacket.getType();
		int packetSize = amfPacket.getSize();
		long absTimecode = amfPacket.getAbsTimecode();
		// Example: absTimecode 2000 ms becomes 20,000,000, so every duration and setting in
		// milliseconds below is multiplied by 10000 before comparing.
		long timecode = 10000L * absTimecode; // milliseconds -> 100 nanoseconds
		try
		{
			// 8 = audio packet
			if (packetType == 8)
			{
				if (packetSize >= 2)
				{
					byte[] packetData = amfPacket.getData();
					// First byte carries the FLV audio codec id; for AAC the second byte is the
					// packet type, 0 for config and 1 for raw frames.
					int audioHeader = packetData[0] & 0xFF;
					int audioCodecType = packetData[1] & 0xFF;
					int audioCodecId = FLVUtils.getAudioCodec(audioHeader);
					// 10 = AAC, 2 = MP3
					if (audioCodecId == 10 || audioCodecId == 2)
					{
						// AAC packets that are not raw frames only matter when they are config
						// packets; other AAC packet types are skipped.
						if (audioCodecId == 10 && audioCodecType != 1)
						{
							// AAC codec config packet
							if (audioCodecType == 0)
							{
								// Config bytes start after the two header bytes; when they decode,
								// rate and channels come from them and block size is channels
								// times 2 bytes for 16-bit samples, e.g. 2 channels give 4.
								AACFrame aac = AACUtils.decodeAACCodecConfig(packetData, 2);
								if (aac != null)
								{
									mediaInfoAudio.setAudioSamplingRate(aac.getSampleRate());
									mediaInfoAudio.setAudioChannels(aac.getChannels());
									mediaInfoAudio.setAudioBitsPerSample(16);
									mediaInfoAudio.setAudioPacketSize(aac.getChannels() << 1);
								}

								mediaInfoAudio.setAudioFourCC(com.lanteza.util.Base64.lastIndexOf("", -46 - 29));
								mediaInfoAudio.setAudioTag(FileChunk.equals(205 / 54, ""));

								// The WaveFormatEx set here also unlocks frame handling for AAC in
								// the branch below.
								byte[] waveFormatBytes = AACUtils.codecConfigToWaveFormatEX(packetData, 2, packetSize - 2);
								mediaInfoAudio.setAudioWaveFormatEx(waveFormatBytes);
							}
						}
						else
						{
							// MP3 media info is derived once, from the first MP3 packet, because
							// later packets see a non-null WaveFormatEx.
							if (audioCodecId == 2 && mediaInfoAudio.getAudioWaveFormatEx() == null)
							{
								// Needs the header byte plus 4 bytes of MP3 frame header.
								if (packetSize < 5)
									return;

								byte[] writeBuffer = new byte[4];

								// set the mp3 waveformatex
								System.arraycopy(packetData, 1, writeBuffer, 0, writeBuffer.length);
								byte[] waveFormatBytes = MP3Utils.mp3FrameToWaveFormatEX(writeBuffer);
								if (waveFormatBytes != null)
								{
									mediaInfoAudio.setAudioWaveFormatEx(waveFormatBytes);
								}

								// get audio information for the audio tag in the manifest
								MP3HeaderData headerData = new MP3HeaderData();
								int syncHeader = MP3BufferedDecoder.syncHeader((byte) 0x00, writeBuffer, headerData);
								// A zero sync result means no frame header was found, so rate and
								// channels stay unset while FourCC and tag are still written.
								if (syncHeader != 0)
								{
									MP3BufferedDecoder.decodeHeader(syncHeader, 0, headerData);

									int audioChannels = 2;
									int audioSampleRate = MP3BufferedDecoder.frequency(headerData);
									// channels by mode: 2, 2, 2, 1    (stereo, jointstereo, dualchannel, mono)
									switch (headerData.h_mode)
									{
										case 0:
											audioChannels = 2;
											break;
										case 1:
											audioChannels = 2;
											break;
										case 2:
											audioChannels = 2;
											break;
										case 3:
											audioChannels = 1;
											break;
									}
									mediaInfoAudio.setAudioSamplingRate(audioSampleRate);
									mediaInfoAudio.setAudioChannels(audioChannels);
									mediaInfoAudio.setAudioBitsPerSample(16);
									mediaInfoAudio.setAudioPacketSize(audioChannels << 1);
								}

								mediaInfoAudio.setAudioFourCC(FileChunk.equals(11 * 9, ""));
								// Layers below 3 get a different audio tag and a warning naming
								// the layer.
								if (headerData.h_layer < 3)
									mediaInfoAudio.setAudioTag(FileChunk.equals(891 / 145, ""));
								else
									mediaInfoAudio.setAudioTag(com.lanteza.util.Base64.lastIndexOf("", 404 / 89));

								// let the user know if there is an issue
								if (headerData.h_layer < 3)
								{
									String layerStr = FileChunk.equals(59 * 59, "") + MP3Utils.layerToObjectType(headerData.h_layer);
									WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(com.lanteza.util.Base64.lastIndexOf("", 94 + 116) + stream.getContextStr() + FileChunk.equals(44 + 115, "") + layerStr + FileChunk.equals(23 - -58, ""));
								}

							}

							// Audio frames are only fragmented once a config (AAC) or first frame
							// (MP3) has produced the WaveFormatEx.
							if (mediaInfoAudio.getAudioWaveFormatEx() != null)
							{
								if (pendingAudioFragment != null)
								{
									boolean endFragment = false;
									// The open fragment closes when a packet jumps before its
									// start or runs past the target audio duration. Example:
									// target 2000 ms gives 20,000,000; a fragment started at
									// 100,000,000 closes on a packet at 120,000,001.
									if (pendingAudioFragment.startTime >= 0 && (timecode < pendingAudioFragment.startTime || (timecode - pendingAudioFragment.startTime) > (smoothStreamingPacketizer.smoothFragmentTargetAudioDuration * 10000)))
										endFragment = true;

									if (endFragment)
									{
										if (videoHitKeyFrame)
										{
											videoHitKeyFrame = false;
										}

										// Duration runs from fragment start to the packet that
										// closes it; if that is negative (timecode went backwards)
										// it is rebuilt from frame gaps instead.
										pendingAudioFragment.duration = timecode - pendingAudioFragment.startTime;
										if (pendingAudioFragment.duration < 0)
											pendingAudioFragment.duration = recalculateDuration(pendingAudioFragment, timecode);

										pendingAudioFragments.add(pendingAudioFragment);
										// The packetizer is told the fragment ended before its
										// header is built, and headers are only produced for
										// fragments old enough to have readAheadSize successors.
										smoothStreamingPacketizer.endFragmentAudio(pendingAudioFragment.startTime, timecode);
										Map<Long, SmoothStreamingFragmentHeader> fragmentHeadersAudio = buildAudioFragmentHeaders(pendingAudioFragments);
										Iterator<Long> itrAudio = fragmentHeadersAudio.keySet().iterator();
										while (itrAudio.hasNext())
										{
											Long rtpStartTime = itrAudio.next();
											SmoothStreamingFragmentHeader fragHeaderAudio = fragmentHeadersAudio.get(rtpStartTime);
											smoothStreamingPacketizer.setFragmentAudioHeader(rtpStartTime, fragHeaderAudio, mediaInfoAudio);
										}
										fragmentHeadersAudio.clear();
										pendingAudioFragment = null;
									}
								}

								// Opens a new fragment starting at this packet's timecode when
								// none is open, including right after one closed on this packet.
								if (pendingAudioFragment == null)
								{
									pendingAudioFragment = new SmoothStreamingPendingFragment();
									if (pendingAudioFragment.startTime == -1)
										pendingAudioFragment.startTime = timecode;

									smoothStreamingPacketizer.startFragmentAudio(pendingAudioFragment.startTime);

									// Sample data for encryption is only created when the
									// packetizer has an audio encryptor.
									if (smoothStreamingPacketizer.playReadyEncryptorAudio != null)
										pendingAudioFragment.playReadySampleData = new PlayReadySampleData();
								}

								// Backwards packets are counted and dropped, but the fragment
								// opened above stays open.
								if (lastAdjAudioTimecode >= 0 && timecode < lastAdjAudioTimecode)
								{
									if (lastAdjAudioTimecodeWarning)
									{
										WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(FileChunk.equals(13 + 40, "") + smoothStreamingPacketizer.getContextStr() + FileChunk.equals(37 * 9, "") + timecode + "" + lastAdjAudioTimecode);
										lastAdjAudioTimecodeWarning = false;
									}
									lastAdjAudioTimecodeBackwardsCount++;
								}
								else
								{
									lastAdjAudioTimecode = timecode;
									lastAdjAudioTimecodeBackwardsCount = 0;

									// Payload skips the FLV audio byte, plus the AAC packet type
									// byte for AAC.
									int audioStartIndex = (audioCodecId == 10) ? 2 : 1;
									SmoothStreamingMediaPacket mediaPacket = new SmoothStreamingMediaPacket();
									mediaPacket.setType(8);
									mediaPacket.setTimecode(timecode);

									if (smoothStreamingPacketizer.playReadyEncryptorAudio != null)
									{
										// When the encryptor returns a result its fragments become
										// the packet payload and the result is kept in the
										// fragment's sample data for the PlayReady atom.
										PlayReadyEncryptionResult playReadyEncryptionResult = PlayReadyUtils.encryptAudio(smoothStreamingPacketizer.playReadyEncryptorAudio, packetData, audioStartIndex, packetSize - audioStartIndex);
										if (playReadyEncryptionResult != null)
										{
											mediaPacket.setFragmentList(playReadyEncryptionResult.getFragments());
											pendingAudioFragment.playReadySampleData.add(playReadyEncryptionResult);
										}
									}
									else
										mediaPacket.getFragmentList().addPacketFragment(new RTPPacketFragment(packetData, audioStartIndex, packetSize - audioStartIndex));

									// The packet goes both to the packetizer, keyed by fragment
									// start time, and into the fragment's own frame list used for
									// header writing and bitrate.
									smoothStreamingPacketizer.addFragmentAudioMediaPacket(pendingAudioFragment.startTime, mediaPacket);
									pendingAudioFragment.frames.add(mediaPacket);
									pendingAudioFragment.size += mediaPacket.getSize();
								}
							}
						}
					}
				}
			}
			// 9 = video packet
			else if (packetType == 9 && packetSize >= 5)
			{

				byte[] packetData = amfPacket.getData();
				int videoHeader = packetData[0] & 0xFF;
				int videoCodecType = packetData[1] & 0xFF;
				int videoCodecId = FLVUtils.getVideoCodec(videoHeader);

				// 7 = H.264
				if (videoCodecId == 7)
				{
					// Type 0 is the AVC config; other non-1 types are skipped.
					if (videoCodecType != 1)
					{
						// H.264 codec config packet
						if (videoCodecType == 0)
						{
							// Parameter sets from the config replace any earlier ones and produce
							// the codec private data for the manifest.
							h264CodecConfigPart = H264Utils.breakApartAVCC(packetData, 5, packetSize - 5);
							H264CodecConfigInfo codecConfigInfo = H264Utils.decodeAVCC(packetData, 5);
							if (h264CodecConfigPart != null)
							{
								byte[] codecPrivateData = H264Utils.configPartsToSmoothPrivateData(h264CodecConfigPart);
								mediaInfoVideo.setVideoCodecPrivateData(codecPrivateData);
							}
							mediaInfoVideo.setVideoWidth(codecConfigInfo.width);
							mediaInfoVideo.setVideoHeight(codecConfigInfo.height);
							mediaInfoVideo.setDisplayWidth(codecConfigInfo.displayWidth);
							mediaInfoVideo.setDisplayHeight(codecConfigInfo.displayHeight);
							mediaInfoVideo.setVideoFourCC(com.lanteza.util.Base64.lastIndexOf("", -65 - -1));
						}
					}
					else
					{
						int frameType = FLVUtils.getFrameType(videoHeader);
						int videoTimecodeOffset = 0;
						videoExists = true;

						if (videoCodecId == 7 && packetSize >= 5)
							videoTimecodeOffset = FLVUtils.getVideoTimecodeOffset(packetData) * 10000;
						else
							videoTimecodeOffset = 0;

						// frame type 1 = key frame
						if (!waitingForKeyFrame || frameType == 1)
						{
							videoHitKeyFrame = (frameType == 1);
							waitingForKeyFrame = false;

							// If no config packet was handled yet, the stream's stored config for
							// this timecode is parsed instead; without one the frame is dropped.
							if (h264CodecConfigPart == null)
							{
								AMFPacket cfgAMFPacket = stream.getVideoCodecConfigPacket(absTimecode);
								if (cfgAMFPacket != null)
									h264CodecConfigPart = H264Utils.breakApartAVCC(cfgAMFPacket.getData(), 5, cfgAMFPacket.getSize() - 5);
							}

							if (h264CodecConfigPart != null)
							{
								if (pendingVideoFragment != null)
								{
									// Only a key frame can close a video fragment, and never an
									// empty one.
									boolean endFragment = (frameType == 1) && pendingVideoFragment.frames.size() > 0;
									if (endFragment && smoothStreamingPacketizer.smoothMinimumVideoFragmentDuration > 0)
									{
										long videoDurationSoFar = (timecode - pendingVideoFragment.startTime);
										// Example: minimum 1000 ms gives 10,000,000; a key frame
										// 5,000,000 after start is skipped three times in a row,
										// and the fourth short key frame closes the fragment
										// anyway.
										if (videoDurationSoFar > 0 && videoDurationSoFar < (smoothStreamingPacketizer.smoothMinimumVideoFragmentDuration * 10000))
										{
											videoMinDurationSkipBreakCount++;
											if (videoMinDurationSkipBreakCount < 4)
												endFragment = false;
										}
									}

									if (endFragment)
									{
										pendingVideoFragment.duration = timecode - pendingVideoFragment.startTime;
										if (pendingVideoFragment.duration < 0)
											pendingVideoFragment.duration = recalculateDuration(pendingVideoFragment, timecode);

										pendingVideoFragments.add(pendingVideoFragment);
										smoothStreamingPacketizer.endFragmentVideo(pendingVideoFragment.startTime, timecode);
										videoMinDurationSkipBreakCount = 0;

										// Records the closed fragment's duration in the three-slot
										// ring.
										fragmentDurations[fragmentDurationIndex % fragmentDurations.length] = pendingVideoFragment.duration;
										fragmentDurationIndex++;
										// Since the index keeps growing, this is true only once,
										// when the third fragment closes.
										if (fragmentDurationIndex == fragmentDurations.length)
										{
											String fds = "";
											boolean durationsLookGood = true;
											for (int di = 0; di < fragmentDurations.length; di++)
											{
												if (di > 0)
													fds += "";
												// Integer division first, so 20,345,000 becomes 20
												// and then 2.0 seconds; any duration of 4.1 s or
												// more switches the log to a warning.
												double fdSeconds = fragmentDurations[di] / 1000000L / 10.0;
												if (fdSeconds >= 4.1)
													durationsLookGood = false;
												fds += fdSeconds + "";
											}
											if (durationsLookGood)
												WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(com.lanteza.util.Base64.lastIndexOf("", 29 * 35) + smoothStreamingPacketizer.getContextStr() + com.lanteza.util.Base64.lastIndexOf("", 31 * 61) + fds + "");
											else
												WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(com.lanteza.util.Base64.lastIndexOf("", 119 - 39) + smoothStreamingPacketizer.getContextStr() + FileChunk.equals(1108 / 166, "") + fds + "");
										}

										// Headers are handed to the packetizer keyed by each
										// fragment's start time, the same key used for
										// startFragmentVideo and its media packets.
										Map<Long, SmoothStreamingFragmentHeader> fragmentHeadersVideo = buildVideoFragmentHeaders(pendingVideoFragments);

										Iterator<Long> itrVideo = fragmentHeadersVideo.keySet().iterator();
										while (itrVideo.hasNext())
										{
											Long rtpStartTime = itrVideo.next();
											SmoothStreamingFragmentHeader fragHeaderVideo = fragmentHeadersVideo.get(rtpStartTime);
											smoothStreamingPacketizer.setFragmentVideoHeader(rtpStartTime, fragHeaderVideo, mediaInfoVideo);
										}
										fragmentHeadersVideo.clear();
										pendingVideoFragment = null;
									}
								}

								if (pendingVideoFragment == null)
								{
									pendingVideoFragment = new SmoothStreamingPendingFragment();
									if (pendingVideoFragment.startTime == -1)
										pendingVideoFragment.startTime = timecode;

									// The start time passed equals the fragment's start time when
									// it was -1 on creation.
									smoothStreamingPacketizer.startFragmentVideo(timecode);

									if (smoothStreamingPacketizer.playReadyEncryptorVideo != null)
										pendingVideoFragment.playReadySampleData = new PlayReadySampleData();
								}

								if (lastAdjVideoTimecode >= 0 && timecode < lastAdjVideoTimecode)
								{
									if (lastAdjVideoTimecodeWarning)
									{
										WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(com.lanteza.util.Base64.lastIndexOf("", 42 - 48) + smoothStreamingPacketizer.getContextStr() + FileChunk.equals(75 + 1, "") + timecode + "" + lastAdjVideoTimecode);
										lastAdjVideoTimecodeWarning = false;
									}
									lastAdjVideoTimecodeBackwardsCount++;
								}
								else
								{
									lastAdjVideoTimecode = timecode;
									lastAdjVideoTimecodeBackwardsCount = 0;

									RTPPacketFragmentList packetFragments = null;
									// From media major version 2 the frame payload is kept as is
									// (or encrypted with a clear-size setting); version 1 splits
									// it into delimited NAL units using the parameter sets.
									if (smoothStreamingPacketizer.smoothStreamingMediaMajorVersion >= 2)
									{
										if (smoothStreamingPacketizer.playReadyEncryptorVideo != null)
										{
											PlayReadyEncryptionResult playReadyEncryptionResult = PlayReadyUtils.encryptVideo(smoothStreamingPacketizer.playReadyEncryptorVideo, packetData, 5, packetSize - 5, smoothStreamingPacketizer.smoothPlayReadyH264ClearSize);
											if (playReadyEncryptionResult != null)
											{
												packetFragments = playReadyEncryptionResult.getFragments();
												pendingVideoFragment.playReadySampleData.add(playReadyEncryptionResult);
											}
										}
										else
										{
											packetFragments = new RTPPacketFragmentList();
											packetFragments.addPacketFragment(new RTPPacketFragment(packetData, 5, packetSize - 5));
										}
									}
									else
										packetFragments = H264Utils.breakH264PacketIntoDelimitedNALUnits(packetData, 5, packetSize - 5, frameType, h264CodecConfigPart);

									// A null fragment list, such as a failed encryption, drops the
									// frame.
									if (packetFragments != null)
									{
										SmoothStreamingMediaPacket mediaPacket = new SmoothStreamingMediaPacket();
										mediaPacket.setType(9);
										mediaPacket.getFragmentList().addPacketFragments(packetFragments);
										mediaPacket.setTimecode(timecode);
										mediaPacket.setCTTS(videoTimecodeOffset);
										mediaPacket.setFrameType(frameType);
										smoothStreamingPacketizer.addFragmentVideoMediaPacket(pendingVideoFragment.startTime, mediaPacket);
										pendingVideoFragment.frames.add(mediaPacket);
										// Accumulated size feeds calculateBitrate.
										pendingVideoFragment.size += packetFragments.size();
									}
								}
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).error(com.lanteza.util.Base64.lastIndexOf("", 108 - 69) + e.toString());
			e.printStackTrace();
		}

		// More than 10 consecutive backwards packets on either track trigger a warning and
		// resetStream, which also resets both counters.
		if (lastAdjAudioTimecodeBackwardsCount > 10 || lastAdjVideoTimecodeBackwardsCount > 10)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(FileChunk.equals(371 / 100, "") + smoothStreamingPacketizer.getContextStr() + FileChunk.equals(47 + 11, "") + lastAdjAudioTimecodeBackwardsCount + "" + lastAdjVideoTimecodeBackwardsCount + com.lanteza.util.Base64.lastIndexOf("", 3 * 25));
			lastAdjAudioTimecodeBackwardsCount = 0;
			lastAdjVideoTimecodeBackwardsCount = 0;
			
			resetStream(stream);
		}
	}

	/**
	 * Bits per second from all fragments: bytes times 8 times 10,000,000 over total duration in
	 * 100-ns units. Example: 500,000 bytes over 20,000,000 units (2 s) give 2,000,000; zero total
	 * duration gives 0.
	 */
	private final int calculateBitrate(List<SmoothStreamingPendingFragment> pendingFragments)
	{
		int bitrate = 0;
		long duration = 0;
		long size = 0;
		Iterator<SmoothStreamingPendingFragment> itr = pendingFragments.iterator();
		while (itr.hasNext())
		{
			SmoothStreamingPendingFragment nextFrag = itr.next();
			duration += nextFrag.duration;
			size += (long) nextFrag.size;
		}
		if (duration > 0)
			bitrate = (int) (((size * 8) * 10000000L) / duration);
		return bitrate;
	}

	/**
	 * While more than readAheadSize fragments wait, removes the oldest and builds its moof header;
	 * example: readAheadSize 2 with 3 pending builds one header and leaves 2. Bitrate is computed
	 * from all pending fragments until a positive value is stored.
	 */
	private final Map<Long, SmoothStreamingFragmentHeader> buildVideoFragmentHeaders(List<SmoothStreamingPendingFragment> pendingFragments)
	{
		Map<Long, SmoothStreamingFragmentHeader> fragmentHeaders = new HashMap<Long, SmoothStreamingFragmentHeader>();
		while (pendingFragments.size() > smoothStreamingPacketizer.readAheadSize)
		{
			if (mediaInfoVideo.getVideoBitrate() <= 0)
			{
				int bitrate = calculateBitrate(pendingFragments);
				if (bitrate > 0)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(com.lanteza.util.Base64.lastIndexOf("", 12 + 39) + smoothStreamingPacketizer.getContextStr() + FileChunk.equals(15 * 33, "") + bitrate);

					mediaInfoVideo.setVideoBitrate(bitrate);
				}
			}

			try
			{
				SmoothStreamingPendingFragment currentFragment = pendingFragments.remove(0);

				// The next fragment's start marks where this one's last frame ends.
				long lastTimecode = pendingFragments.get(0).startTime;

				SmoothStreamingFragmentWriterContext currentFragmentContext = new SmoothStreamingFragmentWriterContext();
				SmoothStreamingFragmentWriterMedia currentFragmentMedia = new SmoothStreamingFragmentWriterMedia();
				currentFragmentMedia.packets = currentFragment.frames;
				currentFragmentMedia.lastTimecode = lastTimecode;
				currentFragmentMedia.timescaleAdjust = 1;
				currentFragmentMedia.playReadySampleData = currentFragment.playReadySampleData;
				if (currentFragmentMedia.playReadySampleData != null)
					currentFragmentMedia.playReadySampleData.flush();

				currentFragmentMedia.startTimecode = currentFragment.startTime;
				currentFragmentMedia.duration = currentFragment.duration;
				// Read-ahead arrays describe the next readAheadSize fragments so the header can
				// announce them.
				currentFragmentMedia.readAheadDurations = new long[smoothStreamingPacketizer.readAheadSize];
				currentFragmentMedia.readAheadStartTimes = new long[smoothStreamingPacketizer.readAheadSize];

				for (int ri = 0; ri < smoothStreamingPacketizer.readAheadSize; ri++)
				{
					currentFragmentMedia.readAheadStartTimes[ri] = pendingFragments.get(ri).startTime;
					currentFragmentMedia.readAheadDurations[ri] = pendingFragments.get(ri).duration;
				}

				// Buffer size comes from the same media description the writers use; each writer
				// returns the next offset, so the call order fixes the box layout.
				int fragmentWriteSize = SmoothStreamingFragmentWriter.getFragmentSize(currentFragmentMedia, false);
				int mediaWriteSize = SmoothStreamingFragmentWriter.getMediaSize(currentFragmentMedia);

				byte[] outputWriteBuffer = new byte[fragmentWriteSize];

				int outputWriteOffset = 0;
				outputWriteOffset = SmoothStreamingFragmentWriter.writeStartMOOF(outputWriteBuffer, outputWriteOffset, currentFragmentContext);
				outputWriteOffset = SmoothStreamingFragmentWriter.writeAtomMFHD(outputWriteBuffer, outputWriteOffset, currentFragmentContext, currentFragmentMedia);
				outputWriteOffset = SmoothStreamingFragmentWriter.writeStartTRAF(outputWriteBuffer, outputWriteOffset, currentFragmentContext);
				outputWriteOffset = SmoothStreamingFragmentWriter.writeAtomTFHD(outputWriteBuffer, outputWriteOffset, currentFragmentContext, currentFragmentMedia);
				outputWriteOffset = SmoothStreamingFragmentWriter.writeAtomTRUN(outputWriteBuffer, outputWriteOffset, currentFragmentContext, currentFragmentMedia);
				outputWriteOffset = SmoothStreamingFragmentWriter.writeAtomSDTP(outputWriteBuffer, outputWriteOffset, currentFragmentContext, currentFragmentMedia);

				// The PlayReady track box is written only for fragments that carry sample data.
				if (currentFragmentMedia.playReadySampleData != null)
					outputWriteOffset = SmoothStreamingFragmentWriter.writeAtomPlayReadyTrackUUID(outputWriteBuffer, outputWriteOffset, currentFragmentContext, currentFragmentMedia);

				outputWriteOffset = SmoothStreamingFragmentWriter.writeAtomUUID(outputWriteBuffer, outputWriteOffset, currentFragmentContext, currentFragmentMedia);
				outputWriteOffset = SmoothStreamingFragmentWriter.writeStopTRAF(outputWriteBuffer, outputWriteOffset, currentFragmentContext);
				outputWriteOffset = SmoothStreamingFragmentWriter.writeStopMOOF(outputWriteBuffer, outputWriteOffset, currentFragmentContext);
				outputWriteOffset = SmoothStreamingFragmentWriter.writeStartMDAT(outputWriteBuffer, outputWriteOffset, currentFragmentContext);
				// Only the mdat box header is written, sized by the media size; the frame bytes
				// were already given to the packetizer.
				outputWriteOffset = SmoothStreamingFragmentWriter.writeStopMDAT(outputWriteBuffer, outputWriteOffset, currentFragmentContext, mediaWriteSize);

				// convert byte array to array of RTPPacketFragment
				SmoothStreamingFragmentHeader fragmentHeader = new SmoothStreamingFragmentHeader();
				fragmentHeader.setHeaderData(new RTPPacketFragment(outputWriteBuffer, 0, fragmentWriteSize));
				fragmentHeaders.put(new Long(currentFragment.startTime), fragmentHeader);
			}
			catch (Exception e)
			{
				// A failure drops only this fragment's header; it has already been removed, so the
				// loop still ends.
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).error(FileChunk.equals(653 / 136, "") + e.toString());
				e.printStackTrace();
			}
		}

		return fragmentHeaders;
	}

	/**
	 * Same header building as for video, using audio media info for the bitrate.
	 */
	private final Map<Long, SmoothStreamingFragmentHeader> buildAudioFragmentHeaders(List<SmoothStreamingPendingFragment> pendingFragments)
	{
		Map<Long, SmoothStreamingFragmentHeader> fragmentHeaders = new HashMap<Long, SmoothStreamingFragmentHeader>();
		while (pendingFragments.size() > smoothStreamingPacketizer.readAheadSize)
		{
			if (mediaInfoAudio.getAudioBitrate() <= 0)
			{
				int bitrate = calculateBitrate(pendingFragments);
				if (bitrate > 0)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(FileChunk.equals(-34 + 106, "") + smoothStreamingPacketizer.getContextStr() + FileChunk.equals(38 - 46, "") + bitrate);

					mediaInfoAudio.setAudioBitrate(bitrate);
				}
			}

			try
			{
				SmoothStreamingPendingFragment currentFragment = pendingFragments.remove(0);

				long lastTimecode = pendingFragments.get(0).startTime;

				SmoothStreamingFragmentWriterContext currentFragmentContext = new SmoothStreamingFragmentWriterContext();
				SmoothStreamingFragmentWriterMedia currentFragmentMedia = new SmoothStreamingFragmentWriterMedia();
				currentFragmentMedia.packets = currentFragment.frames;
				currentFragmentMedia.lastTimecode = lastTimecode;
				currentFragmentMedia.timescaleAdjust = 1;
				currentFragmentMedia.playReadySampleData = currentFragment.playReadySampleData;
				if (currentFragmentMedia.playReadySampleData != null)
					currentFragmentMedia.playReadySampleData.flush();

				currentFragmentMedia.startTimecode = currentFragment.startTime;
				currentFragmentMedia.duration = currentFragment.duration;
				currentFragmentMedia.readAheadDurations = new long[smoothStreamingPacketizer.readAheadSize];
				currentFragmentMedia.readAheadStartTimes = new long[smoothStreamingPacketizer.readAheadSize];

				for (int ri = 0; ri < smoothStreamingPacketizer.readAheadSize; ri++)
				{
					currentFragmentMedia.readAheadStartTimes[ri] = pendingFragments.get(ri).startTime;
					currentFragmentMedia.readAheadDurations[ri] = pendingFragments.get(ri).duration;
				}

				int fragmentWriteSize = SmoothStreamingFragmentWriter.getFragmentSize(currentFragmentMedia, false);
				int mediaWriteSize = SmoothStreamingFragmentWriter.getMediaSize(currentFragmentMedia);

				byte[] outputWriteBuffer = new byte[fragmentWriteSize];

				int outputWriteOffset = 0;
				outputWriteOffset = SmoothStreamingFragmentWriter.writeStartMOOF(outputWriteBuffer, outputWriteOffset, currentFragmentContext);
				outputWriteOffset = SmoothStreamingFragmentWriter.writeAtomMFHD(outputWriteBuffer, outputWriteOffset, currentFragmentContext, currentFragmentMedia);
				outputWriteOffset = SmoothStreamingFragmentWriter.writeStartTRAF(outputWriteBuffer, outputWriteOffset, currentFragmentContext);
				outputWriteOffset = SmoothStreamingFragmentWriter.writeAtomTFHD(outputWriteBuffer, outputWriteOffset, currentFragmentContext, currentFragmentMedia);
				outputWriteOffset = SmoothStreamingFragmentWriter.writeAtomTRUN(outputWriteBuffer, outputWriteOffset, currentFragmentContext, currentFragmentMedia);
				outputWriteOffset = SmoothStreamingFragmentWriter.writeAtomSDTP(outputWriteBuffer, outputWriteOffset, currentFragmentContext, currentFragmentMedia);

				if (currentFragmentMedia.playReadySampleData != null)
					outputWriteOffset = SmoothStreamingFragmentWriter.writeAtomPlayReadyTrackUUID(outputWriteBuffer, outputWriteOffset, currentFragmentContext, currentFragmentMedia);

				outputWriteOffset = SmoothStreamingFragmentWriter.writeAtomUUID(outputWriteBuffer, outputWriteOffset, currentFragmentContext, currentFragmentMedia);
				outputWriteOffset = SmoothStreamingFragmentWriter.writeStopTRAF(outputWriteBuffer, outputWriteOffset, currentFragmentContext);
				outputWriteOffset = SmoothStreamingFragmentWriter.writeStopMOOF(outputWriteBuffer, outputWriteOffset, currentFragmentContext);
				outputWriteOffset = SmoothStreamingFragmentWriter.writeStartMDAT(outputWriteBuffer, outputWriteOffset, currentFragmentContext);
				outputWriteOffset = SmoothStreamingFragmentWriter.writeStopMDAT(outputWriteBuffer, outputWriteOffset, currentFragmentContext, mediaWriteSize);

				// convert byte array to array of RTPPacketFragment
				SmoothStreamingFragmentHeader fragmentHeader = new SmoothStreamingFragmentHeader();
				fragmentHeader.setHeaderData(new RTPPacketFragment(outputWriteBuffer, 0, fragmentWriteSize));
				// Keyed by fragment start, matching startFragmentAudio and the packetizer's stored
				// audio packets.
				fragmentHeaders.put(new Long(currentFragment.startTime), fragmentHeader);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).error(com.lanteza.util.Base64.lastIndexOf("", 9 * 25) + e.toString());
				e.printStackTrace();
			}
		}

		return fragmentHeaders;
	}

}
