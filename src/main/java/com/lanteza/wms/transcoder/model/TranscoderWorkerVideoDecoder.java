/*
 * Decodes the incoming video of a live transcoding session through a native decoder and hands each
 * decoded frame to the session's video scaler. Packets arrive through handlePacket, which queues
 * them on the shared video session and wakes the worker. run then pops one packet at a time under
 * the session lock, applies the key-frame filters, and calls decodePacket outside the lock. The
 * first codec-config packet creates the native decoder, allocates the encoder buffers and sets up
 * the encoder workers, and media packets are only decoded after that. The worker shares its lock,
 * packet queue and frame counters with the video session and with the encoder and scaler workers.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mpeg2.MPEG2CodecConfigInfo;
import com.lanteza.wms.media.mpeg2.MPEG2Utils;
import com.lanteza.wms.media.mpeg4.MPEG4CodecConfigInfo;
import com.lanteza.wms.media.mpeg4.MPEG4Utils;
import com.lanteza.wms.stream.IMediaStream;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class TranscoderWorkerVideoDecoder extends TranscoderWorkerBase
{
	/**
	 * Source settings used when the decoder is created: fourcc, GPU id, decoding parameters and
	 * the flag for logging parameters.
	 */
	private TranscoderStreamSourceVideo									streamSource				= null;
	private TranscoderSessionVideo										sessionVideo				= null;
	private TranscoderWorkerVideoScaler									videoScaler					= null;
	/**
	 * Cleared by the first codec-config packet when the session has encoders. Until then, media
	 * packets are not sent to the native decoder.
	 */
	private boolean																		decoderSetupPending	= true;
	/**
	 * Cleared once the encoder workers have been given the source size and frame rate from a
	 * codec-config packet. Media packets are held back until this happens.
	 */
	private boolean																		encoderSetupPending	= true;

	/**
	 * Timecode and frame type of each packet sent to the native decoder, in send order. The oldest
	 * entry is matched to each frame the decoder reports as output. The list is only touched in
	 * decodePacket, outside the lock.
	 */
	private List<TranscoderDecodedFrame>								pendingFrames				= new ArrayList<TranscoderDecodedFrame>();

	/**
	 * Must be called before any packet is handled. The worker takes the video session's lock as
	 * its own, so its state changes are serialized with the session's packet queue and counters.
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamSourceVideo streamSource)
	{
		super.init(liveStreamTranscoder);
		sessionVideo = transcodingSession.getSessionVideo();
		lock = sessionVideo.getLock();

		this.streamSource = streamSource;

		videoScaler = transcodingSession.getVideoScalerWorker();
	}

	/**
	 * Runs once, from the first codec-config packet, and only when the display size is known. It
	 * creates one buffer set per encoder frame. Each target size is then resolved against the
	 * source size, and the native buffer index is stored back into its holder.
	 */
	public void allocateEncoderBuffers(long sourceFrameWidth, long sourceFrameHeight)
	{
		// allocate frame fetcher sets
		long ret = 0;
		try
		{
			ret = nativeSession.videoEncoderBufferSetsCreate(nativeObj, sessionVideo.getEncoderTotalFrames());
			doNativeLogging();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.equals(657 / 100, "") + e.toString());
		}
		// If the buffer sets could not be created, no per-encoder buffers are added and no holder
		// gets a frame index.
		if (ret != 0)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.lastIndexOf("", -61 - 61) + sessionVideo.getEncoderTotalFrames());
			return;
		}

		try
		{
			// add frame fetchers for each encoder and calculate the encoder's frame size based on the source frame size
			List<TranscoderVideoFrameSizeHolder> videoFrameSizes = sessionVideo.getEncoderFrameSizes();

			for (TranscoderVideoFrameSizeHolder encoderFrameSize : videoFrameSizes)
			{
				encoderFrameSize.calculateActualSize(sourceFrameWidth, sourceFrameHeight);

				// The native call writes the new buffer index through this holder. The -1 preset
				// means a call that throws or writes nothing is caught by the index check below,
				// even when ret is still zero from an earlier call.
				TranscoderLongByReference pFrameIndex = new TranscoderLongByReference();
				pFrameIndex.value = -1;

				TranscoderVideoFrameSize targetFrameSize = encoderFrameSize.getVideoFrameSize();

				try
				{
					ret = nativeSession.videoEncoderBufferAdd(nativeObj, encoderFrameSize.getActualWidth(), encoderFrameSize.getActualHeight(), targetFrameSize.getFitMode(), targetFrameSize.getFourcc(), pFrameIndex);
					doNativeLogging();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.lastIndexOf("", 75 - 40) + encoderFrameSize.toString() + FileChunk.equals(810 / 165, "") + e.toString());
				}
				if (ret != 0 || pFrameIndex.value < 0)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.equals(2 - 35, "") + encoderFrameSize.toString() + FileChunk.equals(1002 / 244, ""));
					// A failed size is skipped and keeps no frame index, but the remaining sizes
					// are still tried.
					continue;
				}
				encoderFrameSize.setFrameIndex(pFrameIndex.value);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.equals(35 + 86, "") + e.toString());
		}
	}

	/**
	 * Builds and configures the native decoder step by step: create, GPU id, optional parameters,
	 * optional parameter dump, initialize, buffer creation. A non-zero return only logs a warning,
	 * so each later step still runs. The method ends by logging a codec summary for the stream.
	 */
	private final void createDecoder(int videoCodecId)
	{
		try
		{
			long ret = 0;
			ret = nativeSession.videoDecoderCreate(nativeObj, videoCodecId, liveStreamTranscoder.getDecoderVideoImplementation(videoCodecId), streamSource.getFourcc());

			doNativeLogging();
			if (ret != 0)
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.equals(27 + 91, "") + ret);

			ret = nativeSession.videoDecoderSetGPUID(nativeObj, streamSource.getGPUID());
			doNativeLogging();

			if (ret != 0)
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.lastIndexOf("", 41 * 35) + ret);

			Map<String, String> decodingParameters = streamSource.getEncodingParameters();

			if (decodingParameters != null && decodingParameters.size() > 0)
			{
				// Decoding parameters are always resolved against implementation 0 here, whatever
				// implementation was passed to videoDecoderCreate.
				int implementation = 0;
				List<TranscoderNativeParameterValue> parameterValues = TranscoderNativeParameterInfo.resolveVideoDecodeParameters(decodingParameters, implementation);

				if (parameterValues != null && parameterValues.size() > 0)
				{
					TranscoderNativeParameterValue pParameterArray[] = new TranscoderNativeParameterValue[parameterValues.size()];
					pParameterArray = parameterValues.toArray(pParameterArray);

					ret = nativeSession.videoDecoderSetParameterValues(nativeObj, pParameterArray);
					doNativeLogging();

					if (ret != 0)
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.equals(718 / 115, "") + ret);
				}
			}

			if (streamSource.isLogDecodingParameters())
			{
				// The parameter holders are passed to the native call as an array. The native call
				// fills in the current values, and each one is then logged with its type,
				// description, group, name and value.
				List<TranscoderNativeParameterHolder> decoderParameterValues = TranscoderNativeParameterInfo.getVideoDecodeParameterListByImplementation(0, true);

				if (decoderParameterValues != null && decoderParameterValues.size() > 0)
				{
					TranscoderNativeParameterValue pParameterArray[] = new TranscoderNativeParameterValue[decoderParameterValues.size()];
					pParameterArray = decoderParameterValues.toArray(pParameterArray);

					ret = nativeSession.videoDecoderGetParameterValues(nativeObj, pParameterArray);
					doNativeLogging();

					if (ret != 0)
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.equals(727 / 211, "") + ret);
					else
					{
						WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
						logger.info(FileChunk.equals(59 * 35, ""));

						TranscoderNativeParameterHolder paramHolder;

						for (int i = 0; i < pParameterArray.length; i++)
						{
							paramHolder = (TranscoderNativeParameterHolder) pParameterArray[i];

							logger.info(Base64.lastIndexOf("", 38 + 1) + paramHolder.dataTypeToString() + FileChunk.equals(24 + 79, "") + paramHolder.getDescription());
							logger.info(paramHolder.getGroupName() + "" + paramHolder.getVariableName() + Base64.lastIndexOf("", 397 / 99) + paramHolder.valueToString());
						}
					}
				}
			}

			ret = nativeSession.videoDecoderInitialize(nativeObj);
			doNativeLogging();
			if (ret != 0)
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.equals(106 + 55, "") + ret);

			// The decoder's frame buffers are sized by the session's decoder frame total.
			// decodePacket later uses that same total to wrap frame numbers into a slot.
			ret = nativeSession.videoDecoderBuffersCreate(nativeObj, sessionVideo.getDecoderTotalFrames());
			doNativeLogging();
			if (ret != 0)
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.lastIndexOf("", 37 * 63) + ret);

			MediaCodecInfoVideo videoCodecInfo = sessionVideo.getCodecInfo();

			StringBuffer sb = new StringBuffer();
			if (videoCodecInfo != null)
			{
				sb.append(FileChunk.equals(42 - -26, "") + FLVUtils.videoCodecToString(videoCodecInfo.getCodecId()) + Base64.lastIndexOf("", -48 - 50));
				// Codec id 7 is H.264 in FLV, so its profile and level are shown through the H.264
				// name lookups. Other codecs show the raw numbers.
				sb.append(Base64.lastIndexOf("", 79 + 55) + (videoCodecInfo.getCodecId() == 7 ? H264Utils.profileIDCToString(videoCodecInfo.getVideoProfile()) : videoCodecInfo.getVideoProfile() + "") + Base64.lastIndexOf("", -45 - -2));
				sb.append(FileChunk.equals(11 - -3, "") + (videoCodecInfo.getCodecId() == 7 ? H264Utils.levelIDCToString(videoCodecInfo.getVideoLevel()) : videoCodecInfo.getVideoLevel() + "") + FileChunk.equals(126 - 16, ""));
				sb.append(Base64.lastIndexOf("", 109 + 125) + videoCodecInfo.getVideoWidth() + "" + videoCodecInfo.getVideoHeight() + FileChunk.equals(7 * 41, ""));
				sb.append(FileChunk.equals(39 * 25, "") + videoCodecInfo.getDisplayWidth() + "" + videoCodecInfo.getDisplayHeight() + Base64.lastIndexOf("", 2 + 14));
				sb.append(FileChunk.equals(94 - 89, "") + videoCodecInfo.getFrameRate());
			}

			WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info("" + sb.toString() + "", null, FileChunk.equals(-44 + 75, ""), "", 200, liveStreamTranscoder.getStreamName());

			streamSource.setLogStop(true);

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(Base64.lastIndexOf("", -36 - 7) + e.toString());
		}
	}

	/**
	 * Reports work only while the worker is active, and then defers to the session's own decoder
	 * queue state.
	 */
	@Override
	protected boolean isWorkWaiting()
	{
		synchronized (lock)
		{
			if (!active)
				return false;

			return sessionVideo.isDecoderWorkWaiting();
		}
	}

	/**
	 * Only queues the packet. Decoding happens on the worker thread started through runIfNeeded.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		synchronized (lock)
		{
			sessionVideo.addPacket(new TranscoderAMFPacketHolder(packet));

			runIfNeeded();
		}
	}

	/**
	 * Advancing the decoder's current frame can free a buffer slot, so the worker is woken in case
	 * it was stopped by having no next frame.
	 */
	public void incDecoderCurrentFrame()
	{
		synchronized (lock)
		{
			sessionVideo.incDecoderCurrentFrame();
			runIfNeeded();
		}
	}

	/**
	 * Each pass picks at most one packet under the lock, then decodes it outside the lock. The
	 * worker stops when it is inactive, has handled more than maxCycleCount packets, has no free
	 * decoder frame, or has an empty queue. Exceptions are logged and the loop continues.
	 */
	public void run()
	{
		int packetCount = 0;

		// A negative next frame from the session means there is no free decoder slot, and the
		// worker stops until incDecoderCurrentFrame wakes it.
		long decoderNextFrame = -1;

		do
		{
			try
			{
				AMFPacket packet = null;
				boolean processPacket = true;
				boolean cleanup = false;

				synchronized (lock)
				{
					if (!active || packetCount > maxCycleCount)
					{
						cleanup = true;
					}
					else
					{
						decoderNextFrame = sessionVideo.getDecoderNextFrame();
						if (decoderNextFrame < 0)
						{
							cleanup = true;
						}
						else if (!sessionVideo.isPacketInProcess())
						{
							TranscoderAMFPacketHolder pH = sessionVideo.popPacket();
							if (pH == null)
							{
								cleanup = true;
							}
							else
							{
								packet = pH.packet;

								// Codec-config packets skip both filters, so decoder setup is
								// never dropped.
								if (packet != null && !FLVUtils.isVideoCodecConfig(packet))
								{
									boolean isKeyFrame = FLVUtils.isVideoKeyFrame(packet);
									boolean lastDecodeKeyFrame = sessionVideo.isLastDecodeKeyFrame();

									int videoFilter = sessionVideo.getDecoderFilter();

									// 255 drops all frames, 1 skips delta frames unless the last decoded frame was a key frame
									if (videoFilter != 255 && (videoFilter != 1 || isKeyFrame || lastDecodeKeyFrame))
									{
										// After a key-frame wait is requested, delta frames are
										// dropped until the first key frame. That key frame clears
										// the flag and is decoded.
										if (sessionVideo.isWaitForKeyFrame())
										{
											// if waiting for key frame and this is a key frame then reset the flag and process the packet 
											if (isKeyFrame)
												sessionVideo.setWaitForKeyFrame(false);
											else
												processPacket = false;
										}
									}
									else
									{
										processPacket = false;
									}
								}
							}
						}
						if (processPacket)
						{
							// Only packets that will be decoded count toward maxCycleCount.
							// Dropped packets do not shorten the run.
							packetCount++;
						}
					}

					// The worker exits with isRunning cleared, and runIfNeeded is still called
					// under the lock before returning.
					if (cleanup)
					{
						isRunning = false;

						runIfNeeded();
						return;
					}
				}

				if (processPacket)
				{
					decodePacket(packet, decoderNextFrame);
				}

			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(FileChunk.equals(63 * 15, "") + e.toString());
			}
		}
		while (true);
	}

	/**
	 * Sends one packet to the decoder, or none when packet is null, and then polls the native
	 * decoder. The poll repeats until the input is reported consumed or an output frame is ready.
	 * Codec-config packets also drive decoder and encoder setup.
	 */
	private final void decodePacket(AMFPacket packet, long decoderNextFrame)
	{
		try
		{
			long ret = 0;

			long encoderFrameTotal = sessionVideo.getDecoderTotalFrames();

			if (packet != null)
			{
				// Only FLV tags of type 9, which is video, are handled.
				if (packet.getType() != 9)
					return;

				boolean addToDecoder = true;

				// Pass-through encoders get the raw packet. If every encoder is pass-through, the
				// frame is counted as sent and all encoder frames are marked done, so nothing is
				// decoded. Config handling below still runs in that case.
				if (sessionVideo.getPassThroughCount() > 0)
				{
					Iterator<TranscoderWorkerVideoEncoder> videoEncoderIter = transcodingSession.getVideoEncoderWorkers().iterator();
					int encoderCount = 0;
					while (videoEncoderIter.hasNext())
					{
						TranscoderWorkerVideoEncoder videoEncoder = videoEncoderIter.next();

						if (videoEncoder.isPassThrough())
							videoEncoder.addPassThroughPacket(packet);
						else
							encoderCount++;
					}

					if (encoderCount == 0)
					{
						sessionVideo.incDecoderSentFrames();
						sessionVideo.markEncoderAllFramesDone();
						addToDecoder = false;
					}
				}

				boolean isVideoCodecConfig = FLVUtils.isVideoCodecConfig(packet);
				boolean isKeyFrame = FLVUtils.isVideoKeyFrame(packet);
				if (!isVideoCodecConfig)
					sessionVideo.setLastDecodeKeyFrame(isKeyFrame);

				byte[] packetBytes = packet.getData();
				int packetSize = packet.getSize();

				// The first 5 bytes are the FLV video header, and the codec payload starts at
				// offset 5. A packet of 5 bytes or fewer has no payload.
				if (packetSize <= 5)
					return;

				long nativeTime = packet.getAbsTimecode();
				long videoTCOffset = FLVUtils.getVideoTimecodeOffset(packet);
				long frameType = FLVUtils.getFrameType(packetBytes[0]);
				int videoCodecId = FLVUtils.getVideoCodec(packetBytes[0]);
				// The presentation time is the absolute timecode plus the packet's timecode
				// offset. For example, 1000 plus 66 gives 1066.
				long frameTimecode = nativeTime + videoTCOffset;

				if (isVideoCodecConfig)
				{
					int displayWidth = 0, displayHeight = 0;
					double frameRate = -1.0;

					MediaCodecInfoVideo mediaCodecInfoVideo = null;

					// Only codec ids 7, 10 and 11 are parsed. For any other codec, the display
					// size stays 0 and the frame rate stays -1, so the encoder buffers are not
					// allocated and the fallback frame rate applies.
					switch (videoCodecId)
					{
						case 7:

							H264CodecConfigInfo h264ConfigInfo = H264Utils.decodeAVCC(packetBytes, 5);
							if (h264ConfigInfo != null)
							{
								sessionVideo.setDecoderConfigInfo(h264ConfigInfo);

								mediaCodecInfoVideo = new MediaCodecInfoVideo();

								byte[] extraBytes = new byte[packetBytes.length - 5];
								System.arraycopy(packetBytes, 5, extraBytes, 0, extraBytes.length);

								mediaCodecInfoVideo.setCodecId(videoCodecId);
								mediaCodecInfoVideo.setVideoLevel(h264ConfigInfo.levelIDC);
								mediaCodecInfoVideo.setVideoProfile(h264ConfigInfo.profileIDC);
								mediaCodecInfoVideo.setVideoWidth(h264ConfigInfo.width);
								mediaCodecInfoVideo.setVideoHeight(h264ConfigInfo.height);
								mediaCodecInfoVideo.setDisplayWidth(h264ConfigInfo.displayWidth);
								mediaCodecInfoVideo.setDisplayHeight(h264ConfigInfo.displayHeight);
								mediaCodecInfoVideo.setFrameRate(h264ConfigInfo.frameRate);
								mediaCodecInfoVideo.setCodecConfig(extraBytes);

								displayWidth = h264ConfigInfo.displayWidth;
								displayHeight = h264ConfigInfo.displayHeight;
								frameRate = h264ConfigInfo.frameRate;

								sessionVideo.setCodecInfo(mediaCodecInfoVideo);

								liveStreamTranscoder.notifySessionVideoDecodeCodecInfo(mediaCodecInfoVideo);
							}
							break;

						case 10:

							MPEG4CodecConfigInfo mpeg4ConfigInfo = MPEG4Utils.decodeConfigBytes(packetBytes, 5, packetBytes.length - 5);

							if (mpeg4ConfigInfo != null)
							{
								System.out.println(FileChunk.equals(35 * 9, "") + mpeg4ConfigInfo.toString());
								sessionVideo.setDecoderConfigInfo(mpeg4ConfigInfo);

								mediaCodecInfoVideo = new MediaCodecInfoVideo();

								byte[] extraBytes = new byte[packetBytes.length - 5];
								System.arraycopy(packetBytes, 5, extraBytes, 0, extraBytes.length);

								mediaCodecInfoVideo.setCodecId(videoCodecId);
								mediaCodecInfoVideo.setVideoLevel(mpeg4ConfigInfo.level);
								mediaCodecInfoVideo.setVideoProfile(mpeg4ConfigInfo.profile);
								mediaCodecInfoVideo.setVideoWidth(mpeg4ConfigInfo.frameWidth);
								mediaCodecInfoVideo.setVideoHeight(mpeg4ConfigInfo.frameHeight);
								mediaCodecInfoVideo.setDisplayWidth(mpeg4ConfigInfo.displayWidth);
								mediaCodecInfoVideo.setDisplayHeight(mpeg4ConfigInfo.displayHeight);
								mediaCodecInfoVideo.setFrameRate(mpeg4ConfigInfo.frameRate);
								mediaCodecInfoVideo.setCodecConfig(extraBytes);

								displayWidth = mpeg4ConfigInfo.displayWidth;
								displayHeight = mpeg4ConfigInfo.displayHeight;
								frameRate = mpeg4ConfigInfo.frameRate;

								sessionVideo.setCodecInfo(mediaCodecInfoVideo);

								liveStreamTranscoder.notifySessionVideoDecodeCodecInfo(mediaCodecInfoVideo);
							}
							break;

						case 11:

							MPEG2CodecConfigInfo mpeg2CodecConfigInfo = MPEG2Utils.decodeConfigBytes(packetBytes, 5, packetBytes.length - 5);
							if (mpeg2CodecConfigInfo != null)
							{
								sessionVideo.setDecoderConfigInfo(mpeg2CodecConfigInfo);

								mediaCodecInfoVideo = new MediaCodecInfoVideo();
								byte[] extraBytes = new byte[packetBytes.length - 5];
								System.arraycopy(packetBytes, 5, extraBytes, 0, extraBytes.length);

								mediaCodecInfoVideo.setCodecId(videoCodecId);
								mediaCodecInfoVideo.setVideoLevel(mpeg2CodecConfigInfo.level);
								mediaCodecInfoVideo.setVideoProfile(mpeg2CodecConfigInfo.profile);
								mediaCodecInfoVideo.setVideoWidth(mpeg2CodecConfigInfo.frameWidth);
								mediaCodecInfoVideo.setVideoHeight(mpeg2CodecConfigInfo.frameHeight);
								mediaCodecInfoVideo.setDisplayWidth(mpeg2CodecConfigInfo.displayWidth);
								mediaCodecInfoVideo.setDisplayHeight(mpeg2CodecConfigInfo.displayHeight);
								mediaCodecInfoVideo.setFrameRate(mpeg2CodecConfigInfo.frameRate);
								mediaCodecInfoVideo.setCodecConfig(extraBytes);

								displayWidth = mpeg2CodecConfigInfo.displayWidth;
								displayHeight = mpeg2CodecConfigInfo.displayHeight;
								frameRate = mpeg2CodecConfigInfo.frameRate;

								sessionVideo.setCodecInfo(mediaCodecInfoVideo);

								liveStreamTranscoder.notifySessionVideoDecodeCodecInfo(mediaCodecInfoVideo);

							}
							break;

						default:
							break;
					}

					// A missing or non-positive parsed frame rate is replaced by the source
					// stream's configured frame rate.
					if (frameRate <= 0)
					{
						 frameRate = liveStreamTranscoder.getSourceStreamFrameRate();
						 WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.lastIndexOf("", 9 + 84) + liveStreamTranscoder.getContextStr() + Base64.lastIndexOf("", 62 + 108) + frameRate);
					}
					
					double maxFrameRate = liveStreamTranscoder.getSourceStreamMaxFrameRate();
					// A rate above a positive maximum is also replaced. For example, with a parsed
					// rate of 120, a maximum of 60 and a source rate of 30, the rate becomes 30.
					if (maxFrameRate > 0 && frameRate > liveStreamTranscoder.getSourceStreamMaxFrameRate())
					{
						frameRate = liveStreamTranscoder.getSourceStreamFrameRate();
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.equals(26 - 38, "") + liveStreamTranscoder.getContextStr() + Base64.lastIndexOf("", 472 / 134) + maxFrameRate + Base64.lastIndexOf("", 35 - -6) + frameRate);
					}
					
					if (sessionVideo.getEncoderCount() > 0)
					{
						// Only the first config packet creates the decoder. Later config packets
						// are passed to the existing decoder without recreating it.
						if (decoderSetupPending)
						{
							createDecoder(videoCodecId);

							// make sure that there is a valid video size for the encoders
							if (displayWidth > 0 && displayHeight > 0)
							{
								allocateEncoderBuffers(displayWidth, displayHeight);
							}

							decoderSetupPending = false;
						}

						ret = nativeSession.videoDecoderDecodeCodecConfig(nativeObj, packetBytes, 5, packetSize - 5);
						doNativeLogging();

						// Returning here skips encoder setup, so encoderSetupPending stays set
						// until a later config packet is accepted.
						if (ret != 0)
						{
							WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.lastIndexOf("", 59 - 36) + ret);
							return;
						}
					}

					// Encoder setup runs even when the session has no encoders for the decoder,
					// using whatever size and frame rate were found above.
					if (encoderSetupPending)
					{
						for (Iterator<TranscoderWorkerVideoEncoder> iterator = transcodingSession.getVideoEncoderWorkers().iterator(); iterator.hasNext();)
						{
							TranscoderWorkerVideoEncoder videoEncoderWorker = iterator.next();
							videoEncoderWorker.setSourceVideoParams(displayWidth, displayHeight, frameRate);
							videoEncoderWorker.setupEncoder();
						}

						encoderSetupPending = false;
					}

				}

				if (!addToDecoder)
					return;

				// Frames that arrive before setup is complete are dropped instead of queued, so
				// decoding starts at the first media packet after a usable config.
				if (isVideoCodecConfig || decoderSetupPending || encoderSetupPending)
					return;

				TranscoderDecodedFrame decodedFrame = new TranscoderDecodedFrame();
				decodedFrame.timecode = frameTimecode;
				decodedFrame.frameType = frameType;
				// The pending entry is added before the native call, so it is already queued when
				// the decoder reports this frame as output.
				pendingFrames.add(decodedFrame);

				nativeSession.videoDecoderAddFrame(nativeObj, packetBytes, 5, packetSize - 5, frameTimecode, frameType);
				doNativeLogging();
				// Marks the packet as in process. run then keeps polling with a null packet until
				// the decoder reports the input consumed.
				sessionVideo.setPacketInProcess(true);
			}

			boolean decodeCompleted = false;
			TranscoderLongByReference returnedBits = new TranscoderLongByReference();

			// poll the native decoder until it reports the frame was taken or a valid frame was decoded
			do
			{
				returnedBits.value = 0;

				// The next frame number is wrapped into the decoder's slot range. For example,
				// with 8 slots, frame 10 goes to slot 2.
				nativeSession.videoDecoderDecode(nativeObj, (decoderNextFrame) % encoderFrameTotal, returnedBits);

				doNativeLogging();

				TranscoderDecodedFrame decodedFrame = null;

				// Bit 1 means the decoder has taken the input, which frees the session to pop the
				// next packet.
				if ((returnedBits.value & 1L) == 1L)
				{
					sessionVideo.setPacketInProcess(false);
					decodeCompleted = true;
				}

				if ((returnedBits.value & 2L) == 2L)
				{
					// Bits 2 and 4 together mean a decoded frame is ready. That frame is paired
					// with the oldest pending timecode and passed to the scaler along with its
					// slot number.
					if ((returnedBits.value & 4L) == 4L)
					{
						if (pendingFrames.size() > 0)
							decodedFrame = pendingFrames.remove(0);

						boolean frameHasKeyFlag = ((returnedBits.value & 8L) == 8L);

						// The sent-frame counter and the hand-off to the scaler are shared with
						// the other workers, so they are done under the session lock.
						synchronized (lock)
						{
							if (decodedFrame != null)
							{
								sessionVideo.incDecoderSentFrames();

								if (videoScaler != null)
								{
									decodedFrame.decoderNextFrame = decoderNextFrame;
									videoScaler.addDecodedFrame(decodedFrame);
								}
							}
						}

						decodeCompleted = true;
					}
				}
			}
			while (!decodeCompleted);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.lastIndexOf("", 13 * 57) + e.toString());
			e.printStackTrace();
		}
	}
}
