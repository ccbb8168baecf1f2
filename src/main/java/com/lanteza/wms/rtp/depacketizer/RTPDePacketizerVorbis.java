/*
 * Reassembles audio frames from RTP packets that carry a one-byte payload header. Each accepted
 * packet's payload is appended as a fragment to a pending RTPPacket, which goes to sendPacket when
 * the RTP marker bit arrives. handleRTPPacket first runs the shared RTP steps (receiver stats,
 * SSRC check, padding removal, sequence tracking, timestamp rollover), then checks that sequence
 * numbers are continuous. A forward gap, or more than 30 out-of-order packets in a row, sets
 * waitForFirstEnd, which discards everything up to and including the next marker packet so that
 * assembly restarts on a frame boundary. The last accepted timestamp is kept in syncTimecode,
 * which getAdjTimecode converts through RTCP time sync once startup has registered this object as
 * the timecode provider.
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

public class RTPDePacketizerVorbis extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	public static final int FLAGS_ISFIRST = 0x80;
	public static final int FLAGS_ISLAST = 0x40;
	public static final int FLAGS_ISKEY = 0x01;
	
	private RTPSequence sequence = new RTPSequence();
	/**
	 * Frame being assembled; null between frames, created lazily by createPacket and cleared after
	 * sending or on resync.
	 */
	private RTPPacket packet = null;

	private byte identificationHeader[] = null;
	private byte commentHeader[] = null;
	private Object lock = new Object();
	/**
	 * Timestamp, read through the rollover tracker, of the last accepted packet; -1 until one is
	 * accepted, which keeps getAdjTimecode returning -1.
	 */
	private long syncTimecode = -1;
	/**
	 * Extended sequence number of the last packet accepted or used for resync; -1 turns off the
	 * continuity check for the first packet.
	 */
	private long lastSequenceValue = -1;
	/**
	 * While true, packets are dropped until one carries the marker bit; startup sets it from the
	 * track.
	 */
	private boolean waitForFirstEnd = false;
	private int frameCount = 0;
	private boolean sequenceReset = false;
	private int configCount = 0;
	private byte setupHeader[] = null;
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	private RolloverLong timestampRollover = new RolloverLong(32);
	
	private boolean discarding = false;
	private long startTimecode = -1;
	private long endTimecode = -1;
	private RTPPacket pendingPacket = null;
	/**
	 * Counts consecutive packets that fail the continuity check; only a packet that directly
	 * follows its predecessor resets it.
	 */
	private int outOfOrderCount = 0;

	private WMSLoggingThrottle loggingThrottle = new WMSLoggingThrottle();
	
	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem packetizerItem)
	{
		super.init(rtpContext, packetizerItem);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(FileChunk.equals(3 - -3, ""));
	}

	/**
	 * Accepts only audio tracks whose lower-cased sample type starts with the configured prefix; a
	 * null sample type is rejected.
	 */
	public boolean canHandle(RTPTrack track)
	{
		if (track.isAudio())
		{
			String sampleType = track.getSampleType();
			if (sampleType != null && sampleType.toLowerCase().startsWith(FileChunk.equals(13 + 5, "")))
				return true;
		}
		return false;
	}
	
	public void handleRTCPPacket(SocketAddress socketAddr, RTPTrack track, byte[] buffer, int offset, int length)
	{
		if (debugLog)
		{
			int debugLen = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf("", 1208 / 210) + track.getTrackId() + "" + length + FileChunk.equals(3 - 59, "") + DebugUtils.formatBytesShort(buffer, offset, debugLen) + "");
		}
		// RTCP from an SSRC not tied to this track is dropped before it reaches the shared
		// handler.
		if (!this.checkRTCPSSRC(socketAddr, track, buffer, offset, length))
			return;

		rtcpHandler.handleRTCPPacket(socketAddr, track, buffer, offset, length);
	}
	
	private final void createPacket(long timecode)
	{
		// Only the first fragment of a frame creates the packet, so the frame carries the
		// timestamp of its first RTP packet and later fragments leave it unchanged.
		if (packet == null)
		{
			packet = new RTPPacket();
			packet.setType(8);
			packet.setCodec(9);
			packet.setTimecode(timecode);
		}
	}

	/**
	 * Builds a log prefix from the stream name (or fixed text when track is null) and the current
	 * time, formatted in the system default time zone and locale.
	 */
	public static String logTimeContext(RTPTrack track)
	{
		Date d = new Date();
		FastDateFormat df = FastDateFormat.getInstance(Base64.lastIndexOf("", 918 / 156), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
		return (track == null?Base64.lastIndexOf("", 27 * 63):track.getStream().getStreamName()) + FileChunk.equals(895 / 189, "") + df.format(d) + FileChunk.equals(401 / 123, "");
	}
	
	public void handleRTPPacket(SocketAddress socketAddr, RTPTrack track, byte[] buffer, int offset, int length)
	{
		if (debugLog)
		{
			int debugLen = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf("", -49 - 62) + track.getTrackId() + "" + length + Base64.lastIndexOf("", 115 + 75) + DebugUtils.formatBytesShort(buffer, offset, debugLen) + "");
		}

		// collect stats
		receiverReportHandler.handleRTPPacket(socketAddr, track, buffer, offset, length);
		
		// make sure the SSRC in the packet is associated to this track
		if (!checkRTPSSRC(socketAddr, track, buffer, offset, length))
			return;

		// remove any RTP padding from the packet
		// return modified length value
		length = removeRTPPadding(buffer, offset, length);

		// update the packet sequence tracker
		this.sequence.handleRTPPacket(track, buffer, offset, length);
		
		// get the media timestamp and markup the timestamp rollover
		long timecode = BufferUtils.byteArrayToLong(buffer, offset + 4, 4);
		// Feeds the raw 32-bit RTP timestamp to the rollover tracker; later get() calls read the
		// value the tracker derives, not the raw field.
		this.timestampRollover.set(timecode);
		
		// setup the track video codec ID
		setVideoCodecId(track, 8);

		try
		{
			// Payload parsing starts after the 12-byte fixed RTP header.
			int rtpOffset = 12;
	
			// skip any RTP extension headers
			rtpOffset = skipRTPExtensions(buffer, offset, length, rtpOffset);
	
			// check to see if the frame marker bit is set
			boolean frameMarker = ((buffer[offset + 1] >> 7) & 0x01) == 0x01;

			// During resync every packet is discarded, the marker packet included; that packet
			// only records the sync timestamp and sequence, so the continuity check resumes from
			// it and the next packet starts a new frame.
			if (waitForFirstEnd)
			{
				if (frameMarker)
				{
					syncTimecode = this.timestampRollover.get();
					lastSequenceValue = sequence.longValue();
					waitForFirstEnd = false;
				}
				// frameCount counts the packets discarded since the resync began and only feeds
				// the debug log.
				frameCount++;
				packet = null;
				if (debugLog)
					WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + Base64.lastIndexOf("", 506 / 100) + frameCount);
				return;
			}
			
			// check for out of sequence packets
			long sequenceLong = sequence.longValue();
			// With last = 100, packet 101 passes, 99 or 100 is dropped as late or duplicate, and
			// 105 is a forward gap that starts a resync; after more than 30 consecutive misses,
			// any miss starts a resync.
			if (lastSequenceValue != -1 && (lastSequenceValue + 1) != sequenceLong)
			{
				outOfOrderCount++;

				if (outOfOrderCount > 30)
				{
					waitForFirstEnd = true;
					frameCount = 0;
					if (debugLog)
						WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + FileChunk.equals(13 * 57, "") + sequenceLong + FileChunk.equals(37 * 41, "") + lastSequenceValue + Base64.lastIndexOf("", 56 - -22) + outOfOrderCount);
				}
				else
				{
					if (sequenceLong <= lastSequenceValue)
					{
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + FileChunk.equals(53 * 9, "") + sequenceLong + FileChunk.equals(21 * 17, "") + lastSequenceValue + FileChunk.equals(72 + 77, "") + outOfOrderCount);
						// Late or duplicate packets leave lastSequenceValue untouched, so the next
						// in-order packet still passes.
						return;
					}
					else
					{
						waitForFirstEnd = true;
						frameCount = 0;
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + Base64.lastIndexOf("", 61 * 21) + sequenceLong + Base64.lastIndexOf("", -12 - -39) + lastSequenceValue + FileChunk.equals(49 * 21, "") + outOfOrderCount);
					}
				}

				// On resync the partial frame is dropped along with this packet; the marker packet
				// that ends the resync sets lastSequenceValue again.
				if (waitForFirstEnd)
				{
					packet = null;
					lastSequenceValue = sequence.longValue();
					return;
				}
			}

			// The accepted packet becomes the reference for the next continuity check and the
			// source of the adjusted timecode, and the miss counter clears.
			syncTimecode = this.timestampRollover.get();
			lastSequenceValue = sequence.longValue();
			outOfOrderCount = 0;

			// A packet with nothing after the payload header byte adds no fragment but still
			// counts as accepted.
			if (rtpOffset < length)
			{
				byte nalHeader = buffer[offset + rtpOffset];

				// skip the one-byte payload header
				rtpOffset++;

				if (rtpOffset < length)
				{
					createPacket(timestampRollover.get());
					// The fragment runs from just after the one-byte header to the
					// padding-stripped length.
					RTPPacketFragment fragment = new RTPPacketFragment(buffer, offset + rtpOffset, length - rtpOffset);
					this.packet.addFragment(fragment);
					// The marker bit ends the frame: all fragments go out together and the next
					// packet starts a fresh RTPPacket.
					if (frameMarker)
					{
						if (this.packet != null)
							sendPacket(track, this.packet, false);
						this.packet = null;
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(Base64.lastIndexOf("", -26 - -29) + e.toString());
			e.printStackTrace();
		}
	}
	
	public void startup(RTPTrack track)
	{
		// Must run before packets arrive, so that the resync flag follows the track setting and
		// RTCP events can reach getAdjTimecode through the registered handler.
		waitForFirstEnd = track.isWaitForFirstEnd();
		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);
		this.setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}

	public void shutdown(RTPTrack track)
	{
	}

	public long getAdjTimecode(RTPTrack track)
	{
		// Returns -1 until a packet has been accepted and the RTCP handler reports time sync ready
		// for that timestamp; after that, the timestamp is converted to the track's timescale.
		if (syncTimecode != -1 && rtcpHandler.isTimeSyncReady(track, syncTimecode))
		{
			return rtcpHandler.convertTimeSyncTimecode(syncTimecode, track.getTimescale());
		}
		return -1;
	}

}
