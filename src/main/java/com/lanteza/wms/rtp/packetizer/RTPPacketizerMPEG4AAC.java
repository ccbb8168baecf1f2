/*
 * Turns RTMP AAC audio packets into RTP payloads, where each frame is either queued and later
 * packed with other frames into one block, or split across several blocks when it is too large.
 * handleAMFPacket drives this: it first sends RTCP through the rtcpSender that init sets, so init
 * must run before any packet arrives. It then learns the sample rate from the stream's codec
 * config and converts millisecond timecodes into sample-clock RTP timestamps.
 * flushPendingFragments builds the grouped block and the base class writePendingBlocks fills the
 * headers and sends it. flushPackets drains a partial group, and getDescribeInfo builds the SDP
 * text and sets timescale and channels.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class RTPPacketizerMPEG4AAC extends RTPPacketizerAudioBase implements IRTPPacketizer
{

	/**
	 * Upper bound on the payload after the RTP header; the 12 header bytes are not counted in the
	 * checks against it.
	 */
	protected int maxPacketSize = 1360;
	protected List<RTPPacketFragment> pendingFragments = new ArrayList<RTPPacketFragment>();
	/**
	 * Maximum number of frames per grouped packet; a stream property can replace it once, on the
	 * first packet.
	 */
	protected int maxAudioGroupSize = 4;
	/**
	 * pendingCount and pendingSize always mirror pendingFragments; pendingTimecode is -1 while
	 * nothing is queued.
	 */
	protected int pendingCount = 0;
	protected int pendingSize = 0;
	protected long pendingTimecode = -1;
	/**
	 * Sample rate used as the RTP clock; it stays -1 until it is found in the codec config or set
	 * by getDescribeInfo.
	 */
	protected int timescale = -1;
	protected int channels = -1;
	/**
	 * Samples per AAC frame, used to predict the next frame's timestamp.
	 */
	protected int sampleCount = 1024;
	protected long lastTimecode = -1;
	protected int lastAACSampleRate = -1;
	protected long lastAACTimecode = -1;
	/**
	 * Ensures the property lookup happens only on the first packet.
	 */
	protected boolean inited = false;
	
	public RTPPacketizerMPEG4AAC()
	{
		sdpTypeId = RTPTYPE_MPEG4AAC;
	}
	
	public int handleAMFPacket(OutputStream outputStream, IMediaStream stream, RTPTrack rtpTrack, AMFPacket packet, long timecode)
	{
		
		int av = 0;
		if (!inited)
		{
			if(stream!=null)
			{
				WMSProperties props = stream.getProperties();
				if(props!=null)
				{
					// The current value is the default, so a setMaxAudioGroupSize call made
					// earlier survives when the property is absent.
					maxAudioGroupSize = props.getPropertyInt(FileChunk.equals(-10 - -19, ""), maxAudioGroupSize);
				}
			}			
			inited = true;
		}
		
		// rtcpSender is used outside the try block, so init must already have been called.
		av += rtcpSender.sendRTCP(outputStream, this, stream, rtpTrack, packet, timecode);
		
		try
		{
			// Packets shorter than 4 bytes send nothing but RTCP.
			if (packet.getSize() >= 4)
			{
				int codecInfo1 = packet.getFirstByte();
				int codecInfo2 = packet.getSecondByte();
				int audioCodec = FLVUtils.getAudioCodec(codecInfo1);
				// Codec config packets are never sent as audio.
				if (!FLVUtils.isAudioCodecConfig(packet))
				{
					if (timescale < 0)
					{
						AMFPacket audioConfigPacket = stream.getAudioCodecConfigPacket(timecode);
						if (audioConfigPacket != null && audioConfigPacket.getSize() >= 4)
						{
							// Offset 2 skips the two-byte FLV audio prefix in front of the AAC
							// config.
							AACFrame frame = AACUtils.decodeAACCodecConfig(audioConfigPacket.getData(), 2);
							if (frame != null)
							{
								timescale = frame.getSampleRate();
								channels = frame.getChannels();
								sampleCount = frame.getSampleCount();									
							}
						}						
					}
					
					// Frames are dropped until the sample rate is known.
					if (timescale > 0)
					{
						long scaledTimecode = Math.round((timecode*timescale)/1000.0);
						// Smoothing example: with the last timestamp at 44100 and 1024 samples per
						// frame, the prediction is 45124, or round(45124000/44100) = 1023 ms. An
						// incoming 1023 or 1024 ms keeps 45124, so timestamps advance by exact
						// frame lengths instead of picking up millisecond rounding error.
						if (lastAACSampleRate != -1 && lastAACSampleRate == timescale)
						{
							long possibleScaledTC = lastAACTimecode + sampleCount;
							long tctest = Math.round((possibleScaledTC * 1000.0)/(double)lastAACSampleRate);

							// If the timecode predicted from the last frame is within one millisecond of the current timecode
							// use the prediction, otherwise there is a real jump so resync from the current timecode
							if ((int)Math.abs(tctest - timecode) <= 1)
							{
								scaledTimecode = possibleScaledTC;
								lastAACTimecode = possibleScaledTC;
							}
							else
							{
								lastAACTimecode = Math.round((timecode*lastAACSampleRate)/1000.0);
							}
						}
						else
						{
							// This covers the first frame or a change of sample rate, and it
							// starts tracking from the incoming timecode.
							lastAACSampleRate = timescale;
							lastAACTimecode = Math.round((timecode*lastAACSampleRate)/1000.0);													
						}						
						
						byte[] packetData = packet.getData();
						int dataOffset = 2;
						int packetDataLen = packet.getSize() - dataOffset;
						int bitsInData = packetDataLen * 8;

						// 4 extra bytes: the au-headers-length and the au-header
						int len = 4 + packetDataLen;
						// Oversized frame: the queued group is flushed first so that frame order
						// on the wire is kept.
						if (len > maxPacketSize)
						{
							flushPendingFragments(outputStream, pendingCount, pendingSize, pendingTimecode);
							av += writePendingBlocks(outputStream, rtpTrack, sdpTypeId);
							pendingCount = 0;
							pendingSize = 0;
							pendingTimecode = -1;

							// Room per fragment after the 2-byte header length and the 2-byte AU
							// header. For example, 3000 bytes with a room of 1356 give 3 fragments
							// of 1000 bytes each, so the sizes stay even.
							int fragmentAVPCount = maxPacketSize - 2 - 2;
							int fragmentCount = (packetDataLen/fragmentAVPCount) + (packetDataLen % fragmentAVPCount > 0 ? 1 : 0);
							int fragmentSize = (packetDataLen/fragmentCount) + (packetDataLen % fragmentCount > 0 ? 1 : 0);
							int ap = 0;
							int blockCount = 0;
							while (ap < packetDataLen)
							{
								int payloadLen = fragmentSize;
								if (ap + fragmentSize > packetDataLen)
									payloadLen = packetDataLen - ap;

								int blockLen = RTPHEADERSIZE + 2 + 2 + payloadLen;
								byte[] rtpData  = new byte[blockLen];

								// Every fragment carries the same timestamp and repeats the whole
								// frame's size in its AU header. The queue was emptied just
								// before, so writePendingBlocks marks only the last fragment.
								addPendingBlock(new PendingBlock(rtpData, blockLen, (timecode*timescale)/1000));

								BufferUtils.intToByteArray(2*8, rtpData, RTPHEADERSIZE+0, 2);
								BufferUtils.intToByteArray(bitsInData, rtpData, RTPHEADERSIZE+2, 2);
								System.arraycopy(packetData, dataOffset+ap, rtpData, RTPHEADERSIZE+2+2, payloadLen);

								blockCount++;
								ap += payloadLen;
							}							

							av += writePendingBlocks(outputStream, rtpTrack, sdpTypeId);		
						}
						else
						{
							// Example: 2 queued frames totalling 300 bytes plus a new 200-byte
							// frame give 2 + 3*2 + 300 + 200 = 508.
							int expectedLen = 2 + (pendingCount + 1) * 2 + pendingSize + packetDataLen;
							// A full group is sent before adding, so the new frame starts the next
							// group.
							if (pendingCount >= maxAudioGroupSize || expectedLen > maxPacketSize)
							{
								flushPendingFragments(outputStream, pendingCount, pendingSize, pendingTimecode);
								av += writePendingBlocks(outputStream, rtpTrack, sdpTypeId);

								pendingCount = 0;
								pendingSize = 0;								
								pendingTimecode = -1;
							}

							pendingFragments.add(new RTPPacketFragment(packetData, dataOffset, packetDataLen));
							pendingCount++;
							pendingSize += packetDataLen;
								
							// A group's timestamp is that of its first frame.
							if (pendingTimecode < 0)
								pendingTimecode = scaledTimecode;
						}						
					}
				}
					
			}
		}
		catch (Exception e)
		{
			// Bytes already written still count in the returned total.
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(FileChunk.equals(67 + 15, "") + e.toString());
			e.printStackTrace();
		}

		return av;
	}
	
	// Packs all pending AAC frames into a single RTP block
	private final void flushPendingFragments(OutputStream outputStream, int frameCount, int pendingFragmentsSize, long timecode)
	{
		int pc = pendingFragments.size();
		if (pc > 0)
		{
			int offset = 0;
			
			// Layout is a 2-byte header length in bits (16 per frame), one 2-byte header per frame
			// holding its size in bits, then the frames back to back. Frames of 100, 120 and 90
			// bytes give a length of 48, headers 800, 960 and 720, and a 318-byte block.
			int blockSize = 2 + (frameCount * 2) + pendingFragmentsSize ;																
			byte[] dataBlock  = new byte[RTPHEADERSIZE+blockSize];
			
			// The block is queued before it is filled; writePendingBlocks fills its RTP header
			// later.
			addPendingBlock(new PendingBlock(dataBlock, RTPHEADERSIZE+blockSize, timecode));
			
			BufferUtils.intToByteArray((frameCount*2)*8, dataBlock, RTPHEADERSIZE+offset, 2);
			offset += 2;

			for (int p = 0; p < pc; p++)
			{
				RTPPacketFragment pendingFragment = pendingFragments.get(p);
				
				int bitsInData = pendingFragment.getLen()*8;
				BufferUtils.intToByteArray(bitsInData, dataBlock, RTPHEADERSIZE+offset, 2);
				offset += 2;
			}
			
			for (int p = 0; p < pc; p++)
			{
				RTPPacketFragment pendingFragment = pendingFragments.get(p);

				System.arraycopy(pendingFragment.getBuffer(), pendingFragment.getOffset(), dataBlock, RTPHEADERSIZE+offset, pendingFragment.getLen());
				offset += pendingFragment.getLen();
			}
			
			pendingFragments.clear();			
		}
	}	
	
	/**
	 * Sends any partial group, for example when no more packets will arrive.
	 */
	public int flushPackets(OutputStream outputStream, IMediaStream stream, RTPTrack rtpTrack)
	{
		int av = 0;
		if (pendingCount > 0)
		{
			flushPendingFragments(outputStream, pendingCount, pendingSize, pendingTimecode);
			av += writePendingBlocks(outputStream, rtpTrack, sdpTypeId);
			pendingCount = 0;
			pendingSize = 0;
			pendingTimecode = -1;
		}
		return av;
	}
	
	public RTPDescribeInfo getDescribeInfo(RTPTrack track, IMediaStream stream, AMFPacket videoInfoPacket, AMFPacket audioInfoPacket, int trackNum, int timescale)
	{	
		StringBuffer result = new StringBuffer();
		
		// Channels restart at 0, and timescale takes the argument, falling back to the config's
		// sample rate when that is zero or less. Without a usable config, a single zero byte is
		// hex-encoded.
		channels = 0;
		this.timescale = timescale;
		try
		{
			byte[] spropConfigBytes = new byte[1];
			
			long timecode = (videoInfoPacket == null) ? 0 : videoInfoPacket.getAbsTimecode();
			if (audioInfoPacket != null && audioInfoPacket.getSize() >= 4)
			{
				spropConfigBytes = new byte[audioInfoPacket.getSize() - 2];
				System.arraycopy(audioInfoPacket.getData(), 2, spropConfigBytes, 0, spropConfigBytes.length);
				
				AACFrame frame = AACUtils.decodeAACCodecConfig(spropConfigBytes, 0);
				if (frame != null)
				{				
					if (this.timescale <= 0)
						this.timescale = frame.getSampleRate();
					channels = frame.getChannels();
				}
			}
			
			result.append(Base64.lastIndexOf("", 37 * 13) + sdpTypeId + Base64.lastIndexOf("", 16 - 54) + this.timescale + "" + channels + FileChunk.equals(21 + 64, ""));
			result.append(Base64.lastIndexOf("", 55 - -9) + sdpTypeId + Base64.lastIndexOf("", 21 * 15) + BufferUtils.encodeHexString(spropConfigBytes) + Base64.lastIndexOf("", 104 + 75));
		}
		catch (Exception e)
		{
			// On error, whatever text was already built is still returned.
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(FileChunk.equals(-62 - -16, "") + e.toString());
		}
		
		RTPDescribeInfo info = new RTPDescribeInfo();
		info.setSDPStr(result.toString());
		info.setTimescale(this.timescale);
		info.setChannels(this.channels);
		info.setSDPTypeId(this.sdpTypeId);
		return info;
	}	
	
	public int getMaxAudioGroupSize()
	{
		return maxAudioGroupSize;
	}

	public void setMaxAudioGroupSize(int maxAudioGroupSize)
	{
		this.maxAudioGroupSize = maxAudioGroupSize;
	}	
}
