package com.lanteza.wms.media.mpeg4;

import static org.junit.Assert.*;

import org.junit.Test;

public class MPEG4UtilsTest
{
	static byte[] bits(String prefixHex, String bits)
	{
		int prefix = prefixHex.length() / 2;
		byte[] b = new byte[prefix + (bits.length() + 7) / 8];
		for (int i = 0; i < prefix; i++)
			b[i] = (byte)Integer.parseInt(prefixHex.substring(2 * i, 2 * i + 2), 16);
		for (int i = 0; i < bits.length(); i++)
			if (bits.charAt(i) == '1')
				b[prefix + i / 8] |= 0x80 >> (i % 8);
		return b;
	}

	/**
	 * The config of an MPEG-4 part 2 stream as the live receiver and the RTP depacketizers read it:
	 * profile/level from the visual object sequence, size and frame rate from the video object layer.
	 */
	@Test
	public void testDecodeConfigBytes()
	{
		byte[] config = bits("000001b0f5000001b50900000120",
				"0" + "00000001" + "1" + "0010" + "001" + "0010" + "0" + "00" + "1" + "0000000000011001" + "1" + "1" + "00001"
				+ "1" + "0000101000000" + "1" + "0000011110000" + "1" + "0" + "1");
		MPEG4CodecConfigInfo info = MPEG4Utils.decodeConfigBytes(config, 0, config.length);
		assertEquals(15, info.profile);
		assertEquals(5, info.level);
		assertEquals(2, info.vo_ver_id);
		assertEquals(320, info.getFrameWidth());
		assertEquals(240, info.getFrameHeight());
		assertEquals(320 * 12 / 11, info.getDisplayWidth());
		assertEquals(25.0, info.getFrameRate(), 0.001);
		assertEquals(1, info.progressive_frame);
	}
}
