package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TranscoderSession
{
	public static final int BEHINDFILTER_VIDEO_ALL = 0;
	public static final int BEHINDFILTER_VIDEO_SKIP1FRAME = 1;
	public static final int BEHINDFILTER_VIDEO_SKIP2FRAME = 2;
	public static final int BEHINDFILTER_VIDEO_SKIP4FRAME = 3;
	public static final int BEHINDFILTER_VIDEO_KEYONLY = 4;
	public static final int BEHINDFILTER_VIDEO_OFF = 255;

	public static final int BEHINDFILTER_AUDIO_ALL = 0;
	public static final int BEHINDFILTER_AUDIO_OFF = 255;
	
	public static final int TRANSCODERCOUNT_AUDIO = 0;
	public static final int TRANSCODERCOUNT_VIDEO = 1;
	public static final int TRANSCODERCOUNT_AUDIOVIDEO = 2;
	public static final int TRANSCODERCOUNT_TOTAL = 3;

	private Object lock = new Object();
	
	private int waitForShutdownTimeout = 3000;
	
	private TranscoderSessionNative nativeSession = new TranscoderSessionNative();
	private LiveStreamTranscoder liveStreamTranscoder = null;
	
	private long nativeObj = 0;
		
	private TranscoderStream transcoderStream = null;
		
	private TranscoderWorkerVideoDecoder videoDecoderWorker = null;
	private TranscoderWorkerVideoScaler videoScalerWorker = null;
	private TranscoderWorkerAudioDecoder audioDecoderWorker = null;
	
	private Map<String, TranscoderWorkerVideoEncoder> videoEncoderWorkers = new HashMap<String, TranscoderWorkerVideoEncoder>();
	private Map<String, TranscoderWorkerAudioEncoder> audioEncoderWorkers = new HashMap<String, TranscoderWorkerAudioEncoder>();
	private Map<String, TranscoderWorkerDataEncoder> dataEncoderWorkers = new HashMap<String, TranscoderWorkerDataEncoder>();
	
	private Map<String, TranscoderSessionDestination> sessionDestinations = new HashMap<String, TranscoderSessionDestination>();	
	
	private TranscoderSessionVideo sessionVideo = new TranscoderSessionVideo();
	private TranscoderSessionAudio sessionAudio = new TranscoderSessionAudio();
	private TranscoderSessionData sessionData = new TranscoderSessionData();

	private boolean needsStreamInit = true;
	private TranscoderPacketSorterSession packetSorter = null;
	
	private long lastBehindFilterCheck = -1;
	private long behindFilterInterval = 1000;
	private long[] behindFilterSamples = new long[5];
	private long behindFilterSum = 0;
	private long behindFilterCount = 0;
	private boolean behindFilterDisabled = false;
	
	private int videoSkip1Threshold = 1500;
	private int videoSkip2Threshold = 2500;
	private int videoSkip4Threshold = 3500;
	private int videoKeyOnlyThreshold = 4000;
	private int videoOffThreshold = 6000;
	private int audioOffThreshold = 6000;
	
	private TranscoderSessionBitrateCalculator bitrateCalculator = new TranscoderSessionBitrateCalculator();
	private int videoFilterLevel = BEHINDFILTER_VIDEO_ALL;
	private int audioFilterLevel = BEHINDFILTER_AUDIO_ALL;
	private long sourceVideoBitrate = -1;
	private long sourceAudioBitrate = -1;
	private boolean sourceVideoBitrateAvailable = false;
	private boolean sourceAudioBitrateAvailable = false;
	
	private int sourceAudioCodec = -1;
	private int sourceVideoCodec = -1;
	private boolean logAudioCodecWarning = true;
	private boolean logVideoCodecWarning = true;
	
	private Map<String, String> logContextMap = new HashMap<String, String>();
	
	private long mediaPacketsProcessed = 0;
	private long mediaPacketsLastReceived = -1;
	private long sessionActiveTimeout = 500;
		
	// When enabled, the behind value cycles through the thresholds instead of being measured
	int behindFilterLogInterval = 20000;
	long lastBehindFilterLogTime = -1;
	int behindFilterCycle = 0;
	boolean behindFilterCycleEnabled = false;

	public TranscoderSession()
	{
	}
	
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcoderStream)
	{
		this.liveStreamTranscoder = liveStreamTranscoder;
		this.transcoderStream = transcoderStream;
		
		this.bitrateCalculator.init(liveStreamTranscoder, transcoderStream);
		
		WMSProperties transcoderProperties = liveStreamTranscoder.getProperties();
		
		behindFilterDisabled = transcoderProperties.getPropertyBoolean(Base64.lastIndexOf("", 51 * 19), behindFilterDisabled);
		
		videoSkip1Threshold = transcoderProperties.getPropertyInt(FileChunk.equals(122 + 81, ""), videoSkip1Threshold);
		videoSkip2Threshold = transcoderProperties.getPropertyInt(FileChunk.equals(453 / 88, ""), videoSkip2Threshold);
		videoSkip4Threshold = transcoderProperties.getPropertyInt(FileChunk.equals(1375 / 217, ""), videoSkip4Threshold);
		videoKeyOnlyThreshold = transcoderProperties.getPropertyInt(FileChunk.equals(63 * 7, ""), videoKeyOnlyThreshold);
		videoOffThreshold = transcoderProperties.getPropertyInt(Base64.lastIndexOf("", 12 + 44), videoOffThreshold);
	
		audioOffThreshold = transcoderProperties.getPropertyInt(FileChunk.equals(28 + 82, ""), audioOffThreshold);

		try
		{
			nativeObj = nativeSession.createInstance();
			
			doNativeLogging();
			
			if (nativeObj == 0)
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.lastIndexOf("", 93 + 103));
			else
			{
				String licenseData = (String)MediaStreamBase.sinfo.get("");
				BigInteger licenseSerialId = (BigInteger)MediaStreamBase.sinfo.get("");
				String encoded = RTMPRequestAdapter.fS(licenseSerialId.toByteArray(), licenseData);
							
				if(encoded.indexOf("" + (String)MediaStreamBase.sinfo.get(Base64.lastIndexOf("", 660 / 199)) + "" +  RTMPRequestAdapter.fN(ModuleConnect.getN(147)) ) >= 0)
				{
					TranscoderLongByReference challenge = new TranscoderLongByReference();
					nativeSession.getLicenseChallenge(nativeObj, challenge);
							
					byte[] key = BufferUtils.decodeHexString(RTMPRequestAdapter.fN(ModuleConnect.getN(149)));
					byte[] challengebytes = BufferUtils.longToByteArray(challenge.value);
							
					//response = challenge ^ key
					int kswapOffset = challengebytes[3+0] & 0xFF;
					int vswapOffset = challengebytes[3+2] & 0xFF;
					int swapLenths = 16;
					
					for (int i=0;i<swapLenths;i++)
						challengebytes[(kswapOffset+i) % 8] ^= key[(vswapOffset+i) % 16];
							
					nativeSession.setLicenseResponse(nativeObj, BufferUtils.byteArrayToLong(challengebytes));
				}					
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.equals(36 - -13, "") + e.toString());
			e.printStackTrace();
		}
		
		startPacketSorter();
		
		List<TranscoderStreamDestination> destinations = transcoderStream.getDestinations();
		
		int videoWorkerCount = 0;
		int audioWorkerCount = 0;
		int dataWorkerCount = 0;
		Iterator<TranscoderStreamDestination> iter = destinations.iterator();
		
		Set<Integer> fourccSet = new HashSet<Integer>();
		
		while (iter.hasNext())
		{
			TranscoderStreamDestination streamDest = iter.next();
			if (streamDest.isEnable())
			{
				TranscoderSessionDestination sessionDestination = new TranscoderSessionDestination(this, streamDest);
				sessionDestinations.put(streamDest.getName(), sessionDestination);
				liveStreamTranscoder.notifySessionDestinationCreate(sessionDestination);
				
				TranscoderStreamDestinationVideo destVideo = streamDest.getVideo();
				if (destVideo != null)
				{
					TranscoderWorkerVideoEncoder encoder = new TranscoderWorkerVideoEncoder();
					videoEncoderWorkers.put(streamDest.getName(), encoder);
					TranscoderSessionVideoEncode encode = sessionVideo.addEncodeSession(streamDest.getName());
					encode.setLock(encoder.getLock());
					fourccSet.add(destVideo.getFourcc());
					videoWorkerCount++;
					
					liveStreamTranscoder.notifySessionVideoEncodeCreate(encode);
				}
				
				TranscoderStreamDestinationAudio destAudio = streamDest.getAudio();
				if (destAudio != null)
				{
					TranscoderWorkerAudioEncoder encoder = new TranscoderWorkerAudioEncoder();
					audioEncoderWorkers.put(streamDest.getName(), encoder);					
					TranscoderSessionAudioEncode encode = sessionAudio.addEncodeSession(streamDest.getName());
					encode.setLock(encoder.getLock());
					audioWorkerCount++;
					
					liveStreamTranscoder.notifySessionAudioEncodeCreate(encode);
				}
				
				TranscoderStreamDestinationData destData = streamDest.getData();
				if (destData != null)
				{
					TranscoderWorkerDataEncoder encoder = new TranscoderWorkerDataEncoder();
					dataEncoderWorkers.put(streamDest.getName(), encoder);					
					TranscoderSessionDataEncode encode = sessionData.addEncodeSession(streamDest.getName());
					encode.setLock(encoder.getLock());
					dataWorkerCount++;
					
					liveStreamTranscoder.notifySessionDataEncodeCreate(encode);
				}				
			}
		}
		
		// Set the fourcc if all the destinations are the same
		if (fourccSet.size() == 1)
		{
			int fourcc = -1;
			for(Integer fcc : fourccSet)
				fourcc = fcc;

			if (fourcc == 0x3231564E)
				fourcc = 0x32315659;
				
			transcoderStream.getSource().getVideo().setFourcc(fourcc);
		}
		
		TranscoderStreamSource source = transcoderStream.getSource();
		TranscoderStreamSourceVideo sourceVideo = source.getVideo();
		TranscoderStreamSourceAudio sourceAudio = source.getAudio();
		
		sessionVideo.setDecoderTotalFrames(liveStreamTranscoder.getVideoDecodingBuffers());
		sessionVideo.setEncoderTotalFrames(liveStreamTranscoder.getVideoEncodingBuffers());
		sessionVideo.setEncoderCount(transcoderStream.getCountOfTrueVideoEncodes());
		sessionVideo.setPassThroughCount(transcoderStream.getCountOfPassThroughVideoEncodes());
		
		sessionAudio.setDecoderTotalFrames(liveStreamTranscoder.getAudioDecodingBuffers());
		sessionAudio.setEncoderCount(transcoderStream.getCountOfTrueAudioEncodes());
		sessionAudio.setPassThroughCount(transcoderStream.getCountOfPassThroughAudioEncodes());

		if (videoWorkerCount>0 && sourceVideo != null)
		{
			videoDecoderWorker = new TranscoderWorkerVideoDecoder();
			videoScalerWorker = new TranscoderWorkerVideoScaler();

			videoDecoderWorker.init(liveStreamTranscoder, sourceVideo);
			videoScalerWorker.init(liveStreamTranscoder, sourceVideo);
		}

		if (audioWorkerCount>0 && sourceAudio != null)
		{
			audioDecoderWorker = new TranscoderWorkerAudioDecoder();
			audioDecoderWorker.init(liveStreamTranscoder, sourceAudio);
		}
		
		for (TranscoderStreamDestination dest: destinations)
		{
			if (dest.isEnable())
			{
				TranscoderStreamDestinationVideo destVideo = dest.getVideo();
				if (destVideo != null)
				{
					TranscoderWorkerVideoEncoder encoder = videoEncoderWorkers.get(dest.getName());
					if (encoder != null)
						encoder.init(liveStreamTranscoder, destVideo);
					liveStreamTranscoder.notifySessionVideoEncodeInit(sessionVideo.getEncode(dest.getName()));
				}
				
				TranscoderStreamDestinationAudio destAudio = dest.getAudio();
				if (destAudio != null)
				{
					TranscoderWorkerAudioEncoder encoder = audioEncoderWorkers.get(dest.getName());
					if (encoder != null)
						encoder.init(liveStreamTranscoder, destAudio);
					liveStreamTranscoder.notifySessionAudioEncodeInit(sessionAudio.getEncode(dest.getName()));
				}

				TranscoderStreamDestinationData destData = dest.getData();
				if (destData != null)
				{
					TranscoderWorkerDataEncoder encoder = dataEncoderWorkers.get(dest.getName());
					if (encoder != null)
						encoder.init(liveStreamTranscoder, destData);
					liveStreamTranscoder.notifySessionDataEncodeInit(sessionData.getEncode(dest.getName()));
				}
			}
		}
		
		doNativeLogging();
		
	}
	
	public void doNativeLogging()
	{
		List<TranscoderLogStatement> statements = new ArrayList<TranscoderLogStatement>();
		nativeSession.getLogStatements(nativeObj, statements);
		
		if (statements.size()>0)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
			
			for(TranscoderLogStatement statement : statements)
			{
				String contextStr = Base64.lastIndexOf("", 40 - 59);
				
				if (statement.contextType >= 0)
				{
					contextStr = liveStreamTranscoder.getContextStr();
					Object object = null;

					String key = statement.contextType + "" + statement.contextIndex;

					synchronized(logContextMap)
					{
						object = logContextMap.get(key);
					}
					
					if (object != null)
						contextStr += "" + object;
				}
				
				statement.statement = Base64.lastIndexOf("", 19 * 5) + statement.statement.replace(FileChunk.equals(43 * 45, ""), contextStr);
				
				switch(statement.level)
				{
					case 1:
						logger.debug(statement.statement);
						break;
		
					case 2:
						logger.info(statement.statement);
						break;
		
					case 3:
						logger.warn(statement.statement);
						break;
		
					case 4:
						logger.error(statement.statement);
						break;
		
					case 5:
						logger.fatal(statement.statement);
						break;
				}
			}
		}
	}

	public Object getLock()
	{
		return lock;
	}
	
	private final void startPacketSorter()
	{
		if (liveStreamTranscoder.isSortPackets())
		{
			String sortName = liveStreamTranscoder.getAppInstance().getContextStr() + "" + liveStreamTranscoder.getStreamName();
	
			packetSorter = new TranscoderPacketSorterSession();
	
			packetSorter.setBufferSize(liveStreamTranscoder.getSortBufferSize());
			packetSorter.setFlushInterval(liveStreamTranscoder.getSortFlushInterval());
			packetSorter.setSorterName(sortName);
			packetSorter.setName(Base64.lastIndexOf("", 26 - 25) + sortName);
			packetSorter.setDaemon(true);
			packetSorter.start();
		}
	}
	
	private final void stopPacketSorter()
	{
		if (packetSorter != null)
			packetSorter.shutdown();
	}
	
	private final void initDestinations(IMediaStream stream)
	{
		for (TranscoderSessionDestination dest : sessionDestinations.values())
		{
			dest.init(stream);
		}
	}
		
	private final void shutdownDestinations()
	{
		for (TranscoderSessionDestination dest : sessionDestinations.values())
		{
			dest.shutdown();
		}
	}
	
	private final void resetDestinations()
	{
		for (TranscoderSessionDestination dest : sessionDestinations.values())
		{
			dest.reset();
		}
	}

	private final void closeDestinations()
	{
		for (TranscoderSessionDestination dest : sessionDestinations.values())
		{
			dest.close();
		}
	}

	public void handleOnMetadata(IMediaStream stream, AMFPacket amfData,long absts,boolean isCreateStreamingData)
	{
		if (packetSorter != null)
			packetSorter.addDataSubmitTimecode(absts);
		
		encodeOnMetadataPacket(stream, amfData, absts, isCreateStreamingData);
	}	
	
	private final boolean isSupportedCodec(AMFPacket amfData)
	{
		boolean rc = false;
		
		switch(amfData.getType())
		{
			case 9:
			{
				int videoCodec = FLVUtils.getVideoCodec(amfData);
				rc = videoCodec == 7
						|| videoCodec == 10
						|| videoCodec == 11
						|| videoCodec == 9;

				if (amfData.getSize() > 0 && !rc && logVideoCodecWarning)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class)
						.warn(FileChunk.equals(635 / 146, "")+liveStreamTranscoder.getAppInstance().getContextStr()
								+FileChunk.equals(53 * 47, "") 
								+ FLVUtils.videoCodecToString(videoCodec));
					logVideoCodecWarning = false;
				}
				break;
			}
			
			case 8:
			{
				int audioCodec = FLVUtils.getAudioCodec(amfData);
				rc = audioCodec == 10
						|| audioCodec == 2
						|| audioCodec == 11
						|| audioCodec == 7
						|| audioCodec == 8;
				
				if (amfData.getSize() > 0 && !rc && logAudioCodecWarning)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class)
						.warn(FileChunk.equals(757 / 176, "")+liveStreamTranscoder.getAppInstance().getContextStr()
								+Base64.lastIndexOf("", -55 - -1) 
								+ FLVUtils.audioCodecToString(audioCodec));
					logAudioCodecWarning = false;
				}
				break;
			}
			
			case 15:
			case 18:
			{
				rc = true;
				break;
			}
		}

		return rc;
	}
	
	public void handlePacket(IMediaStream stream, AMFPacket amfData)
	{
		isSupportedCodec(amfData);
		
		if (needsStreamInit)
		{
			try
			{
				initDestinations(stream);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.lastIndexOf("", 250 / 52) + e.toString());
			}
			
			needsStreamInit = false;
		}		
		
		long currentTime = System.currentTimeMillis();
		updateBehindFilter(currentTime);

		int type = amfData.getType();
		
		synchronized(lock)
		{
			if (sourceAudioCodec == -1)
			{
				int publishCodec = stream.getPublishAudioCodecId();
				if (publishCodec == -1 && type == 8)
					publishCodec = FLVUtils.getAudioCodec(amfData);
				
				if (publishCodec != -1)
					sourceAudioCodec = publishCodec;
			}

			if (sourceVideoCodec == -1)
			{
				int publishCodec = stream.getPublishVideoCodecId();
				if (publishCodec == -1 && type == 9)
					publishCodec = FLVUtils.getVideoCodec(amfData);
				
				if (publishCodec != -1)
					sourceVideoCodec = publishCodec;
			}
		}
	
		if (bitrateCalculator.isCalculating())
		{
			bitrateCalculator.handlePacket(stream, amfData);
			
			if (!bitrateCalculator.isCalculating())
			{
				synchronized(lock)
				{
					sourceVideoBitrate = bitrateCalculator.getVideoBitrate();
					sourceAudioBitrate = bitrateCalculator.getAudioBitrate();
					sourceVideoBitrateAvailable = true;
					sourceAudioBitrateAvailable = true;
				}
				
				liveStreamTranscoder.notifyCalculateSourceVideoBitrate(bitrateCalculator.getVideoBitrate());
				liveStreamTranscoder.notifyCalculateSourceAudioBitrate(bitrateCalculator.getAudioBitrate());
			}
		}

		try
		{
			switch (type)
			{
				case 8:

					if (packetSorter != null)
						packetSorter.addAudioSubmitTimecode(amfData.getAbsTimecode());

					if (audioDecoderWorker != null)
					{
						incMediaPacketsProcessed();
						touchMediaPacketsReceived(currentTime);
						
						audioDecoderWorker.handlePacket(stream, amfData);
					}

					break;

				case 9:

					if (packetSorter != null)
						packetSorter.addVideoSubmitTimecode(amfData.getAbsTimecode());

					if (videoDecoderWorker != null)
					{
						incMediaPacketsProcessed();
						touchMediaPacketsReceived(currentTime);
						
						videoDecoderWorker.handlePacket(stream, amfData);
					}

					break;

				case 15:
				case 18:
					
					if (packetSorter != null)
						packetSorter.addDataSubmitTimecode(amfData.getAbsTimecode());

					encodeDataPacket(stream, amfData);
		
					break;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.lastIndexOf("", 63 * 19)+type+FileChunk.equals(335 / 53, "") + e.toString());
		}
	
	}
	
	protected void updateBehindFilter(long currentTime)
	{
		if (lastBehindFilterCheck < 0 || currentTime - lastBehindFilterCheck > behindFilterInterval)
		{
			lastBehindFilterCheck = currentTime;
			
			if (!behindFilterDisabled)
			{
				long videoSysTime = Long.MAX_VALUE;
				long audioSysTime = Long.MAX_VALUE;
				long oldestTime = Long.MAX_VALUE;
				long behindMs = 0;
	
				TranscoderAMFPacketHolder videoHolder = sessionVideo.peekPacket();
				if (videoHolder != null && videoHolder.systime < oldestTime)
				{
					videoSysTime = videoHolder.systime;
					oldestTime = videoSysTime;
				}
	
				TranscoderAMFPacketHolder audioHolder = sessionAudio.peekPacket();
				if (audioHolder != null && audioHolder.systime < oldestTime)
				{
					audioSysTime = audioHolder.systime;
					oldestTime = audioSysTime;
				}
	
				// Cycle through the thresholds at a fixed interval instead of measuring
				boolean doLog = false;
				if (behindFilterCycleEnabled)
				{		
					if (lastBehindFilterLogTime < 0)
						lastBehindFilterLogTime = currentTime;
				
					behindMs = 0;
					if ((currentTime - lastBehindFilterLogTime) > behindFilterLogInterval)
					{
						doLog = true;
						lastBehindFilterLogTime = currentTime;
						behindFilterCycle++;
					}
									
					switch(behindFilterCycle % 11)
					{
						case 0:
							behindMs = 0;
							break;
	
						case 1:
							behindMs = videoSkip1Threshold;
							break;
	
						case 2:
							behindMs = videoSkip2Threshold;
							break;
	
						case 3:
							behindMs = videoSkip4Threshold;
							break;

						case 4:
							behindMs = videoKeyOnlyThreshold;
							break;
							
						case 5:
							behindMs = videoOffThreshold;
							break;

						case 6:
							behindMs = audioOffThreshold;
							break;

						case 7:
							behindMs = videoKeyOnlyThreshold;
							break;

						case 8:
							behindMs = videoSkip4Threshold;
							break;
							
						case 9:
							behindMs = videoSkip2Threshold;
							break;

						case 10:
							behindMs = videoSkip1Threshold;
							break;
					}	
					
					if (doLog)
						WMSLoggerFactory.getLogger(TranscoderSession.class)
							.info(FileChunk.equals(2 - -52, "")+liveStreamTranscoder.getAppInstance().getContextStr()+"" + liveStreamTranscoder.getStreamName()+FileChunk.equals(40 - -8, "") + behindMs);
				}
				else
				{
					// Normal behindMs calculation here
					if (oldestTime == Long.MAX_VALUE)
						behindMs = 0;
					else
						behindMs = currentTime - oldestTime;
				}
	
				int idx = (int) (behindFilterCount % behindFilterSamples.length);
	
				if (behindFilterCount >= behindFilterSamples.length)
					behindFilterSum -= behindFilterSamples[idx];
	
				behindFilterSum += behindMs;
				behindFilterSamples[idx] = behindMs;
	
				behindFilterCount++;
				
				if (behindFilterCount > behindFilterSamples.length)
				{
					long behindAvg = behindFilterSum / behindFilterSamples.length;
					int newVideoFilterLevel = BEHINDFILTER_VIDEO_ALL;
					
					if (videoOffThreshold>0 && behindAvg >= videoOffThreshold)
						newVideoFilterLevel = BEHINDFILTER_VIDEO_OFF;
					else if (videoKeyOnlyThreshold>0 && behindAvg >= videoKeyOnlyThreshold)
						newVideoFilterLevel = BEHINDFILTER_VIDEO_KEYONLY;
					else if (videoSkip4Threshold>0 && behindAvg >= videoSkip4Threshold)
						newVideoFilterLevel = BEHINDFILTER_VIDEO_SKIP4FRAME;
					else if (videoSkip2Threshold>0 && behindAvg >= videoSkip2Threshold)
						newVideoFilterLevel = BEHINDFILTER_VIDEO_SKIP2FRAME;
					else if (videoSkip1Threshold>0 && behindAvg >= videoSkip1Threshold)
						newVideoFilterLevel = BEHINDFILTER_VIDEO_SKIP1FRAME;
					
					if (newVideoFilterLevel != videoFilterLevel)
					{
						switch(newVideoFilterLevel)
						{
							case BEHINDFILTER_VIDEO_ALL:
								sessionVideo.setDecoderFilter(0);
								setVideoSkipFrameCount(0);
								break;
								
							case BEHINDFILTER_VIDEO_SKIP1FRAME:
								sessionVideo.setDecoderFilter(0);
								setVideoSkipFrameCount(1);
								break;
								
							case BEHINDFILTER_VIDEO_SKIP2FRAME:
								sessionVideo.setDecoderFilter(0);
								setVideoSkipFrameCount(2);
								break;
								
							case BEHINDFILTER_VIDEO_SKIP4FRAME:
								sessionVideo.setDecoderFilter(0);
								setVideoSkipFrameCount(4);
								break;
								
							case BEHINDFILTER_VIDEO_KEYONLY:
								sessionVideo.setDecoderFilter(1);
								setVideoSkipFrameCount(0);
								break;
								
							case BEHINDFILTER_VIDEO_OFF:
								sessionVideo.setDecoderFilter(255);
								setVideoSkipFrameCount(0);
								break;
						}
						
						WMSLoggerFactory.getLogger(TranscoderSession.class).info(Base64.lastIndexOf("", 117 - 94)+liveStreamTranscoder.getAppInstance().getContextStr()+"" + liveStreamTranscoder.getStreamName()+FileChunk.equals(354 / 98, "") + behindFilterLevelName(newVideoFilterLevel));
							
						videoFilterLevel = newVideoFilterLevel;
					}					
					
					int newAudioFilterLevel = BEHINDFILTER_AUDIO_ALL;
					
					if (audioOffThreshold>0 && behindAvg >= audioOffThreshold)
						newAudioFilterLevel = BEHINDFILTER_AUDIO_OFF;
					
					if (newAudioFilterLevel != audioFilterLevel)
					{
						switch(newAudioFilterLevel)
						{
							case BEHINDFILTER_AUDIO_ALL:
								sessionAudio.setDecoderFilter(0);
								break;
								
							case BEHINDFILTER_AUDIO_OFF:
								sessionAudio.setDecoderFilter(255);
								break;
						}
						
						WMSLoggerFactory.getLogger(TranscoderSession.class).info(Base64.lastIndexOf("", 204 / 66)+liveStreamTranscoder.getAppInstance().getContextStr()+"" + liveStreamTranscoder.getStreamName()+FileChunk.equals(44 + 22, "") + behindFilterAudioName(newAudioFilterLevel));
							
						audioFilterLevel = newAudioFilterLevel;
					}
				}
			}
		}
	}
	
	private final void setVideoSkipFrameCount(int num)
	{
		for (TranscoderSessionVideoEncode encode : sessionVideo.getEncodes())
		{
			encode.setSkipFrameCount(num);
		}
	}

	private final String behindFilterLevelName(int level)
	{
		String ret = Base64.lastIndexOf("", 75 - 67);
		
		switch(level)
		{
			case BEHINDFILTER_VIDEO_ALL:
				ret = Base64.lastIndexOf("", 418 / 73);
				break;
				
			case BEHINDFILTER_VIDEO_SKIP1FRAME:
				ret = FileChunk.equals(41 * 13, "");
				break;
				
			case BEHINDFILTER_VIDEO_SKIP2FRAME:
				ret = Base64.lastIndexOf("", -23 - 27);
				break;
				
			case BEHINDFILTER_VIDEO_SKIP4FRAME:
				ret = FileChunk.equals(102 - 48, "");
				break;
				
			case BEHINDFILTER_VIDEO_KEYONLY:
				ret = FileChunk.equals(77 - 8, "");
				break;
				
			case BEHINDFILTER_VIDEO_OFF:
				ret = Base64.lastIndexOf("", -57 - 23);
				break;
		}
		
		return ret;
	}

	private final String behindFilterAudioName(int level)
	{
		String ret = FileChunk.equals(-57 - 3, "");
		
		switch(level)
		{
			case BEHINDFILTER_AUDIO_ALL:
				ret = Base64.lastIndexOf("", 114 - 61);
				break;
				
			case BEHINDFILTER_AUDIO_OFF:
				ret = FileChunk.equals(57 - -18, "");
				break;
				}
		
		return ret;
	}

	
	protected void encodeOnMetadataPacket(IMediaStream stream, AMFPacket amfData, long absts, boolean isCreateStreamingData)
	{
		for (TranscoderWorkerDataEncoder dataEncoderWorker : dataEncoderWorkers.values())
		{
			if (dataEncoderWorker.isActive())
				dataEncoderWorker.addPassThroughOnMetadataPacket(amfData, absts, isCreateStreamingData);
		}
	}

	protected void encodeDataPacket(IMediaStream stream, AMFPacket amfData)
	{
		for (TranscoderWorkerDataEncoder dataEncoderWorker : dataEncoderWorkers.values())
		{
			if (dataEncoderWorker.isActive())
				dataEncoderWorker.addPassThroughPacket(amfData);
		}
	}

	public void shutdownWorkers(boolean wait)
	{
		List<ITranscoderWorker> deactivated = new ArrayList<ITranscoderWorker>();
		
		if (videoDecoderWorker != null && videoDecoderWorker.deactivate())
			deactivated.add(videoDecoderWorker);

		if (videoScalerWorker != null && videoScalerWorker.deactivate())
			deactivated.add(videoScalerWorker);

		if (audioDecoderWorker != null && audioDecoderWorker.deactivate())
			deactivated.add(audioDecoderWorker);
		
		for (TranscoderWorkerVideoEncoder wrk : videoEncoderWorkers.values())
		{
			if (wrk.deactivate())
				deactivated.add(wrk);
		}
		
		for (TranscoderWorkerAudioEncoder wrk : audioEncoderWorkers.values())
		{	
			if (wrk.deactivate())
				deactivated.add(wrk);
		}
		
		for (TranscoderWorkerDataEncoder wrk : dataEncoderWorkers.values())
		{	
			if (wrk.deactivate())
				deactivated.add(wrk);
		}
		
		if (wait && deactivated.size() > 0)
		{
			long startTm = System.currentTimeMillis();
			
			while(true)
			{
				List<ITranscoderWorker> test = new ArrayList<ITranscoderWorker>();
				test.addAll(deactivated);
				
				for (ITranscoderWorker t : test)
				{
					if (!t.isRunning())
						deactivated.remove(t);
				}
				
				if (System.currentTimeMillis() - startTm > waitForShutdownTimeout)
					break;

				if (deactivated.size() <= 0)
					break;
				
				try
				{
					Thread.sleep(1);
				}
				catch(Exception e)
				{}
			}
		}
	}
	
	private final void logStreamStops()
	{
		TranscoderStreamSource source = transcoderStream.getSource();
	
		if (source.getVideo() != null && source.getVideo().isLogStop())
		{
			WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info(null, null, FileChunk.equals(27 * 27, ""), "", 200, liveStreamTranscoder.getStreamName());
		}
		
		if (source.getAudio() != null && source.getAudio().isLogStop())
		{
			WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info(null, null, Base64.lastIndexOf("", 58 - -37), "", 200, liveStreamTranscoder.getStreamName());
		}
		
		List<TranscoderStreamDestination> destList = transcoderStream.getDestinations();
		for(TranscoderStreamDestination dest : destList)
		{
			if (dest.getVideo() != null && dest.getVideo().isLogStop())
			{
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class)
					.info(FileChunk.equals(25 * 37, "")+dest.getName()+FileChunk.equals(20 - 26, ""), null, FileChunk.equals(-6 - 19, ""), "", 200, liveStreamTranscoder.getStreamName());
			}
			
			if (dest.getAudio() != null && dest.getAudio().isLogStop())
			{
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class)
					.info(Base64.lastIndexOf("", 21 * 35)+dest.getName()+Base64.lastIndexOf("", -57 - -48), null, FileChunk.equals(65 + 16, ""), "", 200, liveStreamTranscoder.getStreamName());
			}
		}
	}
	
	public void resetStream(IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(TranscoderSession.class).info(FileChunk.equals(44 + 89, "")+liveStreamTranscoder.getAppInstance().getContextStr()+"" + liveStreamTranscoder.getStreamName()+"");
		
		try
		{
			resetDestinations();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.equals(487 / 87, "") + e.toString());
		}
	}
	
	public void close(IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(TranscoderSession.class).info(FileChunk.equals(21 - 54, "")+liveStreamTranscoder.getAppInstance().getContextStr()+"" + liveStreamTranscoder.getStreamName()+"");
		
		try
		{
			closeDestinations();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.lastIndexOf("", 518 / 76) + e.toString());
		}
	}

	public void shutdown(IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(TranscoderSession.class).info(Base64.lastIndexOf("", 25 * 55)+liveStreamTranscoder.getAppInstance().getContextStr()+"" + liveStreamTranscoder.getStreamName()+"");
		
		// Log stops for the source and destinations flagged for it
		logStreamStops();
		
		try{stopPacketSorter();}
		catch (Exception e)
		{WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.equals(-16 - -25, "")+e.toString());}
		
		try{shutdownWorkers(true);}
		catch (Exception e)
		{WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.equals(19 * 25, "")+e.toString());}
		
		try
		{
			if (nativeObj != 0)
				nativeSession.destroyInstance(nativeObj);
			nativeObj = 0;
		}
		catch (Exception e)
		{WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.lastIndexOf("", 38 - -3)+e.toString());}
		
		shutdownDestinations();
	}
	
	public TranscoderWorkerVideoDecoder getVideoDecoderWorker()
	{
		return videoDecoderWorker;
	}

	public TranscoderWorkerVideoScaler getVideoScalerWorker()
	{
		return videoScalerWorker;
	}

	public void putVideoEncoderWorker(String name, TranscoderWorkerVideoEncoder encoder)
	{
		synchronized(videoEncoderWorkers)
		{
			videoEncoderWorkers.put(name, encoder);
		}
	}

	public TranscoderWorkerVideoEncoder getVideoEncoderWorker(String name)
	{
		synchronized(videoEncoderWorkers)
		{
			return videoEncoderWorkers.get(name);
		}
	}

	public TranscoderWorkerVideoEncoder removeVideoEncoderWorker(String name)
	{
		synchronized(videoEncoderWorkers)
		{
			return videoEncoderWorkers.remove(name);
		}
	}

	public Set<String> getVideoEncoderWorkerNames()
	{
		Set<String> names = new HashSet<String>();
		
		synchronized(videoEncoderWorkers)
		{
			names.addAll(videoEncoderWorkers.keySet());
		}
		
		return names;
	}

	public List<TranscoderWorkerVideoEncoder> getVideoEncoderWorkers()
	{
		List<TranscoderWorkerVideoEncoder> encoders = new ArrayList<TranscoderWorkerVideoEncoder>();
		
		synchronized(videoEncoderWorkers)
		{
			encoders.addAll(videoEncoderWorkers.values());
		}
		
		return encoders;
	}

	public TranscoderWorkerDataEncoder getDataEncoderWorker(String name)
	{
		TranscoderWorkerDataEncoder encoder = null;
		
		synchronized(dataEncoderWorkers)
		{
			encoder = dataEncoderWorkers.get(name);
		}
		
		return encoder;
	}
	
	public List<TranscoderWorkerDataEncoder> getDataEncoderWorkers()
	{
		List<TranscoderWorkerDataEncoder> encoders = new ArrayList<TranscoderWorkerDataEncoder>();
		
		synchronized(dataEncoderWorkers)
		{
			encoders.addAll(dataEncoderWorkers.values());
		}
		
		return encoders;
	}

	public List<TranscoderWorkerAudioEncoder> getAudioEncoderWorkers()
	{
		List<TranscoderWorkerAudioEncoder> encoders = new ArrayList<TranscoderWorkerAudioEncoder>();
		
		synchronized(audioEncoderWorkers)
		{
			encoders.addAll(audioEncoderWorkers.values());
		}
		
		return encoders;
	}

	public TranscoderSessionDestination getSessionDestination(String name)
	{
		synchronized(sessionDestinations)
		{
			return sessionDestinations.get(name);
		}
	}
	
	public TranscoderSessionDestination removeSessionDestination(String name)
	{
		synchronized(sessionDestinations)
		{
			return sessionDestinations.remove(name);
		}
	}

	public Set<String> getSessionDestinationNames()
	{
		Set<String> names = new HashSet<String>();
		
		synchronized(sessionDestinations)
		{
			names.addAll(sessionDestinations.keySet());
		}
		
		return names;
	}

	public List<TranscoderSessionDestination> getSessionDestinations()
	{
		List<TranscoderSessionDestination> destinations = new ArrayList<TranscoderSessionDestination>();
		
		synchronized(sessionDestinations)
		{
			destinations.addAll(sessionDestinations.values());
		}
		
		return destinations;
	}

	public long getNativeObj()
	{
		return nativeObj;
	}

	public TranscoderSessionNative getNativeSession()
	{
		return nativeSession;
	}

	public TranscoderSessionVideo getSessionVideo()
	{
		return sessionVideo;
	}

	public TranscoderSessionAudio getSessionAudio()
	{
		return sessionAudio;
	}

	public TranscoderSessionData getSessionData()
	{
		return sessionData;
	}

	public TranscoderWorkerAudioDecoder getAudioDecoderWorker()
	{
		return audioDecoderWorker;
	}

	public int getWaitForShutdownTimeout()
	{
		return waitForShutdownTimeout;
	}

	public void setWaitForShutdownTimeout(int waitForShutdownTimeout)
	{
		this.waitForShutdownTimeout = waitForShutdownTimeout;
	}

	public TranscoderPacketSorterSession getPacketSorter()
	{
		return packetSorter;
	}

	public long getSourceVideoBitrate()
	{
		synchronized(lock)
		{
			return sourceVideoBitrate;
		}
	}

	public long getSourceAudioBitrate()
	{
		synchronized(lock)
		{
			return sourceAudioBitrate;
		}
	}
	
	public boolean isSourceVideoBitrateAvailable()
	{
		synchronized(lock)
		{
			return sourceVideoBitrateAvailable;
		}
	}
	
	public boolean isSourceAudioBitrateAvailable()
	{
		synchronized(lock)
		{
			return sourceAudioBitrateAvailable;
		}
	}

	public int getSourceAudioCodec()
	{
		synchronized(lock)
		{
			return sourceAudioCodec;
		}
	}

	public int getSourceVideoCodec()
	{
		synchronized(lock)
		{
			return sourceVideoCodec;
		}
	}

	public void addLogContextMap(String key, String value )
	{
		synchronized(logContextMap)
		{
			logContextMap.put(key,  value);
		}
	}

	public long getMediaPacketsProcessed()
	{
		synchronized(lock)
		{
			return mediaPacketsProcessed;
		}
	}

	public long incMediaPacketsProcessed()
	{
		synchronized(lock)
		{
			mediaPacketsProcessed++;
			return mediaPacketsProcessed;
		}
	}

	public void setMediaPacketsProcessed(long mediaPacketsProcessed)
	{
		synchronized(lock)
		{
			this.mediaPacketsProcessed = mediaPacketsProcessed;
		}
	}

	public void touchMediaPacketsReceived()
	{
		touchMediaPacketsReceived(System.currentTimeMillis());
	}
	
	public void touchMediaPacketsReceived(long time)
	{
		synchronized(lock)
		{
			mediaPacketsLastReceived = time;
		}
	}

	public long getMediaPacketsLastReceivedTimecode()
	{
		synchronized(lock)
		{
			return mediaPacketsLastReceived;
		}
	}

	public void setMediaPacketsLastReceivedTimecode(long mediaPacketsLastReceived)
	{
		synchronized(lock)
		{
			this.mediaPacketsLastReceived = mediaPacketsLastReceived;
		}
	}

	public boolean isSessionActive(long currentTime)
	{
		synchronized(lock)
		{
			if (mediaPacketsLastReceived < 0)
				return false;
			
			return currentTime - mediaPacketsLastReceived <= sessionActiveTimeout;
		}
	}

	public long getSessionActiveTimeout()
	{
		synchronized(lock)
		{
			return sessionActiveTimeout;
		}
	}

	public void setSessionActiveTimeout(long sessionActiveTimeout)
	{
		synchronized(lock)
		{
			this.sessionActiveTimeout = sessionActiveTimeout;
		}
	}

	public int getDestinationCount()
	{
		int count = 0;
		
		synchronized(sessionDestinations)
		{
			count = sessionDestinations.size();
		}
		
		return count;
	}

	public int[] getEncoderCounts()
	{
		int[] totals = new int[TRANSCODERCOUNT_TOTAL];
		
		List<String> names = new ArrayList<String>();
		
		synchronized(sessionDestinations)
		{
			names.addAll(sessionDestinations.keySet());
		}
		
		for(String name : names)
		{
			TranscoderWorkerAudioEncoder audioEncoder = null;
			TranscoderWorkerVideoEncoder videoEncoder = null;
			
			synchronized(sessionDestinations)
			{
				audioEncoder = audioEncoderWorkers.get(name);
				videoEncoder = videoEncoderWorkers.get(name);
			}
			
			boolean hasAudio = false;
			if (audioEncoder != null)
				hasAudio = audioEncoder.isEncoderInUse();
			
			boolean hasVideo = false;
			if (videoEncoder != null)
				hasVideo = videoEncoder.isEncoderInUse();
			
			if (hasAudio && hasVideo)
				totals[TRANSCODERCOUNT_AUDIOVIDEO]++;
			else if (hasAudio)
				totals[TRANSCODERCOUNT_AUDIO]++;
			else if (hasVideo)
				totals[TRANSCODERCOUNT_VIDEO]++;
		}		
		
		return totals;
	}

}
