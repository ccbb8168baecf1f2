/*
 * Checks the MP3 packetizer's RTP output two ways: sent over UDP to a loopback socket the test
 * owns, and interleaved into a byte stream. Both tests build a vhost, session, stream and track,
 * init the packetizer with an application stub whose getRTPProperties gives empty properties,
 * attach it to the track and hand it one FLV audio packet. The UDP test resends until the
 * transport delivers and parses the received header field by field; the interleaved test walks the
 * length prefixes to reach the second fragment of a frame too long for one packet.
 */
package com.lanteza.wms.rtp.packetizer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.Arrays;

import org.junit.Test;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.mediareader.MediaTestDoubles;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.server.ServerTestSetup;
import com.lanteza.wms.vhost.VHost;

/**
 * A stream's MP3 packet packetized (RFC 2250) by the track's packetizer and sent as RTP over
 * a UDP transport bound on loopback to a receiver the test holds.
 */
public class RTPPacketizerUDPTest
{
	@Test
	public void mp3PacketIsSentAsRtpOverUdp() throws Exception
	{
		// Port 0 lets the system pick a free loopback port, used below as the track's out port.
		try (DatagramSocket receiver = new DatagramSocket(0, InetAddress.getLoopbackAddress()))
		{
			// Each receive waits at most 200 ms, so the 25 sends allowed bound the wait near 5 s.
			receiver.setSoTimeout(200);

			VHost vhost = new VHost("rtptest");
			RTPSession session = new RTPSession("1");
			session.setVHost(vhost);
			RTPStream rtpStream = new RTPStream(vhost.getRTPContext(), "out");
			session.addRTSPStream(rtpStream);
			rtpStream.setOutHost("127.0.0.1");

			RTPTrack track = new RTPTrack("audio");
			rtpStream.addTrack(track);
			track.setTrackType(8);
			track.setTimescale(90000);
			// With RTCP off only RTP datagrams are expected at the receiver.
			track.setRTCP(false);
			track.setRTPInPortNum(ServerTestSetup.freeEvenPort());
			track.setRTPOutPortNum(receiver.getLocalPort());

			RTPPacketizerRFC2250MP3 packetizer = new RTPPacketizerRFC2250MP3();
			packetizer.init(MediaTestDoubles.of(IApplicationInstance.class, MediaTestDoubles.answers("getRTPProperties", new WMSProperties())), session);
			track.setRTPPacketizer(packetizer);
			// Binds the transport; unbind in finally releases the port even when an assertion
			// fails.
			track.bind();
			try
			{
				byte[] mp3Frame = {(byte)0xff, (byte)0xfb, (byte)0x90, 0x64, 1, 2, 3, 4, 5};
				AMFPacket packet = new AMFPacket(8, 0, 0);
				packet.addData(new byte[]{0x2f}, 0, 1); // FLV audio byte: codec 2 (MP3)
				packet.addData(mp3Frame, 0, mp3Frame.length);
				// the transport opens its session asynchronously: send until the first datagram arrives
				DatagramPacket datagram = new DatagramPacket(new byte[2048], 2048);
				int sent = 0;
				while (true)
				{
					// The same packet is sent each round; only the first datagram to arrive is
					// checked.
					packetizer.handleAMFPacket(null, null, track, packet, 1000);
					sent++;
					try
					{
						receiver.receive(datagram);
						break;
					}
					catch (SocketTimeoutException e)
					{
						if (sent >= 25)
							throw e;
					}
				}
				byte[] rtp = Arrays.copyOf(datagram.getData(), datagram.getLength());

				// 12-byte RTP header, 4-byte MPA header, then the frame without its leading FLV
				// audio byte.
				assertEquals(12 + 4 + mp3Frame.length, rtp.length);
				assertEquals(0x80, rtp[0] & 0xff); // version 2
				assertEquals(0x80 | 14, rtp[1] & 0xff); // marker, payload type 14 (MPA)
				int sequence = ((rtp[2] & 0xff) << 8) | (rtp[3] & 0xff);
				// Earlier sends may be lost while the session opens, so any sequence number up to
				// the send count is accepted.
				assertTrue(sequence >= 1 && sequence <= sent); // one sequence number per packet sent
				long timestamp = ((rtp[4] & 0xffL) << 24) | ((rtp[5] & 0xff) << 16) | ((rtp[6] & 0xff) << 8) | (rtp[7] & 0xff);
				assertEquals(90000, timestamp); // 1000 ms at 90 kHz
				long ssrc = ((rtp[8] & 0xffL) << 24) | ((rtp[9] & 0xff) << 16) | ((rtp[10] & 0xff) << 8) | (rtp[11] & 0xff);
				// The SSRC in the header is the track's own.
				assertEquals(track.getSSRC(), ssrc);
				assertArrayEquals(new byte[]{0, 0, 0, 0}, Arrays.copyOfRange(rtp, 12, 16)); // MPA header, fragment offset 0
				assertArrayEquals(mp3Frame, Arrays.copyOfRange(rtp, 16, rtp.length));
			}
			finally
			{
				track.unbind();
			}
		}
	}

	@Test
	public void mp3FrameLongerThanOnePacketCarriesEachFragmentOffset() throws Exception
	{
		VHost vhost = new VHost("rtptest");
		RTPSession session = new RTPSession("1");
		session.setVHost(vhost);
		RTPStream rtpStream = new RTPStream(vhost.getRTPContext(), "out");
		session.addRTSPStream(rtpStream);
		RTPTrack track = new RTPTrack("audio");
		rtpStream.addTrack(track);
		track.setTimescale(90000);
		track.setRTCP(false);
		// Interleaved, so the packets are written to the output stream passed to handleAMFPacket.
		track.setInterleaved(true);

		RTPPacketizerRFC2250MP3 packetizer = new RTPPacketizerRFC2250MP3();
		packetizer.init(MediaTestDoubles.of(IApplicationInstance.class, MediaTestDoubles.answers("getRTPProperties", new WMSProperties())), session);
		track.setRTPPacketizer(packetizer);
		// 1400 bytes with 0xff first, too long for one packet, so it is split in two.
		byte[] mp3Frame = new byte[1400];
		mp3Frame[0] = (byte)0xff;
		AMFPacket packet = new AMFPacket(8, 0, 0);
		packet.addData(new byte[]{0x2f}, 0, 1);
		packet.addData(mp3Frame, 0, mp3Frame.length);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		packetizer.handleAMFPacket(out, null, track, packet, 0);

		byte[] sent = out.toByteArray(); // interleaved: '$', channel, two length bytes, then each RTP packet
		int firstLen = ((sent[2] & 0xff) << 8) | (sent[3] & 0xff);
		// 12 header bytes plus 1360 payload bytes: 4 MPA header bytes and 1356 frame bytes.
		assertEquals(12 + 1360, firstLen);
		// Skips the first 4-byte prefix, the first packet and the second prefix.
		byte[] second = Arrays.copyOfRange(sent, 4 + firstLen + 4, sent.length);
		// The remaining 1400 - 1356 = 44 frame bytes after 16 header bytes.
		assertEquals(12 + 4 + 1400 - 1356, second.length);
		// Bytes 14-15 are the low half of the MPA header: the offset in the frame at which this
		// fragment starts.
		assertEquals(1356, ((second[14] & 0xff) << 8) | (second[15] & 0xff)); // MPA header: fragment offset
	}
}
