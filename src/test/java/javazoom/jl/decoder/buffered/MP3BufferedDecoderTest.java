package javazoom.jl.decoder.buffered;

import static org.junit.Assert.*;

import org.junit.Test;

public class MP3BufferedDecoderTest
{
	/**
	 * MPEG-1 layer III, 128 kbit/s, 44.1 kHz, joint stereo: 417 bytes a frame with its header;
	 * MPEG-2 layer III at 24 kHz halves the samples; no sync word, no header.
	 */
	@Test
	public void testDecodeHeader()
	{
		MP3HeaderData data = new MP3HeaderData();
		int header = MP3BufferedDecoder.syncHeader((byte)0, new byte[]{(byte)0xFF, (byte)0xFB, (byte)0x90, 0x64}, data);
		assertEquals(0xFFFB9064, header);
		MP3BufferedDecoder.decodeHeader(header, 0, data);
		assertEquals(3, data.h_layer);
		assertEquals(1, data.h_mode);
		assertEquals(128000, data.bitrate_instant());
		assertEquals(44100, MP3BufferedDecoder.frequency(data));
		assertEquals(1152, MP3BufferedDecoder.samples_per_frame(data));
		assertEquals(413, MP3BufferedDecoder.calculateFrameSize(data));

		MP3BufferedDecoder.decodeHeader(0xFFF364C4, 0, data);
		assertEquals(24000, MP3BufferedDecoder.frequency(data));
		assertEquals(576, MP3BufferedDecoder.samples_per_frame(data));
		assertEquals(3, data.h_mode);

		assertEquals(0, MP3BufferedDecoder.syncHeader((byte)0, new byte[]{0x49, 0x44, 0x33, 0x04}, data));
	}
}
