/*
 * Rebuilds H.264 access units from RTP packets, writing each NAL unit with a 4-byte big-endian
 * length prefix and grouping all NAL units that share one RTP timestamp into one packet.
 * handleRTPPacket extends the 32-bit timestamp and sends the pending packet when the timestamp
 * changes. It tracks sequence gaps, then either appends the raw payload (when start codes are
 * converted later) or parses single-NAL, STAP-A and FU-A payloads. The length of a reassembled
 * FU-A unit is patched in by flushFuaLength before the next NAL unit or send. sendPacket holds
 * each packet back by one, so a successor with an earlier timecode can retime it.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.RolloverLong;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.logging.WMSLoggingThrottle;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;

public class RTPDePacketizerRFC3984H264 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTPSequence rtpSequence = new RTPSequence();
	/**
	 * Packet for the current timestamp; created lazily by startNewPacket, sent and cleared when a
	 * packet with a new timestamp arrives.
	 */
	private RTPPacket pendingPacket = null;
	private byte configBuffer[] = null;
	private byte tempBuffer[] = null;
	private Object lock = new Object();
	/**
	 * Despite the name, set to the latest accepted extended timestamp on every in-order packet;
	 * getAdjTimecode converts it.
	 */
	private long firstTimecode = -1;
	/**
	 * -1 means no packet accepted yet, which disables the gap check.
	 */
	private long lastSequence = -1;
	/**
	 * While true, packets are dropped until the timestamp changes; set from the track in startup
	 * and after a sequence gap.
	 */
	private boolean waitForFrameStart = false;
	private int skippedPackets = 0;
	private boolean unusedFlag = false;
	/**
	 * Running FU-A byte count (NAL header plus fragment payloads) that flushFuaLength writes into
	 * the first four bytes of fragmentLengthBuffer.
	 */
	private int fragmentLengthOffset = 0;
	private byte fragmentLengthBuffer[] = null;
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	/**
	 * Extends the 32-bit RTP timestamp across wraparound so comparisons stay monotonic.
	 */
	private RolloverLong timecodeRollover = new RolloverLong(32);
	private boolean codecConfigFound = false;
	/**
	 * Timecode of the last packet actually passed to super.sendPacket; used to interpolate
	 * out-of-order timecodes.
	 */
	private long prevTimecode = -1;
	private long lastTimecode = -1;
	private RTPPacket previousPacket = null;
	/**
	 * Counts gaps since the last in-sequence packet; reset to 0 when a packet is accepted in
	 * order.
	 */
	private int lostCount = 0;
	private WMSLoggingThrottle loggingThrottle = new WMSLoggingThrottle();
	/**
	 * When true, payloads are appended unparsed and start codes are turned into lengths in
	 * sendPacket.
	 */
	private boolean convertStartCodes = false;

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpItem)
	{
		super.init(rtpContext, rtpItem);
		
		// Falls back to the field's current value (false) when the property is absent.
		convertStartCodes = properties.getPropertyBoolean(Base64.lastIndexOf("", 26 - 19), convertStartCodes);
	
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf("", 1224 / 184));
	}
	
	public boolean canHandle(RTPTrack rtpTrack)
	{
		if (rtpTrack.isVideo())
			return true;
		return false;
	}

	public void handleRTCPPacket(SocketAddress sockAddr, RTPTrack rtpTrack, byte[] buffer, int offset, int length)
	{
		if (debugLog)
		{
			int dumpLength = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(FileChunk.equals(1380 / 199, "")+rtpTrack.getTrackId()+""+length+FileChunk.equals(33 * 21, "")+DebugUtils.formatBytesShort(buffer, offset, dumpLength)+"");
		}

		if (!checkRTCPSSRC(sockAddr, rtpTrack, buffer, offset, length))
			return;

		rtcpHandler.handleRTCPPacket(sockAddr, rtpTrack, buffer, offset, length);
	}
	
	@Override
	protected boolean isCodecConfig(RTPTrack rtpTrack)
	{
		// Latches: once the track reports codec config, the flag stays true without asking again.
		if (codecConfigFound == false)
			codecConfigFound = rtpTrack.isCodecConfig();
		return codecConfigFound;
	}

	@Override
	protected byte[] getCodecConfig(RTPTrack rtpTrack)
	{
		return rtpTrack.getCodecConfig();
	}

	/**
	 * Writes the accumulated FU-A count big-endian into the reserved prefix, e.g. header 1 plus
	 * fragments 1000 and 500 gives 1501 = 00 00 05 DD. It must run before another NAL unit is
	 * prefixed or the packet is sent, or the prefix stays zero. Clearing afterwards makes a
	 * repeated call write nothing.
	 */
	private final void flushFuaLength()
	{
		if (fragmentLengthBuffer != null)
		{
			fragmentLengthBuffer[0] = (byte)((fragmentLengthOffset >> 24) & 0xff);
			fragmentLengthBuffer[1] = (byte)((fragmentLengthOffset >> 16) & 0xff);
			fragmentLengthBuffer[2] = (byte)((fragmentLengthOffset >> 8) & 0xff);
			fragmentLengthBuffer[3] = (byte)(fragmentLengthOffset & 0xff);
		}

		fragmentLengthBuffer = null;
		fragmentLengthOffset = 0;
	}

	/**
	 * Creates a packet only when none is pending, so every NAL unit with the same timestamp lands
	 * in one packet with fixed type, codec and frame type.
	 */
	private final void startNewPacket(long timecode)
	{
		if (pendingPacket == null)
		{
			int frameType = 0x01;

			pendingPacket = new RTPPacket();
			pendingPacket.setType(9);
			pendingPacket.setCodec(7);
			pendingPacket.setFrameType(frameType);
			pendingPacket.setTimecode(timecode);
		}
	}
	
    /**
     * Builds a log prefix from the stream name (or a fixed text when the track is null) and the
     * current time formatted in the system default zone and locale.
     */
    public static String logTimeContext(RTPTrack rtpTrack)
    {
    	String prepend = "";
    	
		Date d = new Date();
		FastDateFormat fastDateFormat = FastDateFormat.getInstance(FileChunk.equals(-45 - 30, ""), SystemUtils.defaultTimeZone,SystemUtils.defaultLocale);
		return (rtpTrack == null ? FileChunk.equals(125 - 123, "") : rtpTrack.getStream().getStreamName())+Base64.lastIndexOf("", 41 * 53)+fastDateFormat.format(d)+Base64.lastIndexOf("", 427 / 114);
    }

	public void handleRTPPacket(SocketAddress sockAddr, RTPTrack rtpTrack, byte[] buffer, int offset, int length)
	{
		// RFC 3984 - NAL unit types
		// 0 undefined
		// 1-23 NAL unit Single NAL unit packet per H.264 
		// 24 STAP-A Single-time aggregation packet 
		// 25 STAP-B Single-time aggregation packet 
		// 26 MTAP16 Multi-time aggregation packet 
		// 27 MTAP24 Multi-time aggregation packet 
		// 28 FU-A Fragmentation unit 
		// 29 FU-B Fragmentation unit 
		// 30-31 undefined

		if (debugLog)
		{
			int dumpLength = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf("", 48 - -45) + rtpTrack.getTrackId() + "" + length + Base64.lastIndexOf("", -58 - 35) + DebugUtils.formatBytesShort(buffer, offset, dumpLength) + "");
		}

		// Receiver-report statistics see every packet, including ones later rejected by the SSRC
		// check.
		receiverReportHandler.handleRTPPacket(sockAddr, rtpTrack, buffer, offset, length);

		if (!checkRTPSSRC(sockAddr, rtpTrack, buffer, offset, length))
			return;

		// From here on, length excludes RTP padding.
		length = removeRTPPadding(buffer, offset, length);
		
		rtpSequence.handleRTPPacket(rtpTrack, buffer, offset, length);
		
		// get RTP timestamp
		long timecode = BufferUtils.byteArrayToLong(buffer, offset + 4, 4);
		timecodeRollover.set(timecode);
		
		setVideoCodecId(rtpTrack, 7);

		try
		{
			boolean endFlag;
			
			endFlag = ((buffer[offset+1] >> 7) & 0x1) == 1 ? true : false;
			// end-bit
			
			boolean rfcCheck = false;
			// A timestamp change closes the frame: with timestamps 9000, 9000, 12000, the third
			// packet flushes the FU-A length and sends the packet built from the first two.
			// rfcCheck marks the first packet of a new timestamp, but only after a previous one
			// existed.
			if (timecodeRollover.get() != lastTimecode)
			{
				if (pendingPacket != null)
				{
					flushFuaLength();
					sendPacket(rtpTrack, pendingPacket, false);
				}
				pendingPacket = null;
			
				if (lastTimecode >= 0)
					rfcCheck = true;
				lastTimecode = timecodeRollover.get();
			}

			int payloadOffset = 12; // RTP header size
			// check for RTP extension and remove it from the payload
			payloadOffset = skipRTPExtensions(buffer, offset, length, payloadOffset);

			// While waiting, packets with an unchanged timestamp are discarded. The first packet
			// of a new timestamp resumes, and lastSequence is set one below it so the gap check
			// below passes.
			if (waitForFrameStart)
			{
				if (!rfcCheck)
				{
					skippedPackets++;
					pendingPacket = null;
					if (debugLog)
						WMSLoggerFactory.getLogger(null).debug(logTimeContext(rtpTrack)+Base64.lastIndexOf("", 1093 / 163)+skippedPackets);
					return;
				}
				firstTimecode = timecodeRollover.get();
				lastSequence = rtpSequence.longValue() - 1;//set to one value before as we aren't waiting for start
				waitForFrameStart = false;
			}

			long currSequence = rtpSequence.longValue();
			// With lastSequence 100 and current 103, this is a gap. Newer packets, or more than 30
			// gaps, start waiting for a new frame. Older packets are dropped without touching any
			// state.
			if (lastSequence != -1 && lastSequence + 1 != currSequence)
			{
				lostCount++;
				if (lostCount > 30)//allow up to 30 lost packets
				{
					if (debugLog)
						WMSLoggerFactory.getLogger(null).debug(logTimeContext(rtpTrack)+FileChunk.equals(5 - 10, "")+currSequence+Base64.lastIndexOf("", -53 - 58)+lastSequence+FileChunk.equals(716 / 155, "")+lostCount);
					waitForFrameStart = true;
					skippedPackets = 0;

				}
				else if (currSequence > lastSequence)//allow new packets
				{
					if (debugLog)
						WMSLoggerFactory.getLogger(null).debug(logTimeContext(rtpTrack)+Base64.lastIndexOf("", 15 + 74)+currSequence+FileChunk.equals(516 / 131, "")+lastSequence+FileChunk.equals(596 / 93, "")+lostCount);
					waitForFrameStart = true;
					skippedPackets = 0;
				}
				else //ignore old packets
				{
					if (debugLog)
						WMSLoggerFactory.getLogger(null).debug(logTimeContext(rtpTrack)+FileChunk.equals(217 / 39, "")+currSequence+FileChunk.equals(61 * 17, "")+lastSequence+FileChunk.equals(15 * 27, "")+lostCount);
					return;						
				}
				
				// The partial frame is discarded and lastSequence is moved to the current packet
				// so waiting starts from here.
				if (waitForFrameStart)
				{
					pendingPacket = null;
					lastSequence = rtpSequence.longValue(); ;
					return;
				}
			}
			// Reached only for in-sequence packets; updates state used by getAdjTimecode and the
			// next gap check.
			firstTimecode = timecodeRollover.get();
			lastSequence = rtpSequence.longValue();
			lostCount = 0;
			
			if (payloadOffset < length)
			{
				if (this.convertStartCodes)
				{
					startNewPacket(timecodeRollover.get());
					
					RTPPacketFragment fragmentNAL = new RTPPacketFragment(buffer, offset + payloadOffset, length - payloadOffset);
					pendingPacket.addFragment(fragmentNAL);
				}
				else
				{
					// The low 5 bits of the first payload byte give the NAL or packetization type.
					int nalType1 = buffer[offset + payloadOffset + 0] & 0x1F;
	
					// Type 30 is treated as a 12-byte prefix, skipped before the real type is read
					// again.
					if (nalType1 == 0x1E)
					{
						payloadOffset += 12;
						nalType1 = buffer[offset + payloadOffset + 0] & 0x1F;
					}
	
					// Single NAL unit: for 1200 bytes the prefix is 00 00 04 B0. The pending FU-A
					// length is flushed first so the earlier unit's prefix is final.
					if (nalType1 >= 0 && nalType1 <= 23)
					{
						// single NALU packet
						int fragmentByteCount = length - payloadOffset;
	
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(FileChunk.equals(7 * 29, "") + timecodeRollover.get() + FileChunk.equals(40 - 19, "") + fragmentByteCount);
	
						if (fragmentByteCount > 0)
						{
							startNewPacket(timecodeRollover.get());
	
							// prepend NALU length
							flushFuaLength();
	
							byte[] lengthBuffer = new byte[4];
	
							lengthBuffer[0] = (byte)((fragmentByteCount >> 24) & 0xFF);
							lengthBuffer[1] = (byte)((fragmentByteCount >> 16) & 0xFF);
							lengthBuffer[2] = (byte)((fragmentByteCount >> 8) & 0xFF);
							lengthBuffer[3] = (byte)(fragmentByteCount & 0xFF);
	
							RTPPacketFragment fragmentNALLength = new RTPPacketFragment(lengthBuffer, 0, lengthBuffer.length);
							pendingPacket.addFragment(fragmentNALLength);
	
							RTPPacketFragment fragmentNAL = new RTPPacketFragment(buffer, offset + payloadOffset, length - payloadOffset);
							pendingPacket.addFragment(fragmentNAL);
						}
					}
					else if (nalType1 == 0x18)
					{
						// STAP-A NALU
						// each NALU is preceded by a 2-byte length
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf("", 57 * 49) + timecodeRollover.get());
	
						// Walks 2-byte-length-prefixed units: with lengths 5 and 3 and
						// payloadLength 12, units start at offsets 2 and 9 and the loop ends at
						// offset 12. It stops on fewer than 2 bytes left, a zero length, or
						// reaching the end. An oversized length adds nothing and advances past the
						// end.
						int payloadLength = length - payloadOffset - 1; // payload without the STAP-A header byte
						int naluStart = offset + payloadOffset + 1;//skip type byte
						int naluOffset = 0;
	
						while (true)
						{
							if ((payloadLength - naluOffset) < 2)
								break;
	
							int naluLength = BufferUtils.byteArrayToInt(buffer, naluStart + naluOffset, 2);
							if (naluLength == 0)
								break;
	
							naluOffset += 2; // skip the NALU length data
	
							if (naluLength > 0 && naluLength <= (payloadLength - naluOffset))
							{
								int nalType2 = buffer[naluStart + naluOffset] & 0x1f;
	
								if (debugLog)
									WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf("", 5 - -22) + timecodeRollover.get() + FileChunk.equals(-11 - -58, "") + naluLength);
	
								// Only unit types 1 to 23, excluding 14, are copied into the
								// packet.
								if ((nalType2 >= 1 && nalType2 <= 23) && !(nalType2 == 14))
								{
									startNewPacket(timecodeRollover.get());
	
									// prepend NALU length
									flushFuaLength();
	
									byte[] lengthBuffer = new byte[4];
	
									lengthBuffer[0] = (byte)((naluLength >> 24) & 0xFF);
									lengthBuffer[1] = (byte)((naluLength >> 16) & 0xFF);
									lengthBuffer[2] = (byte)((naluLength >> 8) & 0xFF);
									lengthBuffer[3] = (byte)(naluLength & 0xFF);
	
									RTPPacketFragment fragmentNALLength = new RTPPacketFragment(lengthBuffer, 0, lengthBuffer.length);
									pendingPacket.addFragment(fragmentNALLength);
	
									RTPPacketFragment fragmentNAL = new RTPPacketFragment(buffer, naluStart + naluOffset, naluLength);
									pendingPacket.addFragment(fragmentNAL);
								}
							}
							naluOffset += naluLength;
	
							if (naluOffset >= payloadLength)
								break;
						}
					}
					else if (nalType1 == 0x1C)
					{
						// FU-A NALU
						if (payloadOffset + 1 < length)
						{
							boolean startBit = ((buffer[offset + payloadOffset + 1] >> 7) & 0x1) == 1 ? true : false; // start-bit
	
							if (debugLog)
								WMSLoggerFactory.getLogger(null).debug(FileChunk.equals(73 + 45, "") + timecodeRollover.get() + FileChunk.equals(66 - 63, "") + startBit);
	
							startNewPacket(timecodeRollover.get());
	
							if (startBit)
							{
								flushFuaLength();
	
								int fu_indicator = buffer[offset + payloadOffset + 0] & 0xff;
								int fu_header = buffer[offset + payloadOffset + 1] & 0xff;
	
								int nal_type = fu_header & 0x1f;
								// Rebuilds the original NAL header from the indicator's F/NRI bits
								// and the header's type: indicator 0x7C with header 0x85 gives
								// 0x60 | 0x05 = 0x65.
								int nal_header = (fu_indicator & 0xe0) | nal_type;
	
								int fuaFragementLength = length - payloadOffset - 2;
	
								// reserve space for length that will be filled in later
								fragmentLengthBuffer = new byte[5];
								fragmentLengthOffset = fuaFragementLength + 1;
	
								fragmentLengthBuffer[4] = (byte)(nal_header & 0xFF); // nal header
	
								RTPPacketFragment fragmentFUAHeader = new RTPPacketFragment(fragmentLengthBuffer, 0, fragmentLengthBuffer.length);
								pendingPacket.addFragment(fragmentFUAHeader);
							}
							else
								fragmentLengthOffset += length - payloadOffset - 2;
	
							// Every FU-A packet contributes its payload after the 2-byte indicator
							// and header.
							RTPPacketFragment fragmentNAL = new RTPPacketFragment(buffer, offset + payloadOffset + 2, length - payloadOffset - 2);
							pendingPacket.addFragment(fragmentNAL);
						}
					}
					else if (nalType1 == 0x19)
					{
						if (loggingThrottle.doLog())
							WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).warn(Base64.lastIndexOf("", 3 * 23));
					}
					else if (nalType1 == 0x1A)
					{
						if (loggingThrottle.doLog())
							WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).warn(Base64.lastIndexOf("", 16 + 57));
					}
					else if (nalType1 == 0x1B)
					{
						if (loggingThrottle.doLog())
							WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).warn(FileChunk.equals(753/174, ""));
					}
					else if (nalType1 == 0x1D)
					{
						if (loggingThrottle.doLog())
							WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).warn(FileChunk.equals(9+2,""));
					}
				}
			}
			
		}
		catch (Exception e)
		{
			// Exceptions are logged and swallowed; any pending packet and sequence state are kept
			// as they were.
			WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(Base64.lastIndexOf("", 29 * 61) + e.toString());
			e.printStackTrace();
		}
	}

	public void startup(RTPTrack rtpTrack)
	{
		waitForFrameStart = rtpTrack.isWaitForFirstEnd();

		// Registers this object as the timecode source for RTCP events before events can be
		// delivered.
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
		// Stays -1 until an in-order packet was accepted and RTCP time sync is ready for its
		// timestamp.
		long adjTimecode = -1;
		if (firstTimecode != -1 && rtcpHandler.isTimeSyncReady(rtpTrack, firstTimecode))
		{
			adjTimecode = rtcpHandler.convertTimeSyncTimecode(firstTimecode, rtpTrack.getTimescale());
		}
		return adjTimecode;
	}

	@Override
	protected void sendPacket(RTPTrack track, RTPPacket packet, boolean isFlush)
	{
		// Conversion happens on the complete packet before it is held back.
		if (convertStartCodes)
			packet.h264StartCodesToLengths();

		RTPPacket toSend = null;
		
		// packets are held back by one so an earlier-timecoded successor can adjust the previous one
		if (previousPacket != null)
		{
			RTPPacket previous = previousPacket;

			long prevTC = previous.getTimecode();
			long currTC = packet.getTimecode();
			
			// Example: last sent 3000, held packet 6000, new packet 4500. The held packet gets
			// timecode (3000 + 4500) / 2 = 3750 and an offset of convert(6000) - convert(3750).
			// Without a previous send, the new packet's timecode is used directly.
			if (currTC < prevTC) // out-of-order timecode: move previous back and keep the difference as offset
			{
				long newTC1 = currTC;
				long newTC2 = prevTC;
				if (prevTimecode != -1)
					newTC1 = (prevTimecode + currTC) / 2;

				int trackTimescale = track.getTimescale();
				long newTimecode1 = rtcpHandler.convertTimeSyncTimecode(newTC1, trackTimescale);
				long newTimecode2 = rtcpHandler.convertTimeSyncTimecode(newTC2, trackTimescale);

				previous.setTimecode(newTC1);
				previous.setTimeoffset(newTimecode2 - newTimecode1);
			}
			toSend = previous;
		}
		
		// The newest packet stays held until another arrives; isFlush applies to the previously
		// held packet that goes out now.
		previousPacket = packet;

		if (toSend != null)
		{
			prevTimecode = toSend.getTimecode();
			super.sendPacket(track, toSend, isFlush);
		}
	}
}
