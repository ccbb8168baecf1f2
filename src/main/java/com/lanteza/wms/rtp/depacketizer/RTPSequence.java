/*
 * Reads bytes 2 and 3 of each RTP header and keeps the result as a long.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.wms.rtp.model.RTPTrack;

/**
 * The RTP sequence number (16 bits, RFC 3550 5.1) extended across its rollovers.
 */
public class RTPSequence
{
	/**
	 * -1 until the first packet. The first sequence number is then taken as it stands.
	 */
	private long value = -1;

	public void handleRTPPacket(RTPTrack rtpTrack, byte[] buffer, int offset, int len)
	{
		if (len < 4)
			return;
		int seq = ((buffer[offset + 2] & 0xff) << 8) | (buffer[offset + 3] & 0xff);
		if (value == -1)
		{
			value = seq;
			return;
		}
		// Keeps the current rollover count and moves the candidate by 65536 when it lies more than
		// half the range from the last value. Example: 65535, then sequence 2, gives 65538.
		long base = value & ~0xffffL;
		long candidate = base | seq;
		if (candidate - value > 0x8000)
			candidate -= 0x10000;
		else if (value - candidate > 0x8000)
			candidate += 0x10000;
		value = candidate;
	}

	public long longValue()
	{
		return value;
	}
}
