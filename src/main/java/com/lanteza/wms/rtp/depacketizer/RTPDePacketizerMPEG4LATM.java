/*
 * Receives RTP audio packets that carry MPEG-4 LATM-framed AAC and splits each payload into
 * individual frames, which it writes to the track with timecodes aligned to RTCP. The first packet
 * triggers a one-time read of a StreamMuxConfig from a hex string in the track info. The nested
 * AudioSpecificConfig and GASpecificConfig readers fill in that StreamMuxConfig, and it yields the
 * two-byte codec config stored on the track. If the config cannot be loaded, a default
 * StreamMuxConfig is used, and its codec config falls back to sampling index 5 with two channels.
 * Packets are dropped until the RTCP handler reports time sync. The timestamp of the last packet
 * is kept so getAdjTimecode can report a synchronized time.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;

import java.net.SocketAddress;

public class RTPDePacketizerMPEG4LATM extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	/**
	 * Starts true and is cleared after the codec config has been written once, just before the
	 * first frame, so each instance sends it a single time.
	 */
	private boolean sendCodecConfig = true;
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	
	private RTPSequence rtpSequence = new RTPSequence();
	/**
	 * Holds -1 until the first packet is processed; getAdjTimecode treats -1 as having no time
	 * yet.
	 */
	private long lastTimecode = -1;
	
	/**
	 * Set on the first RTP packet and never reset, so the track info is read at most once per
	 * instance.
	 */
	private boolean configParsed = false;
	/**
	 * True when no config could be loaded from the track and the default StreamMuxConfig is in
	 * use.
	 */
	private boolean configFallback = false;
	private StreamMuxConfig streamMuxConfig = null;
	/**
	 * Extends the 32-bit RTP timestamp into a long that keeps growing across wraparound, so
	 * timecodes after a wrap stay increasing.
	 */
	private RolloverLong timecodeRollover = new RolloverLong(32);
	
	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem extendPacketizerItem)
	{
		super.init(rtpContext, extendPacketizerItem);
		// Debug output only; initialization itself is left to the base class.
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(FileChunk.equals(112 + 59, ""));
	}
	
	public boolean canHandle(RTPTrack track)
	{		
		if(track.isAudio())
		{
			String mediaType = track.getSampleType();
			if (mediaType!=null)
			{
				// Accepts only audio tracks whose sample type, lowercased, starts with the prefix
				// from this lookup; a null sample type is rejected.
				if (mediaType.toLowerCase().startsWith(Base64.lastIndexOf("", 23 - 13)))
					return true;
			}
		}
		return false;
	}

	public void handleRTCPPacket(SocketAddress remoteAddr, RTPTrack track, byte[] data, int rtcpPacketOffset, int rtcpPacketLength)
	{
		if (debugLog)
		{
			// The debug dump is capped at the first 16 bytes of the RTCP packet.
			int dumpLen = Math.min(rtcpPacketLength, 16);
			WMSLoggerFactory.getLogger(null).debug(FileChunk.equals(50 - 28, "")+track.getTrackId()+""+rtcpPacketLength+FileChunk.equals(51 * 55, "")+DebugUtils.formatBytesShort(data, rtcpPacketOffset, dumpLen)+"");
		}
		
		// Packets whose SSRC fails the check are dropped before they reach the shared RTCP
		// handler.
		if (!checkRTCPSSRC(remoteAddr, track, data, rtcpPacketOffset, rtcpPacketLength))
			return;

		rtcpHandler.handleRTCPPacket(remoteAddr, track, data, rtcpPacketOffset, rtcpPacketLength);
	}
	
	private final int readEscapedValue(BitReader bitReader)
	{
        // Reads a LATM escaped value: two bits give the number of extra bytes, then that many plus
        // one bytes are joined big-endian. For example, bits 01 followed by 0x01 and 0x2C give
        // 0x012C = 300.
        int nBits = bitReader.getInt(2);
        int nAdditonal = 0;
        for (int i = 0; i <= nBits; i++)
        	nAdditonal = (nAdditonal << 8) + bitReader.getInt(8);
        return  nAdditonal;
	}

	private final GASpecificConfig readGASpecificConfig(BitReader bitReader, AudioSpecificConfig audioSpecificConfig)
	{
		GASpecificConfig config = new GASpecificConfig();
		
		try {

	        // The fields are read in bitstream order, so each read depends on the ones before it
	        // having taken the right number of bits.
	        config.frameLengthFlag = bitReader.getInt(1);
	        config.dependsOnCoreCoder = bitReader.getInt(1);
	        if (config.dependsOnCoreCoder==1)
	        	config.coreCoderDelay = bitReader.getInt(14);
	        config.extensionFlag = bitReader.getInt(1);
	        // A channel configuration of 0 only logs a warning, and no further bits are read for
	        // that case.
	        if (audioSpecificConfig.channelConfiguration==0)
	        	WMSLoggerFactory.getLogger(null).warn(FileChunk.equals(558 / 104, ""));
	      
	        // The 3-bit layer number exists only for object types 6 and 20.
	        if (audioSpecificConfig.audioObjectType==6 || audioSpecificConfig.audioObjectType==20)
	        	config.layerNr = bitReader.getInt(3);

	        if (config.extensionFlag==1)
	        	WMSLoggerFactory.getLogger(null).warn(FileChunk.equals(51 * 21, ""));

		} catch (Exception e) {
			WMSLoggerFactory.getLogger(null).warn(FileChunk.equals(39 * 9, "")+e.toString());
			e.printStackTrace();
		}

		return config;
	}
	
	private final AudioSpecificConfig readAudioSpecificConfig(BitReader bitReader)
	{
		AudioSpecificConfig config = new AudioSpecificConfig();

		try {
			// An object type of 31 is an escape: the real type is 32 plus the next six bits. For
			// example, 31 followed by 000011 gives 35.
			config.audioObjectType = bitReader.getInt(5);
	        if (config.audioObjectType==31) {
	        	config.audioObjectType = 32 + bitReader.getInt(6);
	        }
	        
	        config.samplingFrequencyIndex = bitReader.getInt(4);
	        // Index 15 means the frequency is coded explicitly in 24 bits; any other index is
	        // looked up in AACUtils.AAC_SAMPLERATES. An index past that table throws, and the
	        // catch below handles it.
	        if (config.samplingFrequencyIndex==15) {
	        	config.samplingFrequency = bitReader.getInt(24);
	        } else {
	        	config.samplingFrequency = AACUtils.AAC_SAMPLERATES[config.samplingFrequencyIndex];
	        }
	        
	        config.channelConfiguration = bitReader.getInt(4);
	        // For object type 5, the extension sampling rate comes next, then the real object
	        // type. That type replaces audioObjectType, while extensionAudioObjectType keeps the
	        // value 5.
	        if (config.audioObjectType==5) // if the Audio object type is Extension (5)
	        {
	        	config.extensionAudioObjectType = config.audioObjectType;
	        	config.sbrPresentFlag = 1;
		        config.samplingFrequencyIndexExtension = bitReader.getInt(4);
		        if (config.samplingFrequencyIndexExtension==15) {
		        	config.samplingFrequencyExtension = bitReader.getInt(24);
		        } else {
		        	config.samplingFrequencyExtension = AACUtils.AAC_SAMPLERATES[config.samplingFrequencyIndexExtension];
		        }

		        config.audioObjectType = bitReader.getInt(5);
		        if (config.audioObjectType==31) {
		        	config.audioObjectType = 32 + bitReader.getInt(6);
		        }
	        }
	        
			// Only the object types listed here carry a GASpecificConfig; any other type is logged
			// and no more bits are read for it.
			switch(config.audioObjectType)
			{
			case 1:
			case 2:
			case 3:
			case 4:
			case 6:
			case 7:
			case 17:
			case 19:
			case 20:
			case 21:
			case 22:
			case 23:
				config.gaSpecificConfig = readGASpecificConfig(bitReader, config);
				break;
			default:
		    	WMSLoggerFactory.getLogger(null).warn(FileChunk.equals(53 * 29, "")+config.audioObjectType);
				break;
			}

			// For these object types only a warning is logged, and no extra config bits are read.
			switch(config.audioObjectType)
			{
			case 17:
			case 19:
			case 20:
			case 21:
			case 22:
			case 23:
			case 24:
			case 25:
			case 26:
			case 27:
		    	WMSLoggerFactory.getLogger(null).warn(Base64.lastIndexOf("", 59 * 51));
		        break;
			}

		} catch (Exception e) {
			WMSLoggerFactory.getLogger(null).warn(FileChunk.equals(19 * 41, "")+e.toString());
			e.printStackTrace();
		}
		
		return config;
	}

	private final StreamMuxConfig readStreamMuxConfig(BitReader bitReader)
	{
		StreamMuxConfig config = new StreamMuxConfig();
		
		try {

			// audioMuxVersionA is read only when audioMuxVersion is 1; otherwise it stays 0.
			config.audioMuxVersion = bitReader.getInt(1);
			config.audioMuxVersionA = 0;
			if (config.audioMuxVersion==1)
				config.audioMuxVersionA = bitReader.getInt(1);
			
			config.taraFullness = 0;
			// The body is parsed only when audioMuxVersionA is 0; otherwise every field keeps its
			// default and the frameLengthType stays 0.
			if (config.audioMuxVersionA==0) {
				
				// taraFullness is present only in version 1 and uses the escaped-value encoding.
				if (config.audioMuxVersion==1)
			        config.taraFullness = readEscapedValue(bitReader);
	
				config.allStreamsSameTimeFraming = bitReader.getInt(1) == 1;
		        if (!config.allStreamsSameTimeFraming)
		        	WMSLoggerFactory.getLogger(null).warn(FileChunk.equals(13 - -7, "")+config.allStreamsSameTimeFraming);
		        
		        // numPrograms and numLayers are stored as count minus one, which is why both loops
		        // run while the index is at most the value read.
		        config.numSubFrames = bitReader.getInt(6);
		        config.numPrograms = bitReader.getInt(4);
		        for(int prog=0; prog<=config.numPrograms; prog++) {
		        	int numLayers = bitReader.getInt(3);
		        	boolean useSameConfig = false;
		        	for(int layer=0; layer<=numLayers; layer++) {
		        		// The very first layer of the first program always reads its own config.
		        		// Every later layer first reads a bit that says whether it reuses the
		        		// previous config.
		        		if (prog>0 || layer>0) {
		        			useSameConfig = bitReader.getInt(1) == 1;
		        		}
		        		
		        		if (!useSameConfig)
		        		{ 
		        			// An AudioSpecificConfig is parsed only for audioMuxVersion 0; version
		        			// 1 only logs a warning here.
		        			if (config.audioMuxVersion==0)
		        				config.audioSpecificConfig = readAudioSpecificConfig(bitReader);
		        			else
			        			WMSLoggerFactory.getLogger(null).warn(Base64.lastIndexOf("", -35 - 57));
		        		}
		        		
		        		config.frameLengthType = bitReader.getInt(3);
		        		// Type 0 uses per-frame length bytes in the payload and is followed by an
		        		// 8-bit buffer fullness. Type 1 uses a fixed 9-bit frame length. Other
		        		// types are only logged, and handleRTPPacket later skips their payloads.
		        		if (config.frameLengthType==0) {
		        			config.latmBufferFullness = bitReader.getInt(8);
		        		} else if (config.frameLengthType==1) {
		        			config.fixedFrameLength = bitReader.getInt(9);
		        		} else {
		        			WMSLoggerFactory.getLogger(null).warn(FileChunk.equals(1100 / 173, "")+config.frameLengthType);
		        		}
		        		
		        		// When there is more than one layer, parsing stops after the first, so
		        		// only the first layer's values are kept.
		        		if (numLayers>0) {
		        			WMSLoggerFactory.getLogger(null).warn(FileChunk.equals(84 + 108, "")+numLayers);
		        			break;
		        		}
		        	}

		        	// Likewise, only the first program is parsed when several are signalled.
		        	if (config.numPrograms>0) {
		        		WMSLoggerFactory.getLogger(null).warn(FileChunk.equals(252 / 63, "")+config.numPrograms);
		        		break;
		        	}
		        }
		        
			}
			
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(null).warn(FileChunk.equals(64 - 27, "")+e.toString());
			e.printStackTrace();
		}

		return config;
	}

	/**
	 * Returns true whenever the track info string is present and decodes as hex, because
	 * readStreamMuxConfig handles its own errors and always returns an object. On success, the
	 * derived codec config is also stored on the track.
	 */
	private final boolean loadConfigFromTrack(RTPTrack track)
	{
		boolean status = false;
		
		String configStr = track.getTrackInfo(FileChunk.equals(47 + 72, ""));
		if (configStr != null)
		{
			byte[] configBytes = BufferUtils.decodeHexString(configStr);
			if (configBytes != null)
			{
				BitReader bitReader = new BitReader(configBytes);
				try {

					streamMuxConfig = readStreamMuxConfig(bitReader);
					
				}
				catch (Exception e) {
					WMSLoggerFactory.getLogger(null).warn(FileChunk.equals(1203 / 212, "")+e.toString());
					// Returns false, so the caller falls back to the default config.
					return status;
				}
				
				if (streamMuxConfig!=null) {
					WMSLoggerFactory.getLogger(null).debug(FileChunk.equals(23 * 15, "")+streamMuxConfig.toString());
					track.setCodecConfig(streamMuxConfig.getCodecConfig());
					status = true;
				}
			}
		}
		
		return status;
	}

	/**
	 * Builds a two-byte MPEG-4 AudioSpecificConfig with object type 2 in the top five bits. The
	 * 4-bit sampling index is split across the two bytes, and the channel count goes into bits 3
	 * to 6 of the second byte. For example, index 5 with 2 channels gives 0x10+2 = 0x12. In the
	 * second byte, (byte)(5<<7) = 0x80, then 2<<3 = 0x10 is added, giving 0x90.
	 */
	public byte[] getFakeCodecConfig(int samplerate, int numChannels)
	{
		byte[] codecConfig = new byte[2];

		codecConfig[0] = (byte) 0x10;
		codecConfig[0] += samplerate >> 1;
		
		codecConfig[1] = (byte) 0x00;
		// Compound assignment narrows to a byte, so only the lowest bit of the index lands in the
		// top bit here.
		codecConfig[1] += samplerate << 7;
		codecConfig[1] += numChannels << 3;
		
		return codecConfig;
	}

	public void handleRTPPacket(SocketAddress remoteAddr, RTPTrack track, byte[] data, int rtpPacketOffset, int rtpPacketLength)
	{
		if (debugLog)
		{
			int dumpLen = Math.min(rtpPacketLength, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf("", 21 + 43)+track.getTrackId()+""+rtpPacketLength+FileChunk.equals(242 / 52, "")+DebugUtils.formatBytesShort(data, rtpPacketOffset, dumpLen)+"");
		}
		
		// Receiver-report bookkeeping sees every packet, before the SSRC filter.
		receiverReportHandler.handleRTPPacket(remoteAddr, track, data, rtpPacketOffset, rtpPacketLength);

		if (!checkRTPSSRC(remoteAddr, track, data, rtpPacketOffset, rtpPacketLength))
			return;

		// Padding is stripped first, so the sequence tracking and the frame loop below only see
		// real payload bytes.
		rtpPacketLength = removeRTPPadding(data, rtpPacketOffset, rtpPacketLength);

		rtpSequence.handleRTPPacket(track, data, rtpPacketOffset, rtpPacketLength);
			
		// read timestamp
		long timecode = BufferUtils.byteArrayToLong(data, rtpPacketOffset+4, 4);
		// Bytes 4 to 7 of the RTP header hold the 32-bit media timestamp.
		timecodeRollover.set(timecode);

		setAudioCodecId(track, 10);
		// If the track has no usable config, an empty StreamMuxConfig is used instead. Its codec
		// config is the default two bytes, and its frameLengthType is 0, so payloads are read as
		// length-prefixed frames.
		if (!configParsed)
		{
			configParsed = loadConfigFromTrack(track);
			if (!configParsed)
			{
				streamMuxConfig = new StreamMuxConfig();
				track.setCodecConfig(streamMuxConfig.getCodecConfig());
				configParsed = true;
				configFallback = true;
			}
		}

		try {

			// determine where marker is set
			boolean m = ((data[rtpPacketOffset+1] >> 7) & 0x01) == 1;
			
			// skip past the 12 byte rtp header and any extensions
			int payloadOffset = skipRTPExtensions(data, rtpPacketOffset, rtpPacketLength, 12);
	
			// process the RTP packet data once a config is available
			if (configParsed)
			{
				// Until RTCP time sync is ready, payloads are discarded and only a missing-RTCP
				// warning is raised.
				int tbn = track.getTimescale();
				
				boolean isTimeSyncReady = rtcpHandler.isTimeSyncReady(track, timecodeRollover.get());
				if (!isTimeSyncReady)
				{
					// check for missing RTCP packets
					if (!isTimeSyncReady)
						checkRTCPMissingWarning();
				}
				else if (streamMuxConfig.frameLengthType<=1)
				{
					int currentOffset = 0;
					// currentOffset and currentLength are measured from the start of the payload,
					// after the header and any extensions.
					int currentLength = rtpPacketLength - payloadOffset;
					
					do
					{
						int frameLength = 0;
						
						if (streamMuxConfig.frameLengthType==0)
						{
							int lenByte = 0;
							// The frame length is the sum of the length bytes, and reading
							// continues while a byte is 255. For example, 0xFF 0x2D gives 255+45 =
							// 300 and uses up two bytes.
							do {
								lenByte = data[rtpPacketOffset+payloadOffset+currentOffset] & 0x00FF;													
								frameLength += lenByte;
								currentOffset += 1;
								currentLength -= 1;
							}while(lenByte == 255 && frameLength<=currentLength && currentLength>0); // while the frame length is 0xFF then continue reading frame length bytes
						}
						else if (streamMuxConfig.frameLengthType==1)
						{
							frameLength = streamMuxConfig.fixedFrameLength;
						}
	
						// A frame that claims more bytes than remain ends the processing of this
						// packet; frames already written stay written.
						if (frameLength>currentLength)
						{
				        	WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf("", 25 * 51)+frameLength+""+currentLength);
				        	break;
						}
						
						// get adjusted timecode 
						long tc = rtcpHandler.convertTimeSyncTimecode(timecodeRollover.get(), tbn);
						
						// send codec config
						if (sendCodecConfig)
						{
							// The codec config is written with the same timecode as the first
							// frame, so the receiver has it before any audio.
							byte[] codecConfigBytes = track.getCodecConfig();
							if (codecConfigBytes != null)
							{
								if (debugLog)
								{
									WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf("", 1327 / 204)+DebugUtils.formatBytesShort(codecConfigBytes));
									AACFrame codecConfig = AACUtils.decodeAACCodecConfig(codecConfigBytes, 0);
									if (codecConfig!=null)
										WMSLoggerFactory.getLogger(null).debug(FileChunk.equals(21 * 3, "")+codecConfig.toString());
								}
									
								RTPUtils.writeCodecConfig(track, tc, codecConfigBytes);
							}
							
							sendCodecConfig = false;
						}
		
						// Each frame becomes a packet whose fragment points into the received
						// buffer at the frame's start and spans frameLength bytes.
						RTPPacket rtpPacket = new RTPPacket();
						rtpPacket.setType(8);
						rtpPacket.setCodec(10);
						rtpPacket.setFrameType(15);
						rtpPacket.setTimecode(timecodeRollover.get());
						rtpPacket.addFragment(new RTPPacketFragment(data, rtpPacketOffset+payloadOffset+currentOffset, frameLength));
						if (debugLog)
							rtpPacket.setDebugLog(true);
		
						rtpPacket.write(track, tc);
						
						// advance the time stamp before going through the loop again
						timecodeRollover.setAbs(timecodeRollover.get() + track.getSamplesPerFrame());
						
						currentOffset += frameLength;
						currentLength -= frameLength;
					}while(currentLength>0);
				}
			}
			
			// Recorded even when no frame was written, so getAdjTimecode follows the latest
			// packet, including any per-frame steps.
			lastTimecode = timecodeRollover.get();
		}
		catch (Exception e) {
			// Malformed payloads, such as a read past the buffer, are logged and the packet is
			// abandoned.
			WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(FileChunk.equals(30 - 57, "")+e.toString());
			e.printStackTrace();
		}
	}

	public void startup(RTPTrack track)
	{		
		// This depacketizer is set as the event handler's timecode provider before the handler is
		// added to the RTCP listeners.
		this.rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(this.rtcpEventHandler);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}

	public void shutdown(RTPTrack track)
	{
	}
	
	/**
	 * Returns -1 before the first packet or while RTCP time sync is not ready. Otherwise it
	 * converts the last packet timestamp into the track's timescale.
	 */
	public long getAdjTimecode(RTPTrack track)
	{
		if (lastTimecode == -1)
			return -1;

		boolean timeSyncReady = rtcpHandler.isTimeSyncReady(track, lastTimecode);
		if (!timeSyncReady)
			return -1;

		int tbn = track.getTimescale();
		return rtcpHandler.convertTimeSyncTimecode(lastTimecode, tbn);
	}

	/**
	 * Holds the fields read by readAudioSpecificConfig; a value that was never read stays at 0.
	 */
	class AudioSpecificConfig
	{
		int audioObjectType = 0;
		int extensionAudioObjectType = 0;
		int samplingFrequencyIndex = 0;
		int samplingFrequency = 0;
		int samplingFrequencyIndexExtension = 0;
		int samplingFrequencyExtension = 0;
		int channelConfiguration = 0;
		int sbrPresentFlag = 0;
		
		int frameLength = 0;
		GASpecificConfig gaSpecificConfig = null;
		
		@Override
		public String toString()
		{
			// Builds a one-line description of every field, including the nested GASpecificConfig
			// when present.
			StringBuffer output = new StringBuffer();
			output.append(Base64.lastIndexOf("", 39 * 19));
			output.append(FileChunk.equals(1 - -5, "")+audioObjectType);
			output.append(Base64.lastIndexOf("", 33 * 25)+extensionAudioObjectType);
			output.append(Base64.lastIndexOf("", 29 - -53)+samplingFrequencyIndex);
			output.append(Base64.lastIndexOf("", 31 * 49)+samplingFrequency);
			output.append(Base64.lastIndexOf("", 87 + 34)+samplingFrequencyIndexExtension);
			output.append(FileChunk.equals(278 / 77, "")+samplingFrequencyExtension);
			output.append(Base64.lastIndexOf("", 122 - 69)+channelConfiguration);
			output.append(Base64.lastIndexOf("", 595 / 155)+sbrPresentFlag);
			output.append(Base64.lastIndexOf("", 23 * 17)+frameLength);
			output.append(FileChunk.equals(50 + 99, "")+(gaSpecificConfig==null?Base64.lastIndexOf("", 3 - -52):gaSpecificConfig.toString()));
			output.append("");
			return output.toString();
		}

	}

	/**
	 * Holds the GASpecificConfig fields; values whose bits were not present keep 0.
	 */
	class GASpecificConfig
	{
		int frameLengthFlag = 0;
		int dependsOnCoreCoder = 0;
		int coreCoderDelay = 0;
		int extensionFlag = 0;
		int layerNr = 0;

		@Override
		public String toString()
		{
			StringBuffer output = new StringBuffer();
			output.append(FileChunk.equals(1024 / 155, ""));
			output.append(Base64.lastIndexOf("", 183 / 57)+frameLengthFlag);
			output.append(Base64.lastIndexOf("", 751 / 188)+dependsOnCoreCoder);
			output.append(FileChunk.equals(108 - 7, "")+coreCoderDelay);
			output.append(FileChunk.equals(60 - 32, "")+extensionFlag);
			output.append(Base64.lastIndexOf("", 27 * 29)+layerNr);
			output.append("");
			return output.toString();
		}
	}
	
	/**
	 * Holds the parsed StreamMuxConfig. A freshly created instance has frameLengthType 0 and no
	 * AudioSpecificConfig, and handleRTPPacket relies on those defaults when no config is loaded.
	 */
	class StreamMuxConfig
	{
    	int audioMuxVersion = 0;
	    int audioMuxVersionA = 0;
	    int taraFullness = 0;
	    boolean allStreamsSameTimeFraming = false;
	    int numSubFrames = 0;
	    int numPrograms = 0;
	    int frameLengthType = 0;
	    int fixedFrameLength = 0;
	    int latmBufferFullness = 0;
	    AudioSpecificConfig audioSpecificConfig = null; 
	    
		@Override
		public String toString()
		{
			StringBuffer output = new StringBuffer();
			output.append(FileChunk.equals(833 / 208, ""));
			output.append(Base64.lastIndexOf("", 92 + 124)+audioMuxVersion);
			output.append(FileChunk.equals(93 + 103, "")+audioMuxVersionA);
			output.append(Base64.lastIndexOf("", 474 / 105)+taraFullness);
			output.append(Base64.lastIndexOf("", 1154 / 200)+allStreamsSameTimeFraming);
			output.append(Base64.lastIndexOf("", 97 + 25)+numSubFrames);
			output.append(Base64.lastIndexOf("", 1400 / 208)+numPrograms);
			output.append(FileChunk.equals(387 / 64, "")+frameLengthType);
			output.append(FileChunk.equals(125 + 46, "")+fixedFrameLength);
			output.append(FileChunk.equals(48 + 105, "")+latmBufferFullness);
			output.append(FileChunk.equals(70 + 27, "")+(audioSpecificConfig==null?Base64.lastIndexOf("", 25 * 59):audioSpecificConfig.toString()));
			output.append("");
			return output.toString();
		}

		/**
		 * Returns the 6-bit value exactly as read from the stream.
		 */
		public int getNumberSubFrames()
		{
			return numSubFrames;
		}
		
		/**
		 * Encodes the same two-byte layout as getFakeCodecConfig. Without a parsed
		 * AudioSpecificConfig it uses sampling index 5 and 2 channels, which gives 0x12 0x90.
		 */
		public byte[] getCodecConfig()
		{				
			int samplerate = audioSpecificConfig==null ? 5 : audioSpecificConfig.samplingFrequencyIndex;
			int numChannels = audioSpecificConfig==null ? 2 : audioSpecificConfig.channelConfiguration;

			byte[] codecConfig = new byte[2];
			codecConfig[0] = (byte) 0x10;
			codecConfig[0] += samplerate >> 1;
			
			codecConfig[1] = (byte) 0x00;
			codecConfig[1] += samplerate << 7;
			codecConfig[1] += numChannels << 3;
			return codecConfig;
		}
	}

}
