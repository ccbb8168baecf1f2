/*
 * Producers call addAudioPacket or addVideoPacket with a destination name. The
 * addXxxSubmitTimecode calls only record the wall-clock time of the latest submission. The
 * thread's run loop calls takeReady and passes each released holder to its own sender's
 * addSorterPacket. The queues, lastSubmitTime and running share one lock, while senders are called
 * outside it. Shutdown makes the next pass flush every queue and end the thread.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Puts the encoded audio and video packets of each destination back in timecode order: a packet is sent once it is
 * the buffer size (ms) older than the newest packet of its destination, or once the source stops submitting.
 * The thread flushes every flush interval (ms).
 */
public class TranscoderPacketSorterSession extends Thread
{
	private Object lock = new Object();
	/**
	 * One queue per destination name, created with its first packet. A queue that has been emptied
	 * stays in the map.
	 */
	private Map<String, List<TranscoderPacketSorterHolder>> queues = new HashMap<String, List<TranscoderPacketSorterHolder>>();
	private int bufferSize = 750;
	private int flushInterval = 75;
	private String sorterName = null;
	/**
	 * Stays -1 until the first submit, which makes takeReady treat the sorter as idle.
	 */
	private long lastSubmitTime = -1;
	private boolean running = true;

	private static final Comparator<TranscoderPacketSorterHolder> TIMECODE_ORDER = new Comparator<TranscoderPacketSorterHolder>()
	{
		public int compare(TranscoderPacketSorterHolder a, TranscoderPacketSorterHolder b)
		{
			return Long.compare(a.packetTimecode, b.packetTimecode);
		}
	};

	public void setBufferSize(int bufferSize)
	{
		this.bufferSize = bufferSize;
	}

	public void setFlushInterval(int flushInterval)
	{
		this.flushInterval = flushInterval;
	}

	public void setSorterName(String sorterName)
	{
		this.sorterName = sorterName;
	}

	/**
	 * The timecode is not used; only the time of the call counts.
	 */
	public void addAudioSubmitTimecode(long timecode)
	{
		touchSubmit();
	}

	public void addVideoSubmitTimecode(long timecode)
	{
		touchSubmit();
	}

	public void addDataSubmitTimecode(long timecode)
	{
		touchSubmit();
	}

	private void touchSubmit()
	{
		synchronized (lock)
		{
			lastSubmitTime = System.currentTimeMillis();
		}
	}

	public void addAudioPacket(String name, TranscoderPacketSorterHolder holder)
	{
		addPacket(name, holder);
	}

	public void addVideoPacket(String name, TranscoderPacketSorterHolder holder)
	{
		addPacket(name, holder);
	}

	private void addPacket(String name, TranscoderPacketSorterHolder holder)
	{
		synchronized (lock)
		{
			List<TranscoderPacketSorterHolder> queue = queues.get(name);
			if (queue == null)
				queues.put(name, queue = new ArrayList<TranscoderPacketSorterHolder>());
			queue.add(holder);
		}
	}

	/**
	 * @return the packets ready to send, in timecode order per destination; all of them when flushAll
	 */
	protected List<TranscoderPacketSorterHolder> takeReady(boolean flushAll, long now)
	{
		List<TranscoderPacketSorterHolder> ready = new ArrayList<TranscoderPacketSorterHolder>();
		synchronized (lock)
		{
			// Idle means nothing has been submitted yet, or the last submit was more than
			// bufferSize ms ago. In that case every queue drains fully.
			boolean idle = lastSubmitTime < 0 || now - lastSubmitTime > bufferSize;
			for (List<TranscoderPacketSorterHolder> queue : queues.values())
			{
				if (queue.isEmpty())
					continue;
				// Sorting on every pass lets packets arrive out of order. Collections.sort is
				// stable, so packets with equal timecodes keep their arrival order.
				Collections.sort(queue, TIMECODE_ORDER);
				// The release threshold is measured from the newest packet. For example, with
				// bufferSize 750 and a newest timecode of 2000, packets up to 1250 go out.
				long limit = queue.get(queue.size() - 1).packetTimecode - bufferSize;
				while (!queue.isEmpty() && (flushAll || idle || queue.get(0).packetTimecode <= limit))
					ready.add(queue.remove(0));
			}
		}
		return ready;
	}

	public void run()
	{
		while (true)
		{
			boolean stop;
			synchronized (lock)
			{
				// The flag is read before packets are taken, so the last pass after shutdown
				// flushes everything queued before the loop ends.
				stop = !running;
			}
			for (TranscoderPacketSorterHolder holder : takeReady(stop, System.currentTimeMillis()))
			{
				// An exception from one sender is logged and stops neither the other senders nor
				// the thread.
				try
				{
					holder.sender.addSorterPacket(holder);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderPacketSorterSession.class).error("TranscoderPacketSorterSession.run[" + sorterName + "]: " + e.toString());
				}
			}
			if (stop)
				break;
			try
			{
				// An interrupt from shutdown cuts this sleep short, so the final flush follows at
				// once.
				Thread.sleep(flushInterval);
			}
			catch (InterruptedException e)
			{
			}
		}
	}

	public void shutdown()
	{
		synchronized (lock)
		{
			running = false;
		}
		// Interrupting wakes the thread if it is sleeping between flushes.
		interrupt();
	}
}
