package com.lanteza.wms.stream.record;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriter;
import com.lanteza.wms.stream.MediaWriterItem;
import com.lanteza.wms.stream.StreamTestSetup;
import com.lanteza.wms.stream.live.MediaStreamLiveRecord;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/**
 * A live stream published with record on; RecordReceiver gathers its packets and hands 5 second
 * chunks to MediaStreamRecordWriter, which hands them to the writer the vhost's writer list names.
 */
public class RecordReceiverTest
{
	public static List<String> calls = Collections.synchronizedList(new ArrayList<String>());
	public static IMediaStream writerStream = null;

	// a writer the vhost's writer list names; it notes what the recorder asks of it
	public static class NotingWriter implements IMediaWriter
	{
		public void setMediaWriterItem(MediaWriterItem mediaWriterItem)
		{
			calls.add("item " + mediaWriterItem.getName());
		}

		public void setParent(IMediaStream stream)
		{
			writerStream = stream;
		}

		public void writePackets(List audioMetadata, List audioPackets, List videoMetadata, List videoPackets, List dataMetadata, List dataPackets, List storedMetadata, boolean isAudioSequence, boolean isVideoSequence)
		{
			calls.add("write " + audioMetadata.size());
		}

		public long getDuration()
		{
			return 0;
		}

		public void setVersionFile(boolean versionFile)
		{
			calls.add("version " + versionFile);
		}

		public void setWaitForVideoKeyFrame(boolean waitForVideoKeyFrame)
		{
		}

		public void putMetaData(String key, AMFData value)
		{
		}
	}

	@Test
	public void liveStreamChunksReachTheRecordWriterButNotTheMediaWriter() throws Exception
	{
		StreamTestSetup setup = new StreamTestSetup();
		setup.addStreamType("liverecord", MediaStreamLiveRecord.class, null);
		setup.writers.getMediaWriterDefs().put("mp4", new MediaWriterItem("mp4", NotingWriter.class.getName()));
		calls.clear();

		IMediaStream stream = setup.streams.getStreamClientless(3, "liverecord");
		stream.setRecord(true);
		stream.setName("rec");
		stream.setExt("mp4");
		stream.startPublishing();

		byte[] frame = {(byte)0xaf, 1, 5, 5};
		int refusals = 0;
		for (long tc = 0; tc <= 6000; tc += 100)
		{
			stream.startAudioPacket();
			stream.setAudioSize(frame.length);
			stream.setAudioTC(tc, true);
			try
			{
				stream.addAudioData(frame, 0, frame.length);
			}
			catch (NumberFormatException e)
			{
				// the live side's licence is refused on the first packet (its warning is decoded from
				// hidden data and fails); the record side has taken the packet by then
				refusals++;
			}
		}
		assertEquals(1, refusals);

		// the receiver made its writer through the factory from the stream's extension
		assertSame(stream, writerStream);
		assertEquals("item mp4", calls.get(0));
		assertEquals("version false", calls.get(1));

		// the first 5 seconds went to the record writer; its queue is keyed by hidden strings, which
		// are all the same, so it takes its packet lists back as the last value put: a Boolean.
		// The writer thread stops there and the media writer is never asked to write.
		Thread.sleep(300);
		assertEquals(2, calls.size());
		assertTrue(setup.storage.list().length == 0);
	}
}
