/*
 * Reorders live packets by absolute timecode while holding each one for a sort window measured
 * from its arrival. The add methods for all tracks go to addPacket, and getPackets releases
 * entries from the head.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFPacket;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

/**
 * Puts the packets of a live stream back in timecode order: each packet waits the sort window
 * from its arrival, and packets leave in timecode order.
 */
public class LiveReceiverPacketSorter
{
	class SortEntry
	{
		AMFPacket packet = null;
		long arrivalTime = 0;

		SortEntry(AMFPacket packet, long arrivalTime)
		{
			this.packet = packet;
			this.arrivalTime = arrivalTime;
		}
	}

	private LinkedList<SortEntry> entries = new LinkedList<SortEntry>();

	public synchronized void addPacket(AMFPacket packet, long arrivalTime)
	{
		long timecode = packet.getAbsTimecode();
		// Searches from the tail, so a packet arriving in order is placed after one step; equal
		// timecodes keep arrival order, and a packet older than all entries ends up at the front.
		ListIterator<SortEntry> iter = entries.listIterator(entries.size());
		while (iter.hasPrevious())
		{
			if (iter.previous().packet.getAbsTimecode() <= timecode)
			{
				iter.next();
				break;
			}
		}
		iter.add(new SortEntry(packet, arrivalTime));
	}

	public void addAudio(AMFPacket packet, long arrivalTime)
	{
		addPacket(packet, arrivalTime);
	}

	public void addVideo(AMFPacket packet, long arrivalTime)
	{
		addPacket(packet, arrivalTime);
	}

	public void addData(AMFPacket packet, long arrivalTime)
	{
		addPacket(packet, arrivalTime);
	}

	public synchronized List<AMFPacket> getPackets(long currentTime, int sortWindow)
	{
		List<AMFPacket> ready = new ArrayList<AMFPacket>();
		// Release stops at the first entry whose wait is not over, so entries behind it wait too
		// and output stays in timecode order; with a window of 500, an entry that arrived at 1000
		// leaves once currentTime reaches 1500.
		while (!entries.isEmpty() && entries.getFirst().arrivalTime + sortWindow <= currentTime)
			ready.add(entries.removeFirst().packet);
		return ready;
	}
}
