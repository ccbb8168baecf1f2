package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import static org.junit.Assert.*;
import static com.lanteza.wms.stream.StreamTestSetup.avcConfig;
import static com.lanteza.wms.stream.StreamTestSetup.avcFrame;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.HTTPStreamerCupertinoIndexFile;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.HTTPStreamerCupertinoIndexItemH264;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.MediaReaderH264Cupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoPacketHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunker;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamingCupertinoBlock;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerContext;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.mediareader.MediaTestDoubles;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.StreamTestSetup;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.util.IdleWorkersUtil;

/**
 * Apple-style HTTP streaming behind the session's licence gate (HTTPStreamerAdapterBase.markSessionValid):
 * a VOD file's index, playlist and chunks, a live stream's packets cut into chunks and a playlist, and keys.
 */
public class HTTPStreamerCupertinoTest
{
	StreamTestSetup setup;
	HTTPStreamerApplicationContextCupertinoStreamer appContext;
	File keys;

	@Before
	public void setUp() throws Exception
	{
		setup = new StreamTestSetup();
		keys = Files.createTempDirectory("keys").toFile();
		keys.deleteOnExit();
		IApplication application = MediaTestDoubles.of(IApplication.class, MediaTestDoubles.answers("getName", "live"));
		setup.appAnswers.put("getApplication", application);
		setup.appAnswers.put("getName", "_definst_");
		setup.appAnswers.put("getProperties", new WMSProperties());
		setup.appAnswers.put("getHTTPStreamerProperties", new WMSProperties());
		setup.appAnswers.put("getLiveStreamPacketizerProperties", new WMSProperties());
		setup.appAnswers.put("getStreamKeyPath", keys.getPath());
		setup.vhostAnswers.put("getHTTPStreamerContext", new HTTPStreamerContext(setup.vhost));
		setup.vhostAnswers.put("getIdleWorkers", new IdleWorkersUtil());
		appContext = new HTTPStreamerApplicationContextCupertinoStreamer();
		appContext.init(setup.appInstance, new HTTPStreamerItem("cupertinostreaming", HTTPStreamerApplicationContextCupertinoStreamer.class.getName()));
		setup.appAnswers.put("getHTTPStreamerApplicationContext", appContext);
	}

	static AMFPacket packet(int type, long timecode, byte[] data)
	{
		AMFPacket packet = StreamTestSetup.packet(type, timecode, 0, data);
		return packet;
	}

	static AMFPacket aacConfig(long timecode)
	{
		return packet(8, timecode, new byte[]{(byte)0xaf, 0, 0x12, 0x10});
	}

	static AMFPacket aacFrame(long timecode)
	{
		return packet(8, timecode, new byte[]{(byte)0xaf, 1, 0x21, 0x22, 0x23});
	}

	static byte[] chunkBytes(LiveStreamPacketizerCupertinoChunk chunk)
	{
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		for (LiveStreamingCupertinoBlock block : chunk.getBlockList())
			out.write(block.getBuffer(), block.getOffset(), block.getLen());
		return out.toByteArray();
	}

	/**
	 * The session's getIndex makes the index file and opens the reader that the vhost's list names for the
	 * file's extension. That reader names its file reader class by hidden text, so it can't open the file and
	 * the index keeps no reader: the VOD job stops there, with no chunks indexed. Index items as a reader adds
	 * them give the playlist its durations and names, and getChunk finds them by file name; the chunk's
	 * packets are written by the chunker that the readers hand them to.
	 */
	@Test
	public void testVODIndexPlaylistAndChunk() throws Exception
	{
		File file = new File(setup.storage, "sample.mp4");
		Files.write(file.toPath(), new byte[64]);
		setup.readers.getMediaReaderDefs().put("mp4", new MediaReaderItem("mp4", MediaReaderH264Cupertino.class.getName()));

		HTTPStreamerSessionCupertino session = new HTTPStreamerSessionCupertino();
		session.setAppInstance(setup.appInstance);
		IHTTPStreamerCupertinoIndex index = session.getIndex(appContext, session, "sample.mp4", "mp4", "sample.mp4", 0, -1);
		assertNotNull(index);
		assertTrue(session.containsIndex("sample.mp4"));
		assertSame(index, session.getIndex(appContext, session, "sample.mp4", "mp4", "sample.mp4", 0, -1));
		assertNull(((HTTPStreamerCupertinoIndexFile)index).getMediaReader());
		assertNull(index.getChunk("media_1.ts", true));

		long[][] spans = {{0, 10000}, {10000, 20000}, {20000, 24400}};
		for (int i = 0; i < spans.length; i++)
		{
			HTTPStreamerCupertinoIndexItemH264 item = new HTTPStreamerCupertinoIndexItemH264();
			item.setIndex(i + 1);
			item.setStartTimecode(spans[i][0]);
			item.setStopTimecode(spans[i][1]);
			index.addIndexItem(item);
		}
		// version, target duration, then duration and chunk number per chunk
		assertEquals("2\n10\n10\n1\n10\n2\n4\n3\n", index.getPlaylistStr(false));

		LiveStreamPacketizerCupertinoChunk chunk = index.getChunk("media_2.ts", true);
		assertEquals(2, chunk.getChunkIndex());
		assertEquals(0, chunk.getBlockCount());
		assertNull(index.getChunk("media_4.ts", true));

		// the packets a reader reads for a chunk, written by the chunker into a transport stream
		List<CupertinoPacketHolder> holders = new ArrayList<CupertinoPacketHolder>();
		holders.add(new CupertinoPacketHolder(avcConfig(10000), 900000));
		holders.add(new CupertinoPacketHolder(aacConfig(10000), 900000));
		for (int i = 0; i < 4; i++)
		{
			holders.add(new CupertinoPacketHolder(avcFrame(10000 + i * 40, i == 0), 900000 + i * 3600));
			holders.add(new CupertinoPacketHolder(aacFrame(10000 + i * 23), 900000 + i * 2070));
		}
		LiveStreamPacketizerCupertinoChunk vodChunk = new LiveStreamPacketizerCupertinoChunk(2);
		LiveStreamPacketizerCupertinoChunker chunker = new LiveStreamPacketizerCupertinoChunker();
		chunker.setAudioGroupCount(3);
		chunker.fillChunk(appContext, index, null, false, vodChunk, holders, 7, 10, new ID3Frames(), new ID3Frames());
		assertEquals(4, vodChunk.getVideoCount());
		assertEquals(1, vodChunk.getVideoKeyCount());
		assertEquals(4, vodChunk.getAudioCount());
		byte[] ts = chunkBytes(vodChunk);
		// PAT, PMT, four video frames and two audio groups, one transport packet each
		assertEquals(8 * 188, ts.length);
		for (int p = 0; p < 8; p++)
			assertEquals(0x47, ts[p * 188]);
		int[] pids = new int[8];
		for (int p = 0; p < 8; p++)
			pids[p] = ((ts[p * 188 + 1] & 0x1f) << 8) | (ts[p * 188 + 2] & 0xff);
		assertArrayEquals(new int[]{0, 0x1000, 0x100, 0x100, 0x100, 0x101, 0x100, 0x101}, pids);

		// an MP3 chunk is packed audio: a timestamp tag, then the frames themselves
		LiveStreamPacketizerCupertinoChunk mp3Chunk = new LiveStreamPacketizerCupertinoChunk(1);
		mp3Chunk.setStreamMode(LiveStreamPacketizerCupertino.STREAMMODE_MP3);
		holders.clear();
		holders.add(new CupertinoPacketHolder(packet(8, 0, new byte[]{0x2f, (byte)0xff, (byte)0xfb, 0x50}), 0));
		chunker.fillChunk(appContext, index, null, true, mp3Chunk, holders, -1, 2, null, null);
		byte[] packed = chunkBytes(mp3Chunk);
		assertEquals("ID3", new String(packed, 0, 3));
		assertArrayEquals(new byte[]{(byte)0xff, (byte)0xfb, 0x50}, Arrays.copyOfRange(packed, packed.length - 3, packed.length));
	}

	/**
	 * A live stream's packets go through the packetizer's packet handler, which cuts chunks at key frames
	 * once the target duration is reached; the chunks are kept and listed in the playlist.
	 */
	@Test
	public void testLivePacketsToChunksAndPlaylist() throws Exception
	{
		LiveStreamPacketizerCupertino packetizer = new LiveStreamPacketizerCupertino();
		packetizer.init("myStream", "cupertinostreamingpacketizer", setup.appInstance, new LiveStreamPacketizerItem("cupertinostreamingpacketizer", LiveStreamPacketizerCupertino.class.getName()));
		IMediaStream stream = MediaTestDoubles.of(IMediaStream.class, MediaTestDoubles.answers("getName", "myStream", "getContextStr", "live/_definst_/myStream",
				"getPublishVideoCodecId", 7, "getPublishAudioCodecId", 10, "getStreams", setup.streams));
		packetizer.internalStartStream(stream);
		packetizer.internalHandlePacket(stream, avcConfig(0));
		packetizer.internalHandlePacket(stream, aacConfig(0));
		for (long t = 0; t <= 25000; t += 100)
		{
			packetizer.internalHandlePacket(stream, avcFrame(t, t % 2000 == 0));
			packetizer.internalHandlePacket(stream, aacFrame(t + 10));
		}

		LiveStreamPacketizerCupertinoChunk first = packetizer.getChunkByFilename("media_1.ts");
		assertNotNull(first);
		assertEquals(0, first.getStartTimecode());
		assertEquals(10000, first.getDuration());
		assertEquals(100, first.getVideoCount());
		assertEquals(5, first.getVideoKeyCount());
		byte[] ts = chunkBytes(first);
		assertEquals(0, ts.length % 188);
		assertEquals(0x47, ts[0]);
		assertEquals(0x1000, ((ts[188 + 1] & 0x1f) << 8) | (ts[188 + 2] & 0xff));

		LiveStreamPacketizerCupertinoChunk second = packetizer.getChunkByFilename("media_2.ts");
		assertEquals(10000, second.getStartTimecode());
		assertNull(packetizer.getChunkByFilename("media_3.ts"));
		assertFalse(packetizer.isEmptyPlaylist());
		// version, cache line, target duration, first chunk, then duration and number of each chunk
		assertEquals("2\n\n10\n1\n10\n1\n10\n2\n", packetizer.getPlaylistStr());
	}

	/**
	 * A live stream whose video codec the packetizer can't carry (Sorenson Spark here) goes out as its audio:
	 * the chunk's program table declares the AAC track alone, not an H.264 track that never comes.
	 */
	@Test
	public void testLiveChunkHeaderDeclaresTheStreamsOwnCodecs() throws Exception
	{
		LiveStreamPacketizerCupertino packetizer = new LiveStreamPacketizerCupertino();
		packetizer.init("myStream", "cupertinostreamingpacketizer", setup.appInstance, new LiveStreamPacketizerItem("cupertinostreamingpacketizer", LiveStreamPacketizerCupertino.class.getName()));
		IMediaStream stream = MediaTestDoubles.of(IMediaStream.class, MediaTestDoubles.answers("getName", "myStream", "getContextStr", "live/_definst_/myStream",
				"getPublishVideoCodecId", 2, "getPublishAudioCodecId", 10, "getStreams", setup.streams));
		packetizer.internalStartStream(stream);
		packetizer.internalHandlePacket(stream, aacConfig(0));
		for (long t = 0; t <= 25000; t += 100)
			packetizer.internalHandlePacket(stream, aacFrame(t));

		byte[] ts = chunkBytes(packetizer.getChunkByFilename("media_1.ts"));
		// the PMT's first stream entry, after the packet header, pointer field and 12 bytes of the section
		assertEquals(0x0f, ts[188 + 4 + 1 + 12]);
	}

	/**
	 * Keys: a key file next to the stream is read line by line, but every line is skipped as a comment
	 * (its comment mark is hidden text), so no key comes from a key file and the stream stays clear;
	 * derived keys are 16 bytes, one per stream; a chunk can't be encrypted, so none of it is served. The key
	 * request's path is split by hidden separators, so onEncKey can't place the key's application and answers 404.
	 */
	@Test
	public void testKeys() throws Exception
	{
		File keyFile = new File(keys, "myStream");
		Files.write(keyFile.toPath(), ("a=" + "00112233445566778899aabbccddeeff" + "\nb=http://localhost/key\n").getBytes());
		assertTrue(HTTPStreamerUtils.parseEncryptionKeyFile(keyFile).isEmpty());
		assertNull(LiveStreamPacketizerCupertinoUtils.getEncInfo(setup.appInstance, "myStream"));
		assertArrayEquals(new byte[]{0, 0x11, 0x22, 0x33}, Arrays.copyOf(HTTPStreamerUtils.keyFileStrToBytes(" 0x00112233 "), 4));

		HTTPStreamerContext context = new HTTPStreamerContext(setup.vhost);
		byte[] key = context.getEncKey(setup.appInstance, "myStream");
		assertEquals(16, key.length);
		assertSame(key, context.getEncKey(setup.appInstance, "myStream"));
		assertFalse(Arrays.equals(key, context.getEncKey(setup.appInstance, "other")));

		// a chunk whose encryption fails (the cipher's name is hidden text) keeps none of its clear blocks
		LiveStreamPacketizerCupertinoChunk chunk = new LiveStreamPacketizerCupertinoChunk(1);
		chunk.addBlock(new byte[188], 0, 188);
		LiveStreamPacketizerCupertinoUtils.encryptChunk(chunk, new CupertinoEncInfo("k", key, "http://localhost/key"));
		assertEquals(0, chunk.getBlockCount());

		HTTPStreamerAdapterCupertinoStreamer adapter = new HTTPStreamerAdapterCupertinoStreamer();
		adapter.setHTTPStreamerItem(new HTTPStreamerItem("cupertinostreaming", HTTPStreamerAdapterCupertinoStreamer.class.getName()));
		adapter.setVHost(setup.vhost);
		adapter.init();
		int[] code = {0};
		com.lanteza.wms.http.IHTTPResponse response = (com.lanteza.wms.http.IHTTPResponse)java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[]{com.lanteza.wms.http.IHTTPResponse.class}, (proxy, method, args) -> {
					if (method.getName().equals("setResponseCode"))
						code[0] = (Integer)args[0];
					return null;
				});
		com.lanteza.wms.http.IHTTPRequest request = MediaTestDoubles.of(com.lanteza.wms.http.IHTTPRequest.class,
				MediaTestDoubles.answers("getHeader", "/live/_definst_/myStream/key.key"));
		adapter.onEncKey(System.currentTimeMillis(), MediaTestDoubles.of(org.apache.mina.common.IoSession.class, MediaTestDoubles.answers()), setup.vhost, request, response);
		assertEquals(404, code[0]);
	}
}
