/*
 * Feeds data packets to a destination's publisher on the worker pool. The add methods append a
 * packet and its timecode under lock and schedule run. Run pops the two together and writes the
 * packet data while holding the session destination's lock, not the worker lock.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.publish.Publisher;

import java.util.LinkedList;
import java.util.List;

/**
 * Passes the source's data packets (and its metadata) through to a destination's stream.
 */
public class TranscoderWorkerDataEncoder extends TranscoderWorkerBase
{
	private String name = null;
	private TranscoderSessionDestination sessionDestination = null;
	/**
	 * packetQueue and timecodeQueue are always filled and drained together under lock, so the head
	 * of one always pairs with the head of the other.
	 */
	private List<AMFPacket> packetQueue = new LinkedList<AMFPacket>();
	private List<Long> timecodeQueue = new LinkedList<Long>();

	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamDestinationData destinationData)
	{
		super.init(liveStreamTranscoder);
		this.name = destinationData.getDestination().getName();
		this.sessionDestination = transcodingSession.getSessionDestination(name);
	}

	public void addPassThroughOnMetadataPacket(AMFPacket packet, long timecode, boolean isCreateStreamingData)
	{
		synchronized (lock)
		{
			packetQueue.add(packet);
			timecodeQueue.add(timecode);
			runIfNeeded();
		}
	}

	public void addPassThroughPacket(AMFPacket packet)
	{
		// Ordinary packets use their own absolute timecode.
		addPassThroughOnMetadataPacket(packet, packet.getAbsTimecode(), false);
	}

	@Override
	protected boolean isWorkWaiting()
	{
		synchronized (lock)
		{
			return active && packetQueue.size() > 0;
		}
	}

	public void run()
	{
		int cycleCount = 0;
		while (true)
		{
			AMFPacket packet = null;
			long timecode = 0;
			synchronized (lock)
			{
				if (!active || cycleCount > maxCycleCount || packetQueue.size() <= 0)
				{
					isRunning = false;
					runIfNeeded();
					return;
				}
				packet = packetQueue.remove(0);
				timecode = timecodeQueue.remove(0);
				cycleCount++;
			}

			try
			{
				synchronized (sessionDestination.getLock())
				{
					Publisher publisher = sessionDestination.getPublisher();
					// With no publisher yet, the packet is dropped, not requeued.
					if (publisher != null)
						publisher.addDataData(packet.getData(), 0, packet.getSize(), timecode);
				}
			}
			catch (Exception e)
			{
				// A failure is logged for that one packet, and the loop goes on with the next.
				WMSLoggerFactory.getLogger(TranscoderWorkerDataEncoder.class).error("TranscoderWorkerDataEncoder.run[" + name + "]: " + e.toString());
			}
		}
	}
}
