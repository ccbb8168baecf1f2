/*
 * Checks that live chunks built by an origin packetizer can be carried to an edge packetizer as
 * serialized repeater items and rebuilt there byte for byte. The origin's chunks are written
 * directly through startChunkTS, setCodecInfoVideo, addToChunkTS and endChunkTS, and
 * getRepeaterItems then appends items that describe them. Each item is serialized, flattened into
 * one byte array and deserialized, and must keep its type and sequence. The edge packetizer
 * replays the decoded items by type, and the test compares chunk bytes, durations, key counts,
 * data sizes, video widths and playlists on the two sides.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.liverepeater;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoRepeaterHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoRepeaterHolderSerialized;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoTSHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamingCupertinoBlock;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.mediareader.MediaTestDoubles;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.StreamTestSetup;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.util.IdleWorkersUtil;

/**
 * The origin's packetizer keeps repeater items that the origin player sends, each serialized as one
 * video message; the edge decodes the messages and rebuilds the origin's chunks in its own packetizer.
 * The edge receiver itself stops at init (hidden text), so the messages are handed on as it hands them.
 */
public class CupertinoLiveRepeaterTest
{
	/**
	 * Origin and edge both init under this item name, and the edge stream's
	 * getLiveStreamPacketizer answer returns the same name.
	 */
	static final String PACKETIZER = "cupertinostreamingrepeater";

	/**
	 * Writes the header bytes and then the data bytes, each through its own offset and length. A
	 * null data part yields the header alone. Every serialized item must report type 9, the video
	 * message type it is sent as.
	 */
	static byte[] message(CupertinoRepeaterHolder holder)
	{
		CupertinoRepeaterHolderSerialized serialized = holder.serialize();
		assertEquals(9, serialized.getType());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(serialized.getHeader(), serialized.getHoffset(), serialized.getHlen());
		if (serialized.getData() != null)
			out.write(serialized.getData(), serialized.getDoffset(), serialized.getDlen());
		return out.toByteArray();
	}

	/**
	 * Joins the chunk's blocks in list order, using each block's offset and length, so that an
	 * origin chunk and an edge chunk can be compared byte for byte.
	 */
	static byte[] chunkBytes(LiveStreamPacketizerCupertinoChunk chunk)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (LiveStreamingCupertinoBlock block : chunk.getBlockList())
			out.write(block.getBuffer(), block.getOffset(), block.getLen());
		return out.toByteArray();
	}

	@Test
	public void testOriginItemsRebuildChunksAtEdge() throws Exception
	{
		StreamTestSetup origin = new StreamTestSetup();
		origin.vhostAnswers.put("getIdleWorkers", new IdleWorkersUtil());
		origin.appAnswers.put("getApplication", MediaTestDoubles.of(IApplication.class, MediaTestDoubles.answers("getName", "live")));
		origin.appAnswers.put("getProperties", new WMSProperties());
		origin.appAnswers.put("getHTTPStreamerProperties", new WMSProperties());
		origin.appAnswers.put("getLiveStreamPacketizerProperties", new WMSProperties());
		LiveStreamPacketizerCupertino packetizer = new LiveStreamPacketizerCupertino();
		packetizer.init("myStream", PACKETIZER, origin.appInstance, new LiveStreamPacketizerItem(PACKETIZER, LiveStreamPacketizerCupertino.class.getName()));

		// chunks as the packet handler writes them
		MediaCodecInfoVideo codecInfo = new MediaCodecInfoVideo();
		codecInfo.setCodecId(7);
		codecInfo.setVideoWidth(320);
		// Chunk c gets a block of 188*c bytes that starts with the sync byte 0x47 and ends with c.
		// Chunk 1 is 188 bytes ending in 1 and chunk 2 is 376 bytes ending in 2, so swapped chunks
		// would fail the byte compare. The chunks start at 0 and 10000 and end at 10000 and 20000,
		// giving the 10000 duration checked on the edge.
		for (int c = 1; c <= 2; c++)
		{
			packetizer.startChunkTS(c, false, LiveStreamPacketizerCupertino.STREAMMODE_TS, 7, 10, (c - 1) * 10000L, "", null);
			packetizer.setCodecInfoVideo(codecInfo);
			byte[] block = new byte[188 * c];
			block[0] = 0x47;
			block[block.length - 1] = (byte)c;
			// The second timecode is the first one in 90 kHz units, so 10000 ms becomes 900000.
			// The data length of 100 set below is what the edge's getDataSize must report.
			CupertinoTSHolder holder = new CupertinoTSHolder(9, 7, block, 0, block.length, (c - 1) * 10000L, (c - 1) * 900000L);
			holder.setKey(true);
			holder.setDataLen(100);
			packetizer.addToChunkTS(holder);
			packetizer.endChunkTS(c * 10000L);
		}

		// Seeding the list with a message item checks that getRepeaterItems appends to the list
		// rather than replacing it. It also gives the replay loop a type 100 item to decode.
		List<CupertinoRepeaterHolder> items = new ArrayList<CupertinoRepeaterHolder>();
		items.add(CupertinoRepeaterHolder.createRepeaterMessage("reset"));
		packetizer.getRepeaterItems(items, -1);
		// the message, then start, codec info, frame and end of two chunks
		assertEquals(1 + 8, items.size());

		StreamTestSetup edge = new StreamTestSetup();
		edge.vhostAnswers.put("getIdleWorkers", new IdleWorkersUtil());
		edge.appAnswers.put("getApplication", MediaTestDoubles.of(IApplication.class, MediaTestDoubles.answers("getName", "live")));
		edge.appAnswers.put("getProperties", new WMSProperties());
		edge.appAnswers.put("getHTTPStreamerProperties", new WMSProperties());
		edge.appAnswers.put("getLiveStreamPacketizerProperties", new WMSProperties());

		// the edge receiver parses its stream's media caster id by hidden marks and fails on any name
		IMediaStream edgeStream = MediaTestDoubles.of(IMediaStream.class, MediaTestDoubles.answers("getName", "myStream", "getStreams", edge.streams, "getLiveStreamPacketizer", PACKETIZER));
		// fail() is reached only if init returns normally. The catch accepts only
		// StringIndexOutOfBoundsException, so any other exception fails the test.
		try
		{
			new CupertinoStreamerLiveRepeaterReceiver().init(edgeStream);
			fail();
		}
		catch (StringIndexOutOfBoundsException e)
		{
		}

		// the decoded messages, handed to the edge's packetizer as the receiver hands them
		LiveStreamPacketizerCupertino edgePacketizer = new LiveStreamPacketizerCupertino();
		edgePacketizer.init("myStream", PACKETIZER, edge.appInstance, new LiveStreamPacketizerItem(PACKETIZER, LiveStreamPacketizerCupertino.class.getName()));
		// The edge is marked as a repeater edge before the replay. Its startChunkTS calls below
		// pass true as the second argument, where the origin passed false.
		edgePacketizer.setRepeaterEdge(true);
		for (CupertinoRepeaterHolder item : items)
		{
			byte[] message = message(item);
			CupertinoRepeaterHolder holder = CupertinoRepeaterHolder.deserialize(message, 0, message.length);
			assertEquals(item.getRepeaterType(), holder.getRepeaterType());
			assertEquals(item.getSequence(), holder.getSequence());
			// Types 1 and 2 start and end a chunk, 3 adds a frame holder, 5 sets the video codec
			// info and 100 is the seeded message. Any other type fails the test, so a new item
			// type from getRepeaterItems needs a case here.
			switch (holder.getRepeaterType())
			{
				case 1:
					edgePacketizer.startChunkTS(holder.getChunkId(), true, holder.getStreamMode(), holder.getVideoCodec(), holder.getAudioCodec(), holder.getTimecode(), holder.getEncUrl(), holder.getEncRepeaterBytes());
					break;
				case 2:
					edgePacketizer.endChunkTS(holder.getTimecode());
					break;
				case 3:
					edgePacketizer.addToChunkTS(holder.getHolder());
					break;
				case 5:
					edgePacketizer.setCodecInfoVideo(holder.getCodecInfoVideo());
					break;
				case 100:
					assertEquals("reset", holder.getRepeaterMessage());
					break;
				default:
					fail("type " + holder.getRepeaterType());
			}
		}

		// The edge chunks must match the origin chunks in bytes and also in the metadata carried
		// only by the start, codec and end items.
		for (int c = 1; c <= 2; c++)
		{
			LiveStreamPacketizerCupertinoChunk originChunk = packetizer.getChunkByFilename("media_" + c + ".ts");
			LiveStreamPacketizerCupertinoChunk edgeChunk = edgePacketizer.getChunkByFilename("media_" + c + ".ts");
			assertArrayEquals(chunkBytes(originChunk), chunkBytes(edgeChunk));
			assertEquals(10000, edgeChunk.getDuration());
			assertEquals(1, edgeChunk.getVideoKeyCount());
			assertEquals(100, edgeChunk.getDataSize());
			assertEquals(320, edgeChunk.getCodecInfoVideo().getVideoWidth());
		}
		assertEquals(packetizer.getPlaylistStr(), edgePacketizer.getPlaylistStr());

		// a cut message is no holder
		byte[] message = message(items.get(3));
		// Item 3 is chunk 1's frame item. Decoding only its first three bytes must return null
		// rather than throw.
		assertNull(CupertinoRepeaterHolder.deserialize(message, 0, 3));
	}
}
