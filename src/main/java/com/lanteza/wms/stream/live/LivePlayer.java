/*
 * Streams one live source to one playing client by copying, on each play call, the buffered
 * packets that arrived after the last sequence number sent. It rebases their timecodes on the
 * first packet and writes them to the output stream. playKeyFrame serves a zero play length by
 * sending only the latest key frame and then stopping. playAll and playAllInternal do normal
 * playback: they wait for the buffer to fill, can start early from a key frame, drop frames when
 * write-listener trackers show the client falling behind, and carry out a stream switch that
 * switchName queued in liveSwitch. Play state is guarded by the lock monitor and cleared by
 * resetInternal, so a reset must come before a fresh play start. All packets go through
 * packetOutput, which brackets the writes of each call with burst start and end markers.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ClientResponseTracker;
import com.lanteza.wms.client.ClientWriteListener;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.util.StreamUtils;
import com.lanteza.wms.vhost.StreamItem;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class LivePlayer implements ILivePlayer
{
	/**
	 * Counter shared by every LiveTracker of this player; each new tracker takes the next value,
	 * so a later tracker always has a larger trackerSeq.
	 */
	protected long trackerSeqSource = 0L;
	protected IMediaStreamPlay stream = null;
	/**
	 * Scratch buffer handed to StreamUtils.packetOutput; checkWorkBuffer grows it to at least the
	 * client's send chunk size and never shrinks it.
	 */
	protected byte[] workBuffer = null;
	
	protected boolean isDebugLog = false;

	/**
	 * Sequence number of the last packet consumed, whether it was sent or skipped; -1 means start
	 * at the head of the play list. With play list head seq 100 and lastSeq 105, the next pass
	 * starts at index 6.
	 */
	protected long lastSeq = -1;
	protected long lastAudioTC = -1;
	protected long lastVideoTC = -1;
	protected long lastDataTC = -1;
	protected long lastTC = -1;
	/**
	 * Absolute timecode of the first packet sent; outgoing timecodes are absolute minus this, so
	 * playback starts at 0. It is forced to 0 under sendOriginalTimecodes so that absolute
	 * timecodes pass through unchanged.
	 */
	protected long firstPacketTC = -1;
	protected boolean isEnhancedSeekCapable = false;
	protected boolean isBurstCapable = false;
	protected boolean sendFirstKeyFrame = true;
	
	/**
	 * True until playAllInternal has read the client capabilities once after a reset.
	 */
	protected boolean checkStreamProperties = true;	
	protected boolean sendFirstVideoFrame = true;
	protected boolean sendFirstAudioFrame = true;
	/**
	 * sentPlayStart makes sure play start goes out once per reset; sendPlayStop records that a
	 * stop is owed before the next start; sendPlaySwitch asks the next sent packet to announce a
	 * completed switch.
	 */
	protected boolean sentPlayStart = false;
	protected boolean sendPlayStop = false;
	protected boolean sendPlaySwitch = false;
	protected long lastSendTime = -1;

	/**
	 * While true, video packets are skipped until a key frame arrives; it is set after a sequence
	 * gap, after a filter that drops non-key frames, and when video is re-enabled.
	 */
	protected boolean waitForKeyFrame = true;
	/**
	 * Behind time measured on the last pass, or 0 when no tracker feedback was available; returned
	 * by getLastTimecodeOffset.
	 */
	protected long lastTCOffset = 0;
	/**
	 * Video frame mask from the last throttle decision. Bit n lets frame type n+1 through, so 7
	 * passes types 1 to 3, 3 passes types 1 and 2, 1 passes only type 1 and 0 passes nothing.
	 */
	protected int lastTCFilter = 7;
	/**
	 * Tracker of the most recent pass that sent packets; its lastTC is the newest timecode handed
	 * to the client, which is compared against the acknowledged position.
	 */
	protected LiveTracker lastSentLiveTracker = null;
	/**
	 * Span in milliseconds that instantOn started behind the live edge; it is subtracted from
	 * behind time so that a deliberate start lag does not count as falling behind.
	 */
	protected long trackerBufferTime = 0;
	/**
	 * trackerSeq of the tracker created with the first key frame; feedback from trackers older
	 * than this belongs to an earlier play and is ignored.
	 */
	protected long trackerStartSeq = -1;
	protected boolean sendStreamNotFound = true;
	
	/**
	 * waitForBufferFill holds back the first send until the buffer spans the buffer time;
	 * waitForBufferKeyFrame also keeps waiting while no key frame is known but several video
	 * packets are queued.
	 */
	protected boolean waitForBufferFill = true;
	protected boolean waitForBufferKeyFrame = false;
	protected long waitForBufferFillStarTime = -1;
	/**
	 * Upper bound, in milliseconds, on how long the buffer-fill wait aims to buffer, whatever
	 * buffer time the client asked for.
	 */
	protected int maximumLiveLatency = 8000;
	protected boolean disableLowBandwidthThrottling = false;
	protected boolean instantOn = false;
	protected int instantOnBufferTime = 0;
	/**
	 * Behind-time thresholds in milliseconds. Above behindDropDFrames only frame types 1 and 2
	 * pass, above behindDropPFrames only type 1, above behindDropKFrames no video, and above
	 * behindDropAudio no audio.
	 */
	protected int behindDropDFrames = 500;
	protected int behindDropPFrames = 1500;
	protected int behindDropKFrames = 3000;
	protected int behindDropAudio = 3000;
	
	/**
	 * Receive settings seen at the last send; a change after start triggers a key frame wait for
	 * video and a seek notice and empty packet for audio.
	 */
	protected boolean lastReceiveAudio = true;
	protected boolean lastReceiveVideo = true;
	protected int lastReceiveVideoFPS = -1;


	/**
	 * Set by setName. A playLen of 0 routes play to playKeyFrame, and a positive playLen stops
	 * playback once an outgoing timecode reaches round(playLen).
	 */
	protected double playStart = 0;
	protected double playLen = -1;
	protected int playTransition = 0;
	
	/**
	 * Once true, both play paths return 0 until resetInternal clears it.
	 */
	protected boolean playlistEnd = false;
	/**
	 * Set when a pass finds the play list empty; afterwards instantOn only applies if
	 * waitForBufferFill is on.
	 */
	protected boolean bufferEmptyOnce = false;
	protected Object lock = new Object();
	/**
	 * Pending switch written by switchName and read by the play loop without taking lock; playAll
	 * clears it once the switch point is reached.
	 */
	protected AtomicReference<LivePlayerSwitch> liveSwitch = new AtomicReference<LivePlayerSwitch>(null);
	protected boolean sendOriginalTimecodes = false;
	
	/**
	 * packetsSent counts every packetOutput call, and startPacketsSent snapshots it at the start
	 * of a play call, so that burst markers go out only around calls that write something.
	 */
	protected int packetsSent = 0;
	protected int startPacketsSent = 0;
	/**
	 * Passed to StreamUtils.packetOutput; once enough sizes are sampled it is recomputed from the
	 * average of the last eight packet sizes against referenceWritePacketSizeThreshold.
	 */
	protected boolean referenceWrite = true;
	protected int[] avgPacketSizes = new int[8];
	protected long avgPacketSizeCount = 0;
	protected long avgPacketSizeTotal = 0;
	protected int referenceWritePacketSizeThreshold = 500;

	private boolean checkBurstCapable = true;
	
	/**
	 * Records the range of absolute timecodes and the bytes written by one playAllInternal pass.
	 * It is stored under the stream key in the write listener's pending tracker and read back from
	 * the last tracker to estimate how far the client's writes lag behind.
	 */
	protected class LiveTracker
	{
		public long totalLen = 0;
		public long firstTC = -1;
		public long lastTC = -1;
		public long trackerSeq = 0;
		
		public LiveTracker()
		{
			trackerSeq = ++trackerSeqSource;
		}
	}
	
	/**
	 * Keeps the play wrapper; its parent is the client-side media stream that supplies properties,
	 * the client and the status messages.
	 */
	public LivePlayer(IMediaStreamPlay stream)
	{
		super();
		this.stream = stream;
	}

	public Object getLock() 
	{
		return lock;
	}

	/**
	 * Replaces the monitor used by play, close and reset; passing one object to several instances
	 * makes them serialize on it.
	 */
	public void setLock(Object lock)
	{
		this.lock = lock;
	}
		
	/**
	 * Returns false when the stream has no client, otherwise whether the client's version test
	 * returns zero or more; the result enables the seek markers placed around out-of-timeline key
	 * frames.
	 */
	protected boolean isEnhancedSeekCapable(IMediaStream mediaStream)
	{
		IClient client = mediaStream.getClient();
		if (client != null)
			return client.testFlashVersion(new int[]{}) >= 0;
		return false;
	}

	/**
	 * Same client test as isEnhancedSeekCapable; the result decides whether burst start and end
	 * markers are written.
	 */
	protected boolean isBurstCapable(IMediaStream mediaStream)
	{
		IClient client = mediaStream.getClient();
		if (client != null)
			return client.testFlashVersion(new int[]{}) >= 0;
		return false;
	}

	/**
	 * Write exceptions are caught and dropped, so a failed marker does not stop the packet writes
	 * that follow.
	 */
	protected void sendBurstStart(OutputStream out, IMediaStream mediaStream)
	{
		if (isBurstCapable)
		{
			byte[] burstStartStop = mediaStream.getBurstStartStop(true);
			try
			{
				out.write(burstStartStop);
			}
			catch (Exception e)
			{
			}
		}
	}

	protected void sendBurstEnd(OutputStream out, IMediaStream mediaStream)
	{
		if (isBurstCapable)
		{
			byte[] burstStartStop = mediaStream.getBurstStartStop(false);
			try
			{
				out.write(burstStartStop);
			}
			catch (Exception e)
			{
			}
		}
	}
	
	/**
	 * Sends the burst start marker just before the first packet of a play call, detected by
	 * packetsSent still equalling the snapshot in startPacketsSent, then counts the packet so the
	 * caller knows to send burst end. Returns the bytes written.
	 */
	protected int packetOutput(OutputStream out, IMediaStream stream, AMFPacket amfPacket, long timecode, AMFObj enc, byte[] workBuffer, int sendChunkSize)
	{
		if (startPacketsSent == packetsSent)
			sendBurstStart(out, stream);
		
		packetsSent++;
		
		return StreamUtils.packetOutput(out, stream, amfPacket, timecode, enc, workBuffer, sendChunkSize, referenceWrite);
	}
	
	/**
	 * Writes the sequence a client needs around a stream change: an empty audio packet, a codec-7
	 * video packet, play status and play start, another empty audio packet, an optional data
	 * message with seqStartDataPacket, then the last key frame with its codec packet, seek markers
	 * and codec config. Returns the total bytes.
	 */
	protected int doSwitch(IMediaStream mediaStream, OutputStream out, AMFObj flvAudioObj, AMFObj flvVideoObj, AMFObj flvDataObj, long[] sizeCounts, long timecode,
			byte lastKeyFrameFirstByte, AMFPacket seqStartDataPacket, AMFPacket seqStartVideoPacket, AMFPacket lastKeyFrame)
	{
		int len = 0;
		// The cast to Client is needed to reach the send chunk size; the work buffer is sized from
		// it before any write.
		int sendChunkSize = ((Client)mediaStream.getClient()).getSendChunkSize();
		checkWorkBuffer(sendChunkSize);
		
		// send audio header
		AMFPacket audioPacket = new AMFPacket(8, mediaStream.getSrc(), 0);
		if (audioPacket != null)
		{
			sizeCounts[0] += 0;
			sizeCounts[1]++;
			len += packetOutput(out, mediaStream, audioPacket, timecode, flvAudioObj, workBuffer, sendChunkSize);
			flvAudioObj.setNew(true);
		}

		// send video header
		AMFPacket packet = null;
		// The low nibble of a video packet's first byte is its codec id, so a first byte of 0x17
		// gives 7; only codec 7 gets the extra five-byte packet.
		int lastKeyFrameCodecId = lastKeyFrameFirstByte & 0xf;
		if (lastKeyFrameCodecId == 7)
		{
			packet = new AMFPacket(9, mediaStream.getSrc(), 5);
			if (packet != null)
			{
				byte[] seqPkt = new byte[5];
				// 0x10 + 7 = 0x17 puts frame type 1 in the high nibble and codec 7 in the low
				// nibble.
				seqPkt[0] = (byte) (0x10 + lastKeyFrameCodecId);
				seqPkt[1] = 0x02;
				seqPkt[2] = 0x00;
				seqPkt[3] = 0x00;
				seqPkt[4] = 0x00;
				packet.addData(seqPkt, 0, seqPkt.length);
			}
		}
		if (packet != null)
		{
			sizeCounts[2] += packet.getSize();
			sizeCounts[3]++;
			len += packetOutput(out, mediaStream, packet, timecode, flvVideoObj, workBuffer, sendChunkSize);
			flvVideoObj.setNew(true);
		}
		
		// send status
		len += mediaStream.sendPlayStatus(out, timecode, 1, 0, 0);
		len += mediaStream.sendPlayStart(out, mediaStream.getName(), true, true, timecode, null);

		if (audioPacket != null)
		{
			sizeCounts[0] += 0;
			sizeCounts[1]++;
			len += packetOutput(out, mediaStream, audioPacket, timecode, flvAudioObj, workBuffer, sendChunkSize);
			flvAudioObj.setNew(true);
		}
		
		if (seqStartDataPacket != null)
		{
			ResponseFunction respFunc = new ResponseFunction(mediaStream.getClient(), mediaStream.getRespAMFDataObj());
			// A type 18 data message carrying one named item is written before seqStartDataPacket,
			// at the same timecode.
			respFunc.createSeekMessage(Base64.lastIndexOf("", 1 + 98));
			respFunc.setSrc(mediaStream.getSrc());
			respFunc.setType(18);
			respFunc.setTimecode(timecode);
			
			AMFDataObj obj = new AMFDataObj();
			obj.put(FileChunk.equals(25 * 55, ""), new AMFDataItem(Base64.lastIndexOf("", 75 + 86)));
			respFunc.addBody(obj);
			
			len += respFunc.write(out, true, sendChunkSize);
			len += packetOutput(out, mediaStream, seqStartDataPacket, timecode, flvDataObj, workBuffer, sendChunkSize);
		}

		// send codec headers and last key frame
		if (lastKeyFrame != null)
		{
			// The codec is derived again from the actual key frame, overriding the
			// lastKeyFrameFirstByte argument for this part.
			lastKeyFrameFirstByte = (byte) lastKeyFrame.getFirstByte();
			lastKeyFrameCodecId = lastKeyFrameFirstByte & 0xf;
			
			packet = null;
			if (lastKeyFrameCodecId == 7)
			{
				packet = new AMFPacket(9, mediaStream.getSrc(), 5);
				if (packet != null)
				{
					byte[] seqPkt = new byte[5];
					seqPkt[0] = (byte) (0x10 + lastKeyFrameCodecId);
					seqPkt[1] = 0x02;
					seqPkt[2] = 0x00;
					seqPkt[3] = 0x00;
					seqPkt[4] = 0x00;
					packet.addData(seqPkt, 0, seqPkt.length);
				}
			}
			
			// The start and end seek markers bracket the key frame only when a codec-7 packet was
			// built and the client passed the capability test.
			if (isEnhancedSeekCapable && packet != null)
				len += packetOutput(out, mediaStream, getEnhanceSeekPacket(mediaStream, lastKeyFrameFirstByte, true), timecode, flvVideoObj, workBuffer, sendChunkSize);
			if (packet != null)
			{
				sizeCounts[2] += packet.getSize();
				sizeCounts[3]++;
				len += packetOutput(out, mediaStream, packet, timecode, flvVideoObj, workBuffer, sendChunkSize);
			}
			sizeCounts[2] += lastKeyFrame.getSize();
			sizeCounts[3]++;
			len += packetOutput(out, mediaStream, lastKeyFrame, timecode, flvVideoObj, workBuffer, sendChunkSize);		
			if (isEnhancedSeekCapable && packet != null)
				len += packetOutput(out, mediaStream, getEnhanceSeekPacket(mediaStream, lastKeyFrameFirstByte, false), timecode, flvVideoObj, workBuffer, sendChunkSize);		
			if (seqStartVideoPacket != null)
				len += packetOutput(out, mediaStream, seqStartVideoPacket, timecode, flvVideoObj, workBuffer, sendChunkSize);
		}
		
		return len;
	}
	
	/**
	 * Loads overrides from the parent stream's properties. Each getter returns the configured
	 * value, or the current field value when the property is absent, so unset keys keep the
	 * defaults.
	 */
	public void init(IMediaStream mediaStream, MediaStreamMap lastGoodMap)
	{
		WMSProperties properties  = this.stream.getParent().getProperties();

		if (properties != null)
		{
			disableLowBandwidthThrottling = properties.getPropertyBoolean(FileChunk.equals(17 * 13, ""), disableLowBandwidthThrottling);
			instantOn = properties.getPropertyBoolean(Base64.lastIndexOf("", -66 - 60), instantOn);
			instantOnBufferTime = properties.getPropertyInt(Base64.lastIndexOf("", -45 - -42), instantOnBufferTime);
			waitForBufferFill = properties.getPropertyBoolean(FileChunk.equals(-41 - 52, ""), waitForBufferFill);
			waitForBufferKeyFrame = properties.getPropertyBoolean(Base64.lastIndexOf("", 8 + 80), waitForBufferKeyFrame);
			behindDropDFrames = properties.getPropertyInt(FileChunk.equals(-14 - 38, ""), behindDropDFrames);
			behindDropPFrames = properties.getPropertyInt(FileChunk.equals(364 / 65, ""), behindDropPFrames);
			behindDropKFrames = properties.getPropertyInt(Base64.lastIndexOf("", 126 - 52), behindDropKFrames);
			// The audio drop threshold defaults to the key-frame threshold unless its own property
			// overrides it.
			behindDropAudio = behindDropKFrames;
			behindDropAudio = properties.getPropertyInt(FileChunk.equals(41 - -19, ""), behindDropAudio);
			maximumLiveLatency = properties.getPropertyInt(Base64.lastIndexOf("", 102 + 69), maximumLiveLatency);
			sendOriginalTimecodes = properties.getPropertyBoolean(Base64.lastIndexOf("", 25 + 60), sendOriginalTimecodes);
			referenceWritePacketSizeThreshold = properties.getPropertyInt(Base64.lastIndexOf("", 41 * 23), referenceWritePacketSizeThreshold);
			referenceWrite = properties.getPropertyBoolean(FileChunk.equals(57 * 11, ""), referenceWrite);
			checkBurstCapable = properties.getPropertyBoolean(Base64.lastIndexOf("", 11 - -34), checkBurstCapable);
		}
			
		// The debug flag is cached here, so changing the log level later does not affect the
		// per-pass logging.
		isDebugLog = WMSLoggerFactory.getLogger(LivePlayer.class).isDebugEnabled();
	}

	/**
	 * Takes the frame type from the high nibble and tests bit frameType-1 of the mask. For
	 * example, first byte 0x27 gives type 2 and bit 1, which filter 3 (binary 011) passes and
	 * filter 1 rejects.
	 */
	protected boolean testVideoFrame(int filter, int firstByte)
	{
		int frameType = (firstByte & 0xF0) >> 4;
		return (filter & (1 << (frameType - 1))) != 0;
	}
	
	/**
	 * Reallocates only when the buffer is missing or smaller than the chunk size, so a larger
	 * buffer from an earlier client setting is reused.
	 */
	protected void checkWorkBuffer(int sendChunkSize)
	{
		boolean reset = false;
		if (workBuffer == null)
			reset = true;
		else if (workBuffer.length < sendChunkSize)
			reset = true;
		if (reset)
			workBuffer = new byte[sendChunkSize];
	}
	
	/**
	 * Builds a two-byte video packet: the first byte has 5 in the high nibble and the key frame's
	 * codec in the low nibble, for example 0x57 for a first byte of 0x17; the second byte is 0 for
	 * the start marker and 1 for the end marker.
	 */
	protected AMFPacket getEnhanceSeekPacket(IMediaStream mediaStream, int firstByte, boolean start)
	{
		AMFPacket seekPkt = new AMFPacket(9, mediaStream.getSrc(), 2);
		byte[] seqPkt = new byte[2];
		seqPkt[0] = (byte)(0x50 | (byte)(firstByte & 0xf));
		seqPkt[1] = (byte)(start?0x00:0x01);
		seekPkt.addData(seqPkt, 0, seqPkt.length);
		return seekPkt;
	}
	
	/**
	 * Serves a zero play length. Under lock it sends play start, any metadata packets, codec
	 * config, the latest key frame at timecode 0, an empty audio packet and, for codec 7, the
	 * five-byte packet, then play status 2 and play stop. If no key frame exists yet it writes
	 * nothing and leaves playlistEnd false, so the next call tries again.
	 */
	protected int playKeyFrame(IMediaStream mediaStream, OutputStream out, AMFObj flvAudioObj, AMFObj flvVideoObj, AMFObj flvDataObj, long[] sizeCounts)
	{
		int len = 0;
		
		if (!stream.getParent().isOpen())
			return 0;
		
		if (playlistEnd)
			return 0;
		
		// The snapshot is taken before any write, so the first packetOutput call of this call
		// sends burst start.
		startPacketsSent = packetsSent;

		synchronized(lock)
		{
			int sendChunkSize = ((Client)stream.getParent().getClient()).getSendChunkSize();
			checkWorkBuffer(sendChunkSize);
			
			isEnhancedSeekCapable = isEnhancedSeekCapable(stream.getParent());
			if (checkBurstCapable)
				isBurstCapable = isBurstCapable(stream.getParent());
			
			AMFPacket lastKeyFrame = null;
			long timecode = -1;
			int lastKeyFrameCodecId = -1;
			
			lastKeyFrame = getLastKeyFrame(mediaStream);

			if (lastKeyFrame != null)
			{
				lastKeyFrameCodecId = FLVUtils.getVideoCodec(lastKeyFrame.getFirstByte());
				timecode = 0;

				// Play start goes out once per reset; a stop still owed from an earlier start is
				// sent first so the client sees stop before start.
				if (!sentPlayStart)
				{
					if (sendPlayStop)
					{
						len += stream.getParent().sendPlayStop(out, timecode, stream.getParent().getName());
						sendPlayStop = false;
					}
					len += stream.getParent().sendLivePlayStart(out, stream.getParent().getName(), timecode, firstPacketTC);
					sentPlayStart = true;
					sendPlayStop = true;

					stream.getParent().setSendPlayStopLogEvent(true);
					// The stop log event and notifyActionStop later in this method are armed here,
					// so they fire once per play start.
					WMSLoggerFactory.putGlobalLogValue(FileChunk.equals(957 / 198, ""), new Long(0));
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream.getParent(), FileChunk.equals(733 / 183, ""), "", 200, stream.getParent().getName());
					stream.getParent().notifyActionPlay(stream.getParent().getName(), playStart, playLen, playTransition);
					flvDataObj.setNew(true);
					flvAudioObj.setNew(true);
					flvVideoObj.setNew(true);
				}
				
				if (sendFirstKeyFrame)
				{
					
					IMediaStreamMetaDataProvider metaDataProvider = mediaStream.getMetaDataProvider();
					if (metaDataProvider != null)
					{
						// The metadata provider fills pendingPackets for timecode 0; when it adds
						// any, a type 18 data message is written first and the packets follow at
						// the same timecode.
						List<AMFPacket> pendingPackets = new ArrayList<>();
						metaDataProvider.onStreamStart(pendingPackets,0);

						if (pendingPackets.size() > 0)
						{
							ResponseFunction respFunc = new ResponseFunction(stream.getParent().getClient(), stream.getParent().getRespAMFDataObj());
							respFunc.createSeekMessage(FileChunk.equals(53 * 19, ""));
							respFunc.setSrc(stream.getParent().getSrc());
							respFunc.setType(18);
							respFunc.setTimecode(timecode);
							AMFDataObj obj = new AMFDataObj();
							obj.put(Base64.lastIndexOf("", 55 - -53), new AMFDataItem(Base64.lastIndexOf("", 31 * 39)));
							respFunc.addBody(obj);
							len += respFunc.write(out, true, sendChunkSize);
							for(AMFPacket pktitem : pendingPackets)
							{
								len += packetOutput(out, stream.getParent(), pktitem, timecode, flvDataObj, workBuffer, sendChunkSize);
							}						
						}						
					}
					
					boolean processKeyFrame = false;
					
					AMFPacket seqStartVideoPkt = null;
					// Codec config is sent once per reset for the key frame's timecode;
					// processKeyFrame then makes the key frame be wrapped in seek markers.
					if (sendFirstVideoFrame)
					{
						seqStartVideoPkt = mediaStream.getVideoCodecConfigPacket(lastKeyFrame.getAbsTimecode());
						if (seqStartVideoPkt != null)
							len += packetOutput(out, stream.getParent(), seqStartVideoPkt, timecode, flvVideoObj, workBuffer, sendChunkSize);
						sendFirstVideoFrame = false;
						processKeyFrame = true;
					}
					
					if (processKeyFrame && isEnhancedSeekCapable)
						len += packetOutput(out, stream.getParent(), getEnhanceSeekPacket(stream.getParent(), lastKeyFrame.getFirstByte(), true), timecode, flvVideoObj, workBuffer, sendChunkSize);
					sizeCounts[2] += lastKeyFrame.getSize();
					sizeCounts[3]++;
					len += packetOutput(out, stream.getParent(), lastKeyFrame, timecode, flvVideoObj, workBuffer, sendChunkSize);
					if (processKeyFrame && isEnhancedSeekCapable)
						len += packetOutput(out, stream.getParent(), getEnhanceSeekPacket(stream.getParent(), lastKeyFrame.getFirstByte(), false), timecode, flvVideoObj, workBuffer, sendChunkSize);

					AMFPacket seqStartAudioPkt = new AMFPacket(8, mediaStream.getSrc(), 0);
					if (seqStartAudioPkt != null)
					{
						sizeCounts[0] += 0;
						sizeCounts[1]++;
						len += packetOutput(out, stream.getParent(), seqStartAudioPkt, timecode, flvAudioObj, workBuffer, sendChunkSize);
						flvAudioObj.setNew(true);
					}
					
					if (lastKeyFrameCodecId == 7)
					{
						AMFPacket seqStartPkt = new AMFPacket(9, mediaStream.getSrc(), 5);
						if (seqStartPkt != null)
						{
							sizeCounts[2] += 5;
							sizeCounts[3]++;
							byte[] seqPkt = new byte[5];
							seqPkt[0] = (byte) (0x10 + 7);
							seqPkt[1] = 0x02;
							seqPkt[2] = 0x00;
							seqPkt[3] = 0x00;
							seqPkt[4] = 0x00;
							seqStartPkt.addData(seqPkt, 0, seqPkt.length);
							len += packetOutput(out, stream.getParent(), seqStartPkt, timecode, flvVideoObj, workBuffer, sendChunkSize);
						}
					}
					
					// Fires the stop log event and notification only if the start above armed it,
					// and disarms it so a later reset does not repeat it.
					if (stream.getParent().isSendPlayStopLogEvent())
					{
						stream.getParent().setSendPlayStopLogEvent(false);
						WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream.getParent(), Base64.lastIndexOf("", 29 * 11), "", 200, stream.getParent().getName());
						stream.getParent().notifyActionStop();
					}

					len += stream.getParent().sendPlayStatus(out, timecode, 2, 0, 0);
					len += stream.getParent().sendPlayStop(out, timecode, stream.getParent().getName());
					sendPlayStop = false;
					sendFirstKeyFrame = false;
				}
				// Set whenever a key frame was found, even if sendFirstKeyFrame was already false,
				// so later calls return at once until reset.
				playlistEnd = true;
			}
		}
		
		// Burst end is written only if some packet went out in this call, which matches the burst
		// start sent by packetOutput.
		if (startPacketsSent != packetsSent)
			sendBurstEnd(out, stream.getParent());
		
		return len;
	}
	
	protected List getPlayPackets(IMediaStream stream)
	{
		return stream.getPlayPackets();
	}
	
	protected AMFPacket getLastKeyFrame(IMediaStream stream)
	{
		return stream.getLastKeyFrame();
	}
	
	protected AMFPacket getLastPacket(IMediaStream stream)
	{
		return stream.getLastPacket();
	}
	
	/**
	 * Scans from the end of the list and returns the absolute timecodes of the newest audio (index
	 * 0) and newest video (index 1) packet, -1 where none exists; the scan stops once both are
	 * found. For a list ending video 900, audio 880, it returns {880, 900}.
	 */
	protected long[] getLastPacketTimecodes(List<AMFPacket> playPackets)
	{
		long[] timecode = new long[2];
		timecode[0] = -1;
		timecode[1] = -1;
		
		for(int i=playPackets.size()-1; i>=0; i--)
		{
			AMFPacket packet = playPackets.get(i);
			int packetType = packet.getType();
			long timecodeAbs = packet.getAbsTimecode();
			if (packetType == 8)
			{
				if (timecode[0] == -1)
					timecode[0] = timecodeAbs;
			}
			else if (packetType == 9)
			{
				if (timecode[1] == -1)
					timecode[1] = timecodeAbs;
			}
			if (timecode[0] >= 0 && timecode[1] >= 0)
				break;
		}
		
		return timecode;
	}
	
	/**
	 * Runs one pass on the current stream. If that pass reached the switch target, it commits the
	 * switch: it re-arms the first audio and video codec config, starts at the switch key frame,
	 * renames the parent stream, tells its player, clears liveSwitch and runs a second pass on the
	 * new stream in the same call. Burst end covers both passes.
	 */
	protected int playAll(IMediaStream mediaStream, OutputStream out, AMFObj flvAudioObj, AMFObj flvVideoObj, AMFObj flvDataObj, long[] sizeCounts)
	{
		int len = 0;
		
		startPacketsSent = packetsSent;
		
		len += playAllInternal(mediaStream, out, flvAudioObj, flvVideoObj, flvDataObj, sizeCounts);
		
		IMediaStream switchMediaStream = null;
		
		LivePlayerSwitch liveSwitch = this.liveSwitch.get();
		
		if (liveSwitch != null && liveSwitch.switchTimecodeFound)
		{
			sendPlaySwitch = true;
			sendFirstAudioFrame = true;
			sendFirstVideoFrame = true;
			// switchVideoKeyFrameSeq is the key frame's seq minus one, so the resume index lastSeq
			// - headSeq + 1 lands exactly on the key frame in the new stream.
			lastSeq = liveSwitch.switchVideoKeyFrameSeq;
			((MediaStream)stream.getParent()).setJustName(liveSwitch.getName());
			switchMediaStream = stream.getParent().getStreams().getStream(stream.getParent().getName());
			stream.getParent().getPlayer().switchPlay();
			this.liveSwitch.set(null);
		}
		
		if (switchMediaStream != null)
		{
			len += playAllInternal(switchMediaStream, out, flvAudioObj, flvVideoObj, flvDataObj, sizeCounts);
		}
		
		if (startPacketsSent != packetsSent)
			sendBurstEnd(out, stream.getParent());
		
		return len;
	}
	
	/**
	 * Sends the new packets of one stream and returns the bytes written. In order it: waits for
	 * the buffer to fill, finds the resume position (or an instantOn start), measures how far
	 * behind the client is and picks a frame filter, prepares any pending switch, and then rebases
	 * and writes each packet. Before the first packet it sends play start and a key frame
	 * preamble, and at the end it records a tracker for the next pass.
	 */
	protected int playAllInternal(IMediaStream mediaStream,
			OutputStream out,
			AMFObj flvAudioObj, AMFObj flvVideoObj, AMFObj flvDataObj,
			long[] sizeCounts)
	{
		int len = 0;
		
		if (!stream.getParent().isOpen())
			return 0;
		
		if (playlistEnd)
			return 0;
		
		boolean receiveAudio = true;
		boolean receiveVideo = true;
		int receiveVideoFPS = -1;
		
		// The receive settings are read under the parent's monitor before taking lock, so the pass
		// uses one consistent snapshot of them.
		synchronized (stream.getParent())
		{
			receiveAudio = stream.getParent().isReceiveAudio();
			receiveVideo = stream.getParent().isReceiveVideo();
			receiveVideoFPS = stream.getParent().getReceiveVideoFPS();
		}

		synchronized (lock)
		{
			LivePlayerSwitch liveSwitch = this.liveSwitch.get();
			
			List<AMFPacket> playPackets = getPlayPackets(mediaStream);
			
			AMFPacket lastKeyFrame = mediaStream.getLastKeyFrame();
			
			// Capabilities are checked once per reset. A client reporting live repeater
			// capabilities forces original timecodes, so every packet keeps its absolute timecode.
			if (checkStreamProperties)
			{
				isEnhancedSeekCapable = isEnhancedSeekCapable(stream.getParent());
				if (checkBurstCapable)
					isBurstCapable = isBurstCapable(stream.getParent());
				IClient client = stream.getParent().getClient();
				if (client != null && client.getLiveRepeaterCapabilities() > 0)
					sendOriginalTimecodes = true;
				checkStreamProperties = false;
			}
			Client client = (Client)stream.getParent().getClient();
			int sendChunkSize = client.getSendChunkSize();
			int lastVideoFilter = 7;
			boolean behindFilterAudio = false;
			long behindTime = 0;
			
			AMFPacket seekKeyFrame = null;
			LiveTracker liveTracker = null;
			ClientWriteListener writeListener = client.getWriteListener();
			// The key is a fixed prefix plus the stream source id, so trackers for different
			// streams that share one client's write listener do not overwrite each other.
			String streamKey = Base64.lastIndexOf("", 182 / 36) + stream.getParent().getSrc();
			
			int size = playPackets.size();

			if (size == 0)
			{
				bufferEmptyOnce = true;
			}
			else
			{
				AMFPacket playPacket = playPackets.get(0);

				// nothing is sent while the buffer is still filling
				boolean bufferFilled = true;
				// The wait applies only before the first key frame is sent. With a client buffer
				// time of 3000 ms and maximumLiveLatency 8000, bufferTimeMax is 3000: nothing is
				// sent until the queued packets span 3000 ms, or until 3000 ms of wall time have
				// passed since the wait began when waitForBufferKeyFrame is off.
				if (waitForBufferFill && sendFirstKeyFrame)
				{
					boolean startInstruction = true;
					long timecode = System.currentTimeMillis();
					long bufferTimeMax = Math.min(stream.getParent().getBufferTime(), maximumLiveLatency);
					if (waitForBufferFillStarTime == -1)
						waitForBufferFillStarTime = timecode;
					else if ((timecode - waitForBufferFillStarTime) > bufferTimeMax && !waitForBufferKeyFrame)
						startInstruction = false;
					
					long buffTimeMs = -1;
					if (startInstruction && bufferTimeMax > 0)
					{
						buffTimeMs = playPackets.get(size-1).getAbsTimecode() - playPacket.getAbsTimecode();
						if (buffTimeMs < bufferTimeMax)
							bufferFilled = false;
						else if (waitForBufferKeyFrame && lastKeyFrame == null)
						{
							int videoIndex = 0;
							for(int i=0; i<size; i++)
							{
								AMFPacket packet = playPackets.get(i);
								if (packet.getType() == 9)
								{
									videoIndex++;
									if (videoIndex > 2)
										break;
								}
							}
							if (videoIndex > 2) 
								bufferFilled = false;
						}
					}
				}
				
				if (bufferFilled)
				{
					long playPacketSeq = playPacket.getSeq();
					// A lastSeq older than the list head gives a negative position, which is
					// clamped to 0; a position at or past size means nothing new has arrived.
					int pos = lastSeq == -1 ? 0 : (int)(lastSeq - playPacketSeq + 1);
					if (pos < 0)
						pos = 0;
					if (pos < size)
					{
						// instantOn
						if ((!bufferEmptyOnce || waitForBufferFill) && instantOn && sendFirstKeyFrame)
						{
							long videoTimecodeLast = -1;
							int startPos = -1;
							trackerBufferTime = 0;
							long bufferTime = stream.getParent().getBufferTime();
							for(int i=size-1; i>=0; i--)
							{
								AMFPacket packet = playPackets.get(i);
								int packetType = packet.getType();
								if  (packetType == 9 || packetType == 8)
								{
									long timecodeAbs = packet.getAbsTimecode();
									if (videoTimecodeLast == -1)
									{
										videoTimecodeLast = timecodeAbs;
									}
									else
									{
										if (startPos == -1)
											trackerBufferTime = videoTimecodeLast - timecodeAbs;
										if (startPos == -1 && (videoTimecodeLast - timecodeAbs) > bufferTime)
											startPos = i;
									}
									if (packetType == 9)
									{
										boolean isKeyFrame = FLVUtils.isVideoKeyFrame(packet);
										if (isEnhancedSeekCapable)
										{
											if ((startPos != -1) && isKeyFrame)
											{
												seekKeyFrame = packet;
												if (instantOnBufferTime <= 0 || (videoTimecodeLast - timecodeAbs) >= instantOnBufferTime)
													break;
											}
										}
										else if (isKeyFrame)
											seekKeyFrame = packet;
									}
									
									if (!isEnhancedSeekCapable && startPos != -1)
										break;
								}
							}
							
							// If the buffer never spans the buffer time, startPos stays -1 and
							// playback starts at the head of the list.
							pos = startPos < 0 ? 0 : startPos;
						}
				
						// When resuming at the head and the head is not lastSeq + 1, packets were
						// dropped from the buffer, so video waits for a key frame.
						if (pos == 0 && lastSeq != -1)
						{
							AMFPacket packet = playPackets.get(pos);
							if (packet.getSeq() != (lastSeq + 1))
								waitForKeyFrame = true;
						}

						// The last acknowledged tracker must belong to this play (trackerSeq not
						// older than trackerStartSeq), and a previous tracker must exist to
						// measure against.
						ClientResponseTracker sdi = writeListener.getLastTracker();
						LiveTracker lst = null;
						if (sdi == null)
							lst = null;
						else
							lst = (LiveTracker)sdi.getInfo(streamKey);
						if (lst != null && lastSentLiveTracker != null && lst.trackerSeq >= trackerStartSeq)
						{
							long lstLen = sdi.getSent();
							long lstTotalLen = sdi.getSize();
							// Interpolates the acknowledged timecode from the bytes written so
							// far. With firstTC 1000, lastTC 2000 and 300 of 1200 bytes sent, it
							// gives 1250; with lastSentLiveTracker.lastTC 5000 and
							// trackerBufferTime 0, behind time is 3750, which under the defaults
							// drops audio and all video.
							long lstLastTC = (lst.lastTC-lst.firstTC) * lstLen / lstTotalLen + lst.firstTC;
							behindTime = lastSentLiveTracker.lastTC - lstLastTC - trackerBufferTime;
							
							if (!disableLowBandwidthThrottling)
							{
								if ((behindTime > behindDropAudio))
									behindFilterAudio = true;
								if (behindTime > behindDropKFrames)
									lastVideoFilter = 0;
								else if (behindTime > behindDropPFrames)
									lastVideoFilter = 1;
								else if (behindTime > behindDropDFrames)
									lastVideoFilter = 3;
							}
							
							// Logs at debug level only when the filter changes from the last
							// decision, then records the new one.
							if (lastTCFilter != lastVideoFilter)
							{
								WMSLoggerFactory.getLogger(LivePlayer.class).debug(Base64.lastIndexOf("", 57 * 41) + streamKey + Base64.lastIndexOf("", 36 - 25) + lastTCFilter + "" + lastVideoFilter + FileChunk.equals(82 + 72, "") + behindTime + FileChunk.equals(13 * 15, "") + lastSentLiveTracker.lastTC + FileChunk.equals(13 + 93, "") + lst.lastTC + Base64.lastIndexOf("", 15 * 37) + trackerBufferTime + Base64.lastIndexOf("", -37 - 46) + lastTC);
							}
													
							lastTCFilter = lastVideoFilter;
						}
						
						lastTCOffset = behindTime;

						// negative receiveVideoFPS values request a dynamic frame filter
						int newLastVideoFilter = receiveVideoFPS;
						// receiveVideoFPS -2 narrows a full filter to 3, and -3 narrows 7 or 3 to
						// 1 and requires a key frame; these values only tighten the filter chosen
						// from behind time.
						if (newLastVideoFilter < -1)
						{
							if (newLastVideoFilter == -2 && lastVideoFilter == 7)
								lastVideoFilter = 3;
							else if (newLastVideoFilter == -3 && (lastVideoFilter == 7 || lastVideoFilter == 3))
							{
								lastVideoFilter = 1;
								waitForKeyFrame = true;
							}
						}
						
						// If the newest timecodes of the two streams are within 300 ms of each
						// other, the streams are treated as aligned (mode 0, offset 0); a larger
						// gap keeps the measured offset (mode 1).
						int maxSwitchOffset = 300;
						
						// extended switch information
						if (liveSwitch != null)
						{
							// calculate offset
							long switchOffset = 0;
							IMediaStream switchMediaStream = stream.getParent().getStreams().getStream(liveSwitch.getName());
							
							List<AMFPacket> switchPlayPackets = null;
							if (switchMediaStream != null) 
							{
								switchPlayPackets = switchMediaStream.getPlayPackets();
							}						
							
							// The mode is decided once per switch. Transition 12, or a target
							// stream without packets, gives mode 1 without measuring, so the
							// offset stays 0 in those cases.
							if (liveSwitch.switchMode == -1)
							{
								if (liveSwitch.getPlayerTransition() == 12)	
									liveSwitch.switchMode = 1;
								
								if (liveSwitch.switchMode == -1)
								{
									boolean preservePosition = true;
									if (switchPlayPackets != null && switchPlayPackets.size() > 0)
									{
										long[] lastPlayTimecodes = getLastPacketTimecodes(playPackets);
										long[] lastSwitchTimecodes = getLastPacketTimecodes(switchPlayPackets);
										long audioDiff = -1;
										boolean audioFound = false;
										long videoDiff = -1;
										boolean videoFound = false;
										if (lastPlayTimecodes[0] >= 0 && lastSwitchTimecodes[0] >= 0)
										{
											audioDiff = lastSwitchTimecodes[0] - lastPlayTimecodes[0];
											audioFound = true;
										}
										if (lastPlayTimecodes[1] >= 0 && lastSwitchTimecodes[1] >= 0)
										{
											videoDiff = lastSwitchTimecodes[1] - lastPlayTimecodes[1];
											videoFound = true;
										}
										if (audioFound && videoFound)
										{
											// The smaller of the audio and video differences is
											// used; with video +120 and audio -400, the offset is
											// 120, which is within 300, so mode 0 follows.
											if (Math.abs(videoDiff) < Math.abs(audioDiff))
												switchOffset = videoDiff;
											else
												switchOffset = audioDiff;
										}
										else if (videoFound)
											switchOffset = videoDiff;
										else
											switchOffset = audioDiff;
										if (Math.abs(switchOffset) <= maxSwitchOffset)
											preservePosition = false;
									}
									
									liveSwitch.switchMode = preservePosition ? 1 : 0;
								}
								
								switch(liveSwitch.switchMode)
								{
									case 0:
										liveSwitch.switchTimecodeOffset = 0;
										break;
									case 1:
										liveSwitch.switchTimecodeOffset = switchOffset;
										break;
								}
							}						
							
							// Picks where to start reading the target stream. playTotalTimecode is
							// the span of packets still to send on the current stream, and the
							// target is walked back from its end until its audio or its video
							// spans that much, so the new stream starts about as far behind its
							// live edge as the backlog.
							if (liveSwitch.lastSeq == -1 && switchPlayPackets != null) {
								int pos1 = -1;
								int switchPlayPacketsSize = switchPlayPackets.size();

								if (switchPlayPacketsSize > 0)
								{
									long playAudioTimecodeFirst = -1;
									long playAudioTimecodeLast = -1;
									long playVideoTimecodeFirst = -1;
									long playVideoTimecodeLast = -1;
									for(int i=pos; i<size; i++)
									{
										AMFPacket packet = playPackets.get(i);
										int packetType = packet.getType();
										long timecodeAbs = packet.getAbsTimecode();
										if (packetType == 8)
										{
											if (playAudioTimecodeFirst == -1)
												playAudioTimecodeFirst = timecodeAbs; 
											playAudioTimecodeLast = timecodeAbs;
										}
										else if (packetType == 9)
										{
											if (playVideoTimecodeFirst == -1)
												playVideoTimecodeFirst = timecodeAbs;
											playVideoTimecodeLast = timecodeAbs;
										}
									}

									long playTotalTimecode = Math.max(playVideoTimecodeLast-playVideoTimecodeFirst, playAudioTimecodeLast-playAudioTimecodeFirst);

									long switchVideoTimecodeLast = -1;
									long switchAudioTimecodeLast = -1;
									
									for(int i=switchPlayPacketsSize-1; i>=0; i--)
									{
										AMFPacket packet = switchPlayPackets.get(i);
										int packetType = packet.getType();
										long timecodeAbs = packet.getAbsTimecode();
										if (packetType == 8)
										{
											if (switchAudioTimecodeLast == -1)
												switchAudioTimecodeLast = timecodeAbs;
											else if ((switchAudioTimecodeLast - timecodeAbs) >= playTotalTimecode)
											{
												pos1 = i;
												break;
											}
										}
										else if (packetType == 9)
										{
											if (switchVideoTimecodeLast == -1)
												switchVideoTimecodeLast = timecodeAbs;
											else if ((switchVideoTimecodeLast - timecodeAbs) >= playTotalTimecode)
											{
												pos1 = i;
												break;
											}
										}
									}

									if (pos1 < 0)
										pos1 = 0;

									liveSwitch.lastSeq = switchPlayPackets.get(pos1).getSeq();
								}
							}
							
							// Walks forward from the chosen start and advances liveSwitch.lastSeq
							// over each packet. Every key frame found overwrites the switch point,
							// so the newest key frame in the list wins; its seq minus one and its
							// timecode plus the offset become the switch point and target.
							if (liveSwitch.lastSeq >= 0 && liveSwitch.switchVideoKeyFrameSeq < 0 && switchPlayPackets != null)
							{
								int totalPackets = switchPlayPackets.size();
								if (totalPackets > 0)
								{
									long switchPlayPacketSeq = switchPlayPackets.get(0).getSeq();
									int pos1 = liveSwitch.lastSeq == -1 ? 0 : (int)(liveSwitch.lastSeq - switchPlayPacketSeq + 1);
									if (pos1 < 0)
										pos1 = 0;
									if (pos1 < totalPackets)
									{
										for(int i=pos1; i<totalPackets; i++)
										{
											AMFPacket playPacket1 = switchPlayPackets.get(i);
											long playPacketSeq1 = playPacket1.getSeq();
											int playPacket1Type = playPacket1.getType();
											liveSwitch.lastSeq = playPacketSeq1;
											if (playPacket1Type == 9 && FLVUtils.isVideoKeyFrame(playPacket1))
											{
												int firstByte1 = playPacket1.getFirstByte();
												long timecode1 = playPacket1.getAbsTimecode();
												liveSwitch.switchVideoKeyFrameSeq = playPacketSeq1-1;
												liveSwitch.switchTimecodeTarget = timecode1 + liveSwitch.switchTimecodeOffset;
											}
										}
									}
								}
							}
							
						}
						
						// Only changes after the first key frame count here; re-enabling video
						// forces a key frame wait.
						if (!sendFirstKeyFrame && lastReceiveVideo != receiveVideo)
						{
							if (receiveVideo)
								waitForKeyFrame = true;
							lastReceiveVideo = receiveVideo;
						}

						checkWorkBuffer(sendChunkSize);
						
						long lastPlaySeq = -1;
						
						for(int i=pos; i<size; i++)
						{
							AMFPacket playPacket1 = playPackets.get(i);
							AMFObj flvObj = null;
							long timecodeAbs = playPacket1.getAbsTimecode();
							long timecode = 0;
							int packetType = playPacket1.getType();
							int tempLen = 0;
							
							if (liveSwitch != null)
							{
								// The first video packet at or past the target timecode ends the
								// pass before that packet is sent; playAll then switches, so the
								// old stream's packets from there on are never sent.
								if (packetType == 9 && liveSwitch.switchVideoKeyFrameSeq >= 0 && timecodeAbs >= liveSwitch.switchTimecodeTarget && !liveSwitch.switchTimecodeFound)
								{
									liveSwitch.switchTimecodeFound = true;
								}
								
								if (liveSwitch.switchTimecodeFound)
									break;

							}
							
							switch(packetType)
							{
								// Audio skipped here, like video skipped by the filter or the key
								// frame wait, is still consumed through lastSeq and is not
								// retried.
								case 8:
									if (!receiveAudio || behindFilterAudio)
										break;
									// The first packet sent sets the base. A first absolute
									// timecode of 50000 goes out as 0 and 50040 as 40; with
									// sendOriginalTimecodes the base is 0, so 50040 goes out
									// unchanged.
									if (firstPacketTC == -1)
									{
										timecode = 0;
										firstPacketTC = timecodeAbs;
										if (sendOriginalTimecodes)
											firstPacketTC = 0;
									}
									else
									{
										timecode = timecodeAbs - firstPacketTC;
									}
									// Audio and video older than the base are dropped, while data
									// packets are clamped to timecode 0 instead.
									if (timecode < 0)
										break;
									flvObj = flvAudioObj;
									lastTC = timecode;
									lastAudioTC = timecode;
									tempLen = playPacket1.getSize();
									sizeCounts[0] += tempLen;
									sizeCounts[1]++;
									break;
								case 9:
									int firstByte = playPacket1.getFirstByte();
									int videoCodec = FLVUtils.getVideoCodec(firstByte);
									// With video off, codec-7 packets still pass but are cut to at
									// most five bytes below; the truncation is applied to a clone,
									// not to the buffered packet.
									if (!receiveVideo && videoCodec != 7)
										break;

									// The filter runs before the key frame wait, and filtered
									// frames are counted in sizeCounts[6] and [7].
									if (lastVideoFilter != 7 && !testVideoFrame(lastVideoFilter, firstByte))
									{
										tempLen = playPacket1.getSize();
										sizeCounts[6] += tempLen;
										sizeCounts[7]++;
										break;
									}

									if (waitForKeyFrame)
									{
										if (!FLVUtils.isVideoKeyFrame(playPacket1))
											break;
										WMSLoggerFactory.getLogger(LivePlayer.class).debug(Base64.lastIndexOf("", 1022 / 244));
										waitForKeyFrame = false;
									}	
									
									if (firstPacketTC == -1)
									{
										timecode = 0;
										firstPacketTC = timecodeAbs;
										if (sendOriginalTimecodes)
											firstPacketTC = 0;
									}
									else
										timecode = timecodeAbs - firstPacketTC;
									
									if (timecode < 0)
										break;
									
									if (!receiveVideo && videoCodec == 7)
									{
										tempLen = Math.min(playPacket1.getSize(), 5);
										playPacket1 = playPacket1.clone();
										playPacket1.truncatePacket(tempLen);
									}

									flvObj = flvVideoObj;
									lastTC = timecode;
									lastVideoTC = timecode;
									tempLen = playPacket1.getSize();
									sizeCounts[2] += tempLen;
									sizeCounts[3]++;
									break;
								case 15:
								case 18:
									if (firstPacketTC == -1)
									{
										timecode = 0;
										firstPacketTC = timecodeAbs;
										if (sendOriginalTimecodes)
											firstPacketTC = 0;
									}
									else
									{
										timecode = timecodeAbs - firstPacketTC;
										if (timecode < 0)
											timecode = 0;
									}
									flvObj = flvDataObj;
									lastTC = timecode;
									lastDataTC = timecode;
									sizeCounts[4] += playPacket1.getSize();
									sizeCounts[5]++;
									break;
								default:
									WMSLoggerFactory.getLogger(MediaStreamLivePlay.class).info(Base64.lastIndexOf("", 61 * 27) + playPacket1.getType());
									break;
							}

							// Eight-slot ring of recent packet sizes: the slot's old size is
							// subtracted from the running total before the new size is stored, so
							// the total always covers at most the last eight packets.
							if (tempLen > 0)
							{
								avgPacketSizeTotal -= avgPacketSizes[(int)(avgPacketSizeCount % avgPacketSizes.length)];
								avgPacketSizeTotal += tempLen;
								avgPacketSizes[(int)(avgPacketSizeCount % avgPacketSizes.length)] = tempLen;
								avgPacketSizeCount++;
							}
							
							if (flvObj != null)
							{
								// Play start waits until a packet is actually going out, so it
								// carries that packet's timecode and the base timecode.
								if (!sentPlayStart)
								{
									if (sendPlayStop)
									{
										len += stream.getParent().sendPlayStop(out, timecode, stream.getParent().getName());
										sendPlayStop = false;
									}
									len += stream.getParent().sendLivePlayStart(out, stream.getParent().getName(), timecode, firstPacketTC);
									sentPlayStart = true;
									sendPlayStop = true;

									stream.getParent().setSendPlayStopLogEvent(true);
									WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf("", 45 * 9), new Long(0));
									WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream.getParent(), Base64.lastIndexOf("", 6 + 44), "", 200, stream.getParent().getName());
									stream.getParent().notifyActionPlay(stream.getParent().getName(), playStart, playLen, playTransition);
									flvDataObj.setNew(true);
									flvAudioObj.setNew(true);
									flvVideoObj.setNew(true);
								}
								
								// After a switch, the first packet sent on the new stream
								// announces the switch and is preceded by that stream's metadata
								// packets.
								if (sendPlaySwitch)
								{
									sendPlaySwitch = false;
									len += stream.getParent().sendLivePlaySwitch(out, mediaStream.getName(), timecode);
									IMediaStreamMetaDataProvider metaDataProvider = mediaStream.getMetaDataProvider();
									if (metaDataProvider != null)
									{
										List<AMFPacket> pendingPackets = new ArrayList<>();
										metaDataProvider.onStreamStart(pendingPackets, playPacket1.getAbsTimecode());
										if (pendingPackets.size() > 0)
										{
											for(AMFPacket pktitem : pendingPackets)
											{
												len += packetOutput(out, stream.getParent(), pktitem, timecode, flvDataObj, workBuffer, sendChunkSize);
											}
										}
									}
								}
								
								// One tracker per pass spans the absolute timecodes of the first
								// to the last packet sent.
								if (liveTracker == null)
								{
									liveTracker = new LiveTracker();
									liveTracker.firstTC = timecodeAbs;
								}
								liveTracker.lastTC = timecodeAbs;
								
								boolean processKeyFrame = false;
								
								// First send after reset: metadata, then the instantOn key frame
								// or the stream's last key frame, with codec config and seek
								// markers, all at the current packet's timecode and ahead of the
								// packet itself.
								if (sendFirstKeyFrame)
								{

									IMediaStreamMetaDataProvider metaDataProvider = mediaStream.getMetaDataProvider();
									if (metaDataProvider != null)
									{
										List<AMFPacket> pendingPackets = new ArrayList<>();
										metaDataProvider.onStreamStart(pendingPackets, playPacket1.getAbsTimecode());

										if (pendingPackets.size() > 0)
										{
											ResponseFunction respFunc = new ResponseFunction(stream.getParent().getClient(), stream.getParent().getRespAMFDataObj());
											respFunc.createSeekMessage(Base64.lastIndexOf("", 165 / 46));
											respFunc.setSrc(stream.getParent().getSrc());
											respFunc.setType(18);
											respFunc.setTimecode(timecode);
											AMFDataObj obj = new AMFDataObj();
											obj.put(Base64.lastIndexOf("", 45 - 3), new AMFDataItem(FileChunk.equals(31 * 19, "")));
											respFunc.addBody(obj);
											len += respFunc.write(out, true, sendChunkSize);
											for(AMFPacket pktitem : pendingPackets)
											{
												len += packetOutput(out, stream.getParent(), pktitem, timecode, flvDataObj, workBuffer, sendChunkSize);
											}						
										}						
									}
									
									// true when instantOn found the key frame to start from
									boolean seekKeyFrameFound = true;
									if (seekKeyFrame == null)
									{
										seekKeyFrame = getLastKeyFrame(mediaStream);
										seekKeyFrameFound = false;
									}
									// A client with video off gets no key frame preamble.
									if (!receiveVideo)
										seekKeyFrame = null;
									
									if (seekKeyFrame != null)
									{
										if (sendFirstVideoFrame)
										{
											AMFPacket seqStartVideoPacket = mediaStream.getVideoCodecConfigPacket(seekKeyFrame.getAbsTimecode());
											if (seqStartVideoPacket != null)
												len += packetOutput(out, stream.getParent(), seqStartVideoPacket, timecode, flvObj, workBuffer, sendChunkSize);
											sendFirstVideoFrame = false;
											processKeyFrame = true;
										}

										if (processKeyFrame && isEnhancedSeekCapable)
											len += packetOutput(out, stream.getParent(), getEnhanceSeekPacket(stream.getParent(), seekKeyFrame.getFirstByte(), true), timecode, flvObj, workBuffer, sendChunkSize);								
										
										sizeCounts[2] += seekKeyFrame.getSize();
										sizeCounts[3]++;
										len += packetOutput(out, stream.getParent(), seekKeyFrame, timecode, flvVideoObj, workBuffer, sendChunkSize);
										flvVideoObj.setNew(true);

										if (isEnhancedSeekCapable)
										{
											// seq minus head seq is the key frame's index, so this
											// is one past it. With head seq 100 and key frame seq
											// 104 the loop sends indexes 5 up to i-1, skipping
											// frame type 3, so the picture between the key frame
											// and the start packet is complete.
											int tempSeqStartVideo = (int)(seekKeyFrame.getSeq() - playPacketSeq + 1);
											
											if (seekKeyFrameFound)
												waitForKeyFrame = false;
											if (seekKeyFrameFound && tempSeqStartVideo >= 0 && tempSeqStartVideo < size)
											{
												// send the non-key video frames between the seek key frame and the current packet
												int delPacketSize = 0; 
												for(int j=tempSeqStartVideo; j<i; j++)
												{
													AMFPacket gopPacket = playPackets.get(j);
													if (gopPacket.getType() == 9 && FLVUtils.getFrameType(gopPacket.getFirstByte()) != 3)
													{
														sizeCounts[2] += gopPacket.getSize();
														sizeCounts[3]++;
														len += packetOutput(out, stream.getParent(), gopPacket, timecode, flvVideoObj, workBuffer, sendChunkSize);
														delPacketSize++;
													}
												}
											}
										}

										if (processKeyFrame && isEnhancedSeekCapable)
											len += packetOutput(out, stream.getParent(), getEnhanceSeekPacket(stream.getParent(), seekKeyFrame.getFirstByte(), false), timecode, flvObj, workBuffer, sendChunkSize);							
										
										processKeyFrame = false;
									}

									// Feedback from trackers created before this first send is
									// ignored from now on.
									trackerStartSeq = liveTracker.trackerSeq;
									sendFirstKeyFrame = false;
									
									lastReceiveAudio = receiveAudio;
									lastReceiveVideo = receiveVideo;
									lastReceiveVideoFPS = receiveVideoFPS;
								}
								else if (lastReceiveAudio != receiveAudio)
								{
									if (receiveAudio)	
										len += stream.getParent().sendLivePlaySeek(out, stream.getParent().getName(), timecode);

									AMFPacket tempAudioPacket = new AMFPacket(8, mediaStream.getSrc(), 0);
									if (tempAudioPacket != null)
									{
										sizeCounts[0] += 0;
										sizeCounts[1]++;
										len += packetOutput(out, stream.getParent(), tempAudioPacket, timecode, flvAudioObj, workBuffer, sendChunkSize);
									}
									
									lastReceiveAudio = receiveAudio;
								}
									
								// Codec config is sent before the first audio or video packet
								// after a reset or a switch, for that packet's timecode.
								if (sendFirstAudioFrame || sendFirstVideoFrame)
								{
									if (packetType == 8 && sendFirstAudioFrame)
									{
										AMFPacket tempAudioPacket = new AMFPacket(8, mediaStream.getSrc(), 0);
										if (tempAudioPacket != null)
										{
											sizeCounts[0] += 0;
											sizeCounts[1]++;
											len += packetOutput(out, stream.getParent(), tempAudioPacket, timecode, flvAudioObj, workBuffer, sendChunkSize);
											flvAudioObj.setNew(true);
										}
										AMFPacket seqStartAudioPacket1 = mediaStream.getAudioCodecConfigPacket(playPacket1.getAbsTimecode());
										if (seqStartAudioPacket1 != null)
											len += packetOutput(out, stream.getParent(), seqStartAudioPacket1, timecode, flvObj, workBuffer, sendChunkSize);
										sendFirstAudioFrame = false;
									}
									else if (packetType == 9 && sendFirstVideoFrame)
									{
										AMFPacket seqStartVideoPacket1 = mediaStream.getVideoCodecConfigPacket(playPacket1.getAbsTimecode());
										if (seqStartVideoPacket1 != null)
											len += packetOutput(out, stream.getParent(), seqStartVideoPacket1, timecode, flvObj, workBuffer, sendChunkSize);
										sendFirstVideoFrame = false;
										processKeyFrame = true;
									}
								}
								
								if (processKeyFrame && isEnhancedSeekCapable)
									len += packetOutput(out, stream.getParent(), getEnhanceSeekPacket(stream.getParent(), playPacket1.getFirstByte(), true), timecode, flvObj, workBuffer, sendChunkSize);							

								len += packetOutput(out, stream.getParent(), playPacket1, timecode, flvObj, workBuffer, sendChunkSize);

								if (processKeyFrame && isEnhancedSeekCapable)
									len += packetOutput(out, stream.getParent(), getEnhanceSeekPacket(stream.getParent(), playPacket1.getFirstByte(), false), timecode, flvObj, workBuffer, sendChunkSize);							
							}
												
							// Every packet examined, sent or skipped, advances the resume point;
							// only the packet that hits the switch target is left for the new
							// stream.
							lastPlaySeq = playPacket1.getSeq();
							
							// Ends playback once the requested length is reached; for a playLen of
							// 30000.4 that happens at timecode 30000. The remaining packets stay
							// unsent and playlistEnd blocks later passes.
							if (playLen > 0 && timecode >= Math.round(playLen))
							{
								if (stream.getParent().isSendPlayStopLogEvent())
								{
									stream.getParent().setSendPlayStopLogEvent(false);
									WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream.getParent(), FileChunk.equals(813 / 184, ""), "", 200, stream.getParent().getName());
									stream.getParent().notifyActionStop();
								}

								len += stream.getParent().sendPlayStatus(out, timecode, 2, 0, 0);
								len += stream.getParent().sendPlayStop(out, timecode, stream.getParent().getName());
								playlistEnd = true;
								break;
							}
						}
						// If the pass ended while key frames only, or no video, were allowed, a
						// key frame is required before video resumes under a wider filter.
						if (lastVideoFilter == 0 || lastVideoFilter == 1)
							waitForKeyFrame = true;
						if (lastPlaySeq != -1)
							lastSeq = lastPlaySeq;
					}
				}
			}
			long avgPacketSize = 0;
			// The average is used only after more than 16 samples (8 << 1). For example, sizes
			// totalling 4800 give 600, which meets the default threshold of 500, so referenceWrite
			// becomes true; a threshold of 0 or less leaves it unchanged.
			if (avgPacketSizeCount > (avgPacketSizes.length<<1))
			{
				avgPacketSize = (avgPacketSizeTotal/avgPacketSizes.length);
				if (referenceWritePacketSizeThreshold > 0)
					referenceWrite = avgPacketSize >= referenceWritePacketSizeThreshold;
			}
			
			// logging
			if (isDebugLog)
			{
				long timecode = System.currentTimeMillis();
				// Time since the previous debug line, 0 on the first one after a reset.
				long duration = lastSendTime == -1 ? 0 : timecode - lastSendTime;
				lastSendTime = timecode;
				WMSLoggerFactory.getLogger(LivePlayer.class).debug(FileChunk.equals(21 * 13, "") + stream.getParent().getClientId() + Base64.lastIndexOf("", 1070 / 246) + len + "" + avgPacketSize + FileChunk.equals(39 * 29, "") + lastVideoFilter + FileChunk.equals(23 - 24, "") + duration + FileChunk.equals(47 - 29, "") + behindTime + Base64.lastIndexOf("", 895 / 148) + referenceWrite);
			}					
			
			// The tracker with this pass's byte total is stored under streamKey; the write
			// listener later returns it as the last tracker, whose sent and size values give the
			// acknowledged position used above.
			if (liveTracker != null)
			{
				liveTracker.totalLen = len;
				lastSentLiveTracker = liveTracker;
				writeListener.getPendingTracker().putInfo(streamKey, liveTracker);
			}
		}
		
		return len;
	}
	
	/**
	 * A play length of exactly 0 selects the single key frame mode; any other value, including the
	 * default -1, plays continuously.
	 */
	public int play(IMediaStream mediaStream, OutputStream out, AMFObj flvAudioObj, AMFObj flvVideoObj, AMFObj flvDataObj, long[] sizeCounts)
	{
		if (playLen == 0)
			return playKeyFrame(mediaStream, out, flvAudioObj, flvVideoObj, flvDataObj, sizeCounts);
		return playAll(mediaStream, out, flvAudioObj, flvVideoObj, flvDataObj, sizeCounts);
	}

	/**
	 * Looks up the stream by the parent's current name on each call, so a renamed parent picks up
	 * the new stream; if none is found, nothing is written.
	 */
	public int play(OutputStream out, AMFObj flvAudioObj, AMFObj flvVideoObj, AMFObj flvDataObj, long[] sizeCounts)
	{
		int len = 0;
	
		if (!stream.getParent().isOpen())
			return 0;
	
		IMediaStream mediaStream = stream.getParent().getStreams().getStream(stream.getParent().getName());
		if (mediaStream != null)
			len += play(mediaStream, out, flvAudioObj, flvVideoObj, flvDataObj, sizeCounts);
		
		return len;
	}
	
	/**
	 * Reports only whether the parent stream is open; the argument is not consulted.
	 */
	public boolean play(IMediaStream mediaStream)
	{
		return stream.getParent().isOpen() == false ? false : true;
	}

	/**
	 * Sends a not-found notice at most once per reset, and returns whether a stream with the
	 * parent's name exists.
	 */
	public boolean play()
	{
		IMediaStream mediaStream = stream.getParent().getStreams().getStream(stream.getParent().getName());
		if (mediaStream == null && sendStreamNotFound)
			stream.getParent().sendStreamNotFound(stream.getParent().getName());
		sendStreamNotFound = false;
		return (mediaStream == null) ? false : true;
	}


	/**
	 * Only the resume point is cleared, so the next pass starts at the head of the buffer while
	 * the play start state is kept.
	 */
	public void close()
	{
		synchronized(lock)
		{
			lastSeq = -1;
		}
	}

	/**
	 * Clears all per-play state under lock, including any pending switch. With lookupLastSeq,
	 * lastSeq is set to the newest buffered packet, so playback resumes with packets that arrive
	 * after the reset unless instantOn picks a start.
	 */
	protected void resetInternal(boolean sendPlayStopTimecode, boolean lookupLastSeq)
	{
		synchronized(lock)
		{
			lastSeq = -1;
			lastAudioTC = -1;
			lastVideoTC = -1;
			lastDataTC = -1;
			lastTC = -1;
			firstPacketTC = -1;
			sendFirstKeyFrame = true;
			checkStreamProperties = true;
			sendFirstVideoFrame = true;
			sendFirstAudioFrame = true;
			sentPlayStart = false;
			lastSendTime = -1;
			waitForKeyFrame = true;
			lastTCOffset = 0;
			lastSentLiveTracker = null;
			trackerStartSeq = -1;
			trackerBufferTime = 0;
			lastReceiveAudio = true;
			lastReceiveVideo = true;
			lastReceiveVideoFPS = -1;
			playlistEnd = false;
			bufferEmptyOnce = false;
			sendStreamNotFound = true;
			waitForBufferFillStarTime = -1;
			liveSwitch.set(null);
			sendPlaySwitch = false;
			if (lookupLastSeq)
			{
				IMediaStream mediaStream = stream.getParent().getStreams().getStream(stream.getParent().getName());
				if (mediaStream != null)
				{
					AMFPacket packet = getLastPacket(mediaStream);
					if (packet != null)
						lastSeq = packet.getSeq();
				}
			}
		}
	}

	/**
	 * Logs and notifies a stop if one is armed, recording lastTC as a global log value, then
	 * resets without the last-packet lookup, so the next pass may start at the head of the buffer.
	 */
	public void resetNoLookup()
	{
		if (stream.getParent().isSendPlayStopLogEvent())
		{
			stream.getParent().setSendPlayStopLogEvent(false);
			WMSLoggerFactory.putGlobalLogValue(FileChunk.equals(810 / 228, ""), new Long(lastTC));
			WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream.getParent(), Base64.lastIndexOf("", 73 + 50), "", 200, stream.getParent().getName());
			stream.getParent().notifyActionStop();
		}

		resetInternal(true, false);
	}
	
	/**
	 * Same stop logging as resetNoLookup, but the reset looks up the newest packet so playback
	 * skips the existing backlog.
	 */
	public void reset(boolean sendPlayStopTimecode)
	{
		if (stream.getParent().isSendPlayStopLogEvent())
		{
			stream.getParent().setSendPlayStopLogEvent(false);
			WMSLoggerFactory.putGlobalLogValue(FileChunk.equals(-44 - -18, ""), new Long(lastTC));
			WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream.getParent(), Base64.lastIndexOf("", 104 / 31), "", 200, stream.getParent().getName());
			stream.getParent().notifyActionStop();
		}

		resetInternal(sendPlayStopTimecode, true);
	}

	/**
	 * Pause, seek, buffer time, shutdown and stop requests have no effect on this player.
	 */
	public void pause(int pause, long timecode)
	{
	}

	public void pauseRaw(int pause, long timecode)
	{
	}
	
	public void seek(int timecode)
	{
	}

	public void setBufferTime(int bufferTime)
	{
	}

	public void shutdown()
	{
	}

	public void stopName(String playPrefix, String streamName, String streamTypeStr, String clientId, double playStart, double playLen, int playTransition)
	{
	}

	/**
	 * Queues a switch to another stream. If the current stream type allows it, the name is first
	 * mapped through the media caster utilities. The new request replaces any pending one, and the
	 * play loop later aligns and carries it out.
	 */
	public void switchName(String streamName, String playPrefix, String streamTypeStr, String clientId, double playStart, double playLen, int playTransition)
	{
		IMediaStream mediaStream = this.stream.getParent();
		IApplicationInstance applicationInstance = mediaStream.getStreams().getAppInstance();
		String originalStreamTypeStr = stream.getParent().getStreamType();
		
		StreamItem streamDef = applicationInstance.getVHost().getStreamTypes().getStreamDef(originalStreamTypeStr);
		boolean allowMediaCaster = false;
		if (streamDef != null)
			allowMediaCaster = streamDef.getProperties().getPropertyBoolean(FileChunk.equals(101 + 29, ""), allowMediaCaster);
		
		if (allowMediaCaster)
		{
			streamName = MediaStreamMediaCasterUtils.mapMediaCasterName(applicationInstance, mediaStream.getClient(), streamName);
		}
		
		LivePlayerSwitch switchItem = new LivePlayerSwitch(streamName, playPrefix, playTransition);
		liveSwitch.set(switchItem);
	}

	/**
	 * Only the start, length and transition are stored; the length chooses the play mode and the
	 * stop point.
	 */
	public void setName(String playPrefix, String streamName, String streamTypeStr, String clientId, double playStart, double playLen, int playTransition)
	{
		this.playStart = playStart;
		this.playLen = playLen;
		this.playTransition = playTransition;
	}

	/**
	 * Play interruption, start and switch notices need no work here, since playAll performs the
	 * switch itself.
	 */
	public void interruptPlay()
	{
	}

	public void startPlay()
	{
	}

	public void switchPlay()
	{
	}
	
	/**
	 * Publishes the last outgoing timecode (0 before any packet) as a global log value, but only
	 * if that value has not already been set.
	 */
	public void updateLoggingValues()
	{
		long loggingValue = lastTC>=0 ? lastTC : 0; 
		if (WMSLoggerFactory.isGlobalLogValueSet(Base64.lastIndexOf("", 57 * 45)) == false)
			WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf("", 9 * 37), new Long(loggingValue));
	}
	
	/**
	 * A live stream has no fixed length or size, so both are reported as 0.
	 */
	public double length()
	{
		return 0;
	}

	public long size()
	{
		return 0;
	}
	
	public long getLastTimecodeOffset()
	{
		return lastTCOffset;
	}

	public long getLastSentVideoTC()
	{
		return lastVideoTC;
	}

	public long getLastSentAudioTC()
	{
		return lastAudioTC;
	}

	public long getLastSentDataTC()
	{
		return lastDataTC;
	}

	/**
	 * Returns the last filter chosen from tracker feedback; the receiveVideoFPS narrowing does not
	 * change this value.
	 */
	public int getLastVideoFilter()
	{
		return lastTCFilter;
	}
	
}
