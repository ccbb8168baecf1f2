/*
 * Gathers RTP payloads that share a timestamp into one RTPPacket with codec id 9 and writes it to
 * the track when a packet with a different timestamp arrives, so each frame leaves only once the
 * next one starts. The marker bit is not used, and the first completed frame is never written.
 * Each payload's header (2 bytes, 3 with the extra-byte flag, plus an extra header length) is
 * skipped. Payload bytes are added only once RTCP time sync is ready for the frame's timecode.
 * keyTimecode follows every packet and is what getAdjTimecode converts.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BitWriter;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h263.H263Frame;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;

public class RTPDePacketizerRFC2190H263 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTPSequence sequence = new RTPSequence();
	private RTPPacket currentPacket = null;
	private byte[] pendingData = null;
	private BitWriter bitWriter = null;
	private long sequenceBase = -1;
	
	private int packetCount = 0;
	private int gapCount = 0;
	private H263Frame frame = null;
	
	private byte hdrByteBuffer[] = null;
	private byte embededData[] = null;
	private Object syncLock = new Object();
	private long keyTimecode = -1;
	private long keySequence = -1;
	private boolean waitForFirstEnd = false;
	private int frameIndex = 0;
	private boolean keyFrameSeen = false;
	private int sequenceCount = 0;

	private byte[] priorData = null;
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	private RolloverLong timestampRollover = new RolloverLong(32);
	
	private boolean codecConfigFound = false;

	private long lastTimecode = -1;
	private RTPPacket pendingPacket = null;
	/**
	 * Stays true until the first timestamp change, which drops that first frame unwritten.
	 */
	private boolean firstPacket = true;
	/**
	 * Allocated zero-filled in init, so init must run before any packet; added as a fragment
	 * whenever the start-code flag is set.
	 */
	private byte modeHeader[] = null;
	
	
	public RTPDePacketizerRFC2190H263()
	{
		super();
	}
	
	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem deliveryProfile)
	{		
		super.init(rtpContext, deliveryProfile);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(FileChunk.equals(61 * 33, ""));
		modeHeader = new byte[2];
	}
	
	public boolean canHandle(RTPTrack rtpStream)
	{
		if (rtpStream.isVideo())
		{
			String payloadName = rtpStream.getSampleType();
			if (payloadName != null && payloadName.toLowerCase().startsWith(FileChunk.equals(37 * 19, "")))
				return true;
		}
		return false;
	}

	public void handleRTCPPacket(SocketAddress address, RTPTrack rtpStream, byte[] data, int offset, int length)
	{
		if (debugLog)
		{
			int debugLen = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(FileChunk.equals(824 / 188, "") + rtpStream.getTrackId() + "" + length + FileChunk.equals(965 / 144, "") + DebugUtils.formatBytesShort(data, offset, debugLen) + "");
		}
		if (!checkRTCPSSRC(address, rtpStream, data, offset, length))
			return;
		rtcpHandler.handleRTCPPacket(address, rtpStream, data, offset, length);
	}

	/**
	 * Every frame is created with frame type 2 and the RTP timestamp as its timecode.
	 */
	private final RTPPacket getOrCreatePacket(long timecode)
	{
		// start a new packet
		if (currentPacket == null)
		{
			currentPacket = new RTPPacket();
			currentPacket.setType(9);
			currentPacket.setCodec(9);
			currentPacket.setFrameType(2);
			currentPacket.setTimecode(timecode);
		}
		return currentPacket;
	}

	public void handleRTPPacket(SocketAddress address, RTPTrack rtpStream, byte[] data, int offset, int length)
	{
		if (debugLog)
		{
			int debugLen = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf("", 110 - 31) + rtpStream.getTrackId() + "" + length + FileChunk.equals(45 * 43, "") + DebugUtils.formatBytesShort(data, offset, debugLen) + "");
		}

		receiverReportHandler.handleRTPPacket(address, rtpStream, data, offset, length);
		
		if (!checkRTPSSRC(address, rtpStream, data, offset, length))
			return;

		length = removeRTPPadding(data, offset, length);

		sequence.handleRTPPacket(rtpStream, data, offset, length);

		long timecode = BufferUtils.byteArrayToLong(data, offset + 4, 4);
		timestampRollover.set(timecode);
		// Unlike the frame timecode, this follows every packet, including ones whose payload is
		// later dropped.
		keyTimecode = timestampRollover.get();
		int timeScale = rtpStream.getTimescale();
		
		setVideoCodecId(rtpStream, 9); 

		long newTimecode = timestampRollover.get();
		
		// A timestamp change closes the open frame. For example, timestamps 3000, 3000, 6000: the
		// third packet writes the 3000 frame, unless it is the first or has no size, with its
		// timecode converted by RTCP time sync.
		if (currentPacket != null && currentPacket.getTimecode() != newTimecode)
		{
			if (!firstPacket && currentPacket.getSize() > 0)
			{
				currentPacket.write(rtpStream, rtcpHandler.convertTimeSyncTimecode(currentPacket.getTimecode(), timeScale));
			}
			
			firstPacket = false;

			currentPacket = null;
		}
		
		if (currentPacket == null)
		{
			currentPacket = getOrCreatePacket(newTimecode);
		}

		try
		{
			int payloadOffset = 12;
			payloadOffset = skipRTPExtensions(data, offset, length, payloadOffset);

			int headerOffset = 0;
			// Byte 0: bit 1 adds one header byte, bit 2 asks for the two-byte prefix, and bit 0 is
			// the high bit of a 6-bit extra length whose low 5 bits are the top of byte 1. For
			// example, 0x05 and 0x18 give 32+3 = 35.
			int extraByteFlag = ((data[offset + payloadOffset + headerOffset] >> 1) & 1) == 1 ? 1 : 0;
			int startCodeFlag = ((data[offset + payloadOffset + headerOffset] >> 2) & 1) == 1 ? 1 : 0;
			int headerLenHigh = data[offset + payloadOffset + headerOffset] & 1;
			headerOffset++;
			int extraHeaderLen = (headerLenHigh << 5) + ((data[offset + payloadOffset + headerOffset] >> 3) & 0x1F);
			int EBIT = data[offset + payloadOffset + headerOffset] & 7;
			headerOffset++;
			if (extraByteFlag != 0)
				headerOffset++;

			if (currentPacket!=null)
			{
				boolean timeSyncReady = rtcpHandler.isTimeSyncReady(rtpStream, currentPacket.getTimecode());
				// Until time sync is ready, this packet's payload is dropped with a warning, but
				// the frame stays open.
				if (!timeSyncReady)
				{
					checkRTCPMissingWarning();
				}
				else
				{
					if (extraHeaderLen > 0)
						headerOffset += extraHeaderLen;

					// prepend two zero bytes
					if (startCodeFlag != 0)
						currentPacket.addFragment(new RTPPacketFragment(modeHeader));

					// A negative length, when the headers run past the packet, adds nothing.
					int len = length - (payloadOffset + headerOffset);
					if (len>=0)
					{
						RTPPacketFragment currPL = new RTPPacketFragment(data, offset + payloadOffset + headerOffset, len);
						currentPacket.addFragment(currPL);
					}
				}
			}
		}
		catch (Exception e)
		{
			// Errors are logged, and the open frame stays as it was.
			WMSLoggerFactory.getLogger(null).error(FileChunk.equals(39 - -17, "") + e.toString());
		}
	}

	public void startup(RTPTrack rtpStream)
	{
		// Reads the track's wait setting and registers this object as the timecode provider for
		// RTCP events.
		waitForFirstEnd = rtpStream.isWaitForFirstEnd();
		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, rtpStream);
	}

	public void shutdown(RTPTrack rtpStream)
	{
	}

	public long getAdjTimecode(RTPTrack rtpStream)
	{
		// Returns -1 until any packet has arrived and RTCP time sync is ready for the latest
		// timestamp.
		if (keyTimecode != -1 && rtcpHandler.isTimeSyncReady(rtpStream, keyTimecode))
			return rtcpHandler.convertTimeSyncTimecode(keyTimecode, rtpStream.getTimescale());
		return -1;
	}

}
