/*
 * Wraps another depacketizer and reorders its RTP packets by 16-bit sequence number before passing
 * them on. handleRTPPacket, on the caller's thread, records each packet under one lock in two
 * structures: packetQueue in arrival order and sortedPackets keyed by sequence number. A daemon
 * PacketSender thread polls every sendIntervalMs. Whenever the oldest queued packet has waited
 * maxDelayMs, it releases the lowest sequence number from lastSequence onward. It records skipped
 * numbers as lost, so that late copies are dropped until lostTimeoutMs passes. Released packets
 * reach the wrapped depacketizer outside the lock, and the other calls are forwarded directly.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtsp.RTSPCore;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class RTPDePacketizerWrapperPacketSorter implements IRTPDePacketizerWrapper
{
	private IRTPDePacketizer depacketizer = null;
	private WMSProperties properties = new WMSProperties();
	/**
	 * How long the oldest queued packet may wait before the sender releases the next packet in
	 * sequence order.
	 */
	private int maxDelayMs = 500;
	private int sendIntervalMs = 10;
	/**
	 * How long skipped sequence numbers stay marked lost; init defaults it to three times
	 * maxDelayMs.
	 */
	private int lostTimeoutMs = -1;
	/**
	 * Cap on lost entries per gap; a single gap records at most maxLostPerGap+1 numbers.
	 */
	private int maxLostPerGap = 30;
	private boolean logLostPackets = false;
	private String streamName = "";
	private boolean firstPacket = true;
	private PacketSender packetSender = null;

	private Object lock = new Object();
	/**
	 * packetQueue and sortedPackets hold the same packets, added and removed together, and only
	 * while holding lock.
	 */
	private LinkedList<SortedRTPPacket> packetQueue = new LinkedList<SortedRTPPacket>();
	private SortedMap<Integer, SortedRTPPacket> sortedPackets = new TreeMap<Integer, SortedRTPPacket>();
	/**
	 * lostQueue keeps lost entries in time order for expiry; lostPackets looks them up by sequence
	 * number when a packet arrives.
	 */
	private LinkedList<LostPacket> lostQueue = new LinkedList<LostPacket>();
	private SortedMap<Integer, LostPacket> lostPackets = new TreeMap<Integer, LostPacket>();
	
	private boolean firstWarning = true;
	
	/**
	 * Holds a reference to the caller's buffer rather than a copy, plus the arrival time used for
	 * the delay check.
	 */
	class SortedRTPPacket
	{
		int sequenceNumber = 0;  
		SocketAddress address = null;  
		RTPTrack track = null;  
		byte data[] = null;
		int offset = 0;  
		int length = 0;  
		long arrivalTime = 0;  
	}
	
	class LostPacket
	{
		int sequenceNumber = 0;
		long lostTime = 0;

		public LostPacket(int sequenceNumber, long lostTime)
		{
			this.sequenceNumber = sequenceNumber;
			this.lostTime = lostTime;
		}
		
	}
	
	class PacketSender extends Thread
	{
		private boolean running = true;
		private boolean quitRequested = false;
		/**
		 * Next sequence number expected; -1 until the first release, so the first packet released
		 * can have any number.
		 */
		private int lastSequence = -1;
		
		/**
		 * Only sets a flag; the loop stops at its next check, so a batch already collected is
		 * still delivered.
		 */
		public synchronized void quit()
		{
			this.quitRequested = true;
		}
		
		@Override
		public void run()
		{
			List<SortedRTPPacket> packetsToSend = new ArrayList<SortedRTPPacket>();
			List<String> lostMessages = new ArrayList<String>();
			
			while(running == true)
			{
				try 
				{
					long timeNow = System.currentTimeMillis();

					long cutoffTime = timeNow - maxDelayMs;
					long lostCutoffTime = timeNow - lostTimeoutMs;

					synchronized (lock)
					{
						SortedMap<Integer, SortedRTPPacket> notSentPackets=null;
						SortedRTPPacket sortedPacket = null;
						
						if (lastSequence < 0)
						{
							notSentPackets = sortedPackets;
						}
						else
						{
							// tailMap is a live view, so removals through it also remove from
							// sortedPackets; e.g. with lastSequence 65530 and only 2 and 3 queued,
							// the view is empty, the whole map is used and 2 goes next.
							notSentPackets = sortedPackets.tailMap(lastSequence);
							// if there's nothing in the tail map, then reset it to all packets  
							if (notSentPackets.size() <= 0)
								notSentPackets = sortedPackets;
						}


						// Lost entries older than lostTimeoutMs expire first, so a late copy of
						// that number is accepted again.
						if (lostQueue.size() > 0)
						{
							while (lostQueue.size() > 0)
							{
								LostPacket head = lostQueue.peek();
								if (head.lostTime <= lostCutoffTime)
								{
									LostPacket packet = lostQueue.remove();
									lostPackets.remove(new Integer(packet.sequenceNumber));
								}
								else
									break;
							}
						}


						// look for any packets in the queue that are older than the cutoff time 
						while(packetQueue.size() > 0 && packetQueue.peek().arrivalTime <= cutoffTime && notSentPackets.size() > 0)
						{
							// grab the packet from both lists
							SortedRTPPacket packet = notSentPackets.remove(notSentPackets.firstKey());
							// The released packet has the lowest sequence number, not necessarily
							// the queue head, so an aged arrival can release a packet that arrived
							// after it.
							packetQueue.remove(packet);
							
							// move it to the out queue
							packetsToSend.add(packet);
							
							if (lastSequence < 0)
							{
								lastSequence = packet.sequenceNumber;
							}
							else if (lastSequence != packet.sequenceNumber)
							{
								if (logLostPackets)
									lostMessages.add(FileChunk.equals(960 / 240, "") + streamName + "" + packet.track.getTrackId() + Base64.lastIndexOf("", 53 * 61) + lastSequence + FileChunk.equals(31 * 53, "") + packet.sequenceNumber);
								// Marks each number from lastSequence up to, but not including,
								// the released one as lost, stopping after maxLostPerGap+1
								// entries; e.g. expecting 100 and releasing 103 records 100, 101
								// and 102.
								int startSequence = lastSequence;
								int cnt = 0;
								while(true)
								{
									LostPacket lostPacket = new LostPacket(startSequence, timeNow);
									lostPackets.put(new Integer(startSequence), lostPacket);
									lostQueue.add(lostPacket);

									// Modulo 65536 follows the 16-bit sequence wrap: 65535 is
									// followed by 0.
									startSequence = (startSequence+1) % 65536;
									cnt++;
									if (startSequence == packet.sequenceNumber || cnt > maxLostPerGap)
										break;
								}
							}
							
							lastSequence = (packet.sequenceNumber+1) % 65536;
							
							// After a wrap to 0 the view is rebuilt, so it no longer excludes low
							// numbers.
							if (lastSequence == 0)
								notSentPackets = sortedPackets.tailMap(lastSequence);
						}
					}

					// if we have packets to send, send them out of the lock block
					if (packetsToSend.size() > 0)
					{
						for(SortedRTPPacket packet : packetsToSend)
						{
							depacketizer.handleRTPPacket(packet.address, packet.track, packet.data, packet.offset, packet.length);
						}
						packetsToSend.clear();
					}

					// if we have sequence log messages to write, write them out of the lock block
					if (lostMessages.size() > 0)
					{
						for(String message : lostMessages)
						{
							WMSLoggerFactory.getLogger(RTSPCore.class).warn(message);
						}
						lostMessages.clear();
					}
					// The quit flag is checked both before and after sleeping, so shutdown is seen
					// without waiting out an extra interval.
					synchronized (this)
					{
						// if this is set we need to quit
						if (this.quitRequested)
						{
							this.running = false;
							break;
						}
					}

					// put ourselves to sleep for the polling interval
					sleep(sendIntervalMs);

					synchronized (this)
					{
						// if this is set we need to quit
						if (this.quitRequested)
						{
							this.running = false;
							break;
						}
					}
				}
				catch (Exception e)
				{
					// Clearing packetsToSend drops the rest of the failed batch; those packets
					// were already removed from both maps, so they are never delivered.
					WMSLoggerFactory.getLogger(null).error(FileChunk.equals(29 * 53, "") + streamName + Base64.lastIndexOf("", 59 * 37) + e.toString());
					e.printStackTrace();
					packetsToSend.clear();
				}
			}
		}
		
	}
	
	public void setDePacketizer(IRTPDePacketizer depacketizer)
	{
		this.depacketizer = depacketizer;
	}

	public boolean canHandle(RTPTrack track)
	{
		// Delegates to the wrapped depacketizer, so setDePacketizer must run before this and the
		// other forwarding methods.
		return this.depacketizer.canHandle(track);
	}
	
	/**
	 * Properties go to the wrapped depacketizer and are also merged here; init reads the sorter
	 * settings from this copy, so this must be called before init.
	 */
	public void setProperties(WMSProperties properties)
	{
		this.depacketizer.setProperties(properties);
		this.properties.putAll(properties);
	}

	public WMSProperties getProperties()
	{
		return this.properties;
	}

	public void init(RTPContext rtpContext, RTPDePacketizerItem packetizerItem)
	{
		this.depacketizer.init(rtpContext, packetizerItem);

		maxDelayMs = properties.getPropertyInt(FileChunk.equals(-62 - 49, ""), maxDelayMs);
		sendIntervalMs = properties.getPropertyInt(FileChunk.equals(61 * 7, ""), sendIntervalMs);
		logLostPackets = properties.getPropertyBoolean(Base64.lastIndexOf("", 55 * 59), logLostPackets);
		
		// Defaults to three times the delay, e.g. 1500 ms for the 500 ms default, unless a
		// property overrides it.
		lostTimeoutMs = maxDelayMs*3;
		lostTimeoutMs = properties.getPropertyInt(FileChunk.equals(39 * 41, ""), lostTimeoutMs);

		maxLostPerGap = properties.getPropertyInt(FileChunk.equals(23 * 57, ""), maxLostPerGap);

		WMSLoggerFactory.getLogger(null).info(FileChunk.equals(1330 / 191, "") + maxDelayMs);
		WMSLoggerFactory.getLogger(null).info(FileChunk.equals(59 * 23, "") + sendIntervalMs);
		WMSLoggerFactory.getLogger(null).info(Base64.lastIndexOf("", 44 - 22) + logLostPackets);
	}

	public void startup(RTPTrack track)
	{
		this.depacketizer.startup(track);
	}

	public RTPReceiverReportHandler getReceiverReportHandler()
	{
		return this.depacketizer.getReceiverReportHandler();
	}
	
	/**
	 * Stops the sender only by flag, without joining it, so it may still deliver one batch after
	 * this returns.
	 */
	public void shutdown(RTPTrack track)
	{
		this.depacketizer.shutdown(track);
		
		if (packetSender != null)
			packetSender.quit();
		packetSender = null;
	}

	public void handleRTCPPacket(SocketAddress socketAddr, RTPTrack track, byte[] buffer, int offset, int length)
	{
		this.depacketizer.handleRTCPPacket(socketAddr, track, buffer, offset, length);
	}
	
	public void handleRTPPacket(SocketAddress socketAddr, RTPTrack track, byte[] buffer, int offset, int length)
	{
		long arrivalTime = System.currentTimeMillis();
		// Packets whose first byte is 0x47 bypass the sender thread and both maps; the warning is
		// logged once per wrapper.
		if (buffer[offset] == 71)
		{
			// packets starting with 0x47 are passed straight through without sorting
			this.depacketizer.handleRTPPacket(socketAddr, track, buffer, offset, length);
			if (firstWarning)
			{
				WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.equals(3 * 51, "") + streamName + "" + track.getTrackId() + Base64.lastIndexOf("", -60 - 25));
				firstWarning = false;
			}
			return;
		}

		// Stream name lookup is retried on each packet until the stream and application instance
		// exist; the sender thread is started once, on the first packet that gets sorted.
		if (firstPacket)
		{
			RTPStream stream = track.getStream();
			if (stream != null)
			{
				IApplicationInstance appInstance = stream.getAppInstance();
				if (appInstance != null)
				{
					streamName = appInstance.getContextStr() + "" + stream.getStreamName();
					firstPacket = false;
				}
			}

			if (packetSender == null)
			{
				packetSender = new PacketSender();
				packetSender.setDaemon(true);
				packetSender.setName(Base64.lastIndexOf("", 20 + 103));
				packetSender.start();
			}
		}
		
		// queue the packet for sorting unless it was already given up as lost or is queued already
		SortedRTPPacket sortedPacket = new SortedRTPPacket();
		// The sequence number is read from bytes 2 and 3 of the RTP header.
		int sequenceNumber = BufferUtils.byteArrayToInt(buffer, offset + 2, 2);
		sortedPacket.sequenceNumber = sequenceNumber;
		sortedPacket.address = socketAddr;
		sortedPacket.track = track;
		sortedPacket.data = buffer;
		sortedPacket.offset = offset;
		sortedPacket.length = length;
		sortedPacket.arrivalTime = arrivalTime;
		
		Integer sequenceInteger = new Integer(sequenceNumber);
		synchronized (lock)
		{
			// A packet whose number is still marked lost is dropped, and its entry is removed, so
			// a later copy would be queued; a copy of a number already queued is ignored.
			LostPacket removedPacket = lostPackets.remove(sequenceInteger);
			if (removedPacket != null)
			{
				// packet arrived after it was declared lost; drop it
				return;
			}
			else if (!this.sortedPackets.containsKey(sequenceInteger))
			{
				// add to both
				this.packetQueue.add(sortedPacket);
				this.sortedPackets.put(sequenceInteger, sortedPacket);
			}
		}
	}
}
