/*
 * Repackages Sorenson Spark video from FLV packets as RFC 2190 H.263 RTP packets. handleAMFPacket
 * rewrites the Spark picture header as an H.263 header and copies the remaining bits unchanged. It
 * then splits the result into packets no larger than maxPacketSize, each with a one-byte mode
 * marker and a shared timestamp, and queues them for the base class to write. getDescribeInfo only
 * builds a one-line SDP entry with a 90 kHz default clock.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BitWriter;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h263.H263Utils;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class RTPPacketizerRFC2190H263 extends RTPPacketizerVideoBase implements IRTPPacketizer {

	/**
	 * Upper bound on bytes per RTP packet, counting the 12-byte RTP header and the 2 bytes placed
	 * before the payload.
	 */
	protected int maxPacketSize = 1438;
	protected List<RTPPacketFragment> pendingFragments = new ArrayList<RTPPacketFragment>();
	protected boolean isBalanced = true;
	public RTPPacketizerRFC2190H263() {
		super();
		this.sdpTypeId = 96;
	}

	/**
	 * Sends RTCP first, then packetizes one frame. Packets of other codecs (id other than 2) and
	 * frames of type 3 are skipped. Returns RTCP plus RTP bytes, and errors are logged and
	 * swallowed.
	 */
	public int handleAMFPacket(OutputStream outputStream, IMediaStream stream, RTPTrack track, AMFPacket packet, long absTimecode)
	{
		int totalBytesSent = 0;
		totalBytesSent += rtcpSender.sendRTCP(outputStream, this, stream, track, packet, absTimecode);
	        
		try{
			if (packet.getSize() >= 2)
			{
				
				int flvByte1 = packet.getFirstByte();
				packet.getSecondByte();
				int videoCodecId = FLVUtils.getVideoCodec(flvByte1);
				int flvFrameCt=FLVUtils.getFrameType(flvByte1);
				

				// Also serves as the input offset: the one FLV tag byte before the bitstream is
				// skipped.
				int rtpHeaderLen = 1; // allow for RFC2190 modes header
				// Ensure the data is supported (Sorenson Spark, not a disposable frame)
				if (videoCodecId != 2 || flvFrameCt==3)
					return totalBytesSent;			
				
				byte[] inputBitstream = packet.getData();
				int inputLen = packet.getSize()-rtpHeaderLen;
				BitReader reader = new BitReader(inputBitstream, rtpHeaderLen+inputLen);	
				// The 20 spare bytes give the rewritten header room to be longer than the Spark
				// header it replaces.
				byte[] outputBitstream = new byte[inputLen+20];			
					    // write in header data and extract the flv header data from our incoming packet
				BitWriter writer = new BitWriter(outputBitstream);	   
				// These 8 skipped bits are the FLV byte, so the reader starts at the Spark picture
				// header.
				reader.skip(8); // skip the size bits
				H263Utils.encodeH263Header(writer, H263Utils.decodeSorensonSparkHeader(reader));

				// Copies the rest of the bitstream up to 32 bits at a time. The final read takes
				// only the bits still left.
				while (reader.remaining() > 0)
				{
					int bitCount =32;
					if (bitCount > reader.remaining())
						bitCount = reader.remaining();
					writer.putInt(bitCount, reader.getInt(bitCount));
				}
				int timescale = track.getTimescale();
				// Rounds the bit count up to whole bytes: 8003 bits gives 1001 bytes.
				int outputLen = writer.count()/8+((writer.count()%8)>0 ? 1 : 0);

				int outputOffset = 0;
				// Each chunk holds at most 1438-2-12 = 1424 payload bytes after the 14-byte
				// prefix, so a 3000-byte picture is sent as 1424, 1424 and 152. This is a
				// do-while, so it runs at least once.
				do
				{
					int rtpBodyLen = rtpHeaderLen+1; // one byte for RFC2190 modes header
					int rtpBlockLen = 0;

					rtpBlockLen = maxPacketSize - rtpBodyLen;
					if (rtpBlockLen > (outputLen - outputOffset))
						rtpBlockLen = outputLen - outputOffset;

					int rtpPacketLen = 12+rtpBodyLen+rtpBlockLen;
					byte[] rtpPacket = new byte[rtpPacketLen];
					// All fragments of a picture share one timestamp: 40 ms at 90000 gives 3600,
					// using integer division.
					PendingBlock block = new PendingBlock(rtpPacket,rtpPacketLen, absTimecode*timescale/1000);
					this.addPendingBlock(block);	

					// mark the first packet of the picture
					rtpPacket[12] = (byte)((outputOffset == 0) ? 0x04 : 0x00);
System.out.println(FileChunk.equals(60 - -55, "")+outputOffset+""+rtpBlockLen+""+outputLen+""+outputBitstream.length);			
					System.arraycopy(outputBitstream, outputOffset, rtpPacket, 12+rtpBodyLen, rtpBlockLen);
					outputOffset += rtpBlockLen;
				} while(outputOffset < outputLen);
				

				// Writes all queued fragments for this picture in a single call.
				totalBytesSent += this.writePendingBlocks(outputStream, track,this.sdpTypeId);
			}
		}catch(Exception e){
			WMSLoggerFactory.getLogger(RTPPacketizerRFC2190H263.class).error(Base64.lastIndexOf("", 17 * 19)+e.toString());
			e.printStackTrace();
			
		}
		return totalBytesSent;
	}

	public int flushPackets(OutputStream outputStream, IMediaStream stream, RTPTrack track) {
		return 0;
	}
	
	public RTPDescribeInfo getDescribeInfo(RTPTrack track, IMediaStream stream, AMFPacket audioInitPacket, AMFPacket videoInitPacket, int frameWidth, int frameHeight)
	{
		StringBuffer rtpSdp = new StringBuffer();
		// The frameHeight argument is used as the clock rate, with 90000 when it is zero or
		// negative. No channel count is set.
		int timescale = frameHeight;
		if(timescale <= 0)
			timescale = 90000;
	    try{
	    	int payloadId = this.sdpTypeId;
		    rtpSdp.append(FileChunk.equals(-32 - -57, "")+payloadId+Base64.lastIndexOf("", -22 - 42)+timescale+FileChunk.equals(108 + 43, ""));
	    	
	    }catch(Exception e){
			WMSLoggerFactory.getLogger(RTPPacketizerRFC2190H263.class).error(Base64.lastIndexOf("", 42 - -63)+e.toString());
	    }
	    		
	    RTPDescribeInfo info = new RTPDescribeInfo();
		info.setSDPStr(rtpSdp.toString());
		info.setTimescale(timescale);
		info.setSDPTypeId(this.sdpTypeId);		
		return info;
	}

}
