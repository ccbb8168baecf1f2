/*
 * Splits MP3 audio from FLV packets into RTP packets that carry the 4-byte MPEG audio header of
 * RFC 2250, and describes the stream in SDP. handleAMFPacket drops the FLV byte and cuts the MP3
 * data into chunks. Each chunk records its byte offset in the header's Frag_Offset field, and the
 * chunks are queued for the base class writer. getDescribeInfo parses the first frame header of
 * the init packet to find the sample rate and channel count for the SDP line.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class RTPPacketizerRFC2250MP3 extends RTPPacketizerAudioBase implements IRTPPacketizer {
	/**
	 * Upper bound per RTP packet, counting the 12-byte RTP header and the 4-byte MPEG audio
	 * header.
	 */
	protected int maxPacketSize = 1360;
	protected List<RTPPacketFragment> pendingFragments = new ArrayList<RTPPacketFragment>();
	protected int timescale = -1;
	protected int channels = -1;

	public RTPPacketizerRFC2250MP3() {
		super();
		// 14 is the static RTP payload type for MPEG audio.
		this.sdpTypeId = 14;
	}

	/**
	 * Only MP3 packets (codec id 2) are sent. Returns RTCP plus RTP bytes, and errors are logged
	 * with whatever was counted so far returned.
	 */
	public int handleAMFPacket(OutputStream outputStream, IMediaStream stream, RTPTrack track, AMFPacket packet, long absTimecode)
	{
		int totalBytesSent = 0;
		totalBytesSent += rtcpSender.sendRTCP(outputStream, this, stream, track, packet, absTimecode);
		
		try{
			if (packet.getSize() >= 2)
			{
				int flvByte1 = packet.getFirstByte();
				int audioCodec = FLVUtils.getAudioCodec(flvByte1);
				// only MP3 audio is supported
				if (audioCodec != 2)
					return totalBytesSent;
	
			    int rtpHeaderLen = 4; // RTP MPA header
				byte[] inputData = packet.getData();
				// The payload length excludes the single FLV byte. Copies below add 1 to every
				// source offset for the same reason.
				int inputLen = packet.getSize()-1;	// remove flv byte
				
				int timescale = track.getTimescale();
				int blockOffset = 0;
				int rtpBlockLen = 0;

				do {
					// Chunks are at most 1360-4-12 = 1344 bytes. For 3000 bytes of MP3 data that
					// gives 1344, 1344 and 312, with Frag_Offset values of 0, 1344 and 2688, all
					// sharing one timestamp.
					rtpBlockLen = maxPacketSize - rtpHeaderLen;
					if (rtpBlockLen > (inputLen - blockOffset))
						rtpBlockLen = inputLen - blockOffset;

					int rtpPacketLen = 12+rtpHeaderLen+rtpBlockLen;
					byte[] rtpPacket = new byte[rtpPacketLen];
					PendingBlock block = new PendingBlock(rtpPacket,rtpPacketLen, absTimecode*timescale/1000);
					this.addPendingBlock(block);

					// RFC2250 mpegaudio header
				    /* 0               1               2               3 
				     * 0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1 
				     *+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+ 
				     *|            MBZ              |          Frag_Offset            | 
				     *+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+ 
				     */
					BufferUtils.intToByteArray(blockOffset, rtpPacket, 12+rtpHeaderLen-2, 2);
					// Frag_Offset fills the last 2 header bytes at offsets 14 and 15, and the MBZ
					// bytes at 12 and 13 stay zero. The MP3 data follows at offset 16.
					System.arraycopy(inputData, blockOffset+1, rtpPacket, 12+rtpHeaderLen, rtpBlockLen);
					blockOffset += rtpBlockLen;
				} while(blockOffset < inputLen);

				totalBytesSent += this.writePendingBlocks(outputStream, track, sdpTypeId);
			}
		}catch(Exception e){
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(Base64.lastIndexOf("", 27 * 25)+e.toString());
			e.printStackTrace();
		}

		return totalBytesSent;
	}

	public int flushPackets(OutputStream outputStream, IMediaStream stream, RTPTrack track) {
		return 0;
	}

	/**
	 * timescale starts from frameHeight, and the decoded frequency is used only if that is not
	 * positive. channels stays 0 unless a header is found.
	 */
	public RTPDescribeInfo getDescribeInfo(RTPTrack track, IMediaStream stream, AMFPacket audioInitPacket, AMFPacket videoInitPacket, int frameWidth, int frameHeight)
	{
		StringBuffer rtpSdp = new StringBuffer();
		channels = 0;
		this.timescale = frameHeight;

		try{
			if(audioInitPacket != null)
			{
				byte[] inputData = audioInitPacket.getData();
				int inputLen = audioInitPacket.getSize()-1;	// remove flv byte
				byte[] mpaHeader = new byte[4];
				// Copies the 4 bytes after the FLV byte as a frame header. An init packet shorter
				// than 5 bytes throws here, and the exception is caught, leaving the SDP empty.
				System.arraycopy(inputData, 1, mpaHeader, 0, mpaHeader.length);
	
				MP3HeaderData mp3Header = new MP3HeaderData();
				
				int firstFrameIndex = MP3BufferedDecoder.syncHeader((byte)0, mpaHeader, mp3Header);
				
				// A sync result of 0 skips decoding, so timescale and channels keep their earlier
				// values.
				if(firstFrameIndex != 0)
				{
					// only decode one header
					MP3BufferedDecoder.decodeHeader(firstFrameIndex, 0, mp3Header);
		
					if(this.timescale <= 0)
						this.timescale = MP3BufferedDecoder.frequency(mp3Header);
					channels = 0;
					
					// Mode 3 (single channel) gives 1 channel, modes 0–2 give 2, and any other
					// value leaves 0.
					switch(mp3Header.h_mode)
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
					default:
						break;
					}
				}
			}

			// Built from the payload type, timescale and channel count. Each is read after the
			// parsing above, so parsed values are the ones used.
			rtpSdp.append(FileChunk.equals(35 * 17, "")+this.sdpTypeId+Base64.lastIndexOf("", 7 - 49)+this.timescale+""+channels+FileChunk.equals(51 * 35, ""));		    		
	    }catch(Exception e){
			WMSLoggerFactory.getLogger(RTPPacketizerRFC2250MP3.class).error(Base64.lastIndexOf("", 1078 / 177)+e.toString());
	    }
	    		
	    RTPDescribeInfo info = new RTPDescribeInfo();
		info.setSDPStr(rtpSdp.toString());
		info.setTimescale(this.timescale);
		info.setChannels(this.channels);
		info.setSDPTypeId(this.sdpTypeId);		
		return info;
	}

}
