/*
 * Reassembles video payloads for tracks whose sample type starts with a configured prefix. Each
 * payload has a 2-byte header whose first byte carries a key-frame bit, a write bit, a 2-bit frame
 * type and a 2-bit codec selector. Any sequence gap discards the partial packet and waits for a
 * key frame. Fragments accumulate in one pending packet until a packet with the write bit arrives.
 * The packet is then written with an RTCP-converted timecode, or discarded if time sync is not
 * ready.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;

public class RTPDePacketizerScreenCodec extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTPSequence rtpSequence = new RTPSequence();
	/**
	 * Despite the name, holds the latest extended timestamp, updated on every packet before any
	 * dropping; getAdjTimecode converts it.
	 */
	private long firstTimecode = -1;
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	private RolloverLong timecodeRollover = new RolloverLong(32);
	private boolean waitForFrameStart = false;
	private RTPPacket pendingPacket = null;
	private long lastSequence = -1;
	/**
	 * Starts true, so nothing is assembled until the first key frame.
	 */
	private boolean waitForKeyFrame = true;

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpItem)
	{
		super.init(rtpContext, rtpItem);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(FileChunk.equals(-33 - -4, ""));
	}

	public boolean canHandle(RTPTrack rtpTrack)
	{
		if (rtpTrack.isVideo())
		{
			String sampleType = rtpTrack.getSampleType();
			// Compares the lowercased sample type against a fixed prefix; a null sample type never
			// matches.
			if (sampleType != null && sampleType.toLowerCase().startsWith(Base64.lastIndexOf("", -66 - 58)))
				return true;
		}

		return false;
	}

	public void handleRTCPPacket(SocketAddress sockAddr, RTPTrack rtpTrack, byte[] buffer, int offset, int length)
	{
		if (debugLog)
		{
			int dumpLength = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf("", 88 - 64)+rtpTrack.getTrackId()+""+length+FileChunk.equals(47 * 63, "")+DebugUtils.formatBytesShort(buffer, offset, dumpLength)+"");
		}

		if (!checkRTCPSSRC(sockAddr, rtpTrack, buffer, offset, length))
			return;

		rtcpHandler.handleRTCPPacket(sockAddr, rtpTrack, buffer, offset, length);
	}

	private final void clearPendingPacket()
	{
		pendingPacket = null;
	}

	/**
	 * Type, codec, frame type and timecode come only from the first fragment; later calls return
	 * the same packet unchanged. Selector 0 maps to codec 3, any other to 6.
	 */
	private final RTPPacket getOrCreatePacket(long timecode, int codecSelector, int frameType)
	{
		if (pendingPacket == null)
		{
			pendingPacket = new RTPPacket();
			pendingPacket.setType(9);
			pendingPacket.setCodec(codecSelector == 0 ? 3 : 6);
			pendingPacket.setFrameType(frameType);
			pendingPacket.setTimecode(timecode);
		}
		return pendingPacket;
	}

	public void handleRTPPacket(SocketAddress sockAddr, RTPTrack rtpTrack, byte[] buffer, int offset, int length)
	{
		if (debugLog)
		{
			int dumpLength = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf("", 37 * 5)+rtpTrack.getTrackId()+""+length+Base64.lastIndexOf("", 598 / 192)+DebugUtils.formatBytesShort(buffer, offset, dumpLength)+"");
		}

		receiverReportHandler.handleRTPPacket(sockAddr, rtpTrack, buffer, offset, length);

		if (!checkRTPSSRC(sockAddr, rtpTrack, buffer, offset, length))
			return;

		length = removeRTPPadding(buffer, offset, length);
		
		rtpSequence.handleRTPPacket(rtpTrack, buffer, offset, length);

		// get RTP timestamp
		long timecode = BufferUtils.byteArrayToLong(buffer, offset + 4, 4);
		timecodeRollover.set(timecode);
		firstTimecode = timecodeRollover.get();

		int timescale = rtpTrack.getTimescale();
		int bufferOffset;
		try
		{
			bufferOffset = skipRTPExtensions(buffer, offset, length, 12);

			int packetType = 0;
			// Example first byte 0x6A: key frame set, write bit set, frame type (0x6A >> 3) & 3 =
			// 1, codec (0x6A >> 1) & 3 = 1, giving codec id 6.
			boolean keyFrame = (buffer[offset+bufferOffset+packetType]&0x40)== 64 ? true : false;
			boolean tsPacket = (buffer[offset+bufferOffset+packetType]&0x20)== 32 ? true : false;
			int frameType = buffer[offset+bufferOffset+packetType]>>3&3;
			int codecType = buffer[offset+bufferOffset+packetType]>>1&3;
			
			// skip the 2-byte payload header
			bufferOffset += 2;
			
			setVideoCodecId(rtpTrack, codecType==0?3:6);

			RTPPacket rtpPacket = null;

			// The first packet (lastSequence -1) also counts as a gap, so a stream must begin with
			// a key frame.
			if (lastSequence == -1 || lastSequence + 1 != rtpSequence.longValue())
			{
				waitForKeyFrame = true;
				clearPendingPacket();
			}
			// The key-frame packet itself is kept as the first fragment.
			if (waitForKeyFrame && keyFrame)
				waitForKeyFrame = false;

			if (waitForKeyFrame)
			{
				// waiting for key frame
				clearPendingPacket();
			}
			else
			{
				rtpPacket = getOrCreatePacket(timecodeRollover.get(), codecType, frameType);

				RTPPacketFragment fragment = new RTPPacketFragment(buffer, offset + bufferOffset, length - bufferOffset);
				rtpPacket.addFragment(fragment);
			}

			if (rtpPacket != null)
			{
				// Without the write bit the packet stays pending and later fragments are appended
				// to it.
				if (tsPacket)
				{
					boolean tsReady = rtcpHandler.isTimeSyncReady(rtpTrack, rtpPacket.getTimecode());
					// If the RTCP "Sender Report" is not ready for the media timecode, log a warning
					// and do not write the packet.
					if (!tsReady)
					{
						clearPendingPacket();
						if (!tsReady)
							checkRTCPMissingWarning();
					}
					else
					{
						// Converts the current packet's timestamp, not the one stored when the
						// pending packet was created.
						long adjTimecode = rtcpHandler.convertTimeSyncTimecode(timecodeRollover.get(), timescale);
						if (debugLog)
						{
							rtpPacket.setDebugLog(true);
						}
						
						rtpPacket.write(rtpTrack, adjTimecode);
						clearPendingPacket();
					}
				}
			}
			
			// Updated even for dropped packets, so the next contiguous packet is not treated as a
			// gap.
			lastSequence = rtpSequence.longValue();
		}
		catch (Exception e)
		{
			// An exception before the sequence update leaves lastSequence stale, so the next
			// packet counts as a gap and waits for a key frame.
			WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf("", 504 / 146) + e.toString());
		}
	}

	public void startup(RTPTrack rtpTrack)
	{
		waitForFrameStart = rtpTrack.isWaitForFirstEnd();

		// Registers this object as the RTCP event handler's timecode source.
		rtcpEventHandler.setTimecodeProvider(this);
		this.rtcpHandler.addEventListener(rtcpEventHandler);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, rtpTrack);
	}

	public void shutdown(RTPTrack rtpTrack)
	{
	}

	// IRTPTimecodeProvider
	public long getAdjTimecode(RTPTrack rtpTrack)
	{
		// Stays -1 until a packet was seen and RTCP time sync is ready for its timestamp.
		long adjTimecode = -1;
		if (firstTimecode != -1 && rtcpHandler.isTimeSyncReady(rtpTrack, firstTimecode))
		{
			adjTimecode = rtcpHandler.convertTimeSyncTimecode(firstTimecode, rtpTrack.getTimescale());
		}
		return adjTimecode;
	}
}
