/*
 * Cuts a live stream of packets into chunks and hands them to an ISanJoseChunkWriter; packets are
 * type 8 audio, type 9 video or type 18 data. handlePacket can pass packets through a time-based
 * sorter first. handlePacketSorted then reads codec settings from H.264 AVCC, AAC and MP3 headers,
 * drops video until the first key frame, drops packets whose timecodes go backward, and wraps the
 * rest in SanJosePacketHolder objects. handleHolder and handleHolderInternal share a pending
 * queue: holders wait there while codecs are unknown or while a chunk break waits for audio, and
 * the queue is replayed in order when a flush is signalled. setChunkWriter has to be called before
 * holders reach the writing stage, because the chunk calls use the writer without a null check.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.LiveStreamPacketizerSmoothStreaming;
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

public class SanJosePacketHandler
{
	/**
	 * Set by resetStream. The next video key frame, or the next holder when there is no video
	 * codec, forces a chunk break and then clears this flag.
	 */
	private boolean forceChunkBreak = false;
	/**
	 * While true, video packets that are not key frames are dropped. Audio and data still pass.
	 */
	private boolean awaitingFirstKey = true;

	/**
	 * Last accepted timecode for each packet type. The value -1 means none yet, so the first
	 * packet of each type is always accepted.
	 */
	private long lastAudioTimecode = -1;
	private long lastVideoTimecode = -1;
	private long lastDataTimecode = -1;

	private boolean needVideoConfig = true;
	/**
	 * Cleared once a codec config has been parsed. For MP3 it limits the codec warning to the
	 * first header that is decoded.
	 */
	private boolean needAudioConfig = true;

	/**
	 * Last decoded AAC config. It supplies the sample rate and the samples per frame used to track
	 * audio position.
	 */
	private AACFrame aacFrame = null;
	/**
	 * Running audio position in samples at audioSampleRate. It is resynced from the packet
	 * timecode when the rate changes or the two drift apart.
	 */
	private int audioSampleRate = -1;
	private long audioSampleTime = -1;

	private SanJosePacketHolder pendingHolder = null;

	/**
	 * Codec ids reported by the publisher, -1 until known. Once both are known, the startup wait
	 * ends; which ones are known also picks the break strategy in handleHolderInternal.
	 */
	private int videoCodecId = -1;
	private int audioCodecId = -1;
	private boolean startupDone = false;
	/**
	 * Timecode of the first holder seen during startup. The wait for codecs gives up
	 * waitForCodecTime ms after it.
	 */
	private long firstTimecode = -1;
	private int chunkIndex = 1;

	/**
	 * Holders that were kept instead of written. They are replayed in arrival order by
	 * handleHolder on a flush.
	 */
	private List<SanJosePacketHolder> pendingHolders = new ArrayList<SanJosePacketHolder>();

	private int waitForCodecTime = 9000;		// how long should we wait until the media codecs are discovered
	private int chunkDurationTarget = 10000;// how long in milliseconds should a chunk be
	private int chunkDurationTolerance = 500;	// how much a chunk duration can vary in milliseconds
	/**
	 * Also caps the queue while a chunk break waits for audio. Going over it forces the break.
	 */
	private int maxSaveHolderSize = 500;	// the maximum number of packets we should save while waiting for codec information
	/**
	 * The check is keyCount > maxChunkKeyCount, so with 50 the 51st key frame in a chunk triggers
	 * a break.
	 */
	private int maxChunkKeyCount = 50;		// maximum number of key frames we should have in chunk
	private boolean chunkBreakOnPTS = true; // should we break a chunk on the PTS value or the DTS value for H.264
	private int packetSortTime = 0;			// should we sort incoming packets - (LiveReceiverPacketSorter)
	private boolean debugAACTimecodes = false;	// should we print out debug information relating to the AAC timecode computations

	/**
	 * End timecode (start plus duration) of the newest audio holder in the current chunk. A
	 * pending break fires once this reaches breakTimecode.
	 */
	private long lastAudioEnd = -1;
	private long breakTimecode = -1;
	private boolean breakPending = false;
	/**
	 * Timecode of the first holder after the per-chunk reset. It is passed to startChunk, and a
	 * key frame timecode below it forces a break.
	 */
	private long chunkStartTimecode = -1;
	/**
	 * PTS of the chunk's first key frame, and the next multiple of chunkDurationTarget above it.
	 * That multiple is where the chunk should be cut.
	 */
	private long chunkStartPts = -1;
	private long chunkPtsLimit = -1;
	private long keyCount = 0;
	private boolean chunkStarted = false;
	/**
	 * Ending is deferred until the next holder arrives, so endChunk receives that holder's
	 * timecode.
	 */
	private boolean chunkEndPending = false;

	private ISanJoseChunkWriter chunkWriter = null;
	/**
	 * Per-chunk counts. A zero count makes addHolderToChunk insert a codec config packet before
	 * the first audio or video frame of the chunk.
	 */
	private int audioCount = 0;
	private int videoCount = 0;
	private int dataCount = 0;
	private boolean ready = true;

	private MediaCodecInfoAudio audioCodecInfo = null;
	private MediaCodecInfoVideo videoCodecInfo = null;

	/**
	 * Codec info bound to the current chunk. Each is sent to the writer at most once per chunk,
	 * tracked by the matching *Set flag.
	 */
	private MediaCodecInfoAudio chunkAudioCodecInfo = null;
	private boolean audioInfoSet = false;
	private MediaCodecInfoVideo chunkVideoCodecInfo = null;
	private boolean videoInfoSet = false;
	private AMFPacket metaDataPacket = null;
	private boolean metaDataSet = false;

	/**
	 * Consecutive backward timecodes per type. A forward packet sets the count back to 0.
	 */
	private int audioBackwardCount = 0;
	private int videoBackwardCount = 0;
	private boolean warnAudioBackward = true;
	private boolean warnVideoBackward = true;

	private LiveReceiverPacketSorter packetSorter = new LiveReceiverPacketSorter();

	/**
	 * Result of handling a holder: whether to keep it in the pending queue and whether to flush the queue
	 */
	class HandlerHolderResult
	{
		boolean keep = false;
		boolean flush = false;
	}

	public SanJosePacketHandler()
	{
	}

	/**
	 * Resets the timing state and logs the stream label at info level.
	 */
	public void startStream(IMediaStream stream)
	{
		resetCounters();
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(Base64.lastIndexOf("", 63 * 19) + streamLabel(stream) + "");
	}

	/**
	 * Called after repeated backward timecodes. Besides clearing the timing state like
	 * resetCounters, it sets forceChunkBreak so the next chunk starts clean. lastDataTimecode is
	 * not reset here.
	 */
	public void resetStream(IMediaStream stream)
	{
		audioBackwardCount = 0;
		videoBackwardCount = 0;
		warnAudioBackward = true;
		warnVideoBackward = true;

		lastAudioTimecode = -1;
		lastVideoTimecode = -1;

		awaitingFirstKey = true;
		forceChunkBreak = true;

		packetSorter = new LiveReceiverPacketSorter();
	}

	private final void resetCounters()
	{
		audioBackwardCount = 0;
		videoBackwardCount = 0;
		warnAudioBackward = true;
		warnVideoBackward = true;
		
		lastAudioTimecode = -1;
		lastVideoTimecode = -1;

		awaitingFirstKey = true;
		packetSorter = new LiveReceiverPacketSorter();
	}

	private final String streamLabel(IMediaStream stream)
	{
		// Joins the application name, the instance name and the stream name for log lines.
		return stream.getStreams().getAppInstance().getApplication().getName() + "" + stream.getStreams().getAppInstance().getName() + "" + stream.getName();
	}

	public void handlePacket(IMediaStream stream, AMFPacket amfPacket)
	{
		handlePacket(stream, amfPacket, false);
	}

	public void handlePacket(IMediaStream stream, AMFPacket amfPacket, boolean ignoreAudioNonKey)
	{
		// Each packet is stamped with the wall clock, and whatever the sorter releases for this
		// time and window is processed in the order returned. With packetSortTime 0 the packet
		// goes straight through.
		if (packetSortTime > 0)
		{
			long ts = System.currentTimeMillis();
			packetSorter.addPacket(amfPacket, ts);
			List<AMFPacket> packets = packetSorter.getPackets(ts, packetSortTime);
			if (packets.size() > 0)
			{
				for (AMFPacket p : packets)
				{
					handlePacketSorted(stream, p, ignoreAudioNonKey);
				}
			}
		}
		else
		{
			handlePacketSorted(stream, amfPacket, ignoreAudioNonKey);
		}
	}

	public void handlePacketSorted(IMediaStream stream, AMFPacket amfPacket, boolean ignoreAudioNonKey)
	{
		// Failures are logged and swallowed, so one bad packet does not stop the stream.
		try
		{
			long timecode = amfPacket.getAbsTimecode();
			int type = amfPacket.getType();
			if (amfPacket.getSize() <= 0)
				return;

			boolean video = (type == 9);
			boolean videoCodecConfig = false;
			boolean audio = (type == 8);
			boolean audioCodecConfig = false;
			boolean data = false;
			boolean ok = true;
			boolean videoKey = false;
			int videoCodec = -1;
			int audioCodec = -1;

			// get the metadata packet
			if (type == 18)
			{
				data = true;

				try
				{
					byte[] dataBytes = amfPacket.getData();
					if (dataBytes != null && dataBytes.length > 0)
					{
						// If the first byte is 0, AMF parsing starts at offset 1.
						int dataByte0 = dataBytes[0] == 0 ? 1 : 0;
						AMFDataList dataList = new AMFDataList(dataBytes, dataByte0, dataBytes.length - dataByte0);
						if (dataList.size() > 1 && dataList.get(0).getType() == 2)
						{
							// A leading string entry that matches a fixed name is removed. The
							// packet is kept as the metadata packet only if the next string entry
							// matches a second fixed name.
							if (dataList.getString(0).equals(Base64.lastIndexOf("", 21 * 7)))
								dataList.remove(0);

							if (dataList.size() > 1 && dataList.get(0).getType() == 2 && dataList.getString(0).equalsIgnoreCase(FileChunk.equals(20 - 14, "")))
								metaDataPacket = amfPacket;
						}
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(SanJosePacketHandler.class).error(FileChunk.equals(1352 / 245, "") + e.toString());
				}
			}

			// Falls back to the stream's metadata provider while no metadata packet has been
			// captured.
			if (metaDataPacket == null)
			{
				IMediaStreamMetaDataProvider metaDataProvider = stream.getMetaDataProvider();
				if (metaDataProvider != null)
				{
					List<AMFPacket> metaDataPackets = new ArrayList<AMFPacket>();
					metaDataProvider.onStreamStart(metaDataPackets, timecode);
					if (metaDataPackets.size() > 0)
					{
						AMFPacket metaDataPacket = metaDataPackets.get(0);
						if (metaDataPacket != null)
						{
							this.metaDataPacket = metaDataPacket;
						}
					}
				}
			}

			if (!startupDone)
			{
				if (videoCodecId == -1)
				{
					int codec = stream.getPublishVideoCodecId();
					if (codec != -1)
					{
						videoCodecId = codec;
						WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(Base64.lastIndexOf("", 6 + 120) + streamLabel(stream) + FileChunk.equals(1148 / 198, "") + FLVUtils.videoCodecToString(codec));
					}
				}

				if (audioCodecId == -1)
				{
					int codec = stream.getPublishAudioCodecId();
					if (codec != -1)
					{
						audioCodecId = codec;
						WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(Base64.lastIndexOf("", 1410 / 230) + streamLabel(stream) + FileChunk.equals(157 / 32, "") + FLVUtils.audioCodecToString(codec));
					}
				}
			}

			if (video)
			{
				videoCodecConfig = FLVUtils.isVideoCodecConfig(amfPacket);
				videoKey = FLVUtils.isVideoKeyFrame(amfPacket);
				videoCodec = FLVUtils.getVideoCodec(amfPacket.getFirstByte());
				if (videoCodecConfig)
				{
					// Only H.264 (codec id 7) config is parsed. The 5-byte FLV video header is
					// skipped before decoding AVCC, and the copied AVCC bytes are stored so they
					// can be re-sent at the start of each chunk.
					switch (videoCodecId)
					{
						case 7:
							H264CodecConfigInfo config = null;
							if (amfPacket.getSize() > 5)
								config = H264Utils.decodeAVCC(amfPacket.getData(), 5);

							if (config != null)
							{
								byte[] avccData = new byte[amfPacket.getSize() - 5];
								System.arraycopy(amfPacket.getData(), 5, avccData, 0, avccData.length);

								videoCodecInfo = new MediaCodecInfoVideo();
								videoCodecInfo.setCodecId(7);
								videoCodecInfo.setVideoLevel(config.levelIDC);
								videoCodecInfo.setVideoProfile(config.profileIDC);
								videoCodecInfo.setVideoWidth(config.width);
								videoCodecInfo.setVideoHeight(config.height);
								videoCodecInfo.setDisplayWidth(config.displayWidth);
								videoCodecInfo.setDisplayHeight(config.displayHeight);
								videoCodecInfo.setFrameRate(config.frameRate);
								videoCodecInfo.setCodecConfig(avccData);

								if (needVideoConfig)
									needVideoConfig = false;
							}
							break;
						default:
					}
				}

				// Sets ok to false until the first key frame, so a chunk never begins with frames
				// that cannot be decoded.
				if (awaitingFirstKey)
				{
					if (videoKey)
						awaitingFirstKey = false;
					else
						ok = false;
				}
			}
			else if (audio)
			{
				audioCodecConfig = FLVUtils.isAudioCodecConfig(amfPacket);
				audioCodec = FLVUtils.getAudioCodec(amfPacket.getFirstByte());

				// AAC (codec id 10) config skips the 2-byte FLV audio header. The remaining bytes
				// become the codec config re-sent at each chunk start.
				if (audioCodecConfig && audioCodec == 10)
				{
					aacFrame = null;
					if (amfPacket.getSize() >= 4)
						aacFrame = AACUtils.decodeAACCodecConfig(amfPacket.getData(), 2);

					if (aacFrame != null)
					{
						byte[] aacData = new byte[amfPacket.getSize() - 2];
						System.arraycopy(amfPacket.getData(), 2, aacData, 0, aacData.length);

						audioCodecInfo = new MediaCodecInfoAudio();
						audioCodecInfo.setCodecId(10);
						audioCodecInfo.setAudioObjectType(aacFrame.getProfileObjectType());
						audioCodecInfo.setAudioSamplesPerFrame(aacFrame.getSampleCount());
						audioCodecInfo.setAudioChannels(aacFrame.getChannels());
						audioCodecInfo.setAudioSampleFrequency(aacFrame.getSampleRate());
						audioCodecInfo.setCodecConfig(aacData);

						if (needAudioConfig)
							needAudioConfig = false;
					}
				}

				// MP3 (codec id 2) info is taken from the 4 bytes after the FLV audio tag byte,
				// and only while no audio info is known yet.
				if (audioCodec == 2 && audioCodecInfo == null)
				{
					if (amfPacket.getSize() >= 5)
					{
						byte[] headerData = new byte[4];
						MP3HeaderData mp3HeaderData = new MP3HeaderData();
						System.arraycopy(amfPacket.getData(), 1, headerData, 0, 4);
						int mp3Header = MP3BufferedDecoder.syncHeader((byte) 0, headerData, mp3HeaderData);
						if (mp3Header != 0)
						{
							MP3BufferedDecoder.decodeHeader(mp3Header, 0, mp3HeaderData);
							int mp3HMode = 2;
							// Header mode 3 maps to 1 channel; every other mode maps to 2.
							switch (mp3HeaderData.h_mode)
							{
								case 0:
									mp3HMode = 2;
									break;
								case 1:
									mp3HMode = 2;
									break;
								case 2:
									mp3HMode = 2;
									break;
								case 3:
									mp3HMode = 1;
									break;
							}

							audioCodecInfo = new MediaCodecInfoAudio();
							audioCodecInfo.setCodecId(2);
							audioCodecInfo.setAudioObjectType(MP3Utils.layerToObjectType(mp3HeaderData.h_layer));
							audioCodecInfo.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(mp3HeaderData));
							audioCodecInfo.setAudioChannels(mp3HMode);
							audioCodecInfo.setAudioSampleFrequency(MP3BufferedDecoder.frequency(mp3HeaderData));

							if (needAudioConfig)
							{
								String codecs = audioCodecInfo.toCodecsStr();
								if (audioCodecInfo.getAudioObjectType() != 34)
									WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(FileChunk.equals(61 * 39, "") + streamLabel(stream) + FileChunk.equals(47 * 53, "") + codecs + Base64.lastIndexOf("", 485 / 117));

								needAudioConfig = false;
							}
						}
					}
				}
			}
			else if (!data)
				return;

 			if (ok)
			{
				// Equal timecodes are accepted. A backward packet is dropped, is counted, and is
				// warned about only once until a reset re-arms the warning.
				if (type == 9)
				{
					if (lastVideoTimecode < 0 || timecode >= lastVideoTimecode)
					{
						lastVideoTimecode = timecode;
						videoBackwardCount = 0;
					}
					else
					{
						if (warnVideoBackward)
						{
							WMSLoggerFactory.getLogger(SanJosePacketHandler.class).warn(Base64.lastIndexOf("", -64 + 108) + streamLabel(stream) + Base64.lastIndexOf("", -16 - 39) + timecode + "" + lastVideoTimecode);
							warnVideoBackward = false;
						}
						videoBackwardCount++;
						ok = false;
					}
				}
				else if (type == 8)
				{
					if (lastAudioTimecode < 0 || timecode >= lastAudioTimecode)
					{
						lastAudioTimecode = timecode;
						audioBackwardCount = 0;
					}
					else
					{
						if (warnAudioBackward)
						{
							WMSLoggerFactory.getLogger(SanJosePacketHandler.class).warn(Base64.lastIndexOf("", -54 - 46) + streamLabel(stream) + Base64.lastIndexOf("", 39 * 23) + timecode + "" + lastAudioTimecode);
							warnAudioBackward = false;
						}
						audioBackwardCount++;
						ok = false;
					}
				}
				else if (type == 18)
				{
					if (lastDataTimecode < 0 || timecode >= lastDataTimecode)
						lastDataTimecode = timecode;
					else
					{
						ok = false;
					}
				}

				/**
				 * if more than 10 backward timecodes are counted the stream is reset
				 */
				if (audioBackwardCount > 10 || videoBackwardCount > 10)
				{
					WMSLoggerFactory.getLogger(SanJosePacketHandler.class).warn(FileChunk.equals(16 + 36, "") + streamLabel(stream) + Base64.lastIndexOf("", 479 / 158) + audioBackwardCount + "" + videoBackwardCount + Base64.lastIndexOf("", 43 * 17));
					audioBackwardCount = 0;
					videoBackwardCount = 0;
					resetStream(stream);
				}

				if (ok)
				{
					if (type == 9)
					{
						SanJosePacketHolder holder = new SanJosePacketHolder(amfPacket, type, videoCodec, videoCodecConfig, timecode);

						holder.setKey(videoKey);
						holder.setCodecInfo(videoCodecInfo);

						holder.setMetaDataPacket(metaDataPacket);

						handleHolder(holder);
					}
					else if (type == 8)
					{
						SanJosePacketHolder holder = new SanJosePacketHolder(amfPacket, type, audioCodec, audioCodecConfig, timecode);

						// get the correct audio timecode...
						if (!audioCodecConfig)
						{
							if (audioCodec == 10 && aacFrame != null)
							{
								if (audioSampleRate == -1 || audioSampleRate != aacFrame.getSampleRate())
								{
									audioSampleRate = aacFrame.getSampleRate();
									audioSampleTime = Math.round((timecode * audioSampleRate) / 1000.0);
								}
								else
								{
									long newTs = audioSampleTime + aacFrame.getSampleCount();
									long computedTimecode = Math.round((newTs * 1000.0) / audioSampleRate);
									int diff = (int) Math.abs(computedTimecode - timecode);
									if (debugAACTimecodes)
									{
										System.out.println(Base64.lastIndexOf("", 36 - 58) + diff + Base64.lastIndexOf("", 104 + 26) + computedTimecode + "" + timecode + "" + audioSampleRate);
									}

									if (diff <= 1)
									{
										computedTimecode = Math.round((newTs * 90000.0) / audioSampleRate);
										audioSampleTime = newTs;
									}
									else
									{
										audioSampleTime = Math.round((timecode * audioSampleRate) / 1000.0);
										if (debugAACTimecodes)
											System.out.println(FileChunk.equals(478 / 120, "") + audioSampleTime);
									}
								}
							}
						}

						holder.setCodecInfo(audioCodecInfo);

						holder.setMetaDataPacket(metaDataPacket);

						handleHolder(holder);
					}
					else if (type == 18)
					{
						if (lastDataTimecode < 0 || timecode >= lastDataTimecode)
						{
							lastDataTimecode = timecode;

							if (ok)
							{
								SanJosePacketHolder holder = new SanJosePacketHolder(amfPacket, type, -1, false, timecode);
								holder.setMetaDataPacket(metaDataPacket);
								handleHolder(holder);
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.lastIndexOf("", 106 + 64) + e.toString());
			e.printStackTrace();
		}
	}

	public void handleHolder(SanJosePacketHolder holder)
	{
		try
		{
			// The current queue size is passed so that startup and break checks can enforce
			// maxSaveHolderSize.
			HandlerHolderResult result = handleHolderInternal(holder, false, pendingHolders.size());

			if (result.keep)
				pendingHolders.add(holder);

			// The new holder is appended before the flush, so it is replayed along with the rest.
			// Replay passes a queue size of 0, so the queue limit cannot fire again during replay,
			// and holders that still ask to be kept form the new queue.
			if (result.flush)
			{
				List<SanJosePacketHolder> tempQueue = new ArrayList<SanJosePacketHolder>();
				for (SanJosePacketHolder h : pendingHolders)
				{
					if (handleHolderInternal(h, true, 0).keep)
						tempQueue.add(h);
				}
				pendingHolders.clear();
				pendingHolders = tempQueue;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(FileChunk.equals(384 / 78, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Decides for one holder whether to write it to the current chunk or keep it queued, and
	 * whether a chunk break is due. Breaks are chosen at video key frames when video is known,
	 * otherwise by elapsed time. Chunk start and end are driven by the chunkStarted and
	 * chunkEndPending state.
	 */
	public HandlerHolderResult handleHolderInternal(SanJosePacketHolder holder, boolean isFlushingPending, int pendingQueueSize)
	{
		HandlerHolderResult result = new HandlerHolderResult();
		long holderTimecode = holder.getTimecode();
		long holderDuration = holder.getDuration();

		long endTimecode = holderTimecode + holderDuration;
		int holderType = holder.getType();
		int holderCodec = holder.getCodec();

		// get the PTS value
		long pts = holder.getTimecode();
		long ptsOffset = 0;
		if (holderType == 9 && holder.getPacket() != null)
			ptsOffset = FLVUtils.getVideoTimecodeOffset(holder.getPacket());

		if (chunkBreakOnPTS)
			pts += ptsOffset;

		/**
		 * Hold the holders until both codecs are known or the wait limits are exceeded
		 */
		if (!startupDone)
		{
			boolean waitForCodec = false;

			if (firstTimecode == -1)
				firstTimecode = holderTimecode;

			if (videoCodecId != -1 && audioCodecId != -1)
			{
				startupDone = true;
				result.keep = true;
				result.flush = true;
				waitForCodec = true;
			}
			else
			{
				if (pendingQueueSize > maxSaveHolderSize || (holderTimecode - firstTimecode) > waitForCodecTime)
				{
					startupDone = true;
					result.keep = true;
					result.flush = true;
					waitForCodec = true;
				}
				else
				{
					result.keep = true;
					waitForCodec = true;
				}
			}

			if (waitForCodec)
				return result;
		}

		/**
		 * End the previous chunk and reset the per chunk state
		 */
		if (chunkEndPending)
		{
			endChunk(holderTimecode);
			lastAudioEnd = -1;
			breakTimecode = -1;
			chunkStartTimecode = -1;
			chunkStartPts = -1;
			chunkPtsLimit = -1;
			breakPending = false;
			chunkAudioCodecInfo = null;
			audioInfoSet = false;
			chunkVideoCodecInfo = null;
			videoInfoSet = false;
			metaDataSet = false;
			keyCount = 0;
			chunkEndPending = false;
		}

		if (chunkStartTimecode == -1)
			chunkStartTimecode = holderTimecode;

		boolean getNextChunk = false;
		// With audio and video, a key frame only marks a break. Later video is queued, while audio
		// keeps going to the old chunk until it reaches breakTimecode, so audio up to the cut
		// stays in the old chunk. The triggering audio is kept for the new chunk.
		if (videoCodecId != -1 && audioCodecId != -1)
		{
			boolean quickBreak = false;
			if (holderType == 9)
			{
				if (breakPending)
				{
					result.keep = true;
					// A second key frame while a break is pending triggers the break at once,
					// without waiting for audio.
					quickBreak = holder.isKey();
				}
				else
				{
					if (holder.isKey())
					{
						boolean changeChunk = false;

						MediaCodecInfoVideo mi = (MediaCodecInfoVideo)holder.getCodecInfo();
						if (mi != null)
						{
							// if the chunk media info is not set then it matches any chunk
							if (chunkVideoCodecInfo != null)
							{
								if (!chunkVideoCodecInfo.equals(mi))
									changeChunk = true;
							}

							// if we weren't given a chunk media info set it to this one
							if (chunkVideoCodecInfo == null)
								chunkVideoCodecInfo = mi;
						}

						if (forceChunkBreak)
						{
							changeChunk = true;
							forceChunkBreak = false;
						}

						keyCount++;
						if (chunkStartPts < 0)
						{
							chunkStartPts = pts;
							// Integer division picks the next multiple of the target. Example with
							// target 10000: a first key at PTS 23400 gives a limit of 30000, and
							// the first key frame at PTS 30000 or later marks the break.
							chunkPtsLimit = ((pts / chunkDurationTarget) + 1) * chunkDurationTarget;
						}

						// A break is marked on changed video codec info, a forced break, too many
						// key frames, a timecode below the chunk start, or the PTS limit being
						// reached.
						if (changeChunk || keyCount > maxChunkKeyCount || holderTimecode < chunkStartTimecode || pts >= chunkPtsLimit)
						{
							breakTimecode = holderTimecode;
							breakPending = true;
							result.keep = true;
						}
					}
				}
			}
			else if (holderType == 8)
			{
				// audio chunk not yet set
				if (chunkAudioCodecInfo == null)
				{
					MediaCodecInfoAudio mi = (MediaCodecInfoAudio)holder.getCodecInfo();
					chunkAudioCodecInfo = mi;
				}

				lastAudioEnd = endTimecode;
			}

			/**
			 * break the chunk once the pending break is reached by the audio, the next key frame or the pending queue limit
			 */
			if (breakPending && (pendingQueueSize > maxSaveHolderSize || (quickBreak || lastAudioEnd >= breakTimecode)))
			{
				getNextChunk = true;
				if (holderType == 8)
					result.keep = true;
			}
		}
		else if (videoCodecId != -1)
		{
			// break on video
			if (holder.isKey())
			{
				boolean changeChunk = false;

				MediaCodecInfoVideo mi = (MediaCodecInfoVideo)holder.getCodecInfo();
				if (mi != null)
				{
					if (chunkVideoCodecInfo != null)
					{
						if (!chunkVideoCodecInfo.equals(mi))
							changeChunk = true;
					}

					// if we weren't given a chunk media info set it to this one
					if (chunkVideoCodecInfo == null)
						chunkVideoCodecInfo = mi;
				}

				if (forceChunkBreak)
				{
					changeChunk = true;
					forceChunkBreak = false;
				}

				keyCount++;
				if (chunkStartPts < 0)
				{
					chunkStartPts = pts;
					chunkPtsLimit = ((pts / chunkDurationTarget) + 1) * chunkDurationTarget;
				}

				if (changeChunk || keyCount > maxChunkKeyCount || holderTimecode < chunkStartTimecode || pts >= chunkPtsLimit)
				{
					breakTimecode = holderTimecode;
					breakPending = true;
					getNextChunk = true;
					result.keep = true;
				}
			}
		}
		else
		{
			// break on other
			boolean changeChunk = false;
			if (forceChunkBreak)
			{
				changeChunk = true;
				forceChunkBreak = false;
			}

			if (changeChunk || pendingQueueSize > maxSaveHolderSize || (endTimecode < chunkStartTimecode || (endTimecode - chunkStartTimecode) >= chunkDurationTarget))
				getNextChunk = true;
		}

		// Writing path: the chunk is started lazily, then metadata and codec info are sent once
		// per chunk, then the writer's packetize flags filter by type.
		if (!result.keep)
		{
			if (!chunkStarted)
			{
				startChunk(chunkStartTimecode);
				chunkStarted = true;
			}

			/**
			 * send the stream meta data to try to make sure that it is sent
			 */
			if (!metaDataSet)
			{
				AMFPacket metaDataPacket = holder.getMetaDataPacket();
				if (metaDataPacket != null)
				{
					SanJosePacketHolder metaDataHolder = new SanJosePacketHolder(metaDataPacket, 18, -1, false, holder.getTimecode());
					chunkWriter.setMetaData(metaDataHolder);
					metaDataSet = true;
				}
			}

			// Covers chunks where no earlier branch bound audio codec info.
			if (holder.getType() == 8 && chunkAudioCodecInfo == null)
			{
				MediaCodecInfoAudio mi = (MediaCodecInfoAudio)holder.getCodecInfo();
				chunkAudioCodecInfo = mi;
			}

			if (chunkAudioCodecInfo != null && !audioInfoSet)
			{
				chunkWriter.setCodecInfoAudio(chunkAudioCodecInfo);
				audioInfoSet = true;
			}

			if (chunkVideoCodecInfo != null && !videoInfoSet)
			{
				chunkWriter.setCodecInfoVideo(chunkVideoCodecInfo);
				videoInfoSet = true;
			}

			// filter the holders that go to each stream
			boolean addHolder = true;
			switch (holder.getType())
			{
				case 8:
					if (!chunkWriter.isPacketizeAudio())
						addHolder = false;
					break;
				case 9:
					if (!chunkWriter.isPacketizeVideo())
						addHolder = false;
					break;
				case 18:
					if (!chunkWriter.isPacketizeData())
						addHolder = false;
					break;
				default:
			}

			if (addHolder)
				addHolderToChunk(holder);
		}

		/**
		 * Mark the current chunk to be ended with the next holder and flush the pending holders
		 */
		if (getNextChunk)
		{
			if (!chunkStarted)
				System.out.println(FileChunk.equals(33 - -3, ""));
			if (chunkStarted)
			{
				chunkEndPending = true;
				chunkStarted = false;
			}

			result.flush = true;
		}

		return result;
	}

	private final void startChunk(long timecode)
	{
		// Resetting the counts makes the first audio and video frames of the new chunk carry their
		// codec config.
		chunkWriter.startChunk(chunkIndex, videoCodecId, audioCodecId, timecode);
		audioCount = 0;
		videoCount = 0;
		dataCount = 0;
	}

	private final void endChunk(long timecode)
	{
		chunkWriter.endChunk(timecode);
		audioCount = 0;
		videoCount = 0;
		dataCount = 0;
	}

	/**
	 * Forwards a holder to the writer, first inserting a codec config packet built from the
	 * holder's codec info when it is the chunk's first H.264 or AAC frame. The counts are updated
	 * even without a writer.
	 */
	private final void addHolderToChunk(SanJosePacketHolder holder)
	{
		int holderType = holder.getType();
		if (chunkWriter != null)
		{
			long timecode = holder.getTimecode();

			/**
			 * write out the AVCC data for H.264. we make sure that we send this data before any other H.264 frame
			 */
			if (holderType == 9)
			{
				if (videoCount == 0 && holder.getCodec() == 7)
				{
					MediaCodecInfoVideo mi = (MediaCodecInfoVideo)holder.getCodecInfo();
					if (mi != null)
					{
						byte[] avccData = mi.getCodecConfig();
						if (avccData != null)
						{
							AMFPacket videoConfig = new AMFPacket(9, 0, avccData.length + 5);
							videoConfig.setAbsTimecode(timecode);

							byte[] avccHeader = new byte[avccData.length + 5];
							// In the FLV video tag byte, 0x17 means key frame with codec 7. The
							// next byte 0 marks an AVC sequence header, followed by a zero
							// composition time.
							avccHeader[0] = (byte) 0x17;
							avccHeader[1] = 0;
							System.arraycopy(avccData, 0, avccHeader, 5, avccData.length);
							videoConfig.addData(avccHeader, 0, avccHeader.length);

							SanJosePacketHolder codecConfigHolder = new SanJosePacketHolder(videoConfig, 9, 7, false, timecode);
							chunkWriter.addToChunk(codecConfigHolder);
						}
					}
				}
			}

			/**
			 * insert an AAC audio codec config packet:
			 */
			else if (holderType == 8)
			{
				if (audioCount == 0 && holder.getCodec() == 10)
				{
					MediaCodecInfoAudio mi = (MediaCodecInfoAudio)holder.getCodecInfo();
					if (mi != null)
					{
						byte[] esdsData = mi.getCodecConfig();
						if (esdsData != null)
						{
							AMFPacket audioConfig = new AMFPacket(8, 0, esdsData.length + 2);
							audioConfig.setAbsTimecode(timecode);

							byte[] esdsHeader = new byte[esdsData.length + 2];
							// In the FLV audio tag byte, 0xAF means AAC with the standard rate,
							// size and stereo flags. The next byte 0 marks the AAC sequence
							// header.
							esdsHeader[0] = (byte) 0xAF;
							esdsHeader[1] = 0;
							System.arraycopy(esdsData, 0, esdsHeader, 2, esdsData.length);
							audioConfig.addData(esdsHeader, 0, esdsHeader.length);

							SanJosePacketHolder codecConfigHolder = new SanJosePacketHolder(audioConfig, 8, 10, false, timecode);
							chunkWriter.addToChunk(codecConfigHolder);
						}
					}
				}
			}

			chunkWriter.addToChunk(holder);
		}

		if (holderType == 9)
			videoCount++;
		else if (holderType == 8)
			audioCount++;
		else
			dataCount++;
	}

	public int getWaitForCodecTime()
	{
		return waitForCodecTime;
	}

	public void setWaitForCodecTime(int waitForCodecTime)
	{
		this.waitForCodecTime = waitForCodecTime;
	}

	public int getChunkDurationTarget()
	{
		return chunkDurationTarget;
	}

	/**
	 * Used in integer division for the video PTS limit, so a value of 0 makes key frame handling
	 * throw. handleHolder then logs the exception.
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

	public void setChunkWriter(ISanJoseChunkWriter chunkWriter)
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

	public void setMaxSaveHolderSize(int maxSaveHolderSize)
	{
		this.maxSaveHolderSize = maxSaveHolderSize;
	}

	public int getMaxChunkKeyCount()
	{
		return maxChunkKeyCount;
	}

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
	 * When false, the PTS limit and the break checks use decode timecodes without the composition
	 * offset.
	 */
	public void setChunkBreakOnPTS(boolean chunkBreakOnPTS)
	{
		this.chunkBreakOnPTS = chunkBreakOnPTS;
	}
}
