/*
 * Queues live-stream events (media packets, metadata, timecode resets, close and shutdown
 * requests) from caller threads and replays them on a thread-pool task to each live-stream
 * transcoder named for one stream. Each enqueue method appends a PacketHolder under the shared
 * lock and submits this runnable only when none is already scheduled, so one worker at a time
 * drains the queue and entries are handled in arrival order. run() handles up to maxCycleCount
 * entries per pass, keeps per-transcoder codec state in TranscoderInfo, and resubmits itself if
 * entries remain. Events handled before setLiveStreamTranscoders has been called reach no
 * transcoder, because run() iterates the names that method captures.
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
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.vhost.ThreadPool;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class LiveStreamTranscoderRunner implements Runnable
{

	/**
	 * Command codes stored in PacketHolder.type; run() picks its branch from them.
	 */
	public static final int COMMAND_PACKET = 1;
	public static final int COMMAND_RESETSTREAM = 2;
	public static final int COMMAND_CLOSE = 3;
	public static final int COMMAND_ONMETADATA = 4;
	public static final int COMMAND_SHUTDOWN = 5;

	private ThreadPool threadPool = null;
	private Map<String, ILiveStreamTranscoder> transcoders = null;
	/**
	 * Per-transcoder codec and config-pending state, keyed by transcoder name; created lazily and
	 * read or written only inside run(), which the scheduled flag keeps from running twice at
	 * once.
	 */
	private Map<String, TranscoderInfo> transcoderInfos = new HashMap<String, TranscoderInfo>();

	/**
	 * FIFO of pending entries, guarded by lock; producers append at the tail and run() removes
	 * from the head.
	 */
	private List<PacketHolder> packets = new ArrayList<PacketHolder>();
	/**
	 * True from the moment a task is submitted until run() finishes; guarded by lock, it keeps a
	 * second task from being submitted while one is queued or running.
	 */
	private boolean scheduled = false;
	private Object lock = new Object();
	/**
	 * Entries handled per run() pass before the pool thread is given back; leftover entries get a
	 * fresh task at the end of run().
	 */
	private int maxCycleCount = 20;
	private IMediaStream stream = null;

	/**
	 * Snapshot of transcoder names; run() looks each name up on the stream rather than using the
	 * map passed in.
	 */
	private List<String> transcoderNames = new ArrayList<String>();

	public LiveStreamTranscoderRunner(IMediaStream stream, ThreadPool threadPool)
	{
		this.threadPool = threadPool;
		this.stream = stream;
	}

	/**
	 * Replaces the name snapshot with the keys of the given map; names added to that map later are
	 * not seen until this is called again.
	 */
	public void setLiveStreamTranscoders(Map<String, ILiveStreamTranscoder> lsTranscoders)
	{
		this.transcoders = lsTranscoders;

		transcoderNames.clear();
		Iterator<String> transcoderKeys = lsTranscoders.keySet().iterator();
		while (transcoderKeys.hasNext())
		{
			String streamTranscoderName = transcoderKeys.next();
			transcoderNames.add(streamTranscoderName);
		}
	}

	/**
	 * Queues a reset; run() turns it into resetStream on each transcoder and clears its codec
	 * state, so config packets are injected again. The schedule check here is the same in every
	 * enqueue method.
	 */
	public void resetTimecodes()
	{
		synchronized (lock)
		{
			packets.add(new PacketHolder(COMMAND_RESETSTREAM));

			if (!scheduled)
			{
				scheduled = true;
				threadPool.execute(this);
			}
		}
	}

	/**
	 * Queued as COMMAND_ONMETADATA; isRecord travels in PacketHolder.keyFrame and becomes the last
	 * argument of the transcoder's handleOnMetadata.
	 */
	public void handleOnMetadata(AMFPacket amfPacket, long timecode, boolean isRecord)
	{
		synchronized (lock)
		{
			packets.add(new PacketHolder(amfPacket, timecode, isRecord));

			if (!scheduled)
			{
				scheduled = true;
				threadPool.execute(this);
			}
		}
	}

	/**
	 * The packet is held by reference until the worker hands the same object to each transcoder.
	 */
	public void handlePacket(AMFPacket amfPacket)
	{
		synchronized (lock)
		{
			packets.add(new PacketHolder(amfPacket));

			if (!scheduled)
			{
				scheduled = true;
				threadPool.execute(this);
			}
		}
	}

	public void close()
	{
		synchronized (lock)
		{
			packets.add(new PacketHolder(COMMAND_CLOSE));

			if (!scheduled)
			{
				scheduled = true;
				threadPool.execute(this);
			}
		}
	}

	/**
	 * Queued behind earlier entries; run() shuts each transcoder down, notifies the application
	 * instance and releases its license slot.
	 */
	public void shutdown()
	{
		synchronized (lock)
		{
			packets.add(new PacketHolder(COMMAND_SHUTDOWN));

			if (!scheduled)
			{
				scheduled = true;
				threadPool.execute(this);
			}
		}
	}

	/**
	 * Called from the end of run() after scheduled is cleared, so entries that arrived after the
	 * loop stopped still get a worker; the nested synchronized is allowed because Java monitors
	 * are reentrant.
	 */
	private final void scheduleIfPending()
	{
		synchronized (lock)
		{
			if (!scheduled && packets.size() > 0)
			{
				scheduled = true;
				threadPool.execute(this);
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
		boolean exit = false;

		stream.getName();
		stream.getStreams();

		while (!exit)
		{
			try
			{
				PacketHolder packetHolder = null;

				// The lock is held only while taking the next entry, so producers are not blocked
				// while transcoders work.
				synchronized (lock)
				{
					cycleCount++;

					// Example: with maxCycleCount 20 and 25 entries queued, cycles 1 to 20 each
					// take one entry, cycle 21 exits, and scheduleIfPending submits a new task for
					// the other 5.
					if (cycleCount > maxCycleCount)
					{
						exit = true;
					}
					else
					{
						if (packets.size() > 0)
						{
							packets.size();
							packetHolder = packets.remove(0);
						}
						else
						{
							exit = true;
						}
					}
				}

				if (packetHolder != null)
				{
					Iterator<String> streamTranscoderNames = transcoderNames.iterator();
					while (streamTranscoderNames.hasNext())
					{
						String streamTranscoderName = streamTranscoderNames.next();

						// A name with no transcoder on the stream is skipped before any
						// TranscoderInfo is created for it.
						ILiveStreamTranscoder liveStreamTranscoder = stream.getLiveStreamTranscoder(streamTranscoderName);
						if (liveStreamTranscoder == null)
							continue;

						TranscoderInfo streamTranscoderInfo = transcoderInfos.get(streamTranscoderName);
						if (streamTranscoderInfo == null)
						{
							streamTranscoderInfo = new TranscoderInfo();
							transcoderInfos.put(streamTranscoderName, streamTranscoderInfo);
						}

						if (packetHolder.type == COMMAND_PACKET)
						{
							boolean resetTranscoder = false;

							// 8 = audio, 9 = video
							int packetType = packetHolder.packet.getType();
							// The first non-empty audio packet records its codec; a later one with
							// a different codec id marks the transcoder for reset. Empty packets
							// carry no codec to read and are passed over.
							if (packetType == 8)
							{
								if (packetHolder.packet.getSize() > 0)
								{
									int audioCodec = FLVUtils.getAudioCodec(packetHolder.packet);
									if (streamTranscoderInfo.audioCodec < 0)
										streamTranscoderInfo.audioCodec = audioCodec;
									else if (streamTranscoderInfo.audioCodec != audioCodec)
										resetTranscoder = true;
								}
							}
							else if (packetType == 9)
							{
								if (packetHolder.packet.getSize() > 0)
								{
									int videoCodec = FLVUtils.getVideoCodec(packetHolder.packet);
									if (streamTranscoderInfo.videoCodec < 0)
										streamTranscoderInfo.videoCodec = videoCodec;
									else if (streamTranscoderInfo.videoCodec != videoCodec)
										resetTranscoder = true;
								}
							}

							// The reset sets both codecs back to -1 and both config flags back to
							// pending, so this packet can still get a config injected below and
							// the next non-empty packet records the codec again.
							if (resetTranscoder)
								resetTranscoderStream(liveStreamTranscoder, streamTranscoderInfo);

							AMFPacket amfCodecConfigPacket = null;
							// The pending flag for the packet's media type is cleared first and
							// set back only if the packet is empty or no stored config is found.
							if (streamTranscoderInfo.audioConfigPending || streamTranscoderInfo.videoConfigPending)
							{
								if (streamTranscoderInfo.audioConfigPending && packetType == 8)
								{
									streamTranscoderInfo.audioConfigPending = false;
									if (packetHolder.packet.getSize() <= 0)
									{
										streamTranscoderInfo.audioConfigPending = true;
									}
									else
									{
										// 10 = AAC
										int audioCodecId = FLVUtils.getAudioCodec(packetHolder.packet);
										// Only an AAC packet (id 10) that is not itself a config
										// fetches the stored config; any other codec, or a config
										// packet, leaves the flag cleared for good until the next
										// reset.
										if (audioCodecId == 10 && !FLVUtils.isAudioCodecConfig(packetHolder.packet))
										{
											amfCodecConfigPacket = stream.getAudioCodecConfigPacket(packetHolder.packet.getAbsTimecode());
											if (amfCodecConfigPacket == null)
												streamTranscoderInfo.audioConfigPending = true;
										}
									}
								}
								else if (streamTranscoderInfo.videoConfigPending && packetType == 9)
								{
									streamTranscoderInfo.videoConfigPending = false;

									if (packetHolder.packet.getSize() <= 0)
									{
										streamTranscoderInfo.videoConfigPending = true;
									}
									else
									{
										// 7 = H.264
										int videoCodecId = FLVUtils.getVideoCodec(packetHolder.packet);
										// Same rule for video: only an H.264 packet (id 7) that is
										// not itself a config triggers the lookup.
										if (videoCodecId == 7 && !FLVUtils.isVideoCodecConfig(packetHolder.packet))
										{
											amfCodecConfigPacket = stream.getVideoCodecConfigPacket(packetHolder.packet.getAbsTimecode());
											if (amfCodecConfigPacket == null)
												streamTranscoderInfo.videoConfigPending = true;
										}
									}
								}
							}

							LicenseHolder licenseHolder = liveStreamTranscoder.getLicenseHolder();

							if (amfCodecConfigPacket != null)
							{
								// The stored config is copied into a new packet stamped with the
								// current packet's absolute timecode, so the transcoder receives
								// config and media at the same time and the stored packet is not
								// altered.
								AMFPacket amfPacket = new AMFPacket(amfCodecConfigPacket.getType(), amfCodecConfigPacket.getSrc(),amfCodecConfigPacket.getSize());
								amfPacket.setAbsTimecode(packetHolder.packet.getAbsTimecode());
								amfPacket.addData(amfCodecConfigPacket.getData(), 0, amfCodecConfigPacket.getSize());

								// Config copy and packet are delivered only while the license
								// holder exists and is valid; otherwise this transcoder gets
								// nothing, though its codec state above has already been updated.
								if(licenseHolder != null && licenseHolder.isValid())
									liveStreamTranscoder.handlePacket(stream, amfPacket);
							}

							if(licenseHolder != null && licenseHolder.isValid())
								liveStreamTranscoder.handlePacket(stream, packetHolder.packet);

						}
						else if (packetHolder.type == COMMAND_ONMETADATA)
						{
							LicenseHolder licenseHolder = liveStreamTranscoder.getLicenseHolder();
							if(licenseHolder != null && licenseHolder.isValid())
								liveStreamTranscoder.handleOnMetadata(stream, packetHolder.packet, packetHolder.timecode, packetHolder.keyFrame);
						}
						else if (packetHolder.type == COMMAND_RESETSTREAM)
						{
							resetTranscoderStream(liveStreamTranscoder, streamTranscoderInfo);
						}
						else if (packetHolder.type == COMMAND_CLOSE)
						{
							try
							{
								// Codec state is cleared even when the license check then skips
								// close, so a reopened stream starts with configs pending again.
								streamTranscoderInfo.reset();
								LicenseHolder licenseHolder = liveStreamTranscoder.getLicenseHolder();
								if(licenseHolder != null && licenseHolder.isValid())
									liveStreamTranscoder.close(stream);
							}
							catch (Exception e)
							{
								WMSLoggerFactory.getLogger(LiveStreamPacketizerRunner.class).error(FileChunk.equals(89+97, "")+e.toString());
							}
						}
						else if (packetHolder.type == COMMAND_SHUTDOWN)
						{
							try
							{
								streamTranscoderInfo.reset();
								LicenseHolder licenseHolder = liveStreamTranscoder.getLicenseHolder();
								if(licenseHolder != null && licenseHolder.isValid())
								{
									liveStreamTranscoder.shutdown(stream);
									IApplicationInstance appInstance = stream.getStreams().getAppInstance();
									// The application instance is notified only when shutdown
									// actually ran under a valid license.
									appInstance.notifyLiveStreamTranscoderDestroy(liveStreamTranscoder, stream);
								}
							}
							catch (Exception e)
							{
								WMSLoggerFactory.getLogger(LiveStreamPacketizerRunner.class).error(Base64.lastIndexOf("", 704/126)+e.toString());
							}

							// release the license slot and verify the license buffer
							LicenseHolder licenseHolder = liveStreamTranscoder.getLicenseHolder();
							// XORs each byte i of ModuleConnect.lc with keyA[(i+11) % keyA.length]
							// (with a 4-byte keyA, i=0 uses keyA[3] and i=1 uses keyA[0]), passes
							// the result to disconnect, then rebuilds it with keyA and keyB[(i+8)
							// % keyB.length]. The comparison passes only if disconnect changed the
							// passed buffer in place to that value; any mismatch ends the process
							// with System.exit(1). Any exception here, including absent keys, is
							// caught and ignored.
							if(licenseHolder != null)
							{
								try
								{
									IApplicationInstance appInstance = stream.getStreams().getAppInstance();
									String key = FileChunk.equals(32+24, "");
									int count = 1;
									BigInteger bi1 = (BigInteger)MediaStreamBase.sinfo.get(key);
									BigInteger bi2 = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.equals(61-58, ""));
									byte[] keyA = bi1.toByteArray();
									byte[] keyB = bi2.toByteArray();
									byte[] buff1 = null;
									byte[] buff2 = new byte[ModuleConnect.lc.length];
									System.arraycopy(ModuleConnect.lc, 0, buff2, 0, ModuleConnect.lc.length);
									for(int i=0;i<buff2.length;i++)
										buff2[i] ^= keyA[(i+11)%keyA.length];
									// The monitor is Server's counter for index 1, while
									// disconnect is called on the application instance's counter
									// of the same index.
									synchronized(Server.getInstance().getLicenseCounter(count))
									{
										((ApplicationInstance)appInstance).getLicenseCounter(count).disconnect(licenseHolder, buff2);
									}
									buff1 = buff2;

									buff2 = new byte[ModuleConnect.lc.length];
									System.arraycopy(ModuleConnect.lc, 0, buff2, 0, ModuleConnect.lc.length);
									for(int i=0;i<ModuleConnect.lc.length;i++)
									{
										// b1, b2 and b3 keep the byte before and after each XOR
										// and are used only in the mismatch log.
										int b1 = buff2[i];
										buff2[i] ^= keyA[(i+11)%keyA.length];
										int b2 = buff2[i];
										buff2[i] ^= keyB[(i+8)%keyB.length];
										int b3 = buff2[i];
										if(buff1[i] != buff2[i])
										{
											WMSLoggerFactory.getLogger(null).error(FileChunk.equals(335/48, "")+i+FileChunk.equals(4+67, "")+buff1[i]+Base64.lastIndexOf("", 796/116)+buff2[i]+FileChunk.equals(9*9, "")+b1+""+b2+""+b3+""+FileChunk.equals(25-41, "")+keyA.length+""+keyB.length+FileChunk.equals(61*57, "")+buff1.length+""+ModuleConnect.lc.length+""+buff2.length+"");
											System.exit(1);
										}
									}
								}
								catch(Exception e)
								{
									// Do nothing
								}
							}

							// unregister the transcoder and verify the license buffer
							try
							{
								// Same scheme for unregistering: the keyA-XORed buffer goes to
								// Server, and afterwards it must equal lc XORed with keyA and
								// keyB[(i+13) % keyB.length] byte for byte, or the process exits.
								String key = Base64.lastIndexOf("", 17*31);
								BigInteger bi1 = (BigInteger)MediaStreamBase.sinfo.get(key);
								BigInteger bi2 = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.equals(36-55, ""));
								byte[] keyA = bi1.toByteArray();
								byte[] keyB = bi2.toByteArray();
								byte[] buff1 = null;
								byte[] buff2 = new byte[ModuleConnect.lc.length];
								System.arraycopy(ModuleConnect.lc, 0, buff2, 0, ModuleConnect.lc.length);
								for(int i=0;i<buff2.length;i++)
									buff2[i] ^= keyA[(i+11)%keyA.length];
								Server.getInstance().unregisterLiveStreamTranscoder(liveStreamTranscoder,buff2);
								buff1 = buff2;

								if(buff1 != null)
								{
									buff2 = new byte[ModuleConnect.lc.length];
									System.arraycopy(ModuleConnect.lc, 0, buff2, 0, ModuleConnect.lc.length);
									for(int i=0;i<ModuleConnect.lc.length;i++)
									{
										buff2[i] ^= keyA[(i+11)%keyA.length];
										buff2[i] ^= keyB[(i+13)%keyB.length];
										if(buff2[i] != buff1[i])
										{
											WMSLoggerFactory.getLogger(LiveReceiver.class).error(Base64.lastIndexOf("", 45 - -63)+buff1[i]+""+buff2[i]);
											System.exit(1);
										}
									}
								}
							}
							catch(Exception e)
							{
								// Do nothing
							}
						}
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerRunner.class).error(FileChunk.equals(54+12, "")+e.toString());
			}
		}

		// Clearing scheduled and rechecking the queue under one lock covers a producer that saw
		// scheduled still true and therefore did not submit.
		synchronized (lock)
		{
			scheduled = false;
			scheduleIfPending();
		}

	}

	/**
	 * Codec state is always cleared, but resetStream is called only under a valid license.
	 */
	private final void resetTranscoderStream(ILiveStreamTranscoder liveStreamTranscoder, TranscoderInfo streamTranscoderInfo)
	{
		streamTranscoderInfo.reset();
		LicenseHolder licenseHolder = liveStreamTranscoder.getLicenseHolder();
		if(licenseHolder != null && licenseHolder.isValid())
			liveStreamTranscoder.resetStream(stream);
	}

	/**
	 * Queue entry; packet is null for the pure commands, and timecode and keyFrame are used only
	 * for metadata entries.
	 */
	class PacketHolder
	{
		AMFPacket packet = null;
		long timecode = 0;
		boolean keyFrame = false;
		int type = COMMAND_PACKET;

		public PacketHolder(int type)
		{
			this.type = type;
		}

		public PacketHolder(AMFPacket packet)
		{
			this.packet = packet;
			this.type = COMMAND_PACKET;
		}

		public PacketHolder(AMFPacket packet, long timecode, boolean keyFrame)
		{
			this.packet = packet;
			this.timecode = timecode;
			this.keyFrame = keyFrame;
			this.type = COMMAND_ONMETADATA;
		}
	}

	/**
	 * Codec ids stay -1 until the first non-empty packet of that type; the pending flags start
	 * true so the first audio and video packets can be preceded by a stored config.
	 */
	class TranscoderInfo
	{
		boolean audioConfigPending = true;
		boolean videoConfigPending = true;
		int videoCodec = -1;
		int audioCodec = -1;

		final void reset()
		{
			audioConfigPending = true;
			videoConfigPending = true;
			videoCodec = -1;
			audioCodec = -1;
		}
	}

}
