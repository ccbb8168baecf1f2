package com.lanteza.wms.media.aac;

/**
 * AAC headers: the ADTS frame header and the MPEG-4 AudioSpecificConfig (codec config).
 */
public class AACUtils
{
	public static final int[] AAC_SAMPLERATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};

	static final int[] AAC_CHANNELS = {0, 1, 2, 3, 4, 5, 6, 8};

	static final int ADTS_HEADER_SIZE = 7;

	static void setRateIndex(AACFrame frame, int rateIndex)
	{
		frame.rateIndex = rateIndex;
		frame.sampleRate = rateIndex < AAC_SAMPLERATES.length ? AAC_SAMPLERATES[rateIndex] : 0;
	}

	static void setChannelIndex(AACFrame frame, int channelIndex)
	{
		frame.channelIndex = channelIndex;
		frame.channels = AAC_CHANNELS[channelIndex & 0x07];
	}

	/**
	 * Decodes the ADTS header at offset; null if no valid header starts there.
	 */
	public static AACFrame decodeFrame(byte[] buffer, int offset)
	{
		if (buffer == null || offset < 0 || offset + ADTS_HEADER_SIZE > buffer.length)
			return null;
		if ((buffer[offset] & 0xff) != 0xff || (buffer[offset + 1] & 0xf6) != 0xf0)
			return null;

		int rateIndex = (buffer[offset + 2] >> 2) & 0x0f;
		if (rateIndex >= AAC_SAMPLERATES.length)
			return null;

		AACFrame frame = new AACFrame();
		frame.errorBitsAbsent = (buffer[offset + 1] & 0x01) == 1;
		frame.profileObjectType = ((buffer[offset + 2] >> 6) & 0x03) + 1;
		setRateIndex(frame, rateIndex);
		setChannelIndex(frame, ((buffer[offset + 2] & 0x01) << 2) | ((buffer[offset + 3] >> 6) & 0x03));
		frame.size = ((buffer[offset + 3] & 0x03) << 11) | ((buffer[offset + 4] & 0xff) << 3) | ((buffer[offset + 5] >> 5) & 0x07);
		frame.sampleCount = ((buffer[offset + 6] & 0x03) + 1) * 1024;
		return frame;
	}

	public static AACFrame decodeFrame(byte[] buffer, long offset)
	{
		return decodeFrame(buffer, (int)offset);
	}

	/**
	 * True if the ADTS header at offset has the given sample rate index and channel configuration.
	 */
	public static boolean compareFrameParams(byte[] buffer, int offset, int rateIndex, int channelIndex)
	{
		AACFrame frame = decodeFrame(buffer, offset);
		return frame != null && frame.rateIndex == rateIndex && frame.channelIndex == channelIndex;
	}

	/**
	 * Finds the first ADTS header in the buffer that is followed by another one.
	 * @return its position, or offset if none is found
	 */
	public static long decodeFirstChunkAACP(byte[] buffer, int offset, long len)
	{
		int end = (int)Math.min(buffer.length, offset + len);
		for (int pos = offset; pos + ADTS_HEADER_SIZE <= end; pos++)
		{
			AACFrame frame = decodeFrame(buffer, pos);
			if (frame == null || frame.size < ADTS_HEADER_SIZE)
				continue;
			if (pos + frame.size + ADTS_HEADER_SIZE > end || decodeFrame(buffer, pos + frame.size) != null)
				return pos;
		}
		return offset;
	}

	/**
	 * Decodes an AudioSpecificConfig (ISO 14496-3 1.6.2.1).
	 */
	public static AACFrame decodeAACCodecConfig(byte[] buffer, int offset)
	{
		if (buffer == null || offset < 0 || offset + 2 > buffer.length)
			return null;

		int bits = ((buffer[offset] & 0xff) << 8) | (buffer[offset + 1] & 0xff);
		AACFrame frame = new AACFrame();
		frame.profileObjectType = (bits >> 11) & 0x1f;
		int rateIndex = (bits >> 7) & 0x0f;
		if (rateIndex == 0x0f)
		{
			// explicit 24 bit sample rate
			if (offset + 5 > buffer.length)
				return null;
			long all = ((long)bits << 24) | ((buffer[offset + 2] & 0xff) << 16) | ((buffer[offset + 3] & 0xff) << 8) | (buffer[offset + 4] & 0xff);
			frame.rateIndex = rateIndex;
			frame.sampleRate = (int)((all >> 7) & 0xffffff);
			setChannelIndex(frame, (int)((all >> 3) & 0x0f));
			frame.sampleCount = ((all >> 2) & 0x01) == 1 ? 960 : 1024;
			return frame;
		}
		setRateIndex(frame, rateIndex);
		setChannelIndex(frame, (bits >> 3) & 0x0f);
		frame.sampleCount = ((bits >> 2) & 0x01) == 1 ? 960 : 1024;
		return frame;
	}

	/**
	 * Writes the two byte AudioSpecificConfig of the frame at offset.
	 */
	public static void encodeAACCodecConfig(AACFrame frame, byte[] buffer, int offset)
	{
		int objectType = frame.profileObjectType;
		buffer[offset] = (byte)(((objectType & 0x1f) << 3) | ((frame.rateIndex >> 1) & 0x07));
		buffer[offset + 1] = (byte)(((frame.rateIndex & 0x01) << 7) | ((frame.channelIndex & 0x0f) << 3) | (frame.sampleCount == 960 ? 0x04 : 0));
	}

	/**
	 * Writes the seven byte ADTS header (no CRC) of the frame at offset; the frame size includes the header.
	 */
	public static void frameToDTSBuffer(AACFrame frame, byte[] buffer, int offset)
	{
		int profile = Math.max(frame.profileObjectType - 1, 0) & 0x03;
		int size = frame.size;
		buffer[offset] = (byte)0xff;
		buffer[offset + 1] = (byte)0xf1;
		buffer[offset + 2] = (byte)((profile << 6) | ((frame.rateIndex & 0x0f) << 2) | ((frame.channelIndex >> 2) & 0x01));
		buffer[offset + 3] = (byte)(((frame.channelIndex & 0x03) << 6) | ((size >> 11) & 0x03));
		buffer[offset + 4] = (byte)((size >> 3) & 0xff);
		buffer[offset + 5] = (byte)(((size & 0x07) << 5) | 0x1f);
		buffer[offset + 6] = (byte)0xfc;
	}

	/**
	 * Builds a WAVEFORMATEX (little endian, format tag 0x00FF) that carries the AudioSpecificConfig.
	 */
	public static byte[] codecConfigToWaveFormatEX(byte[] buffer, int offset, int len)
	{
		AACFrame frame = decodeAACCodecConfig(buffer, offset);
		if (frame == null || len < 0)
			return null;

		byte[] ret = new byte[18 + len];
		putLE(ret, 0, 0x00ff, 2);
		putLE(ret, 2, frame.channels, 2);
		putLE(ret, 4, frame.sampleRate, 4);
		putLE(ret, 8, 0, 4);
		putLE(ret, 12, 1, 2);
		putLE(ret, 14, 16, 2);
		putLE(ret, 16, len, 2);
		System.arraycopy(buffer, offset, ret, 18, len);
		return ret;
	}

	static void putLE(byte[] buffer, int offset, int value, int len)
	{
		for (int i = 0; i < len; i++)
			buffer[offset + i] = (byte)((value >> (8 * i)) & 0xff);
	}

	public static String profileObjectTypeToString(int profileObjectType)
	{
		switch (profileObjectType)
		{
		case 1:
			return "Main";
		case 2:
			return "LC";
		case 3:
			return "SSR";
		case 4:
			return "LTP";
		case 5:
			return "HE";
		case 29:
			return "HEv2";
		default:
			return profileObjectType + "";
		}
	}
}
