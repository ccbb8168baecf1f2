package com.lanteza.wms.stream.publish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.StreamTestSetup;
import com.lanteza.wms.stream.live.MediaStreamLive;
import com.lanteza.wms.stream.live.MediaStreamLivePlay;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/**
 * A server-side Stream whose playlist item is a live stream; its Publisher pushes the item's
 * packets into the Stream's own live stream.
 */
public class StreamPublishTest
{
	@Test
	public void playlistItemIsPublishedIntoTheStreamsLiveStream() throws Exception
	{
		StreamTestSetup setup = new StreamTestSetup();
		// the stream type that publishers ask for, named as the vhost's stream types would name it
		String type = Publisher.createInstance(setup.appInstance).getStreamType();
		setup.addStreamType(type, MediaStreamLive.class, MediaStreamLivePlay.class);

		List<AMFPacket> packets = StreamTestSetup.sourcePackets();
		IMediaStream source = setup.publishedSource(packets);

		Stream stream = Stream.createInstance(setup.appInstance, "channel");
		final List<String> started = new ArrayList<String>();
		stream.addListener(new IStreamActionNotify()
		{
			public void onPlaylistItemStart(Stream s, PlaylistItem item)
			{
				started.add(item.getName());
			}

			public void onPlaylistItemStop(Stream s, PlaylistItem item)
			{
			}
		});
		Publisher publisher = stream.getPublisher();
		IMediaStream channel = publisher.getStream();
		assertTrue(channel instanceof MediaStreamLive);

		// the publisher pushes into its live stream: with no licence key the stream refuses the first
		// packet (its warning is decoded from hidden data and fails) and drops the later ones
		byte[] frame = {0x17, 1, 0, 0, 0, 1};
		try
		{
			publisher.addVideoData(frame, 500);
			fail();
		}
		catch (NumberFormatException e)
		{
		}
		publisher.addVideoData(frame, 700);
		assertEquals(700, publisher.getMaxTimecode());
		assertEquals(700, channel.getVideoTC());
		assertEquals(0, channel.getPlayPackets().size());

		// start -2: the item is a live stream; it starts on its last key frame at the publisher's time
		// so far, then forwards new packets from the next key frame on, 60 ms later
		stream.play("cam", -2, -1, true);
		for (int i = 0; i < 100 && publisher.getLastAudioTimecode() < 700; i++)
			Thread.sleep(20);
		assertEquals(Collections.singletonList("cam"), started);
		assertEquals(700, publisher.getLastVideoTimecode());

		packets.add(StreamTestSetup.packet(9, 1100, 4, new byte[]{0x17, 1, 0, 0, 0, 6, 6}));
		for (int i = 0; i < 100 && publisher.getLastVideoTimecode() < 760; i++)
			Thread.sleep(20);
		assertEquals(760, publisher.getLastVideoTimecode());
		assertEquals(7, channel.getVideoSize());
		stream.closeAndWait();
	}
}
