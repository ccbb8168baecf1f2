/*
 * Feeds a SHOUTcast-style response (an ICY status line and header block, then 30 back-to-back MP3
 * frames) to a ShoutCastDecoder twice, with a reset in between. The decoder hands each frame it
 * cuts to an anonymous IShoutCastFrameReceiver that only records the frame's rate, so the test
 * compares frame counts: the second pass must yield as many frames as the first.
 */
package com.lanteza.wms.mediacaster.shoutcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.mediareader.MediaTestDoubles;
import com.lanteza.wms.stream.IMediaStream;

/**
 * A SHOUTcast source's response header and MP3 audio (MPEG-1 layer III, 128 kbit/s, 44.1 kHz) cut
 * into frames.
 */
public class ShoutCastDecoderTest
{
	/**
	 * Each frame is 417 bytes, 144 × 128000 / 44100 truncated, so the next header falls where the
	 * decoder expects it; only the first three header bytes are set and the rest is zero.
	 */
	static byte[] response(int frames)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] header = "ICY 200 OK\r\nicy-br:128\r\n\r\n".getBytes();
		out.write(header, 0, header.length);
		for (int i = 0; i < frames; i++)
		{
			byte[] frame = new byte[417];
			frame[0] = (byte)0xff;
			frame[1] = (byte)0xfb;
			frame[2] = (byte)0x90;
			out.write(frame, 0, frame.length);
		}
		return out.toByteArray();
	}

	@Test
	public void resetDecoderReadsTheNextResponseHeaderAndSyncsAgain()
	{
		List<Integer> frames = new ArrayList<Integer>();
		IMediaStream radio = MediaTestDoubles.of(IMediaStream.class, MediaTestDoubles.answers("getName", "radio"));
		// getStream returns the mock named "radio", so the receiver needs no application instance
		// or published stream.
		ShoutCastReceiver receiver = new ShoutCastReceiver()
		{
			@Override
			public IMediaStream getStream()
			{
				return radio;
			}
		};
		ShoutCastDecoder decoder = new ShoutCastDecoder(receiver, new IShoutCastFrameReceiver()
		{
			public void onFrameMP3(int freq, int samplesPerFrame, int channels, byte[] frameData, byte[] header, byte[] padding)
			{
				// Only the count of calls is checked; the rate is collected but never asserted.
				frames.add(freq);
			}

			public void onMetaData(Map<String, String> metaDataMap) {}
			public void onHeaderData(Map<String, String> headerMap) {}
			public void onCodecConfigAAC(AACFrame aacFrame, byte[] frameData, long offset) {}
			public void onFrameAAC(AACFrame aacFrame, byte[] frameData, long offset) {}
			public void onTrim() {}
		});

		byte[] response = response(30);
		decoder.addData(response, 0, response.length);
		int framesAtTheStart = frames.size();
		assertTrue(framesAtTheStart > 0);

		// Without the reset the decoder would treat the repeated status line and headers as audio
		// bytes following the last frame.
		decoder.reset();
		frames.clear();
		// the source reconnected: its response header is read as such and the audio synced as at the start
		decoder.addData(response, 0, response.length);
		assertEquals(framesAtTheStart, frames.size());
	}
}
