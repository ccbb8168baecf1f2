/*
 * Turns a live stream's FLV tag packets (types 8, 9 and 18) into CupertinoPacketHolder objects and
 * cuts them into chunks handed to an ICupertinoChunkWriter. The two-argument handlePacket may
 * reorder packets through a time-window sorter. The three-argument handlePacket then parses codec
 * configs, drops video before the first key frame and packets that go back in time, converts
 * millisecond timecodes to 90 kHz units (sample-accurate for AAC and MP3), and groups audio.
 * handleHolder passes each holder to handleHolderInternal, which either writes it to the open
 * chunk or holds it in pendingHolders; on a break the pending list is replayed so held holders
 * start the next chunk. All chunk state lives in fields across calls, so one handler serves one
 * stream in order, and setChunkWriter must be called before packets flow.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.live.LiveReceiverPacketSorter;

import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class CupertinoPacketHandler
{
	private static final Class<CupertinoPacketHandler> ownClass = CupertinoPacketHandler.class;
	
	/**
	 * Set by resetStream and consumed by the next chunk-boundary decision, which then forces a
	 * break.
	 */
	private boolean forceChunkBreak = false;

	private boolean waitingForKeyFrame = true;
	/**
	 * -1 means no packet of that type has been seen yet; these are used to drop packets whose
	 * timecode is earlier than the last one kept.
	 */
	private long lastAudioTimecode = -1;
	private long lastVideoTimecode = -1;
	private long lastDataTimecode = -1;
	
	/**
	 * Each config is logged only once per handler, even though the config objects are rebuilt on
	 * every config packet.
	 */
	private boolean videoConfigLogPending = true;
	private boolean audioConfigLogPending = true;

	/**
	 * Last decoded AAC config; it supplies the sample rate and samples per frame used for AAC
	 * timing.
	 */
	private AACFrame aacFrame = null;
	/**
	 * Sample rate and running sample count behind the sample-accurate AAC timestamps; -1 until the
	 * first timed AAC frame.
	 */
	private int aacSampleRate = -1;
	private long aacSamplesElapsed = -1;
	
	private int mp3SampleRate = -1;
	private long mp3SamplesElapsed = -1;
	
	/**
	 * Audio group being filled; null between groups.
	 */
	private CupertinoPacketHolder audioGroup = null;
	
	/**
	 * Publisher codec ids, -1 while unknown; codecsResolved stays false until handleHolderInternal
	 * stops waiting for them.
	 */
	private int videoCodecId = -1;
	private int audioCodecId = -1;
	private boolean codecsResolved = false;
	
	/**
	 * Timecode of the first holder seen while waiting for codecs, used to measure the wait.
	 */
	private long firstTimecode = -1L;
	
	/**
	 * Passed to the writer at each chunk start; changed only once, when codecs resolve.
	 */
	private int chunkMode = 1;
	
	/**
	 * Holders kept for the next chunk or until codecs resolve, in arrival order.
	 */
	private List<CupertinoPacketHolder> pendingHolders = new ArrayList<CupertinoPacketHolder>();
	
	/**
	 * Tuning values: audio packets per group, codec wait and chunk target in milliseconds, pending
	 * limit in holders, and key frames allowed per chunk.
	 */
	private int audioGroupCount = 3;
	private int waitForCodecTime = 9 * 1000;
	private int chunkDurationTarget = 10 * 1000;
	private int chunkDurationTolerance = 500;
	private int maxSaveHolderSize = 500;
	private int maxChunkKeyCount = 50;
	
	/**
	 * When true, video boundary checks use presentation time, the timecode plus the composition
	 * offset.
	 */
	private boolean chunkBreakOnPTS = true;
	
	/**
	 * Reordering window in milliseconds; 0 or less sends packets straight through.
	 */
	private int packetSortTime = 0;
	
	private boolean debugAACTimecodes = false;
	private boolean debugMP3Timecodes = false;

	/**
	 * Scratch buffers reused for parsing the header of every MP3 packet.
	 */
	private byte mp3HeaderBytes[] = null;
	private MP3HeaderData mp3HeaderData = null;
	
	/**
	 * Codec info attached to the current chunk, and whether it has been handed to the writer; both
	 * are cleared when a chunk ends.
	 */
	private MediaCodecInfoAudio groupAudioCodecInfo = null;
	private boolean audioCodecInfoSent = false;
	private MediaCodecInfoVideo groupVideoCodecInfo = null;
	private boolean videoCodecInfoSent = false;
	
	/**
	 * Per-chunk state: how far audio has reached, the boundary key frame's timecode, whether a
	 * boundary key frame was found, the chunk start, the first key pts and the pts end target, and
	 * the key frame count.
	 */
	private long lastAudioEnd = -1;
	private long lastKeyTimecode  = -1;
	private boolean chunkStarted = false;
	private long chunkStartTime = -1;
	private long chunkFirstPts = -1;
	private long chunkEndPts = -1;
	private long chunkKeyCount = 0;
	/**
	 * chunkOpened means the writer holds an open chunk; chunkEndPending means a break is marked
	 * and endChunk runs on the next holder processed.
	 */
	private boolean chunkOpened = false;
	private boolean chunkEndPending = false;
	
	/**
	 * Receives chunk starts, codec info, holders and chunk ends; handleHolderInternal calls it
	 * without a null check.
	 */
	private ICupertinoChunkWriter chunkWriter = null;

	/**
	 * Video config that arrived before the first key frame, held until that frame.
	 */
	private AMFPacket pendingVideoConfigPacket = null;
	private boolean unusedFlag = true;
	
	private String streamKey = null;
	
	/**
	 * Consecutive late packets per type; more than 10 of either resets the stream.
	 */
	private int lateAudioCount = 0;
	private int lateVideoCount = 0;
	
	/**
	 * Each late warning is logged once until the next reset.
	 */
	private boolean warnLateAudio = true;
	private boolean warnLateVideo = true;
	
	/**
	 * Newest decoded configs, attached to every holder built after them.
	 */
	private MediaCodecInfoAudio audioConfigInfo = null;
	private MediaCodecInfoVideo videoConfigInfo = null;

	/**
	 * Replaced on every reset, so packets still held in the old sorter are discarded.
	 */
	private LiveReceiverPacketSorter packetSorter = new LiveReceiverPacketSorter();
	
	/**
	 * addToPending tells handleHolder to keep the holder for later; breakChunk tells it to replay
	 * the pending list.
	 */
	class HandlerHolderResult
	{
		boolean addToPending = false;
		boolean breakChunk = false;
	}
	
	public void startStream(IMediaStream stream)
	{
		resetPacketState();
		WMSLoggerFactory.getLogger(CupertinoPacketHandler.class).info(Base64.lastIndexOf("", 1191 / 175) + getStreamKey(stream) + "");
	}

	/**
	 * Clears the same ordering state as resetPacketState and also forces the next chunk break;
	 * codec, chunk and audio timing state is kept, as is lastDataTimecode.
	 */
	public void resetStream(IMediaStream stream)
	{
		lateAudioCount = 0;
		lateVideoCount = 0;
		
		warnLateAudio = true;
		warnLateVideo = true;
		
		lastAudioTimecode = -1;
		lastVideoTimecode = -1;
		waitingForKeyFrame = true;
		
		forceChunkBreak = true;

		packetSorter = new LiveReceiverPacketSorter();
	}
	
	/**
	 * Used by startStream; unlike resetStream it does not force a chunk break.
	 */
	private final void resetPacketState()
	{
		lateAudioCount = 0;
		lateVideoCount = 0;
		
		warnLateAudio = true;
		warnLateVideo = true;
		
		lastAudioTimecode = -1;
		lastVideoTimecode = -1;
		waitingForKeyFrame = true;
		
		packetSorter = new LiveReceiverPacketSorter();
	}
	
	private final String getStreamKey(IMediaStream stream)
	{
		// Built from the application name, application instance name and stream name; used in log
		// messages and codec warnings.
		return stream.getStreams().getAppInstance().getApplication().getName() + "" + stream.getStreams().getAppInstance().getName() + "" + stream.getName();
	}
	
	public void handlePacket(IMediaStream stream, AMFPacket amfPacket)
	{
		// A sort time of zero or less bypasses the sorter and processes each packet as it arrives.
		if (packetSortTime <= 0)
		{
			handlePacketSorted(stream, amfPacket);
		}
		else
		{
			// Packets are filed by wall-clock arrival time; each packet the sorter releases for
			// this time and window is processed in the order returned, and a call may release
			// none.
			long ts = System.currentTimeMillis();
			packetSorter.addPacket(amfPacket, ts);
			List<AMFPacket> packets = packetSorter.getPackets(ts, packetSortTime);
			if (packets.size() > 0)
			{
				for (AMFPacket inAmfPacket : packets)
					handlePacketSorted(stream, inAmfPacket);
			}
		}
	}

	public void handlePacketSorted(IMediaStream stream, AMFPacket amfPacket)
	{
		// Refreshed on every packet because handleHolderInternal reads streamKey for its codec
		// warnings and has no stream argument.
		streamKey = getStreamKey(stream);
		handlePacket(stream, amfPacket, false);
	}
	
	@SuppressWarnings("unused")
	public void handlePacket(IMediaStream stream, AMFPacket amfPacket, boolean ignoreDuplicateTimecodes)
	{
		try
		{
			// Timecodes are in milliseconds, as the 90 kHz conversion and the sample-rate
			// arithmetic below assume.
			long timecode = amfPacket.getAbsTimecode();
			int type = amfPacket.getType();
			int size = amfPacket.getSize();
			
			boolean isCodecConfig = false;
			boolean isKeyFrame = false;
			boolean addPacket = true;
			int audioCodec = -1;
			int videoCodec = -1;
			
			// Ignore empty packets
			if (size <= 0)
				return;
				
			// Publisher codec ids are polled on each packet until codecs resolve; each id is
			// stored and logged once it first becomes known.
			if (!codecsResolved)
			{
				if (this.videoCodecId == -1)
				{
					int _videoCodecId = stream.getPublishVideoCodecId();
					if (_videoCodecId != -1)
					{
						this.videoCodecId = _videoCodecId;

						WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.equals(124 + 124, "") + getStreamKey(stream) + Base64.lastIndexOf("", 730 / 198) + FLVUtils.videoCodecToString(_videoCodecId) + Base64.lastIndexOf("", 59 * 33) + isValidVideoCodec(_videoCodecId));
					}
				}
				if (this.audioCodecId == -1)
				{
					int _audioCodecId = stream.getPublishAudioCodecId();
					if (_audioCodecId != -1)
					{
						this.audioCodecId = _audioCodecId;
						
						WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.equals(65 + 10, "") + getStreamKey(stream) + FileChunk.equals(17 - -36, "") + FLVUtils.audioCodecToString(_audioCodecId) + FileChunk.equals(48 + 38, "") + isValidAudioCodec(_audioCodecId));
					}
				}
			}
			
			// 9: video
			if (type == 9)
			{
				// The codec id is read from the packet's first byte, but config decoding below
				// switches on the publisher's id.
				isCodecConfig = FLVUtils.isVideoCodecConfig(amfPacket);
				isKeyFrame = FLVUtils.isVideoKeyFrame(amfPacket);
				videoCodec = FLVUtils.getVideoCodec(amfPacket.getFirstByte());
				
				if (isCodecConfig)
				{
					switch (this.videoCodecId)
					{
						case 7: // H.264
							// Offset 5 skips the FLV video tag header before the AVC decoder
							// configuration; packets of 5 bytes or fewer yield no info.
							H264CodecConfigInfo codecInfo = amfPacket.getSize() > 5 ? H264Utils.decodeAVCC(amfPacket.getData(), 5) : null;
							
							if (codecInfo != null)
							{
								// The stored config is the payload after that header; the info
								// object is rebuilt on every config packet, so later holders carry
								// the newest one.
								byte[] configBytes = new byte[amfPacket.getSize()-5];
								System.arraycopy(amfPacket.getData(), 5, configBytes, 0, configBytes.length);
								
								videoConfigInfo = new MediaCodecInfoVideo();
								videoConfigInfo.setCodecId(7);
								videoConfigInfo.setVideoLevel(codecInfo.levelIDC);
								videoConfigInfo.setVideoProfile(codecInfo.profileIDC);
								videoConfigInfo.setVideoWidth(codecInfo.width);
								videoConfigInfo.setVideoHeight(codecInfo.height);
								videoConfigInfo.setDisplayWidth(codecInfo.displayWidth);
								videoConfigInfo.setDisplayHeight(codecInfo.displayHeight);
								videoConfigInfo.setFrameRate(codecInfo.frameRate);
								videoConfigInfo.setCodecConfig(configBytes);
								
								// Runs only for the first decoded config and picks one of two
								// messages, depending on profile_idc 66 with level_idc up to 30.
								if (videoConfigLogPending)
								{
									String codecString = Base64.lastIndexOf("", 25 - 47) + codecInfo.profileIDC + "" + codecInfo.levelIDC;
									
									if (codecInfo.profileIDC == 66 && codecInfo.levelIDC <= 30)
									{
										WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.lastIndexOf("", -46 + 74) + getStreamKey(stream) + Base64.lastIndexOf("", 35 + 21) + codecString + FileChunk.equals(45 - 14, "") + codecInfo.toString());
									}
									else
									{
										WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.lastIndexOf("", 34 - 16) + getStreamKey(stream) + Base64.lastIndexOf("", 52 - 15) + codecString + Base64.lastIndexOf("", 1158 / 241) + codecInfo.toString());
									}
									
									videoConfigLogPending = false;
								}
							}
							break;
					}
				}
				
				// Until the first key frame, all other video is dropped; a config packet seen in
				// that window is kept so it can be emitted just ahead of the key frame.
				if (waitingForKeyFrame)
				{
					if (isKeyFrame)
					{
						waitingForKeyFrame = false;
					}
					else
					{
						addPacket = false;
						
						if (isCodecConfig)
							pendingVideoConfigPacket = amfPacket;
					}
				}
			}
			// 8: audio
			else if (type == 8)
			{
				isCodecConfig = FLVUtils.isAudioCodecConfig(amfPacket);				
				audioCodec = FLVUtils.getAudioCodec(amfPacket.getFirstByte());
	
				// 10: AAC
				if (isCodecConfig && audioCodec == 10)
				{
					// Offset 2 skips the audio format byte and AAC packet type, so at least 4
					// bytes are needed. aacFrame stays set and drives the AAC timing below.
					aacFrame = amfPacket.getSize() >= 4 ? AACUtils.decodeAACCodecConfig(amfPacket.getData(), 2) : null;
					
					if (aacFrame != null)
					{
						// Config bytes are the payload after the 2-byte audio header.
						byte[] configBytes = new byte[amfPacket.getSize()-2];
						System.arraycopy(amfPacket.getData(), 2, configBytes, 0, configBytes.length);
						
						audioConfigInfo = new MediaCodecInfoAudio();
						audioConfigInfo.setCodecId(10);
						audioConfigInfo.setAudioObjectType(aacFrame.getProfileObjectType());
						audioConfigInfo.setAudioSamplesPerFrame(aacFrame.getSampleCount());
						audioConfigInfo.setAudioChannels(aacFrame.getChannels());
						audioConfigInfo.setAudioSampleFrequency(aacFrame.getSampleRate());
						audioConfigInfo.setCodecConfig(configBytes);

						if (audioConfigLogPending)
						{
							String codecString = Base64.lastIndexOf("", 9 * 49) + aacFrame.getProfileObjectType();
							
							if (aacFrame.getChannels() <=2 && aacFrame.getSampleRate() <= 48000)
							{
								WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.lastIndexOf("", 31 + 104) + getStreamKey(stream) + Base64.lastIndexOf("", 12 + 96) + codecString + Base64.lastIndexOf("", 53 * 57) + aacFrame.toString());
							}
							else
							{
								WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.equals(53 * 53, "") + getStreamKey(stream) + Base64.lastIndexOf("", 108 - 82) + codecString + Base64.lastIndexOf("", 19 * 13) + aacFrame.toString());
							}
							
							audioConfigLogPending = false;
						}
					}
				}
				
				// 2: MP3
				if (audioCodec == 2 && audioConfigInfo == null)
				{
					// MP3 config comes from a frame header only while no audio config exists; the
					// 4 header bytes follow the 1-byte tag header.
					if (amfPacket.getSize() >= 5)
					{
						byte headerBytes[] = new byte[4];
						MP3HeaderData headerData = new MP3HeaderData();
						System.arraycopy(amfPacket.getData(), 1, headerBytes, 0, 4);
						
						// A zero result means no valid frame header, so no config is built from
						// this packet.
						int headerBits = MP3BufferedDecoder.syncHeader((byte)0x00, headerBytes, headerData);
						if (headerBits != 0)
						{
							MP3BufferedDecoder.decodeHeader(headerBits, 0, headerData);
							// Every mode except 3 maps to two channels; the default of 2 also
							// covers values outside the switch.
							int channels = 2;
							switch (headerData.h_mode)
							{
								case 0: // stereo
									channels = 2;
									break;
								case 1: // joint stereo
									channels = 2;
									break;
								case 2: // dual channel
									channels = 2;
									break;
								case 3: // single channel
									channels = 1;
									break;
							}
							
							audioConfigInfo = new MediaCodecInfoAudio();
							audioConfigInfo.setCodecId(2);
							audioConfigInfo.setAudioObjectType(MP3Utils.layerToObjectType(headerData.h_layer));
							audioConfigInfo.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(headerData));
							audioConfigInfo.setAudioChannels(channels);
							audioConfigInfo.setAudioSampleFrequency(MP3BufferedDecoder.frequency(headerData));

							if (audioConfigLogPending)
							{
								String codecString = audioConfigInfo.toCodecsStr();
								
								// An object type other than 34 is logged as a warning, otherwise
								// as info.
								if (audioConfigInfo.getAudioObjectType() != 34)
								{
									WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(Base64.lastIndexOf("", 22 - -17) + getStreamKey(stream) + Base64.lastIndexOf("", 1267 / 190) + codecString + Base64.lastIndexOf("", 17 * 55));
								}
								else
								{
									WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.lastIndexOf("", 41 * 29) + getStreamKey(stream) + FileChunk.equals(5 - -52, "") + codecString + Base64.lastIndexOf("", 675 / 117));
								}
								
								audioConfigLogPending = false;
							}
						}
					}
				}
			}
			// 18: data
			else if (type == 18)
			{
				// data packets pass through unchanged
			}
			else addPacket = false;
			
			// Keep timecodes in increasing order for each packet type
			if (addPacket)
			{
				// A timecode equal to the last one passes; only a strictly smaller one is dropped.
				// The late count resets on each in-order packet, so it counts consecutive late
				// packets.
				if (type == 9)
				{
					if (lastVideoTimecode >= 0 && timecode < lastVideoTimecode)
					{
						if (warnLateVideo)
						{
							WMSLoggerFactory.getLogger(CupertinoPacketHandler.class).warn(FileChunk.equals(191 / 43, "") + getStreamKey(stream) + Base64.lastIndexOf("", 57 + 51) + timecode + "" + lastVideoTimecode);
							warnLateVideo = false;
						}
						
						lateVideoCount++;
						addPacket = false;
					}
					else
					{
						lastVideoTimecode = timecode;
						lateVideoCount = 0;
					}
				}
				else if (type == 8)
				{
					if (lastAudioTimecode >= 0 && timecode < lastAudioTimecode)
					{
						if (warnLateAudio)
						{
							WMSLoggerFactory.getLogger(CupertinoPacketHandler.class).warn(Base64.lastIndexOf("", 218 / 34) + getStreamKey(stream) + Base64.lastIndexOf("", -1 - 9) + timecode + "" + lastAudioTimecode);
							warnLateAudio = false;
						}
						
						lateAudioCount++;
						addPacket = false;
					}
					else
					{
						lastAudioTimecode = timecode;
						lateAudioCount = 0;
					}
				}
				else if (type == 18)
				{
					// Data packets are dropped the same way but are not counted or warned about.
					if (lastDataTimecode >= 0 && timecode < lastDataTimecode)
					{
						addPacket = false;
					}
					else
					{
						lastDataTimecode = timecode;
					}
				}
			}
			
			if (addPacket)
			{
				// Calculate timecodes in 90kHz
				long timecode90Khz = (timecode * 90);
				
				// Create packet holders
				if (type == 9)
				{
					// The config held back before the first key frame is emitted first, with the
					// key frame's timecode, so it precedes that frame.
					if (pendingVideoConfigPacket != null)
					{
						CupertinoPacketHolder codecHolder = new CupertinoPacketHolder(pendingVideoConfigPacket, 9, videoCodec, true, timecode, timecode90Khz);
						pendingVideoConfigPacket = null;
						handleHolder(codecHolder);
					}

					CupertinoPacketHolder packetHolder = new CupertinoPacketHolder(amfPacket, 9, videoCodec, isCodecConfig, timecode, timecode90Khz);
					packetHolder.setKey(isKeyFrame);
					packetHolder.setCodecInfo(videoConfigInfo);
					handleHolder(packetHolder);
				}
				else if (type == 8)
				{
					if (audioCodec == 2 && size >= 5)
					{
						// Header buffers are allocated once and reused for every later MP3 packet.
						if (mp3HeaderBytes == null)
						{
							mp3HeaderBytes = new byte[4];
							mp3HeaderData = new MP3HeaderData();
						}
						
						System.arraycopy(amfPacket.getData(), 1, mp3HeaderBytes, 0, 4);
						
						int headerBits = MP3BufferedDecoder.syncHeader((byte)0x00, mp3HeaderBytes, mp3HeaderData);
						if (headerBits != 0)
						{
							MP3BufferedDecoder.decodeHeader(headerBits, 0, mp3HeaderData);
							int samplesPerFrame = MP3BufferedDecoder.samples_per_frame(mp3HeaderData);
							int sampleRate = MP3BufferedDecoder.frequency(mp3HeaderData);
							
							// While the sample rate is unchanged, the running count gives a
							// sample-accurate time: at 44100 Hz with 1152-sample frames, a packet
							// at 26 ms has 1152 samples elapsed, which rounds to 26 ms, so its 90
							// kHz time becomes round(90000*1152/44100) = 2351 instead of 26*90 =
							// 2340.
							if (mp3SampleRate != -1 && mp3SampleRate == sampleRate)
							{
								mp3SamplesElapsed += samplesPerFrame;
								long mp3AudioTime = Math.round((double)1000*mp3SamplesElapsed/mp3SampleRate);
								
								// Code to debug MP3 decoding
								int delta = (int)Math.abs(mp3AudioTime - timecode);
								if (debugMP3Timecodes) System.out.println(Base64.lastIndexOf("", 62 - -49) + delta + Base64.lastIndexOf("", 98 + 27) + mp3AudioTime + "" + timecode + "" + mp3SampleRate);
								
								// Within 1 ms the sample clock is trusted; a larger gap rebuilds
								// the count from the packet timecode, and this packet keeps its
								// millisecond-derived time.
								if (delta <= 1)
								{
									timecode90Khz = Math.round((double)90000 * (mp3SamplesElapsed) / mp3SampleRate);
								}
								else
								{
									// Code to catch clock shift forward
									mp3SamplesElapsed = Math.round((double)timecode * mp3SampleRate / (double)1000);
									if (debugMP3Timecodes) System.out.println(FileChunk.equals(119 + 22, "") + mp3SamplesElapsed);
								}
							}
							else
							{
								// The first MP3 packet, or a sample-rate change, seeds the count
								// from the timecode: 2000 ms at 44100 Hz gives 88200 samples. That
								// packet keeps its millisecond-derived time.
								mp3SampleRate = sampleRate;
								mp3SamplesElapsed = Math.round((double)timecode * mp3SampleRate / (double)1000);
							}
						}
					}
					else if (!isCodecConfig && audioCodec == 10 && aacFrame != null)
					{
						// AAC follows the MP3 scheme but skips config packets and needs a decoded
						// config. At 48000 Hz with 1024-sample frames, a packet one frame after 0
						// at 21 ms gets round(90000*1024/48000) = 1920 instead of 21*90 = 1890.
						if (aacSampleRate != -1 && aacSampleRate == aacFrame.getSampleRate())
						{
							aacSamplesElapsed += aacFrame.getSampleCount();
							long aacAudioTime = Math.round((double)1000*aacSamplesElapsed/aacSampleRate);
							
							// Code to debug AAC decoding
							int delta = (int)Math.abs(aacAudioTime - timecode);
							if (debugAACTimecodes) System.out.println(Base64.lastIndexOf("", 465 / 122) + delta + Base64.lastIndexOf("", -66 - -4) + aacAudioTime + "" + timecode + "" + aacSampleRate);
							
							if (delta <= 1)
							{
								timecode90Khz = Math.round((double)90000 * (aacSamplesElapsed) / aacSampleRate);
							}
							else
							{
								// Code to catch clock shift forward
								aacSamplesElapsed = Math.round((double)timecode * aacSampleRate / (double)1000);
								
								if (debugAACTimecodes) System.out.println(FileChunk.equals(100 + 117, "") + aacSamplesElapsed);
							}
						}
						else
						{
							aacSampleRate = aacFrame.getSampleRate();
							aacSamplesElapsed = Math.round((double)timecode * aacSampleRate / (double)1000);
						}
					}
					
					if (addPacket)
					{
						CupertinoPacketHolder packetHolder = new CupertinoPacketHolder(amfPacket, 8, audioCodec, isCodecConfig, timecode, timecode90Khz);
						packetHolder.setCodecInfo(audioConfigInfo);
						
						// The group takes the first packet's timecodes and codec info. It is
						// handed on once it holds audioGroupCount packets; a partial group is kept
						// until later audio fills it.
						if (audioGroup == null)
						{
							audioGroup = new CupertinoPacketHolder(null, 8, audioCodec, false, timecode, timecode90Khz);
							audioGroup.setCodecInfo(audioConfigInfo);
						}
						audioGroup.addHolder(packetHolder);
						
						if (audioGroup.getPacketCount() >= audioGroupCount)
						{
							handleHolder(audioGroup);
							audioGroup = null;
						}
					}
				}
				else if (type == 18)
				{
					// isKeyFrame is set only for video, so data holders are never marked key.
					CupertinoPacketHolder packetHolder = new CupertinoPacketHolder(amfPacket, 18, -1, isCodecConfig, timecode, timecode90Khz);
					packetHolder.setKey(isKeyFrame);
					handleHolder(packetHolder);
				}				
			}
		} catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(FileChunk.equals(108 + 12, "") + e.toString());
			e.printStackTrace();
		}
		
		// Data input monitor: reset the stream when too many packets arrive late
		if (lateAudioCount > 10 || lateVideoCount > 10)
		{
			// Both counters are cleared before resetStream, which also forces the next chunk
			// break.
			WMSLoggerFactory.getLogger(CupertinoPacketHandler.class).warn(Base64.lastIndexOf("", 694 / 194) + getStreamKey(stream) + Base64.lastIndexOf("", 671 / 117) + lateAudioCount + "" + lateVideoCount + FileChunk.equals(13 - 23, ""));
			lateAudioCount = 0;
			lateVideoCount = 0;		
			resetStream(stream);
		}
	}
	
	/**
	 * The holder is offered with the current pending size. On a break, every pending holder is
	 * replayed in order with a pending count of 0, including one just added, so size limits cannot
	 * fire during replay. Holders asked to stay pending form the new list.
	 */
	public void handleHolder(CupertinoPacketHolder packetHolder)
	{
		try
		{
			HandlerHolderResult result = handleHolderInternal(packetHolder, false, pendingHolders.size());
			
			if (result.addToPending)
			{
				pendingHolders.add(packetHolder);
			}
			
			if (result.breakChunk)
			{
				List<CupertinoPacketHolder> trailingHolders = new ArrayList<CupertinoPacketHolder>();
				for (CupertinoPacketHolder itHolder : pendingHolders)
				{
					result = handleHolderInternal(itHolder, true, 0);
					if (result.addToPending)
						trailingHolders.add(itHolder);
				}
				
				pendingHolders.clear();
				pendingHolders = trailingHolders;
			}
			
		} catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.lastIndexOf("", -22 - -13) + e.toString());
			e.printStackTrace();
		}
	}
	
	public boolean isValidVideoCodec(int videoCodec)
	{
		// 7: H.264
		return (videoCodec == 7);
	}
	
	public boolean isValidAudioCodec(int audioCodec)
	{
		// 10: AAC, 2: MP3
		return (audioCodec == 10 || audioCodec == 2);
	}
	
	/**
	 * Decides one holder's fate against the shared chunk state. If not held, it is written to the
	 * open chunk, opening one if needed, unless its codec is invalid. breakChunk only marks the
	 * end; endChunk runs on the next holder processed, usually the first one replayed.
	 */
	public HandlerHolderResult handleHolderInternal(CupertinoPacketHolder packetHolder, boolean alreadyPending, int pendingCount)
	{
		HandlerHolderResult result = new HandlerHolderResult();
		long timecode = packetHolder.getTimecode();
		long pts = packetHolder.getTimecode();
		int type = packetHolder.getType();
		long offset = 0;
		
		// Get PTS when appropriate
		if (type == 9)
		{
			AMFPacket tmpPacket = packetHolder.getPacket();
			if (tmpPacket != null)
			{
				 offset = FLVUtils.getVideoTimecodeOffset(packetHolder.getPacket());
			}
		}
		
		// Only video has a composition offset; audio and data keep pts equal to the timecode, and
		// so does video when chunkBreakOnPTS is false.
		if (chunkBreakOnPTS)
			pts += offset;	
		
		// The holder's end time, start plus duration; used for the audio-reach test and the
		// duration breaks.
		long encTimecode = timecode + packetHolder.getDuration();
		
		int codec = packetHolder.getCodec();

		// Wait until a complete set of codecs is defined
		if (!codecsResolved)
		{
			// Every branch below sets addPending, so each holder seen before resolution comes back
			// as pending. The resolving holder also sets breakChunk, which makes handleHolder
			// replay the whole backlog now that codecsResolved is true.
			boolean addPending = false;
			
			// Remember when waiting for codecs started
			if (firstTimecode == -1)
				firstTimecode = timecode;
			
			if (videoCodecId != -1 && audioCodecId != -1)
			{
				codecsResolved = true;
				
				addPending = true;
				result.breakChunk = true;
			}
			else if (pendingCount > maxSaveHolderSize || (timecode-firstTimecode) > waitForCodecTime)
			{
				// Stops waiting after more than maxSaveHolderSize pending holders or more than
				// waitForCodecTime ms since the first holder: with the first holder at 1000 ms and
				// the 9000 default, it gives up at 10001 ms.
				codecsResolved = true;
				
				result.breakChunk = true;
				addPending = true;
			}
			else
			{
				addPending = true;
			}
			
			if (addPending)
			{
				result.addToPending = true;
				
				if (codecsResolved)
				{
					// Warn for bad video codec configuration
					if (videoCodecId != -1 && videoCodecId != 7)
						WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(String.format(Base64.lastIndexOf("", 35 * 47), Base64.lastIndexOf("", 49 * 35), StringUtils.valueOf(streamKey), FLVUtils.videoCodecToString(videoCodecId)));

					// Warn for bad Video/Audio codec configuration
					if (videoCodecId == 7 && audioCodecId != -1 && (audioCodecId != 10 && audioCodecId != 2))
						WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(String.format(FileChunk.equals(45 + 126, ""), Base64.lastIndexOf("", 38 - 11), StringUtils.valueOf(streamKey), FLVUtils.videoCodecToString(videoCodecId) + FileChunk.equals(334 / 94, "") + FLVUtils.audioCodecToString(audioCodecId)));

					// Warn for bad audio codec configuration
					if (audioCodecId != -1 && (audioCodecId != 10 && audioCodecId != 2))
						WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(String.format(Base64.lastIndexOf("", 47 - 51), Base64.lastIndexOf("", 1068 / 168), StringUtils.valueOf(streamKey), FLVUtils.audioCodecToString(audioCodecId)));
					
					// The writer is consulted only when a video codec is known; any other
					// combination keeps mode 1.
					if (audioCodecId == 2 && (videoCodecId == -1 || !chunkWriter.isPacketizeVideo()))
						chunkMode = 2;	// audio-only MP3 mode
					else if (audioCodecId == 10 && (videoCodecId == -1 || !chunkWriter.isPacketizeVideo()))
						chunkMode = 3;	// audio-only AAC mode
				}
				
				return result;
			}
		}
		
		// Ignore invalid audio codecs
		if (type == 8 && !isValidAudioCodec(codec)) return result;
		
		// Ignore invalid video codecs and video in audio-only MP3 mode
		if (type == 9 && (!isValidVideoCodec(codec) || chunkMode == 2))
			return result;
		
		// Completes a break marked by an earlier holder: the chunk ends at this holder's timecode,
		// and all per-chunk state is cleared so the next write opens a new chunk.
		if (chunkEndPending)
		{
			endChunk(timecode);
			
			lastAudioEnd = -1;
			lastKeyTimecode  = -1;
			chunkStartTime = -1;
			chunkFirstPts = -1;
			chunkEndPts = -1;
			
			chunkStarted = false;
			
			groupAudioCodecInfo = null;
			audioCodecInfoSent = false;
			groupVideoCodecInfo = null;
			videoCodecInfoSent = false;
			
			chunkKeyCount = 0;
			chunkEndPending = false;
		}
		
		if (chunkStartTime == -1)
			chunkStartTime = timecode;

		// Determine whether to add to queue or break chunk
		boolean breakChunk = false;
		
		// With valid audio and video, audio keeps going into the current chunk until it reaches
		// the boundary key frame, so the chunk's audio covers the span up to the video cut.
		if (isValidVideoCodec(videoCodecId) && isValidAudioCodec(audioCodecId))
		{
			// When starting up, wait for key frame before adding audio to chunk
			boolean keyFlush = false;
			
			if (type == 9)
			{
				// Once a boundary key frame is found, all later video is held for the next chunk,
				// and a further key frame forces the break.
				if (chunkStarted)
				{
					result.addToPending = true;
					
					// Track key frame flush
					keyFlush = packetHolder.isKey();
				}
				else if (!chunkStarted && packetHolder.isKey())
				{
					// A key frame before any boundary is written to the current chunk unless a
					// break condition below holds.
					boolean forceBreak = false;
					
					// Add a break when codec info changes
					MediaCodecInfoVideo _codecInfo = (MediaCodecInfoVideo)packetHolder.getCodecInfo();
					if (_codecInfo != null)
					{
						if (groupVideoCodecInfo != null && !groupVideoCodecInfo.equals(_codecInfo)) forceBreak = true;
						if (groupVideoCodecInfo == null) groupVideoCodecInfo = _codecInfo;
					}
					
					if (forceChunkBreak)
					{
						forceBreak = true;
						forceChunkBreak = false;
					}
					
					chunkKeyCount++;
					if (chunkFirstPts < 0)
					{
						chunkFirstPts = pts;
						
						// The first key frame fixes the chunk end on the chunkDurationTarget grid:
						// pts 23500 with target 10000 gives (2+1)*10000 = 30000, so the first key
						// frame at pts 30000 or later is the boundary.
						chunkEndPts = (((pts / chunkDurationTarget) + 1) * chunkDurationTarget);
					}
					
					// Other boundaries are a codec info change, a forced break, more than
					// maxChunkKeyCount key frames, or a timecode before the chunk start. A held
					// key frame replayed first meets none of these, since it just set
					// chunkStartTime and chunkEndPts itself, so it opens the new chunk.
					if (forceBreak || chunkKeyCount > maxChunkKeyCount || timecode < chunkStartTime || pts >= chunkEndPts)
					{
						lastKeyTimecode = timecode;
						chunkStarted = true;
						
						result.addToPending = true;
					}
				}
			}
			else if (type == 8)
			{
				// Audio is written to the current chunk; lastAudioEnd records how far it has
				// reached.
				if (groupAudioCodecInfo == null) groupAudioCodecInfo = (MediaCodecInfoAudio)packetHolder.getCodecInfo();
				
				lastAudioEnd = encTimecode;
			}
			
			if (chunkStarted)
			{
				// Check for end of chunk
				if (pendingCount > maxSaveHolderSize)
				{
					// Too many pending holders also forces a break; an audio holder that triggers
					// either break is held, so it starts the next chunk.
					breakChunk = true;
					
					if (type == 8)
					{
						result.addToPending = true;
					}
				}
				else if (keyFlush || lastAudioEnd >= lastKeyTimecode)
				{
					// Breaks once audio reaches the boundary key frame, for example a key frame at
					// 30000 ms and an audio group ending at 30010 ms.
					breakChunk = true;
					
					// Disposition of audio packet (flushing pending audio packets up to the key frame)
					if (type == 8)
					{
						result.addToPending = true;
					}
				}
			}
		}
		else if (isValidVideoCodec(videoCodecId))
		{
			// Handle audio-less video chunks
			if (packetHolder.isKey())
			{
				// Without valid audio, a boundary key frame breaks at once and is held, so the
				// replay ends the chunk at its timecode and starts the next chunk with it. Non-key
				// frames are written.
				boolean forceBreak = false;
				
				// Add a break when codec info changes
				MediaCodecInfoVideo _codecInfo = (MediaCodecInfoVideo)packetHolder.getCodecInfo();
				if (_codecInfo != null)
				{
					if (groupVideoCodecInfo != null && !groupVideoCodecInfo.equals(_codecInfo)) forceBreak = true;
					if (groupVideoCodecInfo == null) groupVideoCodecInfo = _codecInfo;
				}
				
				if (forceChunkBreak)
				{
					forceBreak = true;
					forceChunkBreak = false;
				}
				
				chunkKeyCount++;
				if (chunkFirstPts < 0)
				{
					chunkFirstPts = pts;
					chunkEndPts = (((pts / chunkDurationTarget) + 1) * chunkDurationTarget);
				}
				
				if (forceBreak || chunkKeyCount > maxChunkKeyCount || timecode < chunkStartTime || pts >= chunkEndPts)
				{
					lastKeyTimecode = timecode;
					chunkStarted = true;
					
					breakChunk = true;
					result.addToPending = true;
				}
			}
		}
		else
		{
			// Chunks without valid video break at the duration target
			boolean forceBreak = false;
			
			// Break on force break
			if (forceChunkBreak)
			{
				// The forced break is consumed here, so it applies to one chunk only.
				forceBreak = true;
				forceChunkBreak = false;
			}
			
			if (forceBreak || pendingCount > maxSaveHolderSize)
			{
				breakChunk = true;
			}
			else if (encTimecode < chunkStartTime || (encTimecode - chunkStartTime) >= chunkDurationTarget)
			{
				// Breaks once a holder's end reaches the target or comes before the start: with a
				// start of 0 and a target of 10000, a holder ending at 10005 ms breaks, and that
				// holder is still written to the ending chunk.
				breakChunk = true;
			}
		}
		
		if (!result.addToPending)
		{
			// The chunk opens with chunkStartTime and the current mode and codec ids, before the
			// type filter below, so a filtered holder can still open a chunk.
			if (!chunkOpened)
			{
				// Start chunk writer
				beginChunk(chunkStartTime);
				chunkOpened = true;
			}
			
			// Do audio / video configs here and attach to chunk
			if (packetHolder.getType() == 8 && groupAudioCodecInfo == null) groupAudioCodecInfo = (MediaCodecInfoAudio)packetHolder.getCodecInfo();
			// Codec info goes to the writer once per chunk; the sent flags are cleared when the
			// chunk ends.
			if (groupAudioCodecInfo != null && !audioCodecInfoSent)
			{
				chunkWriter.setCodecInfoAudio(groupAudioCodecInfo);
				audioCodecInfoSent = true;
			}

			if (groupVideoCodecInfo != null && !videoCodecInfoSent)
			{
				chunkWriter.setCodecInfoVideo(groupVideoCodecInfo);
				videoCodecInfoSent = true;
			}
			
			boolean allowWrite = true;
			switch (packetHolder.getType())
			{
				case 8:
					if (!chunkWriter.isPacketizeAudio())
						allowWrite = false;
					break;
				case 9:
					if (!chunkWriter.isPacketizeVideo())
						allowWrite = false;
					break;
				case 18:
					if (!chunkWriter.isPacketizeData())
						allowWrite = false;
					break;
			}
			if (allowWrite)
				addHolderToChunk(packetHolder);
		}
		
		if (breakChunk)
		{
			// Only an open chunk has its end marked; breakChunk is still returned, so the caller
			// replays pending holders.
			if (chunkOpened)
			{
				chunkEndPending = true;
				chunkOpened = false;
			}
			
			result.breakChunk = true;
		}
		
		return result;
	}
	
	
	private final void beginChunk(long startTime)
	{
		chunkWriter.startChunk(chunkMode, videoCodecId, audioCodecId, startTime);
	}
	
	/**
	 * Receives the timecode of the holder that completes the break.
	 */
	private final void endChunk(long encTimecode)
	{
		chunkWriter.endChunk(encTimecode);
	}
	
	private final void addHolderToChunk(CupertinoPacketHolder packetHolder)
	{
		chunkWriter.addToChunk(packetHolder);
	}

	public int getAudioGroupCount()
	{
		return audioGroupCount;
	}

	/**
	 * After each added packet the group size is compared with this value, so 1 or less hands on
	 * every packet alone.
	 */
	public void setAudioGroupCount(int audioGroupCount)
	{
		this.audioGroupCount = audioGroupCount;
	}

	public int getWaitForCodecTime()
	{
		return waitForCodecTime;
	}

	/**
	 * Measured in stream time, by holder timecodes, not wall-clock time.
	 */
	public void setWaitForCodecTime(int waitForCodecTime)
	{
		this.waitForCodecTime = waitForCodecTime;
	}

	public int getChunkDurationTarget()
	{
		return chunkDurationTarget;
	}

	/**
	 * Also sets the pts grid that key-frame chunk ends snap to.
	 */
	public void setChunkDurationTarget(int chunkDurationTarget)
	{
		this.chunkDurationTarget = chunkDurationTarget;
	}

	public int getChunkDurationTolerance()
	{
		return chunkDurationTolerance;
	}

	public void setChunkDurationTolerance(int chunkDurationTolerance)
	{
		this.chunkDurationTolerance = chunkDurationTolerance;
	}

	public void setChunkWriter(ICupertinoChunkWriter chunkWriter)
	{
		this.chunkWriter = chunkWriter;
	}

	public boolean isDebugAACTimecodes()
	{
		return debugAACTimecodes;
	}

	public void setDebugAACTimecodes(boolean debugAACTimecodes)
	{
		this.debugAACTimecodes = debugAACTimecodes;
	}

	public int getMaxSaveHolderSize()
	{
		return maxSaveHolderSize;
	}

	/**
	 * Limits pending holders both while waiting for codecs and while holding a boundary key frame.
	 */
	public void setMaxSaveHolderSize(int maxSaveHolderSize)
	{
		this.maxSaveHolderSize = maxSaveHolderSize;
	}

	public boolean isDebugMP3Timecodes()
	{
		return debugMP3Timecodes;
	}

	public void setDebugMP3Timecodes(boolean debugMP3Timecodes)
	{
		this.debugMP3Timecodes = debugMP3Timecodes;
	}

	public int getMaxChunkKeyCount()
	{
		return maxChunkKeyCount;
	}

	/**
	 * A key frame beyond this count in one chunk forces a boundary.
	 */
	public void setMaxChunkKeyCount(int maxChunkKeyCount)
	{
		this.maxChunkKeyCount = maxChunkKeyCount;
	}

	public int getPacketSortTime()
	{
		return packetSortTime;
	}

	public void setPacketSortTime(int packetSortTime)
	{
		this.packetSortTime = packetSortTime;
	}

	public boolean isChunkBreakOnPTS()
	{
		return chunkBreakOnPTS;
	}

	/**
	 * When false, video boundary checks compare the decode timecode only.
	 */
	public void setChunkBreakOnPTS(boolean chunkBreakOnPTS)
	{
		this.chunkBreakOnPTS = chunkBreakOnPTS;
	}

}
