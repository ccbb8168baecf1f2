/*
 * Reads RTP and RTCP packets for a video track whose lowercased sample type starts with a fixed
 * prefix. RTCP packets that pass checkRTCPSSRC go to the inherited rtcpHandler. RTP packets go
 * through the receiver report handler, the SSRC check and padding removal, and then update the
 * sequence tracker. Their 32-bit RTP timestamp is then extended through a RolloverLong before the
 * payload header is read bit by bit. startup must run before packets arrive so that the generic
 * RTCP handler has this object as its timecode provider.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;

public class RTPDePacketizerSorensonVideo3 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTPSequence sequence = new RTPSequence();
	private long timecode = -1L;
	private RTCPEventHandlerGeneric genericRtcpHandler = new RTCPEventHandlerGeneric();
	private RolloverLong timestamp = new RolloverLong(32);
	private boolean waitForFirstEnd = false;

	@Override
	public void init(RTPContext context, RTPDePacketizerItem item)
	{
		super.init(context, item);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf("", 30 + 59));
	}

	public boolean canHandle(RTPTrack track)
	{
		if (track.isVideo())
		{
			String sampleType = track.getSampleType();
			// The sample type is lowercased before matching, so the prefix test ignores case, and
			// a null sample type means the track is not handled.
			if (sampleType != null && sampleType.toLowerCase().startsWith(Base64.lastIndexOf("", 636 / 199)))
				return true;
		}
		return false;
	}

	public void handleRTCPPacket(SocketAddress address, RTPTrack track, byte[] buffer, int pos, int length)
	{
		if (debugLog)
		{
			int maxLength = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(FileChunk.equals(-63 - 40, "") + track.getTrackId() + "" + length + Base64.lastIndexOf("", 63 * 29) + DebugUtils.formatBytesShort(buffer, pos, maxLength) + "");
		}
		if (!checkRTCPSSRC(address, track, buffer, pos, length))
			return;
		rtcpHandler.handleRTCPPacket(address, track, buffer, pos, length);
	}

	public void handleRTPPacket(SocketAddress address, RTPTrack track, byte[] buffer, int pos, int length)
	{
		if (debugLog)
		{
			int maxLength = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf("", -57 + 62) + track.getTrackId() + "" + length + Base64.lastIndexOf("", 30 + 1) + DebugUtils.formatBytesShort(buffer, pos, maxLength) + "");
		}

		// This handler is fed before the SSRC check and padding removal, so it sees every packet
		// exactly as it was received.
		receiverReportHandler.handleRTPPacket(address, track, buffer, pos, length);
		if (!checkRTPSSRC(address, track, buffer, pos, length))
			return;

		length = removeRTPPadding(buffer, pos, length);

		sequence.handleRTPPacket(track, buffer, pos, length);

		// Bytes 4 to 7 of the RTP fixed header hold the timestamp, and the RolloverLong was built
		// for 32-bit values.
		long currentTimeCode = BufferUtils.byteArrayToLong(buffer, pos + 4, 4);
		timestamp.set(currentTimeCode);

		track.getTimescale();
		setVideoCodecId(track, 2);
		try
		{
			{
				System.out.println(DebugUtils.formatBytes(buffer, pos, Math.min(length, 128)));
				System.out.println(Base64.lastIndexOf("", 57 - 10) + timestamp.get() + FileChunk.equals(57 * 45, "") + length +  Base64.lastIndexOf("", 16 + 98) + sequence.longValue());
			}

			int headerSize = 12;
			// The returned offset is relative to pos and starts from the 12-byte fixed header, so
			// it points at the first payload byte.
			int offset = skipRTPExtensions(buffer, pos, length, headerSize);

			int offsetAdjust = 0;

			// The reader's limit is the absolute end pos + length, so the skip is the absolute
			// payload start in bits; for pos 0 and a bare 12-byte header that is 96 bits.
			BitReader br = new BitReader(buffer, pos + length);
			br.skip((pos + offset + offsetAdjust) * 8);
			br.skip(1);
			br.getInt(1);
			br.getInt(1);
			br.getInt(1);
		}
		catch (Exception e)
		{
			// Any exception during parsing is logged at error level and swallowed, so one bad
			// packet does not stop later packets.
			WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf("", 11 * 45) + e.toString());
		}
	}

	public void startup(RTPTrack track)
	{
		waitForFirstEnd = track.isWaitForFirstEnd();
		genericRtcpHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(genericRtcpHandler);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}

	public void shutdown(RTPTrack track)
	{
	}

	public long getAdjTimecode(RTPTrack track)
	{
		// -1 marks a timecode that has not been set; until it is set and RTCP time sync is ready,
		// the caller gets -1.
		if (timecode != -1 && rtcpHandler.isTimeSyncReady(track, timecode))
			return rtcpHandler.convertTimeSyncTimecode(timecode, track.getTimescale());
		return -1L;
	}

}
