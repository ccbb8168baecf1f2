/*
 * Builds each sender report with RTCPUtils from the stream's normalized NTP time, the timecode in
 * track clock units and the packetizer's packet and octet counts. The report is then written
 * through the track.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.RTCPUtils;

import java.io.OutputStream;

/**
 * Sends an RTCP sender report (RFC 3550 6.4.1) on a packetizer's track with its first packet
 * and then every SENDINTERVAL milliseconds of stream time.
 */
public class RTPPacketizerRTCPSender implements IRTPPacketizerRTCPSender
{
	public static final long SENDINTERVAL = 5000;

	/**
	 * -1 until the first report, so the first call always sends.
	 */
	private long lastSendTimecode = -1;

	/**
	 * The sender needs no setup; all of its state comes from sendRTCP's arguments.
	 */
	public void init(IApplicationInstance appInstance, RTPSession rtpSession, IRTPPacketizer packetizer)
	{
	}

	public int sendRTCP(OutputStream outputStream, IRTPPacketizer packetizer, IMediaStream stream, RTPTrack rtpTrack, AMFPacket packet, long timecode)
	{
		// Skips while the timecode is less than SENDINTERVAL past the last report. With the last
		// at 10000, 14999 skips and 15000 sends. A timecode earlier than the last one sends at
		// once.
		if (lastSendTimecode != -1 && timecode >= lastSendTimecode && timecode - lastSendTimecode < SENDINTERVAL)
			return 0;
		lastSendTimecode = timecode;

		long ntpTimecode = rtpTrack.getRTPStream().getNormalizedNTPTimecode(timecode);
		// Converts milliseconds to track clock units. For example, 2000 ms at a timescale of 90000
		// gives 180000.
		long rtpTimecode = (timecode * rtpTrack.getTimescale()) / 1000;
		byte[] sr = RTCPUtils.createSenderReport(rtpTrack, ntpTimecode, rtpTimecode, packetizer.getPacketCount(), packetizer.getRTCPOctetCount());
		// lastSendTimecode has already moved, so after an empty report the next try waits a full
		// interval.
		if (sr == null || sr.length == 0)
			return 0;
		return rtpTrack.sendRCTPMessage(outputStream, sr, 0, sr.length);
	}
}
