package com.lanteza.wms.media.aac;

import static org.junit.Assert.*;

import org.junit.Test;

public class AACUtilsTest
{
	/**
	 * AudioSpecificConfig (AAC LC, 44.1 kHz, stereo) to an ADTS header and back, as the RTP and
	 * MPEG-TS packetizers and depacketizers use them.
	 */
	@Test
	public void testCodecConfigAndADTS()
	{
		AACFrame config = AACUtils.decodeAACCodecConfig(new byte[]{0, 0x12, 0x10}, 1);
		assertEquals(2, config.getProfileObjectType());
		assertEquals(4, config.getRateIndex());
		assertEquals(44100, config.getSampleRate());
		assertEquals(2, config.getChannels());
		assertEquals(1024, config.getSampleCount());

		config.setSize(371);
		byte[] adts = new byte[7];
		AACUtils.frameToDTSBuffer(config, adts, 0);
		AACFrame frame = AACUtils.decodeFrame(adts, 0);
		assertEquals(371, frame.getSize());
		assertEquals(2, frame.getProfileObjectType());
		assertEquals(44100, frame.getSampleRate());
		assertEquals(2, frame.getChannelIndex());
		assertTrue(frame.isErrorBitsAbsent());
		assertTrue(AACUtils.compareFrameParams(adts, 0, 4, 2));
		assertFalse(AACUtils.compareFrameParams(adts, 0, 3, 2));

		byte[] back = new byte[2];
		AACUtils.encodeAACCodecConfig(frame, back, 0);
		assertArrayEquals(new byte[]{0x12, 0x10}, back);

		// HE-AAC config with 960 sample frames, mono, 24 kHz
		AACFrame he = AACUtils.decodeAACCodecConfig(new byte[]{0x2b, (byte)0x0c}, 0);
		assertEquals(5, he.getProfileObjectType());
		assertEquals(24000, he.getSampleRate());
		assertEquals(1, he.getChannels());
		assertEquals(960, he.getSampleCount());
	}

	/**
	 * The ShoutCast decoder's sync: junk before the first ADTS header is skipped; no sync word gives no frame.
	 */
	@Test
	public void testFindsFirstFrame()
	{
		AACFrame config = AACUtils.decodeAACCodecConfig(new byte[]{0x12, 0x10}, 0);
		config.setSize(10);
		byte[] stream = new byte[5 + 10 + 10];
		stream[0] = (byte)0xff;
		AACUtils.frameToDTSBuffer(config, stream, 5);
		AACUtils.frameToDTSBuffer(config, stream, 15);
		assertEquals(5, AACUtils.decodeFirstChunkAACP(stream, 0, stream.length));
		assertNull(AACUtils.decodeFrame(stream, 1));
		assertNull(AACUtils.decodeFrame(stream, 20));

		byte[] wave = AACUtils.codecConfigToWaveFormatEX(new byte[]{0x12, 0x10}, 0, 2);
		assertEquals(20, wave.length);
		assertEquals((byte)0xff, wave[0]);
		assertEquals(2, wave[2]);
		assertEquals(44100, (wave[4] & 0xff) | (wave[5] & 0xff) << 8);
		assertEquals(2, wave[16]);
		assertEquals(0x12, wave[18]);
	}
}
