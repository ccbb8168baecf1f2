/*
 * Queues incoming media packets and reset commands for one media stream and replays them, on a
 * pool thread, to each live stream packetizer named in the map given to setLiveStreamPacketizers.
 * Producers append under lock and schedule this runnable only when no run is active, so items are
 * processed one run at a time in arrival order, at most maxCycleCount per run. Each packetizer is
 * looked up from the stream map by source name and packetizer name, and items are only forwarded
 * while this stream is the one the map holds under its name. TranscoderInfo tracks per-packetizer
 * codecs so a cached AAC or AVC config packet is sent before the first data packet.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LiveStreamPacketizerRunner implements Runnable
{
	/**
	 * Command codes stored in PacketHolder.type; run dispatches on them for every packetizer name.
	 */
	public final static int COMMAND_PACKET = 1;
	public final static int COMMAND_RESETSTREAM = 2;

	class PacketHolder
	{
		AMFPacket packet = null;
		int type = COMMAND_PACKET;

		public PacketHolder(int packetType)
		{
			type = packetType;
		}
		
		public PacketHolder(AMFPacket packet)
		{
			this.packet = packet;
			type = COMMAND_PACKET;
		}
	}

	/**
	 * Per-packetizer state: whether a codec config still has to be sent, and the first audio and
	 * video codecs seen, -1 meaning none yet.
	 */
	class TranscoderInfo
	{
		boolean sendAudioConfig = true;
		boolean sendVideoConfig = true;
		int videoCodec = -1;
		int audioCodec = -1;
		
		final void reset()
		{
			sendAudioConfig = true;
			sendVideoConfig = true;
			audioCodec = -1;
			videoCodec = -1;
		}
	}
	
	private ThreadPool threadPool = null;
	/**
	 * The caller's map is kept, not copied; run puts newly started packetizers into it.
	 */
	private Map<String, ILiveStreamPacketizer> packetizers = null;
	private Map<String, TranscoderInfo> transcoderInfos = new HashMap<String, TranscoderInfo>();
	private List<PacketHolder> packetHolders = new ArrayList<PacketHolder>();
	private boolean running = false;
	private Object lock = new Object();
	private int maxCycleCount = 20;
	private IMediaStream mediaStream = null;
	/**
	 * Names copied from the map's keys, so run can put into the map while iterating over them.
	 */
	private List<String> streamNames = new ArrayList<String>();

	public LiveStreamPacketizerRunner(IMediaStream mediaStream, ThreadPool threadPool)
	{
		this.threadPool = threadPool;
		this.mediaStream = mediaStream;
	}

	public void setLiveStreamPacketizers(Map<String, ILiveStreamPacketizer> packetizers)
	{
		this.packetizers = packetizers;
		streamNames.clear();
		streamNames.addAll(packetizers.keySet());
	}

	/**
	 * Queues a reset that resets every packetizer in order with queued packets.
	 */
	public void resetTimecodes()
	{
		synchronized (lock)
		{
			packetHolders.add(new PacketHolder(COMMAND_RESETSTREAM));
			if (!running)
			{
				running = true;
				threadPool.execute(this);
			}
		}
	}
	
	public void handlePacket(AMFPacket packet)
	{
		synchronized (lock)
		{
			packetHolders.add(new PacketHolder(packet));
			if (!running)
			{
				running = true;
				threadPool.execute(this);
			}
		}
	}
	
	/**
	 * Locking again is allowed because Java monitors are reentrant; a run starts only if items
	 * remain.
	 */
	private final void scheduleIfNeeded()
	{
		// assume called from synchronized block
		synchronized (lock)
		{
			if (!running)
			{
				if (packetHolders.size() > 0)
				{
					running = true;
					threadPool.execute(this);
				}
			}
		}
	}

	public int getMaxCycleCount()
	{
		return maxCycleCount;
	}

	public void setMaxCycleCount(int maxCycleCount)
	{
		this.maxCycleCount = maxCycleCount;
	}

	public void run()
	{
		int cycleCount = 0;
		
		boolean done = false;

		// Resolved once per run. If another stream is registered under this name, items dequeued
		// in this run are dropped but still counted.
		String srcName = mediaStream.getName();
		MediaStreamMap streamMap = mediaStream.getStreams();
		IMediaStream higherStream = streamMap.getStream(srcName);

		while (!done)
		{
			try
			{
				PacketHolder holder = null;
				synchronized (lock)
				{
					cycleCount++;
					if (cycleCount > maxCycleCount)
					{
						done = true;
					}
					else
					{
						if (packetHolders.size() > 0)
							holder = packetHolders.remove(0);
						else
							done = true;
					}
				}

				// process packet
				if (mediaStream == higherStream && holder != null)
				{
					for (String name : streamNames)
					{
						ILiveStreamPacketizer packetizer = packetizers.get(name);
						// The stream map's packetizer for the name decides what is used; the true
						// argument is passed as given, and a null result skips the name.
						ILiveStreamPacketizer newPacketizer = streamMap.getLiveStreamPacketizer(srcName, name, true);

						if (newPacketizer == null)
							continue;

						TranscoderInfo transcoderInfo = transcoderInfos.get(name);
						if (transcoderInfo == null)
						{
							transcoderInfo = new TranscoderInfo();
							transcoderInfos.put(name, transcoderInfo);
						}

						// A packetizer different from the one remembered is started on this
						// stream, stored in the map, and must receive both configs again.
						if (newPacketizer != packetizer)
						{
							// start!

							newPacketizer.startStream(mediaStream);
							packetizers.put(name, newPacketizer);
							transcoderInfo.sendAudioConfig = true;
							transcoderInfo.sendVideoConfig = true;
						}
						else
						{
							// reset the packetizer
							if (newPacketizer.getStartStream() != mediaStream)
								resetPacketizer(newPacketizer, transcoderInfo);
						}

						if (holder != null)
						{
							if (holder.type == COMMAND_PACKET)
							{
								// The first non-empty packet of type 8 or 9 records its codec; a
								// different codec later resets the packetizer, leaving the codec
								// at -1 until the next packet of that type.
								boolean codecChanged = false;

								int packetType = holder.packet.getType();
								if (packetType == 8)
								{
									if (holder.packet.getSize() > 0)
									{
										int codec = FLVUtils.getAudioCodec(holder.packet);
										if (transcoderInfo.audioCodec < 0)
											transcoderInfo.audioCodec = codec;
										else if (transcoderInfo.audioCodec != codec)
											codecChanged = true;
									}
								}
								else if (packetType == 9)
								{
									if (holder.packet.getSize() > 0)
									{
										int codec = FLVUtils.getVideoCodec(holder.packet);
										if (transcoderInfo.videoCodec < 0)
											transcoderInfo.videoCodec = codec;
										else if (transcoderInfo.videoCodec != codec)
											codecChanged = true;
									}
								}

								if (codecChanged)
									resetPacketizer(newPacketizer, transcoderInfo);

								// make sure the cached audio and video codec configs get sent before audio/video data
								AMFPacket cachedPacket = null;
								// Only the branch for the packet's own type applies; the flag
								// stays set for an empty packet or when an AAC (10) or AVC (7)
								// data packet finds no cached config, so the next packet retries.
								if (transcoderInfo.sendAudioConfig || transcoderInfo.sendVideoConfig)
								{
									if (transcoderInfo.sendAudioConfig && packetType == 8)
									{
										transcoderInfo.sendAudioConfig = false;
										if (holder.packet.getSize() <= 0)
										{
											transcoderInfo.sendAudioConfig = true;
										}
										else
										{
											// AAC data without its config: send the cached config first
											int codec = FLVUtils.getAudioCodec(holder.packet);
											if (codec == 10)
											{
												if (!FLVUtils.isAudioCodecConfig(holder.packet))
												{
													cachedPacket = mediaStream.getAudioCodecConfigPacket(holder.packet.getAbsTimecode());
													if (cachedPacket == null)
														transcoderInfo.sendAudioConfig = true;
												}
											}
										}
									}
									else if (transcoderInfo.sendVideoConfig && packetType == 9)
									{
										transcoderInfo.sendVideoConfig = false;
										if (holder.packet.getSize() <= 0)
										{
											transcoderInfo.sendVideoConfig = true;
										}
										else
										{
											// AVC data without its config: send the cached config first
											int codec = FLVUtils.getVideoCodec(holder.packet);
											if (codec == 7)
											{
												if (!FLVUtils.isVideoCodecConfig(holder.packet))
												{
													cachedPacket = mediaStream.getVideoCodecConfigPacket(holder.packet.getAbsTimecode());
													if (cachedPacket == null)
														transcoderInfo.sendVideoConfig = true;
												}
											}
										}
									}
								}

								// A copy of the cached config, restamped with the current packet's
								// timecode, is sent ahead of the packet; packets are forwarded
								// with no further check.
								if (cachedPacket != null)
								{
									AMFPacket amfPacket = new AMFPacket(cachedPacket.getType(), cachedPacket.getSrc(), cachedPacket.getSize());
									amfPacket.setAbsTimecode(holder.packet.getAbsTimecode());
									amfPacket.addData(cachedPacket.getData(), 0, cachedPacket.getSize());
									newPacketizer.handlePacket(mediaStream, amfPacket);
								}

								newPacketizer.handlePacket(mediaStream, holder.packet);
							}
							else if (holder.type == COMMAND_RESETSTREAM)
							{
								resetPacketizer(newPacketizer, transcoderInfo);
							}
						}
					}
				}
			}
			catch (Exception e)
			{
				// An exception is logged and the loop continues with the next item.
				WMSLoggerFactory.getLogger(LiveStreamPacketizerRunner.class).error(Base64.lastIndexOf("", 17 * 37) + e.toString());
			}
		}
		// Clearing running and rechecking the queue under one lock keeps items queued at the end
		// of a run from being left unprocessed.
		synchronized (lock)
		{
			running = false;
			scheduleIfNeeded();
		}
	}

	/**
	 * Clears codec state and resets the packetizer on this stream together.
	 */
	private final void resetPacketizer(ILiveStreamPacketizer packetizer, TranscoderInfo transcoderInfo)
	{
		transcoderInfo.reset();
		packetizer.resetStream(mediaStream);
	}
}
