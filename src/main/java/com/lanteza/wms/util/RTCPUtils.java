/*
 * Builds RTCP sender-report packets by copying a byte template and writing the track's SSRC,
 * timestamps and counters into it at fixed offsets, and converts millisecond timestamps to 64-bit
 * NTP format.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPTrack;

public class RTCPUtils
{
	/**
	 * Unix milliseconds at 2^32 seconds after the NTP epoch, where the 32-bit seconds field wraps:
	 * 4294967296 − 2208988800 = 2085978496 s.
	 */
	protected static final long msb0baseTime = 2085978496000L;
	/**
	 * Unix milliseconds of the NTP epoch in 1900, so subtracting it gives milliseconds since 1900.
	 */
	protected static final long msb1baseTime = -2208988800000L;
	
	public static final byte[] SR_PACKET = { };
	
	public static byte[] createSenderReport(RTPTrack track, long ntptimestamp, long rtptimestamp, long packetcount, long bytecount)
	{
		byte[] sr = null;
		try
		{
			// The output is a copy of the template, so the template's length fixes the packet
			// size; the fields written below occupy bytes 4 through 27.
			sr = new byte[SR_PACKET.length];
			System.arraycopy(SR_PACKET, 0, sr, 0, sr.length);
			int offset = 4;
	
			BufferUtils.longToByteArray(track.getSSRC(), sr, offset, 4);		// SSRC
			offset += 4;
	
			BufferUtils.longToByteArray(ntptimestamp, sr, offset, 8);			// NTPTimestamp
			offset += 8;
	
			BufferUtils.longToByteArray(rtptimestamp, sr, offset, 4);			// RTPTimestamp
			offset += 4;
	
			BufferUtils.longToByteArray(packetcount, sr, offset, 4);			// senderPc
			offset += 4;
	
			BufferUtils.longToByteArray(bytecount, sr, offset, 4);			// senderBc
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTCPUtils.class).error(FileChunk.equals(22 + 20, "") + e.toString());
			e.printStackTrace();
		}
		return sr;
	}
	
	/**
	 * Worked example: 1500 ms gives tmp 2208988801500, seconds 2208988801 and fraction 500 × 2^32
	 * / 1000 = 0x80000000, so the result is 2208988801 << 32 | 0x80000000.
	 */
	public static long toNtpTime(long timestamp)
	{
		boolean useMSB0 = timestamp < msb0baseTime;
		long tmp = useMSB0 ? timestamp - msb1baseTime : timestamp - msb0baseTime;
		long seconds = tmp / 1000L;
		// Multiplying before dividing keeps sub-millisecond precision of the 32-bit fraction; 999
		// × 2^32 still fits in a long.
		long fraction = (tmp % 1000L) * 0x100000000L / 1000L;
		// Times before the wrap keep the top bit of the seconds set; later times count from
		// msb0baseTime with that bit clear, so both ranges fit in 32 bits.
		if (useMSB0)
			seconds |= 0x80000000L;
		return seconds << 32 | fraction;
	}

}
