/*
 * RTCPHandler parses compound RTCP packets for a track. Each sender report records the NTP time
 * paired with an RTP timestamp, and each SDES chunk is passed to every listener. isTimeSyncReady
 * decides whether conversion may begin, and it may switch the track to plain RTP counting.
 * convertTimeSyncTimecode then maps timestamps to milliseconds, either from the sender report or
 * from the first timestamp seen. rtpTrack is recorded by both packet handling and readiness
 * checks, and conversion reads it.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Reads the RTCP packets of an incoming track (RFC 3550 6.4.1 sender report, 6.5 SDES) and turns
 * RTP timestamps into stream timecodes in milliseconds. With sender report sync the tracks of
 * a stream share one NTP time base; otherwise (or once the stream's RTCP wait time passes with
 * no sender report) a track counts from its first RTP timestamp.
 */
public class RTCPHandler
{
	/**
	 * Weak keys let finished streams be collected. The value is the NTP milliseconds of the first
	 * timestamp converted for that stream, which every track of the stream subtracts as a shared
	 * zero.
	 */
	private static final Map<RTPStream, long[]> streamBaseNTP = new WeakHashMap<RTPStream, long[]>();

	private IRTPDePacketizer dePacketizer = null;
	private List<IRTCPEventNotify> listeners = new ArrayList<IRTCPEventNotify>();
	private RTPTrack rtpTrack = null;
	private boolean srReceived = false;
	private long srNTPMillis = -1;
	private long srRTPTimestamp = -1;
	private long firstRTPTimestamp = -1;
	private long firstCheckTime = -1;
	private boolean useRTPTimecode = false;

	public RTCPHandler(IRTPDePacketizer dePacketizer)
	{
		this.dePacketizer = dePacketizer;
	}

	public void addEventListener(IRTCPEventNotify listener)
	{
		synchronized(listeners)
		{
			if (!listeners.contains(listener))
				listeners.add(listener);
		}
	}

	/**
	 * Seconds with the top bit set fall in the era from 1900; the rest fall in the era starting
	 * 2^32 seconds later. The fraction scales to milliseconds, e.g. 0x80000000 gives 500.
	 */
	public static long ntpToMillis(long ntpTimestamp)
	{
		long seconds = (ntpTimestamp >>> 32) & 0xffffffffL;
		long fraction = ntpTimestamp & 0xffffffffL;
		long millis = (fraction * 1000L) >>> 32;
		if ((seconds & 0x80000000L) != 0)
			return -2208988800000L + (seconds * 1000L) + millis;
		return 2085978496000L + (seconds * 1000L) + millis;
	}

	private static long readLong(byte[] buffer, int offset, int len)
	{
		long ret = 0;
		for (int i = 0; i < len; i++)
			ret = (ret << 8) | (buffer[offset + i] & 0xff);
		return ret;
	}

	public void handleRTCPPacket(SocketAddress remoteAddress, RTPTrack rtpTrack, byte[] buffer, int offset, int len)
	{
		this.rtpTrack = rtpTrack;
		int pos = offset;
		int end = offset + len;
		while (pos + 4 <= end)
		{
			int count = buffer[pos] & 0x1f;
			int packetType = buffer[pos + 1] & 0xff;
			// The length field counts 32 bit words minus one, so a field of 6 gives 28 bytes.
			int packetLen = (((buffer[pos + 2] & 0xff) << 8) | (buffer[pos + 3] & 0xff)) * 4 + 4;
			// Parsing stops at a packet that is not version 2 or that overruns the buffer; packets
			// before it are kept.
			if (((buffer[pos] >> 6) & 0x03) != 2 || pos + packetLen > end)
				break;

			// A sender report needs at least 20 bytes: the NTP time sits at offset 8 and the RTP
			// timestamp at offset 16.
			if (packetType == 200 && packetLen >= 20)
			{
				synchronized(this)
				{
					srNTPMillis = ntpToMillis(readLong(buffer, pos + 8, 8));
					srRTPTimestamp = readLong(buffer, pos + 16, 4);
					srReceived = true;
				}
			}
			else if (packetType == 202)
				handleSDES(rtpTrack, buffer, pos, count, pos + packetLen);

			pos += packetLen;
		}
	}

	private void handleSDES(RTPTrack rtpTrack, byte[] buffer, int start, int count, int end)
	{
		int pos = start + 4;
		for (int chunk = 0; chunk < count && pos + 4 <= end; chunk++)
		{
			pos += 4; // SSRC/CSRC
			Map<String, String> sdesMap = new HashMap<String, String>();
			while (pos < end)
			{
				int itemType = buffer[pos] & 0xff;
				if (itemType == 0)
				{
					// The null item and its padding are skipped by rounding up to the next
					// multiple of 4 from the packet start, e.g. 13 becomes 16.
					pos = start + ((pos - start) / 4 + 1) * 4; // chunks end on a 32 bit boundary
					break;
				}
				// A truncated item ends SDES handling without notifying listeners for that chunk.
				if (pos + 2 > end)
					return;
				int itemLen = buffer[pos + 1] & 0xff;
				if (pos + 2 + itemLen > end)
					return;
				sdesMap.put(sdesItemName(itemType), new String(buffer, pos + 2, itemLen));
				pos += 2 + itemLen;
			}

			// Stays -1 until a sender report has arrived.
			long mediaTimecode = -1;
			synchronized(this)
			{
				if (srReceived)
					mediaTimecode = convertTimeSyncTimecode(srRTPTimestamp, rtpTrack.getTimescale());
			}
			// Listeners are copied so callbacks run without holding the lock.
			List<IRTCPEventNotify> notify = null;
			synchronized(listeners)
			{
				notify = new ArrayList<IRTCPEventNotify>(listeners);
			}
			for (IRTCPEventNotify listener : notify)
				listener.onSDES(rtpTrack, mediaTimecode, sdesMap);
		}
	}

	/**
	 * @return the SDES item name of RFC 3550 6.5 for an item type
	 */
	private static String sdesItemName(int itemType)
	{
		switch (itemType)
		{
		case 1: return "cname";
		case 2: return "name";
		case 3: return "email";
		case 4: return "phone";
		case 5: return "loc";
		case 6: return "tool";
		case 7: return "note";
		// Types not named in the switch become "priv" plus the number, e.g. "priv9".
		default: return "priv" + itemType;
		}
	}

	/**
	 * Records the first timestamp. Sync is ready once a sender report arrives, or when falling
	 * back to RTP counting: at once if there is no stream or the stream syncs without reports,
	 * otherwise after maxWait milliseconds from the first check. A negative maxWait never falls
	 * back.
	 */
	public synchronized boolean isTimeSyncReady(RTPTrack rtpTrack, long rtpTimecode)
	{
		this.rtpTrack = rtpTrack;
		if (firstRTPTimestamp == -1)
			firstRTPTimestamp = rtpTimecode;
		if (srReceived)
			return true;
		if (useRTPTimecode)
			return true;

		RTPStream rtpStream = rtpTrack.getRTPStream();
		if (rtpStream == null || rtpStream.isAVSyncNonSR())
		{
			useRTPTimecode = true;
			return true;
		}

		long now = System.currentTimeMillis();
		if (firstCheckTime == -1)
			firstCheckTime = now;
		int maxWait = rtpStream.getMaxRTCPWaitTime();
		if (maxWait >= 0 && now - firstCheckTime >= maxWait)
			useRTPTimecode = true;
		return useRTPTimecode;
	}

	/**
	 * @return the timecode in milliseconds of an RTP timestamp of this track
	 */
	public synchronized long convertTimeSyncTimecode(long rtpTimecode, int timescale)
	{
		// A timescale of zero or below is treated as 1000.
		if (timescale <= 0)
			timescale = 1000;
		if (firstRTPTimestamp == -1)
			firstRTPTimestamp = rtpTimecode;

		if (srReceived && !useRTPTimecode)
		{
			// Example: with a report at 10000 ms paired with RTP 90000, timestamp 180000 at a
			// timescale of 90000 gives 10000 + 1000 = 11000.
			long ntpMillis = srNTPMillis + ((rtpTimecode - srRTPTimestamp) * 1000L) / timescale;
			RTPStream rtpStream = rtpTrack == null ? null : rtpTrack.getRTPStream();
			if (rtpStream == null)
				return ntpMillis;
			synchronized(streamBaseNTP)
			{
				long[] base = streamBaseNTP.get(rtpStream);
				if (base == null)
				{
					base = new long[]{ntpMillis};
					streamBaseNTP.put(rtpStream, base);
				}
				// The first value converted for a stream becomes its base, so that value maps to
				// 0.
				return ntpMillis - base[0];
			}
		}
		// Used when no report has arrived or the fallback was chosen, so a later report is
		// ignored. Example: first 1000, timestamp 91000 and timescale 90000 give 1000 ms.
		return ((rtpTimecode - firstRTPTimestamp) * 1000L) / timescale;
	}
}
