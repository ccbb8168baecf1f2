package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public abstract class RTPPacketizerBase implements IRTPPacketizer
{

	protected List<PendingBlock> pendingBlocks = new ArrayList<PendingBlock>();
	protected long sequence = 0;
	protected IRTPPacketizerRTCPSender rtcpSender = null;
	public static final int RTPHEADERSIZE = 12;
	public static final int UDPOVERHEAD = 28;
	protected AtomicLong packetCount = new AtomicLong();
	protected AtomicLong byteCount = new AtomicLong();
	protected boolean isRTPWrapped = false;

	protected String baseType = Base64.lastIndexOf("", 35 * 45);
	protected int sdpTypeId = 0;
	
	/**
	 * Holds a block of packet data, the number of bytes to send from it
	 * and its RTP timecode, so a frame can be sent in multiple pieces.
	 *
	 */
	protected class PendingBlock
	{
		byte[] data = null;
		int size = 0;
		long timecode = 0;

		public PendingBlock(byte[] data, int size, long timecode)
		{
			this.data = data;
			this.size = size;
			this.timecode = timecode;
		}
	}

	public void init(IApplicationInstance appInstance, RTPSession rtpSession)
	{
		rtcpSender = RTPPacketizerRTCPSenderFactory.getInstance(appInstance, rtpSession, this);
	}
	
	protected void addPendingBlock(PendingBlock pendingBlock)
	{
		pendingBlocks.add(pendingBlock);
	}

	protected void fillHeader(byte[] data, boolean isMarker, long sequence, long timecode, long ssrc, int sdpTypeId)
	{
	    data[0] = (byte)0x80;
	    int mbit = (isMarker) ? 0x80 : 0;
	    data[1] = (byte)(mbit + sdpTypeId);
	    BufferUtils.longToByteArray(sequence, data, 2, 2);
	    BufferUtils.longToByteArray(timecode, data, 4, 4);
	    BufferUtils.longToByteArray(ssrc, data, 8, 4);
	}

	public long getPacketCount()
	{
		return packetCount.get();
	}

	public long getByteCount()
	{
		return byteCount.get();
	}
	
	public long getRTCPOctetCount()
	{
		return byteCount.get() - (packetCount.get() * RTPHEADERSIZE);
	}
	
	/**
	 * This is a convenience method for writing all of the pendingBlocks for a packetizer
	 * to the stream.
	 * 
	 * @param outputStream  All of the queued data blocks will be written to this stream
	 * @param rtpTrack  This used for tracking the SSRC of the connection
	 * @param pt  This is the SDP payload type for the block. 
	 * @return  The number of bytes written to the stream
	 */
	protected int writePendingBlocks(OutputStream outputStream, RTPTrack rtpTrack, int pt)
	{
		int av = 0;
		int packetCount = pendingBlocks.size();
		long ssrc = rtpTrack.getSSRC();
		if (packetCount > 0)
		{
			for (int p = 0; p < packetCount; p++)
			{
				PendingBlock pendingBlock = pendingBlocks.get(p);
				sequence++;
				fillHeader(pendingBlock.data, p==packetCount-1, sequence, pendingBlock.timecode, ssrc, pt);
				rtpTrack.sendRTPMessage(outputStream, pendingBlock.data, 0, pendingBlock.size);
				av += pendingBlock.size;
				this.packetCount.incrementAndGet();
				this.byteCount.addAndGet(pendingBlock.size);
			}
			pendingBlocks.clear();
		}

		return av;
	}

	/**
	 * This tracks whether the packet data is wrapped in an RTP packet in RTMP.
	 *
	 * @return  true if the data is wrapped inside of an RTP packet (not true by default)
	 */
	public boolean isRTPWrapped()
	{
		return isRTPWrapped;
	}
	
	public void setRTPWrapped(boolean isRTPWrapped)
	{
		this.isRTPWrapped = isRTPWrapped;	
	}

	public void resetSequence()
	{
		sequence = 0;		
		
	}
	
	public int getNextSequence()
	{
		return (int)((sequence + 1l) & 0xffffl);
	}
	
	public void extractStreamInfo(RTPTrack rtpTrack, AMFPacket packet, AMFPacket packet2)
	{
		
	}	

	public int getSDPTypeId()
	{
		return sdpTypeId;
	}

	public void setSDPTypeId(int sdpTypeId)
	{
		this.sdpTypeId = sdpTypeId;
	}
	
}
