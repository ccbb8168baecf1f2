package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;

/**
 * Receiver side statistics of an incoming RTP track (RFC 3550 6.4.2): packets received and the
 * extended highest sequence number.
 */
public class RTPReceiverReportHandler
{
	private RTPSequence sequence = new RTPSequence();
	private long packetCount = 0;
	private long ssrc = -1;

	public void handleRTPPacket(SocketAddress remoteAddress, RTPTrack rtpTrack, byte[] buffer, int offset, int len)
	{
		if (len < 12)
			return;
		sequence.handleRTPPacket(rtpTrack, buffer, offset, len);
		ssrc = ((long)(buffer[offset + 8] & 0xff) << 24) | ((buffer[offset + 9] & 0xff) << 16) | ((buffer[offset + 10] & 0xff) << 8) | (buffer[offset + 11] & 0xff);
		packetCount++;
	}
}
