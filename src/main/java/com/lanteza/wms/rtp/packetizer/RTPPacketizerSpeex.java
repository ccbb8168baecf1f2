/*
 * Turns FLV Speex audio packets into RTP payload blocks and builds the SDP description for the
 * track. handleAMFPacket first lets rtcpSender emit any due RTCP. It then splits the audio bytes
 * after the one-byte FLV tag header into chunks of at most maxPacketSize bytes, each padded to a
 * multiple of four and all sharing one RTP timestamp. It queues them as pending blocks and writes
 * them out with writePendingBlocks. getDescribeInfo fills the timescale and channels fields and
 * reports them with sdpTypeId.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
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

public class RTPPacketizerSpeex extends RTPPacketizerAudioBase implements IRTPPacketizer{
	/**
	 * Upper bound of Speex payload bytes per RTP block, not counting the 12 header bytes or the
	 * padding.
	 */
	protected int maxPacketSize = 1438;
	protected List<RTPPacketFragment> pendingFragments = new ArrayList<RTPPacketFragment>();

	protected int timescale = -1;
	protected int channels = -1;

	public RTPPacketizerSpeex()
	{
		sdpTypeId = 96;
	}
	
	@Override
	public int handleAMFPacket(OutputStream os, IMediaStream stream, RTPTrack sinkTrack, AMFPacket amfPacket, long ts)
	{
		int bytesWritten = 0;
		bytesWritten += this.rtcpSender.sendRTCP(os, this, stream, sinkTrack, amfPacket, ts);
		
		try
		{
			// FLV audio codec 11 is Speex
			if (amfPacket.getSize() < 2 || FLVUtils.getAudioCodec(amfPacket.getFirstByte()) != 11)
				return bytesWritten;

			// The payload skips the FLV header byte, which is why srcPos starts at 1. For example,
			// a 3000-byte packet leaves 2999 bytes, split as 1438, 1438 and 123. The last chunk
			// gets 1 pad byte (123 % 4 = 3), so its array is 12 + 123 + 1 = 136 bytes.
			int origPktRemaining = amfPacket.getSize() - 1;
			byte[] srcData = amfPacket.getData();
			int srcPos = 1;
			int dstPos = 0;

			// Converts milliseconds to the track's clock; ts = 1000 with a 16000 timescale gives
			// 16000.
			long timecode = ts*sinkTrack.getTimescale()/1000;
			do
			{
				int writeCnt = maxPacketSize;
				if(writeCnt > origPktRemaining-dstPos)
					writeCnt = origPktRemaining-dstPos;
				int pad=0;
				if (writeCnt%4 > 0)
					pad = 4-writeCnt%4;
				// 12 bytes are reserved for the RTP header
				byte[] data = new byte[12+writeCnt+pad];
				// The block holds the array reference, so filling it after queuing is fine:
				// nothing is written until writePendingBlocks runs after the loop.
				addPendingBlock(new PendingBlock(data,data.length,timecode));
				
				System.arraycopy(srcData, srcPos+dstPos, data, 12, writeCnt);
				
				// Padding is 0x7f followed by 0xff bytes up to the four-byte boundary.
				for(int i=0;i<pad;i++)
					data[12+writeCnt+i]=(i == 0)?(byte)0x7f:(byte)0xff;
				
				dstPos+=writeCnt;
			}
			while (dstPos < origPktRemaining);
			
			bytesWritten += writePendingBlocks(os, sinkTrack, sdpTypeId);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerSpeex.class).error(FileChunk.equals(-1 - -16, "")+e.toString());
			e.printStackTrace();
		}

		return bytesWritten;
	}

	@Override
	public int flushPackets(OutputStream os, IMediaStream stream, RTPTrack sinkTrack)
	{
		// Every call to handleAMFPacket writes all of its blocks, so nothing stays buffered to
		// flush.
		return 0;
	}

	@Override
	public RTPDescribeInfo getDescribeInfo(RTPTrack sinkTrack, IMediaStream stream, AMFPacket audioCfgBuf, AMFPacket videoCfgBuf, int audioBitrate, int videoBitrate)
	{
		StringBuffer sdpStr = new StringBuffer();

		channels = 1;
		// The timescale is taken from the videoBitrate argument. It falls back to 16000 only when
		// it is not positive and an audio config is present.
		timescale = videoBitrate;

		try
		{
			if (audioCfgBuf != null)
			{
				byte[] data = audioCfgBuf.getData();
				if(timescale <= 0)
					timescale = 16000;
				// Bit 0 of the FLV audio header byte is the sound type; when set, the stream is
				// reported as stereo.
				if((data[0]&0x01) == 0x01)
					channels = 2;
			}
			sdpStr.append(FileChunk.equals(94 + 42, "") + sdpTypeId + FileChunk.equals(65 - 61, "") + timescale +""+channels + FileChunk.equals(437 / 74, ""));

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerSpeex.class).error(Base64.lastIndexOf("", -13 - -16)+e.toString());
		}
		// Built even after an exception, with whatever SDP text had been appended by then.
		RTPDescribeInfo describeInfo = new RTPDescribeInfo();
		describeInfo.setSDPStr(sdpStr.toString());
		describeInfo.setTimescale(timescale);
		describeInfo.setChannels(channels);
		describeInfo.setSDPTypeId(sdpTypeId);
		
		return describeInfo;
	}
}
