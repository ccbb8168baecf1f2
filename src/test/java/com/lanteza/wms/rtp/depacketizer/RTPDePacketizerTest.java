/*
 * Drives each depacketizer the way the RTP transport does: a dynamic-proxy live stream records
 * what it receives, helpers build tracks, RTP packets and RTCP sender reports byte by byte, and
 * start() calls init, canHandle and startup before any packet is fed. Most tests send a sender
 * report first so the track has a time base, then RTP packets, and check the FLV packets,
 * timecodes or extended sequence numbers that come out. The two sorter tests wrap a recording or
 * failing proxy and depend on the sorter's background delivery, so they poll and sleep instead of
 * asserting at once.
 */
package com.lanteza.wms.rtp.depacketizer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

/**
 * RTP packets of an audio (G.711) and a video (H.264, RFC 3984) track, timed by RTCP sender
 * reports, depacketized into the FLV packets that a live stream receives.
 */
public class RTPDePacketizerTest
{
	/**
	 * SSRC written into every packet that rtp() and senderReport() build;
	 * packetOfAnotherSourceIsDropped flips one bit of it to fake a foreign source.
	 */
	static final long SSRC = 0x11223344L;
	/**
	 * Expected timecodes are 0 for the packet whose RTP timestamp a report maps to this time, so
	 * the assertions check times relative to it.
	 */
	static final long NTP_SECONDS = 3900000000L; // an NTP time in 2023

	/** One packet that the stream received: its type (8 audio, 9 video), timecode and bytes. */
	static class Received
	{
		int type;
		long timecode;
		/**
		 * Collects every addXData chunk written after the matching startXPacket, so one Received
		 * holds one whole packet.
		 */
		ByteArrayOutputStream data = new ByteArrayOutputStream();
	}

	/** The live stream's receiving side: gathers the packets set up by setXTC/startXPacket/addXData. */
	static IMediaStream liveStream(List<Received> received)
	{
		// Latest timecodes from setAudioTC (index 0) and setVideoTC (index 1); a packet takes the
		// value current when it starts, so setXTC has to come before startXPacket to be seen.
		long[] tc = new long[3];
		return (IMediaStream)Proxy.newProxyInstance(IMediaStream.class.getClassLoader(), new Class<?>[]{IMediaStream.class}, (proxy, method, args) -> {
			String name = method.getName();
			if (name.equals("setAudioTC"))
				tc[0] = (Long)args[0];
			else if (name.equals("setVideoTC"))
				tc[1] = (Long)args[0];
			else if (name.equals("startAudioPacket") || name.equals("startVideoPacket"))
			{
				Received r = new Received();
				r.type = name.equals("startAudioPacket") ? 8 : 9;
				r.timecode = tc[r.type == 8 ? 0 : 1];
				received.add(r);
			}
			else if (name.equals("addAudioData") || name.equals("addVideoData"))
				received.get(received.size() - 1).data.write((byte[])args[0], (Integer)args[1], (Integer)args[2]);
			// Every other method is ignored; false, zero or null is returned to match the return
			// type so boolean, int and long results never unbox a null.
			Class<?> r = method.getReturnType();
			return r == boolean.class ? (Object)Boolean.FALSE : r == int.class ? (Object)Integer.valueOf(0) : r == long.class ? (Object)Long.valueOf(0) : null;
		});
	}

	/**
	 * Adds the track to the stream, then sets its type and timescale; the timescale turns RTP
	 * timestamp gaps into the asserted milliseconds, e.g. 160 ticks at 8000 give 20 ms.
	 */
	static RTPTrack track(RTPStream rtpStream, String trackId, int type, int timescale)
	{
		RTPTrack track = new RTPTrack(trackId);
		rtpStream.addTrack(track);
		track.setTrackType(type);
		track.setTimescale(timescale);
		track.setChannelCount(1);
		track.setSampleType("codec");
		return track;
	}

	/**
	 * Overrides getStream so depacketized packets go to the given recording stream; no RTP context
	 * is passed.
	 */
	static RTPStream rtpStream(IMediaStream stream)
	{
		return new RTPStream(null, "live")
		{
			@Override
			public IMediaStream getStream()
			{
				return stream;
			}
		};
	}

	/**
	 * Builds a 12-byte RTP header plus payload: 0x80 is version 2 with no padding, extension or
	 * CSRCs, the marker is the top bit of byte 1, and sequence, timestamp and SSRC follow
	 * big-endian in bytes 2-3, 4-7 and 8-11. Only the low 16 bits of seq and low 32 of timestamp
	 * survive, e.g. seq 65535 gives 0xff 0xff.
	 */
	static byte[] rtp(int payloadType, boolean marker, int seq, long timestamp, byte[] payload)
	{
		byte[] p = new byte[12 + payload.length];
		p[0] = (byte)0x80;
		p[1] = (byte)((marker ? 0x80 : 0) | payloadType);
		p[2] = (byte)(seq >> 8);
		p[3] = (byte)seq;
		for (int i = 0; i < 4; i++)
		{
			p[4 + i] = (byte)(timestamp >> (24 - 8 * i));
			p[8 + i] = (byte)(SSRC >> (24 - 8 * i));
		}
		System.arraycopy(payload, 0, p, 12, payload.length);
		return p;
	}

	/** An RTCP sender report (RFC 3550 6.4.1) mapping an RTP timestamp to an NTP time. */
	static byte[] senderReport(long ntpSeconds, long ntpFraction, long rtpTimestamp)
	{
		// 4-byte header, then SSRC and the five sender-info words: NTP seconds, NTP fraction, RTP
		// timestamp, packet count and octet count, each big-endian.
		byte[] p = new byte[28];
		p[0] = (byte)0x80;
		// Packet type 200 is a sender report.
		p[1] = (byte)200;
		// Length in 32-bit words minus one: 28 / 4 - 1 = 6; the report count in byte 0 stays 0, so
		// no report blocks follow.
		p[3] = 6;
		long[] words = {SSRC, ntpSeconds, ntpFraction, rtpTimestamp, 0, 0};
		for (int w = 0; w < words.length; w++)
			for (int i = 0; i < 4; i++)
				p[4 + 4 * w + i] = (byte)(words[w] >> (24 - 8 * i));
		return p;
	}

	/**
	 * Hands the whole array to the depacketizer as one packet, with no connection passed.
	 */
	static void handle(IRTPDePacketizer dePacketizer, RTPTrack track, byte[] packet, boolean rtcp)
	{
		if (rtcp)
			dePacketizer.handleRTCPPacket(null, track, packet, 0, packet.length);
		else
			dePacketizer.handleRTPPacket(null, track, packet, 0, packet.length);
	}

	/**
	 * The result of canHandle is not checked; the calls run in this order before any packet is
	 * handled.
	 */
	static IRTPDePacketizer start(IRTPDePacketizer dePacketizer, RTPTrack track)
	{
		dePacketizer.init(null, new RTPDePacketizerItem("test", dePacketizer.getClass().getName()));
		dePacketizer.canHandle(track);
		dePacketizer.startup(track);
		return dePacketizer;
	}

	@Test
	public void g711AudioBecomesTimedAudioPackets()
	{
		List<Received> received = new ArrayList<Received>();
		RTPTrack audio = track(rtpStream(liveStream(received)), "audio", 8, 8000);
		IRTPDePacketizer dePacketizer = start(new RTPDePacketizerG711ALaw(), audio);

		// Maps RTP timestamp 1000 to NTP_SECONDS, so the frame at timestamp 1000 gets timecode 0.
		handle(dePacketizer, audio, senderReport(NTP_SECONDS, 0, 1000), true);
		byte[] frame1 = {1, 2, 3, 4};
		byte[] frame2 = {5, 6, 7, 8};
		handle(dePacketizer, audio, rtp(8, true, 1, 1000, frame1), false);
		// 1160 - 1000 = 160 ticks after the first frame.
		handle(dePacketizer, audio, rtp(8, true, 2, 1160, frame2), false);

		assertEquals(2, received.size());
		assertEquals(8, received.get(0).type);
		assertEquals(0, received.get(0).timecode);
		assertEquals(20, received.get(1).timecode); // 160 samples at 8 kHz
		// FLV audio tag header: codec 7 (G.711 A-law) in the high nibble, 16 bit mono at the lowest rate
		assertArrayEquals(new byte[]{0x72, 1, 2, 3, 4}, received.get(0).data.toByteArray());
		assertArrayEquals(new byte[]{0x72, 5, 6, 7, 8}, received.get(1).data.toByteArray());
	}

	@Test
	public void timecodeProvidersGiveTheLastPacketsStreamTime()
	{
		// Each of these is cast to IRTPTimecodeProvider below, so any that did not implement it
		// would fail the test.
		IRTPDePacketizer[] dePacketizers = {new RTPDePacketizerG711ALaw(), new RTPDePacketizerRFC2250MP3(), new RTPDePacketizerSpeex(), new RTPDePacketizerRFC2250MPEG2(), new RTPDePacketizerRFC3106MPEG4(), new RTPDePacketizerRFC2190H263(), new RTPDePacketizerScreenCodec()};
		for (IRTPDePacketizer dePacketizer : dePacketizers)
		{
			// Video depacketizers get track type 9, the rest 8; all use timescale 8000 so 160
			// ticks give 20 ms.
			RTPTrack track = track(rtpStream(liveStream(new ArrayList<Received>())), "t", dePacketizer instanceof RTPDePacketizerVideoBase ? 9 : 8, 8000);
			start(dePacketizer, track);
			handle(dePacketizer, track, senderReport(NTP_SECONDS, 0, 1000), true);
			IRTPTimecodeProvider provider = (IRTPTimecodeProvider)dePacketizer;
			// Payload type 96 with eight zero bytes; only the timecode is checked, not what each
			// codec makes of the payload.
			handle(dePacketizer, track, rtp(96, true, 1, 1000, new byte[8]), false);
			assertEquals(dePacketizer.getClass().getSimpleName(), 0, provider.getAdjTimecode(track));
			handle(dePacketizer, track, rtp(96, true, 2, 1160, new byte[8]), false);
			// (1160 - 1000) / 8000 s = 20 ms after the reported time.
			assertEquals(dePacketizer.getClass().getSimpleName(), 20, provider.getAdjTimecode(track));
		}
	}

	@Test
	public void latmTrackWithoutConfigSendsTheDefaultCodecConfigFirst()
	{
		List<Received> received = new ArrayList<Received>();
		// No config is added to the track info, so the depacketizer's default config is what comes
		// first.
		RTPTrack audio = track(rtpStream(liveStream(received)), "audio", 8, 32000);
		IRTPDePacketizer dePacketizer = start(new RTPDePacketizerMPEG4LATM(), audio);
		handle(dePacketizer, audio, senderReport(NTP_SECONDS, 0, 1000), true);
		handle(dePacketizer, audio, rtp(96, true, 1, 1000, new byte[]{3, 1, 2, 3}), false); // one frame of 3 bytes

		assertEquals(2, received.size());
		// AAC sequence header: AAC LC, 32 kHz, two channels
		assertArrayEquals(new byte[]{(byte)0xaf, 0, 0x12, (byte)0x90}, received.get(0).data.toByteArray());
		// 0xaf then packet type 1 (raw AAC), then the 3 frame bytes; the leading length byte 3 is
		// not passed on.
		assertArrayEquals(new byte[]{(byte)0xaf, 1, 1, 2, 3}, received.get(1).data.toByteArray());
	}

	@Test
	public void aacAccessUnitIsReadRightAfterItsHeaders()
	{
		List<Received> received = new ArrayList<Received>();
		RTPTrack audio = track(rtpStream(liveStream(received)), "audio", 8, 32000);
		audio.addTrackInfo("", "8"); // the fmtp settings (header length, sizeLength, indexLength, ...) all read this one name
		IRTPDePacketizer dePacketizer = start(new RTPDePacketizerMPEG4AAC(), audio);
		handle(dePacketizer, audio, senderReport(NTP_SECONDS, 0, 1000), true);
		// AU-headers-length 27 bits: size 3, index 0, three clear flags, stream state 0; then the 3-byte AU
		handle(dePacketizer, audio, rtp(96, true, 1, 1000, new byte[]{0, 27, 3, 0, 0, 0, 1, 2, 3}), false);

		assertEquals(1, received.size());
		// 27 header bits round up to 4 bytes, so after the 2-byte length field the AU starts at
		// payload offset 6 and its bytes 1, 2, 3 follow 0xaf and packet type 1.
		assertArrayEquals(new byte[]{(byte)0xaf, 1, 1, 2, 3}, received.get(0).data.toByteArray());
	}

	@Test
	public void h263FrameIsWrittenWhenTheNextFrameBegins()
	{
		List<Received> received = new ArrayList<Received>();
		RTPTrack video = track(rtpStream(liveStream(received)), "video", 9, 90000);
		IRTPDePacketizer dePacketizer = start(new RTPDePacketizerRFC2190H263(), video);
		// Maps RTP timestamp 3000, the first frame's, to NTP_SECONDS.
		handle(dePacketizer, video, senderReport(NTP_SECONDS, 0, 3000), true);
		// payload header with P set: the picture start code's two zero bytes are left out
		for (int frame = 0; frame < 4; frame++)
			handle(dePacketizer, video, rtp(34, true, 1 + frame, 3000 * (frame + 1), new byte[]{0x04, 0x00, (byte)(0x80 + frame), 0x02}), false);

		// the first frame is skipped; each later one is written once the next begins
		assertEquals(2, received.size());
		assertEquals(0, received.get(0).timecode);
		// The second written frame is 3000 ticks later: 3000 / 90000 s = 33.3 ms, truncated to 33.
		assertEquals(33, received.get(1).timecode);
		// The two start-code zero bytes are put back after the FLV byte, ahead of the payload past
		// the 2-byte header; 0x81 shows this is frame 1, the first written.
		assertArrayEquals(new byte[]{0x29, 0, 0, (byte)0x81, 0x02}, received.get(0).data.toByteArray());
	}

	@Test
	public void screenKeyFrameAfterALossHoldsOnlyItsOwnData()
	{
		List<Received> received = new ArrayList<Received>();
		RTPTrack video = track(rtpStream(liveStream(received)), "video", 9, 90000);
		IRTPDePacketizer dePacketizer = start(new RTPDePacketizerScreenCodec(), video);
		handle(dePacketizer, video, senderReport(NTP_SECONDS, 0, 3000), true);
		// payload header: 0x40 key frame, 0x20 last packet of the frame, frame type in bits 3-4
		handle(dePacketizer, video, rtp(99, true, 1, 3000, new byte[]{0x68, 0, 1}), false);
		handle(dePacketizer, video, rtp(99, false, 2, 6000, new byte[]{0x10, 0, 2}), false);
		// packet 3, the end of that inter frame, is lost
		handle(dePacketizer, video, rtp(99, true, 4, 9000, new byte[]{0x68, 0, 4}), false);

		assertEquals(2, received.size());
		// 0x13 is FLV key frame with codec 3 (screen video), followed only by this frame's byte 4;
		// packet 2's partial inter frame is not carried into it.
		assertArrayEquals(new byte[]{0x13, 4}, received.get(1).data.toByteArray());
	}

	@Test
	public void tracksOfOneStreamShareTheSenderReportTimeBase()
	{
		List<Received> received = new ArrayList<Received>();
		// Both tracks are added to this one stream, which is what lets them share one time base.
		RTPStream rtpStream = rtpStream(liveStream(received));
		RTPTrack first = track(rtpStream, "a", 8, 8000);
		RTPTrack second = track(rtpStream, "b", 8, 8000);
		IRTPDePacketizer firstDePacketizer = start(new RTPDePacketizerG711ALaw(), first);
		IRTPDePacketizer secondDePacketizer = start(new RTPDePacketizerG711ALaw(), second);

		// the second track's RTP timestamp 0 is half a second (fraction 2^31) later in NTP time
		handle(firstDePacketizer, first, senderReport(NTP_SECONDS, 0, 0), true);
		handle(secondDePacketizer, second, senderReport(NTP_SECONDS, 0x80000000L, 0), true);
		handle(firstDePacketizer, first, rtp(8, true, 1, 0, new byte[]{1}), false);
		handle(secondDePacketizer, second, rtp(8, true, 1, 0, new byte[]{2}), false);

		assertEquals(0, received.get(0).timecode);
		// Both packets have RTP timestamp 0, so the 500 ms gap comes only from the two reports:
		// both tracks' times count from the first track's base.
		assertEquals(500, received.get(1).timecode);
	}

	@Test
	public void packetOfAnotherSourceIsDropped()
	{
		List<Received> received = new ArrayList<Received>();
		RTPTrack audio = track(rtpStream(liveStream(received)), "audio", 8, 8000);
		IRTPDePacketizer dePacketizer = start(new RTPDePacketizerG711ALaw(), audio);
		handle(dePacketizer, audio, senderReport(NTP_SECONDS, 0, 0), true);

		byte[] foreign = rtp(8, true, 1, 0, new byte[]{9});
		// Byte 11 is the lowest SSRC byte, so the SSRC becomes 0x11223345.
		foreign[11] ^= 1; // another SSRC
		handle(dePacketizer, audio, foreign, false);

		// Not even a packet start reaches the stream.
		assertEquals(0, received.size());
	}

	@Test
	public void h264NalUnitsBecomeCodecConfigAndLengthPrefixedFrames()
	{
		List<Received> received = new ArrayList<Received>();
		RTPTrack video = track(rtpStream(liveStream(received)), "video", 9, 90000);
		video.setWaitForFirstEnd(false);
		IRTPDePacketizer dePacketizer = start(new RTPDePacketizerRFC3984H264(), video);

		// NAL type in the low 5 bits of the first byte: 0x67 is 7 (SPS), 0x68 is 8 (PPS), 0x65 is
		// 5 (IDR), 0x41 is 1 (non-IDR).
		byte[] sps = {0x67, 0x42, (byte)0xc0, 0x1e, (byte)0xd9, 0x00, (byte)0xa0, 0x47, (byte)0xfe, (byte)0xc8};
		byte[] pps = {0x68, (byte)0xce, 0x3c, (byte)0x80};
		byte[] idr = {0x65, (byte)0x88, (byte)0x84, 0x00, 0x33};
		byte[] nonIdr = {0x41, (byte)0x9a, 0x02};

		handle(dePacketizer, video, senderReport(NTP_SECONDS, 0, 3000), true);
		// SPS and PPS come as single-NAL packets without marker and share timestamp 3000 with the
		// IDR, so all three end up in one frame.
		handle(dePacketizer, video, rtp(97, false, 1, 3000, sps), false);
		handle(dePacketizer, video, rtp(97, false, 2, 3000, pps), false);
		handle(dePacketizer, video, rtp(97, true, 3, 3000, idr), false);
		handle(dePacketizer, video, rtp(97, true, 4, 6000, nonIdr), false);
		handle(dePacketizer, video, rtp(97, true, 5, 9000, nonIdr), false);

		// the codec config (AVC sequence header) first, then the first frame
		assertEquals(2, received.size());
		byte[] config = received.get(0).data.toByteArray();
		// 0x17 is an FLV key frame with codec 7 (AVC), then packet type 0 (sequence header) and
		// composition time 0.
		assertArrayEquals(new byte[]{0x17, 0x00, 0, 0, 0}, Arrays.copyOf(config, 5));
		assertEquals(1, config[5]); // avcC configurationVersion
		assertEquals(sps[1], config[6]); // profile of the SPS

		byte[] frame = received.get(1).data.toByteArray();
		assertEquals(0, received.get(1).timecode);
		ByteArrayOutputStream expected = new ByteArrayOutputStream();
		// Packet type 1 (NAL units) for the key frame, composition time 0.
		expected.write(new byte[]{0x17, 0x01, 0, 0, 0}, 0, 5);
		for (byte[] nal : new byte[][]{sps, pps, idr})
		{
			// 4-byte big-endian length prefix; writing the length in the last byte alone works
			// because every NAL here is under 256 bytes.
			expected.write(new byte[]{0, 0, 0, (byte)nal.length}, 0, 4);
			expected.write(nal, 0, nal.length);
		}
		// SPS and PPS appear in the frame as well as in the config.
		assertArrayEquals(expected.toByteArray(), frame);
	}

	@Test
	public void sorterHoldsPacketsForTheReorderDelayAfterADuplicate() throws Exception
	{
		List<Integer> delivered = Collections.synchronizedList(new ArrayList<Integer>());
		// Records the low sequence byte, byte 3 of the header, of each packet handed on.
		IRTPDePacketizer recorder = (IRTPDePacketizer)Proxy.newProxyInstance(IRTPDePacketizer.class.getClassLoader(), new Class<?>[]{IRTPDePacketizer.class}, (proxy, method, args) -> {
			if (method.getName().equals("handleRTPPacket"))
				delivered.add(((byte[])args[2])[3] & 0xff);
			return method.getReturnType() == boolean.class ? (Object)Boolean.FALSE : null;
		});
		RTPDePacketizerWrapperPacketSorter sorter = new RTPDePacketizerWrapperPacketSorter();
		sorter.setDePacketizer(recorder);
		sorter.init(null, new RTPDePacketizerItem("sorter", recorder.getClass().getName()));
		RTPTrack track = new RTPTrack("video");

		byte[] first = rtp(96, true, 1, 0, new byte[]{1});
		sorter.handleRTPPacket(null, track, first, 0, first.length);
		// Same sequence number 1 again, in a separate array.
		sorter.handleRTPPacket(null, track, first.clone(), 0, first.length); // a duplicate
		// Polls up to 3 s for the first packet to come out of the sorter.
		for (int wait = 0; wait < 300 && delivered.isEmpty(); wait++)
			Thread.sleep(10);
		byte[] second = rtp(96, true, 2, 0, new byte[]{2});
		sorter.handleRTPPacket(null, track, second, 0, second.length);
		// 200 ms is short of the sorter's delay, so packet 2 must still be held at shutdown.
		Thread.sleep(200);
		sorter.shutdown(track);

		// the next packet still waits out the 500 ms reorder delay
		assertEquals(Arrays.asList(1), delivered);
	}

	@Test
	public void sorterHandsOnAPacketThatTheDePacketizerFailsOnOnlyOnce() throws Exception
	{
		List<Integer> delivered = Collections.synchronizedList(new ArrayList<Integer>());
		IRTPDePacketizer failing = (IRTPDePacketizer)Proxy.newProxyInstance(IRTPDePacketizer.class.getClassLoader(), new Class<?>[]{IRTPDePacketizer.class}, (proxy, method, args) -> {
			if (method.getName().equals("handleRTPPacket"))
			{
				delivered.add(((byte[])args[2])[3] & 0xff);
				// Every delivery throws, so a retry would add a second entry to delivered.
				throw new IllegalStateException("cannot handle it");
			}
			return method.getReturnType() == boolean.class ? (Object)Boolean.FALSE : null;
		});
		RTPDePacketizerWrapperPacketSorter sorter = new RTPDePacketizerWrapperPacketSorter();
		sorter.setDePacketizer(failing);
		sorter.init(null, new RTPDePacketizerItem("sorter", failing.getClass().getName()));
		RTPTrack track = new RTPTrack("audio");

		byte[] packet = rtp(96, true, 1, 0, new byte[]{1});
		sorter.handleRTPPacket(null, track, packet, 0, packet.length);
		for (int wait = 0; wait < 300 && delivered.isEmpty(); wait++)
			Thread.sleep(10);
		// Extra time in which a second attempt would show up.
		Thread.sleep(200);
		sorter.shutdown(track);

		assertEquals(1, delivered.size());
	}

	@Test
	public void sequenceNumbersExtendAcrossTheirRollover()
	{
		// 65534, 65535, then rollover to 0 and 1: the extended value is 65536 + 1 = 65537.
		RTPSequence sequence = new RTPSequence();
		for (int seq : new int[]{65534, 65535, 0, 1})
			sequence.handleRTPPacket(null, rtp(8, false, seq, 0, new byte[0]), 0, 12);
		assertEquals(65537, sequence.longValue());
		sequence.handleRTPPacket(null, rtp(8, false, 65535, 0, new byte[0]), 0, 12); // a late packet
		// A late 65535 after the rollover is placed in the earlier cycle and reads 65535, not
		// 131071.
		assertEquals(65535, sequence.longValue());
	}
}
