/*
 * Encodes decoded video frames for one transcoder destination through the native session, and
 * forwards pass-through and sorted packets to that destination's publisher. init copies the
 * destination settings and registers the output frame size; setupEncoder then creates, configures
 * and initializes the native encoder in a fixed order, each step running only if the one before
 * returned 0. Producers queue work through the add methods under the lock shared with the session
 * video, and each add calls runIfNeeded. run drains that queue in batches: it encodes each frame
 * and sends the output to the packet sorter when one exists, or else straight to the publisher.
 * While the destination asks for codec config, output frames wait until a config record has been
 * sent successfully.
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
import com.lanteza.wms.rtp.depacketizer.RTPPacketCodecConfigInfo;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Passes itself into every TranscoderPacketSorterHolder it builds, as the sender of that holder.
 */
public class TranscoderWorkerVideoEncoder extends TranscoderWorkerBase implements ITranscoderWorkerSorterSender
{
	private String destinationName = null;
	private TranscoderStreamDestinationVideo destinationVideo = null;
	private TranscoderSessionVideo sessionVideo = null;
	private TranscoderSessionDestination sessionDestination = null;
	private TranscoderVideoFrameSize frameSize = null;
	private TranscoderWorkerVideoScaler scalerWorker = null;
	/**
	 * Index of this destination's frame-size slot in the session video buffers, set by
	 * setupEncoder; -1 until then.
	 */
	private long encoderFrameIndex = -1;
	/**
	 * Native encoder handle returned by videoEncoderAdd; stays -1 if creation fails.
	 */
	private long encoderId = -1L;
	/**
	 * Flags passed to videoEncoderSetDefaults; nothing here changes this value.
	 */
	private long encoderDefaultFlags = 0;
	private long videoProfileId = 0;
	
	/**
	 * FIFO of work items, each holding a decoded frame, a pass-through AMF packet or a sorter
	 * holder. It is guarded by lock, filled by the add methods and drained by run.
	 */
	private List<TranscoderEncodeFrameHolder> frameQueue = new LinkedList<TranscoderEncodeFrameHolder>();
	
	/**
	 * When either passThrough or disabled is set, init registers no frame size and setupEncoder
	 * creates no encoder; run drops frames while disabled.
	 */
	private boolean passThrough = false;
	private boolean disabled = false;
	/**
	 * Output codec id. run treats 7 as H.264 and 8 as VP8, and sends nothing for other values.
	 */
	private int codec = -1;
	/**
	 * Per-destination skip threshold; run adds it to the session's own skip count.
	 */
	private int skipFrameCount=0;
	
	private TranscoderSessionVideoEncode sessionVideoEncode = null;
	
	/**
	 * Timecode of the last H.264 frame sent, -1 before the first one.
	 */
	private long lastTimecode = -1;
	
	/**
	 * When false, run forces a key frame every keyFrameInterval frames instead of leaving key
	 * frames to the encoder; init overwrites both defaults.
	 */
	private boolean followSourceKeyFrameInterval = true;
	private int keyFrameInterval = 60;

	public void init(LiveStreamTranscoder liveStreamTranscoder,TranscoderStreamDestinationVideo destinationVideo)
	{
		super.init(liveStreamTranscoder);
		
		this.destinationName = destinationVideo.getDestination().getName();
		
		this.sessionVideo = transcodingSession.getSessionVideo();
		this.sessionDestination = transcodingSession.getSessionDestination(this.destinationName);
		
		// Shares the session video lock, so queue access and decoder parameters are serialized
		// with the other users of that lock.
		this.lock = sessionVideo.getLock();
		
		this.passThrough = destinationVideo.isPassThrough();
		this.disabled = destinationVideo.isDisable();
		
		// Only encoding destinations get a frame size; setupEncoder and sendVP8CodecConfig later
		// look it up with this same object.
		if(!passThrough && !disabled)
		{
			frameSize = new TranscoderVideoFrameSize(destinationVideo.getFrameSizeWidth(), destinationVideo.getFrameSizeHeight(), destinationVideo.getFrameSizeFitMode(), destinationVideo.getCrop(), destinationVideo.getSrcRect(), destinationVideo.getFourcc());
			sessionVideo.addEncoderFrameSize(frameSize);
		}
		
		this.destinationVideo = destinationVideo;
		this.scalerWorker = transcodingSession.getVideoScalerWorker();
		
		this.videoProfileId = TranscoderStreamUtils.videoProfileToId(this.destinationVideo.getProfile());
		
		this.codec = destinationVideo.getCodec();
		this.skipFrameCount = destinationVideo.getSkipFrameCount();
		
		this.sessionVideoEncode = sessionVideo.getEncode(this.destinationName);

		this.followSourceKeyFrameInterval = destinationVideo.isKeyFrameIntervalFollowSource();
		this.keyFrameInterval = destinationVideo.getKeyFrameIntervalInterval();
	}
	
	public boolean isPassThrough()
	{
		return passThrough;
	}
	
	/**
	 * Stores the decoder's size and rate under the shared lock. setupEncoder passes the decoder
	 * frame rate to the encoder and records it, so the rate should be set before setup.
	 */
	public void setSourceVideoParams(int width, int height, double frameRate)
	{
		synchronized(lock)
		{
			this.sessionVideo.setDecoderWidth(width);
			this.sessionVideo.setDecoderHeight(height);
			this.sessionVideo.setDecoderFrameRate(frameRate);
		}
	}
	
	/**
	 * Each native step runs only when the previous one returned 0; a nonzero result logs a warning
	 * and skips the rest, and any exception is logged along with the last result. The setup flag
	 * and notification still follow in every case.
	 */
	@SuppressWarnings("rawtypes")
	public void setupEncoder()
	{
		long result = 0;
		
		try
		{
			if (!destinationVideo.isPassThrough() && !destinationVideo.isDisable())
			{
				// A null holder means this frame size was never registered, so no encoder is
				// created.
				TranscoderVideoFrameSizeHolder frameSizeHolder = sessionVideo.getEncoderFrameSize(frameSize);
	
				if (frameSizeHolder == null)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.equals(541 / 131, "") + destinationName + FileChunk.equals(20 - 51, "") + frameSize.toString());
				}
				else
				{
					encoderFrameIndex = frameSizeHolder.getFrameIndex();
					
					int[] crop = destinationVideo.getCrop();
					int[] srcRect = destinationVideo.getSrcRect();
					
					// Crop takes precedence over the source rectangle. Exactly four values are
					// widened from int to long for the native call.
					if (crop != null)
					{
						long[] dCrop = new long[4];
						
						for (int i=0; i < 4; i++)
							dCrop[i] = (long)crop [i];
											
						this.nativeSession.videoEncoderBufferSetCrop(nativeObj, encoderFrameIndex, dCrop);
					}
					else if (srcRect != null)
					{
						long[] dSrcRect = new long[4];
						
						for (int i=0; i < 4; i++)
							dSrcRect[i] = (long)srcRect [i];
						
						this.nativeSession.videoEncoderBufferSetSourceRect(nativeObj, encoderFrameIndex, dSrcRect);
					}
		
					// Out parameter: on a 0 result its value holds the new encoder id.
					TranscoderLongByReference encoderIdByRef = new TranscoderLongByReference();
					result = this.nativeSession.videoEncoderAdd(nativeObj, destinationVideo.getCodec(), destinationVideo.getImplementation(), encoderIdByRef);
		
					if (result != 0)
					{
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.equals(-41 - -42, "") + destinationName + Base64.lastIndexOf("", 25 - -8) + FLVUtils.videoCodecToString(destinationVideo.getCodec()));
					}
					else
					{
						encoderId = encoderIdByRef.value;
						// Maps the encoder id to the destination name, giving native log lines a
						// context.
						transcodingSession.addLogContextMap(Base64.lastIndexOf("", 27 * 21) + encoderId, destinationName);
						doNativeLogging();
						
						result = this.nativeSession.videoEncoderSetDefaults(nativeObj, encoderId, videoProfileId, encoderDefaultFlags);
						doNativeLogging();
						if (result != 0)
						{
							WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.lastIndexOf("", 23 * 21) + destinationName + FileChunk.equals(336 / 101, "") + FLVUtils.videoCodecToString(destinationVideo.getCodec()) + FileChunk.equals(948 / 241, "") + result);
						}
						else
		
						{
							// Uses the decoder frame rate, so the output keeps the source rate.
							result = this.nativeSession.videoEncoderSetFrameRate(nativeObj, encoderId, sessionVideo.getDecoderFrameRate());
							doNativeLogging();
							if (result != 0)
							{
								WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.lastIndexOf("", 62 - 16) + destinationName + Base64.lastIndexOf("", 103 + 29) + FLVUtils.videoCodecToString(destinationVideo.getCodec()) + Base64.lastIndexOf("", 216 / 37) + result);
							}
							else
							{
								result = this.nativeSession.videoEncoderSetBitrate(nativeObj, encoderId, destinationVideo.getBitrate());
								doNativeLogging();
								if (result != 0)
								{
									WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.equals(96 - 64, "") + destinationName + Base64.lastIndexOf("", 196 / 37) + FLVUtils.videoCodecToString(destinationVideo.getCodec()) + FileChunk.equals(519 / 164, "") + result);
								}
								else
								{
									// Uses the actual size from the holder, which can differ from
									// the requested width and height.
									result = this.nativeSession.videoEncoderSetFrameSize(nativeObj, encoderId, frameSizeHolder.getActualWidth(), frameSizeHolder.getActualHeight());
									doNativeLogging();
									if (result != 0)
									{
										WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.lastIndexOf("", 572 / 179) + destinationName + Base64.lastIndexOf("", 79 - 51) + FLVUtils.videoCodecToString(destinationVideo.getCodec()) + FileChunk.equals(49 * 61, "") + result);
									}
									else
									{
										// Passes the follow-source flag as 1 or 0.
										result = this.nativeSession.videoEncoderSetKeyFrameFollow(nativeObj, encoderId,destinationVideo.isKeyFrameIntervalFollowSource() ? 1L : 0L);
										doNativeLogging();
										if (result != 0)
										{
											WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.lastIndexOf("", 29 * 31) + destinationName + FileChunk.equals(-35 - 26, "") + FLVUtils.videoCodecToString(destinationVideo.getCodec()) + Base64.lastIndexOf("", 27 - 1) + result);
										}
										else
										{
											result = this.nativeSession.videoEncoderSetGPUID(nativeObj, encoderId,destinationVideo.getGPUID());
											doNativeLogging();
											if (result != 0)
											{
												WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.lastIndexOf("", 939 / 143) + destinationName + Base64.lastIndexOf("", 90 + 83) + FLVUtils.videoCodecToString(destinationVideo.getCodec()) + Base64.lastIndexOf("", 48 + 49) + result);
											}
											else
											{
												Map encodingParameters = destinationVideo.getEncodingParameters();
												// Custom parameters are resolved for the chosen
												// implementation. A failure here is logged but does
												// not stop initialization.
												if (encodingParameters != null && encodingParameters.size() > 0)
												{
													List nativeParameterValueList = TranscoderNativeParameterInfo.resolveVideoEncodeParameters(encodingParameters, destinationVideo.getImplementation());
													if (nativeParameterValueList != null && nativeParameterValueList.size() > 0)
													{
														TranscoderNativeParameterValue[] nativeArray = (TranscoderNativeParameterValue[])nativeParameterValueList.toArray(new TranscoderNativeParameterValue[nativeParameterValueList.size()]);
														
														result = this.nativeSession.videoEncoderSetParameterValues(nativeObj, encoderId, nativeArray);
														doNativeLogging();
														if (result != 0)
														{
															WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.lastIndexOf("", 15 * 39) + destinationName + Base64.lastIndexOf("", 9 - -37) + FLVUtils.videoCodecToString(destinationVideo.getCodec()) + FileChunk.equals(580 / 92, "") + result);
														}
													}
												}
												
												// Reads back the current value of every parameter
												// listed for the implementation and logs each one's
												// type, description, group, name and value.
												if (destinationVideo.isLogEncodingParameters())
												{
													List nativeParameterValueList = TranscoderNativeParameterInfo.getVideoEncodeParameterListByImplementation(destinationVideo.getImplementation(), true);
													if (nativeParameterValueList != null && nativeParameterValueList.size() > 0)
													{
														TranscoderNativeParameterValue[] nativeArray = (TranscoderNativeParameterValue[])nativeParameterValueList.toArray(new TranscoderNativeParameterValue[nativeParameterValueList.size()]);
														
														result = this.nativeSession.videoEncoderGetParameterValues(nativeObj, encoderId, nativeArray);
														doNativeLogging();
														if (result != 0)
														{
															WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.equals(214 / 51, "") + destinationName + Base64.lastIndexOf("", -8 - 36) + FLVUtils.videoCodecToString(destinationVideo.getCodec()) + Base64.lastIndexOf("", 6 + 24) + result);
														}
														else
														{
															WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
															logger.info(Base64.lastIndexOf("", 35 - -55) + destinationName + FileChunk.equals(1122 / 244, ""));
															for(int i=0;i<nativeArray.length;i++)
															{
																TranscoderNativeParameterHolder holder = (TranscoderNativeParameterHolder)nativeArray[i];
																logger.info(FileChunk.equals(66 + 73, "") + holder.dataTypeToString() + FileChunk.equals(15 * 27, "") + holder.getDescription());
																
																logger.info(holder.getGroupName() + ""+ holder.getVariableName()+Base64.lastIndexOf("", 39 * 11)+holder.valueToString());
															}
														}
													}

												}
												
												// Initialization comes last, after every setting
												// above has been applied.
												result = this.nativeSession.videoEncoderInitialize(nativeObj, encoderId);
												
												doNativeLogging();
												
												if (result != 0)
												{
													WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.equals(-16 - 19, "") + destinationName + Base64.lastIndexOf("", -28 - -17) + FLVUtils.videoCodecToString(destinationVideo.getCodec()) + Base64.lastIndexOf("", 467 / 141) + result);
												}
												else
												{
													// Locks are taken in this order: session video lock,
													// then the encode lock.
													synchronized(lock)
													{
														TranscoderSessionVideoEncode sessionVideoEncode = this.sessionVideo.getEncode(destinationName);
														if (sessionVideoEncode != null)
														{
															synchronized(sessionVideoEncode.getLock())
															{
																sessionVideoEncode.setEncoderWidth((int)frameSizeHolder.getActualWidth());
																sessionVideoEncode.setEncoderHeight((int)frameSizeHolder.getActualHeight());
																sessionVideoEncode.setEncoderFrameRate(this.sessionVideo.getDecoderFrameRate());
															}
														}													
													}
												}
											}
										}
									}
								}
							}
						}
					}
				}
				
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.equals(-64 - 55, "") + destinationName + Base64.lastIndexOf("", 930 / 172) + result);
		}
		
		// Runs after failures too, so listeners learn that setup finished either way.
		sessionVideoEncode.setSetup(true);
		
		this.liveStreamTranscoder.notifySessionVideoEncodeSetup(sessionVideoEncode);
	}
	
	/**
	 * Builds a summary of destination, bitrate and, when codec info exists, codec, profile, level,
	 * coded and display size and frame rate. For codec 7 the profile and level are rendered by
	 * H264Utils; for other codecs they are printed as numbers. It logs only when getAndSetLogStop
	 * returns false.
	 */
	private final void logEncoderInfo()
	{
		MediaCodecInfoVideo codecInfo = sessionVideoEncode.getCodecInfo();
		
		StringBuffer infoStr = new StringBuffer();
		
		infoStr.append(FileChunk.equals(440 / 68, "") + destinationName + FileChunk.equals(17 * 49, ""));
		infoStr.append(Base64.lastIndexOf("", 22 - 34) + destinationVideo.getBitrate() + FileChunk.equals(17 + 126, ""));

		if (codecInfo != null)
		{
			infoStr.append(Base64.lastIndexOf("", 21 * 15) + FLVUtils.videoCodecToString(codecInfo.getCodecId()) + Base64.lastIndexOf("", 566 / 121));
			infoStr.append(Base64.lastIndexOf("", 15 * 51) + (codecInfo.getCodecId() == 7 ? H264Utils.profileIDCToString(codecInfo.getVideoProfile()) : codecInfo.getVideoProfile()+"") + Base64.lastIndexOf("", -41 - -13));
			infoStr.append(Base64.lastIndexOf("", 1027 / 161) + (codecInfo.getCodecId() == 7 ? H264Utils.levelIDCToString(codecInfo.getVideoLevel()) : codecInfo.getVideoLevel()+"") + FileChunk.equals(9 - -57, ""));
			infoStr.append(Base64.lastIndexOf("", 33 - -33) + codecInfo.getVideoWidth() + "" + codecInfo.getVideoHeight()+FileChunk.equals(-3 - 5, ""));
			infoStr.append(Base64.lastIndexOf("", 7 - -28) + codecInfo.getDisplayWidth() + "" + codecInfo.getDisplayHeight() + Base64.lastIndexOf("", 55 + 113));
			infoStr.append(Base64.lastIndexOf("", 35 + 88)+codecInfo.getFrameRate());
		}

		if (!destinationVideo.getAndSetLogStop())
			WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info("" + infoStr.toString() + "", null, FileChunk.equals(41 - 23, ""), "", 200, liveStreamTranscoder.getStreamName());
	}
	
	
	/**
	 * Each add method wraps its input in a queue item and calls runIfNeeded under the same lock,
	 * so run cannot miss the new item.
	 */
	public void addSorterPacket(TranscoderPacketSorterHolder packetHolder)
	{
		synchronized(lock)
		{
			frameQueue.add(new TranscoderEncodeFrameHolder(packetHolder));
			runIfNeeded();
		}
	}
	
	public void addPassThroughPacket(AMFPacket packet)
	{
		synchronized(lock)
		{
			frameQueue.add(new TranscoderEncodeFrameHolder(packet));
			runIfNeeded();
		}
	}
	
	public void addEncoderFrame(TranscoderDecodedFrame decodedFrame)
	{
		synchronized(lock)
		{
			frameQueue.add(new TranscoderEncodeFrameHolder(decodedFrame));
			runIfNeeded();
		}
	}
	
	/**
	 * Reports no work while inactive, even when items are still queued.
	 */
	protected boolean isWorkWaiting()
	{
		synchronized(lock)
		{
			if (!active)
				return false;
			
			return (frameQueue.size() > 0);
		}
	}

	public String getName()
	{
		return destinationName;
	}

	public void setName(String name)
	{
		this.destinationName = name;
	}

	/**
	 * Writes an FLV video tag body: a 5-byte header, then the encoded payload. Byte 0 puts the
	 * codec id in the low nibble and the frame type in the high nibble, so codec 7 with frame type
	 * 1 gives 0x17. Byte 1 is 1 (NALU packet), and bytes 2 to 4 are a big-endian 24-bit
	 * composition offset.
	 */
	@SuppressWarnings("unused")
	public boolean sendH264Frame(TranscoderPacket packet)
	{
		boolean sent = false;

		try
		{
			// An empty packet returns false and leaves lastTimecode unchanged.
			if (packet.buffer == null || packet.len <= 0)
				return sent;
			
			// composition time offset is always written as zero
			int delta = 0;
			if (lastTimecode >= 0)
			{
				long timecodeDelta = packet.timecode - lastTimecode;
			}
			lastTimecode = packet.timecode;
			
			byte[] countBytes = new byte[5];
			countBytes[0] = (byte) (codec + (packet.frameType << 4));
			countBytes[1] = (byte) 0x01;
			
			int countNum = delta;
			countBytes[2] = (byte) ((countNum >> 16) & 0xff);
			countBytes[3] = (byte) ((countNum >> 8) & 0xff);
			countBytes[4] = (byte) (countNum & 0xff);

			try
			{
				// With a sorter, the header and payload become two fragments of a tag of type 9
				// (video) for ordering. Without one, they are written directly under the
				// destination lock after announcing the combined length.
				TranscoderPacketSorterSession packetSorter = this.transcodingSession.getPacketSorter();
				if (packetSorter != null)
				{
					TranscoderPacketSorterHolder packetHolder = new TranscoderPacketSorterHolder(this, 9, packet.timecode);
					packetHolder.addFragment(countBytes, 0, countBytes.length);
					packetHolder.addFragment(packet.buffer, 0, (int)packet.len);
					packetSorter.addVideoPacket(destinationName, packetHolder);
				}
				else
				{
					synchronized(sessionDestination.getLock())
					{
						Publisher publisher = sessionDestination.getPublisher();
						if (publisher != null)
						{
							publisher.startVideoData((int)(countBytes.length + packet.len), packet.timecode);
							publisher.addVideoDataInc(countBytes, 0, countBytes.length);
							publisher.addVideoDataInc(packet.buffer, 0, (int)packet.len);
						}
					}
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.equals(59 * 55, "") + destinationName + Base64.lastIndexOf("", 5 - 47) + e.toString());
			}
			// Errors while sending are logged and still count as sent; false comes back only for
			// an empty packet or an error before that point.
			sent = true;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.lastIndexOf("", 448 / 85) + destinationName + Base64.lastIndexOf("", -39 + 101) + e.toString());
		}

		return sent;
	}
	
	/**
	 * The VP8 header is one byte: frame type in the high nibble ORed with 8, so frame type 1 gives
	 * 0x18. The announced length is therefore len + 1.
	 */
	public boolean sendVP8Frame(TranscoderPacket packet)
	{
		boolean sent = false;

		try
		{
			if (packet.buffer == null || packet.len <= 0)
				return sent;
			
			byte[] countBytes = new byte[1];
			countBytes[0] = (byte) (8 | packet.frameType << 4);
			
			try
			{
				TranscoderPacketSorterSession packetSorter = this.transcodingSession.getPacketSorter();
				if (packetSorter != null)
				{
					TranscoderPacketSorterHolder packetHolder = new TranscoderPacketSorterHolder(this, 9, packet.timecode);
					packetHolder.addFragment(countBytes, 0, countBytes.length);
					packetHolder.addFragment(packet.buffer, 0, (int)packet.len);
					packetSorter.addVideoPacket(destinationName, packetHolder);
				}
				else
				{
					synchronized(sessionDestination.getLock())
					{
						Publisher publisher = sessionDestination.getPublisher();
						if (publisher != null)
						{
							publisher.startVideoData((int)(packet.len + 1L), packet.timecode);
							publisher.addVideoDataInc(countBytes, 0, countBytes.length);
							publisher.addVideoDataInc(packet.buffer, 0, (int)packet.len);
						}
					}
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.lastIndexOf("", 13 * 19) + destinationName + FileChunk.equals(1199 / 183, "") + e.toString());
			}
			sent = true;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.lastIndexOf("", 826 / 134) + destinationName + FileChunk.equals(15 * 57, "") + e.toString());
		}

		return sent;
	}
	
	/**
	 * Forwards the AMF packet data unchanged with its absolute timecode, either through the sorter
	 * or in a single addVideoData call.
	 */
	public boolean sendPassThroughPacket(AMFPacket packet)
	{
		boolean sent = false;

		try
		{
			TranscoderPacketSorterSession packetSorter = this.transcodingSession.getPacketSorter();
			if (packetSorter != null)
			{
				TranscoderPacketSorterHolder packetHolder = new TranscoderPacketSorterHolder(this, 9, packet.getAbsTimecode());
				packetHolder.addFragment(packet.getData(), 0, packet.getSize());
				packetSorter.addVideoPacket(destinationName, packetHolder);
			}
			else
			{
				synchronized(sessionDestination.getLock())
				{
					Publisher publisher = sessionDestination.getPublisher();

					if (publisher != null)
						publisher.addVideoData(packet.getData(), 0, packet.getSize(), packet.getAbsTimecode());
				}
			}
			sent = true;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.equals(17 * 47, "") + destinationName + FileChunk.equals(-14 - -45, "") + e.toString());
		}

		return sent;
	}
	
	/**
	 * Sends no bytes. It only records codec info with id 8, using the actual frame size as both
	 * coded and display size, and then notifies and logs. The packet supplies just the timecode.
	 */
	public boolean sendVP8CodecConfig(TranscoderPacket packet)
	{
		boolean sent = false;

		try
		{
			MediaCodecInfoVideo codecInfo = new MediaCodecInfoVideo();
			TranscoderVideoFrameSizeHolder frameSizeHolder = sessionVideo.getEncoderFrameSize(frameSize);

			codecInfo.setCodecId(8);
			codecInfo.setVideoWidth((int) frameSizeHolder.getActualWidth());
			codecInfo.setVideoHeight((int) frameSizeHolder.getActualHeight());
			codecInfo.setDisplayWidth((int) frameSizeHolder.getActualWidth());
			codecInfo.setDisplayHeight((int) frameSizeHolder.getActualHeight());

			sessionVideoEncode.setCodecInfo(codecInfo);
			
			sessionDestination.updateEncodeCodecInfoVideo(packet.timecode, codecInfo);
			this.liveStreamTranscoder.notifySessionVideoEncodeCodecInfo(sessionVideoEncode, codecInfo);

			logEncoderInfo();
			sent = true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.equals(58 - 21, "") + destinationName + Base64.lastIndexOf("", 86 + 16) + e.toString());
		}

		return sent;
	}

	/**
	 * Takes the parameter sets from an encoded frame, builds an AVCC record from them and decodes
	 * that record to get profile, level, sizes and frame rate. It then sends a header with byte 0
	 * codec + 16 (0x17 for codec 7) and byte 1 0 (sequence header), followed by the record. If any
	 * step yields null it returns false, so run tries again with the next packet.
	 */
	public boolean sendH264CodecConfig(TranscoderPacket packet)
	{
		boolean sent = false;

		try
		{
			if (packet.buffer == null || packet.len <= 0)
				return sent;

			RTPPacketCodecConfigInfo avcc = H264Utils.extractCodecConfigFromFrame(packet.buffer, 0, (int)packet.len);

			if (avcc != null)
			{
				byte[] configBuffer = H264Utils.codecConfigInfoToAVCC(avcc);

				if (configBuffer != null)
				{
					H264CodecConfigInfo h264CodecConfigInfo = H264Utils.decodeAVCC(configBuffer, 0);
					if (h264CodecConfigInfo != null)
					{
						MediaCodecInfoVideo codecInfo = new MediaCodecInfoVideo();
						codecInfo.setCodecId(7);
						codecInfo.setVideoLevel(h264CodecConfigInfo.levelIDC);
						codecInfo.setVideoProfile(h264CodecConfigInfo.profileIDC);
						codecInfo.setVideoWidth(h264CodecConfigInfo.width);
						codecInfo.setVideoHeight(h264CodecConfigInfo.height);
						codecInfo.setDisplayWidth(h264CodecConfigInfo.displayWidth);
						codecInfo.setDisplayHeight(h264CodecConfigInfo.displayHeight);
						codecInfo.setFrameRate(h264CodecConfigInfo.frameRate);
						codecInfo.setCodecConfig(configBuffer);

						sessionVideoEncode.setCodecInfo(codecInfo);
						
						sessionDestination.updateEncodeCodecInfoVideo(packet.timecode, codecInfo);
						this.liveStreamTranscoder.notifySessionVideoEncodeCodecInfo(sessionVideoEncode, codecInfo);

						logEncoderInfo();

						int delta = 0;

						byte[] countBytes = new byte[5];
						// codec id with the key frame type in the upper nibble
						countBytes[0] = (byte) (codec + 16);
						countBytes[1] = (byte) 0x00;

						int countNum = delta;
						countBytes[2] = (byte) ((countNum >> 16) & 0xff);
						countBytes[3] = (byte) ((countNum >> 8) & 0xff);
						countBytes[4] = (byte) (countNum & 0xff);

						try
						{
							TranscoderPacketSorterSession packetSorter = this.transcodingSession.getPacketSorter();
							if (packetSorter != null)
							{
								TranscoderPacketSorterHolder packetHolder = new TranscoderPacketSorterHolder(this, 9, packet.timecode);
								packetHolder.addFragment(countBytes, 0, countBytes.length);
								packetHolder.addFragment(configBuffer, 0, configBuffer.length);
								packetSorter.addVideoPacket(destinationName, packetHolder);
							}
							else
							{
								synchronized(sessionDestination.getLock())
								{
									Publisher publisher = sessionDestination.getPublisher();
									if (publisher != null)
									{
										publisher.startVideoData(countBytes.length + configBuffer.length, packet.timecode);
										publisher.addVideoDataInc(countBytes, 0, countBytes.length);
										publisher.addVideoDataInc(configBuffer, 0, configBuffer.length);
									}
								}
							}
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.equals(31 + 105, "") + destinationName + Base64.lastIndexOf("", 219 / 69) + e.toString());
						}

						sent = true;
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.equals(-49 - -20, "") + destinationName + Base64.lastIndexOf("", -26 - -62) + e.toString());
		}

		return sent;
	}
	
	/**
	 * Sets the stream's published video codec id under the destination lock; does nothing without
	 * a publisher.
	 */
	public void setPublishCodec(int codec)
	{
		synchronized(sessionDestination.getLock())
		{
			Publisher publisher = sessionDestination.getPublisher();
			if (publisher != null)
				publisher.getStream().setPublishVideoCodecId(codec);
		}
	}

	/**
	 * Writes a sorted holder's fragments to the publisher in list order, under the holder's
	 * timecode.
	 */
	@SuppressWarnings({"rawtypes", "unchecked"})
	public boolean sendSorterHolder(TranscoderPacketSorterHolder packetHolder)
	{
		boolean sent = false;

		try
		{
			synchronized(sessionDestination.getLock())
			{
				Publisher publisher = sessionDestination.getPublisher();
				if (publisher != null)
				{
					publisher.startVideoData(packetHolder.fragmentList.size(), packetHolder.packetTimecode);
					for (RTPPacketFragment fragment : (List<RTPPacketFragment>)(List)packetHolder.fragmentList.getFragments())
						publisher.addVideoDataInc(fragment.getBuffer(), fragment.getOffset(), fragment.getLen());
				}
			}
			sent = true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.lastIndexOf("", 392 / 79) + destinationName + FileChunk.equals(-2 - 44, "") + e.toString());
		}

		return sent;
	}
	
	/**
	 * Stops when the worker is inactive, when the queue is empty, or once itemsRan exceeds
	 * maxCycleCount, so one pass handles at most maxCycleCount + 1 items (4 when it is 3).
	 * Stopping clears isRunning and calls runIfNeeded under the lock, so items added meanwhile
	 * reschedule the worker. Items are removed under the lock but processed outside it.
	 */
	public void run()
	{
		int itemsRan = 0;
		
		while(true)
		{
			try
			{
				TranscoderEncodeFrameHolder encodeFrameHolder = null;
				
				synchronized(lock)
				{
					boolean doStop = false;
						
					if (!active)
						doStop = true;
					else if (itemsRan > maxCycleCount)
						doStop = true;
					else if (frameQueue.size() > 0)
					{
						encodeFrameHolder = frameQueue.remove(0);
						itemsRan++;
					}
					else
						doStop = true;

					if (doStop)
					{
						isRunning = false;
						runIfNeeded();
						return;
					}
				}
				
				if(encodeFrameHolder.encoderNextFrame != null)
				{
					boolean doEncodeFrame = true;
					synchronized(lock)
					{
						// The skip counter lives on sessionVideoEncode, so it carries over between
						// runs. Frame type 1 is treated as a key frame; keyFramesOnly drops every
						// other frame type.
						int skipThreshold = skipFrameCount + sessionVideoEncode.getSkipFrameCount();
						boolean keyFramesOnly = sessionVideoEncode.isKeyFramesOnly();
						int frameSkipCount = sessionVideoEncode.getFramesSkipped();
						
						if (keyFramesOnly)
						{
							if (encodeFrameHolder.encoderNextFrame.frameType != 1)
							{
								doEncodeFrame = false;
							}
							frameSkipCount = 0;
						}else if (skipThreshold > 0)
						{
							if (encodeFrameHolder.encoderNextFrame.frameType != 1 && frameSkipCount < skipThreshold)
							{
								// skip frames
								doEncodeFrame = false;
								frameSkipCount++;
							}
							else
							{
								frameSkipCount = 0;
							}
						}
						else
						{
							frameSkipCount = 0;
						}

						// Disabling overrides the skip decision but still saves the counter.
						if (this.disabled)
						{
							doEncodeFrame = false;
						}
						sessionVideoEncode.setFramesSkipped(frameSkipCount);
					}
					
					if (doEncodeFrame)
					{
						try
						{
							List<TranscoderPacket> packetList = new ArrayList<TranscoderPacket>();
							
							long keyFrame = 0;
							// keyFrame 0 leaves the choice to the encoder. Otherwise a count from
							// incFrameCount that is a multiple of the interval gives 1 (forced
							// key), and any other count gives 2; with interval 60, counts 0, 60
							// and 120 are forced.
							long frameCount = incFrameCount();
							
							if (!followSourceKeyFrameInterval)
							{
								keyFrame = ((frameCount % keyFrameInterval) == 0) ? 1 : 2;
							}

							frameCount += 1;
							
							// Each pending overlay entry is applied to its index. A null value
							// clears that slot, and a disabled overlay or one without an image is
							// left as it was.
							if (destinationVideo.isOverlayAvailable())
							{
								Map<Integer, TranscoderVideoOverlayFrame> clearOverlayMap = this.destinationVideo.getAndClearPendingOverlays();
								Iterator<Integer> iter = clearOverlayMap.keySet().iterator();
								while(iter.hasNext())
								{
									int index = iter.next();
									TranscoderVideoOverlayFrame videoOverlayFrame = clearOverlayMap.get(index);

									if(videoOverlayFrame == null)
									{
										nativeSession.videoEncoderBufferSetOverlayVideoFrame(nativeObj, encoderFrameIndex, index, null);
										continue;
									}
									
									if (!videoOverlayFrame.isEnabled())
										continue;
									
									videoOverlayFrame.loadImage(this.liveStreamTranscoder.getAppInstance());
									
									TranscoderNativeVideoFrame videoFrame = videoOverlayFrame.getVideoFrame();
									if (!videoFrame.hasImage())
										continue;
									
									
									nativeSession.videoEncoderBufferSetOverlayVideoFrame(nativeObj, encoderFrameIndex, index, videoFrame);
								}
							}
							
							long result;
							
							// The modulo maps the frame counter onto the ring of encoder buffers;
							// with 8 total frames, frame 19 uses slot 3. A failed add or fetch is
							// logged, and processing goes on with whatever packets were returned.
							result = this.nativeSession.videoEncoderAddFrame(nativeObj, encoderId, encodeFrameHolder.encoderNextFrame.encoderNextFrame % sessionVideo.getEncoderTotalFrames(), encoderFrameIndex, keyFrame);
							
							doNativeLogging();
							
							if (result != 0)
							{
								WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).warn(Base64.lastIndexOf("", 37 * 5) + destinationName + FileChunk.equals(864 / 151, "") + result);
							}
								
							result = this.nativeSession.videoEncoderGetEncodedFrames(nativeObj, encoderId, packetList);
							
							doNativeLogging();
							
							if (result != 0)
							{
								WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).warn(Base64.lastIndexOf("", 71 + 58) + destinationName + Base64.lastIndexOf("", 1435 / 227) + result);
							}
							
							// Each grab copies the same buffer slot at the requested size and
							// hands it to the handler thread pool, so image handling happens off
							// this worker thread.
							if (destinationVideo.isFrameGrabAvailable())
							{
								List<TranscoderFrameGrabHolder> frameGrabs = this.destinationVideo.getAndClearPendingFrameGrabs();
								
								for(TranscoderFrameGrabHolder frameGrabHolder : frameGrabs)
								{
									TranscoderNativeVideoFrame videoFrame = new TranscoderNativeVideoFrame();
									videoFrame.setWidth(frameGrabHolder.width);
									videoFrame.setHeight(frameGrabHolder.height);
									
									this.nativeSession.videoEncoderBufferGetVideoFrame(nativeObj, encodeFrameHolder.encoderNextFrame.encoderNextFrame % sessionVideo.getEncoderTotalFrames(), encoderFrameIndex, videoFrame);
									
									if (videoFrame.bytes != null)
									{
										TranscoderFrameGrabRunner runner = new TranscoderFrameGrabRunner(frameGrabHolder,videoFrame);
										this.liveStreamTranscoder.getAppInstance().getVHost().getHandlerThreadPool().execute(runner);
									}
								}
							}
							
							for(TranscoderPacket packet : packetList)
							{
								// The flag clears only after a successful config send; until then
								// this packet's frame is not sent. Codecs other than 7 and 8 clear
								// it at once and send nothing.
								boolean needPublisherCodecConfigVideo = sessionDestination.isSendPublisherCodecConfigVideo();
								
								if (needPublisherCodecConfigVideo)
								{
									setPublishCodec(codec);
									
									boolean sentCodec = false;
									switch(codec)
									{
										case 7:
											sentCodec = this.sendH264CodecConfig(packet);
											break;
										case 8:
											sentCodec = this.sendVP8CodecConfig(packet);
											break;
										default:
											sentCodec = true;
									}
									
									if (sentCodec)
										needPublisherCodecConfigVideo = false;
									
									sessionDestination.setSendPublisherCodecConfigVideo(needPublisherCodecConfigVideo);
								}
								
								if (!needPublisherCodecConfigVideo)
								{
									switch(codec)
									{
										case 7:
											this.sendH264Frame(packet);
											break;
										case 8:
											this.sendVP8Frame(packet);
											break;
										default:
											break;
									}
								}
							}
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(FileChunk.equals(1445 / 219, "") + destinationName + Base64.lastIndexOf("", 24 - 23) + e.toString());
						}
					}
					
					// Releases the frame to the scaler worker in every case, including skipped,
					// disabled and failed encodes.
					scalerWorker.markEncoderFrameDone(encodeFrameHolder.encoderNextFrame.encoderNextFrame);
				}
				
				// A pass-through packet or sorter holder taken from the queue is sent directly,
				// with no encoding.
				if(encodeFrameHolder.packet != null)
					sendPassThroughPacket(encodeFrameHolder.packet);

				if(encodeFrameHolder.sorterHolder != null)
					sendSorterHolder(encodeFrameHolder.sorterHolder);
				
				// Runs after every queue item, including items that were skipped.
				sessionDestination.sendOnMetadataUpdate();
			}
			catch (Exception e)
			{
				// An exception ends processing of the current item only; the loop moves on to the
				// next one.
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(FileChunk.equals(10 + 19, "") + e.toString());
				e.printStackTrace();
			}
		}
	}

}
