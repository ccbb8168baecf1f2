/*
 * Turns RTP packets from audio tracks whose lowercased sample type starts with a fixed prefix into
 * audio packets written to the track, one per RTP packet. Each packet goes through the receiver
 * report handler, the SSRC check, padding removal and the sequence tracker. Its 32-bit RTP
 * timestamp is then extended and stored as timecode, which getAdjTimecode also reads. The payload,
 * minus trailing fill bytes, becomes a single fragment. That fragment is written with an
 * RTCP-synchronised timecode, or dropped when time sync is not ready. startup registers the
 * generic RTCP handler with this object as its timecode provider.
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

public class RTPDePacketizerSpeex extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTCPEventHandlerGeneric genericRtcpHandler = new RTCPEventHandlerGeneric();
	private RTPSequence sequence = new RTPSequence();
	/**
	 * Latest extended RTP timestamp; it stays -1 until the first accepted RTP packet, and while it
	 * is -1 getAdjTimecode returns -1.
	 */
	private long timecode = -1L;
	private RolloverLong timestamp = new RolloverLong(32);
	/**
	 * Non-null only inside a single handleRTPPacket call; it is cleared after each packet whether
	 * or not the packet was written.
	 */
	private RTPPacket pendingPacket = null;
	private int fragmentCount = 0;
	/**
	 * Cleared after the first warning, so a timescale other than 16000 is logged once per
	 * instance.
	 */
	private boolean timescaleWarningPending = true;

	@Override
	public void init(RTPContext context, RTPDePacketizerItem item)
	{
		super.init(context, item);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(FileChunk.equals(43 * 29, ""));
	}

	public boolean canHandle(RTPTrack track)
	{
		if (track.isAudio())
		{
			String sampleType = track.getSampleType();
			if (sampleType != null && sampleType.toLowerCase().startsWith(Base64.lastIndexOf("", 1292 / 235)))
				return true;
		}
		return false;
	}

	public void handleRTCPPacket(SocketAddress address, RTPTrack track, byte[] buffer, int pos, int length)
	{
		if (debugLog)
		{
			int maxLength = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf("", 10 + 38) + track.getTrackId() + "" + length + FileChunk.equals(736 / 114, "") + DebugUtils.formatBytesShort(buffer, pos, maxLength) + "");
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
			WMSLoggerFactory.getLogger(null).debug(FileChunk.equals(68 + 123, "") + track.getTrackId() + "" + length + FileChunk.equals(22 - -10, "") + DebugUtils.formatBytesShort(buffer, pos, maxLength) + "");
		}

		receiverReportHandler.handleRTPPacket(address, track, buffer, pos, length);
		if (!checkRTPSSRC(address, track, buffer, pos, length))
			return;

		length = removeRTPPadding(buffer, pos, length);

		sequence.handleRTPPacket(track, buffer, pos, length);

		int offset = 0;

		long currentTimeCode = BufferUtils.byteArrayToLong(buffer, pos + 4, 4);
		timestamp.set(currentTimeCode);
		// Stored for getAdjTimecode, so the RTCP timecode provider reports the most recent
		// packet's time.
		timecode = timestamp.get();

		int timeScale = track.getTimescale();
		int channels = track.getChannelCount();

		setAudioCodecId(track, 11);
		try
		{
			offset = skipRTPExtensions(buffer, pos, length, 12);

			if (pendingPacket == null)
			{
				pendingPacket = new RTPPacket();
				pendingPacket.setType(8);
				pendingPacket.setCodec(11);
				// Works out to channels + 1: mono gives 2 and stereo gives 3.
				int frameType = 0 + channels - 1 + 2;
				// 16000 is the only timescale that passes without the one-time warning; packets at
				// other rates are still processed.
				if (timeScale != 16000 && timescaleWarningPending)
				{
					WMSLoggerFactory.getLogger(null).warn(Base64.lastIndexOf("", 19 * 53));
					timescaleWarningPending = false;
				}
				pendingPacket.setFrameType(frameType);
				pendingPacket.setTimecode(timestamp.get());
			}

			// trailing 0xff / 0x7f bytes are excluded from the payload
			int endDataLen = 0;
			// Looks at the last two bytes, last first: 0xff counts and keeps looking, while 0x7f
			// counts and stops. A payload ending 0x7f 0xff trims 2 bytes and one ending 0xff 0x7f
			// trims 1, so at most 2 bytes are cut.
			for (int i = 1; i < 3; i++)
			{
				if (buffer[pos + length - i] == (byte)0xff || buffer[pos + length - i] == 0x7f)
				{
					endDataLen++;
					if (buffer[pos + length - i] == 0x7f)
						break;
					continue;
				}
				break;
			}

			RTPPacketFragment fragment = new RTPPacketFragment(buffer, pos + offset, length - (offset + endDataLen));
			pendingPacket.addFragment(fragment);
			fragmentCount++;

			// Readiness is checked against the packet's own timecode, which is the same extended
			// timestamp used for the conversion below.
			boolean isTimeReady = rtcpHandler.isTimeSyncReady(track, pendingPacket.getTimecode());

			if (!isTimeReady)
			{
				if (!isTimeReady)
					checkRTCPMissingWarning();
			}
			else
			{
				long adjTimecode = rtcpHandler.convertTimeSyncTimecode(timestamp.get(), timeScale);
				if (debugLog)
					pendingPacket.setDebugLog(true);
				pendingPacket.write(track, adjTimecode);
			}

			// Reset after every packet so the next one starts a new audio packet; fragments never
			// carry over between RTP packets.
			pendingPacket = null;
			fragmentCount = 0;
		}
		catch (Exception e)
		{
			// Errors are logged at debug level only, and the packet is lost.
			WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf("", 13 + 51) + e.toString());
		}
	}

	public void startup(RTPTrack track)
	{
		genericRtcpHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(genericRtcpHandler);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}

	public void shutdown(RTPTrack track)
	{
	}

	public long getAdjTimecode(RTPTrack track)
	{
		if (timecode != -1 && rtcpHandler.isTimeSyncReady(track, timecode))
			return rtcpHandler.convertTimeSyncTimecode(timecode, track.getTimescale());
		return -1L;
	}

}
