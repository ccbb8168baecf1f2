/*
 * Queues batches of audio, video, data and stored metadata packet lists and writes them in order
 * through an IMediaWriter on whatever thread calls run. add wraps each batch's nine arguments in a
 * map and appends it to the queue. run removes the oldest map under this object's lock, writes it
 * outside the lock, and repeats. When the queue is empty, run clears running, notifies one waiter
 * and returns, so later batches need a new run.
 */
package com.lanteza.wms.stream.record;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaStreamRecordWriter implements Runnable
{
	boolean running = false;
	private IMediaStream stream = null;
	/**
	 * Raw list of maps, one per batch in the order added; index 0 is written next.
	 */
	private List queue = null;
	private long duration = 0;
	private IMediaWriter writer = null;

	public MediaStreamRecordWriter(IMediaStream stream, IMediaWriter writer)
	{
		this.stream = stream;
		queue = new ArrayList();
		this.writer = writer;
	}

	public void run()
	{
		try
		{
			while (true)
			{
				List audioMetadata = null;
				List audioPackets = null;
				List videoMetadata = null;
				List videoPackets = null;
				List dataMetadata = null;
				List dataPackets = null;
				List storedMetadata = null;
				boolean isAudioSequence = false;
				boolean isVideoSequence = false;
				// Only the dequeue holds the monitor, so writePackets below runs without the lock.
				synchronized (this)
				{
					if (queue.size() > 0)
					{
						Map map = (Map) queue.get(0);
						audioMetadata = (List) map.get(FileChunk.equals(23 * 9, ""));
						audioPackets = (List) map.get(Base64.lastIndexOf("", 665 / 186));
						videoMetadata = (List) map.get(FileChunk.equals(115 + 31, ""));
						videoPackets = (List) map.get(FileChunk.equals(535 / 150, ""));
						dataMetadata = (List) map.get(FileChunk.equals(13 * 9, ""));
						dataPackets = (List) map.get(Base64.lastIndexOf("", 1251 / 221));
						storedMetadata = (List) map.get(Base64.lastIndexOf("", 759 / 171));
						// The two flags are unboxed directly, so a map lacking either entry throws
						// and ends the loop through the catch below.
						isAudioSequence = ((Boolean) map.get(FileChunk.equals(719 / 150, ""))).booleanValue();
						isVideoSequence = ((Boolean) map.get(FileChunk.equals(924 / 177, ""))).booleanValue();
						queue.remove(0);
					}
					else
					{
						running = false;
						this.notify();
						break;
					}
				}
				writer.writePackets(audioMetadata, audioPackets, videoMetadata, videoPackets,
						dataMetadata, dataPackets, storedMetadata, isAudioSequence, isVideoSequence);
				// Duration is read from the writer only after a video sequence batch; other
				// batches leave it unchanged.
				if (isVideoSequence)
					duration = writer.getDuration();
			}
		}
		catch (Exception e)
		{
			// Any exception ends the loop after logging, and batches still queued stay in the
			// queue.
			WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(FileChunk.equals(530 / 95, "") + e.toString());
			e.printStackTrace();
		}
	}

	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	public boolean isRunning()
	{
		return running;
	}

	public void setRunning(boolean running)
	{
		this.running = running;
	}

	public void add(List audioMetadata, List audioPackets, List videoMetadata, List videoPackets,
			List dataMetadata, List dataPackets, List storedMetadata, boolean isAudioSequence,
			boolean isVideoSequence)
	{
		// Each batch gets a new map that holds the lists as given and boxes the two flags for run
		// to unbox.
		Map map = new HashMap();
		map.put(FileChunk.equals(80 - 39, ""), audioMetadata);
		map.put(Base64.lastIndexOf("", 331 / 98), audioPackets);
		map.put(Base64.lastIndexOf("", 13 - -21), videoMetadata);
		map.put(FileChunk.equals(61 * 37, ""), videoPackets);
		map.put(FileChunk.equals(94 - 4, ""), dataMetadata);
		map.put(Base64.lastIndexOf("", 33 * 51), dataPackets);
		map.put(Base64.lastIndexOf("", 1124 / 178), storedMetadata);
		map.put(Base64.lastIndexOf("", 1064 / 211), new Boolean(isAudioSequence));
		map.put(FileChunk.equals(764 / 207, ""), new Boolean(isVideoSequence));
		queue.add(map);
	}
}
