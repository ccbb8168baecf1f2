/*
 * Turns FLV-style packets into transport stream bytes or raw audio. getTSHeader writes the PAT and
 * PMT. videoCodecConfigIngest keeps SPS/PPS from a sequence header for later key frames. The
 * video, audio and data methods wrap an elementary stream in a PES and cut it into 188-byte
 * packets; the AAC and MP3 variants return the bare stream. Per-PID continuity counters, the
 * parameter sets, the NAL length size and the last AAC config are instance state. One instance
 * should therefore serve one output in call order, with each config packet arriving before the
 * frames that need it.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * MPEG-2 transport stream (ISO 13818-1) writer for the FLV style packets of a stream:
 * H.264 video as Annex B access units, AAC audio as ADTS frames, MP3 frames and ID3 timed metadata.
 */
public class CupertinoTSPacketizer
{
	/**
	 * The PMT sits at 0x1000 and the streams at 0x100 to 0x102. continuityCounters has one slot
	 * for each 13-bit PID, 0x2000 in all.
	 */
	public static final int TS_PACKETSIZE = 188;
	public static final int PID_PAT = 0x0000;
	public static final int PID_PMT = 0x1000;
	public static final int PID_VIDEO = 0x0100;
	public static final int PID_AUDIO = 0x0101;
	public static final int PID_DATA = 0x0102;

	/**
	 * The second constant is an access unit delimiter NAL, type 9 with primary_pic_type 7. It is
	 * written at the start of every video frame.
	 */
	private static final byte[] NAL_STARTCODE = {0, 0, 0, 1};
	private static final byte[] NAL_AUD = {0, 0, 0, 1, 0x09, (byte)0xf0};

	private int[] continuityCounters = new int[0x2000];
	private List<byte[]> spsList = new ArrayList<byte[]>();
	private List<byte[]> ppsList = new ArrayList<byte[]>();
	/**
	 * Stays 4 until a sequence header is ingested.
	 */
	private int nalLengthSize = 4;
	private boolean forceH264BaselineProfile = false;
	/**
	 * -1 or 0 leaves the ADTS profile alone. A positive value replaces it with value - 1.
	 */
	private int forceAACProfile = -1;
	private AACFrame aacConfig = null;

	public void setForceH264BaselineProfile(boolean forceH264BaselineProfile)
	{
		this.forceH264BaselineProfile = forceH264BaselineProfile;
	}

	public void setForceAACProfile(int forceAACProfile)
	{
		this.forceAACProfile = forceAACProfile;
	}

	/**
	 * PAT and PMT for a video codec and an audio codec (FLV codec ids, -1 when absent).
	 */
	public byte[] getTSHeader(int videoCodec, int audioCodec)
	{
		// The PAT array leaves out the pointer field and the CRC, which writeSection adds. Its
		// section length 13 covers the transport stream id 1, the version and section bytes,
		// program 1 mapped to PID_PMT, and the 4-byte CRC.
		ByteArrayOutputStream out = new ByteArrayOutputStream();

		byte[] pat = {0x00, (byte)0xb0, 0x0d, 0x00, 0x01, (byte)0xc1, 0x00, 0x00, 0x00, 0x01, (byte)(0xe0 | (PID_PMT >> 8)), (byte)PID_PMT};
		writeSection(out, PID_PAT, pat);

		ByteArrayOutputStream streams = new ByteArrayOutputStream();
		// The PCR PID falls back from video to audio to data. H.264 (FLV id 7) gets stream type
		// 0x1b, AAC (10) gets 0x0f, MP3 (2) gets 0x03, and the metadata stream 0x15 is always
		// listed.
		int pcrPid = PID_DATA;
		if (videoCodec == 7)
		{
			writeStreamEntry(streams, 0x1b, PID_VIDEO);
			pcrPid = PID_VIDEO;
		}
		if (audioCodec == 10 || audioCodec == 2)
		{
			writeStreamEntry(streams, audioCodec == 10 ? 0x0f : 0x03, PID_AUDIO);
			if (pcrPid == PID_DATA)
				pcrPid = PID_AUDIO;
		}
		writeStreamEntry(streams, 0x15, PID_DATA);

		byte[] entries = streams.toByteArray();
		// The 9 covers the bytes from program_number through program_info_length. Example: video
		// and AAC plus data give 15 entry bytes, so the section length is 28 and the pmt holds 3 +
		// 28 - 4 = 27 bytes, because writeSection appends the CRC.
		int sectionLength = 9 + entries.length + 4;
		byte[] pmt = new byte[3 + sectionLength - 4];
		pmt[0] = 0x02;
		pmt[1] = (byte)(0xb0 | (sectionLength >> 8));
		pmt[2] = (byte)sectionLength;
		pmt[3] = 0x00;
		pmt[4] = 0x01;
		pmt[5] = (byte)0xc1;
		pmt[6] = 0x00;
		pmt[7] = 0x00;
		pmt[8] = (byte)(0xe0 | (pcrPid >> 8));
		pmt[9] = (byte)pcrPid;
		pmt[10] = (byte)0xf0;
		pmt[11] = 0x00;
		System.arraycopy(entries, 0, pmt, 12, entries.length);
		writeSection(out, PID_PMT, pmt);

		return out.toByteArray();
	}

	/**
	 * ID3 tag that starts a packed audio segment: a PRIV frame with the 33 bit MPEG-2 timestamp of its first sample.
	 */
	public byte[] getAudioID3TagHeader(long timecode90)
	{
		// The owner string is 44 bytes, so the frame is 44 + 1 + 8 = 53 bytes and the tag is 73
		// bytes with a size field of 63.
		byte[] owner = "com.apple.streaming.transportStreamTimestamp".getBytes();
		int frameSize = owner.length + 1 + 8;
		byte[] tag = new byte[10 + 10 + frameSize];
		int pos = 0;
		tag[pos++] = 'I';
		tag[pos++] = 'D';
		tag[pos++] = '3';
		// ID3 version 4.0 with no flags.
		tag[pos++] = 0x04;
		tag[pos++] = 0x00;
		tag[pos++] = 0x00;
		// The tag size excludes the 10-byte tag header, and the frame size below excludes the
		// 10-byte frame header.
		pos = writeSyncSafe(tag, pos, 10 + frameSize);
		tag[pos++] = 'P';
		tag[pos++] = 'R';
		tag[pos++] = 'I';
		tag[pos++] = 'V';
		pos = writeSyncSafe(tag, pos, frameSize);
		tag[pos++] = 0x00;
		tag[pos++] = 0x00;
		System.arraycopy(owner, 0, tag, pos, owner.length);
		// The skipped byte is the owner's terminating zero, already zero in the new array.
		pos += owner.length + 1;
		// Only the low 33 bits are kept and written as an 8-byte big-endian value. For example,
		// 0x200000005 is written as 5.
		long timestamp = timecode90 & 0x1ffffffffL;
		for (int i = 7; i >= 0; i--)
			tag[pos++] = (byte)(timestamp >> (i * 8));
		return tag;
	}

	/**
	 * Takes the SPS and PPS sets and the NAL length size of an AVC sequence header packet.
	 */
	public void videoCodecConfigIngest(AMFPacket packet)
	{
		byte[] data = packet.getData();
		// The record starts after the frame byte, the packet type byte and the 3-byte composition
		// time. Six bytes are needed to reach the SPS count. The fifth record byte holds the NAL
		// length size minus one in its low two bits; 0xff gives 4.
		int pos = 5;
		int end = packet.getSize();
		if (end < pos + 6)
			return;
		nalLengthSize = (data[pos + 4] & 0x03) + 1;
		pos += 5;
		List<byte[]> sps = new ArrayList<byte[]>();
		List<byte[]> pps = new ArrayList<byte[]>();
		// The SPS count is the low 5 bits, and the PPS count is a full byte.
		int count = data[pos++] & 0x1f;
		pos = readParameterSets(data, pos, end, count, sps);
		// A record that ends after the SPS leaves the PPS list empty. A truncated set, returned as
		// -1, aborts and keeps the older lists, although nalLengthSize has already changed.
		if (pos >= 0 && pos < end)
		{
			count = data[pos++] & 0xff;
			pos = readParameterSets(data, pos, end, count, pps);
		}
		if (pos < 0)
			return;
		// In each SPS, byte 1 is profile_idc, set here to 66, and 0x40 in byte 2 is
		// constraint_set1_flag. Only the copied sets are changed.
		if (forceH264BaselineProfile)
		{
			for (byte[] set : sps)
			{
				if (set.length > 2)
				{
					set[1] = 66;
					set[2] = (byte)(set[2] | 0x40);
				}
			}
		}
		// The lists are replaced only after both reads succeed.
		spsList = sps;
		ppsList = pps;
	}

	/**
	 * One video frame as a PES packet; key frames are preceded by the parameter sets and carry the PCR.
	 */
	public byte[] videoPacketToTS(CupertinoPacketHolder packetHolder)
	{
		AMFPacket packet = packetHolder.getPacket();
		byte[] data = packet.getData();
		int size = packet.getSize();
		// Only AVC NAL-unit packets (packet type 1) longer than 5 bytes are converted; sequence
		// headers and other types return null.
		if (size <= 5 || data[1] != 1)
			return null;
		// Frame type 1 in the high nibble marks a key frame. The codec nibble is not checked.
		boolean key = ((data[0] >> 4) & 0x0f) == 1;
		// The composition time is a signed 24-bit value. For example, 0xFFFFFE sign-extends to -2,
		// so the PTS becomes DTS - 180.
		int cts = ((data[2] & 0xff) << 16) | ((data[3] & 0xff) << 8) | (data[4] & 0xff);
		if ((cts & 0x800000) != 0)
			cts |= 0xff000000;

		ByteArrayOutputStream es = new ByteArrayOutputStream();
		es.write(NAL_AUD, 0, NAL_AUD.length);
		if (key)
		{
			// Each key frame repeats every SPS and then every PPS, each behind a 4-byte start
			// code.
			for (byte[] set : spsList)
				writeNAL(es, set, 0, set.length);
			for (byte[] set : ppsList)
				writeNAL(es, set, 0, set.length);
		}
		int pos = 5;
		// A zero, negative or overlong length stops the loop and drops the rest of the packet.
		while (pos + nalLengthSize <= size)
		{
			int nalLen = 0;
			for (int i = 0; i < nalLengthSize; i++)
				nalLen = (nalLen << 8) | (data[pos + i] & 0xff);
			pos += nalLengthSize;
			if (nalLen <= 0 || pos + nalLen > size)
				break;
			// Delimiters already in the packet are skipped because one was written above.
			int nalType = data[pos] & 0x1f;
			if (nalType != 9)
				writeNAL(es, data, pos, nalLen);
			pos += nalLen;
		}

		long dts = packetHolder.getTimecode90();
		// The composition time is in milliseconds, and 90 ticks make one millisecond.
		long pts = dts + cts * 90L;
		// The video PES is unbounded (length 0). Every frame's first TS packet carries its DTS as
		// the PCR, and key frames also set the random-access flag.
		byte[] pes = buildPES(0xe0, es.toByteArray(), pts, dts, true);
		return packetizeTS(PID_VIDEO, pes, key, dts);
	}

	public byte[] audioPacketsToTS(List<CupertinoPacketHolder> holders)
	{
		byte[] es = audioPacketsToES(holders);
		if (es == null)
			return null;
		// One PES for the whole list with a PTS only, taken from the first packet that is not an
		// AAC config, and no PCR. If the list holds only configs, there are no bytes and the
		// result is null.
		byte[] pes = buildPES(0xc0, es, firstTimecode90(holders), -1, false);
		return packetizeTS(PID_AUDIO, pes, false, -1);
	}

	/**
	 * This and the MP3 variant return the same bytes; the output follows each packet's own codec
	 * nibble, not the method's name.
	 */
	public byte[] audioPacketsToAAC(List<CupertinoPacketHolder> holders)
	{
		return audioPacketsToES(holders);
	}

	public byte[] audioPacketsToMP3(List<CupertinoPacketHolder> holders)
	{
		return audioPacketsToES(holders);
	}

	public byte[] dataPacketsToTS(ID3Frames id3Frames, long timecode90)
	{
		// The data goes on stream id 0xbd (private_stream_1) with a PTS only.
		byte[] pes = buildPES(0xbd, id3Frames.serialize(), timecode90, -1, false);
		return packetizeTS(PID_DATA, pes, false, -1);
	}

	public byte[] dataPacketsToAAC(ID3Frames id3Frames)
	{
		return id3Frames.serialize();
	}

	public byte[] dataPacketsToMP3(ID3Frames id3Frames)
	{
		return id3Frames.serialize();
	}

	/**
	 * Returns 0 when every packet is an AAC config.
	 */
	private final long firstTimecode90(List<CupertinoPacketHolder> holders)
	{
		for (CupertinoPacketHolder holder : holders)
		{
			if (!isAACConfig(holder.getPacket()))
				return holder.getTimecode90();
		}
		return 0;
	}

	private final boolean isAACConfig(AMFPacket packet)
	{
		byte[] data = packet.getData();
		// True for sound format 10 (AAC) with packet type 0, the sequence header.
		return packet.getSize() >= 2 && ((data[0] >> 4) & 0x0f) == 10 && data[1] == 0;
	}

	/**
	 * The elementary stream of a group of audio packets: ADTS frames for AAC, the frames themselves for MP3.
	 */
	private final byte[] audioPacketsToES(List<CupertinoPacketHolder> holders)
	{
		if (holders == null)
			return null;
		ByteArrayOutputStream es = new ByteArrayOutputStream();
		for (CupertinoPacketHolder holder : holders)
		{
			AMFPacket packet = holder.getPacket();
			// Null packets and packets under 2 bytes are skipped.
			if (packet == null || packet.getSize() < 2)
				continue;
			byte[] data = packet.getData();
			int size = packet.getSize();
			int codec = (data[0] >> 4) & 0x0f;
			if (codec == 10)
			{
				// A config only updates aacConfig, which stays in use for later frames in this
				// call and in later calls; it adds no bytes.
				if (data[1] == 0)
				{
					aacConfig = AACUtils.decodeAACCodecConfig(data, 2);
					continue;
				}
				// Frames that arrive before any config are dropped.
				if (aacConfig == null)
					continue;
				int frameLen = size - 2;
				byte[] adts = new byte[7];
				// The ADTS length includes the 7-byte header: a 202-byte packet carries a 200-byte
				// raw frame and gets length 207. The shared aacConfig object is changed in place.
				aacConfig.setSize(frameLen + 7);
				AACUtils.frameToDTSBuffer(aacConfig, adts, 0);
				// The top two bits of ADTS byte 2 are the profile. For example, 2 writes 01 there.
				if (forceAACProfile > 0)
					adts[2] = (byte)((adts[2] & 0x3f) | (((forceAACProfile - 1) & 0x03) << 6));
				es.write(adts, 0, adts.length);
				es.write(data, 2, frameLen);
			}
			else if (codec == 2)
			{
				// Everything after the one-byte FLV audio header is copied.
				es.write(data, 1, size - 1);
			}
		}
		// Returns null when no frame produced bytes.
		return es.size() > 0 ? es.toByteArray() : null;
	}

	private final void writeNAL(ByteArrayOutputStream out, byte[] data, int offset, int len)
	{
		out.write(NAL_STARTCODE, 0, NAL_STARTCODE.length);
		out.write(data, offset, len);
	}

	/**
	 * Each set is a 16-bit big-endian length followed by that many bytes. Returns the position
	 * after the last set, or -1 on truncation.
	 */
	private final int readParameterSets(byte[] data, int pos, int end, int count, List<byte[]> sets)
	{
		for (int i = 0; i < count; i++)
		{
			if (pos + 2 > end)
				return -1;
			int len = ((data[pos] & 0xff) << 8) | (data[pos + 1] & 0xff);
			pos += 2;
			if (pos + len > end)
				return -1;
			byte[] set = new byte[len];
			System.arraycopy(data, pos, set, 0, len);
			sets.add(set);
			pos += len;
		}
		return pos;
	}

	/**
	 * Seven bits per byte, so only the low 28 bits survive. Example: 300 is written 00 00 02 2C.
	 */
	private final int writeSyncSafe(byte[] buf, int pos, int value)
	{
		buf[pos++] = (byte)((value >> 21) & 0x7f);
		buf[pos++] = (byte)((value >> 14) & 0x7f);
		buf[pos++] = (byte)((value >> 7) & 0x7f);
		buf[pos++] = (byte)(value & 0x7f);
		return pos;
	}

	/**
	 * Five bytes: the stream type, the 13-bit PID behind reserved bits 111, and an ES info length
	 * of 0 behind reserved bits 1111.
	 */
	private final void writeStreamEntry(ByteArrayOutputStream out, int streamType, int pid)
	{
		out.write(streamType);
		out.write(0xe0 | (pid >> 8));
		out.write(pid & 0xff);
		out.write(0xf0);
		out.write(0x00);
	}

	private final void writeSection(ByteArrayOutputStream out, int pid, byte[] section)
	{
		// The packet holds a zero pointer field, the section and a big-endian CRC, and the rest is
		// 0xff stuffing. The section must fit in one packet, 179 bytes at most; the PAT here is 12
		// bytes and the PMT at most 27.
		byte[] payload = new byte[1 + section.length + 4];
		payload[0] = 0x00;
		System.arraycopy(section, 0, payload, 1, section.length);
		long crc = crc32(section, 0, section.length);
		for (int i = 0; i < 4; i++)
			payload[1 + section.length + i] = (byte)(crc >> (24 - i * 8));
		byte[] packet = new byte[TS_PACKETSIZE];
		Arrays.fill(packet, (byte)0xff);
		packet[0] = 0x47;
		// Sets payload_unit_start and, below, payload-only mode with this PID's next continuity
		// value.
		packet[1] = (byte)(0x40 | (pid >> 8));
		packet[2] = (byte)pid;
		packet[3] = (byte)(0x10 | nextContinuity(pid));
		System.arraycopy(payload, 0, packet, 4, payload.length);
		out.write(packet, 0, packet.length);
	}

	/**
	 * CRC-32/MPEG-2 of a PSI section.
	 */
	public static long crc32(byte[] data, int offset, int len)
	{
		// MSB-first with polynomial 0x04c11db7, an all-ones start and no final XOR. The int wraps,
		// and the mask returns the result unsigned.
		int crc = 0xffffffff;
		for (int i = offset; i < offset + len; i++)
		{
			crc ^= (data[i] & 0xff) << 24;
			for (int bit = 0; bit < 8; bit++)
				crc = (crc & 0x80000000) != 0 ? (crc << 1) ^ 0x04c11db7 : crc << 1;
		}
		return crc & 0xffffffffL;
	}

	private final int nextContinuity(int pid)
	{
		// Returns the current value, then advances it modulo 16, so a PID's first packet gets 0.
		int counter = continuityCounters[pid];
		continuityCounters[pid] = (counter + 1) & 0x0f;
		return counter;
	}

	private final byte[] buildPES(int streamId, byte[] es, long pts, long dts, boolean unbounded)
	{
		// A DTS is written only when given and different from the PTS, which takes the header data
		// from 5 bytes to 10.
		boolean writeDTS = dts >= 0 && dts != pts;
		int headerDataLen = writeDTS ? 10 : 5;
		// Counts the bytes after the length field. Example: 1000 audio bytes with a PTS only give
		// 3 + 5 + 1000 = 1008. Above 65535, or when unbounded, the field is 0.
		int pesLen = 3 + headerDataLen + es.length;
		byte[] pes = new byte[9 + headerDataLen + es.length];
		pes[0] = 0x00;
		pes[1] = 0x00;
		pes[2] = 0x01;
		pes[3] = (byte)streamId;
		if (unbounded || pesLen > 0xffff)
			pesLen = 0;
		pes[4] = (byte)(pesLen >> 8);
		pes[5] = (byte)pesLen;
		// 0x84 sets the '10' marker bits and data_alignment_indicator.
		pes[6] = (byte)0x84;
		pes[7] = (byte)(writeDTS ? 0xc0 : 0x80);
		pes[8] = (byte)headerDataLen;
		// The 4-bit prefix is 0011 for a PTS followed by a DTS, 0010 for a PTS alone, and 0001 for
		// the DTS.
		writeTimestamp(pes, 9, writeDTS ? 0x03 : 0x02, pts);
		if (writeDTS)
			writeTimestamp(pes, 14, 0x01, dts);
		System.arraycopy(es, 0, pes, 9 + headerDataLen, es.length);
		return pes;
	}

	private final void writeTimestamp(byte[] buf, int pos, int marker, long ts)
	{
		// The 33 bits are split 3 + 15 + 15, each part followed by a marker bit of 1. Example: ts
		// 0 with prefix 2 gives 21 00 01 00 01.
		ts &= 0x1ffffffffL;
		buf[pos] = (byte)((marker << 4) | (((ts >> 30) & 0x07) << 1) | 1);
		buf[pos + 1] = (byte)(ts >> 22);
		buf[pos + 2] = (byte)((((ts >> 15) & 0x7f) << 1) | 1);
		buf[pos + 3] = (byte)(ts >> 7);
		buf[pos + 4] = (byte)(((ts & 0x7f) << 1) | 1);
	}

	/**
	 * Splits a PES packet into transport packets; the first one carries the PCR when pcr >= 0.
	 */
	private final byte[] packetizeTS(int pid, byte[] pes, boolean randomAccess, long pcr)
	{
		// An empty PES yields no packets.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int pos = 0;
		boolean first = true;
		while (pos < pes.length)
		{
			byte[] packet = new byte[TS_PACKETSIZE];
			packet[0] = 0x47;
			// payload_unit_start is set only on the first packet of the PES.
			packet[1] = (byte)((first ? 0x40 : 0x00) | (pid >> 8));
			packet[2] = (byte)pid;

			// adaptation field body: flags and PCR
			int bodyLen = 0;
			// Only the first packet carries flags: 0x40 is random_access_indicator and 0x10 is
			// PCR_flag.
			if (first && (pcr >= 0 || randomAccess))
			{
				bodyLen = 1;
				packet[5] = (byte)((randomAccess ? 0x40 : 0x00) | (pcr >= 0 ? 0x10 : 0x00));
				if (pcr >= 0)
				{
					// The 33-bit PCR base is followed by six reserved 1 bits and a 9-bit extension
					// of 0.
					long base = pcr & 0x1ffffffffL;
					packet[6] = (byte)(base >> 25);
					packet[7] = (byte)(base >> 17);
					packet[8] = (byte)(base >> 9);
					packet[9] = (byte)(base >> 1);
					packet[10] = (byte)(((base & 0x01) << 7) | 0x7e);
					packet[11] = 0x00;
					bodyLen += 6;
				}
			}

			// When the rest of the PES does not fill a packet, the adaptation field grows as
			// stuffing. Example: 100 bytes left with no flags gives an adaptation length of 83,
			// 0xff bytes at 6 through 87, and the payload at 88, since 4 + 1 + 83 + 100 = 188.
			// Exactly 183 bytes left gives an adaptation field of length 0, just its length byte.
			// With a PCR, the payload room is 176 bytes.
			int remaining = pes.length - pos;
			int adaptationLen = -1;
			int payloadLen = TS_PACKETSIZE - 4;
			if (bodyLen > 0 || remaining < payloadLen)
			{
				adaptationLen = bodyLen;
				payloadLen = TS_PACKETSIZE - 4 - 1 - adaptationLen;
				if (remaining < payloadLen)
				{
					adaptationLen += payloadLen - remaining;
					payloadLen = remaining;
					if (bodyLen == 0 && adaptationLen > 0)
						packet[5] = 0x00;
					for (int i = 5 + Math.max(bodyLen, 1); i < 5 + adaptationLen; i++)
						packet[i] = (byte)0xff;
				}
				packet[4] = (byte)adaptationLen;
			}
			// adaptation_field_control is 11 when an adaptation field is present and 01 for
			// payload only.
			packet[3] = (byte)((adaptationLen >= 0 ? 0x30 : 0x10) | nextContinuity(pid));
			// The payload always ends at the packet's last byte, directly after the adaptation
			// field.
			System.arraycopy(pes, pos, packet, TS_PACKETSIZE - payloadLen, payloadLen);
			out.write(packet, 0, packet.length);
			pos += payloadLen;
			first = false;
		}
		return out.toByteArray();
	}
}
