/*
 * Exercises the UDP receive side three ways: a full publish path where a G.711 depacketizer is
 * registered on a vhost's RTP context, a track is announced, set up and recorded, and loopback
 * datagrams end up as FLV audio in a capturing stream; binds that have to fail and must free the
 * address; and a multicast listener passing a datagram to the handler bound for its group. Binding
 * and delivery run on other threads, so the tests poll with sleeps and bounded counts instead of
 * asserting right after sending.
 */
package com.lanteza.wms.rtp.transport;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.mina.common.ByteBuffer;
import org.junit.Test;

import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerFactory;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerG711ALaw;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerItem;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.server.ServerTestSetup;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.StreamTestSetup.CapturingStream;
import com.lanteza.wms.vhost.VHost;

/**
 * RTP datagrams sent on loopback to a published track's port, received by the UDP transport
 * that the track binds and depacketized by the depacketizer that the RTP context hands it.
 */
public class RTPUDPReceiveTest
{
	/**
	 * Like the depacketizer test's builder but fixed to payload type 8 with the marker set and
	 * SSRC 0x5555.
	 */
	static byte[] rtp(int seq, long timestamp, byte[] payload)
	{
		byte[] p = new byte[12 + payload.length];
		p[0] = (byte)0x80;
		p[1] = (byte)(0x80 | 8);
		p[2] = (byte)(seq >> 8);
		p[3] = (byte)seq;
		for (int i = 0; i < 4; i++)
		{
			p[4 + i] = (byte)(timestamp >> (24 - 8 * i));
			// 0x5555 fits in the low two bytes, so SSRC bytes 8 and 9 are 0.
			p[8 + i] = (byte)(0x5555 >> (24 - 8 * i));
		}
		System.arraycopy(payload, 0, p, 12, payload.length);
		return p;
	}

	@Test
	public void datagramsReachThePublishedStream() throws Exception
	{
		// Makes sure the server instance exists before the vhost and transport are built.
		Server.getInstance();
		VHost vhost = new VHost("rtpreceive");
		RTPDePacketizerItem item = new RTPDePacketizerItem("g711", RTPDePacketizerG711ALaw.class.getName());
		item.setInstance(RTPDePacketizerFactory.createInstance(vhost.getRTPContext(), item)); // as RTPUtils.loadConfigFile does
		// Registered under g711 in the context's depacketizer list, from which the track's
		// depacketizer is picked.
		vhost.getRTPContext().getDePacketizerList().put("g711", item);

		CapturingStream stream = new CapturingStream();
		RTPSession session = new RTPSession("1");
		session.setVHost(vhost);
		RTPStream rtpStream = new RTPStream(vhost.getRTPContext(), "in")
		{
			@Override
			public IMediaStream getStream()
			{
				return stream;
			}
		};
		session.addRTSPStream(rtpStream);
		rtpStream.setMode(RTPStream.MODE_PUBLISH);
		rtpStream.setAVSyncMethod(RTPStream.AVSYNCMETHODS_RTPTIMECODE); // no RTCP sender reports to wait for

		RTPTrack track = new RTPTrack("audio");
		rtpStream.addTrack(track);
		track.setTrackType(8);
		track.setTimescale(8000);
		track.setChannelCount(1);
		track.setSampleType("pcma");
		track.setRTCP(false);
		int port = ServerTestSetup.freeEvenPort();
		// The track listens on this port; the sender below targets it.
		track.setRTPInPortNum(port);

		RTPRequestStatus status = new RTPRequestStatus();
		// Announce, setup and record run in RTSP order, with no client connection behind them.
		track.announce(status);
		track.setup(status, null);
		track.record(status, false);
		try (DatagramSocket sender = new DatagramSocket(0, InetAddress.getLoopbackAddress()))
		{
			// the acceptor binds as the track records: send until the first packet is through
			int seq = 0;
			// Up to 50 tries 100 ms apart; each packet advances seq by one and the timestamp by
			// 160 ticks.
			for (int wait = 0; wait < 50 && stream.count() == 0; wait++)
			{
				byte[] packet = rtp(++seq, 160L * seq, new byte[]{1, 2, 3});
				sender.send(new DatagramPacket(packet, packet.length, InetAddress.getLoopbackAddress(), port));
				Thread.sleep(100);
			}
			// a slow first delivery lets a second early packet through too: wait until they are all in
			for (int early = 0; early != stream.count(); Thread.sleep(200))
				early = stream.count();
			// first is the sequence number of the last early packet; early counts the early
			// packets, so the next one lands at index early.
			int first = seq, early = stream.count();
			byte[] packet = rtp(++seq, 160L * seq, new byte[]{4, 5});
			sender.send(new DatagramPacket(packet, packet.length, InetAddress.getLoopbackAddress(), port));
			for (int wait = 0; wait < 50 && stream.count() <= early; wait++)
				Thread.sleep(20);

			// Exactly one more packet arrived.
			assertEquals(early + 1, stream.count());
			assertArrayEquals(new byte[]{0x72, 1, 2, 3}, stream.audio.get(0).toByteArray()); // G.711 A-law, 16 bit mono
			assertArrayEquals(new byte[]{0x72, 4, 5}, stream.audio.get(early).toByteArray());
			// seq - first is 1 here, so this asserts a 20 ms gap between the last early packet and
			// the new one.
			assertEquals(20L * (seq - first), stream.audioTC.get(early) - stream.audioTC.get(early - 1)); // 160 samples at 8 kHz each
		}
		finally
		{
			// Releases the port even when an assertion fails.
			track.unbind();
		}
	}

	@Test
	public void failedBindOrConnectIsReportedAndReleasesTheAddress() throws Exception
	{
		VHost vhost = new VHost("rtpbindfail");
		RTPUDPTransportMina transport = new RTPUDPTransportMina();
		transport.setRTPContext(vhost.getRTPContext());
		int port = ServerTestSetup.freeEvenPort();
		// an outgoing session with no remote port has no remote address to connect to
		assertNull(transport.bind(null, null, null, port, null, -1, 2));
		// The failed bind gave up its claim on the port, so the context can acquire it; it is
		// released at once for the next attempt.
		assertTrue(vhost.getRTPContext().acquireSocketAddress(new InetSocketAddress(port)));
		vhost.getRTPContext().releaseSocketAddress(new InetSocketAddress(port));
		// Holding the port with a plain socket makes the transport's own bind fail.
		try (DatagramSocket taken = new DatagramSocket(port))
		{
			assertNull(transport.bind(null, null, null, port, null, -1, 1));
			// After this failure too the address is free in the context.
			assertTrue(vhost.getRTPContext().acquireSocketAddress(new InetSocketAddress(port)));
		}
	}

	@Test
	public void datagramOnTheSharedPortReachesTheBoundGroup() throws Exception
	{
		int port = ServerTestSetup.freeEvenPort();
		RTPMulticastListener2 listener = new RTPMulticastListener2(new RTPUDPDatagramConfig(), port, null);
		BlockingQueue<Object> received = new LinkedBlockingQueue<Object>();
		listener.bind("239.1.2.3", new IUDPMessageHandler()
		{
			public void sessionOpened(IUDPTransportSession session) {}
			public void sessionClosed(IUDPTransportSession session) {}
			public void handleMessage(SocketAddress address, Object message)
			{
				received.add(message);
			}
		});
		listener.start();
		try (DatagramSocket sender = new DatagramSocket(0, InetAddress.getLoopbackAddress()))
		{
			byte[] packet = rtp(1, 160, new byte[]{1, 2, 3});
			sender.send(new DatagramPacket(packet, packet.length, InetAddress.getLoopbackAddress(), port));
			// Waits up to 2 s for the message, a MINA ByteBuffer holding the whole datagram.
			ByteBuffer message = (ByteBuffer)received.poll(2, TimeUnit.SECONDS);
			assertEquals(packet.length, message.remaining());
		}
		finally
		{
			// Stops the listener whatever the outcome.
			listener.quit();
		}
	}
}
