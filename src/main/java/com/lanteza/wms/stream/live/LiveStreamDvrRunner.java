/*
 * Queues incoming media packets and control commands for one media stream and replays them, on a
 * pool thread, to each DVR recorder named in the map given to setLiveStreamDvrs. handlePacket,
 * resetTimecodes and close append to the queue under lock and hand this runnable to the thread
 * pool only when no run is active, so at most one run drains the queue and items keep their
 * arrival order. A run handles at most maxCycleCount items, then clears running and reschedules
 * itself if items remain. RecorderInfo keeps per-recorder codec state so that a cached AAC or AVC
 * configuration packet reaches a recorder before its first data packet. setLiveStreamDvrs must be
 * called before the first item is processed, because run reads its map and name list.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.vhost.ThreadPool;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LiveStreamDvrRunner implements Runnable
{
	private static final Class<LiveStreamDvrRunner> logClass = LiveStreamDvrRunner.class;

	/**
	 * Command codes stored in PacketHolder.type; run dispatches on them for every recorder name.
	 */
	public final static int COMMAND_PACKET = 1;
	public final static int COMMAND_RESETSTREAM = 2;
	public final static int COMMAND_CLOSE = 3;

	/**
	 * One queued item: a media packet for COMMAND_PACKET, or a bare command whose packet stays
	 * null.
	 */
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
	 * Per-recorder state kept across packets: whether a codec config still has to be sent first,
	 * and the first codec seen for audio and video, where -1 means none seen yet.
	 */
	class RecorderInfo
	{
		boolean sendAudioConfig = true;
		boolean sendVideoConfig = true;
		int videoCodec = -1;
		int audioCodec = -1;
		
		/**
		 * Restores the initial state, so the next audio and video packets record their codecs
		 * again and configs are sent again.
		 */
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
	 * The caller's map is kept, not copied: run puts a newly started recorder into it under the
	 * same name.
	 */
	private Map<String, ILiveStreamDvrRecorder> liveStreamDvrs = null;
	private Map<String, RecorderInfo> recorderInfos = new HashMap<String, RecorderInfo>();
	/**
	 * FIFO queue of pending items, guarded by lock.
	 */
	private List<PacketHolder> packetHolders = new ArrayList<PacketHolder>();
	/**
	 * True from the moment a run is handed to the pool until it finishes; guarded by lock so only
	 * one run is queued or active.
	 */
	private boolean running = false;
	private Object lock = new Object();
	/**
	 * Limit on loop passes per run. With 20 and 25 items queued, the run handles 20 items, stops
	 * on pass 21, and the reschedule at its end starts a new run for the other 5.
	 */
	private int maxCycleCount = 20;
	private IMediaStream mediaStream = null;
	/**
	 * Names copied from the map's keys, so run can put into the map while iterating without a
	 * ConcurrentModificationException.
	 */
	private List<String> streamNames = new ArrayList<String>();

	public LiveStreamDvrRunner(IMediaStream mediaStream,ThreadPool threadPool)
	{
		this.threadPool = threadPool;
		this.mediaStream = mediaStream;
	}

	/**
	 * Replaces the recorder map and its name list; no lock is taken here.
	 */
	public void setLiveStreamDvrs(Map<String, ILiveStreamDvrRecorder> liveStreamDvrs)
	{
		this.liveStreamDvrs = liveStreamDvrs;
		streamNames.clear();
		streamNames.addAll(liveStreamDvrs.keySet());
	}

	/**
	 * Queues a reset that, once reached, resets every recorder and clears its codec state, in
	 * order with queued packets.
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
	
	/**
	 * Returns at once; the packet is processed later on a pool thread.
	 */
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
	 * Java monitors are reentrant, so calling this while already holding lock is allowed; a run is
	 * started only if items are still queued.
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
		while (!done)
		{
			try
			{
				PacketHolder holder = null;
				synchronized (lock)
				{
					// The check that ends the run also counts as a pass, so a run processes at
					// most maxCycleCount items.
					cycleCount++;
					if (cycleCount > maxCycleCount)
					{
						done = true;
					}
					else
					{
						// An empty queue ends the run.
						if (packetHolders.size() > 0)
							holder = packetHolders.remove(0);
						else
							done = true;
					}
				}

				// process packet
				if (holder != null)
				{
					for (String name : streamNames)
					{
						ILiveStreamDvrRecorder liveStreamDvr = liveStreamDvrs.get(name);
						// The stream's current recorder for the name decides what is used; names
						// with no recorder are skipped for this item.
						ILiveStreamDvrRecorder newLiveStreamDvr = mediaStream.getDvrRecorder(name);

						if (newLiveStreamDvr == null)
							continue;

						RecorderInfo recorderInfo = recorderInfos.get(name);
						if (recorderInfo == null)
						{
							recorderInfo = new RecorderInfo();
							recorderInfos.put(name, recorderInfo);
						}

						// A recorder different from the one remembered is started on this stream
						// and recorded in the map, and both configs must be sent again.
						if (newLiveStreamDvr != liveStreamDvr)
						{
							// start!

							newLiveStreamDvr.startStream(mediaStream);
							liveStreamDvrs.put(name, newLiveStreamDvr);
							recorderInfo.sendAudioConfig = true;
							recorderInfo.sendVideoConfig = true;
						}
						else
						{
							// reset the recorder
							if (newLiveStreamDvr.getStream() != mediaStream)
								resetRecorder(newLiveStreamDvr, recorderInfo);
						}

						if (holder != null)
						{
							if (holder.type == COMMAND_PACKET)
							{
								// The first non-empty packet of type 8 (audio) or 9 (video)
								// records its codec; a later packet with a different codec resets
								// the recorder. For example, audioCodec 10 and then a packet with
								// codec 2 resets, leaving audioCodec -1 until the next audio
								// packet records it.
								boolean codecChanged = false;

								int packetType = holder.packet.getType();
								if (packetType == 8)
								{
									if (holder.packet.getSize() > 0)
									{
										int codec = FLVUtils.getAudioCodec(holder.packet);
										if (recorderInfo.audioCodec < 0)
											recorderInfo.audioCodec = codec;
										else if (recorderInfo.audioCodec != codec)
											codecChanged = true;
									}
								}
								else if (packetType == 9)
								{
									if (holder.packet.getSize() > 0)
									{
										int codec = FLVUtils.getVideoCodec(holder.packet);
										if (recorderInfo.videoCodec < 0)
											recorderInfo.videoCodec = codec;
										else if (recorderInfo.videoCodec != codec)
											codecChanged = true;
									}
								}

								if (codecChanged)
									resetRecorder(newLiveStreamDvr, recorderInfo);

								// make sure the cached audio and video codec configs get sent before audio/video data
								AMFPacket cachedPacket = null;
								// Only one branch applies, matching the packet's type. The flag is
								// cleared unless the packet is empty or an AAC (10) or AVC (7)
								// data packet finds no cached config, so the next packet of that
								// type retries. Other codecs, and packets that are themselves
								// configs, just clear it.
								if (recorderInfo.sendAudioConfig || recorderInfo.sendVideoConfig)
								{
									if (recorderInfo.sendAudioConfig && packetType == 8)
									{
										recorderInfo.sendAudioConfig = false;
										if (holder.packet.getSize() <= 0)
										{
											recorderInfo.sendAudioConfig = true;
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
													recorderInfo.sendAudioConfig = true;
												}
											}
										}
									}
									else if (recorderInfo.sendVideoConfig && packetType == 9)
									{
										recorderInfo.sendVideoConfig = false;
										if (holder.packet.getSize() <= 0)
										{
											recorderInfo.sendVideoConfig = true;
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
														recorderInfo.sendVideoConfig = true;
												}
											}
										}
									}
								}

								// Both the cached config and the packet are forwarded only while
								// the recorder has a valid license holder; otherwise they are
								// dropped.
								LicenseHolder licenseHolder = newLiveStreamDvr.getLicenseHolder();
								if (cachedPacket != null)
								{
									// A new packet with the cached config's data, stamped with the
									// current packet's absolute timecode so the config arrives at
									// the same time as the data it precedes.
									AMFPacket amfPacket = new AMFPacket(cachedPacket.getType(), cachedPacket.getSrc(), cachedPacket.getSize());
									amfPacket.setAbsTimecode(holder.packet.getAbsTimecode());
									amfPacket.addData(cachedPacket.getData(), 0, cachedPacket.getSize());
									if (licenseHolder != null && licenseHolder.isValid())
										newLiveStreamDvr.handlePacket(mediaStream, amfPacket);
								}

								if (licenseHolder != null && licenseHolder.isValid())
									newLiveStreamDvr.handlePacket(mediaStream, holder.packet);
							}
							else if (holder.type == COMMAND_RESETSTREAM)
							{
								resetRecorder(newLiveStreamDvr, recorderInfo);
							}
							else if (holder.type == COMMAND_CLOSE)
							{
								// Removes the DVR recorder registered under the stream's name; a
								// failure is logged and license release still follows.
								try
								{
									mediaStream.getStreams().removeDvrRecorder(mediaStream.getName());
								}
								catch (Exception e)
								{
									WMSLoggerFactory.getLogger(logClass).error(Base64.lastIndexOf("", 49 - 56)+e.toString());
								}
								
								// Release DVR license
								LicenseHolder licenseHolder = newLiveStreamDvr.getLicenseHolder();
								if (licenseHolder != null)
								{
									IApplicationInstance appInstance = mediaStream.getStreams().getAppInstance();
									int counterId = 3;
									
									BigInteger firstValue = (BigInteger)MediaStreamBase.sinfo.get(Base64.lastIndexOf("", 15 * 17));
									BigInteger secondValue = (BigInteger)MediaStreamBase.sinfo.get(Base64.lastIndexOf("", 958 / 186));
									
									byte[] b1inv = firstValue.toByteArray();
									byte[] b2inv = secondValue.toByteArray();

									byte[] kill1 = null;
									byte[] kill2 = null;

									kill2 = new byte[ModuleConnect.lc.length];
									System.arraycopy(ModuleConnect.lc, 0, kill2, 0, ModuleConnect.lc.length);
									for(int i=0; i<kill2.length; i++)
										kill2[i] ^= b1inv[(i+11)%b1inv.length];
									synchronized(Server.getInstance().getLicenseCounter(counterId))
									{
										((ApplicationInstance) appInstance).getLicenseCounter(counterId).disconnect(licenseHolder, kill2);
									}
									// Each byte is recomputed with a second XOR and compared with
									// the array passed to disconnect; any mismatch logs the
									// intermediate values and ends the JVM with System.exit(1).
									kill1 = new byte[ModuleConnect.lc.length];
									System.arraycopy(ModuleConnect.lc, 0, kill1, 0, ModuleConnect.lc.length);
									for(int i=0; i<ModuleConnect.lc.length; i++)
									{
										byte x1, x2, x3;
										x1 = kill1[i];
										kill1[i] ^= b1inv[(i+11)%b1inv.length];
										x2 = kill1[i];
										kill1[i] ^= b2inv[(i+8)%b2inv.length];
										x3 = kill1[i];
										if (kill2[i] != kill1[i])
										{
											WMSLoggerFactory.getLogger(null).error(FileChunk.equals(53 * 25, "")+i+Base64.lastIndexOf("", 52 - 22)+kill2[i]+FileChunk.equals(550 / 180, "")+kill1[i]+Base64.lastIndexOf("", 65 + 53)+x1+""+x2+""+x3+""+Base64.lastIndexOf("", -11 - 56)+b1inv.length+""+b2inv.length+FileChunk.equals(769 / 184, "")+kill2.length+""+ModuleConnect.lc.length+""+kill1.length+"");
											System.exit(1);
										}
									}
								}
							}
						}
					}
				}
			}
			catch (Exception e)
			{
				// An exception is logged and the loop goes on with the next item, so one failing
				// item does not end the run.
				WMSLoggerFactory.getLogger(logClass).error(FileChunk.equals(109 - 59, "") + e.toString());
				e.printStackTrace();
			}
		}
		// Clearing running and rechecking the queue under the same lock picks up items queued
		// after the loop found the queue empty, since their producers saw running still true and
		// did not schedule.
		synchronized (lock)
		{
			running = false;
			scheduleIfNeeded();
		}
	}

	/**
	 * Clears local codec state and resets the recorder on this stream together, so both restart
	 * from the same point.
	 */
	private final void resetRecorder(ILiveStreamDvrRecorder liveStreamDvr, RecorderInfo recorderInfo)
	{
		recorderInfo.reset();
		liveStreamDvr.resetStream(mediaStream);
	}

	/**
	 * Queues a close command; it is handled after every item queued before it, for every recorder
	 * name.
	 */
	public void close()
	{
		synchronized (lock)
		{
			packetHolders.add(new PacketHolder(COMMAND_CLOSE));
			if (!running)
			{
				running = true;
				threadPool.execute(this);
			}
		}
	}
}
