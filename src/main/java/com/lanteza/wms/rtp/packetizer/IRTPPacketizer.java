package com.lanteza.wms.rtp.packetizer;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;

public interface IRTPPacketizer
{

	public int		RTPTYPE_RFC3984H264 = 97;
	public int		RTPTYPE_MPEG4AAC = 96;
	public int		RTPTYPE_MPEG4LATM = 96;
	public int		RTPTYPE_RFC2190H263 = 96;
	public int		RTPTYPE_SPEEX = 96;
	public int		RTPTYPE_MP3	= 14;
	public int		RTPTYPE_MP2T = 33;
	public String 	CRLF_STR = "\r\n";

	/**
	 * 
	 * @param outputStream  The socket output stream
	 * @param stream  The IMediaStream. This can be null if there is no associated IMediaStream with this IRTPPacketizer
	 * @param track   The RTPTrack used for this stream
	 * @param packet  The packet data. This will be the RTMP packet data if the RTPPacketizer expects to consume RTMP.
	 * @param extractedTimecode The extracted timecode in milliseconds for the packet
	 * @return  The number of bytes that have been written to the outputStream
	 */
	public int handleAMFPacket(OutputStream outputStream, IMediaStream stream, RTPTrack track, AMFPacket packet, long extractedTimecode);
	public int flushPackets(OutputStream outputStream, IMediaStream stream, RTPTrack track);
	public long getPacketCount();
	public long getByteCount();
	public long getRTCPOctetCount();

	public void extractStreamInfo(RTPTrack rtpTrack, AMFPacket packet, AMFPacket packet2);

	public RTPDescribeInfo getDescribeInfo(RTPTrack track, IMediaStream stream, AMFPacket videoInfoPacket, AMFPacket audioInfoPacket, int trackNum, int timescale);
	
	public boolean isRTPWrapped();
	public void setRTPWrapped(boolean isRTPWrapped);
	
	public int getSDPTypeId();
	public void setSDPTypeId(int id);
	public void resetSequence();
	public int getNextSequence();
	public void init(IApplicationInstance appInstance, RTPSession rtpSession);
	

}
