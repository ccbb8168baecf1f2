/*
 * Turns a live stream's audio, video and data packets into a series of recorded chunks handed to
 * an IDvrPacketWriter. Packets enter through handlePacket and may first pass through a time-based
 * sorter. handlePacketSorted then filters them, works out codec info and PTS values, and wraps
 * them in DvrPacketHolder objects, batching audio into groups. handleHolder runs each holder
 * through handleHolderInternal, which either writes it into the open chunk or places a hold on it,
 * and replays the held list in order when a flush is requested. Chunk breaks fall on video key
 * frames when both codecs are valid, otherwise on duration. setChunkWriter must be called before
 * packets arrive, because the chunk logic uses the writer without a null check.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.dvr.DvrAMFPacket;
import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.dvr.IDvrPacketWriter;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.live.LiveReceiverPacketSorter;

import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

import org.apache.log4j.Level;

public class DvrPacketHandler
{
	/**
	 * Every logger lookup in the class uses this key.
	 */
	private static final Class<DvrPacketHandler> loggerClass = DvrPacketHandler.class;
	
	/**
	 * This flag is static, so turning it on affects every instance. It gates the info logs on
	 * stream start, on chunk open and on a pending chunk close.
	 */
	private static boolean debugEnabled = false;
	
	private boolean codecResetPending = false;		// force a chunk break at the next key frame
	private boolean waitingForVideoKeyFrame = true;	// wait for key frame to start the stream

	/**
	 * Last accepted timecode per track. A later packet with a smaller timecode is dropped as late.
	 * -1 means nothing has been accepted since the last reset, which lets any first packet
	 * through.
	 */
	private long lastAudioTimecode = -1;
	private long lastVideoTimecode = -1;
	private long lastDataTimecode = -1;

	/**
	 * These work like the fields above, except that codec config packets never update them.
	 */
	private long lastAudioPacketTimecode = -1;
	private long lastVideoPacketTimecode = -1;

	/**
	 * Decoded from the last AAC config packet. Its sample rate and samples per frame drive the AAC
	 * PTS calculation.
	 */
	private AACFrame aacCodecConfig = null;
	/**
	 * audioSampleRate and ptsTimecode hold the running AAC sample position and the rate it is
	 * counted at. mp3SampleRate and mp3SampleCount do the same for MP3. A value of -1 forces a
	 * resync from the packet timecode.
	 */
	private int audioSampleRate = -1;
	private long ptsTimecode = -1;
	private int mp3SampleRate = -1;
	private long mp3SampleCount = -1;

	/**
	 * Collects audio holders until audioGroupCount of them are present, then goes to handleHolder
	 * as one holder.
	 */
	private DvrPacketHolder audioGroupHolder = null;

	/**
	 * FLV codec ids taken from the publish side before the first chunk starts, with -1 meaning
	 * unknown. Whether they are valid decides how chunk breaks are chosen.
	 */
	private int videoCodecId = -1;
	private int audioCodecId = -1;
	/**
	 * Set once the codec ids are known or the wait for them has run out, and every holder is held
	 * until then. A stream reset leaves this flag and firstTimecode untouched.
	 */
	private boolean chunkStarted = false;
	private long firstTimecode = -1;

	/**
	 * Passed to the writer on startChunk. It is 1 by default and switches to 2 or 3 when the
	 * stream turns out to be MP3-only or AAC-only.
	 */
	private int chunkFormat = 1;
	
	
	/**
	 * Holders that had a hold placed on them, oldest first. handleHolder replays them on a flush.
	 */
	private List<DvrPacketHolder> pendingHolders = new ArrayList<DvrPacketHolder>();

	/**
	 * Tunables, all in milliseconds except the group count. In order they set the audio batch
	 * size, how long to wait for codec ids, the least time before a key frame may break a video
	 * chunk, and the duration after which an audio-only or data-only chunk breaks.
	 */
	private int audioGroupCount = 3;
	private int waitForCodecTime = 8000;
	private int chunkDurationMinimum = 1500;
	private int chunkTargetDuration = 2000;

	private int maxSaveHolderSize = 500; // maximum holders to save before writing to file
	
	/**
	 * A non-config video packet whose own timecode value exceeds this is rejected. Audio uses a
	 * fixed limit of 3000 instead.
	 */
	private int packetDurationMaximum = 5000;
	private int maxChunkKeyCount = 50; // start a new chunk after this many key frames

	private boolean chunkBreakOnPTS = true; // when true add the video timecode offset to the timecode used for chunk breaks

	private boolean debugAACTimecodes = false;
	private boolean debugMP3Timecodes = false;
	
	/**
	 * A reused header buffer and parse state for MP3 PTS tracking, created on the first MP3
	 * packet.
	 */
	private byte[] mp3HeaderBytes = null;
	private MP3HeaderData mp3Header = null;

	/**
	 * Codec info for the current chunk and whether it has been given to the writer. Both are
	 * cleared when a chunk closes, so the next chunk receives them again.
	 */
	private MediaCodecInfoAudio audioCodecInfo = null;
	private boolean audioCodecInfoSent = false;
	
	private MediaCodecInfoVideo videoCodecInfo = null;
	private boolean videoCodecInfoSent = false;


	/**
	 * Per-chunk tracking. It holds the last audio timecode and its end (timecode plus duration),
	 * the timecode of the key frame chosen to start the next chunk, and whether that key frame has
	 * been seen.
	 */
	private long chunkAudioTimecode = -1;
	private long chunkAudioEndTimecode = -1;
	private long chunkVideoStartTimecode = -1;
	private boolean chunkKeyFrameSeen = false;
	/**
	 * Timecode and UTC time of the first holder accepted into the chunk. They are set lazily and
	 * cleared when the chunk closes.
	 */
	private long chunkStartTimecode = -1;
	private long chunkStartUtcTimecode = -1;
	private long chunkKeyFrameCount = 0;

	/**
	 * chunkOpened is true from startChunk until a break is chosen. chunkEndPending then stays true
	 * until the next accepted holder closes the chunk, so endChunk and the next startChunk happen
	 * within the same call.
	 */
	private boolean chunkOpened = false;
	private boolean chunkEndPending = false;
	
	private IDvrPacketWriter chunkWriter = null;

	private String streamName = null;

	/**
	 * Count of consecutive late packets dropped per track. More than 10 on either track triggers
	 * resetStream.
	 */
	private int audioDroppedCount = 0;
	private int videoDroppedCount = 0;
	
	/**
	 * Late-packet warnings are logged once per track until the next reset.
	 */
	private boolean audioLateWarningEnabled = true;
	private boolean videoLateWarningEnabled = true;

	/**
	 * Codec info built from the latest config packet, or from the first MP3 header. It is attached
	 * to every new holder of that track.
	 */
	private MediaCodecInfoAudio holderAudioCodecInfo = null;
	private MediaCodecInfoVideo holderVideoCodecInfo = null;
	
	/**
	 * Keeps a video config packet that arrived while waiting for the first key frame.
	 */
	private AMFPacket videoConfigPacket = null;

	/**
	 * Ensures onMetadata is sent once, before the first media holder after each reset.
	 */
	private boolean metadataSent = false;
	/**
	 * A data packet whose AMF name matched a fixed marker. It is preferred over the provider's
	 * start metadata.
	 */
	private AMFPacket audioMetadataPacket;

	
	/**
	 * Which tracks this handler accepts. Packets of a disabled type are ignored outright.
	 */
	private boolean canRecordAudioFlag = true;
	private boolean canRecordVideoFlag = true;
	private boolean canRecordDataFlag = true;
	
	/**
	 * Controls raw packet logging. A limit of 0 logs every packet.
	 */
	private boolean debugRawPackets = false;
	private int debugRawPacketLimit = 200;
	private int debugRawPacketCount = 0;
	/**
	 * When set, a tossed holder and the remaining pending list are logged in full.
	 */
	private boolean debugTossedHolders = false;
	
	/**
	 * At 0 or less, packets pass straight through. Above 0, they go through packetSorter first.
	 */
	private int packetSortTime = 0;
	private LiveReceiverPacketSorter packetSorter = new LiveReceiverPacketSorter();
	
	/**
	 * Also re-arms the wait for a first video key frame whenever video is recorded, so call it
	 * before the first packet.
	 */
	public void initCapabilities(boolean canRecordAudio, boolean canRecordVideo, boolean canRecordData)
	{
		this.canRecordAudioFlag = canRecordAudio;
		this.canRecordVideoFlag = canRecordVideo;
		this.canRecordDataFlag = canRecordData;
		
		// wait for video frame if we are recording video
		this.waitingForVideoKeyFrame = canRecordVideo();
	}

	/**
	 * Clears per-stream state for a new stream and logs the stream name when debug logging is on.
	 */
	public void startStream(IMediaStream stream)
	{
		resetState();
		
		if (debugEnabled)
			WMSLoggerFactory.getLogger(loggerClass).info(FileChunk.equals(13 * 31, "")+getStreamName(stream)+"");
	}

	/**
	 * Like startStream, but also forces a chunk break at the next point where handleHolderInternal
	 * checks codecResetPending. The chunk-started flag, the first timecode and the codec ids
	 * survive.
	 */
	public void resetStream(IMediaStream stream)
	{
		resetState();
		
		// do NOT reset first timecode here

		codecResetPending = true;
	}
	
	/**
	 * Clears late-packet tracking, metadata state and the pending holder list, and replaces the
	 * sorter, so anything held or still sorting is lost. Chunk state, codec info and the audio
	 * group are not touched here.
	 */
	private final void resetState()
	{
		audioDroppedCount = 0;
		videoDroppedCount = 0;

		audioLateWarningEnabled = true;
		videoLateWarningEnabled = true;

		lastAudioTimecode = -1;
		lastVideoTimecode = -1;

		lastAudioPacketTimecode = -1;
		lastVideoPacketTimecode = -1;
		
		waitingForVideoKeyFrame = canRecordVideo();

		metadataSent = false;
		
		pendingHolders.clear();
		packetSorter = new LiveReceiverPacketSorter();
	}

	/**
	 * Logs the type-specific details of one packet. Video gets its key frame flag, config flag and
	 * codec; audio gets its config flag and codec; data gets its timecode.
	 */
	private final void logPacket(IMediaStream stream, DvrAMFPacket packet)
	{
		String streamName = String.format(FileChunk.equals(659 / 109, ""), getStreamName(stream));
			
		int packetType = packet.getType();
		
		if (packetType == 9)
		{
			boolean isKey = FLVUtils.isVideoKeyFrame(packet);
			boolean isConfig = FLVUtils.isVideoCodecConfig(packet);
			int codecId = FLVUtils.getVideoCodec(packet.getFirstByte());
			
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.lastIndexOf("", 1112 / 186), streamName, packet.getAbsTimecode(), isKey?Base64.lastIndexOf("", 152 / 40):FileChunk.equals(59 * 59, ""), isConfig?Base64.lastIndexOf("", 311 / 89):Base64.lastIndexOf("`abcd", 46 - -50), codecId, packet));
		}
		else if (packetType == 8)
		{
			boolean isConfig = FLVUtils.isAudioCodecConfig(packet);
			int codecId = FLVUtils.getAudioCodec(packet.getFirstByte());

			WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.equals(-20 - 13, ""), streamName, packet.getAbsTimecode(), isConfig?Base64.lastIndexOf("", 118 + 29):FileChunk.equals(732 / 212, "#$%&'"), codecId, packet));
		}
		else if (packetType == 18)
		{
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.equals(1275 / 208, ""), streamName, packet.getAbsTimecode(), packet));
		}
		else
		{
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.equals(21 * 63, ""), packet.getAbsTimecode(), streamName, packet.getAbsTimecode(), packet));
		}
	}
	
	/**
	 * Joins the application name, application instance name and stream name for log messages.
	 */
	private final String getStreamName(IMediaStream stream)
	{
		return stream.getStreams().getAppInstance().getApplication().getName()+""+stream.getStreams().getAppInstance().getName()+""+stream.getName();
	}
	
	/**
	 * Entry point for each incoming packet. With sorting on, the packet is added to the sorter
	 * under the current wall-clock time. Only the packets the sorter releases for packetSortTime
	 * are then handled, so output can lag input.
	 */
	public void handlePacket(IMediaStream stream, DvrAMFPacket packet)
	{
		if (debugRawPackets)
		{
			if (debugRawPacketLimit == 0 || debugRawPacketCount < debugRawPacketLimit)
			{
				debugRawPacketCount++;
				logPacket(stream, packet);
			}
		}
		
		if (packetSortTime <= 0)
		{
			handlePacketSorted(stream, packet);
		}
		else
		{
			long nowMS = System.currentTimeMillis();
			packetSorter.addPacket(packet, nowMS);
			
			List sortedPackets = packetSorter.getPackets(nowMS, packetSortTime);
			if (sortedPackets.size() > 0)
			{
				for(DvrAMFPacket sortedPacket : (List<DvrAMFPacket>)sortedPackets)
					handlePacketSorted(stream, sortedPacket);
			}
		}
		
	}
	
	/**
	 * Validates one packet, updates codec info and PTS state, wraps the packet in a holder and
	 * passes it on. Any exception is logged and swallowed, and the drop counters are checked
	 * afterwards either way.
	 */
	public void handlePacketSorted(IMediaStream stream, DvrAMFPacket packet)
	{
		DvrPacketHolder holder;

		try
		{
			int packetType = packet.getType();
			
			// Disabled track types return here, before any state changes.
			if (shouldIgnorePacket(packet, packetType))
				return;
			
			long packetTimecode = packet.getAbsTimecode();
			// Default PTS on the 90 kHz clock: a packet at 1000 ms gets 90000. For audio, a
			// sample-accurate value may replace it further down.
			long pts = packetTimecode * 90; // expect 90KHz timecodes
			
			int dataLength = packet.getSize();
	
			if (dataLength <= 0)
				return;
	
			boolean isSendable = true;
			boolean isConfig = false;
			boolean isVideoKeyFrame = false;
			int codecId = -1;
	
			if (packetType == 18)
			{
				try
				{
					byte[] bytes = packet.getData();
					if (bytes != null && bytes.length > 0)
					{
						// Skips one leading zero byte before the AMF data when it is present.
						int offset = bytes[0] == 0 ? 1 : 0;
						
						AMFDataList amfData = new AMFDataList(bytes, offset, bytes.length - offset);
						if (amfData.size() > 1)
						{
							if (amfData.get(0).getType() == 2)
							{
								// Drops a leading marker string so that the next string can be
								// checked as the metadata name.
								if (amfData.getString(0).equals(Base64.lastIndexOf("", -14 - 10)))
									amfData.remove(0);
								
								if (amfData.size() > 1 && amfData.get(0).getType() == 2 && amfData.getString(0).equalsIgnoreCase(Base64.lastIndexOf("", 35 * 21)))
								{
									audioMetadataPacket = packet;
								}
							}
						}
						
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(loggerClass).error(Base64.lastIndexOf("", 85 + 106)+e.toString());
				}
			}
			
			// Before the first chunk starts, codec ids are taken from the publish side when it
			// reports them, so the chunk start need not wait out waitForCodecTime.
			if (!chunkStarted)
			{
				if (videoCodecId == -1 && canRecordVideo())
				{
					int publishVideoCodecId = stream.getPublishVideoCodecId(); // use codecId from publish if available
					if (publishVideoCodecId != -1)
					{
						videoCodecId = publishVideoCodecId;
						WMSLoggerFactory.getLogger(loggerClass).info(FileChunk.equals(103 - 56, "")+getStreamName(stream)+FileChunk.equals(27 + 16, "")+FLVUtils.videoCodecToString(publishVideoCodecId)+FileChunk.equals(56 + 60, "") + isValidVideoCodec(publishVideoCodecId));
					}
				}
				if (audioCodecId == -1 && canRecordAudio())
				{
					int publishAudioCodecId = stream.getPublishAudioCodecId(); // use codecId from publish if available
					if (publishAudioCodecId != -1)
					{
						audioCodecId = publishAudioCodecId;
						WMSLoggerFactory.getLogger(loggerClass).info(FileChunk.equals(60 + 88, "")+getStreamName(stream)+Base64.lastIndexOf("", -62 - 37)+FLVUtils.audioCodecToString(publishAudioCodecId)+FileChunk.equals(-64 - -17, "") + isValidAudioCodec(publishAudioCodecId));
					}
				}
			}
	
			if (packetType == 9)
			{
				isConfig = FLVUtils.isVideoCodecConfig(packet);
				isVideoKeyFrame = FLVUtils.isVideoKeyFrame(packet);
				codecId = FLVUtils.getVideoCodec(packet.getFirstByte());
	
				if (isConfig)
				{
					if (codecId == 7)
					{
						// The first 5 bytes are the FLV video tag header, so AVC config decoding
						// starts at offset 5. A packet of 5 bytes or fewer yields no info.
						H264CodecConfigInfo configInfo = packet.getSize() > 5 ? H264Utils.decodeAVCC(packet.getData(), 5) : null;
						
						if (configInfo != null)
						{
							// Keeps a copy of the config bytes in the codec info. Each valid
							// config packet replaces the holder info.
							byte[] codecConfig = new byte[packet.getSize() - 5];
							System.arraycopy(packet.getData(), 5, codecConfig, 0, codecConfig.length);
							
							holderVideoCodecInfo = new MediaCodecInfoVideo();
							
							holderVideoCodecInfo.setCodecId(7);
							holderVideoCodecInfo.setVideoLevel(configInfo.levelIDC);
							holderVideoCodecInfo.setVideoProfile(configInfo.profileIDC);
	
							holderVideoCodecInfo.setVideoWidth(configInfo.width);
							holderVideoCodecInfo.setVideoHeight(configInfo.height);
	
							holderVideoCodecInfo.setDisplayWidth(configInfo.displayWidth);
							holderVideoCodecInfo.setDisplayHeight(configInfo.displayHeight);
	
							holderVideoCodecInfo.setFrameRate(configInfo.frameRate);
							
							holderVideoCodecInfo.setCodecConfig(codecConfig);
						}
					}
				}
				
				// Until the first key frame arrives, video is not sent. A config packet seen in
				// the meantime is kept.
				if (waitingForVideoKeyFrame)
				{
					if (isVideoKeyFrame)
						waitingForVideoKeyFrame = false;
					else
					{
						isSendable = false;							
						if (isConfig)
							videoConfigPacket = packet;
					}
				}
			}
			else if (packetType == 8)
			{
				isConfig = FLVUtils.isAudioCodecConfig(packet);
				codecId = FLVUtils.getAudioCodec(packet.getFirstByte());
				if (isConfig)
				{
					if (codecId == 10)
					{
						// AAC config starts after the 2-byte audio tag header and needs at least 2
						// bytes of its own.
						aacCodecConfig = packet.getSize() >= 4 ? AACUtils.decodeAACCodecConfig(packet.getData(), 2) : null;
						if (aacCodecConfig != null)
						{
							byte[] codecConfig = new byte[packet.getSize() - 2];
							System.arraycopy(packet.getData(), 2, codecConfig, 0, codecConfig.length);
							
							holderAudioCodecInfo = new MediaCodecInfoAudio();
							
							holderAudioCodecInfo.setCodecId(10);
							holderAudioCodecInfo.setAudioObjectType(aacCodecConfig.getProfileObjectType());
							holderAudioCodecInfo.setAudioSamplesPerFrame(aacCodecConfig.getSampleCount());
							holderAudioCodecInfo.setAudioChannels(aacCodecConfig.getChannels());
							holderAudioCodecInfo.setAudioSampleFrequency(aacCodecConfig.getSampleRate());
							
							holderAudioCodecInfo.setCodecConfig(codecConfig);
						}
					}
				}
				else if (codecId == 2)
				{
					// MP3 codec info is built once. It comes from the 4 header bytes after the
					// 1-byte tag header of the first MP3 packet that syncs.
					if (holderAudioCodecInfo == null && packet.getSize() >= 5)
					{
						// build MP3 codec info from the frame header
						byte[] headerBytes = new byte[4];
						MP3HeaderData mp3HeaderData = new MP3HeaderData();
						System.arraycopy(packet.getData(), 1, headerBytes, 0, headerBytes.length);
	
						// sync with header data
						int synced = MP3BufferedDecoder.syncHeader((byte)0, headerBytes, mp3HeaderData);
						if (synced != 0)
						{
							// get header info from sync header
							MP3BufferedDecoder.decodeHeader(synced, 0, mp3HeaderData);
							
							int channels = 2;
							
							// Mode 3 is single channel in the MPEG audio header. Every other mode
							// is counted as 2 channels.
							switch(mp3HeaderData.h_mode)
							{
								case 0:
									channels = 2;
									break;
								case 1:
									channels = 2;
									break;
								case 2:
									channels = 2;
									break;
								case 3:
									channels = 1;
									break;
							}
							
							holderAudioCodecInfo = new MediaCodecInfoAudio();
								
							holderAudioCodecInfo.setCodecId(2);
							holderAudioCodecInfo.setAudioObjectType(MP3Utils.layerToObjectType(mp3HeaderData.h_layer));
							holderAudioCodecInfo.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(mp3HeaderData));
							holderAudioCodecInfo.setAudioChannels(channels);
							holderAudioCodecInfo.setAudioSampleFrequency(MP3BufferedDecoder.frequency(mp3HeaderData));
							
							holderAudioCodecInfo.setCodecConfig(headerBytes);
						}
					}
				}
			}
			else if (packetType != 18)
			{
				// Any packet type other than audio, video or data is not sent.
				isSendable = false;
			}
	
			// send on metadata packet before first media packet
			if (isSendable)
			{
				if (packetType == 9)
				{
					// Video must not go backwards, though an equal timecode is accepted.
					if (lastVideoTimecode < 0 || packetTimecode >= lastVideoTimecode)
					{
						// sanity check
						if (isConfig || packet.getTimecode() <= packetDurationMaximum)
						{
							// Config packets update lastVideoTimecode but not
							// lastVideoPacketTimecode.
							if (!isConfig)
								lastVideoPacketTimecode = packetTimecode;
							lastVideoTimecode = packetTimecode;
							videoDroppedCount = 0;
	
							if (isSendable)
							{
								// Sends the stream metadata once, ahead of the first media holder.
								sendStreamStartMetadata(stream, packetTimecode);
	
								holder = new DvrPacketHolder(packet, 9, codecId, isConfig, packetTimecode, pts);
								holder.setUtcTimecode(packet.getUtcTime());
								holder.setKey(isVideoKeyFrame);
								holder.setCodecInfo(this.holderVideoCodecInfo);
								handleHolder(holder);
							}
						}
						else
						{
							WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.equals(-65 - -4, "")+getStreamName(stream)+Base64.lastIndexOf("", 98 + 62)+packet);
						}
					}
					else
					{
						// Late video is counted, and only the first occurrence since the reset is
						// logged.
						if (videoLateWarningEnabled)
						{
							WMSLoggerFactory.getLogger(loggerClass).warn(Base64.lastIndexOf("", 586 / 116)+getStreamName(stream)+FileChunk.equals(59 * 51, "")+packetTimecode+""+lastVideoTimecode);
							videoLateWarningEnabled = false;
						}
						videoDroppedCount++;
					}
				}
				else if (packetType == 8)
				{
					// Same rules as for video, except that the packet's own timecode limit is a
					// fixed 3000.
					if (lastAudioTimecode < 0 || packetTimecode >= lastAudioTimecode)
					{
						// sanity check
						if (isConfig || packet.getTimecode() <= 3000)
						{
							lastAudioTimecode = packetTimecode;
							if (!isConfig)
								lastAudioPacketTimecode = packetTimecode;
							audioDroppedCount = 0;
	
							// calc real PTS for mp3 and aac streams
							if (dataLength >= 5 && codecId == 2)
							{
								// MP3 PTS keeps a running sample count. Example at 44100 Hz and
								// 1152 samples: a packet at 1000 ms sets the count to 44100. The
								// next packet predicts 45252 samples, which is 1026 ms. If that
								// packet is at 1025 to 1027 ms, pts becomes 45252 × 90000 / 44100
								// ≈ 92351. Otherwise the count resyncs to the packet timecode.
								if (mp3HeaderBytes == null)
								{
									mp3HeaderBytes = new byte[4];
									mp3Header = new MP3HeaderData();
								}
								System.arraycopy(packet.getData(), 1, mp3HeaderBytes, 0, mp3HeaderBytes.length);
								
								// sync with header data
								int synced = MP3BufferedDecoder.syncHeader((byte)0, mp3HeaderBytes, mp3Header);
								if (synced != 0)
								{
									// get header info from sync header
									MP3BufferedDecoder.decodeHeader(synced, 0, mp3Header);
									
									int samplesPerPacket = MP3BufferedDecoder.samples_per_frame(mp3Header);
									int mp3PacketSampleRate = MP3BufferedDecoder.frequency(mp3Header);
		
									// A new or changed sample rate restarts the count from the
									// packet timecode. That packet's pts stays at timecode × 90.
									if (mp3SampleRate == -1 || mp3SampleRate != mp3PacketSampleRate)
									{
										mp3SampleRate = mp3PacketSampleRate;
										
										mp3SampleCount = Math.round(packetTimecode * mp3SampleRate / 1000.0);
									}
									else
									{
										long nextMP3SampleCount = mp3SampleCount + samplesPerPacket;
										long mp3Timecode = Math.round(nextMP3SampleCount * 1000.0 / mp3SampleRate);
										
										int timecodeDelta = (int)Math.abs(mp3Timecode - packetTimecode);
										
										if (debugMP3Timecodes)
											System.out.println(Base64.lastIndexOf("", 559 / 103)+timecodeDelta+Base64.lastIndexOf("", 599 / 89)+mp3Timecode+""+packetTimecode+""+mp3SampleRate);
										
										// Within 1 ms, the predicted sample position is trusted.
										// This gives PTS values that are not rounded to whole
										// milliseconds.
										if (timecodeDelta <= 1)
										{
											mp3SampleCount = nextMP3SampleCount;
											
											// mp3 pts timecodes
											pts = Math.round((((double)(mp3SampleCount*90000L))/mp3SampleRate));
										}
										else
										{
											// reset to timecode
											mp3SampleCount = Math.round(packetTimecode * mp3SampleRate / 1000.0);
											
											if (debugMP3Timecodes)
												System.out.println(Base64.lastIndexOf("", 17 * 23)+mp3SampleCount);
										}
									}
								}
							}
							else if (!isConfig && codecId == 10)
							{
								// AAC PTS uses the same scheme, taking samples per frame from the
								// AAC config. At 48000 Hz with 1024 samples, a packet at 1000 ms
								// sets 48000. The next packet predicts 49024, which is 1021 ms,
								// and a packet at 1020 to 1022 ms gets pts 49024 × 90000 / 48000 =
								// 91920. Without a config packet, pts stays at timecode × 90.
								if (aacCodecConfig != null)
								{
									if (audioSampleRate == -1 || audioSampleRate != aacCodecConfig.getSampleRate())
									{
										audioSampleRate = aacCodecConfig.getSampleRate();
		
										ptsTimecode = Math.round(packetTimecode * audioSampleRate / 1000.0);
									}
									else
									{
										long nextTimecode = ptsTimecode + aacCodecConfig.getSampleCount();
										long aacTimecode = Math.round(nextTimecode * 1000.0 / audioSampleRate);
										
										int timecodeDelta = (int)Math.abs(aacTimecode - packetTimecode);
										
										// if timecode within +/- 1ms of packet timecode adjust PTS timecode
										
										if (debugAACTimecodes)
											System.out.println(Base64.lastIndexOf("", 120 + 66)+timecodeDelta+FileChunk.equals(53 * 21, "")+aacTimecode+""+packetTimecode+""+audioSampleRate);
										
										if (timecodeDelta <= 1)
										{
											ptsTimecode = nextTimecode;
		
											// aac pts timecodes
											pts = Math.round((((double)(ptsTimecode*90000L))/audioSampleRate));
										}
										else
										{
											// reset to timecode
											ptsTimecode = Math.round(packetTimecode * audioSampleRate / 1000.0);
											
											if (debugAACTimecodes)
												System.out.println(FileChunk.equals(15 * 17, "")+ptsTimecode);
										}
									}
								}
							}
	
							if (isSendable)
							{
								sendStreamStartMetadata(stream, packetTimecode);
	
								// create audio group holder
								if (audioGroupHolder == null)
								{
									// The group holder takes its codec, timecode, PTS and UTC time
									// from the first audio packet and carries no packet of its
									// own. It is always marked as not config.
									int firstPacketCodecId = codecId;
									boolean firstPacketIsConfig = false;
									audioGroupHolder = new DvrPacketHolder(null, 8, firstPacketCodecId, firstPacketIsConfig, packetTimecode, pts);
									audioGroupHolder.setCodecInfo(holderAudioCodecInfo);
									audioGroupHolder.setUtcTimecode(packet.getUtcTime());
								}
								
								holder = new DvrPacketHolder(packet, 8, codecId, isConfig, packetTimecode, pts);
								holder.setCodecInfo(holderAudioCodecInfo);
								holder.setUtcTimecode(packet.getUtcTime());
								audioGroupHolder.addHolder(holder);
	
								// With the default count of 3, every third accepted audio packet
								// sends the group on. A partly filled group waits for more audio.
								if (audioGroupHolder.getPacketCount() >= this.audioGroupCount)
								{
									handleHolder(audioGroupHolder);
									audioGroupHolder = null;
								}
							}
						}
						else
						{
							// Audio whose own timecode exceeds 3000 is printed to standard output
							// and dropped.
							System.out.println(Base64.lastIndexOf("", 11 * 9)+packet);
						}
					}
					else
					{
						if (audioLateWarningEnabled)
						{
							WMSLoggerFactory.getLogger(loggerClass).warn(Base64.lastIndexOf("", 63 * 27)+getStreamName(stream)+FileChunk.equals(-42 - -26, "")+packetTimecode+FileChunk.equals(119 + 6, "")+lastAudioTimecode);
							audioLateWarningEnabled = false;
						}
						audioDroppedCount++;
					}
				}
				else if (packetType == 18)
				{
					// Data packets only need to arrive in order. They bypass the sanity limits and
					// are handled one by one.
					if (lastDataTimecode < 0 || packetTimecode >= lastDataTimecode)
					{
						lastDataTimecode = packetTimecode;
	
						sendStreamStartMetadata(stream, packetTimecode);
	
						holder = new DvrPacketHolder(packet, 18, -1, isConfig, packetTimecode, pts);
						holder.setKey(isVideoKeyFrame);
						holder.setUtcTimecode(packet.getUtcTime());
						handleHolder(holder);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.equals(664 / 203, "")+e.toString());
			e.printStackTrace();
		}

		// More than 10 late packets in a row on either track resets the stream. This also clears
		// the pending holders and forces a chunk break.
		if (audioDroppedCount > 10 || videoDroppedCount > 10)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(Base64.lastIndexOf("", 365 / 79)+getStreamName(stream)+FileChunk.equals(43 - -17, "")+audioDroppedCount+""+videoDroppedCount+Base64.lastIndexOf("", 39 - -9));
			audioDroppedCount = 0;
			videoDroppedCount = 0;
			resetStream(stream);
		}
	
	}
	
	/**
	 * Filters packets by the record capability flags. Other packet types pass here and are
	 * rejected later.
	 */
	protected boolean shouldIgnorePacket(AMFPacket packet, int packetType)
	{
		if (packetType == 8 && !canRecordAudio())
			return true;
	
		if (packetType == 9 && !canRecordVideo())
			return true;
		
		if (packetType == 18 && !canRecordData())
			return true;

		return false;
	}

	/**
	 * Sends metadata once per reset, using the matched data packet if there is one, else the first
	 * packet from the stream's metadata provider. The flag is set even when nothing is found, so
	 * the lookup is not repeated.
	 */
	private final void sendStreamStartMetadata(IMediaStream stream, long packetTimecode)
	{
		if (!metadataSent)
		{
			metadataSent = true;
			
			AMFPacket metadataPacket = null;
			
			// use audio metadata packet if found
			if (audioMetadataPacket != null)
				metadataPacket = audioMetadataPacket;
			else
				metadataPacket = findStreamMetadata(stream, packetTimecode);

			if (metadataPacket != null)
				sendOnMetadata(packetTimecode, metadataPacket);
		}
	}
	
	/*
	 * Gets the first stream start metadata packet from the stream's metadata provider
	 */
	private final AMFPacket findStreamMetadata(IMediaStream stream, long packetTimecode)
	{
		// A null stream, a null provider or an empty result from onStreamStart each yield null.
		if (stream == null)
			return null;
		
		IMediaStreamMetaDataProvider metaDataProvider = stream.getMetaDataProvider();
		if (metaDataProvider == null)
			return null;
		
		List metadataList = new ArrayList();
	
		metaDataProvider.onStreamStart(metadataList, packetTimecode);
		
		if (metadataList.size() <= 0)
			return null;
		
		return (AMFPacket)metadataList.get(0);
	}

	/**
	 * Runs a holder through handleHolderInternal and keeps it if a hold was placed. On a flush
	 * request it drains the whole pending list in order. Exceptions are logged, and holders still
	 * in the list stay there.
	 */
	public void handleHolder(DvrPacketHolder holder)
	{
		try
		{
			DvrPacketHolder excludedHolder = null;

			// The pending count is passed so that the internal logic can force progress once more
			// than maxSaveHolderSize holders are waiting.
			HandlerHolderResult result = handleHolderInternal(holder, pendingHolders.size());
			if (result.holdPacket)
			{
				pendingHolders.add(holder);
			}
			
			if (result.flushRequested)
			{
				while(true)
				{
					if (pendingHolders.isEmpty())
						break;
					
					// Replays pass a pending size of 0, so the overflow rule cannot fire during a
					// flush.
					DvrPacketHolder pendingHolder = pendingHolders.remove(0);

					result = handleHolderInternal(pendingHolder, 0);
					if (result.holdPacket)
					{
						// A holder that is held again is put back at the head and retried. If it
						// is held on two passes in a row, it is dropped with a warning. The loop
						// ends only when the list is empty, so every pending holder is written,
						// discarded or tossed.
						if (pendingHolder != excludedHolder)
						{
							pendingHolders.add(0, pendingHolder);
						}
						else
						{
							WMSLoggerFactory.getLogger(loggerClass).warn(Base64.lastIndexOf("", 120 - 30)+pendingHolder);

							if (debugTossedHolders)
							{
								WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);

								logger.warn(Base64.lastIndexOf("", -58 - -16));
								DvrDebugUtils.logPacketHolder(logger, Level.WARN, "", pendingHolder);

								logger.warn(FileChunk.equals(1286 / 200, ""));
								
								for(DvrPacketHolder _pendingHolder : pendingHolders)
								{
									DvrDebugUtils.logPacketHolder(logger, Level.WARN, "", _pendingHolder);
								}
							}
						}
					}
					
					// Remembers the holder just processed, so that a second consecutive hold on it
					// can be detected.
					excludedHolder = pendingHolder;
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.equals(1463 / 210, "")+e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Only codec id 7, whose config is decoded as AVC above, counts as valid video. Other video
	 * holders are discarded in handleHolderInternal.
	 */
	public boolean isValidVideoCodec(int codecId)
	{
		return codecId == 7;
	}
	
	/**
	 * Codec ids 10 and 2, the AAC and MP3 paths above, count as valid audio.
	 */
	public boolean isValidAudioCodec(int codecId)
	{
		return codecId == 10 || codecId == 2;
	}

	/*
	 * Handles the next holder at the head of the list
	 * 
	 * A holder can be consumed completely or has a hold placed on it.
	 * If a hold is placed on a holder then it will be placed back on the head of list for the next call.
	 */
	public HandlerHolderResult handleHolderInternal(DvrPacketHolder holder, int pendingSize)
	{
		// When neither flag is set, the holder is consumed. It has either been written, or dropped
		// because its codec is invalid or the writer cannot record its type.
		HandlerHolderResult result = new HandlerHolderResult();

		WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
		
		long timecode = holder.getPacketTimecode();
		long utcTimecode = holder.getUtcTimecode();
		// packetTimecode may include the video composition offset and is used only for the
		// duration test on key frames. timecode is the raw value.
		long packetTimecode = holder.getPacketTimecode();

		long videoTimecodeOffset = 0;
		if (holder.getType() == 9 && holder.getPacket() != null)
			videoTimecodeOffset = FLVUtils.getVideoTimecodeOffset(holder.getPacket());
			
		if (chunkBreakOnPTS)
			packetTimecode += videoTimecodeOffset;
			
		// End of the holder's span, used to tell when audio has covered the start of the next
		// chunk.
		long packetEndTimecode = timecode + holder.getDuration();

		boolean startNewChunk = false;

		// Before the chunk start, every holder is held. Data holders wait without deciding
		// anything.
		if (!chunkStarted)
		{
			int holderType = holder.getType();
			
			if (holderType == 18)
			{
				startNewChunk = true;
				result.holdPacket = true;
			}
			else
			{
				// The wait for codec ids is measured from the timecode of the first audio or video
				// holder.
				if (firstTimecode == -1)
					firstTimecode = timecode;

				// Starts once every recorded track has a known codec id.
				if (canRecordAudio() && canRecordVideo() && videoCodecId != -1 && audioCodecId != -1 ||
					(canRecordAudio() && !canRecordVideo() && audioCodecId != -1) ||
					(!canRecordAudio() && canRecordVideo() && videoCodecId != -1) 
					)
				{
					startNewChunk = true;
					chunkStarted = true;
					result.holdPacket = true;
					result.flushRequested = true;
				}
				else
				{
					// Otherwise it keeps waiting until waitForCodecTime passes or more than
					// maxSaveHolderSize holders pile up, then starts with whatever is known.
					// Example with defaults: if the first holder is at 0 ms and no video codec id
					// has arrived, a holder at 8001 ms starts the chunks.
					if (pendingSize <= maxSaveHolderSize && (timecode - firstTimecode) <= waitForCodecTime)
					{
						startNewChunk = true;
						result.holdPacket = true;
					}
					else
					{
						startNewChunk = true;
						chunkStarted = true;
						result.holdPacket = true;
						result.flushRequested = true;
					}
				}
			}

			// update the chunk format to mp3/aac only for audio only streams
			if (startNewChunk)
			{
				if (chunkStarted)
				{
					// The writer is consulted only when a video codec id is known, so chunkWriter
					// must already be set by then.
					if (audioCodecId == 2 && (videoCodecId == -1 || !chunkWriter.canRecordVideo()))
					{
						chunkFormat = 2;
						return result;
					}
					else if (audioCodecId == 10 && (videoCodecId == -1 || !chunkWriter.canRecordVideo()))
					{
						chunkFormat = 3;
						return result;
					}
				}
				return result;
			}
		}

		
		int holderType = holder.getType();
		int holderCodecId = holder.getCodec();
		boolean canEndChunk = false;

		// Holders with an invalid codec return with no flags set, so they are dropped. Video that
		// arrives after an MP3-only format was chosen is dropped too, with a warning.
		if (holderType == 8)
		{
			if (!isValidAudioCodec(holderCodecId))
				return result;
		}
		else if (holderType == 9)
		{
			if (!isValidVideoCodec(holderCodecId))
				return result;
			
			if (chunkFormat == 2)
			{
				logger.warn(FileChunk.equals(31 * 11, ""));
				return result;
			}
		}
		
		// need to close a pending chunk
		if (chunkEndPending)
		{
			if (debugEnabled)
				logger.info(String.format(Base64.lastIndexOf("", 686 / 163), timecode, chunkAudioTimecode));
			
			// The first holder after a break closes the previous chunk before anything else,
			// passing its own timecode and the last audio end timecode. All per-chunk state is
			// then cleared, so this holder starts the next chunk.
			endChunk(timecode, chunkAudioEndTimecode);

			chunkAudioTimecode = -1;
			chunkAudioEndTimecode = -1;
			chunkVideoStartTimecode = -1;
			chunkStartTimecode = -1;
			chunkStartUtcTimecode = -1;
			chunkKeyFrameSeen = false;

			audioCodecInfo = null;
			audioCodecInfoSent = false;
			
			videoCodecInfo = null;
			videoCodecInfoSent = false;
			
			chunkKeyFrameCount = 0;

			chunkEndPending = false;
		}

		// The first holder accepted after a close fixes the new chunk's start times.
		if (chunkStartTimecode == -1)
			chunkStartTimecode = timecode;
		if (chunkStartUtcTimecode == -1)
			chunkStartUtcTimecode = utcTimecode;

		// With both codecs valid, a chunk breaks on a video key frame once audio has caught up to
		// that frame.
		if (isValidVideoCodec(videoCodecId) && isValidAudioCodec(audioCodecId))
		{
			boolean holderIsKey = false;
			
			if (holderType == 9)
			{
				// hold video once the next chunk's key frame has been seen
				if (chunkKeyFrameSeen)
				{
					// After the break key frame, every later video holder waits for the next
					// chunk.
					result.holdPacket = true;
					
					holderIsKey = holder.isKey();
				}
				else
				{
					// start next chunk on next key frame
					if (holder.isKey())
					{
						boolean codecChanged = false;

						MediaCodecInfoVideo newVideoCodecInfo = (MediaCodecInfoVideo)holder.getCodecInfo();

						if (newVideoCodecInfo != null)
						{
							if (videoCodecInfo != null && !videoCodecInfo.equals(newVideoCodecInfo))
								codecChanged = true;

							if (videoCodecInfo == null)
								videoCodecInfo = newVideoCodecInfo;
						}

						if (codecResetPending)
						{
							codecChanged = true;
							codecResetPending = false;
						}
						
						chunkKeyFrameCount++;

						// The first key frame of a chunk never breaks it. A later one does on a
						// codec change or reset, after more than maxChunkKeyCount key frames, when
						// time went backwards, or when the PTS timecode is more than
						// chunkDurationMinimum past the chunk start. With defaults and key frames
						// every 1000 ms from 10000: the frame at 11000 is 1000 ms in and is
						// written. The frame at 12000 is 2000 ms in, so it is held.
						if (chunkKeyFrameCount > 1 && (codecChanged || chunkKeyFrameCount > maxChunkKeyCount || timecode < chunkStartTimecode || packetTimecode - chunkStartTimecode > this.chunkDurationMinimum))
						{
							chunkVideoStartTimecode = timecode;
							chunkKeyFrameSeen = true;
							result.holdPacket = true;
						}
					}
				}
			}
			else if (holderType == 8)
			{
				// Audio keeps flowing into the current chunk and records how far it reaches.
				if (audioCodecInfo == null)
					audioCodecInfo = (MediaCodecInfoAudio)holder.getCodecInfo();
				
				chunkAudioEndTimecode = packetEndTimecode;
				chunkAudioTimecode = timecode;
			}
			
			// check to start next chunk
			if (chunkKeyFrameSeen)
			{
				// it's time for a new chunk
				if (chunkAudioEndTimecode > chunkVideoStartTimecode || pendingSize > maxSaveHolderSize || holderIsKey)
				{
					// The chunk ends once audio reaches past the held key frame's timecode, a
					// second key frame is held, or too many holders are pending. Audio that
					// triggers the end is held, so it goes into the new chunk.
					canEndChunk = true;

					if (holderType == 8)
						result.holdPacket = true;
				}
			}
		}
		else if (isValidVideoCodec(videoCodecId))
		{
			// In the video-only case, each qualifying key frame ends the chunk at once and is held
			// to start the next one. When it is replayed, it meets cleared counters and a chunk
			// start equal to its own timecode.
			if (holder.isKey())
			{
				boolean codecChanged = false;

				MediaCodecInfoVideo newVideoCodecInfo = (MediaCodecInfoVideo)holder.getCodecInfo();

				if (newVideoCodecInfo != null)
				{
					if (videoCodecInfo != null && !videoCodecInfo.equals(newVideoCodecInfo))
						codecChanged = true;
				
					if (videoCodecInfo == null)
						videoCodecInfo = newVideoCodecInfo;
				}

				if (codecResetPending)
				{
					codecChanged = true;
					codecResetPending = false;
				}
				
				chunkKeyFrameCount++;
				
				if (codecChanged || pendingSize > maxSaveHolderSize || chunkKeyFrameCount > maxChunkKeyCount || timecode < chunkStartTimecode || isChunkDurationExceeded(packetTimecode))
				{
					chunkVideoStartTimecode = timecode;
					chunkKeyFrameSeen = true;
					canEndChunk = true;
					result.holdPacket = true;
				}
			}
		}
		else
		{
			// In the audio-only or data-only case, a chunk breaks on a reset, on too many pending
			// holders, when time goes backwards, or after more than chunkTargetDuration of raw
			// timecode. With the default 2000 and a start at 0, a holder at 2001 is held and opens
			// the next chunk.
			boolean codecChanged = false;

			if (codecResetPending)
			{
				codecChanged = true;
				codecResetPending = false;
			}
			
			if (codecChanged || pendingSize > maxSaveHolderSize || timecode < chunkStartTimecode || isChunkTargetExceeded(timecode))
			{
				canEndChunk = true;
				result.holdPacket = true;
			}
		}


		// A holder that is not held is written. The chunk is opened lazily, on the first such
		// holder.
		if (!result.holdPacket)
		{
			if (!chunkOpened)
			{
				if (debugEnabled)
					logger.info(Base64.lastIndexOf("", 55 * 21)+streamName+Base64.lastIndexOf("", 35 * 41)+chunkStartTimecode+Base64.lastIndexOf("", 55 + 33)+chunkStartUtcTimecode);
				
				startChunk(chunkStartTimecode, chunkStartUtcTimecode);
				chunkOpened = true;
			}

			// send audio config
			if (holder.getType() == 8)
			{
				if (audioCodecInfo == null)
					audioCodecInfo = (MediaCodecInfoAudio)holder.getCodecInfo();
			}
			// Codec info goes to the writer once per chunk, before the first holder of that chunk.
			if (audioCodecInfo != null && !audioCodecInfoSent)
			{
				chunkWriter.setCodecInfoAudio(audioCodecInfo);
				audioCodecInfoSent = true;				
			}
			
			// send video config
			if (videoCodecInfo != null && !videoCodecInfoSent)
			{
				chunkWriter.setCodecInfoVideo(videoCodecInfo);
				videoCodecInfoSent = true;								
			}

			// The writer's own capability flags can still drop a holder here, and it then counts
			// as consumed.
			boolean canAddToChunk = true;
			
			switch(holder.getType())
			{
				case 8:
					if (!chunkWriter.canRecordAudio())
						canAddToChunk = false;
					break;
				case 9:
					if (!chunkWriter.canRecordVideo())
						canAddToChunk = false;
					break;
				case 18:
					if (!chunkWriter.canRecordData())
						canAddToChunk = false;
					break;
			}

			// send to writer
			if (canAddToChunk)
				addToChunk(holder);
		}
		
		// A break marks the chunk as pending close rather than closing it now, and the next
		// accepted holder closes it. If no chunk was open, nothing is marked pending, but the
		// flush still runs.
		if (canEndChunk)
		{
			if (chunkOpened)
			{
				chunkEndPending = true;
				chunkOpened = false;
			}
			
			result.flushRequested = true;
		}
		
		return result;
	}

	/**
	 * True only when strictly more than chunkDurationMinimum has passed since the chunk start.
	 */
	private final boolean isChunkDurationExceeded(long timecode)
	{
		return (timecode - chunkStartTimecode) > chunkDurationMinimum;
	}

	/**
	 * True only when strictly more than chunkTargetDuration has passed since the chunk start.
	 */
	private final boolean isChunkTargetExceeded(long timecode)
	{
		return (timecode - chunkStartTimecode) > chunkTargetDuration;
	}


	/**
	 * Sets metadataSent again, so a direct call also suppresses the start metadata.
	 */
	private final void sendOnMetadata(long timecode, AMFPacket packet)
	{
		if (packet != null)
		{
			metadataSent = true;
			chunkWriter.sendOnMetadata(timecode, packet);
		}
	}
	
	/**
	 * Passes the format and both codec ids as they stand when the chunk opens.
	 */
	private final void startChunk(long timecode, long utcTimecode)
	{
		chunkWriter.startChunk(chunkFormat, videoCodecId, audioCodecId, timecode, utcTimecode);
	}

	/**
	 * The second argument receives whatever the caller passes; in this class that is the last
	 * audio end timecode.
	 */
	private final void endChunk(long timecode, long utcTimecode)
	{
		chunkWriter.endChunk(timecode, utcTimecode);
	}
	
	private final void addToChunk(DvrPacketHolder packetHolder)
	{
		chunkWriter.addToChunk(packetHolder);
	}
	
	public int getAudioGroupCount()
	{
		return audioGroupCount;
	}

	/**
	 * A value of 1 or less sends each audio packet on its own, because a group is sent once its
	 * count reaches this value.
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
	 * Measured in milliseconds of stream time since the first audio or video holder.
	 */
	public void setWaitForCodecTime(int waitForCodecTime)
	{
		this.waitForCodecTime = waitForCodecTime;
	}

	public int getChunkDurationMinimum()
	{
		return chunkDurationMinimum;
	}

	public void setPacketDurationMaximum(int packetDurationMaximum)
	{
		this.packetDurationMaximum = packetDurationMaximum;
	}
	
	public int getPacketDurationMaximum()
	{
		return packetDurationMaximum;
	}
	
	public void setChunkDurationMinimum(int chunkDurationMinimum)
	{
		this.chunkDurationMinimum = chunkDurationMinimum;
	}
	
	public int getChunkTargetDuration()
	{
		return chunkTargetDuration;
	}

	public void setChunkTargetDuration(int chunkTargetDuration)
	{
		this.chunkTargetDuration = chunkTargetDuration;
	}

	public void setChunkWriter(IDvrPacketWriter chunkWriter)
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

	public boolean isDebugRawPackets()
	{
		return debugRawPackets;
	}

	/**
	 * The limit applies over the handler's whole life, because the count is never reset.
	 */
	public void setDebugRawPackets(boolean debugRawPackets, int limit)
	{
		this.debugRawPackets = debugRawPackets;
		this.debugRawPacketLimit = limit;
	}

	public boolean isDebugTossedHolders()
	{
		return debugTossedHolders;
	}

	public void setDebugTossedHolders(boolean debugTossedHolders)
	{
		this.debugTossedHolders = debugTossedHolders;
	}

	public int getMaxSaveHolderSize()
	{
		return maxSaveHolderSize;
	}

	/**
	 * This is also the pending size past which chunk breaks are forced.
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
	 * The number of key frames allowed in one chunk before a break is forced.
	 */
	public void setMaxChunkKeyCount(int maxChunkKeyCount)
	{
		this.maxChunkKeyCount = maxChunkKeyCount;
	}


	public boolean canRecordAudio()
	{
		return canRecordAudioFlag;
	}

	public boolean canRecordVideo()
	{
		return canRecordVideoFlag;
	}

	public boolean canRecordData()
	{
		return canRecordDataFlag;
	}
	
	public int getPacketSortTime()
	{
		return packetSortTime;
	}

	/**
	 * While this is 0 or less, handlePacket no longer consults the sorter, so packets already
	 * inside it stay there until resetState replaces it.
	 */
	public void setPacketSortTime(int packetSortTime)
	{
		this.packetSortTime = packetSortTime;
	}

	public boolean isChunkBreakOnPTS()
	{
		return chunkBreakOnPTS;
	}

	/**
	 * When true, the duration check on video key frames uses the timecode plus the composition
	 * offset.
	 */
	public void setChunkBreakOnPTS(boolean chunkBreakOnPTS)
	{
		this.chunkBreakOnPTS = chunkBreakOnPTS;
	}

		
	/**
	 * The outcome of one holder decision, read by handleHolder.
	 */
	class HandlerHolderResult
	{
		/**
		 * True when the holder was not consumed and must be kept, or put back at the head of the
		 * pending list.
		 */
		boolean holdPacket = false;
		/**
		 * True when pending holders should be replayed now, because the chunks have just started
		 * or a break was chosen.
		 */
		boolean flushRequested = false;
		
		@Override
		public String toString()
		{
			return Base64.lastIndexOf("", 48 - 46)+holdPacket+Base64.lastIndexOf("", 29 * 41)+flushRequested;
		}
	}

}
