/*
 * Rebuilds video frames from RTP packets of tracks whose lowercased sample type starts with a
 * fixed prefix, and hands each finished frame to sendPacket. The payload after the RTP header and
 * one descriptor byte is appended as a fragment to a pending packet. The first fragment of a frame
 * creates that packet, and it is sent when a packet has the marker bit set. Sequence numbers are
 * tracked: a forward gap, or more than 30 mismatches in a row, drops the partial frame and starts
 * a wait that discards packets until the next marker. Late or duplicate packets are ignored.
 * keyframeTimecode holds the timestamp of the last accepted packet, and getAdjTimecode converts it
 * through RTCP time sync.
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

public class RTPDePacketizerVP8 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	public static final int FLAGS_ISFIRST = 0x80;
	public static final int FLAGS_ISLAST = 0x40;
	public static final int FLAGS_ISKEY = 0x01;

	private RTPSequence sequence = new RTPSequence();
	private RTPPacket pendingPacket = null;
	private byte[] cachedBytes = null;
	private byte[] scratchBytes = null;
	private Object lock = new Object();
	/**
	 * Despite its name, this is updated on every accepted packet, including the marker packet that
	 * ends a wait.
	 */
	private long keyframeTimecode = -1;
	/**
	 * Holds -1 until the first accepted packet, which turns off the gap check for that packet.
	 */
	private long lastSequenceNumber = -1;
	/**
	 * While this is true, every packet is discarded; a packet with the marker bit set clears it.
	 */
	private boolean waitingForKeyframe = false;
	private int skippedPacketCount = 0;
	private boolean pendingFlag = false;
	private int unusedCount = 0;
	private byte[] unusedBytes = null;
	private RTCPEventHandlerGeneric genericRtcpHandler = new RTCPEventHandlerGeneric();
	private RolloverLong timestamp = new RolloverLong(32);
	private boolean pendingConfig = false;
	private long lastTimecode = -1;
	private long lastKeyTimecode = -1;
	private RTPPacket unusedPacket = null;
	/**
	 * Counts sequence mismatches since the last in-order packet and is reset to 0 by each in-order
	 * packet.
	 */
	private int gapCount = 0;
	private WMSLoggingThrottle loggingThrottle = new WMSLoggingThrottle();

	@Override
	public void init(RTPContext context, RTPDePacketizerItem item)
	{
		super.init(context, item);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(FileChunk.equals(38 + 95, ""));
	}

	public boolean canHandle(RTPTrack track)
	{
		if (track.isVideo())
		{
			String sampleType = track.getSampleType();
			if (sampleType != null && sampleType.toLowerCase().startsWith(FileChunk.equals(115 + 61, "")))
				return true;
		}
		return false;
	}

	public void handleRTCPPacket(SocketAddress address, RTPTrack track, byte[] buffer, int pos, int length)
	{
		if (debugLog)
		{
			int maxLength = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(FileChunk.equals(39 + 2, "") + track.getTrackId() + "" + length + Base64.lastIndexOf("", 8 + 31) + DebugUtils.formatBytesShort(buffer, pos, maxLength) + "");
		}
		if (!checkRTCPSSRC(address, track, buffer, pos, length))
			return;
		rtcpHandler.handleRTCPPacket(address, track, buffer, pos, length);
	}

	/**
	 * Only the first fragment of a frame creates the packet, so the frame keeps the timecode of
	 * its first RTP packet. Frame type 2 is the default and becomes 1 when the frame ends on a key
	 * flag.
	 */
	private final void ensurePendingPacket(long timecode)
	{
		if (pendingPacket == null)
		{
			pendingPacket = new RTPPacket();
			pendingPacket.setType(9);

			pendingPacket.setCodec(8);
			pendingPacket.setFrameType(2);
			pendingPacket.setTimecode(timecode);

		}
	}

	/**
	 * Builds a log prefix from the stream name, or fixed text when track is null, followed by the
	 * current time formatted in the system default time zone and locale.
	 */
	public static String logTimeContext(RTPTrack track)
	{
		String logStr = "";
		Date d = new Date();
		FastDateFormat fdf = FastDateFormat.getInstance(Base64.lastIndexOf("", 9 * 55), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
		return (track == null ? FileChunk.equals(64 + 58, "") : track.getStream().getStreamName()) + FileChunk.equals(-73 + 84, "") + fdf.format(d) + Base64.lastIndexOf("", 29 * 23);
	}

	public void handleRTPPacket(SocketAddress address, RTPTrack track, byte[] buffer, int pos, int length)
	{
		if (debugLog)
		{
			int maxLength = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(FileChunk.equals(23 - 24, "") + track.getTrackId() + "" + length + Base64.lastIndexOf("", -51 - -8) + DebugUtils.formatBytesShort(buffer, pos, maxLength) + "");
		}
		receiverReportHandler.handleRTPPacket(address, track, buffer, pos, length);
		if (!checkRTPSSRC(address, track, buffer, pos, length))
			return;

		length = removeRTPPadding(buffer, pos, length);

		sequence.handleRTPPacket(track, buffer, pos, length);

		long currentTimeCode = BufferUtils.byteArrayToLong(buffer, pos + 4, 4);
		timestamp.set(currentTimeCode);

		setVideoCodecId(track, 8);

		try
		{
			int headerSize = 12;
			int extOffset = skipRTPExtensions(buffer, pos, length, headerSize);

			// The marker bit is the top bit of the second RTP header byte, and here it marks the
			// last packet of a frame.
			int marker = (buffer[pos + 1] >> 7) & 0x1;

			if (waitingForKeyframe)
			{
				// The marker packet itself is still dropped, but its sequence number and timestamp
				// become the reference, so the next packet starts a new frame.
				if (marker == 1)
				{
					keyframeTimecode = timestamp.get();
					lastSequenceNumber = sequence.longValue();
					waitingForKeyframe = false;
				}
				skippedPacketCount++;
				pendingPacket = null;

				if (debugLog)
					WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + Base64.lastIndexOf("", 329 / 50) + skippedPacketCount);

			}
			else
			{
				boolean skipPacket = false;

				long sequenceNumber = sequence.longValue();
				// Example: with last 100, current 101 passes; current 103 counts a gap and is a
				// forward jump, so the frame is dropped and a wait starts; current 99 counts a gap
				// and is ignored.
				if (lastSequenceNumber != -1 && lastSequenceNumber + 1 != sequenceNumber)
				{
					gapCount++;

					// Once more than 30 mismatches pile up without an in-order packet, even a late
					// packet forces the wait.
					if (gapCount > 30)
					{
						waitingForKeyframe = true;
						skippedPacketCount = 0;
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + Base64.lastIndexOf("", 5 * 27) + sequenceNumber + FileChunk.equals(25 - 19, "") + lastSequenceNumber + FileChunk.equals(-56 - 45, "") + gapCount);
						skipPacket = true;
					}
					else if (sequenceNumber > lastSequenceNumber)
					{
						waitingForKeyframe = true;
						skippedPacketCount = 0;
						skipPacket = true;
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + Base64.lastIndexOf("", -33 - 11) + sequenceNumber + FileChunk.equals(31 * 39, "") + lastSequenceNumber + Base64.lastIndexOf("", 9 + 13) + gapCount);
					}
					else
					{
						// ignore unordered frames
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + FileChunk.equals(29 - 14, "") + sequenceNumber + FileChunk.equals(694 / 152, "") + lastSequenceNumber + FileChunk.equals(1225 / 188, "") + gapCount);
						return;
					}
				}

				if (skipPacket)
				{
					pendingPacket = null;
					// The skipped packet becomes the reference, so the packet right after it
					// counts as in order.
					lastSequenceNumber = sequence.longValue();
					return;
				}

				keyframeTimecode = timestamp.get();
				lastSequenceNumber = sequence.longValue();
				gapCount = 0;

				int offset = 0 + extOffset;

				// An empty payload, or one holding only the descriptor byte, is dropped before any
				// pending packet is created.
				if (offset >= length)
					return;

				// The first payload byte is consumed here and not copied into the fragment; its
				// low bit is read as the key flag.
				int run = buffer[pos + offset++];
				boolean isKey = (run & 0x01) == 1;

				if (offset >= length)
					return;

				ensurePendingPacket(timestamp.get());
				RTPPacketFragment fragment = new RTPPacketFragment(buffer, pos + offset, length - offset);
				pendingPacket.addFragment(fragment);

				if (marker == 1)
				{
					if (pendingPacket != null)
					{
						// Only the descriptor byte of the frame's last packet decides whether the
						// frame is marked as a key frame.
						if (isKey)
							pendingPacket.setFrameType(1);
						// isKey is passed as false, so the key status reaches the writer only
						// through the frame type.
						sendPacket(track, pendingPacket, false);
					}
					pendingPacket = null;
				}

			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(Base64.lastIndexOf("", 17 * 41) + e.toString());
			e.printStackTrace();
		}
	}

	public void startup(RTPTrack track)
	{
		// When the track asks to wait for the first frame end, reception starts in the discarding
		// state.
		waitingForKeyframe = track.isWaitForFirstEnd();
		genericRtcpHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(genericRtcpHandler);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}

	public void shutdown(RTPTrack track)
	{
	}

	public long getAdjTimecode(RTPTrack track)
	{
		if (keyframeTimecode != -1 && rtcpHandler.isTimeSyncReady(track, keyframeTimecode))
			return rtcpHandler.convertTimeSyncTimecode(keyframeTimecode, track.getTimescale());
		return -1L;
	}

}
