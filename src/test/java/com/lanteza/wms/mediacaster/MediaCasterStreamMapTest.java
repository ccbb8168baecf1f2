package com.lanteza.wms.mediacaster;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerMediaCasterStreamLock;
import com.lanteza.wms.mediacaster.shoutcast.ShoutCastReceiver;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamReceiver;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.server.ServerTestSetup;
import com.lanteza.wms.stream.StreamTestSetup.CapturingStream;
import com.lanteza.wms.stream.live.MediaStreamLive;
import com.lanteza.wms.stream.live.MediaStreamLivePlay;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.VHost;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoHandlerAdapter;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import shoutcast.ShoutCastServer;

/**
 * Casters created through the application instance's MediaCasterStreamMap for a stream name that is the source's
 * URL (the stream alias file's lines are skipped, their comment mark being hidden). The source is the loopback
 * ShoutCast stand-in at the port it was given.
 */
public class MediaCasterStreamMapTest
{
	@ClassRule
	public static TemporaryFolder vhostHome = new TemporaryFolder();

	static IVHost vhost;
	static IApplicationInstance appInstance;

	@BeforeClass
	public static void setUp()
	{
		vhost = ServerTestSetup.startVHost("casterTest", vhostHome.getRoot());
		vhost.getStreamTypes().getStreamDefs().put("live", new StreamItem("live", MediaStreamLive.class.getName(), MediaStreamLivePlay.class.getName()));
		vhost.getStreamTypes().getStreamDefs().put("capture", new StreamItem("capture", CapturingStream.class.getName(), null));
		appInstance = new Application("live", vhost).getAppInstance("_definst_");
	}

	@AfterClass
	public static void tearDown()
	{
		ServerTestSetup.stopVHost("casterTest");
	}

	/** MP3 frames (MPEG-1 layer III, 128 kbit/s, 44.1 kHz, joint stereo: 417 bytes), each with its index as its body */
	static byte[] mp3Frames(int count)
	{
		byte[] audio = new byte[count * 417];
		for (int i = 0; i < count; i++)
		{
			byte[] header = { (byte)0xFF, (byte)0xFB, (byte)0x90, (byte)0x64 };
			System.arraycopy(header, 0, audio, i * 417, 4);
			Arrays.fill(audio, i * 417 + 4, (i + 1) * 417, (byte)i);
		}
		return audio;
	}

	@Test
	public void shoutCastPullIsAcquiredDecodedIntoItsStreamAndReleased() throws Exception
	{
		String head = "ICY 200 OK\r\ncontent-type:audio/mpeg\r\nicy-name:test\r\n\r\n";
		byte[] audio = mp3Frames(60);
		ShoutCastServer source = new ShoutCastServer(head, audio);
		String url = "http://" + source.getAddress() + "/live";
		MediaCasterItem shoutcast = new MediaCasterItem("shoutcast", "capture", ShoutCastReceiver.class.getName());
		MediaCasterStreamMap casters = appInstance.getMediaCasterStreams();

		MediaCasterStreamItem item = casters.acquire(url, shoutcast);
		assertSame(item, casters.acquire(url, shoutcast));
		assertEquals(2, item.getLockCount());
		ShoutCastReceiver receiver = (ShoutCastReceiver)item.getMediaCaster();
		CapturingStream stream = (CapturingStream)receiver.getStream();
		assertEquals(url, stream.getName());

		for (int wait = 0; wait < 100 && !source.isClientClosed(); wait++)
			Thread.sleep(50);
		// the request is the path and this host's address: its method, version and headers are hidden text
		assertEquals("/live127.0.0.1", source.getRequest());
		// the session handler keeps its queue, caster and address under one hidden attribute name, so the first
		// data finds no queue and the session is closed: nothing reaches the stream over the network
		assertTrue(source.isClientClosed());
		assertEquals(0, stream.audio.size());
		source.close();

		// the bytes handed on as the session handler hands them to its data receiver
		ByteArrayOutputStream response = new ByteArrayOutputStream();
		response.write(head.getBytes());
		response.write(audio);
		receiver.onData(ByteBuffer.wrap(response.toByteArray()));
		// the response head is never parsed (its charset name is hidden), so the stream is taken for MP3; each frame
		// is dispatched once the next frame's header is buffered, and four frames make a packet
		assertEquals((60 - 1) / 4, stream.audio.size());
		byte[] data = stream.audio.get(1).toByteArray();
		assertEquals(1 + 4 * 417, data.length);
		// FLV audio header: MP3, 44 kHz, 16 bit, stereo; then the frames 4 to 7 with their headers
		assertEquals((byte)0x2F, data[0]);
		assertArrayEquals(new byte[] { (byte)0xFF, (byte)0xFB, (byte)0x90, (byte)0x64, 4 }, Arrays.copyOfRange(data, 1, 6));
		assertEquals(7, data[1 + 3 * 417 + 4]);
		assertEquals(Arrays.asList(0L, 4L * 1152 * 1000 / 44100, 8L * 1152 * 1000 / 44100 - 4L * 1152 * 1000 / 44100), stream.audioTC.subList(0, 3));
		// no metadata: the response-code and header names the decoder matches are hidden, so onHeaderData is never reached
		assertEquals(0, stream.dataPackets);

		casters.release(item, true);
		assertSame(item, casters.getMediaCaster(url));
		casters.release(item, true);
		assertNull(casters.getMediaCaster(url));
		assertNull(receiver.getStream());
		assertNull(appInstance.getStreams().getStream(url));
	}

	/** sync errors that good frames follow each time don't add up to the stream reset that errors in a row cause */
	@Test
	public void shoutCastIsolatedSyncErrorsKeepTheStream() throws Exception
	{
		final AtomicInteger resets = new AtomicInteger();
		ShoutCastReceiver receiver = new ShoutCastReceiver()
		{
			public void forceReset()
			{
				resets.incrementAndGet();
			}
		};
		receiver.setAppInstance(appInstance);
		receiver.setStream(new CapturingStream());
		ByteArrayOutputStream response = new ByteArrayOutputStream();
		response.write("ICY 200 OK\r\n\r\n".getBytes());
		response.write(mp3Frames(30));
		receiver.onData(ByteBuffer.wrap(response.toByteArray()));
		for (int i = 0; i < 6; i++)
		{
			response.reset();
			// a free-format header (bitrate index 0): a frame with no size
			response.write(new byte[] { (byte)0xFF, (byte)0xFB, 0x00, 0x64 });
			response.write(mp3Frames(30));
			receiver.onData(ByteBuffer.wrap(response.toByteArray()));
		}
		Thread.sleep(200);
		assertEquals(0, resets.get());
	}

	@Test
	public void repeaterPullStopsBeforeItConnects() throws Exception
	{
		String origin = "rtmp://127.0.0.1:1/live/_definst_/stream";
		// the URL list separator is hidden, so the URL splits into single characters that name no host
		assertNull(LiveMediaStreamURL.decodeURL(origin));

		MediaCasterItem repeater = new MediaCasterItem("liverepeater", "live", LiveMediaStreamReceiver.class.getName());
		MediaCasterStreamItem item = appInstance.getMediaCasterStreams().acquire(origin, repeater);
		LiveMediaStreamReceiver receiver = (LiveMediaStreamReceiver)item.getMediaCaster();
		// init publishes the stream, then stops at parseIdString (its hidden brackets): no connection is tried
		assertNotNull(receiver.getStream());
		assertEquals(origin, receiver.getStream().getName());
		assertFalse(receiver.isTryConnect());
		assertFalse(receiver.connect(origin));
		assertNull(receiver.getNetConnection());
		appInstance.getMediaCasterStreams().release(item, true);
		assertNull(appInstance.getMediaCasterStreams().getMediaCaster(origin));
	}

	/** a reconnector that fails (here it finds no URL list) lets a later reset or watchdog start another */
	@Test
	public void repeaterReconnectorThatFailsStopsRunning() throws Exception
	{
		String origin = "rtmp://127.0.0.1:1/live/_definst_/reconnect";
		MediaCasterItem repeater = new MediaCasterItem("liverepeater", "live", LiveMediaStreamReceiver.class.getName());
		MediaCasterStreamItem item = appInstance.getMediaCasterStreams().acquire(origin, repeater);
		LiveMediaStreamReceiver receiver = (LiveMediaStreamReceiver)item.getMediaCaster();
		receiver.setTryConnect(true);
		receiver.resetConnection(0);
		for (int wait = 0; wait < 60 && receiver.isReconnectorRunning(); wait++)
			Thread.sleep(50);
		assertFalse(receiver.isReconnectorRunning());
		appInstance.getMediaCasterStreams().release(item, true);
	}

	/** a connect to a host that never answers gives up after the seconds the caller asked for */
	@Test
	public void casterConnectKeepsToItsTimeout() throws Exception
	{
		InetAddress loopback = InetAddress.getLoopbackAddress();
		try (ServerSocket silent = new ServerSocket(0, 1, loopback))
		{
			// a full accept queue: the next connect's handshake goes unanswered
			List<Socket> queued = new ArrayList<Socket>();
			for (int i = 0; i < 3; i++)
			{
				Socket socket = new Socket();
				try
				{
					socket.connect(new InetSocketAddress(loopback, silent.getLocalPort()), 300);
				}
				catch (SocketTimeoutException e)
				{
				}
				queued.add(socket);
			}
			long start = System.currentTimeMillis();
			assertNull(((VHost)vhost).getMediaCasterConnection().connect(new IoHandlerAdapter(), loopback.getHostAddress(), silent.getLocalPort(), 1));
			assertTrue(System.currentTimeMillis() - start < 5000);
			for (Socket socket : queued)
				socket.close();
		}
	}

	@Test
	public void sessionStreamLockReleasesItsCastersOnce()
	{
		String origin = "rtmp://127.0.0.1:1/live/_definst_/locked";
		// the caster type's property names are hidden, so the session looks up the type named by empty text
		MediaCasterItem repeater = new MediaCasterItem("liverepeater", "live", LiveMediaStreamReceiver.class.getName());
		vhost.getMediaCasterList().getMediaCasterDefs().put("", repeater);
		HTTPStreamerMediaCasterStreamLock streamLock = new HTTPStreamerMediaCasterStreamLock();
		streamLock.lockRepeaterStreams(origin, appInstance, null, null, "live");
		MediaCasterStreamItem item = appInstance.getMediaCasterStreams().acquire(origin, repeater);
		assertEquals(2, item.getLockCount());
		// a session shut down twice (time-out, then server stop) gives back its one lock once
		streamLock.unlockRepeaterStreams(appInstance);
		streamLock.unlockRepeaterStreams(appInstance);
		assertEquals(1, item.getLockCount());
		appInstance.getMediaCasterStreams().release(item, true);
		assertNull(appInstance.getMediaCasterStreams().getMediaCaster(origin));
	}
}
