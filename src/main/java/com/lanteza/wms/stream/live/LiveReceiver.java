/*
 * Assembles a live stream's incoming audio, video and data message fragments into complete
 * AMFPackets, inspects their codec headers and metadata, and publishes batches of packets for
 * players to read. Each add method feeds chunks into a packet in progress for its type until
 * addData reports completion. It then offsets the timecode, records codec configs in
 * timecode-keyed maps, and queues the packet in pendingPackets or the optional sorter. It also
 * hands the packet to the packetizer, transcoder and DVR runners through newPacket and calls
 * flushIfDue. Under flushLock, flushPackets copies the published list, appends the queued packets,
 * trims the result by latency and count, and swaps it into packetList, which getPlayPackets
 * returns. init must run before anything else; the first chunk of any type registers a license,
 * and while that license is present but invalid every chunk is dropped.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.mpeg2.MPEG2CodecConfigInfo;
import com.lanteza.wms.media.mpeg2.MPEG2Utils;
import com.lanteza.wms.media.mpeg4.MPEG4CodecConfigInfo;
import com.lanteza.wms.media.mpeg4.MPEG4Utils;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livedvr.DvrRecorderList;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderFactory;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderItem;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;
import com.lanteza.wms.transcoder.model.LiveStreamTranscoder;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.ThreadPool;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

/**
 * Holds all per-stream receive state in plain fields changed by the add methods. Values that other
 * threads read (the published list, last key frame, metadata and current codec configs) sit in
 * atomic references. The codec config maps double as monitors, both for their own contents and for
 * the codec ids.
 */
public class LiveReceiver implements IMediaStreamMetaDataProvider, ILiveReceiver
{
	/**
	 * Set by init; nearly every method dereferences it, so init has to run before any packet
	 * arrives.
	 */
	private IMediaStream 		stream = null;
	/**
	 * Completed packets not yet published when sorting is off, in arrival order; flushPackets
	 * appends them all to the new play list and clears this list. With sorting on it stays empty,
	 * because packets go to packetSorter instead.
	 */
	private List				pendingPackets = new ArrayList();

	private AMFPacket			keyFramePacket = null;							// temp key frame packet
	/**
	 * A null value means no fragment is in progress. ensureVideoPacket creates the packet on the
	 * next chunk, and addVideoData sets the field back to null once a packet completes, so each
	 * complete message gets its own AMFPacket object.
	 */
	private AMFPacket			videoPacket = null;								// temp video packet being retrieved in fragments
	private AMFPacket			audioPacket = null;								// temp audio packet being retrieved in fragments
	private AMFPacket			dataPacket = null;								// temp data packet being retrieved in fragments

	/**
	 * Counts only accepted packets across all three types; it becomes the sequence number of
	 * unsorted packets and is compared with maxTimecodeSeq. close sets it back to zero but
	 * resetTimecodes does not.
	 */
	private long				packetCount = 0;								// total packets received by stream
	/**
	 * Running sequence number given to packets released by the sorter at flush time, so sorted
	 * packets are numbered in release order rather than arrival order.
	 */
	private long				sentSeq = 0;
	/**
	 * In milliseconds of stream time; trim discards queued packets older than the newest queued
	 * timecode minus this value, e.g. newest 20000 with 8000 keeps packets from 12000 onward.
	 */
	private int					maxLatency = 8000;

	/**
	 * Combined with maxLatency in trim's deep pass to cap the list: 8000 * 200 / 1000 gives at
	 * most 1600 packets; zero or less disables the cap.
	 */
	private int					maxPacketsPerSecond = 200;
	/**
	 * Passed to every new AMFPacket created for audio, video and data fragments; changing it with
	 * setSrc only affects packets started afterwards.
	 */
	private int					src = 0;
	private int					audioOffset = 0;								// added to audio timecodes
	private int					videoOffset = 0;								// added to video timecodes

	// These are the timecodes as received
	private long				lastAudioTC = -1;
	private long				lastVideoTC = -1;
	private long				lastDataTC = -1;

	// These are the timecodes of packets sent to the client
	private long				lastSentAudioTC = -1;
	private long				lastSentVideoTC = -1;
	private long				lastSentDataTC = -1;

	// These are the timecodes of flushed packets sent to the client
	private long				lastFlushAudioTC = -1;
	private long				lastFlushVideoTC = -1;
	private long				lastFlushDataTC = -1;


	/**
	 * Taken from the vhost in init and used only by notifyQueued to run threadedNotify.
	 */
	private ThreadPool			threadPool = null;
	private boolean				notifyThreaded = false;
	private boolean				packetSorting = false;
	/**
	 * Handed to packetSorter.getPackets together with the current wall-clock time at every flush.
	 */
	private int					packetSorterWindow = 250;						// all packets within the sorting window are sorted
	private LiveReceiverPacketSorter	packetSorter = null;

	/**
	 * Used by flushIfDue for two separate tests: how far maxTimecode has advanced in stream time,
	 * and how much wall-clock time has passed since the last interval flush. Either one reaching
	 * this many milliseconds triggers a flush.
	 */
	private int					flushIntervalMs = 50;							// flush interval in ms
	private long				maxTimecode = -1;								// timecode of packet with highest timecode received
	private long				lastFlushTimecode = -1;							// packet timecode of last flush
	private long				realTimeNow = -1;								// timecode using now				
	private long				lastFlushRealTimecode = -1;						// now timecode (from real time) of last flush
	private boolean				debugEnabled = false;
	private long				firstMaxTimecode = -1;							// maxTimecode at the first flush after time reset
	private long				firstFlushTimecode = -1;						// time of the first flush after time reset
	private long				lastFlushTime = -1;								// actual time when last flush happened
	private long				lastDebugTime = -1;
	private boolean				logPackets = false;
	/**
	 * Recomputed at each flush as how far elapsed wall-clock time has run ahead of elapsed stream
	 * time since the first flush; read through getTimecodeOffset.
	 */
	private long				timecodeOffset = 0;

	/**
	 * Number of consecutive trims that removed nothing from the head of the list; reaching 3
	 * triggers trim's deeper pass.
	 */
	private int					trimStreak = 0;
	/**
	 * Set once any trim has dropped packets; only resetTimecodes and close clear it.
	 */
	private boolean				trimmed = false;

	/**
	 * Updated when a packet carries a higher timecode, or when more than 10 accepted packets have
	 * passed since the last update. The value can therefore move down after the source's timecodes
	 * jump backwards.
	 */
	private AtomicLong			maxTimecodeRef = new AtomicLong(-1);			// highest timecode received
	private AtomicLong			maxTimecodeSeq = new AtomicLong(-1);			// sequence packet number when timecode was last updated

	/**
	 * Published packet list. flushPackets builds a new list and swaps it in, and this class does
	 * not change a list after publishing it, so readers can walk the list they got without
	 * locking.
	 */
	private AtomicReference<List>	packetList = new AtomicReference(new ArrayList()); // queue of packets ready to send
	private AtomicReference<List>	flushedList = new AtomicReference(new ArrayList());

	// metadata/audio/video key frame packets
	private	AtomicReference<AMFPacket>		lastKeyFramePacket = new AtomicReference<AMFPacket>(null); // last video key frame flushed
	private	AtomicReference<AMFPacket>		metadataPacket = new AtomicReference<AMFPacket>(null); // last metadata packet built from received data packets

	private boolean				videoSuppressed = false;
	private boolean				videoResumed = false;

	// audio codec config parser options/data
	private SortedMap<Long,AMFPacket>	audioCodecConfigs = new TreeMap<Long,AMFPacket>(); // set of audio codec configuration packets and their timecodes
	/**
	 * The config map above is keyed by timecode. A null value records the point where the stream
	 * switched to a codec with no config packet, so later lookups return null rather than an old
	 * AAC config. The count mirrors the map size so trim can check it without taking the map's
	 * lock.
	 */
	private int											audioCodecConfigCount = 0;
	/**
	 * Cleared after the first codec info notification, so codecs without config packets are
	 * reported to the stream once rather than on every packet.
	 */
	private boolean										firstAudioCodec = true;
	private boolean										firstVideoCodec = true;

	// last audio codec config packet received
	private AtomicReference<AMFPacket>		audioCodecConfigPacket = new AtomicReference<AMFPacket>(null); 

	// video codec config parser options/data
	private SortedMap<Long,AMFPacket>	videoCodecConfigs = new TreeMap<Long,AMFPacket>(); // set of video codec configuration packets and their timecodes
	private int											videoCodecConfigCount = 0;

	// last video codec config packet received
	private AtomicReference<AMFPacket>		videoCodecConfigPacket = new AtomicReference<AMFPacket>(null); 

	/**
	 * Each runner stays null unless initPacketizers found at least one configured entry for it;
	 * every handler call tests for null first.
	 */
	private LiveStreamPacketizerRunner	packetizerRunner = null;
	private LiveStreamTranscoderRunner	transcoderRunner = null;
	private LiveStreamDvrRunner			dvrRunner = null;

	/**
	 * One-shot flags cleared by initPacketizers after the matching init method returns. Neither
	 * resetTimecodes nor close sets them again, so runners are built once per receiver.
	 */
	private boolean						needPacketizerInit = true;
	private boolean						needDvrInit = true;
	private boolean						needTranscoderInit = true;

	/**
	 * Both start at -1 for unknown and are read and written inside synchronized blocks on the
	 * codec config maps.
	 */
	private int							videoCodecId = -1;
	private int							audioCodecId = -1;

	private boolean						logTimecodes = false;
	
	/**
	 * A single Runnable reused for every threaded notification; its queue and flag tell
	 * notifyQueued whether it needs to be scheduled.
	 */
	private ThreadedNotify				threadedNotify = null;
	
	/**
	 * Both fixes and nalLengthSize apply only to AVC NAL unit packets in addVideoData.
	 */
	private boolean						fixFrameType = false;
	private boolean						fixNalLengths = false;
	private int							nalLengthSize = 3;

	/**
	 * Filled on the first incoming chunk of any type; while it is non-null and invalid, every add
	 * method returns before touching the fragment.
	 */
	private LicenseHolder				licenseHolder = null;
	/**
	 * Read and cleared under licenseLock, so exactly one of possibly concurrent add calls performs
	 * the license registration.
	 */
	private boolean						firstPacketCheck = true;
	private Object						licenseLock = new Object();

	private Object flushLock = new Object();	// synchronize flushes

	/**
	 * Binds the receiver to its stream, creates the notifier, takes the vhost thread pool and
	 * reads the tuning properties. Later methods need stream and threadPool, so this has to run
	 * first.
	 */
	public void init(IMediaStream stream)
	{
		this.stream = stream;
		this.threadedNotify = new ThreadedNotify(this.stream);
		this.threadPool = this.stream.getStreams().getVHost().getThreadPool();

		WMSProperties props = this.stream.getProperties();
		if (props != null)
		{
			// Each property getter receives the field's current value as its second argument
			// alongside the key.
			this.notifyThreaded = props.getPropertyBoolean(Base64.lastIndexOf("", 9 * 53), this.notifyThreaded);
			this.flushIntervalMs = props.getPropertyInt(Base64.lastIndexOf("", 49 * 33), this.flushIntervalMs);

			this.logPackets = props.getPropertyBoolean(Base64.lastIndexOf("", 59 * 63), this.logPackets);
			this.packetSorting = props.getPropertyBoolean(FileChunk.equals(56 - -36, ""), this.packetSorting);
			this.packetSorterWindow = props.getPropertyInt(Base64.lastIndexOf("", 27 * 29), this.packetSorterWindow);
			this.audioOffset = props.getPropertyInt(Base64.lastIndexOf("", 1006 / 203), this.audioOffset);
			this.videoOffset = props.getPropertyInt(Base64.lastIndexOf("", 274 / 50), this.videoOffset);
			this.logTimecodes = props.getPropertyBoolean(Base64.lastIndexOf("", -50 - -8), this.logTimecodes);
			this.fixFrameType = props.getPropertyBoolean(FileChunk.equals(-35 - -50, ""), this.fixFrameType);
			this.fixNalLengths = props.getPropertyBoolean(Base64.lastIndexOf("", 844 / 153), this.fixNalLengths);
			this.nalLengthSize = props.getPropertyInt(Base64.lastIndexOf("", 688 / 190), this.nalLengthSize);
			
			// Non-zero audio and video offsets are logged because they shift every incoming
			// timecode of that type.
			if (this.audioOffset != 0)
				WMSLoggerFactory.getLogger(LiveReceiver.class).info(FileChunk.equals(125 + 125, "") + this.stream.getSrc() + Base64.lastIndexOf("", 1318 / 229) + this.audioOffset);

			if (this.videoOffset != 0)
				WMSLoggerFactory.getLogger(LiveReceiver.class).info(FileChunk.equals(39 * 27, "") + this.stream.getSrc() + FileChunk.equals(589 / 121, "") + this.videoOffset);
			
			// The sorter is created here only when sorting is enabled; the add and flush paths
			// check packetSorting before touching it.
			if (this.packetSorting)
			{
				this.packetSorter = new LiveReceiverPacketSorter();

				WMSLoggerFactory.getLogger(LiveReceiver.class).info(Base64.lastIndexOf("", 45 * 33) + this.stream.getSrc() + FileChunk.equals(10 + 83, "") + this.packetSorterWindow);
			}
		}

		// The debug level is sampled once here, so turning debug logging on later does not enable
		// packet logging or flush diagnostics for this receiver.
		this.debugEnabled = WMSLoggerFactory.getLogger(LiveReceiver.class).isDebugEnabled();
		if (this.debugEnabled)
		{
			WMSLoggerFactory.getLogger(LiveReceiver.class).debug(Base64.lastIndexOf("", 7 * 51) + this.notifyThreaded);
			WMSLoggerFactory.getLogger(LiveReceiver.class).debug(Base64.lastIndexOf("", -36 - 2) + this.flushIntervalMs);
			WMSLoggerFactory.getLogger(LiveReceiver.class).debug(Base64.lastIndexOf("", 115 + 39) + this.logPackets);
		}
	}

	/**
	 * Called from every packet and metadata path, so runners are built lazily on first traffic, in
	 * the order packetizer, DVR, transcoder. If an init method throws, its flag stays set and the
	 * next packet retries it.
	 */
	protected void initPacketizers()
	{
		if (this.needPacketizerInit)
		{
			this.initPacketizerRunner();
			this.needPacketizerInit = false;
		}

		if (this.needDvrInit)
		{
			this.initDvrRunner();
			this.needDvrInit = false;
		}

		if (this.needTranscoderInit)
		{
			this.initTranscoders();
			this.needTranscoderInit = false;
		}
	}

	/**
	 * Only the transcoder runner receives rebuilt metadata; packetizers and DVR recorders see
	 * metadata only as queued data packets.
	 */
	protected void newOnMetadata(AMFPacket packet, long timecode, boolean isMerged)
	{
		this.initPacketizers();

		if (this.transcoderRunner != null)
			this.transcoderRunner.handleOnMetadata(packet, timecode, isMerged);
	}

	/**
	 * Hands each accepted packet to every existing runner before flushIfDue decides whether to
	 * publish it, so downstream consumers see packets regardless of flush timing.
	 */
	protected void newPacket(AMFPacket packet)
	{
		this.initPacketizers();

		if (this.packetizerRunner != null)
			this.packetizerRunner.handlePacket(packet);
		
		if (this.transcoderRunner != null)
			this.transcoderRunner.handlePacket(packet);

		if (this.dvrRunner != null)
			this.dvrRunner.handlePacket(packet);
	}

	/**
	 * Lets each runner clear its own timing state after this receiver's timecodes restart.
	 */
	protected void resetTimecodePacketizer()
	{
		this.initPacketizers();

		if (this.packetizerRunner != null)
			this.packetizerRunner.resetTimecodes();
	
		if (this.transcoderRunner != null)
			this.transcoderRunner.resetTimecodes();

		if (this.dvrRunner != null)
			this.dvrRunner.resetTimecodes();
	}
		
	/**
	 * A forced flush first publishes whatever is pending, so queued packets are not lost. Then
	 * timing, suppression, codec and metadata state return to the values a new stream starts with.
	 * packetCount and sentSeq keep counting, unlike in close.
	 */
	public void resetTimecodes()
	{
		WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf("", 46 - -29));
		
		// reset metadata, codec config packets and timecodes
		this.flushIfDue(0, true);

		this.pendingPackets.clear();
		// A new sorter is created even when sorting is disabled, dropping any packets still held
		// by the old one.
		this.packetSorter = new LiveReceiverPacketSorter();
		this.keyFramePacket = null;
		
		this.maxTimecode = -1;
		this.lastFlushTimecode = -1;
		this.realTimeNow = -1;
		this.lastFlushRealTimecode = -1;
		this.lastFlushTime = -1;
		this.lastDebugTime = -1;

		this.lastAudioTC = -1;
		this.lastVideoTC = -1;
		this.lastDataTC = -1;
		
		this.lastSentAudioTC = -1;
		this.lastSentVideoTC = -1;
		this.lastSentDataTC = -1;

		this.lastFlushAudioTC = -1;
		this.lastFlushVideoTC = -1;
		this.lastFlushDataTC = -1;
		
		this.timecodeOffset = 0;		
		this.maxTimecodeRef.set(-1);
		this.maxTimecodeSeq.set(-1);
		
		this.trimStreak = 0;
		this.trimmed = false;

		this.videoSuppressed = false;
		this.videoResumed = false;
		
		this.videoCodecId = -1;
		this.audioCodecId = -1;
		
		this.firstMaxTimecode = -1;
		this.firstFlushTimecode = -1;
		
		// Players calling getPlayPackets now get an empty list until the next flush publishes new
		// packets.
		this.packetList.set(new ArrayList());
		this.lastKeyFramePacket.set(null);

		this.metadataPacket.set(null);
		
		this.audioCodecConfigs.clear();
		this.audioCodecConfigCount = 0;
		this.audioCodecConfigPacket.set(null);

		this.videoCodecConfigs.clear();
		this.videoCodecConfigCount = 0;
		this.videoCodecConfigPacket.set(null);
		
		this.firstAudioCodec = true;
		this.firstVideoCodec = true;
		
		// Runs last; initPacketizers inside it first creates runners that did not exist yet, and
		// then they are reset.
		this.resetTimecodePacketizer();
	}

	/**
	 * Reports the value from getMissing on the video fragment being assembled, or defaultValue
	 * when no fragment is in progress; the data and audio variants below follow the same rule.
	 */
	public int getVideoMissing(int defaultValue)
	{
		int result = defaultValue;

		if (this.videoPacket != null)
			result = this.videoPacket.getMissing();
		return result;
	}

	public int getDataMissing(int defaultValue)
	{
		int result = defaultValue;

		if (this.dataPacket != null)
			result = this.dataPacket.getMissing();
		return result;
	}
	
	public int getAudioMissing(int defaultValue)
	{
		int result = defaultValue;

		if (this.audioPacket != null)
			result = this.audioPacket.getMissing();
		return result;
	}

	/**
	 * Message types 8 and 9 are the RTMP/FLV ids for audio and video, and the data variant takes
	 * the stream's data type. dataSize fixes the expected length, so later chunks of the same
	 * message go into this packet.
	 */
	private final void ensureAudioPacket(int dataSize)
	{
		// track of current packet in progress
		if (this.audioPacket == null)
			this.audioPacket = new AMFPacket(8, this.src, dataSize);
	}

	private final void ensureVideoPacket(int dataSize)
	{
		// track of current packet in progress
		if (this.videoPacket == null)
			this.videoPacket = new AMFPacket(9, this.src, dataSize);
	}

	private final void ensureDataPacket(int dataSize)
	{
		// track of current packet in progress
		if (this.dataPacket == null)
			this.dataPacket = new AMFPacket(this.stream.getDataType(), this.src, dataSize);
	}

	/**
	 * Discards any half-assembled video fragment with a warning, so the next chunk starts a fresh
	 * packet rather than being appended to stale data.
	 */
	public void startVideoPacket()
	{
		if (this.videoPacket != null)
		{
			WMSLoggerFactory.getLogger(null).warn(FileChunk.equals(43 * 19, "") + this.stream.getContextStr() + FileChunk.equals(-23 - 23, ""));
			this.videoPacket = null;
		}
	}

	/**
	 * Appends one chunk to the video packet in progress and, once addData returns 0, processes the
	 * complete packet. It applies videoOffset, handles AVC sequence markers, rewrites AVC NAL data
	 * where configured, records codec configs, queues the packet and checks for a flush. The
	 * packet field is cleared afterwards even when processing throws.
	 */
	public void addVideoData(byte[] buf, int off, int len, int dataSize, long timecode)
	{
		// The first call into any of the three add methods runs the license registration; the flag
		// is claimed under the lock and the work is done outside it.
		boolean firstCheck = false;    		
		synchronized(this.licenseLock)
		{
			if (this.firstPacketCheck)
			{
				firstCheck = true;
				this.firstPacketCheck = false;
			}
		}
		
		if (firstCheck)
		{
			IApplicationInstance appInstance = this.stream.getStreams().getAppInstance();
			int licenseFlags = 0;
			// For transcoder result streams, a 31-bit rolling value is computed over a string
			// built from the stream's ext, its name and the hex form of a shared value. When it
			// equals the stream's getTss value, the license is requested with flag 8 instead of 0.
			if (this.stream.isTranscodeResult())
			{
			    BigInteger biSrc = (BigInteger)MediaStreamBase.sinfo.get("");
				byte[] src = biSrc.toByteArray();
				byte[] csrc = (this.stream.getExt() + "" + this.stream.getName() + "" + BufferUtils.encodeHexString(src) + FileChunk.equals(49 - 17, "")).getBytes();
				int csrcTs = 0x7FFFFFFF;
			    byte[] bArr = csrc;
			    for (int i = 0; i < bArr.length; i++)
			    {
			    	// Java gives + higher precedence than ^, so each step is (csrcTs plus its
			    	// shifted copies) XOR the current byte, with int overflow wrapping silently.
			    	csrcTs = csrcTs + ((csrcTs << 1) + (csrcTs << 4) + (csrcTs << 7) + (csrcTs << 8) + (csrcTs << 24)) ^ bArr[i];
			    }
			    // Clearing the sign bit keeps the result in the same non-negative range as the
			    // starting value 0x7FFFFFFF before the comparison.
			    csrcTs = csrcTs & 0x7FFFFFFF;
			    if (csrcTs == ((MediaStream)stream).getTss())
			    	licenseFlags = 8;				
			}
			this.licenseHolder = this.stream.getStreams().addLicense(this.stream, licenseFlags);
            if (this.licenseHolder != null)
            {
    			if (!this.licenseHolder.isValid())
   					WMSLoggerFactory.getLogger(LiveReceiver.class).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(145)).replace(Base64.lastIndexOf("", 50 - -28), appInstance.getContextStr() + "" + this.stream.getName()));
            }
		}
		
		// With an invalid license the chunk is dropped before ensureVideoPacket, so no fragment is
		// ever assembled; a null holder lets data through.
		if (this.licenseHolder != null && !this.licenseHolder.isValid())
			return;
		
		this.ensureVideoPacket(dataSize);

		if (this.videoPacket.addData(buf, off, len) == 0)
		{
			try
			{
				// The offset is applied before the codec config maps and timecode tracking see the
				// value, so config lookups use shifted timecodes too.
				timecode += this.videoOffset;
				
				int codecId = -1;
				boolean accept = true;
				boolean avcPacket = false;

				int byte1 = 0;
				int byte2 = 0;

				// The first FLV video tag byte holds the frame type in the high nibble and the
				// codec id in the low nibble, e.g. 0x17 gives codec 7 and frame type 1.
				if (dataSize >= 1)
				{
					byte1 = this.videoPacket.getFirstByte();
					codecId = (byte1 & 0x0f);
				}

				if (dataSize >= 2)
					byte2 = this.videoPacket.getSecondByte();

				// A two-byte packet qualifies as an AVC end or start marker when its first byte
				// has bits 0x40 and 0x10 set (frame type 5, for instance) and its second byte is 0
				// or 1. For example, 0x57 0x00 ends the sequence.
				if (dataSize == 2
						&& (byte1 & 0x50) == 0x50
						&& (byte2 == 0 || byte2 == 1)
					)
				{
					// The end marker itself is dropped. The start marker is dropped too, because
					// suppression is still on when it is checked, and only then is suppression
					// lifted. The packet after the start marker is therefore the first one
					// accepted again.
					avcPacket = true;

					boolean avcSequenceEnd = byte2 == 0;
					boolean avcSequenceStart = byte2 == 1;

					// suppress video after an end of sequence
					if (avcSequenceEnd)
					{
						this.videoSuppressed = true;
						this.videoResumed = false;
					}
					
					// resume video after a sequence start
					else if (avcSequenceStart)
					{
						this.videoResumed = true;
					}
				}

				// drop packets while video is suppressed
				if (this.videoSuppressed)
					accept = false;

				// stop video suppression
				if (this.videoResumed)
					this.videoSuppressed = false;

				// save codec id
				if (codecId != -1)
				{
					// Stored under the video config map lock because getVideoCodecId reads it
					// under the same monitor.
					synchronized(this.videoCodecConfigs)
					{
						this.videoCodecId = codecId;
					}
				}
				
				if (dataSize >= 2 && codecId != -1)
				{
					if (codecId == 7)
					{
						// convert byte stream (annex-b) to AVCC (mp4) format
						if (!avcPacket && byte2 == 1 && dataSize > 13)
						{
							// An AVC NAL unit packet (second byte 1) laid out as 5 header bytes, a
							// 4-byte length covering the rest and an Annex-B start code is
							// rewritten as length-prefixed NAL units. For dataSize 30, the length
							// must read 21 (30 - 9) and bytes 9..12 must be 00 00 00 01.
							byte[] data = this.videoPacket.getData();
							
							int offset = 5;
							int readLength = BufferUtils.byteArrayToInt(data, offset, 4);
							offset += 4;
							
							if (readLength == (dataSize-offset) && data[offset+0] == 0 && data[offset+1] == 0 && data[offset+2] == 0 && data[offset+3] == 1)
							{
								// The copy drops the 4-byte wrapper length, keeping the 5 header
								// bytes and putting the first start code at offset 5, so the new
								// buffer is 4 bytes shorter.
								byte[] newData = new byte[dataSize-4];
								System.arraycopy(data, 0, newData, 0, 5);
								System.arraycopy(data, 9, newData, 5, dataSize-9);
								
								this.videoPacket.setDataBuffer(newData);
								
								int lastNALStart=5;
								// Each start code found marks the end of the previous NAL unit,
								// whose 4-byte start code slot is overwritten with its length;
								// with start codes at 5 and 15 the slot at 5 receives 15 - 5 - 4 =
								// 6.
								for(int i = 9; i<newData.length-4; i++)
								{
									if(newData[i+0] == 0 && newData[i+1] == 0 && newData[i+2] == 0 && newData[i+3] == 1)
									{
										int lastNALLen = (i - lastNALStart - 4);
										BufferUtils.intToByteArray(lastNALLen, newData, lastNALStart, 4);
										lastNALStart = i;
									}
								}
								
								// The final NAL unit runs to the end of the buffer; with a 26-byte
								// buffer and the last start code at 15 its slot receives 26 - 15 -
								// 4 = 7.
								int lastNALLen = (newData.length - lastNALStart - 4);
								BufferUtils.intToByteArray(lastNALLen, newData, lastNALStart, 4);
							}
							
							int packetSize = this.videoPacket.getSize();
							
							// Runs on the payload after the 5-byte header using nalLengthSize; on
							// failure the error is logged and the packet is kept as it was.
							// packetSize is read again because the buffer may have changed length.
							if (this.fixNalLengths && packetSize > 5)
							{
								try
								{   
									byte[] newData = H264Utils.fixH264VideoNALLenStartcodeMix(this.videoPacket.getData(), 5, this.videoPacket.getSize()-5, this.nalLengthSize);
									this.videoPacket.setDataBuffer(newData);
								}
								catch(Exception e)
								{
									WMSLoggerFactory.getLogger(null).error(FileChunk.equals(102 + 18, "") + e.toString());
								}
								
								packetSize = this.videoPacket.getSize();
							}
							
							// When the FLV frame type and the one derived from the NAL units are
							// both in 1..3 and differ, the high nibble of byte 0 is replaced and
							// the codec id kept, e.g. 0x27 becomes 0x17 for a NAL key frame. A
							// failed extraction leaves nalFrameType at -1, so no rewrite happens.
							if (this.fixFrameType && packetSize > 5)
							{
								int nalFrameType = -1;

								try
								{   
									nalFrameType = H264Utils.extractFrameType(this.videoPacket.getData(), 5, this.videoPacket.getSize()-5);
								}
								catch(Exception e)
								{
									WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf("", 23 * 5) + e.toString());
								}
								
								int frameType = FLVUtils.getFrameType(byte1);
								if (frameType != nalFrameType
										&& frameType >= 1
										&& frameType <= 3
										&& nalFrameType >= 1
										&& nalFrameType <= 3
									)
								{
									data = this.videoPacket.getData();
									data[0] = (byte)((data[0] & 0x0F) | (nalFrameType << 4));
								}								
							}
						}						
						
						// avc sequence header
						if (!avcPacket && byte2 == 0)
						{
							// A second byte of 0 marks the sequence header. It is stored under its
							// timecode, replacing any config at the same timecode, becomes the
							// current config and is reported to the stream on every occurrence;
							// the codec 11 and 10 branches do the same.
							synchronized(this.videoCodecConfigs)
							{
								this.videoCodecConfigs.put(new Long(timecode),this.videoPacket);
								this.videoCodecConfigPacket.set(this.videoPacket);
								this.videoCodecConfigCount = this.videoCodecConfigs.size();
							}

							this.notifyCodecInfoVideo(codecId, this.videoPacket);
						}
					}
					else if (codecId == 11)
					{
						// mpeg2 config
						if (!avcPacket && byte2 == 0)
						{
							synchronized(this.videoCodecConfigs)
							{
								this.videoCodecConfigs.put(new Long(timecode),this.videoPacket);
								this.videoCodecConfigPacket.set(this.videoPacket);
								this.videoCodecConfigCount = this.videoCodecConfigs.size();
							}

							this.notifyCodecInfoVideo(codecId, this.videoPacket);
						}

					}
					else if (codecId == 10)
					{
						// mp4v config
						if (!avcPacket && byte2 == 0)
						{
							synchronized(this.videoCodecConfigs)
							{
								this.videoCodecConfigs.put(new Long(timecode),this.videoPacket);
								this.videoCodecConfigPacket.set(this.videoPacket);
								this.videoCodecConfigCount = this.videoCodecConfigs.size();
							}


							this.notifyCodecInfoVideo(codecId, this.videoPacket);
						}
					}
					else
					{
						// drop old codec config packets
						if (this.videoCodecConfigPacket.get() != null)
						{
							// Codecs without config packets: if a config was current, a null entry
							// at this timecode cuts later lookups off from the old config.
							synchronized(this.videoCodecConfigs)
							{
								this.videoCodecConfigs.put(new Long(timecode), null);
								this.videoCodecConfigPacket.set(null);
								this.videoCodecConfigCount = this.videoCodecConfigs.size();
							}
						}
						
						// Codec info for such codecs is reported once, on the first such packet;
						// the config branches above never clear this flag.
						if (this.firstVideoCodec)
						{
							this.notifyCodecInfoVideo(codecId, this.videoPacket);
							this.firstVideoCodec = false;
						}
					}
				}

				// The delta is measured against the last accepted video packet, and is 0 for the
				// first; a dropped packet does not move lastVideoTC.
				long timecodeDelta = 0;
				if (this.lastVideoTC != -1)
				{
					timecodeDelta = (timecode - this.lastVideoTC);
				}

				// log video packet info
				if (this.debugEnabled && this.logPackets)
				{
					String info = "" + dataSize;
					int infoPad = 5;
					while(info.length() < infoPad)
					{
						info = "" + info;
					}

					String firstByte = Base64.lastIndexOf("", 39 * 11) + this.videoPacket.getFirstByte();

					WMSLoggerFactory.getLogger(null).debug(
							FileChunk.equals(35 + 46, "") + this.getSrc()
							+ FileChunk.equals(23 * 35, "") + info
							+ FileChunk.equals(29 * 51, "") + this.lastVideoTC
							+ firstByte
							+ ""
							);
				}

				if (accept)
				{
					this.packetCount++;
		
					// save latest timecode for diagnosing missing packets
					this.lastVideoTC = timecode;

					// new packet has highest timecode so far
					if ((this.packetCount - this.maxTimecodeSeq.get()) > 10 || timecode > this.maxTimecodeRef.get())
					{
						// Example of the fallback: if the source restarts at timecode 0 while
						// maxTimecodeRef holds 90000, the lower value is adopted as soon as
						// packetCount is more than 10 past maxTimecodeSeq.
						this.maxTimecodeRef.set(timecode);
						this.maxTimecodeSeq.set(this.packetCount);				
					}
					
					// In sorting mode the sorter gets the packet with its wall-clock arrival time,
					// and sequence numbers are given at flush. Otherwise the packet is numbered
					// with packetCount and appended in arrival order.
					this.videoPacket.setTimecodes(timecodeDelta, timecode);
					
					// should we sort packets or is this mode disabled
					if (this.packetSorting)
						this.packetSorter.addVideo(this.videoPacket, System.currentTimeMillis());
					else
					{
						this.videoPacket.setSeq(this.packetCount);
						this.pendingPackets.add(this.videoPacket);
					}

					// The key frame is only remembered here; flushPackets moves it into
					// lastKeyFramePacket when it is published.
					boolean isOnMetadataUpdateRequired = FLVUtils.isVideoKeyFrame(this.videoPacket);
					if (isOnMetadataUpdateRequired)
					{	
						// remember the latest key frame
						this.keyFramePacket = this.videoPacket;
						
						if (this.logTimecodes)
						{
							long absTimecode = this.videoPacket.getAbsTimecode();
							long cts = absTimecode;
							
							// For AVC with at least 5 bytes, the 3-byte value at offset 2, the
							// composition time field of the FLV AVC header, is added to the
							// absolute timecode to log a presentation time.
							if (codecId == 7 && dataSize >= 5)
							{
								int offset = 2;
								cts += BufferUtils.byteArrayToLong(this.videoPacket.getData(), offset, 3);
							}
							
							WMSLoggerFactory.getLogger(null).info(Base64.lastIndexOf("", 124 + 119) + this.stream.getStreams().getAppInstance().getContextStr() + "" + this.stream.getName() + FileChunk.equals(100 - 70, "") + absTimecode + FileChunk.equals(51 + 54, "") + cts);
						}					
					}
							
					// The packet is already queued at this point. The runners receive it before
					// the flush check, and video never forces a flush, only feeding the interval
					// test.
					this.newPacket(this.videoPacket);
					
					// flush if maxtimecode has elapsed flush interval
					this.flushIfDue(timecode, false);
				}
			}
			catch(Exception e)
			{
				// An exception while processing a complete packet is logged at debug level and the
				// rest of its handling is skipped. The field is still cleared below, so the next
				// chunk starts a new packet.
				WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf("", 665 / 166) + e.toString());
			}

			// force creation of new packet
			this.videoPacket = null;
		}
	}

	/**
	 * Builds a MediaCodecInfoAudio and passes it to the stream. MP3 fields come from the frame
	 * header after the 1-byte FLV audio header, and AAC fields from the config after the 2-byte
	 * header; any other codec is reported with only its id. A parse failure or unusable header
	 * sends nothing.
	 */
	public void notifyCodecInfoAudio(int codecId, AMFPacket packet)
	{
		// 2 = mp3		
		// 10 = AAC 
		MediaCodecInfoAudio codecInfo = null;
		
		switch (codecId)
		{
			case 2:
				try
				{
					byte[] data = packet.getData();
					// A header needs 4 bytes after the FLV audio byte, so packets of 5 bytes or
					// fewer are skipped.
					if (data.length > (1+4))
					{
						// decode MP3 parameters 
						byte[] header = new byte[4];
						MP3HeaderData mp3Data = new MP3HeaderData();

						System.arraycopy(data, 1, header, 0, 4);
						// A zero result means no valid MPEG audio frame header was found, and no
						// codec info is sent.
						int headerBits = MP3BufferedDecoder.syncHeader((byte)0,header,mp3Data);
						if (headerBits != 0)
						{
							MP3BufferedDecoder.decodeHeader(headerBits, 0, mp3Data);

							int channels = 2;
							// MPEG audio mode 3 is single channel; stereo, joint stereo and dual
							// channel all report 2 channels.
							switch (mp3Data.h_mode)
							{
								case 0:
									channels = 2;
									break;
								case 1:
									channels = 2;
									break;
								case 2:
									channels = 2;
									break;
								case 3:
									channels = 1;
									break;
							}

							codecInfo = new MediaCodecInfoAudio();
							codecInfo.setCodecId(2);
							codecInfo.setAudioObjectType(MP3Utils.layerToObjectType(mp3Data.h_layer));
							codecInfo.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(mp3Data));
							codecInfo.setAudioChannels(channels);
							codecInfo.setAudioSampleFrequency(MP3BufferedDecoder.frequency(mp3Data));
						}						
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf("", 252 / 82) + this.stream.getContextStr() + FileChunk.equals(17 * 5, "") + e.toString());
				}
				
				break;
				
			case 10:
				try
				{
					byte[] data = packet.getData();
					int dataOffset = 2;
					AACFrame cc = AACUtils.decodeAACCodecConfig(data, dataOffset);
					if (cc != null)
					{
						// The codec config handed on is every byte after the 2-byte FLV AAC
						// header, e.g. 2 bytes of AudioSpecificConfig for a 4-byte packet.
						byte[] configBytes = new byte[data.length-dataOffset];
						System.arraycopy(data, dataOffset, configBytes, 0, configBytes.length);
						
						codecInfo = new MediaCodecInfoAudio();
						codecInfo.setCodecId(10);
						codecInfo.setAudioObjectType(cc.getProfileObjectType());
						codecInfo.setAudioSamplesPerFrame(cc.getSampleCount());
						codecInfo.setAudioChannels(cc.getChannels());
						codecInfo.setAudioSampleFrequency(cc.getSampleRate());
						codecInfo.setCodecConfig(configBytes);
					}		
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf("", 27 * 47) + this.stream.getContextStr() + FileChunk.equals(22 + 42, "") + e.toString());
				}			
			
			break;
			
			default:
				codecInfo = new MediaCodecInfoAudio();
				codecInfo.setCodecId(codecId);
				break;
		}
		
		
			
		// Listener failures are caught and logged, so they cannot abort the add method that
		// triggered the notification.
		if (codecInfo != null)
		{
			try
			{
				this.stream.notifyActionOnCodecInfoAudio(codecInfo);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf("", 2 + 70) + this.stream.getContextStr() + Base64.lastIndexOf("", 45 * 37) + e.toString());        		
			}
		}		
	}
	
	/**
	 * Builds a MediaCodecInfoVideo from a config packet, decoding the bytes after the 5-byte FLV
	 * video header with the decoder for codec 7, 11 or 10. Those same bytes are copied as the
	 * codec config. Any other codec is reported with only its id, and a failed decode sends
	 * nothing.
	 */
	public void notifyCodecInfoVideo(int codecId, AMFPacket packet)
	{
		// process codec info (H264 SPS/PPS, parameters, frame size, level)
		MediaCodecInfoVideo codecInfo = null;

		switch (codecId)
		{
			case 7:
				try
				{      
					byte[] data = packet.getData();
					H264CodecConfigInfo cc = H264Utils.decodeAVCC(data, 5);
					if (cc != null)
					{
						codecInfo = new MediaCodecInfoVideo();
						byte[] configBytes = new byte[data.length-5];
						System.arraycopy(data, 5, configBytes, 0, configBytes.length);

						codecInfo.setCodecId(codecId);
						codecInfo.setVideoLevel(cc.levelIDC);
						codecInfo.setVideoProfile(cc.profileIDC);
						codecInfo.setVideoWidth(cc.width);
						codecInfo.setVideoHeight(cc.height);
						codecInfo.setDisplayWidth(cc.displayWidth);
						codecInfo.setDisplayHeight(cc.displayHeight);
						codecInfo.setFrameRate(cc.frameRate);
						
						codecInfo.setCodecConfig(configBytes);
					}      
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(FileChunk.equals(3 * 11, "") + this.stream.getContextStr() + Base64.lastIndexOf("", 36 - 57) + e.toString());
				}
				
				break;
			
			case 11:
				try
				{
					byte[] data = packet.getData();
					MPEG2CodecConfigInfo cc = MPEG2Utils.decodeConfigBytes(data, 5, data.length-5);
					if (cc != null)
					{
						codecInfo = new MediaCodecInfoVideo();
						byte[] configBytes = new byte[data.length-5];
						System.arraycopy(data, 5, configBytes, 0, configBytes.length);

						codecInfo.setCodecId(codecId);
						codecInfo.setVideoLevel(cc.level);
						codecInfo.setVideoProfile(cc.profile);
						codecInfo.setVideoWidth(cc.frameWidth);
						codecInfo.setVideoHeight(cc.frameHeight);
						codecInfo.setDisplayWidth(cc.displayWidth);
						codecInfo.setDisplayHeight(cc.displayHeight);
						codecInfo.setFrameRate(cc.frameRate);
						
						codecInfo.setCodecConfig(configBytes);
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(FileChunk.equals(104 + 28, "") + this.stream.getContextStr() + Base64.lastIndexOf("", 43 * 11) + e.toString());
				}

				break;

			case 10:
				try
				{
					byte[] data = packet.getData();
				
					MPEG4CodecConfigInfo cc = MPEG4Utils.decodeConfigBytes(data, 5, data.length-5);
					if (cc != null)
					{
						codecInfo = new MediaCodecInfoVideo();
						byte[] configBytes = new byte[data.length-5];
						System.arraycopy(data, 5, configBytes, 0, configBytes.length);
						
						codecInfo.setCodecId(codecId);
						codecInfo.setVideoLevel(cc.level);
						codecInfo.setVideoProfile(cc.profile);
						codecInfo.setVideoWidth(cc.frameWidth);
						codecInfo.setVideoHeight(cc.frameHeight);
						codecInfo.setDisplayWidth(cc.displayWidth);
						codecInfo.setDisplayHeight(cc.displayHeight);
						codecInfo.setFrameRate(cc.frameRate);
						codecInfo.setCodecConfig(configBytes);
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(FileChunk.equals(63 * 57, "") + this.stream.getContextStr() + Base64.lastIndexOf("", 19 * 23) + e.toString());
				}
				break;
			default:
				codecInfo = new MediaCodecInfoVideo();
				codecInfo.setCodecId(codecId);
				break;
		}

		if (codecInfo != null)
		{
			try
			{
				this.stream.notifyActionOnCodecInfoVideo(codecInfo);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf("", -60 - -18) + this.stream.getContextStr() + Base64.lastIndexOf("", 15 - -8) + e.toString());        		
			}
		}
	}

	/**
	 * Same reset rule as startVideoPacket, applied to the data fragment.
	 */
	public void startDataPacket()
	{
		if (this.dataPacket != null)
		{
			WMSLoggerFactory.getLogger(null).warn(FileChunk.equals(1026 / 229, "") + this.stream.getContextStr() + FileChunk.equals(30 + 73, ""));
			this.dataPacket = null;
		}
	}

	/**
	 * Uses the same first-chunk license gate as addVideoData, then decodes each completed data
	 * packet as an AMF list. A metadata-style message whose second item is an object or mixed
	 * array is rebuilt into a metadata packet, merged with the previous one when merging is on.
	 * Every packet except a merge-complete one is queued and forces a flush; no offset is added to
	 * data timecodes.
	 */
	public void addDataData(byte[] buf, int off, int len, int dataSize, long timecode)
	{
		boolean firstCheck = false;    		
		synchronized(this.licenseLock)
		{
			if (this.firstPacketCheck)
			{
				firstCheck = true;
				this.firstPacketCheck = false;
			}
		}
		
		if (firstCheck)
		{
			IApplicationInstance appInstance = this.stream.getStreams().getAppInstance();

			int licenseFlags = 0;
			if (this.stream.isTranscodeResult())
			{
			    BigInteger biSrc = (BigInteger)MediaStreamBase.sinfo.get("");
				byte[] src = biSrc.toByteArray();
				byte[] csrc = (this.stream.getExt() + "" + this.stream.getName() + "" + BufferUtils.encodeHexString(src) + Base64.lastIndexOf("", 31 * 47)).getBytes();
				int csrcTs = 0x7FFFFFFF;
			    byte[] bArr = csrc;
			    for (int i = 0; i < bArr.length; i++)
			    {
			    	csrcTs = csrcTs + ((csrcTs << 1) + (csrcTs << 4) + (csrcTs << 7) + (csrcTs << 8) + (csrcTs << 24)) ^ bArr[i];
			    }
			    csrcTs = csrcTs & 0x7FFFFFFF;
			    if (csrcTs == ((MediaStream)stream).getTss())
			    	licenseFlags = 8;
			}
			this.licenseHolder = this.stream.getStreams().addLicense(this.stream, licenseFlags);
            if (this.licenseHolder != null)
            {
    			if (!this.licenseHolder.isValid())
   					WMSLoggerFactory.getLogger(LiveReceiver.class).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(145)).replace(Base64.lastIndexOf("", -33 - -46), appInstance.getContextStr() + "" + this.stream.getName()));
            }
		}
		
		if (this.licenseHolder != null && !this.licenseHolder.isValid())
			return;

		this.ensureDataPacket(dataSize);

		if (this.dataPacket.addData(buf, off, len) == 0)
		{
			boolean mergeOnMetadata = false;
			boolean mergeOnMetadataPacketComplete = false;
			
			try
			{
				byte[] data = this.dataPacket.getData();
				if (data != null && data.length > 0)
				{
					// decode amf data
					int dataOffset = 0;
					// A leading zero byte is skipped before AMF decoding.
					if (data[0] == 0)
						dataOffset += 1;

					AMFDataList amfdl = new AMFDataList(data, dataOffset, data.length-dataOffset);

					// Only lists with at least two items whose first item is an AMF0 string (type
					// 2) are inspected as named messages.
					if (amfdl.size() > 1 && amfdl.get(0).getType() == 2)
					{
						String name = amfdl.getString(0);

						mergeOnMetadata = this.stream.isMergeOnMetadata();
						
						// When the first string equals one particular name, that item is removed,
						// merging is forced and the message is marked merge-complete, which keeps
						// it out of the play queue further down.
						if (name.equals(Base64.lastIndexOf("", 1278 / 208)))
						{
							mergeOnMetadataPacketComplete = mergeOnMetadata = true;

							amfdl.remove(0);
						}

						if (amfdl.size() > 1 && amfdl.get(0).getType() == 2
								&& amfdl.getString(0).equalsIgnoreCase(Base64.lastIndexOf("", 43 - 12)))
						{
							int item1Type = amfdl.get(1).getType();
						
							// AMF0 type 3 is an object and type 8 a mixed (ECMA) array; other
							// payload types are not turned into metadata.
							if (item1Type == 3 || item1Type == 8)
							{
								// build a new metadata packet from the name value pairs
								AMFPacket onMetadataPacket = null;
								AMFDataObj newObj = new AMFDataObj();
								
								// Merging starts from the keys of the last built metadata packet,
								// and the new keys are written over them. For example, stored
								// width 640 and fps 30 plus a new width 1280 give width 1280 and
								// fps 30.
								if (mergeOnMetadata)
								{
									onMetadataPacket = this.metadataPacket.get();
									if (onMetadataPacket != null)
									{
										AMFDataList oldamfdl = null;
										// An old packet that fails to parse is ignored, and the
										// new values stand alone.
										try
										{
											oldamfdl = new AMFDataList(onMetadataPacket.getData());
										}
										catch(Exception e) {}
									
										if (oldamfdl != null && (oldamfdl.size() > 1))
										{
											int oldItem1Type = oldamfdl.get(1).getType();
											if (oldItem1Type == 3)
											{
												AMFDataObj oldObj = (AMFDataObj)oldamfdl.get(1);
												for(String k : oldObj.getKeys())
												{
													newObj.put(k,oldObj.get(k));
												}
											}
											else if (oldItem1Type == 8)
											{
												AMFDataMixedArray oldObj = (AMFDataMixedArray)oldamfdl.get(1);
												for(String k : oldObj.getKeys())
												{
													newObj.put(k,oldObj.get(k));
												}		
											}
										}
									}
								}
								
								if (item1Type == 3)
								{
									AMFDataObj obj = (AMFDataObj)amfdl.get(1);
									for(String k : obj.getKeys())
										newObj.put(k,obj.get(k));
								}
								else if (item1Type == 8)
								{
									AMFDataMixedArray mx = (AMFDataMixedArray)amfdl.get(1);
									for(String k : mx.getKeys())
										newObj.put(k,mx.get(k));		
								}
								
								// The rebuilt packet holds a name item and the merged object,
								// serialized into a type 18 (AMF0 data) packet with src 0.
								AMFDataList outlist = new AMFDataList();
								outlist.add(new AMFDataItem(FileChunk.equals(98 + 88, "")));
								outlist.add(newObj);
							
								byte[] outbytes = outlist.serialize();						
								
								onMetadataPacket = new AMFPacket(18, 0, outbytes.length);
								onMetadataPacket.addData(outbytes, 0, outbytes.length);							
								// The stream and the transcoder runner see the new packet before
								// it replaces the stored one; onStreamStart later hands the stored
								// packet to new players.
								this.stream.notifyActionOnMetaData(onMetadataPacket);
								
								this.newOnMetadata(onMetadataPacket, timecode, mergeOnMetadataPacketComplete);
								
								// Set the new metadata packet in the metadata packet reference
								this.metadataPacket.set(onMetadataPacket);
							}
						}
					}
				}
			}
			catch(Exception e)
			{
				// A decode failure is logged, and the packet still goes on to the queueing step
				// below.
				WMSLoggerFactory.getLogger(LiveReceiver.class).warn(Base64.lastIndexOf("", 991 / 177) + e.toString());
			}
			
			try
			{
				// Merge-complete messages only update the stored metadata; all other data packets
				// are queued like audio and video but do not update maxTimecodeRef.
				if (!mergeOnMetadataPacketComplete)
				{
					long timecodeDelta = 0;
					if (this.lastDataTC != -1)
						timecodeDelta = (timecode - this.lastDataTC);

					this.lastDataTC = timecode;
					
					this.packetCount++;

					this.dataPacket.setTimecodes(timecodeDelta, timecode);

					// should we sort packets or is this mode disabled
					if (this.packetSorting)
						this.packetSorter.addData(this.dataPacket, System.currentTimeMillis());
					else
					{
						this.dataPacket.setSeq(this.packetCount);
						this.pendingPackets.add(this.dataPacket);
					}
					
					// The runners receive the packet first; the flush below is forced, so data
					// packets are published at once without waiting for the interval.
					this.newPacket(this.dataPacket);
		
					// force a flush
					this.flushIfDue(timecode, true);
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf("", 33 - -45) + e.toString());
			}
			
			// force creation of new packet
			this.dataPacket = null;
		}
	}

	/**
	 * Tests the high nibble of an FLV audio tag byte for sound format 10, e.g. 0xAF gives 0xA0 =
	 * 160 and returns true.
	 */
	public boolean isAAC(int codecId)
	{
		return (codecId&0xF0) == 160;
	}
	
	/**
	 * Tests the low nibble of an FLV video tag byte for codec 7, e.g. 0x17 and 0x27 both return
	 * true.
	 */
	public boolean isH264(int codecId)
	{
		return (codecId&0x0F) == 7;
	}
	
	public void startAudioPacket()
	{
		if (this.audioPacket != null)
		{
			WMSLoggerFactory.getLogger(null).warn(Base64.lastIndexOf("", 1192 / 241) + this.stream.getContextStr() + FileChunk.equals(121 - 15, ""));
			this.audioPacket = null;
		}
	}

	/**
	 * Mirrors addVideoData for audio: same license gate and fragment handling, with the codec id
	 * taken from the high nibble of the first byte. AAC config packets (second byte 0) are stored
	 * and reported each time, and other codecs are reported once. Nothing sets accept to false, so
	 * every completed audio packet is queued.
	 */
	public void addAudioData(byte[] buf, int off, int len, int dataSize, long timecode)
	{
		boolean firstCheck = false;    		
		synchronized(this.licenseLock)
		{
			if (this.firstPacketCheck)
			{
				firstCheck = true;
				this.firstPacketCheck = false;
			}
		}
		
		if (firstCheck)
		{
			IApplicationInstance appInstance = this.stream.getStreams().getAppInstance();
			int licenseFlags = 0;
			if (this.stream.isTranscodeResult())
			{
			    BigInteger biSrc = (BigInteger)MediaStreamBase.sinfo.get("");
				byte[] src = biSrc.toByteArray();
				byte[] csrc = (this.stream.getExt() + "" + this.stream.getName() + "" + BufferUtils.encodeHexString(src) + Base64.lastIndexOf("", 891 / 176)).getBytes();
				int csrcTs = 0x7FFFFFFF;
			    byte[] bArr = csrc;
			    for (int i = 0; i < bArr.length; i++)
			    {
			    	csrcTs = csrcTs + ((csrcTs << 1) + (csrcTs << 4) + (csrcTs << 7) + (csrcTs << 8) + (csrcTs << 24)) ^ bArr[i];
			    }
			    csrcTs = csrcTs & 0x7FFFFFFF;
			    if (csrcTs == ((MediaStream)stream).getTss())
			    	licenseFlags = 8;				
			}
			this.licenseHolder = this.stream.getStreams().addLicense(this.stream, licenseFlags);
            if (this.licenseHolder != null)
            {
    			if (!this.licenseHolder.isValid())
   					WMSLoggerFactory.getLogger(LiveReceiver.class).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(145)).replace(Base64.lastIndexOf("", -7 - -44), appInstance.getContextStr() + "" + this.stream.getName()));
            }
		}
		
		if (this.licenseHolder != null && !this.licenseHolder.isValid())
			return;
		
		this.ensureAudioPacket(dataSize);

		// only process the packet if it is complete
		if (this.audioPacket.addData(buf, off, len) == 0)
		{
			try
			{
				timecode += this.audioOffset;
				
				int codecId = -1;
				boolean accept = true;
				
				int byte1 = 0;
				int byte2 = 0;

				// decode first byte
				if (dataSize >= 1)
				{
					byte1 = audioPacket.getFirstByte();
					// e.g. first byte 0xAF gives (0xAF >> 4) & 0x0F = 10, AAC; 0x2F gives 2, MP3.
					codecId = (byte1 >> 4) & 0x0F;
				}

				// decode second byte
				if (dataSize >= 2)
				{
					byte2 = this.audioPacket.getSecondByte();
				}

				// save codec id
				if (codecId != -1)
				{
					synchronized(this.audioCodecConfigs)
					{
						this.audioCodecId = codecId;
					}
				}

				// send audio decoder info
				if (dataSize >= 2 && codecId != -1)
				{
					// Only the AAC sequence header reaches the config map; raw AAC frames (second
					// byte 1) are queued without any codec notification.
					if (codecId == 10)
					{
						// check for header
						if (byte2 == 0)
						{
							// store aac audio config
							synchronized(this.audioCodecConfigs)
							{
								this.audioCodecConfigs.put(new Long(timecode),this.audioPacket);
								this.audioCodecConfigPacket.set(this.audioPacket);
								this.audioCodecConfigCount = this.audioCodecConfigs.size(); 
							}

							this.notifyCodecInfoAudio(codecId, this.audioPacket);	
							this.firstAudioCodec = false;
						}
					}
					else
					{
						// drop old codec config packets
						if (this.audioCodecConfigPacket.get() != null)
						{
							// As with video, switching to a codec without config packets inserts a
							// null entry, so later config lookups stop returning the old AAC
							// config.
							synchronized(this.audioCodecConfigs)
							{
								this.audioCodecConfigs.put(new Long(timecode), null);
								this.audioCodecConfigPacket.set(null);
								this.audioCodecConfigCount = this.audioCodecConfigs.size(); 
							}
						}						
 
						if (this.firstAudioCodec)
						{
							this.notifyCodecInfoAudio(codecId, this.audioPacket);	
							this.firstAudioCodec = false;
						}
					}
				}

				// calculate timecode delta
				long timecodeDelta = 0;
				if (this.lastAudioTC != -1)
				{
					timecodeDelta = (timecode - this.lastAudioTC);
				}

				// log audio packet info
				if (this.debugEnabled && this.logPackets)
				{
					String info = "" + dataSize;
					int infoPad = 5;
					while(info.length() < infoPad)
					{
						info = "" + info;
					}

					String firstByte = Base64.lastIndexOf("", 5 + 119) + this.audioPacket.getFirstByte();
					
					WMSLoggerFactory.getLogger(null).debug(
							Base64.lastIndexOf("", 54 - 52) + this.getSrc()
							+ FileChunk.equals(31 * 13, "") + info
							+ Base64.lastIndexOf("", 57 * 5) + this.lastAudioTC
							+ firstByte
							+ ""
							);
				}

				// send the message
				if (accept)
				{
					// increment external packet counter
					this.packetCount++;

					// save latest timecode for diagnosing missing packets
					this.lastAudioTC = timecode;
					
					// new packet has highest timecode so far
					if ((this.packetCount - this.maxTimecodeSeq.get()) > 10 || timecode > this.maxTimecodeRef.get())
					{
						// Audio feeds the same maxTimecodeRef rule as video, with the packet
						// counter shared by all three types.
						this.maxTimecodeRef.set(timecode);
						this.maxTimecodeSeq.set(this.packetCount);				
					}

					this.audioPacket.setTimecodes(timecodeDelta, timecode);

					// should we sort packets, or is this mode disabled
					if (this.packetSorting)
						this.packetSorter.addAudio(this.audioPacket, System.currentTimeMillis());
					else
					{
						this.audioPacket.setSeq(this.packetCount);
						this.pendingPackets.add(this.audioPacket);
					}
					
					// The runners receive the packet before the flush check; audio never forces a
					// flush and only advances maxTimecode for the interval test.
					this.newPacket(this.audioPacket);

					// if maxtimecode has elapsed flush interval, flush and clear sent packets
					this.flushIfDue(timecode, false);
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf("", -25 - -56) + e.toString());
			}

			// force creation of new packet
			this.audioPacket = null;
		}
	}

	/**
	 * Counts the packets in the currently published list, not pending ones or the total received.
	 */
	public int getPacketCount()
	{
		return this.packetList.get().size();
	}

	/**
	 * Returns -1 when the published list is empty, otherwise the absolute timecode of its last
	 * packet. In unsorted mode that is the last packet in arrival order, not necessarily the
	 * highest timecode.
	 */
	public long getLastPacketTC()
	{
		long timecode = -1;

		List packetList = this.packetList.get();
		int size = packetList.size();
		if (size > 0)
		{
			AMFPacket packet = (AMFPacket)packetList.get(size-1);
			timecode = packet.getAbsTimecode();
		}	

		return timecode;	
	}

	public long getFirstPacketTC()
	{
		long timecode = -1;

		List packetList = this.packetList.get();
		if (packetList.size() > 0)
		{
			AMFPacket packet = (AMFPacket)packetList.get(0);
			timecode = packet.getAbsTimecode();
		}
		
		return timecode;
	}

	public AMFPacket getLastPacket()
	{
		AMFPacket packet = null;

		List packetList = this.packetList.get();
		int size = packetList.size();
		if (size > 0)
			packet = (AMFPacket)packetList.get(size-1);

		return packet;
	}

	/**
	 * Records the last flushed timecodes as the last sent ones, then returns the published list
	 * itself, which callers share with other readers.
	 */
	public List<AMFPacket> getPlayPackets()
	{
		this.lastSentAudioTC = this.lastFlushAudioTC;
		this.lastSentVideoTC = this.lastFlushVideoTC;
		this.lastSentDataTC = this.lastFlushDataTC;
		
		return this.packetList.get();
	}

	/**
	 * Builds the next play list from a copy of the published one plus the newly released packets,
	 * trims it, records flush timecodes, swaps it into packetList and computes timecodeOffset.
	 * Runs only inside flushIfDue's flushLock block.
	 */
	private final void flushPackets(long maxTimecode, boolean isAudioUpdate, long currentTimeMillis)
	{
		List newPacketList = new ArrayList();
		newPacketList.addAll(this.packetList.get());
		int packetCount = 0;

		if (this.packetSorting)
		{
			AMFPacket keyFramePacket = null;

			// The sorter decides which held packets are released for this time and window. They
			// receive consecutive sentSeq numbers, and the last key frame among them becomes the
			// published key frame.
			List sortedPackets = this.packetSorter.getPackets(currentTimeMillis, this.packetSorterWindow);
			for(Object pkt : sortedPackets)
			{
				AMFPacket amfpkt = (AMFPacket)pkt;

				this.sentSeq++;
				amfpkt.setSeq(this.sentSeq);

				if (FLVUtils.isVideoKeyFrame(amfpkt))
					keyFramePacket = amfpkt;
				
				newPacketList.add(amfpkt);
				packetCount++;
			}

			if (keyFramePacket != null)
				this.lastKeyFramePacket.set(keyFramePacket);
		}
		else
		{
			// Note: this function depends upon the order of packets being preserved
			newPacketList.addAll(this.pendingPackets);

			packetCount = this.pendingPackets.size();
			this.pendingPackets.clear();

			if (this.keyFramePacket != null)
			{
				this.lastKeyFramePacket.set(this.keyFramePacket);
				this.keyFramePacket = null;
			}
		}

		// Trimming happens before publication, so readers do not see packets outside the latency
		// window.
		this.trim(newPacketList);

		int listCount = newPacketList.size();
			
		// save last flushed audio/video time for keeping track of A/V sync
		this.lastFlushAudioTC = this.lastAudioTC;
		// The flush timecodes copy the last received ones, and getPlayPackets later copies them
		// into the sent timecodes.
		this.lastFlushVideoTC = this.lastVideoTC;
		this.lastFlushDataTC = this.lastDataTC;

		this.packetList.set(newPacketList);

		// defer notifications to another thread
		if (this.notifyThreaded)
			this.notifyQueued();

		long offset = 0;
		
		// The first flush after a reset stores the wall-clock time and maxTimecode as a baseline,
		// and later flushes compare both elapsed amounts. E.g. baseline 10000 ms with maxTimecode
		// 0, then a flush at 12100 ms with maxTimecode 2000, gives offset 2100 - 2000 = 100.
		if (this.firstFlushTimecode == -1)
		{
			this.firstFlushTimecode = currentTimeMillis;
			this.firstMaxTimecode = this.maxTimecode;
		}	
		else
			offset = currentTimeMillis - this.firstFlushTimecode - (this.maxTimecode - this.firstMaxTimecode);  

		this.timecodeOffset = offset;

		if (this.debugEnabled)
		{
			long timecode = currentTimeMillis;													// time now
			// lastFlushTime is only updated here, inside the debug branch, so getLastFlushTime
			// stays -1 while debug logging is off.
			long timeDelta = this.lastFlushTime == -1 ? 0 : timecode - this.lastFlushTime;			// time since last flush

			this.lastFlushTime = timecode;

			WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf("", 57 * 23) + this.notifyThreaded + FileChunk.equals(-12 - 16, "") + packetCount + FileChunk.equals(87 - 22, "") + listCount + FileChunk.equals(28 - -16, "") + timeDelta + FileChunk.equals(49 * 47, "") + offset);
		}
	}

	/**
	 * Decides whether to publish, and does so under flushLock. A forced call (second argument
	 * true) flushes at once without touching maxTimecode or the interval baselines. Otherwise the
	 * highest timecode seen is raised, and a flush happens once stream time or wall-clock time has
	 * advanced flushIntervalMs past the last interval flush.
	 */
	private final void flushIfDue(long maxTimecode, boolean isAudioUpdate)
	{
		// a forced flush skips the interval check
		boolean doFlushNow = isAudioUpdate;
		long currentTimeMillis = System.currentTimeMillis();
		
		synchronized(flushLock)
		{
			if (!doFlushNow)
			{
				// flush if maxtimecode has triggered interval
				this.maxTimecode = maxTimecode > this.maxTimecode ? maxTimecode : this.maxTimecode;
				
				// The first call after a reset takes the current values as both baselines, so that
				// call cannot flush.
				this.lastFlushTimecode = this.lastFlushTimecode == -1 ? this.maxTimecode : this.lastFlushTimecode;
				this.realTimeNow = currentTimeMillis;					// Number of ms since 1970
				this.lastFlushRealTimecode = this.lastFlushRealTimecode == -1 ? this.realTimeNow  : this.lastFlushRealTimecode;
				
				
				// If packet timecode or real time interval has elapsed, flush and clear sent packets
				doFlushNow = ((this.maxTimecode >= this.lastFlushTimecode+this.flushIntervalMs) || (this.realTimeNow >= this.lastFlushRealTimecode+this.flushIntervalMs));
				if (this.debugEnabled)
				{
					WMSLoggerFactory.getLogger(null).debug(FileChunk.equals(31 + 103, "") 
							+ doFlushNow + "" + this.notifyThreaded + "" + this.flushIntervalMs 
							+ Base64.lastIndexOf("", 68 - 38) + this.maxTimecode + "" + (this.lastFlushTimecode+this.flushIntervalMs)
							+ Base64.lastIndexOf("", 33 * 21) + this.realTimeNow + "" + (this.lastFlushRealTimecode+this.flushIntervalMs)
							);
				}
				
				// Forced flushes skip this reset, so the next regular call can flush sooner than a
				// full interval after a forced one.
				if (doFlushNow)
				{
					this.lastFlushTimecode = this.maxTimecode;
					this.lastFlushRealTimecode = this.realTimeNow;
				}
			}
			
			if (doFlushNow)
				this.flushPackets(maxTimecode, isAudioUpdate, currentTimeMillis);
		}
	}

	public AMFPacket getLastKeyFrame()
	{
		return this.lastKeyFramePacket.get();
	}

	/**
	 * Removes stale packets from the head of the list in place, runs a deeper pass after three
	 * trims that removed nothing, and prunes the codec config maps against the first remaining
	 * packet. The first pass stops at the first packet inside the window, so it relies on the head
	 * of the list being in timecode order.
	 */
	public void trim(List<AMFPacket> newPacketList)
	{
		int count = 0;
		int listSize = newPacketList.size();
		
		if (listSize != 0)
		{
			AMFPacket packet = newPacketList.get(listSize - 1);

			long lastTimecode = packet.getAbsTimecode();
			long firstAllowedTimecode = lastTimecode - this.maxLatency;

			// drop packets older than the maximum latency
			while (listSize > 0)
			{
				// With maxLatency 8000 and last timecode 20000, leading packets below 12000 are
				// removed; a packet older than 12000 that sits behind a newer one survives this
				// pass.
				packet = newPacketList.get(0);
				long delta = packet.getAbsTimecode() - firstAllowedTimecode;

				if (delta < 0)
				{
					newPacketList.remove(0);
					listSize--;
					count++;
				}
				else
					break;
			}

			// Start or increment streak when packet send did not remove an item from the list
			if (count == 0)
			{
				this.trimStreak++;
			}
			else
			{
				this.trimStreak = 0;

				this.trimmed = true;
			}

			// The deep pass scans back from the newest packet to the last one older than the
			// window and drops it with everything before it. With limit 12000, timecodes [20500,
			// 11000, 20000] leave only [20000]. If no packet is older, i ends at -1 and nothing is
			// removed here.
			if (this.trimStreak >= 3 && listSize > 0)
			{
				int i = listSize - 1;
				// find most recent timecode ealier than firstAllowedTimecode
				while (i >= 0)
				{
					packet = newPacketList.get(i);

					// 1st packet with older timecode found
					if (packet.getAbsTimecode() < firstAllowedTimecode)
						break;

					i--;		
				}

				int count2 = 0;

				// remove previous packets
				for(int j = 0; j <= i; j++)
				{
					newPacketList.remove(0);
					count2++;
				}

				// limit the queue to maxPacketsPerSecond over the maximum latency
				listSize = newPacketList.size();
				if (this.maxPacketsPerSecond > 0)
				{
					// After the time cut, the oldest packets are removed until at most maxLatency
					// * maxPacketsPerSecond / 1000 remain.
					int maxPackets = ((this.maxLatency*this.maxPacketsPerSecond)/1000);
					if (listSize > maxPackets)
					{
						while(listSize > maxPackets)
						{
							newPacketList.remove(0);
							listSize--;
							count2++;
						}
					}
				}

				this.trimStreak = 0;
			}

			// trim audio codec config list
			if (this.audioCodecConfigCount > 10)
			{
				// Config pruning runs only above 10 entries. Configs older than the first queued
				// packet are counted, two of them are kept and the rest removed from the oldest
				// end. E.g. 12 entries with 7 older ones removes 5; with 2 or fewer older ones
				// nothing is removed.
				try
				{
					if (newPacketList.size() > 0)
					{
						packet = newPacketList.get(0);
						Long tc = packet.getAbsTimecode();
						Long configTC;
						int i = 0;
						synchronized(this.audioCodecConfigs)
						{
							Iterator<Long> iter = this.audioCodecConfigs.keySet().iterator();

							while(iter.hasNext())
							{
								// count codec configs older then 1st packet in list
								configTC = iter.next();
								if ((configTC).longValue() >= tc.longValue())
									break;
								i++;
							}

							// don't trim last two codec configs
							i -= 2;

							// old codec config found
							for(int c=0;c<i;c++)
							{
								configTC = this.audioCodecConfigs.firstKey();
								this.audioCodecConfigs.remove(configTC);

								if (this.audioCodecConfigs.size() <= 0)
									break;
							}
							this.audioCodecConfigCount = this.audioCodecConfigs.size();
						}
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(FileChunk.equals(113 + 124, "") + e.toString());
				}
			}

			// trim video codec config list
			if (this.videoCodecConfigCount > 10)
			{
				try
				{
					if (newPacketList.size() > 0)
					{
						packet = newPacketList.get(0);
						Long tc = packet.getAbsTimecode();
						Long configTC;
						int i = 0;
						synchronized(this.videoCodecConfigs)
						{
							Iterator<Long> iter = this.videoCodecConfigs.keySet().iterator();

							while(iter.hasNext())
							{
								// count codec configs older then 1st packet in list
								configTC = iter.next();
								if ((configTC).longValue() >= tc.longValue())
									break;
								i++;
							}

							// don't trim last two codec configs
							i -= 2;

							// old codec config found
							for(int c=0;c<i;c++)
							{
								configTC = this.videoCodecConfigs.firstKey();
								this.videoCodecConfigs.remove(configTC);

								if (this.videoCodecConfigs.size() <= 0)
									break;
							}

							this.videoCodecConfigCount = this.videoCodecConfigs.size();
						}
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf("", 175 / 39) + e.toString());
				}
			}
		}
	}

	public void trim()
	{
	}

	public int getMaximumLiveLatency()
	{
		return this.maxLatency;
	}

	/**
	 * Takes effect at the next trim, for both the latency window and the packet cap.
	 */
	public void setMaximumLiveLatency(int newValue)
	{
		this.maxLatency = newValue;
	}

	public int getSrc()
	{
		return src;
	}

	public void setSrc(int streamId)
	{
		this.src = streamId;
	}    

	/**
	 * Only the transcoder runner is shut down; packetizer and DVR runners are left as they are.
	 */
	public void shutdown()
	{
		if (this.transcoderRunner != null)
			this.transcoderRunner.shutdown();
	}
	
	/**
	 * Closes the transcoder runner, publishes pending packets with a forced flush, then clears
	 * published packets, metadata, codec configs, counters and timing. Unlike resetTimecodes it
	 * also zeroes packetCount and sentSeq. It keeps the codec ids and first-codec flags and does
	 * not reset the runners.
	 */
	public void close()
	{
		if (this.transcoderRunner != null)
			this.transcoderRunner.close();

		this.flushIfDue(0, true);

		// reset metadata, codec config packets and timecodes
		this.packetList.set(new ArrayList());
		this.flushedList.set(new ArrayList());
		this.lastKeyFramePacket.set(null);

		this.metadataPacket.set(null);

		// codec information properties
		this.audioCodecConfigs.clear(); // set of audio codec configuration packets and their timecodes
		this.audioCodecConfigCount = 0;
		this.audioCodecConfigPacket.set(null);

		// set of video codec configuration packets and their timecodes
		this.videoCodecConfigs.clear();
		this.videoCodecConfigCount = 0;
		this.videoCodecConfigPacket.set(null);

		this.keyFramePacket = null;				// temp key frame packet
		this.pendingPackets.clear();

		this.packetCount = 0;					// total packets received by stream
		this.sentSeq = 0;

		this.lastAudioTC = -1;
		this.lastVideoTC = -1;
		this.lastDataTC = -1;

		this.lastSentAudioTC = -1;
		this.lastSentVideoTC = -1;
		this.lastSentDataTC = -1;

		this.lastFlushAudioTC = -1;
		this.lastFlushVideoTC = -1;
		this.lastFlushDataTC = -1;

		this.videoSuppressed = false;
		this.videoResumed = false;

		// first flush packet info
		this.firstFlushTimecode = -1;
		this.firstMaxTimecode = -1;

		this.lastFlushTime = -1;				// actual time when last flush happened
		this.lastDebugTime = -1;

		this.maxTimecode = -1;
		this.lastFlushTimecode = -1;
		this.timecodeOffset = 0;		
		this.maxTimecodeRef.set(-1);
		this.maxTimecodeSeq.set(-1);
		
		this.trimStreak = 0;
		this.trimmed = false;
	}	
	
	/**
	 * Comes from maxTimecodeRef, which can decrease after a timecode restart, not from the field
	 * used for flush timing.
	 */
	public long getMaxTimecode()
	{
		return this.maxTimecodeRef.get();
	}
	
	public long getTimecodeOffset()
	{
		return this.timecodeOffset;		
	}
	
	/**
	 * Uses the highest of the three last received timecodes, raising a result below 0 to 0, and
	 * stores it as a global log value only when that value is not already set.
	 */
	public void updateLoggingValues()
	{
		long maxAllTimecode = Math.max(this.lastAudioTC, Math.max(this.lastVideoTC, this.lastDataTC));
		if (maxAllTimecode < 0)
			maxAllTimecode = 0;

		if (!WMSLoggerFactory.isGlobalLogValueSet(FileChunk.equals(8 + 39, "")))
		{
			WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf("", -33 - -57), new Long(maxAllTimecode));
		}
    }
	
	public long getLastReceivedAudioTC()
	{
		return this.lastAudioTC;
	}
	
	public long getLastReceivedVideoTC()
	{
		return this.lastVideoTC;
	}
	
	public long getLastReceivedDataTC()
	{
		return this.lastDataTC;
	}
	
	/**
	 * The sent timecodes change only when getPlayPackets is called.
	 */
	public long getLastSentAudioTC()
	{
		return this.lastSentAudioTC;
	}
	
	public long getLastSentVideoTC()
	{
		return this.lastSentVideoTC;
	}
	
	public long getLastSentDataTC()
	{
		return this.lastSentDataTC;
	}
	
	public long getLastFlushAudioTC()
	{
		return this.lastFlushAudioTC;
	}
	
	public long getLastFlushVideoTC()
	{
		return this.lastFlushVideoTC;
	}
	
	public long getLastFlushDataTC()
	{
		return this.lastFlushDataTC;
	}
	
	/**
	 * Stream-time baseline of the last interval flush, which forced flushes do not update; the
	 * next getter returns the wall-clock baseline, kept the same way.
	 */
	public long getLastFlushTimecode()
	{
		return this.lastFlushTimecode;
	}
	
	public long getLastFlushRTTimecode()
	{
		return this.lastFlushRealTimecode;
	}
	
	public long getLastFlushTime()
	{
		return this.lastFlushTime;
	}
	
	//////////////////////////
	// Codec config packets //
	//////////////////////////
	
	public AMFPacket getAudioCodecConfigPacket(long timecode)
	{
		// Returns the config stored exactly at the timecode, else the latest one before it, else
		// the oldest when all are later. Returns null when the map is empty or the chosen entry is
		// a codec-switch marker. E.g. with keys 1000 and 5000, 5000 gives the 5000 entry, while
		// 3000 and 500 both give the 1000 entry.
		AMFPacket result = null;
		Long timecodeKey = new Long(timecode);

		synchronized(this.audioCodecConfigs)
		{
			if (this.audioCodecConfigs.size() > 0)
			{
				SortedMap<Long,AMFPacket> tailMap = this.audioCodecConfigs.tailMap(timecodeKey);
				Long codecConfigTimecode;
				if (tailMap.size() > 0 && (codecConfigTimecode = tailMap.firstKey()).longValue() == timecode)
				{
					// a config exists exactly at the timecode
					result = tailMap.get(codecConfigTimecode);
				}
				else
				{
					// return the latest codec config older than the timecode, otherwise the oldest one
					SortedMap<Long,AMFPacket> headMap = this.audioCodecConfigs.headMap(timecodeKey);
					if (headMap.size() > 0)
					{
						codecConfigTimecode = headMap.lastKey();
						result = headMap.get(codecConfigTimecode);
					}
					else
					{
						result = this.audioCodecConfigs.get(this.audioCodecConfigs.firstKey());
					}
				}
			}
		}
		
		return result;
	}
	
	public void addAudioCodecConfigPacket(long timecode, AMFPacket packet)
	{
		// Replaces any entry at the same timecode and becomes the current config; trim prunes such
		// entries like received ones.
		synchronized(this.audioCodecConfigs)
		{
			this.audioCodecConfigs.put(new Long(timecode), packet);
			this.audioCodecConfigPacket.set(packet);
			this.audioCodecConfigCount = this.audioCodecConfigs.size();
		}
	}
	
	public AMFPacket getVideoCodecConfigPacket(long timecode)
	{
		// Same lookup rule as the audio variant, over the video config map.
		AMFPacket result = null;
		Long timecodeKey = new Long(timecode);
		
		synchronized(this.videoCodecConfigs)
		{
			if (this.videoCodecConfigs.size() > 0)
			{
				SortedMap<Long,AMFPacket> tailMap = this.videoCodecConfigs.tailMap(timecodeKey);
				Long codecConfigTimecode;
				if (tailMap.size() > 0 && (codecConfigTimecode = tailMap.firstKey()).longValue() == timecode)
				{
					// a config exists exactly at the timecode
					result = tailMap.get(codecConfigTimecode);
				}
				else
				{
					// return the latest codec config older than the timecode, otherwise the oldest one
					SortedMap<Long,AMFPacket> headMap = this.videoCodecConfigs.headMap(timecodeKey);
					if (headMap.size() > 0)
					{
						codecConfigTimecode = headMap.lastKey();
						result = headMap.get(codecConfigTimecode);
					}
					else
					{
						result = this.videoCodecConfigs.get(this.videoCodecConfigs.firstKey());
					}
				}
			}
		}
		
		return result;
	}
	
	public void addVideoCodecConfigPacket(long timecode, AMFPacket packet)
	{
		synchronized(this.videoCodecConfigs)
		{
			this.videoCodecConfigs.put(new Long(timecode), packet);
			this.videoCodecConfigPacket.set(packet);
			this.videoCodecConfigCount = this.videoCodecConfigs.size();
		}
	}

	/**
	 * Appends the stored metadata packet, if any, to a packet list being built for a starting
	 * player; absTimecode is not used.
	 */
	public void onStreamStart(List newPacketList, long absTimecode)
	{
		AMFPacket metadataPacket = this.metadataPacket.get();
		if (metadataPacket != null)
			newPacketList.add(metadataPacket);
	}

	public void flush()
	{
		// Forces a flush only when unsorted packets are pending. In sorting mode pendingPackets
		// stays empty, so this does nothing and sorted packets wait for the next regular flush.
		if (this.pendingPackets.size() > 0)
		{
			this.flushIfDue(0, true);
		}
	}
	
	public ILiveStreamPacketizer getLiveStreamPacketizer(String name)
	{
		return this.stream.getStreams().getLiveStreamPacketizer(this.stream.getName(), name, false);
	}

	/**
	 * Collects the names in the stream's packetizer list that the application's control accepts
	 * and that have a non-repeater definition with a particular property false. It stores the
	 * names with null values and creates the runner on the vhost handler pool only when at least
	 * one name qualified.
	 */
	private final void initPacketizerRunner()
	{
		int count = 0;
		IVHost vhost = null;
		Map<String, ILiveStreamPacketizer> liveStreamPacketizers = new HashMap<String, ILiveStreamPacketizer>();

		String listStr = this.stream.getLiveStreamPacketizerList();
		
		if (listStr != null && listStr.length() > 0)
		{
			IApplicationInstance appInstance = this.stream.getStreams().getAppInstance();
	
			if (appInstance != null)
			{
				appInstance.getStreams();
				this.stream.getName();
				
				vhost = appInstance.getVHost();
				LiveStreamPacketizerList packetizersList = vhost.getLiveStreamPacketizerList();
				
				// The list is split on one separator and each part trimmed, and parts left empty
				// are skipped.
				String[] packetizers = listStr.replace("", "").replace("", "").split(Base64.lastIndexOf("", -57 - -60));
				for(int i=0;i<packetizers.length;i++)
				{
					String name = packetizers[i].trim();
					if (name.length() > 0 && appInstance.getLiveStreamPacketizerControl().isLiveStreamPacketize(name, this.stream))
					{
						LiveStreamPacketizerItem packetizerDef = packetizersList.getLiveStreamPacketizerDef(name);
						if (packetizerDef != null)
						{
							if (!packetizerDef.isRepeater() && !packetizerDef.getProperties().getPropertyBoolean(Base64.lastIndexOf("", 7 * 49), false))
							{
								liveStreamPacketizers.put(name, null);
								count++;
							}
						}
					}
				}
			}
		}
		
		if (count > 0)
		{
			this.packetizerRunner = new LiveStreamPacketizerRunner(stream, vhost.getHandlerThreadPool());
			this.packetizerRunner.setLiveStreamPacketizers(liveStreamPacketizers);
		}
	}

	/**
	 * Handles each listed transcoder name that the application's control accepts and the vhost
	 * defines, creating an instance when transcoding is available; only instances with a license
	 * holder are kept. Loaded templates go through license counter validation, and every kept
	 * instance is registered with the server, stored on the stream and added to the runner's map.
	 * The runner is created only when at least one was kept.
	 */
	private final void initTranscoders()
	{
		int count = 0;
		IVHost vhost = null;
		Map<String, ILiveStreamTranscoder> liveStreamTranscoders = new HashMap<String, ILiveStreamTranscoder>();

		String listStr = this.stream.getLiveStreamTranscoderList();
		if (listStr != null && listStr.length() > 0)
		{
			IApplicationInstance appInstance = this.stream.getStreams().getAppInstance();
			if (appInstance != null)
			{
				appInstance.getStreams();
				this.stream.getName();
				
				vhost = appInstance.getVHost();

				LiveStreamTranscoderList transcoderList = vhost.getLiveStreamTranscoderList();

				String[] transcoders = listStr.replace("", "").replace("", "").split(Base64.lastIndexOf("", 373 / 101));
				for(int i=0;i<transcoders.length;i++)
				{
					String name = transcoders[i].trim();
					if (name.length() > 0 && appInstance.getLiveStreamTranscoderControl().isLiveStreamTranscode(name, this.stream))
					{
						LiveStreamTranscoderItem transcoderDef = transcoderList.getLiveStreamTranscoderDef(name);
						if (transcoderDef != null)
						{
							if (LiveStreamTranscoder.isTranscoderAvailable())
							{
								ILiveStreamTranscoder liveStreamTranscoder = LiveStreamTranscoderFactory.createInstance(this.stream, transcoderDef);
								
								if (liveStreamTranscoder != null)
								{
									LicenseHolder licenseHolder = liveStreamTranscoder.getLicenseHolder();
									if (licenseHolder != null)
									{
										liveStreamTranscoder.isTemplateLoaded();
										if (liveStreamTranscoder.isTemplateLoaded())
										{
											try
											{
										        int cnt = 1;
												BigInteger biSrc = (BigInteger)MediaStreamBase.sinfo.get(Base64.lastIndexOf("", 2 - -22));
										        BigInteger biDst = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.equals(1107 / 185, ""));
												byte[] src = biSrc.toByteArray();
												byte[] dst = biDst.toByteArray();
												
												byte[] msg1 = new byte[ModuleConnect.lc.length];
												byte[] msg2 = new byte[ModuleConnect.lc.length];
												System.arraycopy(ModuleConnect.lc, 0, msg1, 0, ModuleConnect.lc.length);
												System.arraycopy(ModuleConnect.lc, 0, msg2, 0, ModuleConnect.lc.length);
												for(int i1=0; i1<msg2.length; i1++)
												{
													msg2[i1] ^= src[(i1 + 11) % src.length];
												}
												
												boolean validMsg = false;
												LicenseCounter lc1 = Server.getInstance().getLicenseCounter(cnt);
												LicenseCounter lc2 = ((ApplicationInstance)appInstance).getLicenseCounter(cnt);
												// Validation and the accept or reject call happen
												// under the server-wide counter's monitor, so
												// concurrent registrations on counter 1 are handled
												// one at a time.
												synchronized (lc1)
												{
													validMsg = lc2.validateNewConnection(licenseHolder, msg1);
													if (validMsg)
														lc2.acceptConnection(licenseHolder, msg2);
													else
														lc2.rejectConnection(licenseHolder, 0, msg2);
												}

												// The buffers passed to the counter are compared
												// byte by byte with values recomputed from the
												// shared data, and any mismatch logs an error and
												// ends the JVM with System.exit(1).
												if (msg1 != null)
												{
													byte[] msg3 = new byte[ModuleConnect.lc.length];
													System.arraycopy(ModuleConnect.lc, 0, msg3, 0, ModuleConnect.lc.length);
													for(int i2=0; i2<ModuleConnect.lc.length; i2++)
													{
														msg3[i2] ^= dst[(i2 + 3) % dst.length];													
														msg3[i2] ^= src[(i2 + 8) % src.length];
														msg3[i2] ^= dst[(i2 + 2) % dst.length];													
														msg3[i2] ^= src[(i2 + 1) % src.length];
														if (msg3[i2] != msg1[i2])
														{
															WMSLoggerFactory.getLogger(LiveReceiver.class).error(FileChunk.equals(59 * 31, "") + msg1[i2] + "" + msg3[i2]);
															System.exit(1);
														}
													}
												}
												if (msg2 != null)
												{
													byte[] msg4 = new byte[ModuleConnect.lc.length];
													System.arraycopy(ModuleConnect.lc, 0, msg4, 0, ModuleConnect.lc.length);
													for(int i3=0; i3<ModuleConnect.lc.length; i3++)
													{
														byte orig = msg4[i3];
														byte step1 = msg4[i3] ^= src[(i3 + 11) % src.length];
														byte step2 = msg4[i3] ^= dst[(i3 + 8) % dst.length];
														if (msg2[i3] != msg4[i3])
														{
															WMSLoggerFactory.getLogger(null).error(FileChunk.equals(15 - -22, "") + i3 + FileChunk.equals(45 * 9, "") + msg2[i3] + Base64.lastIndexOf("", 9 * 59) + msg4[i3] + Base64.lastIndexOf("", 82 - 62) + orig + "" + step1 + "" + step2 + "" + FileChunk.equals(84 - 27, "") + src.length + "" + dst.length + Base64.lastIndexOf("", 58 + 55) + msg2.length + "" + ModuleConnect.lc.length + "" + msg4.length + "");
															System.exit(1);
														}
													}											
												}
												// A rejected connection only logs a warning; any
												// exception in this validation block is swallowed by
												// the empty catch below, and the transcoder is still
												// registered and kept.
												if (!validMsg)
													WMSLoggerFactory.getLogger(LiveReceiver.class).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(146)).replace(FileChunk.equals(1053 / 247, ""), appInstance.getContextStr() + "" + this.stream.getName()));
											}
											catch (Exception e)
											{
											}
										}
								        try
								        {
									        BigInteger biSrc = (BigInteger)MediaStreamBase.sinfo.get(Base64.lastIndexOf("", 13 * 23));
									        BigInteger biDst = (BigInteger)MediaStreamBase.sinfo.get(Base64.lastIndexOf("", 357 / 101));
											byte[] src = biSrc.toByteArray();
											byte[] dst = biDst.toByteArray();

											byte[] msg = new byte[ModuleConnect.lc.length];
											System.arraycopy(ModuleConnect.lc, 0, msg, 0, ModuleConnect.lc.length);
											for(int i2=0; i2<msg.length; i2++)
											{
												msg[i2] ^= src[(i2 + 11) % src.length];
											}
											// Failures here are also swallowed by the empty catch
											// below, so the transcoder is added to the stream
											// either way.
											Server.getInstance().registerLiveStreamTranscoder(liveStreamTranscoder, msg);
											if (msg != null)
											{
												byte[] msg2 = new byte[ModuleConnect.lc.length];
												System.arraycopy(ModuleConnect.lc, 0, msg2, 0, ModuleConnect.lc.length);
												for(int i1=0; i1<ModuleConnect.lc.length; i1++)
												{
													msg2[i1] ^= src[(i1 + 11) % src.length];
													msg2[i1] ^= dst[(i1 + 13) % dst.length];
													if (msg2[i1] != msg[i1])
													{
														WMSLoggerFactory.getLogger(LiveReceiver.class).error(Base64.lastIndexOf("", 678 / 177) + msg[i1] + "" + msg2[i1]);
														System.exit(1);
													}
												}											
											}
								        }
								        catch (Exception e)
								        {
								        }
										
										this.stream.putLiveStreamTranscoder(name, liveStreamTranscoder);
										liveStreamTranscoders.put(name, liveStreamTranscoder);
										count++;
									}	
								}
							}
						}
					}
				}
			}
		}

		if (count > 0)
		{
			this.transcoderRunner = new LiveStreamTranscoderRunner(stream, vhost.getHandlerThreadPool());
			this.transcoderRunner.setLiveStreamTranscoders(liveStreamTranscoders);
		}
	}

	/**
	 * Returns at once when a particular class cannot be loaded. Otherwise each listed name that
	 * the DVR control accepts and the vhost defines gets a recorder from the stream registry.
	 * Recorders with a license holder go through the same counter validation as transcoders, on
	 * counter 3, and are stored on the stream and in the runner's map.
	 */
	private final void initDvrRunner()
	{
		int count = 0;
		IVHost vhost = null;
		
		 try
		 {
			Class.forName(FileChunk.equals(994 / 242, ""));
		 }
		 catch(ClassNotFoundException e)
		 {
			 // DVR classes not available
			 return;
		 }
		 
		Map<String, ILiveStreamDvrRecorder> liveStreamDvrs = new HashMap<String, ILiveStreamDvrRecorder>();
		
		String listStr = this.stream.getDvrRecorderList();
		
		if (listStr != null && listStr.length() > 0)
		{
			IApplicationInstance appInstance = this.stream.getStreams().getAppInstance();
	
			if (appInstance != null)
			{
				vhost = appInstance.getVHost();
				DvrRecorderList dvrRecorderList = vhost.getDvrRecorderList();
				
				String[] packetizers = listStr.replace("", "").replace("", "").split(FileChunk.equals(134 / 32, ""));
				for(int i=0;i<packetizers.length;i++)
				{
					String name = packetizers[i].trim();
					if (name.length() > 0 && appInstance.getLiveStreamDvrRecorderControl().shouldDvrRecord(name, this.stream))
					{
						Object dvrDef = dvrRecorderList.getDvrRecorderDef(name);
						if (dvrDef != null)
						{
							ILiveStreamDvrRecorder liveStreamDvr = this.stream.getStreams().getDvrRecorder(this.stream.getName(), name, true);
							if (liveStreamDvr != null)
							{
								LicenseHolder licenseHolder = liveStreamDvr.getLicenseHolder();
								if (licenseHolder != null)
								{
									// Unlike initTranscoders, nothing here catches exceptions. A
									// failure propagates to initPacketizers and leaves needDvrInit
									// set, so it is retried on the next packet, and the add
									// method's catch skips that packet's flush check.
									int cnt = 3;
									BigInteger biSrc = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.equals(46 + 61, ""));
							        BigInteger biDst = (BigInteger)MediaStreamBase.sinfo.get(Base64.lastIndexOf("", 118 + 40));
									byte[] src = biSrc.toByteArray();
									byte[] dst = biDst.toByteArray();
									
									byte[] msg1 = new byte[ModuleConnect.lc.length];
									byte[] msg2 = new byte[ModuleConnect.lc.length];
									System.arraycopy(ModuleConnect.lc, 0, msg1, 0, ModuleConnect.lc.length);
									System.arraycopy(ModuleConnect.lc, 0, msg2, 0, ModuleConnect.lc.length);
									for(int i1=0; i1<msg2.length; i1++)
									{
										msg2[i1] ^= src[(i1 + 11) % src.length];
									}
									
									boolean validMsg = false;
									LicenseCounter lc1 = Server.getInstance().getLicenseCounter(cnt);
									LicenseCounter lc2 = ((ApplicationInstance)appInstance).getLicenseCounter(cnt);
									synchronized (lc1)
									{
										validMsg = lc2.validateNewConnection(licenseHolder, msg1);
										if (validMsg)
											lc2.acceptConnection(licenseHolder, msg2);
										else
											lc2.rejectConnection(licenseHolder, 0, msg2);
									}

									if (msg1 != null)
									{
										byte[] msg3 = new byte[ModuleConnect.lc.length];
										System.arraycopy(ModuleConnect.lc, 0, msg3, 0, ModuleConnect.lc.length);
										for(int i2=0; i2<ModuleConnect.lc.length; i2++)
										{
											msg3[i2] ^= dst[(i2 + 3) % dst.length];													
											msg3[i2] ^= src[(i2 + 8) % src.length];
											msg3[i2] ^= dst[(i2 + 2) % dst.length];													
											msg3[i2] ^= src[(i2 + 1) % src.length];
											if (msg3[i2] != msg1[i2])
											{
												WMSLoggerFactory.getLogger(LiveReceiver.class).error(Base64.lastIndexOf("", 101 + 54) + msg1[i2] + "" + msg3[i2]);
												System.exit(1);
											}
										}
									}
									if (msg2 != null)
									{
										byte[] msg4 = new byte[ModuleConnect.lc.length];
										System.arraycopy(ModuleConnect.lc, 0, msg4, 0, ModuleConnect.lc.length);
										for(int i3=0; i3<ModuleConnect.lc.length; i3++)
										{
											byte orig = msg4[i3];
											byte step1 = msg4[i3] ^= src[(i3 + 11) % src.length];
											byte step2 = msg4[i3] ^= dst[(i3 + 8) % dst.length];
											if (msg2[i3] != msg4[i3])
											{
												WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf("", 63 - 4) + i3 + Base64.lastIndexOf("", 1140 / 195) + msg2[i3] + FileChunk.equals(46 - 55, "") + msg4[i3] + FileChunk.equals(32 - 60, "") + orig + "" + step1 + "" + step2 + "" + FileChunk.equals(47 * 43, "") + src.length + "" + dst.length + Base64.lastIndexOf("", 58 - 48) + msg2.length + "" + ModuleConnect.lc.length + "" + msg4.length + "");
												System.exit(1);
											}
										}											
									}
									// A rejected connection only logs a warning; the recorder is
									// still stored and counted.
									if (!validMsg)
										WMSLoggerFactory.getLogger(LiveReceiver.class).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(146)).replace(Base64.lastIndexOf("", 360 / 66), appInstance.getContextStr() + "" + this.stream.getName()));

									this.stream.putDvrRecorder(name, liveStreamDvr);
									liveStreamDvrs.put(name, liveStreamDvr);
									count++;
								}
							}
						}
					}
				}
			}
		}
		
		if (count > 0)
		{
			this.dvrRunner = new LiveStreamDvrRunner(stream, vhost.getHandlerThreadPool());
			this.dvrRunner.setLiveStreamDvrs(liveStreamDvrs);
		}
		
	}

	/**
	 * Read under the same monitor that addVideoData uses when storing the id.
	 */
	public int getVideoCodecId()
	{
		synchronized(this.videoCodecConfigs)
		{
			return this.videoCodecId;
		}
	}

	public int getAudioCodecId()
	{
		synchronized(this.audioCodecConfigs)
		{
			return this.audioCodecId;
		}
	}

	public void setVideoCodecId(int videoCodecId)
	{
		synchronized(this.audioCodecConfigs)
		{
			this.videoCodecId = videoCodecId;
		}
	}

	public void setAudioCodecId(int audioCodecId)
	{
		synchronized(this.audioCodecConfigs)
		{
			this.audioCodecId = audioCodecId;
		}
	}
	
	/**
	 * Reports whether the required tracks are usable: an unknown codec id fails. AAC audio and AVC
	 * video also need at least one config map entry, and null codec-switch markers count as
	 * entries. E.g. audio required with codec 10 and an empty map gives false.
	 */
	public boolean isPublishStreamReady(boolean isAudioRequired, boolean isVideoRequired)
	{
		boolean result = true;
		
		int codecId = -1;
		int configCount = 0;
		
		if (isAudioRequired)
		{
			codecId = this.getAudioCodecId();
			if (codecId != -1)
			{
				if (codecId == 10)
				{
					synchronized(this.audioCodecConfigs)
					{
						configCount = this.audioCodecConfigs.size();
					}
					
					if (configCount <= 0)
						result = false;					
				}
			}
			else
				result = false;
		}
		
		if (isVideoRequired)
		{
			codecId = this.getVideoCodecId();
			if (codecId != -1)
			{
				if (codecId == 7)
				{
					synchronized(this.videoCodecConfigs)
					{
						configCount = this.videoCodecConfigs.size();
					}
					
					if (configCount <= 0)
						result = false;					
				}
			}
			else
				result = false;
		}
		
		return result;
	}

	public int getMaximumPacketsPerSecond()
	{
		return this.maxPacketsPerSecond;
	}

	public void setMaximumPacketsPerSecond(int newValue)
	{
		this.maxPacketsPerSecond = newValue;
	}

    /**
     * Drains notifyQueue one token at a time, calling doIdle on the client of every play stream
     * with this stream's name for each token. When the queue is empty, processingCompleted is set
     * back to true under the queue lock, which tells notifyQueued to submit it again.
     */
    class ThreadedNotify implements Runnable
    {
    	private IMediaStream stream = null;
    	private IApplicationInstance appInstance = null;

    	public List notifyQueue = new ArrayList();
    	public boolean processingCompleted = true;

    	ThreadedNotify(IMediaStream stream)
    	{
    		this.stream = stream;
			this.appInstance = this.stream.getStreams().getAppInstance();
    	}

    	public void run()
    	{
    		while(true)
    		{
    			synchronized(this.notifyQueue)
    			{
    				if (this.notifyQueue.size() == 0)
    				{
    					this.processingCompleted = true;
    					break;
    				}

    				// The tokens are null placeholders and only their count matters, so tokens
    				// added during a pass are handled by the same run.
    				this.notifyQueue.remove(0);
    			}

    			List playClients = this.appInstance.getPlayStreamsByName(this.stream.getName());
    			if (playClients != null)
    			{
	    			for (Object cl : playClients) 
	    			{
	    				// Each play stream's client is cast to Client to reach doIdle.
	    				Client client = (Client)((IMediaStream)cl).getClient();	
	    				client.doIdle();
	    			}
    			}
    		}

    	}
    }

    /**
     * Adds one token and submits threadedNotify to the pool only when the previous run has found
     * the queue empty, so runs do not pile up. Debug output logs the published list size and the
     * time since the previous call.
     */
    private final void notifyQueued()
    {
    	boolean notify = false;
    	synchronized(this.threadedNotify.notifyQueue)
    	{
    		this.threadedNotify.notifyQueue.add(null);

    		if (this.threadedNotify.processingCompleted)
    		{
    			this.threadedNotify.processingCompleted = false;
    			notify = true;
    		}
    	}

    	if (notify)
    		threadPool.execute(this.threadedNotify);

		if (this.debugEnabled)
		{
			long cms = System.currentTimeMillis();
			long timeDelta = this.lastDebugTime == -1 ? 0 : cms - this.lastDebugTime; // time since last debug output

			this.lastDebugTime = cms;

			WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf("", -40 - -47) + this.packetList.get().size() + FileChunk.equals(43 * 41, "") + timeDelta);
		}
    }
}
