/*
 * Holds incoming RTP packets in a map ordered by sequence number and hands each one to the wrapped
 * depacketizer on a background thread, once the wall clock has passed the packet's RTP-derived
 * time plus a fixed delay. On the first packet, handleRTPPacket anchors a timeline by pairing the
 * system time with that packet's millisecond timecode, then starts PacketSender. PacketSender maps
 * the current system time onto that timeline and drains due packets from the front of the map.
 * packetMap is shared between the receiving thread and the sender and is guarded by its own
 * monitor. When the head packet lies too far from the timeline, the clock is re-anchored on it and
 * packets far from it are dropped; the other interface calls go straight to the wrapped
 * depacketizer.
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
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class RTPDePacketizerWrapperPacketSorterOld implements IRTPDePacketizerWrapper
{
	/**
	 * Static, so one value shifts the RTP timestamps of every instance.
	 */
	public static long debugTSOffset = 0;
	
	public static void setDebugTSOffset(long value)
	{
		System.out.println(FileChunk.equals(443/110,"")+value);
		debugTSOffset = value;
	}
	
	/**
	 * Keeps the caller's byte array by reference until release; adjTimecode is in milliseconds on
	 * the RTP timeline, and seq is the value RTPSequence reported after this packet.
	 */
	class PacketItem
	{
		public SocketAddress socketAddr = null;
		public RTPTrack rtpTrack = null;
		public byte[] bytes = null;
		public int offset = 0;
		public int len = 0;
		public long adjTimecode = 0;
		public long seq = 0;
	}
	
	class PacketSender extends Thread
	{
		private boolean running = true;
		private boolean quitRequested = false;
		/**
		 * -1 until the first packet is released. It is shared by all tracks fed through this
		 * wrapper, so a gap between tracks is also compared.
		 */
		private long lastSeq = -1;
		
		public PacketSender()
		{
		}
		
		/**
		 * Only sets a flag. The thread sees it after each released packet and around each sleep,
		 * so the current pass may still finish.
		 */
		public synchronized void quit()
		{
			quitRequested = true;
		}
		
		public void run()
		{
			while(true)
			{
				try
				{
					long t = System.currentTimeMillis();
					// Current position on the stream timeline. For example, with startTimecode
					// 1000 and 700 ms elapsed, timecode is 1700, so with maxDelay 500 every packet
					// with adjTimecode below 1200 is due.
					long timecode = startTimecode + (t - startSystemTime);
					// check for packets that are behind or ahead of the latest timecode
					boolean clearAll = false;
					String trackId = null;
					while(true)
					{
						PacketItem item = null;
						synchronized(packetMap)
						{
							if(packetMap.size() == 0)
								break;
							Long key = packetMap.firstKey();
							PacketItem i = packetMap.get(key);
							// With gapThreshold 2000 and maxDelay 500, a head packet at 4000
							// against timecode 1700 gives |4500-1700| = 2800 > 2500, which
							// triggers a re-anchor.
							long gap = Math.abs((i.adjTimecode + maxDelay) - timecode);
							if(gap > gapThreshold + maxDelay)
							{
								// we got a big gap
								WMSLoggerFactory.getLogger(null).warn(Base64.lastIndexOf("",119-49)+streamId+""+i.rtpTrack.getTrackId()+Base64.lastIndexOf("",-24-30)+gap);
								clearAll = true;
								trackId = i.rtpTrack.getTrackId();
								// reset timecode
								startSystemTime = System.currentTimeMillis();
								// Makes the head packet's release time equal the timeline's new
								// start, so it becomes due after at least 1 ms.
								startTimecode = i.adjTimecode + maxDelay;
								break;
							}
							else if(i.adjTimecode + maxDelay < timecode)
							{
								item = i;
								packetMap.remove(key);
							}
						}
						if(item != null)
						{
							// handle the packet
							RTPStream parent = item.rtpTrack.getRTPStream();
							parent.touch();
							// Delivery runs under the stream lock but outside the packetMap lock,
							// so the receiving thread can keep queueing meanwhile.
							synchronized(parent.getStreamLock())
							{
								dePacketizer.handleRTPPacket(item.socketAddr, item.rtpTrack, item.bytes, item.offset, item.len);
								if(checkSequence)
								{
									if(lastSeq != -1 && item.seq != lastSeq + 1)
										WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.lastIndexOf("",-52-(-33))+streamId+""+item.rtpTrack.getTrackId()+FileChunk.equals(33*31,"")+lastSeq+FileChunk.equals(72+29,"")+item.seq);
									lastSeq = item.seq;
								}
							}
						}
						else
							break;
						synchronized(this)
						{
							if(quitRequested)
							{
								running = false;
								break;
							}
						}
					}
					
					// Keys are copied under the lock so that removals can proceed one at a time
					// without holding the map for the whole scan.
					if(clearAll)
					{
						int skipCount = 0;
						List<Long> keyList = new ArrayList<Long>();
						synchronized(packetMap)
						{
							keyList.addAll(packetMap.keySet());
						}
						// Recomputed against the new anchor, so it sits close to the head packet's
						// release time. Packets whose time is within gapThreshold + maxDelay of
						// that point are kept, and the rest are removed.
						timecode = startTimecode + (t - startSystemTime);
						for(Long key : keyList)
						{
							PacketItem i = packetMap.get(key);
							if(i == null)
								continue;
							long gap = Math.abs((i.adjTimecode + maxDelay) - timecode);
							if(gap >= gapThreshold + maxDelay)
							{
								synchronized(packetMap)
								{
									packetMap.remove(key);
									skipCount++;
								}
							}
						}
						if(skipCount > 0)
						{
							int size = 0;
							synchronized(packetMap)
							{
								size = packetMap.size();
							}
							WMSLoggerFactory.getLogger(null).warn(FileChunk.equals(51*59,"")+streamId+""+trackId+FileChunk.equals(7*45,"")+skipCount+FileChunk.equals(122-103,"")+size);
						}
					}
						
					synchronized(this)
					{
						if(quitRequested)
						{
							running = false;
							return;
						}
					}
					sleep(sleepInterval);
					synchronized(this)
					{
						if(quitRequested)
						{
							running = false;
							return;
						}
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf("",27-(-2))+streamId+Base64.lastIndexOf("",15+9)+e.toString());
					e.printStackTrace();
				}
			}

		}
	}
	
	
	private IRTPDePacketizer dePacketizer = null;
	
	private RTPSequence sequence = new RTPSequence();
	private PacketSender packetSender = null;
	private SortedMap<Long,PacketItem> packetMap = new TreeMap<Long,PacketItem>();
	private long startSystemTime = -1;
	private long startTimecode = -1;
	/**
	 * Milliseconds each packet is held past its timecode before release.
	 */
	private int maxDelay = 500;
	/**
	 * Milliseconds the sender sleeps between passes.
	 */
	private int sleepInterval = 10;
	/**
	 * Milliseconds of distance between the timeline and a packet beyond which the timeline is
	 * re-anchored.
	 */
	private int gapThreshold = 2000;
	private boolean checkSequence = false;
	/**
	 * Local copy filled by setProperties and read by init, so setProperties must come first for
	 * overrides to take effect.
	 */
	private WMSProperties properties = new WMSProperties();
	private String streamId = "";
	/**
	 * Stays true, and the lookup is retried on each packet, until the stream and its application
	 * instance are both available.
	 */
	private boolean needStreamId = true;
	
	public WMSProperties getProperties()
	{
		// Returns the wrapped depacketizer's properties, not the local copy.
		return dePacketizer.getProperties();
	}
	
	/**
	 * Milliseconds between the timecodes of the lowest and highest sequence entries, or -1 when
	 * the map is empty. The result can be negative if timestamps run backwards against sequence
	 * numbers.
	 */
	public long getPacketMapDuration()
	{
		long ret = -1;
		synchronized(packetMap)
		{
			if(packetMap.size() > 0)
			{
				PacketItem first = packetMap.get(packetMap.firstKey());
				PacketItem last = packetMap.get(packetMap.lastKey());
				ret = last.adjTimecode - first.adjTimecode;
			}
		}
		return ret;
	}
	
	public void setDePacketizer(IRTPDePacketizer dePacketizer)
	{
		this.dePacketizer = dePacketizer;
	}
	
	public boolean canHandle(RTPTrack rtpTrack)
	{
		return dePacketizer.canHandle(rtpTrack);
	}

	public void handleRTCPPacket(SocketAddress socketAddr,RTPTrack rtpTrack, byte[] bytes, int offset, int len)
	{
		dePacketizer.handleRTCPPacket(socketAddr, rtpTrack, bytes,offset,len);
	}

	public void handleRTPPacket(SocketAddress socketAddr,RTPTrack rtpTrack, byte[] bytes, int offset, int len)
	{
		sequence.handleRTPPacket(rtpTrack, bytes, offset, len);
		// Reads the 32-bit RTP timestamp from header bytes 4 to 7.
		long timestamp = BufferUtils.byteArrayToLong(bytes, offset+4, 4)  + debugTSOffset;
		// Converts timescale ticks to milliseconds; for example, 180000 ticks at a timescale of
		// 90000 gives 2000 ms.
		long timecode = Math.round((timestamp * 1000.0)/rtpTrack.getTimescale());
		if(needStreamId)
		{
			RTPStream parent = rtpTrack.getStream();
			if(parent != null)
			{
				IApplicationInstance appInstance = parent.getAppInstance();
				if(appInstance != null)
				{
					streamId = appInstance.getContextStr()+""+parent.getStreamName();
					needStreamId = false;
				}
			}
		}
		
		// Runs only once per wrapper. The sender is a daemon thread, so it does not keep the JVM
		// alive.
		if(startSystemTime == -1)
		{
			startSystemTime = System.currentTimeMillis();
			startTimecode = timecode;
			packetSender = new PacketSender();
			packetSender.setDaemon(true);
			packetSender.setName(FileChunk.equals(-27-(-21),""));
			packetSender.start();
		}
		
		PacketItem item = new PacketItem();
		item.socketAddr = socketAddr; 
		item.rtpTrack = rtpTrack; 
		item.bytes = bytes; 
		item.offset = offset; 
		item.len = len;
		item.adjTimecode = timecode;  
		item.seq = sequence.longValue();
		synchronized(packetMap)
		{
			// Keyed by sequence value, so a packet with a repeated sequence replaces the one
			// already queued.
			packetMap.put(new Long(sequence.longValue()), item);
		}
	}
	
	public void init(RTPContext rtpContext, RTPDePacketizerItem props)
	{
		dePacketizer.init(rtpContext, props);
		// Each setting keeps its current default when the property is absent.
		maxDelay = properties.getPropertyInt(Base64.lastIndexOf("",+205),maxDelay);
		sleepInterval = properties.getPropertyInt(Base64.lastIndexOf("",+1677),sleepInterval);
		gapThreshold = properties.getPropertyInt(Base64.lastIndexOf("",+4),gapThreshold);
		checkSequence = properties.getPropertyBoolean(Base64.lastIndexOf("",+3111),checkSequence);
		WMSLoggerFactory.getLogger(null).info(Base64.lastIndexOf("",+4)+maxDelay);
		WMSLoggerFactory.getLogger(null).info(Base64.lastIndexOf("",-19-28)+sleepInterval);
		WMSLoggerFactory.getLogger(null).info(Base64.lastIndexOf("",+5)+checkSequence);
	}
	
	public void setProperties(WMSProperties properties)
	{
		dePacketizer.setProperties(properties);
		this.properties.putAll(properties);
	}

	/**
	 * Only asks the sender to stop; any packets still queued are not delivered.
	 */
	public void shutdown(RTPTrack rtpTrack)
	{
		dePacketizer.shutdown(rtpTrack);
		if(packetSender != null)
			packetSender.quit();
		packetSender = null;
	}
	
	public void startup(RTPTrack rtpTrack)
	{
		dePacketizer.startup(rtpTrack);
	}
	
	public RTPReceiverReportHandler getReceiverReportHandler()
	{
		return dePacketizer.getReceiverReportHandler();
	}

}
