/*
 * Packetizes a live media stream into numbered chunks of transport-stream or raw MP3/AAC bytes and
 * publishes text playlists that list the newest chunks. Packets enter through internalHandlePacket
 * and go to a CupertinoPacketHandler, which is handed this object as its chunk writer; startChunk,
 * addToChunk and endChunk then convert packet groups with CupertinoTSPacketizer, interleave audio
 * and video by timecode in sortTS, and pass each block through encryptTS before it is appended to
 * the open chunk. endChunkTS files the finished chunk in a sorted map, trims old chunks and
 * repeater holders, and rebuilds the playlist, all under chunkLock, then publishes the strings
 * under playlistLock. When audioOnly is set, a second audio-only rendition follows the same path
 * through its own chunk, encryptor and playlist, and encryption state is shared under encLock.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * The object is its own default chunk writer (chunkWriter starts as this), so the packet handler's
 * chunk callbacks land back in the methods below unless setChunkWriter swaps them before the
 * handler is configured.
 */
public class LiveStreamPacketizerCupertino extends LiveStreamPacketizerBase implements ICupertinoChunkWriter
{
	/**
	 * Values for streamMode; TS is the muxed audio plus video mode, while the two audio modes make
	 * addToChunk convert audio with the MP3 or AAC routines and make startChunk open the chunk
	 * with an ID3 header instead of a TS header.
	 */
	public static final int		STREAMMODE_TS = 1;
	public static final int		STREAMMODE_MP3 = 2;
	public static final int		STREAMMODE_AAC = 3;					// raw aac

	/**
	 * Upper bound on chunks kept in each of videoChunks and audioChunks; trimAudioChunks and
	 * trimVideoChunksAndRepeaters drop the lowest chunk indexes once a map grows past it.
	 */
	public static final int		MAXCHUNKCOUNT = 10;
	public static final int		MAXCHUNKLOGCOUNT = 10;
	/**
	 * Number of newest chunks listed in each playlist; with fewer chunks stored, all of them are
	 * listed.
	 */
	public static final int		PLAYLISTCHUNKCOUNT = 3;
	/**
	 * Repeater holders are kept for this many chunks behind the newest one; with newest chunk 12
	 * and a value of 3, holders for chunks 9 and above survive.
	 */
	public static final int		REPEATERCHUNKCOUNT = 3;

	/**
	 * Chunk durations are in milliseconds; besides going to the packet handler, the target also
	 * seeds the playlist's maximum duration and sets the ceiling (five times the target) above
	 * which that maximum is reset.
	 */
	public static final int		CHUNKDURATIONTARGET = 10000;		// 10 seconds
	public static final int		CHUNKDURATIONTOLERANCE = 500;		// 1/2 a second

	public static final int		PLAYSTARTTOLERANCE = 500;			// 1/2 a second

	public static final int		AUDIOGROUPCOUNT = 3;

	/**
	 * Handed to the packet handler unchanged; its meaning inside the handler is decided there.
	 */
	public static final int		WAITFORCODECTIME = 8000;			// 8 seconds

	/**
	 * The defaults below are overridden in init from properties, then copied into the packet
	 * handler by configurePacketHandler, so changes made after that copy do not reach the handler
	 * until the next reset.
	 */
	private int					maxChunkCount = MAXCHUNKCOUNT;				// maximum chunks kept
	/**
	 * Zero logs every chunk; any other value logs only chunks whose index is at or below it.
	 */
	private int					maxChunkLogCount = MAXCHUNKLOGCOUNT;		// enable chunk log for the first n chunks
	private int					playlistChunkCount = PLAYLISTCHUNKCOUNT;	// chunks in active playlist
	private int					repeaterChunkCount = REPEATERCHUNKCOUNT;	// chunks in repeater cache

	private int					chunkDurationTarget = CHUNKDURATIONTARGET;
	private int					chunkDurationTolerance = CHUNKDURATIONTOLERANCE;
	private int					audioGroupCount = AUDIOGROUPCOUNT;
	private int					waitForCodecTime = WAITFORCODECTIME;
	private boolean				forceH264BaselineProfile = false;
	private boolean				audioOnly = false;
	/**
	 * A negative value leaves the AAC profile untouched; zero or more is handed to the TS
	 * packetizer and logged by name in init.
	 */
	private int					forceAACProfile = -1;
	private boolean				debugAACTimecodes = false;
	private boolean				debugMP3Timecodes = false;

	private int					maxSaveHolderSize = 500;
	private int					maxChunkKeyCount = 50;
	private boolean				chunkBreakOnPTS = true;
	private int					packetSortTime = 0;

	/**
	 * encUrlBase, useModEncryption and repeaterKey pick which of the three key sources init uses
	 * and whether keys can be turned into, or recovered from, repeater bytes.
	 */
	private String				encUrlBase = null;
	private boolean				useModEncryption = false;
	private String				repeaterKey = null;

	private boolean				playlistTagsEnabled = true;

	private boolean				debugChunkStats = false;

	private String				titleStr = "";

	/**
	 * Stored on every chunk and used to choose between two tag values in both playlists.
	 */
	private boolean				cacheable = false;

	/**
	 * Guards both chunk maps, repeaterHolders and the bitrate calculators; playlist rebuilds also
	 * run while it is held.
	 */
	private	Object						chunkLock = new Object();
	/**
	 * Keyed by chunk index; the TreeMap order lets trimming treat firstKey as the oldest chunk and
	 * lets the playlist builders address chunks as the first index plus an offset.
	 */
	private SortedMap<Integer, LiveStreamPacketizerCupertinoChunk> videoChunks = new TreeMap<Integer, LiveStreamPacketizerCupertinoChunk>();
	private SortedMap<Integer, LiveStreamPacketizerCupertinoChunk> audioChunks = new TreeMap<Integer, LiveStreamPacketizerCupertinoChunk>();
	/**
	 * Incremented at every startChunk and used as the new chunk's index, the encryptor's index and
	 * the key-refresh index, so the first chunk is numbered 1.
	 */
	private int					chunkCounter = 0;
	private int					completedChunkCount = 0;
	String playlistStr = FileChunk.equals(-28 - 25, "");
	String codecsStr = null;
	String resolutionStr = null;
	String playlistAudioStr = FileChunk.equals(27 * 45, "");
	String codecsAudioStr = null;
	/**
	 * Guards playlistStr, codecsStr, resolutionStr, playlistAudioStr and codecsAudioStr, which are
	 * only ever replaced whole by the playlist builders.
	 */
	private Object				playlistLock = new Object();

	/**
	 * Shared by both start methods, so only the first repeater-fed chunk start, audio or video,
	 * tries to recover the key from repeater bytes.
	 */
	private boolean				encKeyInitialized = false;

	private CupertinoTSPacketizer	tsPacketizer = new CupertinoTSPacketizer();
	private CupertinoPacketHandler	packetHandler = new CupertinoPacketHandler();

	/**
	 * Each repeater holder takes the next value and is appended in that order; getRepeaterItems
	 * turns a sequence number into a list position by subtracting the first holder's sequence,
	 * which relies on holders being consecutive and removed only from the front.
	 */
	private long				repeaterSequence = 0;
	private List<CupertinoRepeaterHolder>	repeaterHolders = new ArrayList<CupertinoRepeaterHolder>();

	/**
	 * The codec ids stay -1 until the first startChunk; while either is -1, sortTS skips the
	 * timecode interleave and forwards every block at once.
	 */
	private int						streamMode = -1;
	private int						videoCodecId = -1;
	private int						audioCodecId = -1;
	/**
	 * Open chunk objects; null between endChunk and the next startChunk.
	 */
	private LiveStreamPacketizerCupertinoChunk	currentVideoChunk = null;
	private LiveStreamPacketizerCupertinoChunk	currentAudioChunk = null;
	/**
	 * The codec info of the previous finished chunk, compared with the next one to flag a codec
	 * change; cleared on reset so the first chunk after a reset is never flagged.
	 */
	private MediaCodecInfoVideo		lastCodecInfoVideo = null;
	private MediaCodecInfoAudio		lastCodecInfoAudio = null;
	private MediaCodecInfoAudio		lastAudioOnlyCodecInfo = null;
	/**
	 * Guards encInfo, both encryptors and the key fields changed during repeater recovery.
	 */
	private Object						encLock = new Object();
	private CupertinoEncInfo				encInfo = null;
	private CupertinoEncryptor			encryptor = null;
	private CupertinoEncryptor			audioEncryptor = null;
	/**
	 * One-block look-behind per rendition: encryptTS keeps the newest block here and only encrypts
	 * and stores it when the next block, or the null flush, shows whether it was the last one.
	 */
	private CupertinoTSHolder			currentVideoTSHolder = null;
	private CupertinoTSHolder			currentAudioTSHolder = null;
	/**
	 * Per-track queues for sortTS's timecode interleave; they are drained on flush at the end of
	 * each chunk.
	 */
	private List<CupertinoTSHolder>	audioHolders = new ArrayList<CupertinoTSHolder>();
	private List<CupertinoTSHolder>	videoHolders = new ArrayList<CupertinoTSHolder>();

	private BitrateCalculator			videoBitrateCalculator = new BitrateCalculator();
	private BitrateCalculator			audioBitrateCalculator = new BitrateCalculator();
	/**
	 * Caller-filled ID3 frames serialized at the start (header) and end (footer) of every chunk;
	 * their sizes are also added to the bitrate estimates.
	 */
	private ID3Frames					id3HeaderFrames = new ID3Frames();
	private ID3Frames					id3FooterFrames = new ID3Frames();
	private ID3Frames					id3HeaderFramesAudio = new ID3Frames();
	private ID3Frames					id3FooterFramesAudio = new ID3Frames();
	private ICupertinoChunkWriter			chunkWriter = (ICupertinoChunkWriter)this;
	/**
	 * When set, it fills ID3 frames for data packets in addToChunk; with no handler, data packets
	 * produce no blocks.
	 */
	private IHTTPStreamerCupertinoLivePacketizerDataHandler		dataHandler = null;
	/**
	 * Largest chunk duration seen in the playlist window, in milliseconds; -1 until the first
	 * playlist build seeds it with the target.
	 */
	private long						maxVideoChunkDuration = -1;
	private long						maxAudioChunkDuration = -1;

	private IHTTPStreamerApplicationContext appContext = null;

	/**
	 * Resolves the chunk duration target in four lookups, each one overriding the last when its
	 * key is present: a key in the stream's packetizer definition, a key in the application
	 * instance's packetizer properties, a second key in the definition, then a second key in the
	 * instance properties. With no definition found for the stream, only the two instance lookups
	 * run, and with nothing set anywhere the 10000 ms default is returned.
	 */
	public static int getChunkDurationTarget(IApplicationInstance appInstance, String streamName)
	{
		WMSProperties vhostProps = appInstance.getLiveStreamPacketizerProperties();
		
		WMSProperties packetizerProps = null;
		LiveStreamPacketizerItem lspi = appInstance.getVHost().getLiveStreamPacketizerList().getLiveStreamPacketizerDef(streamName);
		if (lspi != null)
			packetizerProps = lspi.getProperties();
		
		int chunkDurationTarget = CHUNKDURATIONTARGET;
		if (packetizerProps != null)
			chunkDurationTarget = packetizerProps.getPropertyInt(FileChunk.equals(978 / 176, ""), chunkDurationTarget);
		
		chunkDurationTarget = vhostProps.getPropertyInt(Base64.lastIndexOf("", -17 - -23), chunkDurationTarget);
		
		if (packetizerProps != null)
			chunkDurationTarget = packetizerProps.getPropertyInt(FileChunk.equals(49 * 25, ""), chunkDurationTarget);
		
		chunkDurationTarget = vhostProps.getPropertyInt(Base64.lastIndexOf("", 45 + 39), chunkDurationTarget);

		return chunkDurationTarget;
	}

	@Override
	public void init(String streamName, String tsName, IApplicationInstance appInstance, LiveStreamPacketizerItem packetizerItem)
	{
		super.init(streamName, tsName, appInstance, packetizerItem);

		// The context is requested with its create flag set; both playlist builders read the
		// version number from it when it is the streamer context.
		this.appContext = appInstance.getHTTPStreamerApplicationContext(FileChunk.equals(21 * 27, ""), true);

		WMSProperties liveStreamPacketizerProps = getProperties();

		// These are the application instance's own properties; for the settings read from them,
		// they are consulted last and so override the packetizer properties.
		WMSProperties vhostProps = appInstance.getProperties();
		WMSProperties httpCasterProps = appInstance.getHTTPStreamerProperties();

		titleStr = liveStreamPacketizerProps.getPropertyStr(FileChunk.equals(23 - -47, ""), titleStr);

		this.playlistTagsEnabled = liveStreamPacketizerProps.getPropertyBoolean(FileChunk.equals(37 * 3, ""), this.playlistTagsEnabled);
		this.playlistTagsEnabled = liveStreamPacketizerProps.getPropertyBoolean(FileChunk.equals(71 + 73, ""), this.playlistTagsEnabled);
		this.playlistTagsEnabled = vhostProps.getPropertyBoolean(Base64.lastIndexOf("", 12 + 45), this.playlistTagsEnabled);
		this.playlistTagsEnabled = vhostProps.getPropertyBoolean(Base64.lastIndexOf("", 1088 / 175), this.playlistTagsEnabled);

		this.maxChunkCount = liveStreamPacketizerProps.getPropertyInt(Base64.lastIndexOf("", 1390 / 217), this.maxChunkCount);
		this.maxChunkCount = liveStreamPacketizerProps.getPropertyInt(Base64.lastIndexOf("", 1160 / 191), this.maxChunkCount);
		this.maxChunkLogCount = liveStreamPacketizerProps.getPropertyInt(FileChunk.equals(108 + 31, ""), this.maxChunkLogCount);
		this.maxChunkLogCount = liveStreamPacketizerProps.getPropertyInt(FileChunk.equals(242 / 73, ""), this.maxChunkLogCount);
		this.playlistChunkCount = liveStreamPacketizerProps.getPropertyInt(FileChunk.equals(1082 / 251, ""), this.playlistChunkCount);
		this.playlistChunkCount = liveStreamPacketizerProps.getPropertyInt(FileChunk.equals(49 * 37, ""), this.playlistChunkCount);
		this.repeaterChunkCount = liveStreamPacketizerProps.getPropertyInt(Base64.lastIndexOf("", -50 - 39), this.repeaterChunkCount);
		this.repeaterChunkCount = liveStreamPacketizerProps.getPropertyInt(Base64.lastIndexOf("", 49 * 5), this.repeaterChunkCount);

		this.chunkDurationTarget = liveStreamPacketizerProps.getPropertyInt(Base64.lastIndexOf("", 48 + 88), this.chunkDurationTarget);
		this.chunkDurationTarget = liveStreamPacketizerProps.getPropertyInt(FileChunk.equals(12 + 88, ""), this.chunkDurationTarget);
		this.chunkDurationTolerance = liveStreamPacketizerProps.getPropertyInt(Base64.lastIndexOf("", 1250 / 227), this.chunkDurationTolerance);
		this.chunkDurationTolerance = liveStreamPacketizerProps.getPropertyInt(FileChunk.equals(1451 / 216, ""), this.chunkDurationTolerance);

		this.waitForCodecTime = liveStreamPacketizerProps.getPropertyInt(FileChunk.equals(9 * 25, ""), this.waitForCodecTime);
		this.waitForCodecTime = liveStreamPacketizerProps.getPropertyInt(FileChunk.equals(13 * 41, ""), this.waitForCodecTime);
		this.maxSaveHolderSize = liveStreamPacketizerProps.getPropertyInt(Base64.lastIndexOf("", 115 - 58), this.maxSaveHolderSize);
		this.maxSaveHolderSize = liveStreamPacketizerProps.getPropertyInt(Base64.lastIndexOf("", 356 / 65), this.maxSaveHolderSize);
		this.maxChunkKeyCount = liveStreamPacketizerProps.getPropertyInt(Base64.lastIndexOf("", 291 / 42), this.maxChunkKeyCount);
		this.maxChunkKeyCount = liveStreamPacketizerProps.getPropertyInt(Base64.lastIndexOf("", 46 - 23), this.maxChunkKeyCount);
		this.chunkBreakOnPTS = liveStreamPacketizerProps.getPropertyBoolean(Base64.lastIndexOf("", 14 + 66), this.chunkBreakOnPTS);
		this.chunkBreakOnPTS = liveStreamPacketizerProps.getPropertyBoolean(Base64.lastIndexOf("", 11 * 61), this.chunkBreakOnPTS);
		this.packetSortTime = liveStreamPacketizerProps.getPropertyInt(FileChunk.equals(47 * 57, ""), this.packetSortTime);
		this.packetSortTime = liveStreamPacketizerProps.getPropertyInt(Base64.lastIndexOf("", 1265 / 211), this.packetSortTime);

		this.forceH264BaselineProfile = liveStreamPacketizerProps.getPropertyBoolean(FileChunk.equals(123 + 10, ""), this.forceH264BaselineProfile);
		this.forceH264BaselineProfile = liveStreamPacketizerProps.getPropertyBoolean(FileChunk.equals(45 + 34, ""), this.forceH264BaselineProfile);
		// For the baseline-profile and audio-only settings, the HTTP streamer properties are read
		// last and take precedence.
		this.forceH264BaselineProfile = httpCasterProps.getPropertyBoolean(FileChunk.equals(1427 / 244, ""), this.forceH264BaselineProfile);
		this.forceH264BaselineProfile = httpCasterProps.getPropertyBoolean(Base64.lastIndexOf("", 29 * 17), this.forceH264BaselineProfile);
		this.audioOnly = liveStreamPacketizerProps.getPropertyBoolean(Base64.lastIndexOf("", 59 * 7), this.audioOnly);
		this.audioOnly = httpCasterProps.getPropertyBoolean(Base64.lastIndexOf("", 797 / 214), this.audioOnly);
		this.forceAACProfile = liveStreamPacketizerProps.getPropertyInt(Base64.lastIndexOf("", 3 - -2), this.forceAACProfile);
		this.forceAACProfile = liveStreamPacketizerProps.getPropertyInt(FileChunk.equals(754 / 174, ""), this.forceAACProfile);
		this.debugAACTimecodes = liveStreamPacketizerProps.getPropertyBoolean(Base64.lastIndexOf("", 29 * 61), this.debugAACTimecodes);
		this.debugAACTimecodes = liveStreamPacketizerProps.getPropertyBoolean(FileChunk.equals(1137 / 222, ""), this.debugAACTimecodes);
		this.debugMP3Timecodes = liveStreamPacketizerProps.getPropertyBoolean(Base64.lastIndexOf("", 105 - 78), this.debugMP3Timecodes);
		this.debugMP3Timecodes = liveStreamPacketizerProps.getPropertyBoolean(Base64.lastIndexOf("", -25 - -56), this.debugMP3Timecodes);

		this.debugChunkStats = liveStreamPacketizerProps.getPropertyBoolean(Base64.lastIndexOf("", 19 * 17), this.debugChunkStats);

		this.cacheable = liveStreamPacketizerProps.getPropertyBoolean(Base64.lastIndexOf("", 35 + 95), this.cacheable);
		this.cacheable = liveStreamPacketizerProps.getPropertyBoolean(FileChunk.equals(62 + 76, ""), this.cacheable);

		this.audioGroupCount = liveStreamPacketizerProps.getPropertyInt(Base64.lastIndexOf("", 939 / 242), this.audioGroupCount);
		this.audioGroupCount = liveStreamPacketizerProps.getPropertyInt(FileChunk.equals(231 / 37, ""), this.audioGroupCount);

		this.encUrlBase = liveStreamPacketizerProps.getPropertyStr(FileChunk.equals(48 - -44, ""), this.encUrlBase);
		this.encUrlBase = vhostProps.getPropertyStr(Base64.lastIndexOf("", -59 - 9), this.encUrlBase);
		this.useModEncryption = liveStreamPacketizerProps.getPropertyBoolean(FileChunk.equals(73 + 80, ""), this.useModEncryption);
		this.useModEncryption = vhostProps.getPropertyBoolean(Base64.lastIndexOf("", 116 + 114), this.useModEncryption);
		this.repeaterKey = liveStreamPacketizerProps.getPropertyStr(Base64.lastIndexOf("", 40 - 1), this.repeaterKey);
		this.repeaterKey = vhostProps.getPropertyStr(FileChunk.equals(8 - 3, ""), this.repeaterKey);

		// Runs after every property is read, since the handler keeps its own copies of these
		// values.
		configurePacketHandler();
		tsPacketizer.setForceH264BaselineProfile(forceH264BaselineProfile);
		tsPacketizer.setForceAACProfile(forceAACProfile);

		String contextStr = getContextStr();
		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.equals(270 / 65, "") + contextStr + FileChunk.equals(29 * 35, "") + chunkDurationTarget);
		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.lastIndexOf("", -57 - -10) + contextStr + FileChunk.equals(1417 / 241, "") + chunkDurationTolerance);
		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.lastIndexOf("", 60 - 57) + contextStr + Base64.lastIndexOf("", -23 - -48) + audioGroupCount);
		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.lastIndexOf("", 2 + 127) + contextStr + Base64.lastIndexOf("", 57 * 61) + playlistChunkCount);
		if (forceH264BaselineProfile)
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.equals(49 * 9, "") + contextStr + Base64.lastIndexOf("", 35 - -10));
		if (forceAACProfile >= 0)
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.lastIndexOf("", 111 + 15) + contextStr + FileChunk.equals(805 / 208, "") + AACUtils.profileObjectTypeToString(forceAACProfile));

		// With module encryption, a blank CupertinoEncInfo is offered to the module callback with
		// chunk index -1 and mode 1, and it is kept only if the callback made it valid.
		if (useModEncryption)
		{
			CupertinoEncInfo tmpEncInfo = new CupertinoEncInfo();
			appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyLiveChunk(this, streamName, tmpEncInfo, -1, 1);
			if (tmpEncInfo.isValid())
			{
				synchronized(encLock)
				{
					encInfo = tmpEncInfo;
				}
			}
		}
		else
		{
			if (encUrlBase != null)
			{
				// A null key leaves encInfo unset, so chunks are written without encryption and
				// carry an empty key URL.
				byte[] encKey = appInstance.getVHost().getHTTPStreamerContext().getEncKey(appInstance, streamName);
				if (encKey != null)
				{
					appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyCreateLive(appInstance, streamName, encKey);
					String encUrl = this.encUrlBase;

					if (!encUrl.endsWith(""))
						encUrl += "";
					// The key URL is the configured base followed by the application name, the
					// instance name and the URL-encoded stream name; the info is flagged internal.
					encUrl += appInstance.getApplication().getName() + "" + appInstance.getName() + "" + HTTPStreamerUtils.urlEncode(streamName) + FileChunk.equals(39 - 14, "");
					synchronized(encLock)
					{
						encInfo = new CupertinoEncInfo(BufferUtils.encodeHexString(encKey), encKey, encUrl);
						encInfo.setInternal(true);
					}
				}
			}
			else
			{
				// With neither module encryption nor a base URL, the shared utility decides the
				// encryption info; null leaves the stream unencrypted.
				CupertinoEncInfo tmpEncInfo = LiveStreamPacketizerCupertinoUtils.getEncInfo(appInstance, streamName);
				if (tmpEncInfo != null)
				{
					synchronized(encLock)
					{
						encInfo = tmpEncInfo;
					}
				}
			}
		}
		
		// The info is copied under the lock and logged outside it, so logging never holds encLock.
		CupertinoEncInfo loggedEncInfo = null;
		synchronized(encLock)
		{
			loggedEncInfo = encInfo;
		}

		if (loggedEncInfo != null)
		{
			applyRepeaterKey();
			if (loggedEncInfo.getEncKey() != null)
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.lastIndexOf("", 29 * 45) + contextStr + Base64.lastIndexOf("", 115 / 37) + loggedEncInfo.getEncKey().substring(28));
			if (loggedEncInfo.getEncUrl() != null)
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.lastIndexOf("", 41 * 43) + contextStr + Base64.lastIndexOf("", 62 - -57) + loggedEncInfo.getEncUrl());
		}
	}

	/**
	 * Converts encInfo's key bytes into repeater bytes using repeaterKey and stores them on
	 * encInfo, so chunk starts can hand them to repeater holders. It does nothing without a
	 * repeaterKey, and callers only reach it once encInfo has been set.
	 */
	private final void applyRepeaterKey()
	{
		synchronized(encLock)
		{
			byte[] encRepeaterBytes = null;
			if (repeaterKey != null)
				encRepeaterBytes = CupertinoEncInfo.encryptionKeyToRepeaterKey(encInfo.getEncKeyBytes(), repeaterKey);
			if (encRepeaterBytes != null)
				encInfo.setEncRepeaterBytes(encRepeaterBytes);
		}
	}

	/**
	 * Called at the end of every chunk and on reset; with the encryptors null, encryptTS stores
	 * blocks unchanged until initEncryptors runs for the next chunk.
	 */
	private final void closeEncryptors()
	{
		synchronized(encLock)
		{
			if (encryptor != null)
				encryptor.close();
			encryptor = null;
			if (audioEncryptor != null)
				audioEncryptor.close();
			audioEncryptor = null;
		}
	}

	/**
	 * A fresh encryptor is built per chunk from the current encInfo and the chunk number (cast to
	 * int); the audio-only rendition gets its own instance set up the same way. An invalid or
	 * missing encInfo leaves both null, so the chunk is not encrypted.
	 */
	private final void initEncryptors(long chunkIndex)
	{
		synchronized(encLock)
		{
			if(encInfo != null && encInfo.isValid())
			{
				encryptor = new CupertinoEncryptor();
				encryptor.init(encInfo, (int)chunkIndex);
				if (audioOnly)
				{
					audioEncryptor = new CupertinoEncryptor();
					audioEncryptor.init(encInfo, (int)chunkIndex);
				}
			}
		}
	}

	/**
	 * Only active with module encryption: the callback works on a copy (a clone, or a blank info
	 * when none exists yet) outside the lock with mode 3 and the chunk number. The copy replaces
	 * encInfo only if it is valid and differs, and then the repeater bytes are derived again for
	 * the new key.
	 */
	private final void refreshEncryptionKey(long chunkIndex)
	{
		if(useModEncryption)
		{
			CupertinoEncInfo tmpEncInfo = null;
			synchronized(encLock)
			{
				if (encInfo == null)
					tmpEncInfo = new CupertinoEncInfo();
				else
					tmpEncInfo = encInfo.clone();
			}

			appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyLiveChunk(this, streamName, tmpEncInfo, chunkIndex, 3);
			if (tmpEncInfo.isValid())
			{
				synchronized(encLock)
				{
					if (!tmpEncInfo.equals(encInfo))
					{
						encInfo = tmpEncInfo;
						applyRepeaterKey();
					}
				}
			}
		}
	}

	/**
	 * Copies the current settings and chunk writer into the packet handler; called from init and
	 * again after internalResetStream replaces the handler.
	 */
	private final void configurePacketHandler()
	{
		packetHandler.setChunkWriter(chunkWriter);
		packetHandler.setAudioGroupCount(audioGroupCount);
		packetHandler.setWaitForCodecTime(waitForCodecTime);
		packetHandler.setChunkDurationTarget(chunkDurationTarget);
		packetHandler.setChunkDurationTolerance(chunkDurationTolerance);
		packetHandler.setDebugAACTimecodes(debugAACTimecodes);
		packetHandler.setDebugMP3Timecodes(debugMP3Timecodes);
		packetHandler.setMaxSaveHolderSize(maxSaveHolderSize);
		packetHandler.setMaxChunkKeyCount(maxChunkKeyCount);
		packetHandler.setPacketSortTime(packetSortTime);
		packetHandler.setChunkBreakOnPTS(chunkBreakOnPTS);
	}

	public CupertinoEncInfo getEncryptionInfo()
	{
		synchronized(encLock)
		{
			return encInfo;
		}
	}

	public void internalStartStream(IMediaStream stream)
	{
		packetHandler.startStream(stream);
	}
	
	/**
	 * Drops all buffered packet-handler state by building a new handler, configures it again, then
	 * clears this object's per-chunk state through resetStream.
	 */
	public void internalResetStream(IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(CupertinoPacketHandler.class).info(Base64.lastIndexOf("", 56 - 9) + stream.getContextStr() + "");
		packetHandler = new CupertinoPacketHandler();
		configurePacketHandler();
		resetStream();
	}

	/**
	 * Clears the open chunks, look-behind blocks, sort queues and codec history and closes the
	 * encryptors. The repeater holders are kept, since repeaters read them by sequence number.
	 */
	public void resetStream()
	{
		currentVideoChunk = null;
		currentAudioChunk = null;
		currentVideoTSHolder = null;
		currentAudioTSHolder = null;
		audioHolders.clear();
		videoHolders.clear();
		lastCodecInfoVideo = null;
		lastCodecInfoAudio = null;
		lastAudioOnlyCodecInfo = null;

		closeEncryptors();

		synchronized(chunkLock)
		{
			videoChunks.clear();
			audioChunks.clear();
			// With both maps empty, the rebuild publishes the playlist's header-only form.
			buildVideoPlaylist();
		}

		// A sequence-only holder is appended to signal the reset, except when the newest holder
		// already has type 4, so back-to-back resets add at most one such holder.
		synchronized(chunkLock)
		{
			boolean createRepeaterHolder = true;
			int receiverHolderCnt = repeaterHolders.size();
			if (receiverHolderCnt > 0)
			{
				CupertinoRepeaterHolder holder = repeaterHolders.get(receiverHolderCnt-1);
				if (holder.getRepeaterType() == 4)
					createRepeaterHolder = false;
			}
			if (createRepeaterHolder)
			{
				CupertinoRepeaterHolder repeaterHolder = new CupertinoRepeaterHolder(repeaterSequence);

				repeaterSequence++;
				repeaterHolders.add(repeaterHolder);
			}
		}
	}

	/**
	 * Marks the stream active through touch before the handler sees the packet.
	 */
	public void internalHandlePacket(IMediaStream stream, AMFPacket packet)
	{
		touch(System.currentTimeMillis());
		packetHandler.handlePacket(stream, packet);
	}

	/**
	 * Opens the next chunk in both renditions. The value passed as chunkIndex is the chunk's start
	 * timecode in milliseconds and, times 90, its 90 kHz timestamp (20000 ms gives 1800000). The
	 * key is refreshed before the URL is read so the new chunk and its repeater holder carry the
	 * current key, and the encryptors are built only after the chunk objects exist, so the header
	 * blocks below are encrypted as part of the new chunk.
	 */
	public void startChunk(int streamMode, int videoCodecId, int audioCodecId, long chunkIndex)
	{
		chunkCounter++;

		this.streamMode = streamMode;
		this.videoCodecId = videoCodecId;
		this.audioCodecId = audioCodecId;

		refreshEncryptionKey(chunkCounter);

		String encUrl = "";
		byte[] encRepeaterBytes = null;

		synchronized(encLock)
		{
			if (encInfo != null)
			{
				encUrl = encInfo.getEncUrl();
				encRepeaterBytes = encInfo.getEncRepeaterBytes();
			}
		}

		startChunkTS(chunkCounter, false, streamMode, videoCodecId, audioCodecId, chunkIndex, encUrl, encRepeaterBytes);
		if (audioOnly)
		{
			// The audio codec id is compared with the value 2, the same id addToChunk treats as
			// MP3; any other id gives the AAC mode.
			int audioStreamMode = (audioCodecId == STREAMMODE_MP3) ? STREAMMODE_MP3 : STREAMMODE_AAC;
			startChunkAudioTS(chunkCounter, false, audioStreamMode, videoCodecId, audioCodecId, chunkIndex, encUrl, encRepeaterBytes);
		}

		initEncryptors(chunkCounter);

		// Header blocks use type 18, which sortTS never queues, so they reach the chunk ahead of
		// any audio or video data.
		if (streamMode == STREAMMODE_TS)
		{
			byte[] tsHeader = tsPacketizer.getTSHeader(this.videoCodecId, this.audioCodecId);
			sortTS(new CupertinoTSHolder(18, -1, tsHeader, 0, tsHeader.length, chunkIndex, chunkIndex*90), false);
		}
		else if (streamMode == STREAMMODE_AAC || streamMode == STREAMMODE_MP3)
		{
			byte[] id3Header = tsPacketizer.getAudioID3TagHeader(chunkIndex*90);
			sortTS(new CupertinoTSHolder(18, -1, id3Header, 0, id3Header.length, chunkIndex, chunkIndex*90), false);
		}

		// Caller-set header frames follow the built-in header in every chunk.
		if (!id3HeaderFrames.isEmpty())
		{
			byte[] id3Header = id3HeaderFrames.serialize(true, true, 0);
			sortTS(new CupertinoTSHolder(18, -1, id3Header, 0, id3Header.length, chunkIndex, chunkIndex*90), false);
		}

		if (audioOnly)
		{
			byte[] id3Header = tsPacketizer.getAudioID3TagHeader(chunkIndex*90);
			sortAudioTS(new CupertinoTSHolder(18, -1, id3Header, 0, id3Header.length, chunkIndex, chunkIndex*90), false);
			if (!id3HeaderFramesAudio.isEmpty())
			{
				byte[] id3Header2 = id3HeaderFramesAudio.serialize(true, true, 0);
				sortAudioTS(new CupertinoTSHolder(18, -1, id3Header2, 0, id3Header2.length, chunkIndex, chunkIndex*90), false);
			}
		}
	}

	/**
	 * Appends footer frames, then flushes both renditions: the null sortTS call drains the sort
	 * queues and pushes the held-back block through as the last block, so the encryptor can finish
	 * it. Only after that are the chunks closed and the encryptors dropped; closing first would
	 * lose the final block from the chunk.
	 */
	public void endChunk(long chunkDuration)
	{
		if (!id3FooterFrames.isEmpty())
		{
			byte[] id3Footer = id3FooterFrames.serialize(true, true, 0);
			// The footer's timecode is the end timecode passed in, times 90 for the 90 kHz value.
			sortTS(new CupertinoTSHolder(18, -1, id3Footer, 0, id3Footer.length, chunkDuration, chunkDuration*90), false);
		}

		if (audioOnly)
		{
			if (!id3FooterFramesAudio.isEmpty())
			{
				byte[] id3Footer = id3FooterFramesAudio.serialize(true, true, 0);
				sortAudioTS(new CupertinoTSHolder(18, -1, id3Footer, 0, id3Footer.length, chunkDuration, chunkDuration*90), false);
			}
		}
		sortTS(null, true);	// flush cache
		sortAudioTS(null, true);
		endChunkTS(chunkDuration);
		if (audioOnly)
			endChunkAudioTS(chunkDuration);

		closeEncryptors();
	}

	/**
	 * The audio-only rendition has a single track, so nothing is queued and each block goes
	 * straight to the look-behind buffer.
	 */
	public void sortAudioTS(CupertinoTSHolder tsHolder, boolean flush)
	{
		if (tsHolder != null)
			encryptAudioTS(tsHolder);	// pass straight through
		if (flush)
		{
			encryptAudioTS(null);
		}
	}

	/**
	 * Once both codec ids are known, audio (type 8) and video (type 9) blocks are queued and
	 * released in timecode order, while any other type goes straight to encryption and can land
	 * ahead of queued media. Outside a flush, output stops as soon as either queue empties, so a
	 * block is never written before the other track has shown a later timecode.
	 */
	public void sortTS(CupertinoTSHolder tsHolder, boolean flush)
	{
		if (videoCodecId == -1 || audioCodecId == -1)
		{
			if (tsHolder != null)
				encryptTS(tsHolder);	// pass straight through
		}
		else
		{
			if (tsHolder != null)
			{
				switch (tsHolder.getType())
				{
					case 8:
						audioHolders.add(tsHolder);
						break;
					case 9:
						videoHolders.add(tsHolder);
						break;
					default:
						encryptTS(tsHolder);
						break;
				}
			}
			boolean writePackets = false;
			if (flush)
			{
				if (audioHolders.size() > 0 || videoHolders.size() > 0)
					writePackets = true;
			}
			else
			{
				if (audioHolders.size() > 0 && videoHolders.size() > 0)
					writePackets = true;
			}

			// write the holders out in timecode order
			while (writePackets)
			{
				long audioTimecode = Long.MAX_VALUE;
				long videoTimecode = Long.MAX_VALUE;

				if (audioHolders.size() > 0)
					audioTimecode = audioHolders.get(0).getTimecode();
				if (videoHolders.size() > 0)
					videoTimecode = videoHolders.get(0).getTimecode();
				if (videoTimecode < audioTimecode)
					encryptTS(videoHolders.remove(0));
				else
					encryptTS(audioHolders.remove(0));
				if (flush)
				{
					if (audioHolders.size() <= 0 && videoHolders.size() <= 0)
						break;
				}
				else
				{
					if (audioHolders.size() <= 0 || videoHolders.size() <= 0)
						break;
				}
			}
		}
		// The null call releases the held-back block as the chunk's last block.
		if (flush)
		{
			encryptTS(null);
		}
	}

	/**
	 * Each call finalizes the previously held block and keeps the new one, so for blocks A, B and
	 * then null, A is encrypted as a middle block when B arrives and B as the last block at the
	 * flush. Without an encryptor, or when encryptChunk returns null, the block is stored
	 * unchanged; otherwise the new buffer replaces it with offset 0.
	 */
	public void encryptTS(CupertinoTSHolder tsHolder)
	{
		if (currentVideoTSHolder != null)
		{
			synchronized(encLock)
			{
				if (encryptor != null)
				{
					byte[] buf = currentVideoTSHolder.getBlock();
					int off = currentVideoTSHolder.getOffset();
					int len = currentVideoTSHolder.getLen();
					boolean lastBlock = (tsHolder == null);
					byte[] newbuf = encryptor.encryptChunk(buf, off, len, lastBlock);
					if (newbuf != null)
					{
						currentVideoTSHolder.setBlock(newbuf);
						currentVideoTSHolder.setOffset(0);
						currentVideoTSHolder.setLen(newbuf.length);
					}
				}
			}
			addToChunkTS(currentVideoTSHolder);
			currentVideoTSHolder = null;
		}

		currentVideoTSHolder = tsHolder;
	}

	/**
	 * Same one-block look-behind as encryptTS, using the audio-only encryptor and adding to the
	 * audio-only chunk.
	 */
	public void encryptAudioTS(CupertinoTSHolder tsHolder)
	{
		if (currentAudioTSHolder != null)
		{
			synchronized(encLock)
			{
				if (audioEncryptor != null)
				{
					byte[] buf = currentAudioTSHolder.getBlock();
					int off = currentAudioTSHolder.getOffset();
					int len = currentAudioTSHolder.getLen();
					boolean lastBlock = (tsHolder == null);
					byte[] newbuf = audioEncryptor.encryptChunk(buf, off, len, lastBlock);
					if (newbuf != null)
					{
						currentAudioTSHolder.setBlock(newbuf);
						currentAudioTSHolder.setOffset(0);
						currentAudioTSHolder.setLen(newbuf.length);
					}
				}
			}
			addToChunkAudioTS(currentAudioTSHolder);
			currentAudioTSHolder = null;
		}

		currentAudioTSHolder = tsHolder;
	}

	/**
	 * Converts one group of packets into a block for the main rendition and, when audioOnly is
	 * set, a second block for the audio-only rendition, then sorts each. Audio (type 8) uses the
	 * routine chosen by streamMode, video (type 9) becomes a TS block unless it is codec
	 * configuration, and data (types 18 and 15) becomes ID3 blocks only when the data handler
	 * returns at least one frame.
	 */
	public void addToChunk(CupertinoPacketHolder packetHolder)
	{
		CupertinoTSHolder tsHolder = null;
		CupertinoTSHolder audioTsHolder = null;	// holder for the audio-only rendition

		if (packetHolder.getType() == 8)
		{
			byte[] blockBuffer = null;
			if (streamMode == STREAMMODE_MP3)
				blockBuffer = tsPacketizer.audioPacketsToMP3(packetHolder.getHolders());
			else if (streamMode == STREAMMODE_AAC)
				blockBuffer = tsPacketizer.audioPacketsToAAC(packetHolder.getHolders());
			else
				blockBuffer = tsPacketizer.audioPacketsToTS(packetHolder.getHolders());
			if (blockBuffer != null)
			{
				tsHolder = new CupertinoTSHolder(8, packetHolder.getCodec(), blockBuffer, 0, blockBuffer.length, packetHolder.getTimecode(), packetHolder.getTimecode90());
				tsHolder.setDataLen(packetHolder.getDataLen());
			}

			if (audioOnly)
			{
				blockBuffer = null;
				// The audio-only rendition recognizes codec 2 as MP3 and codec 10 as AAC; any
				// other audio codec produces no block for it.
				if (packetHolder.getCodec() == 2)
					blockBuffer = tsPacketizer.audioPacketsToMP3(packetHolder.getHolders());
				else if (packetHolder.getCodec() == 10)
					blockBuffer = tsPacketizer.audioPacketsToAAC(packetHolder.getHolders());
				if (blockBuffer != null)
				{
					audioTsHolder = new CupertinoTSHolder(8, packetHolder.getCodec(), blockBuffer, 0, blockBuffer.length, packetHolder.getTimecode(), packetHolder.getTimecode90());
					audioTsHolder.setDataLen(packetHolder.getDataLen());
				}
			}
		}
		else if (packetHolder.getType() == 9)
		{
			if (packetHolder.isCodecConfig())
			{
				// Codec configuration is only stored in the packetizer for later video blocks; it
				// adds no block to the chunk.
				tsPacketizer.videoCodecConfigIngest(packetHolder.getPacket());
			}
			else
			{
				byte[] blockBuffer = tsPacketizer.videoPacketToTS(packetHolder);
				if (blockBuffer != null)
				{
					tsHolder = new CupertinoTSHolder(9, packetHolder.getCodec(), blockBuffer, 0, blockBuffer.length, packetHolder.getTimecode(), packetHolder.getTimecode90());
					tsHolder.setDataLen(packetHolder.getDataLen());
					tsHolder.setKey(packetHolder.isKey());
				}
			}
		}
		else if (packetHolder.getType() == 18 || packetHolder.getType() == 15)
		{
			ID3Frames id3Frames = null;
			IHTTPStreamerCupertinoLivePacketizerDataHandler handler = this.dataHandler;
			if (handler != null)
			{
				id3Frames = new ID3Frames();
				handler.onFillChunkDataPacket(packetHolder, packetHolder.getPacket(), id3Frames);
				// An empty frame set is treated as no data, so nothing is written for the packet.
				if (id3Frames.getSize() <= 0)
					id3Frames = null;
			}

			if (id3Frames != null)
			{
				byte[] blockBuffer = null;
				if (streamMode == STREAMMODE_MP3)
					blockBuffer = tsPacketizer.dataPacketsToMP3(id3Frames);
				else if (streamMode == STREAMMODE_AAC)
					blockBuffer = tsPacketizer.dataPacketsToAAC(id3Frames);
				else
					blockBuffer = tsPacketizer.dataPacketsToTS(id3Frames, packetHolder.getTimecode90());

				if (blockBuffer != null)
				{
					// Both data types are stored as type 18, so sortTS always writes them at once
					// instead of queuing them.
					tsHolder = new CupertinoTSHolder(18, packetHolder.getCodec(), blockBuffer, 0, blockBuffer.length, packetHolder.getTimecode(), packetHolder.getTimecode90());
					tsHolder.setDataLen(packetHolder.getDataLen());
				}
				if (audioOnly)
				{
					blockBuffer = null;
					if (packetHolder.getCodec() == 2)
						blockBuffer = tsPacketizer.dataPacketsToMP3(id3Frames);
					else if (packetHolder.getCodec() == 10)
						blockBuffer = tsPacketizer.dataPacketsToAAC(id3Frames);
					if (blockBuffer != null)
					{
						audioTsHolder = new CupertinoTSHolder(18, packetHolder.getCodec(), blockBuffer, 0, blockBuffer.length, packetHolder.getTimecode(), packetHolder.getTimecode90());
						audioTsHolder.setDataLen(packetHolder.getDataLen());
					}
				}
			}
		}

		if (tsHolder != null)
			sortTS(tsHolder, false);

		if (audioTsHolder != null)
			sortAudioTS(audioTsHolder, false);
	}

	/**
	 * Copies the audio codec info onto whichever chunks are open, where endChunkTS and
	 * endChunkAudioTS compare it with the previous chunk, and records a type 6 repeater holder
	 * with the info.
	 */
	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio)
	{
		touch(System.currentTimeMillis());

		if (currentAudioChunk != null)
			currentAudioChunk.setCodecInfoAudio(codecInfoAudio);
		if (currentVideoChunk != null)
			currentVideoChunk.setCodecInfoAudio(codecInfoAudio);

		CupertinoRepeaterHolder receiverHolder = new CupertinoRepeaterHolder(repeaterSequence);
		receiverHolder.setRepeaterType(6);
		receiverHolder.setCodecInfoAudio(codecInfoAudio);

		repeaterSequence++;

		synchronized(chunkLock)
		{
			repeaterHolders.add(receiverHolder);
		}
	}

	/**
	 * Video counterpart of setCodecInfoAudio, recorded as a type 5 repeater holder.
	 */
	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo)
	{
		touch(System.currentTimeMillis());

		if (currentAudioChunk != null)
			currentAudioChunk.setCodecInfoVideo(codecInfoVideo);
		if (currentVideoChunk != null)
			currentVideoChunk.setCodecInfoVideo(codecInfoVideo);

		CupertinoRepeaterHolder receiverHolder = new CupertinoRepeaterHolder(repeaterSequence);
		receiverHolder.setRepeaterType(5);
		receiverHolder.setCodecInfoVideo(codecInfoVideo);

		repeaterSequence++;

		synchronized(chunkLock)
		{
			repeaterHolders.add(receiverHolder);
		}
	}

	/**
	 * Opens the audio-only chunk with the given start timecode, key URL and repeater bytes, and
	 * logs a type 11 repeater holder carrying the same values so a repeater can open the matching
	 * chunk.
	 */
	public void startChunkAudioTS(int chunkCount, boolean fromRepeater, int streamMode, int videoCodecId, int audioCodecId, long chunkDuration, String encUrl, byte[] encRepeaterBytes)
	{
		touch(System.currentTimeMillis());

		// When fed by a repeater, the encryption key is recovered once from the repeater bytes and
		// written into encInfo; this needs a repeaterKey and an existing encInfo, and the flag is
		// set even when recovery is skipped.
		if (fromRepeater && !encKeyInitialized)
		{
			synchronized(encLock)
			{
				if (encRepeaterBytes != null && repeaterKey != null && encInfo != null)
				{
					byte[] encryptionKey = CupertinoEncInfo.repeaterKeyToEncryptionKey(encRepeaterBytes, repeaterKey);
					if (encryptionKey != null)
					{
						encInfo.setEncKeyBytes(encryptionKey);
						encInfo.setEncKey(BufferUtils.encodeHexString(encryptionKey));
						encInfo.setEncRepeaterBytes(encRepeaterBytes);
					}
				}
			}
			encKeyInitialized = true;
		}

		currentAudioChunk = new LiveStreamPacketizerCupertinoChunk(chunkCount);
		currentAudioChunk.setStartTimecode(chunkDuration);
		currentAudioChunk.setCacheable(cacheable);
		currentAudioChunk.setEncUrl(encUrl);
		currentAudioChunk.setEncRepeaterBytes(encRepeaterBytes);
		currentAudioChunk.setStreamMode(streamMode);

		CupertinoRepeaterHolder receiverHolder = new CupertinoRepeaterHolder(repeaterSequence, chunkCount, streamMode, videoCodecId, audioCodecId, encUrl, chunkDuration, encRepeaterBytes);

		receiverHolder.setRepeaterType(11);

		repeaterSequence++;

		synchronized(chunkLock)
		{
			repeaterHolders.add(receiverHolder);
		}
	}

	/**
	 * Opens the main chunk numbered chunkCount, with chunkDuration as its start timecode, and
	 * records a repeater holder with the chunk's settings; this holder keeps the constructor's
	 * default type, unlike the type 11 audio-only one.
	 */
	public void startChunkTS(int chunkCount, boolean fromRepeater, int streamMode, int videoCodecId, int audioCodecId, long chunkDuration, String encUrl, byte[] encRepeaterBytes)
	{
		touch(System.currentTimeMillis());

		// init key from the repeater bytes when fed by a repeater
		if (fromRepeater && !encKeyInitialized)
		{
			synchronized(encLock)
			{
				if (encRepeaterBytes != null && repeaterKey != null && encInfo != null)
				{
					byte[] encryptionKey = CupertinoEncInfo.repeaterKeyToEncryptionKey(encRepeaterBytes, repeaterKey);
					if (encryptionKey != null)
					{
						encInfo.setEncKeyBytes(encryptionKey);
						encInfo.setEncKey(BufferUtils.encodeHexString(encryptionKey));
						encInfo.setEncRepeaterBytes(encRepeaterBytes);
					}
				}
			}
			// Once set, later repeater-fed starts keep the key already in encInfo even if
			// different repeater bytes arrive.
			encKeyInitialized = true;
		}

		currentVideoChunk = new LiveStreamPacketizerCupertinoChunk(chunkCount);
		currentVideoChunk.setStartTimecode(chunkDuration);
		currentVideoChunk.setCacheable(cacheable);
		currentVideoChunk.setEncUrl(encUrl);
		currentVideoChunk.setEncRepeaterBytes(encRepeaterBytes);
		currentVideoChunk.setStreamMode(streamMode);

		CupertinoRepeaterHolder receiverHolder = new CupertinoRepeaterHolder(repeaterSequence, chunkCount, streamMode, videoCodecId, audioCodecId, encUrl, chunkDuration, encRepeaterBytes);

		repeaterSequence++;

		synchronized(chunkLock)
		{
			repeaterHolders.add(receiverHolder);
		}
	}

	/**
	 * Closes the audio-only chunk in three separately guarded stages, so a failure in one is
	 * logged and the rest still run: record the end in a type 12 repeater holder, fill in
	 * duration, codec-change flag and logs, then file, trim and publish. The duration is the end
	 * timecode minus the start, so 30010 minus 20000 gives 10010 ms.
	 */
	public void endChunkAudioTS(long chunkDuration)
	{
		touch(System.currentTimeMillis());

		try
		{
			if (currentAudioChunk != null)
			{
				CupertinoRepeaterHolder receiverHolder = new CupertinoRepeaterHolder(repeaterSequence, currentAudioChunk.getChunkIndex(), chunkDuration);

				receiverHolder.setRepeaterType(12);

				repeaterSequence++;

				synchronized(chunkLock)
				{
					repeaterHolders.add(receiverHolder);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(FileChunk.equals(64 + 116, "") + getContextStr() + Base64.lastIndexOf("", 9 * 29) + e.toString());
		}

		long chunkSize = 0;
		try
		{
			if (currentAudioChunk != null)
			{
				chunkSize = chunkDuration - currentAudioChunk.getStartTimecode();

				boolean codecChanged = false;

				// The first chunk, or one where either info is missing, is never flagged as a
				// codec change.
				if (lastAudioOnlyCodecInfo != null && currentAudioChunk.getCodecInfoAudio() != null)
				{
					if (!lastAudioOnlyCodecInfo.equals(currentAudioChunk.getCodecInfoAudio()))
						codecChanged = true;
				}
				lastAudioOnlyCodecInfo = currentAudioChunk.getCodecInfoAudio();

				currentAudioChunk.setNewCodecInfo(codecChanged);

				currentAudioChunk.setDuration(chunkSize);

				if (this.maxChunkLogCount == 0 || currentAudioChunk.getChunkIndex() <= this.maxChunkLogCount)
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.lastIndexOf("", 120 + 46) + getContextStr() + Base64.lastIndexOf("", 547 / 95) + currentAudioChunk.getChunkIndex() + Base64.lastIndexOf("", 24 - 57) + currentAudioChunk.getAudioCount() + Base64.lastIndexOf("", 236 / 56) + chunkSize);

				if (debugChunkStats)
				{

					long blockSize = 0;
					long dataSize = currentAudioChunk.getDataSize();
					for (LiveStreamingCupertinoBlock block : currentAudioChunk.getBlockList())
					{
						blockSize += block.getLen();
					}
					// Overhead is a percentage with two decimals, truncated by the integer
					// division: 1012345 block bytes over 1000000 data bytes gives 12345 × 10000 /
					// 1000000 = 123, shown as 1.23.
					double blockOverhead = (blockSize - dataSize) * 10000L / dataSize / 100.0;

					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.equals(13 * 23, "") + getContextStr() + Base64.lastIndexOf("", 64 + 57) + currentAudioChunk.getChunkIndex() + Base64.lastIndexOf("", 106 - 67) + blockSize + "" + dataSize + Base64.lastIndexOf("", 386 / 70) + blockOverhead + "");
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.lastIndexOf("", 23 + 25) + getContextStr() + Base64.lastIndexOf("", 37 * 17) + e.toString());
		}

		// trash old audio chunks and add chunk to audio chunks
		try
		{
			// Without an open chunk, the chunk counter stands in for the newest index.
			int latestChunkIndex = chunkCounter;
			synchronized(chunkLock)
			{
				if (currentAudioChunk != null)
				{
					audioBitrateCalculator.addChunk(currentAudioChunk.getSize(), chunkSize);

					audioChunks.put(currentAudioChunk.getChunkIndex(), currentAudioChunk);
					latestChunkIndex = currentAudioChunk.getChunkIndex();
				}
				trimAudioChunks(latestChunkIndex);
				buildAudioPlaylist();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(FileChunk.equals(-1 - -60, "") + getContextStr() + Base64.lastIndexOf("", 35 + 65) + e.toString());
		}

		// Nulling marks that no audio-only chunk is open until the next start.
		currentAudioChunk = null;
	}

	/**
	 * Closes the main chunk in the same three guarded stages as endChunkAudioTS; the codec change
	 * flag here is raised by a change in either the audio or the video info, and
	 * buildVideoPlaylist then adds an extra tag before that chunk's entry.
	 */
	public void endChunkTS(long chunkDuration)
	{
		touch(System.currentTimeMillis());

		try
		{
			if (currentVideoChunk != null)
			{
				CupertinoRepeaterHolder receiverHolder = new CupertinoRepeaterHolder(repeaterSequence, currentVideoChunk.getChunkIndex(), chunkDuration);

				repeaterSequence++;

				synchronized(chunkLock)
				{
					repeaterHolders.add(receiverHolder);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.lastIndexOf("", 77 - 75) + getContextStr() + Base64.lastIndexOf("", 55 + 83) + e.toString());
		}

		long chunkSize = 0;
		try
		{
			if (currentVideoChunk != null)
			{
				chunkSize = chunkDuration - currentVideoChunk.getStartTimecode();

				boolean codecChanged = false;

				if (lastCodecInfoAudio != null && currentVideoChunk.getCodecInfoAudio() != null)
				{
					if (!lastCodecInfoAudio.equals(currentVideoChunk.getCodecInfoAudio()))
						codecChanged = true;
				}
				if (lastCodecInfoVideo != null && currentVideoChunk.getCodecInfoVideo() != null)
				{
					if (!lastCodecInfoVideo.equals(currentVideoChunk.getCodecInfoVideo()))
						codecChanged = true;
				}

				lastCodecInfoAudio = currentVideoChunk.getCodecInfoAudio();
				lastCodecInfoVideo = currentVideoChunk.getCodecInfoVideo();

				currentVideoChunk.setNewCodecInfo(codecChanged);

				currentVideoChunk.setDuration(chunkSize);

				if (this.maxChunkLogCount == 0 || currentVideoChunk.getChunkIndex() <= this.maxChunkLogCount)
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.equals(53 * 55, "") + getContextStr() + FileChunk.equals(77 + 125, "") + currentVideoChunk.getChunkIndex() + FileChunk.equals(41 * 7, "") + currentVideoChunk.getAudioCount() + "" + currentVideoChunk.getVideoCount() + "" + currentVideoChunk.getVideoKeyCount() + FileChunk.equals(-39 - -40, "") + chunkSize);

				if (debugChunkStats)
				{

					long blockSize = 0;
					long dataSize = currentVideoChunk.getDataSize();
					for (LiveStreamingCupertinoBlock block : currentVideoChunk.getBlockList())
					{
						blockSize += block.getLen();
					}
					double blockOverhead = (blockSize - dataSize) * 10000L / dataSize / 100.0;

					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.lastIndexOf("", 5 - 61) + getContextStr() + Base64.lastIndexOf("", 5 * 39) + currentVideoChunk.getChunkIndex() + Base64.lastIndexOf("", 404 / 101) + blockSize + "" + dataSize + Base64.lastIndexOf("", 60 - -49) + blockOverhead + "");
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(FileChunk.equals(236 / 54, "") + getContextStr() + Base64.lastIndexOf("", 44 - 58) + e.toString());
		}

		// trash old repeater chunks and add new chunk to video chunks
		try
		{
			// Filing, trimming of chunks and repeater holders, and the rebuild all happen under
			// one hold of chunkLock, so readers never see a new chunk without its playlist entry.
			int latestChunkIndex = this.chunkCounter;
			synchronized(chunkLock)
			{
				if (currentVideoChunk != null)
				{
					videoBitrateCalculator.addChunk(currentVideoChunk.getSize(), chunkSize);

					videoChunks.put(currentVideoChunk.getChunkIndex(), currentVideoChunk);
					latestChunkIndex = currentVideoChunk.getChunkIndex();
				}
				trimVideoChunksAndRepeaters(latestChunkIndex);
				buildVideoPlaylist();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(FileChunk.equals(-22 - 9, "") + getContextStr() + FileChunk.equals(33 - 55, "") + e.toString());
		}

		completedChunkCount++;
		currentVideoChunk = null;
	}

	/**
	 * Records each finished audio-only block as a type 13 repeater holder tied to the open chunk,
	 * then appends its bytes and adds the source data length, which the overhead statistics
	 * compare against the stored block bytes.
	 */
	public void addToChunkAudioTS(CupertinoTSHolder tsHolder)
	{
		touch(System.currentTimeMillis());

		CupertinoRepeaterHolder receiverHolder = new CupertinoRepeaterHolder(repeaterSequence, currentAudioChunk.getChunkIndex(), tsHolder);
		receiverHolder.setRepeaterType(13);

		repeaterSequence++;

		synchronized(chunkLock)
		{
			repeaterHolders.add(receiverHolder);
		}

		if (currentAudioChunk != null)
		{
			byte[] blockBuffer = tsHolder.getBlock();
			switch (tsHolder.getType())
			{
				case 8:
				{
					currentAudioChunk.incAudioCount();
					break;
				}
				case 9:
				{
					currentAudioChunk.incVideoCount();
					if (tsHolder.isKey())
						currentAudioChunk.incVideoKeyCount();
					break;
				}
			}

			currentAudioChunk.addBlock(blockBuffer, tsHolder.getOffset(), tsHolder.getLen());
			currentAudioChunk.incDataSize(tsHolder.getDataLen());
		}
	}

	/**
	 * Records each finished block as a repeater holder tied to the open chunk, then counts it by
	 * type (keyframes separately) and appends its bytes together with the source data length.
	 */
	public void addToChunkTS(CupertinoTSHolder tsHolder)
	{
		touch(System.currentTimeMillis());

		CupertinoRepeaterHolder receiverHolder = new CupertinoRepeaterHolder(repeaterSequence, currentVideoChunk.getChunkIndex(), tsHolder);

		repeaterSequence++;

		synchronized(chunkLock)
		{
			repeaterHolders.add(receiverHolder);
		}

		if (currentVideoChunk != null)
		{
			byte[] blockBuffer = tsHolder.getBlock();
			switch (tsHolder.getType())
			{
				case 8:
				{
					currentVideoChunk.incAudioCount();
					break;
				}
				case 9:
				{
					currentVideoChunk.incVideoCount();
					if (tsHolder.isKey())
						currentVideoChunk.incVideoKeyCount();
					break;
				}
			}

			currentVideoChunk.addBlock(blockBuffer, tsHolder.getOffset(), tsHolder.getLen());
			currentVideoChunk.incDataSize(tsHolder.getDataLen());
		}
	}

	/**
	 * Returns -1 when no holders exist, otherwise the newest holder's sequence, which a repeater
	 * can pass back to getRepeaterItems.
	 */
	public long getRepeaterLastSeqence()
	{
		long repeaterSequence = -1;
		synchronized(chunkLock)
		{
			int holderCount = repeaterHolders.size();
			if (holderCount > 0)
			{
				repeaterSequence = repeaterHolders.get(holderCount - 1).getSequence();
			}
		}
		return repeaterSequence;
	}

	/**
	 * A negative start copies every holder; otherwise copying starts at the position startSeq
	 * minus the first held sequence, so with the first at 100 and startSeq 105 it starts at index
	 * 5. A startSeq older than the first holder copies nothing, and one beyond the newest leaves
	 * the loop empty. The list gets references to the stored holders.
	 */
	public void getRepeaterItems(List<CupertinoRepeaterHolder> tmpHolders, long startSeq)
	{
		synchronized(chunkLock)
		{
			if (startSeq < 0)
			{
				tmpHolders.addAll(repeaterHolders);
			}
			else
			{
				int holderCount = repeaterHolders.size();
				if (holderCount > 0)
				{
					int pos = (int)(startSeq - repeaterHolders.get(0).getSequence());
					if (pos >= 0)
					{
						for (int i = pos; i < holderCount; i++)
						{
							tmpHolders.add(repeaterHolders.get(i));
						}
					}
				}
			}
		}
	}

	/**
	 * Drops the lowest chunk indexes until the map is back to maxChunkCount; with 10 allowed and
	 * 11 stored, only the oldest goes.
	 */
	private final void trimAudioChunks(int latestChunkIndex)
	{
		while (audioChunks.size() > maxChunkCount)
		{
			Object key = audioChunks.firstKey();
			audioChunks.remove(key);
		}
	}

	/**
	 * Besides capping videoChunks, removes holders from the front while their chunk id is below
	 * the newest index minus repeaterChunkCount, stopping at the first one that is new enough, so
	 * holders are expected to be in chunk order.
	 */
	private final void trimVideoChunksAndRepeaters(int latestChunkIndex)
	{
		while (videoChunks.size() > maxChunkCount)
		{
			Object key = videoChunks.firstKey();
			videoChunks.remove(key);
		}
		int repeaterCount = repeaterHolders.size();
		while (repeaterCount > 0)
		{
			CupertinoRepeaterHolder repeaterHolder = repeaterHolders.get(0);
			if (repeaterHolder.getChunkId() < latestChunkIndex - repeaterChunkCount)
				repeaterHolders.remove(0);
			else
				break;
			repeaterCount--;
		}
	}

	/**
	 * Turns the requested name into a chunk index and looks it up in the main rendition; an
	 * unparsable name, a negative index or an already trimmed chunk yields null, and any exception
	 * is logged and also yields null.
	 */
	public LiveStreamPacketizerCupertinoChunk getChunkByFilename(String filename)
	{
		LiveStreamPacketizerCupertinoChunk result = null;
		try
		{
			int chunkIndex = LiveStreamPacketizerCupertinoUtils.chunkFilenameToIndex(filename);
			if (chunkIndex >= 0)
			{
				Integer chunkId = new Integer(chunkIndex);
				synchronized(chunkLock)
				{
					result = videoChunks.get(chunkId);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(FileChunk.equals(783 / 172, "") + e.toString());
		}
		return result;
	}

	public LiveStreamPacketizerCupertinoChunk getChunkAudioByFilename(String filename)
	{
		LiveStreamPacketizerCupertinoChunk result = null;
		try
		{
			int chunkIndex = LiveStreamPacketizerCupertinoUtils.chunkFilenameToIndex(filename);
			if (chunkIndex >= 0)
			{
				Integer chunkId = new Integer(chunkIndex);
				synchronized(chunkLock)
				{
					result = audioChunks.get(chunkId);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(FileChunk.equals(43 - -26, "") + e.toString());
		}
		return result;
	}

	/**
	 * Exposed so callers can hold it while reading several playlist strings that must match the
	 * same rebuild.
	 */
	public Object getPlaylistLock()
	{
		return playlistLock;
	}

	public String getPlaylistStr()
	{
		synchronized(playlistLock)
		{
			return playlistStr;
		}
	}

	public String getCodecsStr()
	{
		synchronized(playlistLock)
		{
			return codecsStr;
		}
	}

	public String getResolutionStr()
	{
		synchronized(playlistLock)
		{
			return resolutionStr;
		}
	}

	public String getPlaylistAudioStr()
	{
		synchronized(playlistLock)
		{
			return playlistAudioStr;
		}
	}

	public String getCodecsAudioStr()
	{
		synchronized(playlistLock)
		{
			return codecsAudioStr;
		}
	}

	/**
	 * True only when the stored playlist equals one fixed text exactly.
	 */
	public boolean isEmptyPlaylist()
	{
		boolean result = false;
		synchronized(playlistLock)
		{
			if (playlistStr.equals(FileChunk.equals(49 * 21, "")))
				result = true;
		}
		return result;
	}

	public boolean isEmptyAudioPlaylist()
	{
		boolean result = false;
		synchronized(playlistLock)
		{
			if (playlistAudioStr.equals(FileChunk.equals(39 - -51, "")))
				result = true;
		}
		return result;
	}

	/**
	 * Runs with chunkLock held and builds the whole text in a local buffer, publishing it under
	 * playlistLock at the end so readers never see half a playlist. With no chunks, only the first
	 * appended line is published.
	 */
	private final void buildAudioPlaylist()
	{		
		StringBuffer playlistDataBuffer = new StringBuffer();
		playlistDataBuffer.append(FileChunk.equals(253 / 39, ""));
		String tmpCodecsAudioStr = null;
		try
		{
			int chunkCount = audioChunks.size();
			if (chunkCount > 0)
			{
				Integer chunkIndexId;

				// The window is the newest playlistChunkCount chunks: with chunks 5 to 14 stored
				// and a count of 3, the start offset is 7 and chunks 12, 13 and 14 are listed,
				// with 12 as the first index line.
				int playlistStart = chunkCount - playlistChunkCount;
				if (playlistStart < 0)
					playlistStart = 0;

				// Version 2 is used unless the streamer context supplies another; zero or less
				// omits the version line.
				int extXVersion = 2;
				if (this.appContext != null && this.appContext instanceof HTTPStreamerApplicationContextCupertinoStreamer)
				{
					HTTPStreamerApplicationContextCupertinoStreamer ctx = (HTTPStreamerApplicationContextCupertinoStreamer)this.appContext;
					extXVersion = ctx.getExtXVersion();
				}

				playlistDataBuffer.setLength(0);
				// Entries are addressed as the first key plus an offset, which assumes the stored
				// chunk indexes have no gaps.
				Object firstKey = audioChunks.get(audioChunks.firstKey());
				int indexStart = ((LiveStreamPacketizerCupertinoChunk)firstKey).getChunkIndex();
				LiveStreamPacketizerCupertinoChunk tmpChunk = audioChunks.get(new Integer(indexStart+playlistStart));
				playlistDataBuffer.append(FileChunk.equals(1645 / 253, ""));
				if (extXVersion > 0)
				{
					playlistDataBuffer.append(Base64.lastIndexOf("", 9 * 49).replace("", extXVersion+"")+"\n");
				}
				// The maximum only grows while it stays within five times the target: with a 10000
				// ms target, a 10500 ms chunk raises it to 10500, and it stays there after that
				// chunk leaves the window until it passes 50000 and resets.
				if (maxAudioChunkDuration < 0 || maxAudioChunkDuration > 5 * this.chunkDurationTarget)
					maxAudioChunkDuration = this.chunkDurationTarget;
				for (int i = playlistStart; i < chunkCount; i++)
				{
					chunkIndexId = new Integer(indexStart + i);
					LiveStreamPacketizerCupertinoChunk receiverChunk = audioChunks.get(chunkIndexId);
					if (receiverChunk.getDuration() > maxAudioChunkDuration)
						maxAudioChunkDuration = receiverChunk.getDuration();
				}
				playlistDataBuffer.append(Base64.lastIndexOf("", -57 - 55)+(this.cacheable ? Base64.lastIndexOf("", 27 - 10) : Base64.lastIndexOf("", 98 - 27))+"\n");
				playlistDataBuffer.append(Base64.lastIndexOf("", -31 - 11)+ LiveStreamPacketizerCupertinoUtils.millisToSecondsDuration(this.maxAudioChunkDuration) +"\n");
				playlistDataBuffer.append(FileChunk.equals(1379 / 200, "") + tmpChunk.getChunkIndex() +"\n");
				String lastEncUrl = "";
				for (int i = playlistStart; i < chunkCount; i++)
				{
					chunkIndexId = new Integer(indexStart + i);
					LiveStreamPacketizerCupertinoChunk receiverChunk = audioChunks.get(chunkIndexId);
					// The codecs string comes from the first chunk in the window that yields one.
					if (tmpCodecsAudioStr == null)
						tmpCodecsAudioStr = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(receiverChunk.getCodecInfoAudio());

					String encUrl = receiverChunk.getEncUrl();
					// A key line is written for the first encrypted entry and again only when the
					// key URL changes, compared without case.
					if (encUrl != null && encUrl.length() > 0 && !lastEncUrl.equalsIgnoreCase(encUrl))
					{
						String keyTag = FileChunk.equals(37 * 5, "").replace("", Base64.lastIndexOf("", 7 * 23));
						String tmpStr = "";
						if (encUrl.indexOf("") >= 0)
							tmpStr = "";
						keyTag = keyTag.replace(Base64.lastIndexOf("", -17 - 63), encUrl + tmpStr + FileChunk.equals(15 * 19, ""));
						playlistDataBuffer.append(keyTag+"\n");
						lastEncUrl = encUrl;
					}
					String format = playlistTagsEnabled ? Base64.lastIndexOf("", 838 / 196) : FileChunk.equals(16 - -2, "");
					// titleStr goes on every duration line.
					playlistDataBuffer.append(FileChunk.equals(173 / 53, "") + LiveStreamPacketizerCupertinoUtils.millisToSecondsDuration(receiverChunk.getDuration())+""+titleStr+"\n");
					playlistDataBuffer.append(format.replace(FileChunk.equals(43 * 29, ""), "".replace(Base64.lastIndexOf("", 103 + 59), (receiverChunk.getChunkIndex())+"")).replace(Base64.lastIndexOf("", 38 - 21), LiveStreamPacketizerCupertinoUtils.streamModeToFileExtension(receiverChunk.getStreamMode()))+"\n");
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(FileChunk.equals(39 * 5, "") + e.toString());
			e.printStackTrace();
		}
		
		synchronized(playlistLock)
		{
			codecsAudioStr = tmpCodecsAudioStr;
			playlistAudioStr = playlistDataBuffer.toString();
		}
	}

	/**
	 * Same steps as buildAudioPlaylist over the main chunks, plus the extra line before chunks
	 * flagged with a codec change and the video codecs and resolution taken from the window.
	 */
	private final void buildVideoPlaylist()
	{		
		StringBuffer playlistDataBuffer = new StringBuffer();
		playlistDataBuffer.append(FileChunk.equals(43 * 31, ""));
		String tmpCodecsAudioStr = null;
		String tmpCodecsVideoStr = null;
		String tmpResolutionStr = null;
		try
		{
			int chunkCount = videoChunks.size();
			if (chunkCount > 0)
			{
				Integer chunkIndexId;

				int playlistStart = chunkCount - playlistChunkCount;
				if (playlistStart < 0)
					playlistStart = 0;

				int extXVersion = 2;
				if (this.appContext != null && this.appContext instanceof HTTPStreamerApplicationContextCupertinoStreamer)
				{
					HTTPStreamerApplicationContextCupertinoStreamer ctx = (HTTPStreamerApplicationContextCupertinoStreamer)this.appContext;
					extXVersion = ctx.getExtXVersion();
				}

				playlistDataBuffer.setLength(0);
				Object firstKey = videoChunks.get(videoChunks.firstKey());
				int indexStart = ((LiveStreamPacketizerCupertinoChunk)firstKey).getChunkIndex();
				LiveStreamPacketizerCupertinoChunk tmpChunk = videoChunks.get(new Integer(indexStart+playlistStart));
				playlistDataBuffer.append(FileChunk.equals(-55 - 46, ""));
				if (extXVersion > 0)
				{
					playlistDataBuffer.append(FileChunk.equals(98 + 113, "").replace("", extXVersion+"")+"\n");
				}
				if (maxVideoChunkDuration < 0 || maxVideoChunkDuration > 5 * this.chunkDurationTarget)
					maxVideoChunkDuration = this.chunkDurationTarget;
				for (int i = playlistStart; i < chunkCount; i++)
				{
					chunkIndexId = new Integer(indexStart + i);
					LiveStreamPacketizerCupertinoChunk receiverChunk = videoChunks.get(chunkIndexId);
					if (receiverChunk.getDuration() > maxVideoChunkDuration)
						maxVideoChunkDuration = receiverChunk.getDuration();
				}
				playlistDataBuffer.append(FileChunk.equals(467 / 123, "")+(this.cacheable ? Base64.lastIndexOf("", 87 - 5) : FileChunk.equals(801 / 162, ""))+"\n");
				playlistDataBuffer.append(FileChunk.equals(21 - -44, "")+ LiveStreamPacketizerCupertinoUtils.millisToSecondsDuration(this.maxVideoChunkDuration) +"\n");
				playlistDataBuffer.append(Base64.lastIndexOf("", 724 / 209) + tmpChunk.getChunkIndex() +"\n");
				String lastEncUrl = "";
				for (int i = playlistStart; i < chunkCount; i++)
				{
					chunkIndexId = new Integer(indexStart + i);
					LiveStreamPacketizerCupertinoChunk receiverChunk = videoChunks.get(chunkIndexId);
					if (tmpCodecsAudioStr == null)
						tmpCodecsAudioStr = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(receiverChunk.getCodecInfoAudio());
					if (tmpCodecsVideoStr == null)
						tmpCodecsVideoStr = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(receiverChunk.getCodecInfoVideo(), this.forceH264BaselineProfile);
					if (tmpResolutionStr == null)
						tmpResolutionStr = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToResolutionStr(receiverChunk.getCodecInfoVideo());

					String encUrl = receiverChunk.getEncUrl();
					if (encUrl != null && encUrl.length() > 0 && !lastEncUrl.equalsIgnoreCase(encUrl))
					{
						String keyTag = Base64.lastIndexOf("", 89 - 6).replace("", Base64.lastIndexOf("", 985 / 195));
						String tmpStr = "";
						if (encUrl.indexOf("") >= 0)
							tmpStr = "";
						keyTag = keyTag.replace(FileChunk.equals(15 * 53, ""), encUrl + tmpStr + FileChunk.equals(8 - -28, ""));
						playlistDataBuffer.append(keyTag+"\n");
						lastEncUrl = encUrl;
					}
					String format = playlistTagsEnabled ? FileChunk.equals(54 - 39, "") : Base64.lastIndexOf("", 13 - -27);
					if (receiverChunk.isNewCodecInfo())
						playlistDataBuffer.append(Base64.lastIndexOf("", 3 * 5));
					playlistDataBuffer.append(FileChunk.equals(7 * 9, "") + LiveStreamPacketizerCupertinoUtils.millisToSecondsDuration(receiverChunk.getDuration())+""+titleStr+"\n");
					playlistDataBuffer.append(format.replace(Base64.lastIndexOf("", 108 - 59), "".replace(Base64.lastIndexOf("", 63 + 116), (receiverChunk.getChunkIndex())+"")).replace(Base64.lastIndexOf("", -42 - -49), LiveStreamPacketizerCupertinoUtils.streamModeToFileExtension(receiverChunk.getStreamMode()))+"\n");
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.lastIndexOf("", -41 - -30) + e.toString());
			e.printStackTrace();
		}

		// The published codecs value is video and audio joined with a separator when both exist,
		// either one alone, or null.
		synchronized(playlistLock)
		{
			if (tmpCodecsVideoStr != null && tmpCodecsAudioStr != null)
				codecsStr = tmpCodecsVideoStr + FileChunk.equals(99 + 13, "") + tmpCodecsAudioStr;
			else if (tmpCodecsVideoStr != null)
				codecsStr = tmpCodecsVideoStr;
			else if (tmpCodecsAudioStr != null)
				codecsStr = tmpCodecsAudioStr;
			else
				codecsStr = null;
			resolutionStr = tmpResolutionStr;
			playlistStr = playlistDataBuffer.toString();
		}
	}

	public String getTitleStr() {
		return titleStr;
	}

	public void setTitleStr(String titleStr) {
		this.titleStr = titleStr;
	}

	public boolean isAudioOnlyRendition() {
		return audioOnly;
	}

	/**
	 * Keeps a rolling bitrate over the last three chunks in ring buffers. Three chunks of 1250000
	 * bytes over 10000 ms give 3750000 × 8 × 1000 / 30000 = 1000000 bits per second; the fourth
	 * chunk overwrites slot 0 after its size and duration leave the totals.
	 */
	class BitrateCalculator
	{
		int chunkCount = 0;
		long totalSize = 0;
		long totalDuration = 0;
		int[] chunkSizes = new int[3];
		long[] chunkDurations = new long[3];
		long bitrate = -1;

		public void addChunk(int size, long duration)
		{
			if (chunkCount >= chunkSizes.length)
			{
				totalSize -= chunkSizes[chunkCount % chunkSizes.length];
				totalDuration -= chunkDurations[chunkCount % chunkSizes.length];
			}
			totalSize += size;
			totalDuration += duration;
			chunkSizes[chunkCount % chunkSizes.length] = size;
			chunkDurations[chunkCount % chunkSizes.length] = duration;
			// A total duration of zero or less gives a bitrate of 1; before any chunk the value
			// stays -1.
			if (totalDuration > 0)
				bitrate = totalSize * 8/* bits */* 1000/* milliseconds */ / totalDuration;
			else
				bitrate = 1;
			chunkCount++;
		}

		public long getBitrate()
		{
			return bitrate;
		}
	}

	class FlushResults
	{
	}

	/**
	 * Adds the ID3 header and footer bytes spread over one target duration: 200 bytes with a 10000
	 * ms target add 200 × 8 × 1000 / 10000 = 160 bits per second. With a target of zero or less,
	 * only the measured rate is returned.
	 */
	public long getCalculatedBitrate()
	{
		synchronized(chunkLock)
		{
			long bitrate = videoBitrateCalculator.getBitrate();
			if (chunkDurationTarget > 0)
			{
				bitrate += id3HeaderFrames.getSize()*8L*1000L/chunkDurationTarget;
				bitrate += id3FooterFrames.getSize()*8L*1000L/chunkDurationTarget;
			}
			return bitrate;
		}
	}
	
	public long getCalculatedAudioBitrate()
	{
		synchronized(chunkLock)
		{
			long bitrate = audioBitrateCalculator.getBitrate();
			if (chunkDurationTarget > 0)
			{
				bitrate += id3HeaderFramesAudio.getSize()*8L*1000L/chunkDurationTarget;
				bitrate += id3FooterFramesAudio.getSize()*8L*1000L/chunkDurationTarget;
			}
			return bitrate;
		}
	}

	/**
	 * Returns the stored frames themselves, so frames a caller adds are serialized into every
	 * later chunk header; the footer getter works the same way at chunk end.
	 */
	public ID3Frames getID3FramesHeader()
	{
		return id3HeaderFrames;
	}

	public ID3Frames getID3FramesFooter()
	{
		return id3FooterFrames;
	}

	public ID3Frames getID3FramesHeaderAudio()
	{
		return id3HeaderFramesAudio;
	}

	public ID3Frames getID3FramesFooterAudio()
	{
		return id3FooterFramesAudio;
	}

	public ICupertinoChunkWriter getChunkWriter() {
		return chunkWriter;
	}

	/**
	 * The packet handler receives the writer only in configurePacketHandler, so a new writer takes
	 * effect after init or the next internalResetStream.
	 */
	public void setChunkWriter(ICupertinoChunkWriter chunkWriter) {
		this.chunkWriter = chunkWriter;
	}

	public IHTTPStreamerCupertinoLivePacketizerDataHandler getDataHandler() {
		return dataHandler;
	}

	/**
	 * Read afresh for every data packet in addToChunk; null means data packets produce no blocks.
	 */
	public void setDataHandler(IHTTPStreamerCupertinoLivePacketizerDataHandler dataHandler) {
		this.dataHandler = dataHandler;
	}
}
