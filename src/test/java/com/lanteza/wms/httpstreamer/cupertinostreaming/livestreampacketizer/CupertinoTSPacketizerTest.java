/*
 * Builds MPEG-TS output with CupertinoTSPacketizer and reads it back with small bit-level parsers
 * to check each field. pid reads a packet's 13-bit id, timestamp rebuilds a 33-bit PES time from
 * five bytes, and payload strips each packet's 4-byte header and any adaptation field for one PID
 * and joins the rest into the PES bytes. The packet helpers wrap raw FLV-style bodies as AMF
 * packets so video and audio can be fed in as a stream would deliver them.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import static org.junit.Assert.*;
import static com.lanteza.wms.stream.StreamTestSetup.cat;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.junit.Test;

import com.lanteza.wms.amf.AMFPacket;

/**
 * The MPEG-TS rules the HTTP chunks rest on: PSI tables, video and audio PES packets split into
 * 188 byte transport packets, ADTS framing of AAC and the ID3 timestamp of packed audio.
 */
public class CupertinoTSPacketizerTest
{
	/**
	 * Used both inside the sequence header and in the expected output of a key frame.
	 */
	static final byte[] SPS = {0x67, 0x42, (byte)0xc0, 0x0d, (byte)0xda, 0x05};
	static final byte[] PPS = {0x68, (byte)0xce, 0x3c, (byte)0x80};

	/**
	 * Each int is cut to its low byte, so values such as 0xaf fit in one byte.
	 */
	static AMFPacket packet(int type, int... values)
	{
		byte[] data = new byte[values.length];
		for (int i = 0; i < values.length; i++)
			data[i] = (byte)values[i];
		return packet(type, data);
	}

	static AMFPacket packet(int type, byte[] data)
	{
		AMFPacket packet = new AMFPacket(type, 1, data.length);
		packet.addData(data, 0, data.length);
		return packet;
	}

	/** FLV AVC sequence header: frame type 1, codec 7, packet type 0, then the AVCDecoderConfigurationRecord. */
	static AMFPacket avcConfig()
	{
		return packet(9, cat(new byte[]{0x17, 0, 0, 0, 0, 1, 0x42, (byte)0xc0, 0x0d, (byte)0xff, (byte)0xe1, 0, (byte)SPS.length}, SPS, new byte[]{1, 0, (byte)PPS.length}, PPS));
	}

	/** FLV AVC frame with a composition offset and one length prefixed NAL unit. */
	static AMFPacket avcFrame(boolean key, int cts, byte[] nal)
	{
		// Body: 0x17 for a key or 0x27 for a delta frame, packet type 1, a 24-bit composition time
		// whose low byte is cts (values above 255 are cut), then a 4-byte big-endian length of
		// which only the low 16 bits are set.
		return packet(9, cat(new byte[]{(byte)(key ? 0x17 : 0x27), 1, 0, 0, (byte)cts, 0, 0, (byte)(nal.length >> 8), (byte)nal.length}, nal));
	}

	static int pid(byte[] ts, int packet)
	{
		// The PID is the low 5 bits of a packet's byte 1 followed by all 8 bits of byte 2.
		return ((ts[packet * 188 + 1] & 0x1f) << 8) | (ts[packet * 188 + 2] & 0xff);
	}

	static long timestamp(byte[] b, int pos)
	{
		// The 33 bits are taken as 3 from byte 0 after dropping its marker bit, then 8, 7, 8 and 7
		// bits from the next four bytes, skipping the marker bit of bytes 2 and 4.
		return (((long)(b[pos] >> 1) & 0x07) << 30) | ((b[pos + 1] & 0xffL) << 22) | (((b[pos + 2] & 0xffL) >> 1) << 15) | ((b[pos + 3] & 0xffL) << 7) | ((b[pos + 4] & 0xffL) >> 1);
	}

	/** The payload bytes of the transport packets of a PID, joined. */
	static byte[] payload(byte[] ts, int pid)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int p = 0; p < ts.length / 188; p++)
		{
			if (pid(ts, p) != pid)
				continue;
			int start = p * 188 + 4;
			// Byte 3 flag 0x20 marks an adaptation field; the payload then starts past its length
			// byte plus that many bytes.
			if ((ts[p * 188 + 3] & 0x20) != 0)
				start += 1 + (ts[start] & 0xff);
			// Each packet's payload is read to its 188-byte end, so any stuffing must sit in the
			// adaptation field to be skipped.
			out.write(ts, start, (p + 1) * 188 - start);
		}
		return out.toByteArray();
	}

	@Test
	public void testTSHeaderTables()
	{
		byte[] header = new CupertinoTSPacketizer().getTSHeader(7, 10);
		assertEquals(2 * 188, header.length);
		assertEquals(0, pid(header, 0));
		assertEquals(CupertinoTSPacketizer.PID_PMT, pid(header, 1));
		// a section's CRC over the section with its CRC is zero
		int patLen = ((header[6] & 0x0f) << 8) | (header[7] & 0xff);
		// The section starts at byte 5 after the pointer field and its length counts from byte 8,
		// so 3 + length covers table id through CRC; a CRC-32 over data that includes its own CRC
		// gives 0.
		assertEquals(0, CupertinoTSPacketizer.crc32(header, 5, 3 + patLen));
		int pmtLen = ((header[188 + 6] & 0x0f) << 8) | (header[188 + 7] & 0xff);
		assertEquals(0, CupertinoTSPacketizer.crc32(header, 188 + 5, 3 + pmtLen));
		// PCR on the video PID, then H.264, AAC and ID3 streams
		assertEquals(CupertinoTSPacketizer.PID_VIDEO, ((header[188 + 13] & 0x1f) << 8) | (header[188 + 14] & 0xff));
		assertEquals(0x1b, header[188 + 17]);
		assertEquals(0x0f, header[188 + 22]);
		assertEquals(0x15, header[188 + 27]);

		// Video codec -1 drops the video stream: the first stream entry becomes type 0x03 and the
		// PCR moves to the audio PID.
		byte[] audioOnly = new CupertinoTSPacketizer().getTSHeader(-1, 2);
		assertEquals(0x03, audioOnly[188 + 17]);
		assertEquals(CupertinoTSPacketizer.PID_AUDIO, ((audioOnly[188 + 13] & 0x1f) << 8) | (audioOnly[188 + 14] & 0xff));
	}

	@Test
	public void testVideoFramesToPES()
	{
		CupertinoTSPacketizer packetizer = new CupertinoTSPacketizer();
		packetizer.videoCodecConfigIngest(avcConfig());
		byte[] slice = new byte[400];
		slice[0] = 0x65;
		Arrays.fill(slice, 1, slice.length, (byte)7);
		byte[] key = packetizer.videoPacketToTS(new CupertinoPacketHolder(avcFrame(true, 80, slice), 9000));
		assertEquals(0, key.length % 188);
		// The PES is 19 header bytes plus 428 ES bytes (6 delimiter, 10 SPS, 8 PPS, 404 slice) =
		// 447; the first packet carries 176 after its 8-byte adaptation field, then 184 each, so
		// three packets.
		assertEquals(3, key.length / 188);
		for (int p = 0; p < 3; p++)
		{
			assertEquals(0x47, key[p * 188]);
			assertEquals(CupertinoTSPacketizer.PID_VIDEO, pid(key, p));
			// Continuity counters run 0, 1, 2 here and go on with 3 in the delta frame below.
			assertEquals(p, key[p * 188 + 3] & 0x0f);
		}
		// first packet: payload start, random access and a PCR of the DTS
		assertEquals(0x40, key[1] & 0x40);
		assertEquals(0x50, key[5] & 0x50);
		// The PCR base is 33 bits: all of bytes 6 to 9 and the top bit of byte 10, here equal to
		// the DTS.
		assertEquals(9000, ((key[6] & 0xffL) << 25) | ((key[7] & 0xffL) << 17) | ((key[8] & 0xffL) << 9) | ((key[9] & 0xffL) << 1) | ((key[10] & 0x80) >> 7));

		byte[] pes = payload(key, CupertinoTSPacketizer.PID_VIDEO);
		assertArrayEquals(new byte[]{0, 0, 1, (byte)0xe0}, Arrays.copyOf(pes, 4));
		assertEquals(0xc0, pes[7] & 0xff);
		// Flags 0xc0 mean PTS and DTS are present; the PTS adds the 80 ms composition offset at 90
		// per ms: 9000 + 7200 = 16200.
		assertEquals(9000 + 80 * 90, timestamp(pes, 9));
		assertEquals(9000, timestamp(pes, 14));
		byte[] es = Arrays.copyOfRange(pes, 19, pes.length);
		// The length prefix becomes a 4-byte start code, and a key frame gets a delimiter plus the
		// SPS and PPS from the earlier sequence header ahead of its slice.
		byte[] expected = cat(new byte[]{0, 0, 0, 1, 9, (byte)0xf0, 0, 0, 0, 1}, SPS, new byte[]{0, 0, 0, 1}, PPS, new byte[]{0, 0, 0, 1}, slice);
		assertArrayEquals(expected, es);

		// a delta frame carries no parameter sets and no adaptation field; counters go on
		byte[] delta = packetizer.videoPacketToTS(new CupertinoPacketHolder(avcFrame(false, 0, new byte[]{0x41, 1, 2}), 12600));
		assertEquals(188, delta.length);
		assertEquals(3, delta[3] & 0x0f);
		byte[] deltaPes = payload(delta, CupertinoTSPacketizer.PID_VIDEO);
		// Flags 0x80 mean PTS only, so the header is 14 bytes; with cts 0 the PTS equals the 12600
		// passed in.
		assertEquals(0x80, deltaPes[7] & 0xff);
		assertEquals(12600, timestamp(deltaPes, 9));
		assertArrayEquals(new byte[]{0, 0, 0, 1, 9, (byte)0xf0, 0, 0, 0, 1, 0x41, 1, 2}, Arrays.copyOfRange(deltaPes, 14, deltaPes.length));

		// the sequence header itself is no frame
		assertNull(packetizer.videoPacketToTS(new CupertinoPacketHolder(avcConfig(), 0)));
	}

	@Test
	public void testAudioFramesToADTSAndPES()
	{
		CupertinoTSPacketizer packetizer = new CupertinoTSPacketizer();
		java.util.List<CupertinoPacketHolder> group = new java.util.ArrayList<CupertinoPacketHolder>();
		group.add(new CupertinoPacketHolder(packet(8, 0xaf, 0, 0x12, 0x10), 0));
		group.add(new CupertinoPacketHolder(packet(8, 0xaf, 1, 1, 2, 3), 1800));
		group.add(new CupertinoPacketHolder(packet(8, 0xaf, 1, 4, 5), 3890));
		byte[] adts = packetizer.audioPacketsToAAC(group);
		// The first packet (second byte 0) carries the AAC config 0x12 0x10 and yields no frame,
		// so only two ADTS frames of 7 + 3 and 7 + 2 bytes result.
		assertEquals(7 + 3 + 7 + 2, adts.length);
		// sync word, LC profile, 44.1 kHz, 2 channels, frame length with header
		assertEquals(0xff, adts[0] & 0xff);
		assertEquals(0xf1, adts[1] & 0xff);
		// 0x50 is profile bits 01 shifted to the top (0x40) plus sampling index 4 shifted by 2
		// (0x10).
		assertEquals(0x50, adts[2] & 0xff);
		assertEquals(10, ((adts[3] & 0x03) << 11) | ((adts[4] & 0xff) << 3) | ((adts[5] & 0xff) >> 5));
		assertArrayEquals(new byte[]{1, 2, 3}, Arrays.copyOfRange(adts, 7, 10));
		assertEquals(9, ((adts[13] & 0x03) << 11) | ((adts[14] & 0xff) << 3) | ((adts[15] & 0xff) >> 5));

		// Forcing profile 1 makes the ADTS profile bits read 0, where the unforced frames above
		// read 1.
		packetizer.setForceAACProfile(1);
		byte[] ts = packetizer.audioPacketsToTS(group);
		assertEquals(188, ts.length);
		assertEquals(CupertinoTSPacketizer.PID_AUDIO, pid(ts, 0));
		byte[] pes = payload(ts, CupertinoTSPacketizer.PID_AUDIO);
		assertEquals(0xc0, pes[3] & 0xff);
		// PES length counts the 3 flag bytes, the 5-byte PTS and both ADTS frames; the PTS 1800 is
		// the first audio frame's, not the config packet's 0.
		assertEquals(3 + 5 + adts.length, ((pes[4] & 0xff) << 8) | (pes[5] & 0xff));
		assertEquals(1800, timestamp(pes, 9));
		assertEquals(0, (pes[14 + 2] & 0xff) >> 6);

		// MP3 frames pass through without their FLV byte
		group.clear();
		group.add(new CupertinoPacketHolder(packet(8, 0x2f, 0xff, 0xfb, 0x10), 0));
		// The leading 0x2f byte is dropped and the frame bytes pass through unchanged.
		assertArrayEquals(new byte[]{(byte)0xff, (byte)0xfb, 0x10}, packetizer.audioPacketsToMP3(group));
	}

	@Test
	public void testAudioID3TagHeader()
	{
		byte[] tag = new CupertinoTSPacketizer().getAudioID3TagHeader(0x123456789L);
		assertEquals("ID3", new String(tag, 0, 3));
		// The 10-byte ID3 header stores the tag body size in its last byte, which here holds the
		// whole size.
		assertEquals(tag.length - 10, tag[9]);
		assertEquals("PRIV", new String(tag, 10, 4));
		// The last 8 bytes hold the timestamp big-endian, so 0x123456789 appears as 00 00 00 01 23
		// 45 67 89.
		assertArrayEquals(new byte[]{0, 0, 0, 1, 0x23, 0x45, 0x67, (byte)0x89}, Arrays.copyOfRange(tag, tag.length - 8, tag.length));
	}
}
