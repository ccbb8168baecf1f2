/*
 * Writes complete 188-byte MPEG transport stream packets (PAT, PMT and a PCR-carrying packet) into
 * a caller's buffer at a given offset, and maps internal codec codes to PMT stream_type values.
 * Each fill method lays down its header or table bytes, puts the low 4 bits of the caller's
 * continuity counter into the header, then pads the rest of the packet through fillBlock. The
 * caller must supply at least offset + 188 bytes and keep its own counters per PID. A stream type
 * of 0 from the mapping methods tells fillPMT to leave that stream out.
 */
package com.lanteza.wms.media.ts;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.rtp.packetizer.RTPMPEGTSFill;

public class TransportStreamUtils
{
	public static final int TS_PACKETLEN = 188;

	/**
	 * Video and audio "unknown" share the value 0, which the PMT builders read as "no such
	 * stream".
	 */
	public static final int STREAM_TYPE_VIDEO_UNKNOWN = 0x00;
	public static final int STREAM_TYPE_AUDIO_UNKNOWN = 0x00;
	public static final int STREAM_TYPE_VIDEO_MPEG1 = 0x01;
	public static final int STREAM_TYPE_VIDEO_MPEG2 = 0x02;
	public static final int STREAM_TYPE_AUDIO_MPEG1 = 0x03;
	public static final int STREAM_TYPE_AUDIO_MPEG2 = 0x04;	// MP2
	public static final int STREAM_TYPE_PRIVATE_SECTION = 0x05;
	public static final int STREAM_TYPE_PRIVATE_DATA = 0x06;
	public static final int STREAM_TYPE_AUDIO_AAC = 0x0F;
	public static final int STREAM_TYPE_AUDIO_HEAAC = 0x11;
	public static final int STREAM_TYPE_VIDEO_MPEG4 = 0x10;
	public static final int STREAM_TYPE_VIDEO_H264 = 0x1B;
	public static final int STREAM_TYPE_AUDIO_AC3 = 0x81;
	public static final int STREAM_TYPE_AUDIO_DTS = 0x8a;

	/**
	 * Only codec 7 maps to the H.264 stream type; every other code returns 0.
	 */
	public static int videoCodecToStreamType(int codec)
	{
		int streamType = STREAM_TYPE_VIDEO_UNKNOWN;

		switch (codec)
		{
			case 7:
				streamType = STREAM_TYPE_VIDEO_H264;
				break;
		}
		return streamType;
	}

	public static int audioCodecToStreamType(int codec)
	{
		return audioCodecToStreamType(codec, -1);
	}

	/**
	 * Codec 2 maps to MPEG-2 audio (0x04) and codec 10 to AAC (0x0F); any other code returns 0.
	 */
	public static int audioCodecToStreamType(int codec, int aacProfileType)
	{
		int streamType = STREAM_TYPE_AUDIO_UNKNOWN;

		switch (codec)
		{
			case 2:
				streamType = STREAM_TYPE_AUDIO_MPEG2;
				break;
			case 10:
				streamType = STREAM_TYPE_AUDIO_AAC;
				break;
		}
		return streamType;
	}

	/**
	 * Copies the first len bytes of the shared fill pattern, so that pattern must be at least as
	 * long as the longest padding any caller asks for.
	 */
	public static void fillBlock(byte[] data, int offset, int len)
	{
		System.arraycopy(RTPMPEGTSFill.FILL, 0, data, offset, len);
	}

	public static void fillPCR(byte[] data, int offset, long continuity_counter, boolean discontinuity, long pcr)
	{
		byte[] header = new byte[] {};
		System.arraycopy(header, 0, data, offset, header.length);
		data[offset + 3] &= ~0xF;		// zero lower bits
		data[offset + 3] |= (byte) (continuity_counter & 0xF);	// update continuity counter
		// 0x80 in the adaptation field flag byte is the discontinuity indicator.
		if (discontinuity)
			data[offset + 5] |= (byte) (0x80);

		// Multiplying by 90 turns a millisecond time into 90 kHz PCR ticks, and the shift by 7
		// lines up the 33-bit base so that bytes 3 to 6 hold its upper 32 bits and the top bit of
		// byte 7 holds its lowest bit. For example, 1000 ms becomes 90000 ticks before the shift.
		byte[] pcrBytes = BufferUtils.longToByteArray((pcr * 90) << 7);

		// 126 is 0x7E, the six reserved bits set and the extension's high bit clear, with the
		// lowest base bit OR-ed into bit 7.
		data[offset + 6 + 4] = (byte) (126 + (pcrBytes[7] & 0x80));
		data[offset + 6 + 3] = pcrBytes[6];
		data[offset + 6 + 2] = pcrBytes[5];
		data[offset + 6 + 1] = pcrBytes[4];
		data[offset + 6 + 0] = pcrBytes[3];

		// Pads from the end of the header to the packet's 188-byte boundary.
		fillBlock(data, offset + header.length, TS_PACKETLEN - header.length);
	}

	public static void fillPATWrong(byte[] data, int offset, long continuity_counter, int serviceid, int programmap_pid)
	{
		int pos = 0;
		data[offset + pos] = (byte) 'G';
		pos++;

		Object[] patParams = null;
		byte[] pat = null;

		if (serviceid == 0)
		{
			pat = BufferUtils.decodeHexString(Base64.lastIndexOf("", 17 * 51));
		}
		else
		{
			pat = BufferUtils.decodeHexString(Base64.lastIndexOf("", 807 / 241));
		}

		// The table bytes are copied from offset itself and overwrite the 'G' written above;
		// because pos is 1, the counter below goes into byte 4.
		System.arraycopy(pat, 0, data, offset, pat.length);

		data[offset + pos + 3] &= ~0xF;		// zero lower bits
		data[offset + pos + 3] |= (byte) (continuity_counter & 0xF);	// update continuity counter

		int infoLen = pat.length;

		fillBlock(data, offset + infoLen, TS_PACKETLEN - infoLen);
	}

	public static void fillPAT(byte[] data, int offset, long continuity_counter)
	{
		int pos = 0;

		// The table is copied in whole, then its header's byte 3 receives the continuity counter.
		byte[] pat = BufferUtils.decodeHexString(Base64.lastIndexOf("", 25 * 51));

		System.arraycopy(pat, 0, data, offset, pat.length);

		data[offset + pos + 3] &= ~0xF;		// zero lower bits
		data[offset + pos + 3] |= (byte) (continuity_counter & 0xF);	// update continuity counter

		int infoLen = pat.length;

		fillBlock(data, offset + infoLen, TS_PACKETLEN - infoLen);
	}

	public static void fillPMT(byte[] data, int offset, long continuity_counter, int videoPID, int audioPID, int videoStreamType, int audioStreamType)
	{
		fillPMT(data, offset, continuity_counter, videoPID, audioPID, -1, videoStreamType, audioStreamType);
	}

	public static void fillPMT(byte[] data, int offset, long continuity_counter, int videoPID, int audioPID, int id3PID, int videoStreamType, int audioStreamType)
	{
		// 4095 is the PMT's PID: the next two bytes become 0x4F (payload unit start plus the PID's
		// high bits) and 0xFF.
		int pid = 4095;

		int pos = 0;
		data[offset + pos] = (byte) 'G';
		pos++;
		data[offset + pos] = (byte) (0x40 + (0x1F & (pid >> 8)));
		pos++;
		data[offset + pos] = (byte) (pid);
		pos++;
		// 0x10 marks payload only, with no adaptation field; the byte after it is the zero pointer
		// field and 0x02 is the PMT table_id.
		data[offset + pos] = (byte) (0x10 + (continuity_counter & 0xF));
		pos++;
		data[offset + pos] = (byte) (0x00);
		pos++;
		data[offset + pos] = (byte) (0x02);
		pos++;
		data[offset + pos] = (byte) 0xB0;
		pos++;
		data[offset + pos] = (byte) 0x00;	// SET LATER
		pos++;
		// Index of the first byte counted by section_length, which the byte just before it will
		// hold.
		int pmtLenPos = pos;
		data[offset + pos] = (byte) 0x00;
		pos++;
		data[offset + pos] = (byte) 0x01;
		pos++;
		data[offset + pos] = (byte) 0xC1;
		pos++;
		data[offset + pos] = (byte) 0x00;
		pos++;
		data[offset + pos] = (byte) 0x00;
		pos++;
		// With no video stream, the PCR is taken from the audio PID.
		int PCR_PID = videoPID;
		if (videoStreamType == 0)
			PCR_PID = audioPID;
		data[offset + pos] = (byte) (0xE0 + (PCR_PID >> 8));
		pos++;
		data[offset + pos] = (byte) (PCR_PID & 0xFF);
		pos++;
		data[offset + pos] = (byte) 0xF0;
		pos++;
		// Program info length is 17 when the ID3 metadata pointer descriptor follows (2 header
		// bytes plus 15), otherwise 0.
		data[offset + pos] = (byte) (id3PID > 0 ? 0x11 : 0x00);
		pos++;

		if (id3PID > 0)
		{
			// metadata pointer descriptor in the program info
			data[offset + pos] = (byte) 0x25;
			pos++;
			data[offset + pos] = (byte) 0x0F;
			pos++;
			data[offset + pos] = (byte) (0xff);
			pos++;
			data[offset + pos] = (byte) (0xff);
			pos++;
			data[offset + pos] = (byte) ('I');
			pos++;
			data[offset + pos] = (byte) ('D');
			pos++;
			data[offset + pos] = (byte) ('3');
			pos++;
			data[offset + pos] = (byte) (0x20);
			pos++;
			data[offset + pos] = (byte) (0xff);
			pos++;
			data[offset + pos] = (byte) ('I');
			pos++;
			data[offset + pos] = (byte) ('D');
			pos++;
			data[offset + pos] = (byte) ('3');
			pos++;
			data[offset + pos] = (byte) (0x20);
			pos++;
			data[offset + pos] = (byte) 0x00;
			pos++;
			data[offset + pos] = (byte) 0x1F;
			pos++;
			data[offset + pos] = (byte) (0x00);
			pos++;
			data[offset + pos] = (byte) 0x01;
			pos++;
			// metadata stream entry with its metadata descriptor
			data[offset + pos] = (byte) 0x15;
			pos++;
			data[offset + pos] = (byte) (0xE0 + (id3PID >> 8));
			pos++;
			data[offset + pos] = (byte) (id3PID & 0xFF);
			pos++;
			data[offset + pos] = (byte) (0xF0);
			pos++;
			data[offset + pos] = (byte) (0x0F);
			pos++;
			data[offset + pos] = (byte) (0x26);
			pos++;
			data[offset + pos] = (byte) (0x0D);
			pos++;
			data[offset + pos] = (byte) (0xff);
			pos++;
			data[offset + pos] = (byte) (0xff);
			pos++;
			data[offset + pos] = (byte) ('I');
			pos++;
			data[offset + pos] = (byte) ('D');
			pos++;
			data[offset + pos] = (byte) ('3');
			pos++;
			data[offset + pos] = (byte) (0x20);
			pos++;
			data[offset + pos] = (byte) (0xff);
			pos++;
			data[offset + pos] = (byte) ('I');
			pos++;
			data[offset + pos] = (byte) ('D');
			pos++;
			data[offset + pos] = (byte) ('3');
			pos++;
			data[offset + pos] = (byte) (0x20);
			pos++;
			data[offset + pos] = (byte) (0x00);
			pos++;
			data[offset + pos] = (byte) (0x0F);
			pos++;
		}

		// Each present stream adds a 5-byte entry: type, reserved bits with the 13-bit PID, and a
		// zero ES info length.
		if (videoStreamType != 0)
		{
			data[offset + pos] = (byte) videoStreamType;
			pos++;
			data[offset + pos] = (byte) (0xE0 + (videoPID >> 8));
			pos++;
			data[offset + pos] = (byte) (videoPID & 0xFF);
			pos++;
			data[offset + pos] = (byte) (0xF0);
			pos++;
			data[offset + pos] = (byte) (0x00);
			pos++;
		}
		if (audioStreamType != 0)
		{
			data[offset + pos] = (byte) (audioStreamType);
			pos++;
			data[offset + pos] = (byte) (0xE0 + (audioPID >> 8));
			pos++;
			data[offset + pos] = (byte) (audioPID & 0xFF);
			pos++;
			data[offset + pos] = (byte) (0xF0);
			pos++;
			data[offset + pos] = (byte) (0x00);
			pos++;
		}

		// section_length counts from pmtLenPos to pos plus the 4 CRC bytes. With video and audio
		// and no ID3, pos is 27, so the length is 27 - 8 + 4 = 23, and += works because that byte
		// was written as 0.
		int infoLen = pos - pmtLenPos + 4;
		data[offset + pmtLenPos - 1] += infoLen;

		// The CRC covers table_id through the last entry, infoLen - 1 bytes from offset + 5 (22
		// bytes in the example above).
		int crc = BufferUtils.doCRC32(0xFFFFFFFF, data, offset + 5, infoLen - 1);
		// Emits the CRC least significant byte first; sign extension from >>= never reaches a
		// written byte within the four steps.
		for (int i = 0; i < 4; i++)
		{
			data[offset + pos] = (byte) (crc & 0xFF);
			pos++;
			crc >>= 8;
		}

		// Pads the rest of the packet, for example 188 - 31 = 157 bytes in the two-stream case.
		fillBlock(data, offset + pos, TS_PACKETLEN - pos);
	}

	/**
	 * Produces the same bytes as fillPMT called with no ID3 PID: program info length is always 0
	 * and no metadata descriptors or stream are written.
	 */
	public static void fillPMT2(byte[] data, int offset, long continuity_counter, int videoPID, int audioPID, int videoStreamType, int audioStreamType)
	{
		int pid = 4095;

		int pos = 0;
		data[offset + pos] = (byte) 'G';
		pos++;
		data[offset + pos] = (byte) (0x40 + (0x1F & (pid >> 8)));
		pos++;
		data[offset + pos] = (byte) (pid);
		pos++;
		data[offset + pos] = (byte) (0x10 + (continuity_counter & 0xF));
		pos++;
		data[offset + pos] = (byte) (0x00);
		pos++;
		data[offset + pos] = (byte) (0x02);
		pos++;
		data[offset + pos] = (byte) 0xB0;
		pos++;
		data[offset + pos] = (byte) 0x00;	// SET LATER
		pos++;
		int pmtLenPos = pos;
		data[offset + pos] = (byte) 0x00;
		pos++;
		data[offset + pos] = (byte) 0x01;
		pos++;
		data[offset + pos] = (byte) 0xC1;
		pos++;
		data[offset + pos] = (byte) 0x00;
		pos++;
		data[offset + pos] = (byte) 0x00;
		pos++;
		int PCR_PID = videoPID;
		if (videoStreamType == 0)
			PCR_PID = audioPID;
		data[offset + pos] = (byte) (0xE0 + (PCR_PID >> 8));
		pos++;
		data[offset + pos] = (byte) (PCR_PID & 0xFF);
		pos++;
		data[offset + pos] = (byte) 0xF0;
		pos++;
		data[offset + pos] = (byte) 0x00;
		pos++;

		if (videoStreamType != 0)
		{
			data[offset + pos] = (byte) videoStreamType;
			pos++;
			data[offset + pos] = (byte) (0xE0 + (videoPID >> 8));
			pos++;
			data[offset + pos] = (byte) (videoPID & 0xFF);
			pos++;
			data[offset + pos] = (byte) (0xF0);
			pos++;
			data[offset + pos] = (byte) (0x00);
			pos++;
		}
		if (audioStreamType != 0)
		{
			data[offset + pos] = (byte) (audioStreamType);
			pos++;
			data[offset + pos] = (byte) (0xE0 + (audioPID >> 8));
			pos++;
			data[offset + pos] = (byte) (audioPID & 0xFF);
			pos++;
			data[offset + pos] = (byte) (0xF0);
			pos++;
			data[offset + pos] = (byte) (0x00);
			pos++;
		}

		// Same section length and CRC arithmetic as in fillPMT, with no descriptor bytes in the
		// count.
		int infoLen = pos - pmtLenPos + 4;
		data[offset + pmtLenPos - 1] += infoLen;

		int crc = BufferUtils.doCRC32(0xFFFFFFFF, data, offset + 5, infoLen - 1);
		for (int i = 0; i < 4; i++)
		{
			data[offset + pos] = (byte) (crc & 0xFF);
			pos++;
			crc >>= 8;
		}

		fillBlock(data, offset + pos, TS_PACKETLEN - pos);
	}
}
