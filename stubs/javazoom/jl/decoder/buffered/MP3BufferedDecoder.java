/*
 * Stand-in for the MP3BufferedDecoder class of the patched jlayer build the program was made with
 * (the served jlayer 1.0.1 has no package javazoom.jl.decoder.buffered). Own code, written from
 * its callers and the MPEG audio frame header layout (ISO 11172-3 / 13818-3): finds and decodes
 * the 4-byte header of a frame.
 */
package javazoom.jl.decoder.buffered;

public class MP3BufferedDecoder
{
	// [version][sample frequency index], version 0 MPEG-2, 1 MPEG-1, 2 MPEG-2.5
	private static final int[][] FREQUENCIES = {{22050, 24000, 16000}, {44100, 48000, 32000}, {11025, 12000, 8000}};

	// kbit/s by [MPEG-1 or not][layer - 1][bitrate index]
	private static final int[][][] BITRATES = {
		{{0, 32, 48, 56, 64, 80, 96, 112, 128, 144, 160, 176, 192, 224, 256},
		 {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160},
		 {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160}},
		{{0, 32, 64, 96, 128, 160, 192, 224, 256, 288, 320, 352, 384, 416, 448},
		 {0, 32, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384},
		 {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320}}};

	// the header word of the 4 bytes where they are a valid frame header, else 0; the callers only
	// use the initial sync mode (0), in which any valid header is taken
	public static int syncHeader(byte syncMode, byte[] bytes, MP3HeaderData headerData)
	{
		if (bytes == null || bytes.length < 4)
			return 0;
		int header = ((bytes[0] & 0xFF) << 24) | ((bytes[1] & 0xFF) << 16) | ((bytes[2] & 0xFF) << 8) | (bytes[3] & 0xFF);
		if ((header & 0xFFE00000) != 0xFFE00000)
			return 0;
		int versionBits = (header >>> 19) & 3;
		int layerBits = (header >>> 17) & 3;
		int bitrateIndex = (header >>> 12) & 0x0F;
		int frequencyIndex = (header >>> 10) & 3;
		if (versionBits == 1 || layerBits == 0 || bitrateIndex == 0x0F || frequencyIndex == 3)
			return 0;
		return header;
	}

	// fills headerData from a header word found by syncHeader
	public static void decodeHeader(int header, int unused, MP3HeaderData headerData)
	{
		int versionBits = (header >>> 19) & 3;
		headerData.h_version = versionBits == 3 ? 1 : (versionBits == 2 ? 0 : 2);
		headerData.h_layer = 4 - ((header >>> 17) & 3);
		headerData.h_protection_bit = (header >>> 16) & 1;
		headerData.h_bitrate_index = (header >>> 12) & 0x0F;
		headerData.h_sample_frequency = (header >>> 10) & 3;
		headerData.h_padding_bit = (header >>> 9) & 1;
		headerData.h_mode = (header >>> 6) & 3;
	}

	public static int frequency(MP3HeaderData headerData)
	{
		return FREQUENCIES[headerData.h_version][headerData.h_sample_frequency];
	}

	static int bitrate(MP3HeaderData headerData)
	{
		return BITRATES[headerData.h_version == 1 ? 1 : 0][headerData.h_layer - 1][headerData.h_bitrate_index] * 1000;
	}

	public static int samples_per_frame(MP3HeaderData headerData)
	{
		if (headerData.h_layer == 1)
			return 384;
		if (headerData.h_layer == 3 && headerData.h_version != 1)
			return 576;
		return 1152;
	}

	// the bytes of the frame after its 4-byte header
	public static int calculateFrameSize(MP3HeaderData headerData)
	{
		int bitrate = bitrate(headerData);
		int frequency = frequency(headerData);
		int frameSize;
		if (headerData.h_layer == 1)
			frameSize = (12 * bitrate / frequency + headerData.h_padding_bit) * 4;
		else
			frameSize = (samples_per_frame(headerData) / 8) * bitrate / frequency + headerData.h_padding_bit;
		return frameSize - 4;
	}
}
