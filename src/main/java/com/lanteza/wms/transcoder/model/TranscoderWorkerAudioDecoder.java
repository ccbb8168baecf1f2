/*
 * Decodes a live stream's audio through a native session and feeds the decoded frames to the
 * session's audio encoder workers. handlePacket queues packets under the session audio lock, which
 * is shared with the encoders. run drains the queue one packet per decoder frame slot, holding the
 * lock only while choosing work, and calls decodeAudioPacket outside it. The first packet that
 * yields codec info lazily creates the native decoder and sets up the encoders. The first decoded
 * frame then reveals sample rate and channels, which initialize encoders and decoder buffers
 * before ordinary decoding. init must run before any other call, since it supplies the lock and
 * the session.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.util.Iterator;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class TranscoderWorkerAudioDecoder extends TranscoderWorkerBase
{
	private TranscoderStreamSourceAudio sourceAudio = null;
	private TranscoderWorkerAudioEncoder audioEncoder = null;
	private TranscoderSessionAudio sessionAudio = null;
	
	/**
	 * One-time setup flags. They are cleared once the native decoder has been handled and once
	 * every encoder's setupEncoder has run, both triggered by the first packet that yields codec
	 * info.
	 */
	private boolean decoderCreatePending = true;
	private boolean encoderSetupPending = true;
	/**
	 * Implementation passed to the native decoder for codec 2 only. It is replaced by the MPEG
	 * layer read from the first such packet's header.
	 */
	private int decoderImplementation = 3;
	
	/**
	 * Adopts the session audio's lock as this worker's lock, so queueing, encoder frame completion
	 * and decoding all synchronize on one monitor.
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamSourceAudio sourceAudio)
	{
		super.init(liveStreamTranscoder);
		this.sessionAudio = transcodingSession.getSessionAudio();
		this.lock = sessionAudio.getLock();
		this.sourceAudio = sourceAudio;
	}
	
	/**
	 * Runs after the first decoded frame reveals channels and sample rate. Buffer creation, sized
	 * by the session's decoder frame count, must succeed before allocation is tried, and failures
	 * are only logged.
	 */
	private final void createAudioDecoderBuffers(int inputCodec, int channels, int frequency)
	{
		try
		{
			long result = 0;
			
			long totalFrames = sessionAudio.getDecoderTotalFrames();
			result = this.nativeSession.audioDecoderBuffersCreate(this.nativeObj, totalFrames);
			doNativeLogging();
			if (result != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn((FileChunk.equals(39*45,""))+result);
				return;
			}
			
			// Samples per buffered frame: 2048 for codec 2 and 1024 for every other codec,
			// including 10.
			long sampleFrames = 1024;
			switch(inputCodec)
			{
				case 2:
					sampleFrames = 2048;
					break;
				case 10:
					sampleFrames = 1024;
					break;				
			}
			
			result = this.nativeSession.audioDecoderBuffersAllocate(this.nativeObj, sampleFrames, channels, frequency);
			doNativeLogging();
			if (result != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn((FileChunk.equals(102-52,""))+result);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderWorkerAudioDecoder.class).error((Base64.lastIndexOf("",66-42))+e.toString());
		}
	}
	
	/**
	 * Creates and then initializes the native decoder, stopping at the first nonzero result. Only
	 * on full success does it log the source codec info and call setLogStop(true) on the source.
	 */
	private final void createAudioDecoder(int inputCodec)
	{
		try
		{
			long result = 0;
            
			int implementation = liveStreamTranscoder.getDecoderAudioImplementation(inputCodec);
			// Codec 2 ignores the configured implementation and uses the layer captured from its
			// header.
			if (inputCodec == 2)
				implementation = decoderImplementation;

            // create audio decoder
			result = this.nativeSession.audioDecoderCreate(this.nativeObj, inputCodec, implementation);
			doNativeLogging();
			if (result != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn((FileChunk.equals(3-13,""))+result);
				return;
			}
            
            result = this.nativeSession.audioDecoderInitialize(this.nativeObj);
			doNativeLogging();
			if (result != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn((FileChunk.equals(27*23,""))+result);
				return;
			}

			MediaCodecInfoAudio sourceCodecInfo = sessionAudio.getCodecInfo();
			
			StringBuffer out = new StringBuffer();

			if (sourceCodecInfo != null)
			{
				out.append((FileChunk.equals(39*19,""))+FLVUtils.audioCodecToString(sourceCodecInfo.getCodecId())+(Base64.lastIndexOf("",16- -53)));
				// The object type is shown by name for codecs 10 and 2 and as a number otherwise.
				out.append((Base64.lastIndexOf("",-24- -33))+(((sourceCodecInfo.getCodecId() ==10 ||sourceCodecInfo.getCodecId() ==2))?(AACUtils.profileObjectTypeToString(sourceCodecInfo.getAudioObjectType())):sourceCodecInfo.getAudioObjectType()+"")+(Base64.lastIndexOf("",-40- -57)));
				out.append((FileChunk.equals(90+110,""))+sourceCodecInfo.getAudioSampleFrequency()+(Base64.lastIndexOf("",195/35)));
				out.append((Base64.lastIndexOf("",3*19))+sourceCodecInfo.getAudioChannels());
			}
			WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info(""+out.toString()+"", null, FileChunk.equals(657/152,""), "", 200, liveStreamTranscoder.getStreamName());
			sourceAudio.setLogStop(true);
        }
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderWorkerAudioDecoder.class).error((Base64.lastIndexOf("",369/114))+e.toString());
		}
        
	}
	
	@Override
	protected boolean isWorkWaiting()
	{
		// An inactive worker reports no work, whatever is queued.
		synchronized(lock)
		{
			if (active)
				return sessionAudio.isDecoderWorkWaiting();
			else
				return false;
		}
	}
	
	/**
	 * Packets are wrapped and queued in arrival order. runIfNeeded is called while the lock is
	 * held, so the queue change and the run check happen together.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket packet) {
    	synchronized(lock)
    	{
    		sessionAudio.addPacket(new TranscoderAMFPacketHolder(packet));
    		runIfNeeded();
    	}
	}

	/**
	 * Updating the session's encoder progress can change whether decoder work is waiting, hence
	 * the runIfNeeded call.
	 */
	public void markEncoderFrameDone(long frameIndex) {
    	synchronized(lock)
    	{
    		sessionAudio.markEncoderFrameDone(frameIndex);
    		runIfNeeded();
    	}
	}
	
	public void incDecoderCurrentFrame() {
    	synchronized(lock)
    	{
    		sessionAudio.incDecoderCurrentFrame();
    		runIfNeeded();
    	}
	}

	/**
	 * Loops until the worker is inactive, more than maxCycleCount packets have been counted, no
	 * decoder frame index is available (negative) or the queue is empty. An exception from one
	 * packet is logged and the loop continues.
	 */
	public void run()
	{
    	int loopCount=0;
    	long clearBufferSentFrames = -1;

		while (true)
		{
			try
			{
				long nextFrame=-1;
				AMFPacket packet = null;
				boolean doDecode = true;
				
				synchronized(lock)
				{
		    		// loopCount counts only packets chosen for decoding, so skipped packets do not
		    		// use up the cycle budget.
		    		boolean doStop = !active || loopCount > maxCycleCount;
		    		if (!doStop)
		    		{
		    			// get next decoder frame
		    			nextFrame = sessionAudio.getDecoderNextFrame();
		    			if (nextFrame < 0)
		    				doStop = true;
		    		}
					
		    		if (!doStop)
		    		{
				    	TranscoderAMFPacketHolder packetHolder =  sessionAudio.popPacket();
				    	if (packetHolder != null)
				    	{
				    		packet = packetHolder.packet;
				    		if (packet != null)
				    		{
					    		// Codec config packets are always decoded. Other packets are
					    		// dropped when the decoder filter is 255, although they are still
					    		// popped from the queue.
					    		if (!FLVUtils.isAudioCodecConfig(packet))
					    		{
				    				if (sessionAudio.getDecoderFilter() == 255)
				    					doDecode = false;
					    		}
				    		}
				    		
				    		if (doDecode)
				    			loopCount++;
				    	}
				    	else
				    		doStop = true;
		    		}
					
			    	if (doStop)
			    	{
						// isRunning is cleared before runIfNeeded and before the lock is released,
						// so that check sees this worker as stopped.
						this.isRunning = false;
						runIfNeeded();
						return;
			    	}
				}

				// Native decoding runs outside the lock, so queueing and encoder callbacks are not
				// blocked by it. A holder with a null packet reaches decodeAudioPacket and returns
				// there.
				if (doDecode) {
					decodeAudioPacket(packet, nextFrame);
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderWorkerAudioDecoder.class).error((FileChunk.equals(43- -36,""))+e.toString());
			}
		}
	}

	/**
	 * decoderNextFrame is the frame index chosen in run. Native output lands in slot
	 * decoderNextFrame % totalFrames; for example, frame 13 with 8 total frames uses slot 5.
	 */
	private final void decodeAudioPacket(AMFPacket packet, long decoderNextFrame)
	{
		try
		{
			long result = 0;
			boolean doSendDecodedPacket = true;
            
            long firstFrameDecoded = 0;
			
			long totalFrames = sessionAudio.getDecoderTotalFrames();
			
			List<TranscoderWorkerAudioEncoder> audioEncoders = transcodingSession.getAudioEncoderWorkers();

			// Only type 8 packets are processed; anything else is ignored without counting a
			// frame.
			if (packet == null || packet.getType() != 8)
                return;

			// Pass-through encoders receive every audio packet, config included, before any
			// decoding. If no encoder needs decoded audio, the frame is counted as sent and all
			// encoder frames are marked done, so the native path below is skipped.
			if (sessionAudio.getPassThroughCount() > 0)
			{
				// hand the packet to pass-through encoders and count the others
				Iterator<TranscoderWorkerAudioEncoder> i = audioEncoders.iterator();
				int encoderCount = 0;
				while(i.hasNext())
				{
					TranscoderWorkerAudioEncoder audioEncoder = i.next();
					if (audioEncoder.isPassThrough())
						audioEncoder.addPassThroughPacket(packet);
					else
						encoderCount++;
				}
				if (encoderCount == 0)
				{
					synchronized(lock)
					{
						sessionAudio.incDecoderSentFrames();
						sessionAudio.markEncoderAllFramesDone();
						doSendDecodedPacket = false;
					}
				}
			}

	        boolean isAudioConfigData = FLVUtils.isAudioCodecConfig(packet);
            
            byte[] packetData = packet.getData();
            int packetSize = packet.getSize();
            // Packets of two bytes or fewer carry no usable payload and are dropped.
            if (packetSize <= 2)
            	return;
            
            long timecode = packet.getAbsTimecode();
            
        	int audioCodecId = FLVUtils.getAudioCodec(packetData[0]);
            
        	// The native payload starts after one leading header byte, or two for codec 10, whose
        	// config and frames carry an extra byte.
        	int codecHeaderSize = 1;
        	if (audioCodecId == 10)
        		codecHeaderSize = 2;

        	boolean codecInfoSet = false;
        	
        	MediaCodecInfoAudio audioCodecInfo = null;
            
           // Config packets always set codecInfoSet, even for other codecs or when AAC parsing
           // fails, so they can still trigger decoder creation.
           if (isAudioConfigData)
            {
                if (audioCodecId == 10)
                {
					AACFrame aac = com.lanteza.wms.media.aac.AACUtils.decodeAACCodecConfig(packetData, codecHeaderSize);
					if (aac != null)
					{
						// The raw config stored on the codec info excludes the header bytes.
						byte[] rawCodecConfig = new byte[(packet.getSize()-codecHeaderSize)];
						System.arraycopy(packetData, codecHeaderSize, rawCodecConfig, 0, rawCodecConfig.length);
	
						audioCodecInfo = new MediaCodecInfoAudio();
						audioCodecInfo.setCodecId(10);
						audioCodecInfo.setAudioObjectType(aac.getProfileObjectType());
						audioCodecInfo.setAudioSamplesPerFrame(aac.getSampleCount());
			            audioCodecInfo.setAudioChannels(aac.getChannels());
			            audioCodecInfo.setAudioSampleFrequency(aac.getSampleRate());
			            audioCodecInfo.setCodecConfig(rawCodecConfig);
                    
	                    sessionAudio.setCodecInfo(audioCodecInfo);
	                    liveStreamTranscoder.notifySessionAudioDecodeCodecInfo(audioCodecInfo);
					}
                }
                codecInfoSet = true;
            }
            else
            {
                // Non-config packets are inspected only until setup is done. Codecs not listed
                // here never set codecInfoSet, so setup stays pending for them.
                if ((decoderCreatePending || encoderSetupPending))
                {
                    audioCodecInfo = null;
                    
                	switch(audioCodecId)
                	{
						case 2:
	                    {
	                    	// Needs one header byte plus a four-byte MP3 header. A short packet or
	                    	// a failed sync leaves codec info unset, and the next packet is tried.
	                    	if (packet.getSize() < 5)
	                    		break;
	                    	byte[] mp3head = new byte[4];
	                    	int readFrameInfo = 0;
	                    	MP3HeaderData mp3HeaderData = new MP3HeaderData();
	                    	
                    		System.arraycopy(packet.getData(), 1, mp3head, 0, 4);
                    		readFrameInfo = MP3BufferedDecoder.syncHeader((byte)0, mp3head, mp3HeaderData);
                    		if (readFrameInfo == 0)
                    			break;
                    		MP3BufferedDecoder.decodeHeader(readFrameInfo, 0, mp3HeaderData);
                    		int channels = 2;
                    		// Mode 3 is treated as mono; every other mode is treated as two
                    		// channels.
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
                    		
                    		audioCodecInfo = new MediaCodecInfoAudio();
                    		audioCodecInfo.setCodecId(2);
                    		audioCodecInfo.setAudioObjectType(MP3Utils.layerToObjectType(mp3HeaderData.h_layer));
                    		audioCodecInfo.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(mp3HeaderData));
                    		audioCodecInfo.setAudioChannels(channels);
                    		audioCodecInfo.setAudioSampleFrequency(MP3BufferedDecoder.frequency(mp3HeaderData));
                    		
                    		decoderImplementation = mp3HeaderData.h_layer;
                    		
                    		sessionAudio.setCodecInfo(audioCodecInfo);
                    		liveStreamTranscoder.notifySessionAudioDecodeCodecInfo(audioCodecInfo);
                    		codecInfoSet = true;
	                    }
	                    break;

                    	// Codecs 7 and 8 get fixed info: mono, 16000, 1024 samples per frame. The
                    	// frequency actually passed to the decoder is chosen later, from the RTP
                    	// track if one exists.
                    	case 7:
                    	case 8:
                        {
                            audioCodecInfo = new MediaCodecInfoAudio();
                            audioCodecInfo.setCodecId(audioCodecId);
                            audioCodecInfo.setAudioObjectType(0);
                            audioCodecInfo.setAudioSamplesPerFrame(1024);
                            audioCodecInfo.setAudioChannels(1);
                            audioCodecInfo.setAudioSampleFrequency(16000);

                            sessionAudio.setCodecInfo(audioCodecInfo);
                            liveStreamTranscoder.notifySessionAudioDecodeCodecInfo(audioCodecInfo);
                            codecInfoSet = true;
                        }
                        break;
	
	                    case 11:
	                    {
	                        audioCodecInfo = new MediaCodecInfoAudio();
	                        audioCodecInfo.setCodecId(11);
	                        audioCodecInfo.setAudioObjectType(1);
	                        audioCodecInfo.setAudioSamplesPerFrame(320);
	                        audioCodecInfo.setAudioChannels(1);
	                        audioCodecInfo.setAudioSampleFrequency(16000);
	
	                        sessionAudio.setCodecInfo(audioCodecInfo);
	                        liveStreamTranscoder.notifySessionAudioDecodeCodecInfo(audioCodecInfo);
	                        codecInfoSet = true;
	                    }
	                    break;
	                }
                }
            }
            
			if (doSendDecodedPacket)
			{
				if (codecInfoSet)
				{
					// With no encoders the native decoder is never created, yet the pending flag
					// is still cleared. A failed codec config decode returns before the flag is
					// cleared, so the next config packet retries creation.
					if (decoderCreatePending)
					{
						if (sessionAudio.getEncoderCount() > 0)
						{			
							createAudioDecoder(audioCodecId);
							if (isAudioConfigData)
							{
								result = this.nativeSession.audioDecoderDecodeCodecConfig(this.nativeObj, packetData, codecHeaderSize, packetSize-codecHeaderSize);
								doNativeLogging();
								if (result != 0)
								{
									WMSLoggerFactory.getLogger(TranscoderSession.class).warn((Base64.lastIndexOf("",35- -26))+result);
									return;
								}
							}
						}
						decoderCreatePending = false;
					}
                	
					// Every encoder is set up once, as soon as codec info is known.
					if (encoderSetupPending)
					{
						Iterator<TranscoderWorkerAudioEncoder> i = audioEncoders.iterator();
						while(i.hasNext())
						{
							TranscoderWorkerAudioEncoder audioEncoder = i.next();
							audioEncoder.setupEncoder();
						}
						encoderSetupPending = false;
					}				
				}
				
				// Config packets, and packets arriving before setup, never reach frame decoding.
				if (!isAudioConfigData && !decoderCreatePending && !encoderSetupPending)
				{
					if (sessionAudio.getEncoderCount() > 0)
					{
						firstFrameDecoded = this.nativeSession.audioDecoderIsFirstFrameDecoded(this.nativeObj);
						doNativeLogging();

						// Until the decoder reports a first frame, each packet is offered as a
						// first frame. If that succeeds, the same packet is then decoded normally
						// below.
						if (firstFrameDecoded == 0)
							{
			            	long firstFrameError = 0;
			            	
			            	if (audioCodecId == 7 || audioCodecId == 8)
			            	{
				            	int frequency = 8000;
				            	int channels = 1;
				            	String streamName = liveStreamTranscoder.getStreamName();
				            	if (streamName != null)
				            	{
					            	IMediaStream mediaStream = liveStreamTranscoder.getAppInstance().getStreams().getStream(streamName);
					            	if (mediaStream != null)
					            	{
						            	RTPStream rtpStream = mediaStream.getRTPStream();
						            	if (rtpStream != null)
						            	{
											RTPTrack audioTrack = rtpStream.getAudioTrack();
											if (audioTrack != null)
											{
												frequency = audioTrack.getTimescale();
											}
						            	}					            		
					            	}
				            	}
				            	
				            	// A nine-byte config holds a leading 1, the frequency in bytes 1-4
				            	// and the channel count (1) in bytes 5-8. The frequency is 8000
				            	// unless the stream's RTP audio track supplies a timescale.
				            	byte[] configData = new byte[9];
				            	configData[0] = 1;
				            	BufferUtils.intToByteArray(frequency, configData, 1, 4);
				            	BufferUtils.intToByteArray(channels, configData, 5, 4);
				            	
								firstFrameError = this.nativeSession.audioDecoderDecodeFirstFrame(this.nativeObj, configData, 0, configData.length);
								
			            	}
			            	else
			            		firstFrameError = this.nativeSession.audioDecoderDecodeFirstFrame(this.nativeObj, packetData, codecHeaderSize, packetSize-codecHeaderSize);
			            	
							doNativeLogging();
                        	if (firstFrameError != 0)
                        	{
								WMSLoggerFactory.getLogger(TranscoderSession.class).warn((FileChunk.equals(62+87,""))+firstFrameError);
								return;
                        	}
                        	
                            firstFrameDecoded = this.nativeSession.audioDecoderIsFirstFrameDecoded(this.nativeObj);
                            // Sample rate and channels come from the native decoder, not from the
                            // parsed codec info. They initialize every encoder, pass-through ones
                            // included, before decoder buffers are allocated.
                            if (firstFrameDecoded != 0)
                    		{
                    			TranscoderLongByReference sampleRateRef = new TranscoderLongByReference();
                    			this.nativeSession.audioDecoderGetSampleRate(this.nativeObj, sampleRateRef);
								doNativeLogging();
								int sampleRate = (int)sampleRateRef.value;
                    			TranscoderLongByReference channelsRef = new TranscoderLongByReference();
                    			this.nativeSession.audioDecoderGetChannels(this.nativeObj, channelsRef);
								doNativeLogging();
								int channels = (int)channelsRef.value;

								Iterator<TranscoderWorkerAudioEncoder> i = audioEncoders.iterator();
								while(i.hasNext())
								{
									TranscoderWorkerAudioEncoder audioEncoder = i.next();
									audioEncoder.initializeEncoder(channels, sampleRate);
								}

                    			createAudioDecoderBuffers(audioCodecId, channels, sampleRate);
                    			sessionAudio.setDecoderAudioInfo(channels, sampleRate);
                    			
                    		}
                                
                        }
						
                        if (firstFrameDecoded != 0)
                        {
                        	// On a nonzero result the frame is neither counted as sent nor queued
                        	// to encoders.
                        	result = this.nativeSession.audioDecoderDecodeFrame(this.nativeObj, packetData, codecHeaderSize, packetSize-codecHeaderSize, timecode, (decoderNextFrame % totalFrames));
							doNativeLogging();
							if (result != 0)
							{
								WMSLoggerFactory.getLogger(TranscoderSession.class).warn((Base64.lastIndexOf("",304/72))+result);
                        		return;
							}
		                    
		                    // Each non-pass-through encoder gets its own frame record for this
		                    // index. The counter records how many encoders share the frame, for
		                    // example 2 for two transcoding encoders. Nothing is recorded when all
		                    // encoders are pass-through.
		                    synchronized(lock)
		            		{
					            sessionAudio.incDecoderSentFrames();
		            		
								int encoderCount = 0;
					
								// queue data for transcoder worker for encoding
								Iterator<TranscoderWorkerAudioEncoder> i = audioEncoders.iterator();
								while(i.hasNext())
								{
									TranscoderWorkerAudioEncoder audioEncoder = i.next();
									if (audioEncoder.isPassThrough())
										continue;
									encoderCount++;
						            TranscoderDecodedFrame decoderFrame = new TranscoderDecodedFrame();
						            decoderFrame.decoderNextFrame = decoderNextFrame;
									audioEncoder.addEncoderFrame(decoderFrame);
								}
				            	
								if(encoderCount > 0)
									sessionAudio.addEncoderFrameCounter(decoderNextFrame, encoderCount);
		            		}
                        }
					}
				}
			}

		}
		catch(Exception e)
		{
			// An error ends processing of this packet only. Counters and encoder state already
			// updated stay as they are.
			WMSLoggerFactory.getLogger(TranscoderSession.class).error((Base64.lastIndexOf("",19-3))+e.toString());
			e.printStackTrace();
		}
	}

}
