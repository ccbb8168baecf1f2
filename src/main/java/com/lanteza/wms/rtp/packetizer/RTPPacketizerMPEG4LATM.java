/*
 * Turns FLV-wrapped AAC audio packets into RTP packets with a LATM-style length prefix, and builds
 * the matching SDP description. getDescribeInfo runs on the same instance before packets arrive,
 * and the timescale and sampleCount fields it sets are used later. handleAMFPacket sends RTCP,
 * decodes the codec config once if the rate is still unknown, and derives a continuous
 * sample-based timestamp. It then copies the raw AAC bytes behind the length bytes and hands the
 * packet to the base class's pending-block writer. The lastAAC fields carry timestamp state from
 * one call to the next.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BitWriter;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;

public class RTPPacketizerMPEG4LATM extends RTPPacketizerAudioBase implements IRTPPacketizer{
	/**
	 * RTP clock rate in Hz. A value of -1 makes handleAMFPacket decode the stream's codec config.
	 * Because getDescribeInfo overwrites it, a positive value set there skips that lookup
	 * entirely.
	 */
	protected int timescale = -1;
	protected int channels = -1;
	/**
	 * Samples per AAC frame, used to advance the sequential timestamp. It is replaced only when
	 * handleAMFPacket decodes the codec config, and doubled by getDescribeInfo when the track's
	 * rate exceeds the decoded one.
	 */
	protected int sampleCount = 1024;
	
	/**
	 * The previous packet's rate and RTP timestamp. Keeping them lets consecutive packets advance
	 * by exactly sampleCount instead of being re-derived each time from millisecond timecodes.
	 */
	protected int lastAACSampleRate = -1;
	protected long lastAACTimecode = -1;

	public RTPPacketizerMPEG4LATM() {
		super();
		this.sdpTypeId = 96;
	}

	/**
	 * Returns RTCP bytes plus RTP bytes written for one audio packet. The first FLV byte gives the
	 * codec and the second gives the AAC packet type. Any exception is logged, and the bytes
	 * counted up to that point are returned.
	 */
	public int handleAMFPacket(OutputStream outputStream, IMediaStream stream, RTPTrack track, AMFPacket packet, long absTimecode) {
		int totalBytesSent = 0;
		totalBytesSent += rtcpSender.sendRTCP(outputStream, this, stream, track, packet, absTimecode);
		
		try{
			if (packet.getSize() >= 4)
			{
				int flvByte1 = packet.getFirstByte();
				int aacPacketType = packet.getSecondByte();
				int audioCodecId = FLVUtils.getAudioCodec(flvByte1);
				// skip AAC packets that carry no raw audio data
				if (audioCodecId == 10 && aacPacketType != 1)
					return totalBytesSent;

				// Done once: the decoded config is read from offset 2, after the two FLV header
				// bytes. If no config packet of at least 4 bytes exists yet, the packet is dropped
				// and this is retried on the next call.
				if(timescale < 0) {
				
					AMFPacket audioPacket = stream.getAudioCodecConfigPacket(absTimecode);
					if(audioPacket == null || audioPacket.getSize() < 4)
						return totalBytesSent;
					
					AACFrame aacFrame = AACUtils.decodeAACCodecConfig(audioPacket.getData(), 2);
					if (aacFrame != null)
					{
						this.timescale = aacFrame.getSampleRate();
						this.channels = aacFrame.getChannels();
						this.sampleCount = aacFrame.getSampleCount();
					}
					
				}
				
				// If timescale is still 0, for example because getDescribeInfo got frameHeight 0
				// and found no config, only RTCP bytes are counted.
				if (timescale > 0)
				{
					// RTP timestamp in sample units
					long timestamp = Math.round((absTimecode * timescale) / 1000.0);
					
					// The first packet, or a rate change, resets the sequence to the
					// millisecond-derived value. At 44100 Hz, an absTimecode of 1000 gives 44100.
					if (lastAACSampleRate == -1 || lastAACSampleRate != timescale)
					{
						lastAACSampleRate = timescale;
						lastAACTimecode = Math.round((absTimecode * lastAACSampleRate) / 1000.0);
					}
					else
					{
						// use sequential sample rate adjusted
						timestamp = lastAACTimecode+sampleCount;
						
						// Predicted timestamp converted back to ms and compared with the real
						// timecode. Example: last 44100 plus 1024 gives 45124, which is about 1023
						// ms. An absTimecode of 1023 is kept sequential, while 1100 (a gap of 77
						// ms) resyncs to round(1100*44.1)=48510.
						int deltaTime = (int) Math.abs(Math.round(((timestamp*1000.0) / lastAACSampleRate)) - absTimecode);
						if (deltaTime <= 1)
						{
							lastAACTimecode = timestamp;
						}
						else
						{
							timestamp = Math.round((absTimecode * lastAACSampleRate ) / 1000.0);
							lastAACTimecode = timestamp;
						}
					}
					
					// Leaves 12 bytes at the front of each packet for the RTP header. The payload
					// starts right after them.
					int rtpHeaderLen = 12;
					byte[] muxConfig = new byte[6];
					int muxConfigLen = 0;
					byte[] audioData = packet.getData();
					int audioDataOffset = 2;
					int audioDataLen = packet.getSize()-audioDataOffset;
					
					// Length prefix: one 0xFF for every 255 bytes, then the remainder. A 300-byte
					// frame gives FF 2D, because 255+45 = 300.
					int i;
					for(i=audioDataLen;i>255;i-=255)
						muxConfig[muxConfigLen++] = (byte)0xFF;
					
					// When the remainder is exactly 255, a 0x00 terminator follows the last 0xFF.
					// For 510 bytes the prefix is FF FF 00.
					if(i == 255) {
						muxConfig[muxConfigLen++] = (byte)0xFF;
						muxConfig[muxConfigLen++] = (byte)0x00;
					}
					else {
						muxConfig[muxConfigLen++] = (byte)i;
					}
				
					
					int rtpPayloadLen = audioDataLen+muxConfigLen;

					int rtpPacketLen = rtpHeaderLen+rtpPayloadLen;
					byte[] rtpPacket = new byte[rtpPacketLen];
					// The block is queued before its array is filled. The copies below write into
					// that same array object.
					addPendingBlock(new PendingBlock(rtpPacket,rtpPacketLen, timestamp));

					int rtpPacketOffset = rtpHeaderLen;
					System.arraycopy(muxConfig, 0, rtpPacket, rtpPacketOffset, muxConfigLen);
					rtpPacketOffset += muxConfigLen;
					System.arraycopy(audioData, audioDataOffset, rtpPacket, rtpPacketOffset, audioDataLen);
					
					// Sends all queued blocks with the payload type id and adds their byte count.
					totalBytesSent += writePendingBlocks(outputStream, track,sdpTypeId);
				}

			}
		}catch(Exception e){
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(FileChunk.equals(1354 / 220, "")+e.toString());
			e.printStackTrace();
		}
		
		return totalBytesSent;
	}
	
	/**
	 * Each packet is written out during handleAMFPacket, so nothing is left to flush.
	 */
	public int flushPackets(OutputStream outputStream, IMediaStream stream, RTPTrack track) {
		return 0;
	}
	
	/**
	 * Builds the SDP text and the timescale and channel values. Here frameHeight seeds the
	 * timescale, and videoInitPacket is decoded as the AAC codec config.
	 */
	public RTPDescribeInfo getDescribeInfo(RTPTrack track, IMediaStream stream, AMFPacket audioInitPacket, AMFPacket videoInitPacket, int frameWidth, int frameHeight) {
		StringBuffer rtpSdp = new StringBuffer();
		channels = 0;
		this.timescale = frameHeight;
		
	    try{
	    	long curTimecode = (audioInitPacket==null) ? 0 : audioInitPacket.getAbsTimecode();
	    	int maxBitrate = 0;
			String audioProfileIdHex = null;
			int indexDeltaLength = -1;
			int sizeLength = 15;
			int indexLength = 2;
			int trackChannels = -1;
			int trackTimescale = -1;
			
			// Track info overrides the defaults only when the stream has an RTP audio track whose
			// codec info matches. A value that fails to parse keeps its default, while a missing
			// one becomes -1.
			if (stream != null)
			{
				RTPStream rtpStream = stream.getRTPStream();
				if (rtpStream != null) {
					RTPTrack audioTrack = rtpStream.getAudioTrack();
					if (audioTrack != null) {
						String codec = audioTrack.getTrackInfo(Base64.lastIndexOf("", -11 - -36));
						if (codec!=null && codec.equalsIgnoreCase(Base64.lastIndexOf("", 563 / 159))) {
							String tempStr = audioTrack.getTrackInfo(FileChunk.equals(1104 / 201, ""));
	
							if (tempStr != null)
							{
								try {
									maxBitrate = Integer.parseInt(tempStr);
								} catch(Exception e) {}
							}else{
								// A value of -1 leaves that field out of the fmtp line below.
								maxBitrate=-1;
							}

							tempStr = audioTrack.getTrackInfo(FileChunk.equals(19 * 63, ""));
							if (tempStr != null)
								audioProfileIdHex = tempStr;							
							
							tempStr = audioTrack.getTrackInfo(FileChunk.equals(79 + 61, ""));
							if (tempStr != null)
							{
								try {
									indexDeltaLength = Integer.parseInt(tempStr);
								} catch(Exception e) {}
							}else{
								indexDeltaLength=-1;
							}
							tempStr = audioTrack.getTrackInfo(Base64.lastIndexOf("", 32 + 113));
							if (tempStr != null)
							{
								try {
									sizeLength = Integer.parseInt(tempStr);
								} catch(Exception e) {}
							}else
								sizeLength=-1;
							tempStr = audioTrack.getTrackInfo(FileChunk.equals(14 - 52, ""));
							if (tempStr != null)
							{
								try {
									indexLength = Integer.parseInt(tempStr);
								} catch(Exception e) {}
							}else{
								indexLength=-1;
							}
							trackTimescale = audioTrack.getTimescale();
							trackChannels = audioTrack.getChannelCount();
							
						}
					}
				}
			}

			// Fallback AudioSpecificConfig values, used when no config packet can be decoded.
			int audioObjectType = 2;	// AUDIO_OBJECT_TYPE_AAC_LC
			int samplingFrequencyIndex = 4; 
			int channelConfiguration = 2;
			int frameLengthFlag = 0;	// 0: 1024, 1:960
			int dependsOnCoder = 0;		// 1:have dependence
			int extensionFlag = 0;
			int syncExtensionType = 0xff;
			byte[] specificConfig = new byte [1];
			
			// The bytes after the first two are decoded as the AAC config. This sets channels and
			// the config fields, but changes timescale only if it is not already positive.
			if((videoInitPacket != null) && (videoInitPacket.getSize() >= 4))
			{
				int specificConfigLen = videoInitPacket.getSize()-2;
				specificConfig = new byte[specificConfigLen];
				System.arraycopy(videoInitPacket.getData(), 2, specificConfig, 0, specificConfig.length);
				AACFrame aacFrame = AACUtils.decodeAACCodecConfig(specificConfig, 0);
				if (aacFrame != null)
				{
					if(this.timescale <= 0)
						this.timescale = aacFrame.getSampleRate();
					this.channels = aacFrame.getChannels();
					audioObjectType = aacFrame.getProfileObjectType();
					samplingFrequencyIndex = aacFrame.getRateIndex();
					channelConfiguration = aacFrame.getChannelIndex();
				}
			}
			
			// Packs exactly 48 bits (15 header bits, 13 for object type/rate/channels, then 6,
			// then 14) into the 6-byte array, then hex-encodes it to 12 characters.
			if(audioProfileIdHex == null)
			{
				byte[] config = new byte[6];
				BitWriter bitWriter = new BitWriter(config);
				bitWriter.putInt(1, 0);	// audioMuxVersion
				bitWriter.putInt(1, 1);	// allStreamsSameTimeFraming
				bitWriter.putInt(6, 0);	// subFrame
				bitWriter.putInt(4, 0);	// program
				bitWriter.putInt(3, 0);	// layer
				bitWriter.putInt(5, audioObjectType);
				bitWriter.putInt(4, samplingFrequencyIndex);
				bitWriter.putInt(4, channelConfiguration);
				bitWriter.putInt(3, frameLengthFlag);
				bitWriter.putInt(1, dependsOnCoder);
				bitWriter.putInt(1, extensionFlag);
				bitWriter.putInt(1, 0);
				bitWriter.putInt(8, syncExtensionType&0xff);
				bitWriter.putInt(6, syncExtensionType >> 8);
				audioProfileIdHex = BufferUtils.encodeHexString(config);
			}

			// A positive track rate wins. If it is above the decoded one, for example 48000 versus
			// 24000, sampleCount becomes 2048, and handleAMFPacket later steps by that amount.
			if (trackTimescale > 0)
			{
				if(trackTimescale > this.timescale)
					sampleCount*=2;
				this.timescale = trackTimescale;
				this.channels = trackChannels;
			}

			rtpSdp.append(FileChunk.equals(1237 / 243, "")+sdpTypeId+Base64.lastIndexOf("", 58 - 13)+this.timescale+""+channels+FileChunk.equals(35 * 5, ""));
			
			String strFmtp = "";
		    // Fields appear in this order: sizeLength, indexLength, maxBitrate, upper-cased config
		    // hex, indexDeltaLength. Each is added only if it is non-negative or non-null.
		    if (sizeLength >= 0)
		    	strFmtp += FileChunk.equals(39 * 11, "")+sizeLength;
		    if (indexLength >= 0)
		    	strFmtp += FileChunk.equals(63 * 55, "")+indexLength;
			if (maxBitrate >= 0)
				strFmtp += FileChunk.equals(667 / 101, "")+maxBitrate;
			
			if (audioProfileIdHex != null)
				strFmtp += FileChunk.equals(33 * 27, "")+audioProfileIdHex.toUpperCase();
			if (indexDeltaLength >= 0)
				strFmtp += Base64.lastIndexOf("", 53 * 11)+indexDeltaLength;
			
			// Drops the first character of the joined field string.
			if (strFmtp.length() > 0)
				strFmtp = strFmtp.substring(1);
			
			rtpSdp.append(FileChunk.equals(55 * 11, "")+sdpTypeId+" "+strFmtp+Base64.lastIndexOf("", 281 / 78));
		    
	    }catch(Exception e){
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(Base64.lastIndexOf("", 324 / 98)+e.toString());
	    }
			    		
		// Returned even after an exception, so the SDP string may be partial or empty.
		RTPDescribeInfo info = new RTPDescribeInfo();
		info.setSDPStr(rtpSdp.toString());
		info.setTimescale(this.timescale);
		info.setChannels(this.channels);
		info.setSDPTypeId(this.sdpTypeId);		
		return info;
	}
	
}
