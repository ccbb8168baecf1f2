/*
 * Each test builds a StreamTestSetup and works its stream map directly. The tests register a
 * stream type and ask for a clientless stream by source id, listen for stream creation, add name
 * groups, and map a stream to files under the setup's storage folder.
 */
package com.lanteza.wms.stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.stream.live.MediaStreamLive;
import com.lanteza.wms.stream.live.MediaStreamLivePlay;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;

/**
 * The rules that the stream jobs rest on in the stream map: stream types, name groups and the files
 * that streams map to.
 */
public class MediaStreamMapTest
{
	@Test
	public void streamTypesMakeTheirStreamAndPlayer() throws Exception
	{
		StreamTestSetup setup = new StreamTestSetup();
		setup.addStreamType("live", MediaStreamLive.class, MediaStreamLivePlay.class);
		// The stream is made through the type registered just above, so its player is that type's
		// play class, and it keeps source 4 and the type name.
		IMediaStream stream = setup.streams.getStreamClientless(4, "live");
		assertTrue(stream.getPlayer() instanceof MediaStreamLivePlay);
		assertEquals(4, stream.getSrc());
		assertEquals("live", stream.getStreamType());
		// a type that the vhost doesn't name makes no stream
		assertNull(MediaStreamFactory.createStream("none", setup.streams, 5));
	}

	@Test
	public void aClientlessStreamIsAnnouncedOnceWhenCreated() throws Exception
	{
		StreamTestSetup setup = new StreamTestSetup();
		setup.addStreamType("live", MediaStreamLive.class, MediaStreamLivePlay.class);
		final List<IMediaStream> created = new ArrayList<IMediaStream>();
		// The listener only records creations; destroy events are ignored.
		setup.streams.addMediaStreamListener(new IMediaStreamNotify()
		{
			public void onMediaStreamCreate(IMediaStream stream)
			{
				created.add(stream);
			}

			public void onMediaStreamDestroy(IMediaStream stream)
			{
			}
		});
		IMediaStream stream = setup.streams.getStreamClientless(4, "live");
		// Asking again for the same source and type returns the existing stream, and the listener
		// has still heard of only one.
		assertSame(stream, setup.streams.getStreamClientless(4, "live"));
		assertEquals(1, created.size());
	}

	@Test
	public void nameGroupsAreReplacedByContentAndFoundByMember() throws Exception
	{
		MediaStreamMap streams = new StreamTestSetup().streams;
		MediaStreamMapGroup group = new MediaStreamMapGroup();
		group.setName("show");
		group.add("show_360");
		group.add("show_720");
		// The repeated name is dropped and first insertion order is kept.
		group.add("show_360");
		assertEquals(Arrays.asList("show_360", "show_720"), group.getNames());
		streams.addNameGroup(group);

		MediaStreamMapGroup same = new MediaStreamMapGroup();
		same.setName("show");
		same.add("show_360");
		same.add("show_720");
		// A group with the same name and names takes the place of the first one and gets a higher
		// id.
		streams.addNameGroup(same);
		assertEquals(1, streams.getNameGroups().size());
		assertTrue(same.getId() > group.getId());
		// Looking up by a member name returns every name of its group as a set.
		assertEquals(new HashSet<String>(Arrays.asList("show_360", "show_720")), streams.getNameGroupStreamNames("show_720"));
	}

	@Test
	public void streamsMapToFilesOfTheStorageFolder() throws Exception
	{
		StreamTestSetup setup = new StreamTestSetup();
		IMediaStream stream = new MediaStreamDisconnected();
		stream.init(setup.streams, 1, null);
		stream.setName("clip", "mp4");
		MediaStreamFileMapperBase mapper = new MediaStreamFileMapperBase();
		assertEquals(new File(setup.storage, "clip.mp4"), mapper.streamToFileForRead(stream));
		assertEquals(new File(setup.storage, "clip.mp4"), mapper.streamToFileForRead(stream, null, "clip.mp4", "mp4"));
		// The write path puts the subfolder between the storage folder and the name with the given
		// extension, and creates that subfolder.
		File file = mapper.streamToFileForWrite(stream, "day1", "clip", "flv");
		assertEquals(new File(new File(setup.storage, "day1"), "clip.flv"), file);
		assertTrue(file.getParentFile().isDirectory());
	}
}
