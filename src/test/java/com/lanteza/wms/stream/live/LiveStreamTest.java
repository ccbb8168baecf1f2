/*
 * Exercises a live stream from three sides through a shared StreamTestSetup whose "live" type
 * builds a MediaStreamLive with a MediaStreamLivePlay player. The first test publishes packets
 * straight into a stream that has no licence key. The second plays a published source to a client
 * and reads the bytes the client writes. The third has a packetizer runner pass the source's
 * packets, on a pool thread, to a packetizer named in the vhost's list. The static packetized list
 * is shared by the test and every KeepingPacketizer, so it is cleared before use.
 */
package com.lanteza.wms.stream.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.StreamTestSetup;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.vhost.ThreadPool;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

/**
 * A live stream published into the application's stream map, played by a client's LivePlayer,
 * and handed to a live packetizer by its runner.
 */
public class LiveStreamTest
{
	/**
	 * Synchronized because the packetizer adds to it on a pool thread while the test thread polls
	 * its size.
	 */
	public static List<AMFPacket> packetized = Collections.synchronizedList(new ArrayList<AMFPacket>());

	// a packetizer the vhost's packetizer list names; it keeps what it is handed
	public static class KeepingPacketizer extends LiveStreamPacketizerBase
	{
		public void init(String streamName, String packetizerName, IApplicationInstance appInstance, LiveStreamPacketizerItem item)
		{
			this.streamName = streamName;
			this.appInstance = appInstance;
		}

		/**
		 * Each packet the runner passes lands here in arrival order, which the runner test
		 * compares with the source list as a whole.
		 */
		public void internalHandlePacket(IMediaStream stream, AMFPacket packet)
		{
			packetized.add(packet);
		}

		public void internalStartStream(IMediaStream stream)
		{
		}

		public void internalResetStream(IMediaStream stream)
		{
		}
	}

	private StreamTestSetup setup;
	private List<AMFPacket> sourcePackets = StreamTestSetup.sourcePackets();
	private IMediaStream source;

	@Before
	public void setUp() throws Exception
	{
		setup = new StreamTestSetup();
		// Registers the type, so getStreamClientless with "live" yields a MediaStreamLive whose
		// player is a MediaStreamLivePlay, as the tests assert.
		setup.addStreamType("live", MediaStreamLive.class, MediaStreamLivePlay.class);
		source = setup.publishedSource(sourcePackets);
	}

	@Test
	public void publishedPacketsStopAtTheLicenceGate()
	{
		IMediaStream stream = setup.streams.getStreamClientless(1, "live");
		assertTrue(stream instanceof MediaStreamLive);
		stream.setName("studio");
		assertSame(stream, setup.streams.getStream("studio"));

		byte[] frame = {0x17, 1, 0, 0, 0, 9, 9, 9};
		// Two packets at 0 and 40 ms: the first must throw and the second must go through, as the
		// asserts in the try and catch require.
		for (int i = 0; i < 2; i++)
		{
			stream.startVideoPacket();
			stream.setVideoSize(frame.length);
			stream.setVideoTC(40 * i, true);
			try
			{
				stream.addVideoData(frame, 0, frame.length);
				assertEquals(1, i);
			}
			catch (NumberFormatException e)
			{
				// no licence key: the first packet's licence is refused, and the refusal's warning is
				// decoded from hidden data (empty) and fails
				assertEquals(0, i);
			}
		}
		// the refused stream keeps no packets
		assertEquals(0, ((MediaStreamLive)stream).getPacketCount());
	}

	@Test
	public void livePlayerSendsThePublishedPacketsToItsClient() throws Exception
	{
		Client client = new Client(setup.vhost, 1);
		IMediaStream viewer = setup.streams.getStreamClientless(2, "live");
		assertTrue(viewer.getPlayer() instanceof MediaStreamLivePlay);
		viewer.setClient(client);
		viewer.setOpen(true);
		viewer.setPlay(true);
		// Points the viewer at the published source "cam" before the client adds it to its play
		// streams.
		viewer.setName("cam", null, "live", "", -2, -1, 1);
		client.addPlayStreams(viewer);

		client.getPlayResponse();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// output returns the number of bytes it wrote, which must equal what landed in the buffer.
		int bytes = client.getRespStreams().output(out, client);

		assertEquals(out.size(), bytes);
		// the three packets go out in order, each payload behind its chunk header
		String sent = new String(out.toByteArray(), "ISO-8859-1");
		int key = sent.indexOf(new String(sourcePackets.get(0).getData(), "ISO-8859-1"));
		int audio = sent.indexOf(new String(sourcePackets.get(1).getData(), "ISO-8859-1"));
		int inter = sent.indexOf(new String(sourcePackets.get(2).getData(), "ISO-8859-1"));
		assertTrue(key > 0 && audio > key && inter > audio);
		assertTrue(viewer.isSendPlayStopLogEvent());
	}

	@Test
	public void packetizerRunnerHandsPacketsToTheNamedPacketizer() throws Exception
	{
		setup.packetizers.getLiveStreamPacketizerDefs().put("keep", new LiveStreamPacketizerItem("keep", KeepingPacketizer.class.getName()));
		ThreadPool pool = new ThreadPool(setup.vhost, "streams");
		pool.init(1);
		setup.vhostAnswers.put("getHandlerThreadPool", pool);
		// the server's id generator, as the server's start sets it up
		Server.getInstance().getClientIdGenerator().init(new WMSProperties());
		packetized.clear();

		LiveStreamPacketizerRunner runner = new LiveStreamPacketizerRunner(source, pool);
		Map<String, ILiveStreamPacketizer> names = new HashMap<String, ILiveStreamPacketizer>();
		// A null value marks the named packetizer as not yet made; afterwards a KeepingPacketizer
		// built from the def added above is found under "cam" and "keep".
		names.put("keep", null);
		runner.setLiveStreamPacketizers(names);
		for (AMFPacket packet : sourcePackets)
			runner.handlePacket(packet);

		// Waits up to about two seconds (100 times 20 ms) for the pool thread to pass all three
		// packets.
		for (int i = 0; i < 100 && packetized.size() < 3; i++)
			Thread.sleep(20);
		pool.terminate();
		assertEquals(sourcePackets, packetized);
		assertTrue(setup.streams.getLiveStreamPacketizer("cam", "keep", false) instanceof KeepingPacketizer);
	}
}
