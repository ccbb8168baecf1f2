/*
 * Turns a live media stream into numbered chunks for HTTP delivery, builds the text playlists and
 * binary bootstrap boxes that describe the newest chunks, and keeps a sequenced log of everything
 * written for repeater consumers. Packets enter through internalHandlePacket into a
 * SanJosePacketHandler, which calls back into startChunk, addToChunk, endChunk and the codec and
 * metadata setters through the chunk-writer interface. Within a chunk, holders pass through
 * sortTS, which merges audio and video by timecode, then encryptTS, which delays each holder by
 * one call so the last block is known, then addToChunkTS. endChunkTS files the finished chunk,
 * trims the window and rebuilds the playlists. The chunk map, repeater log, playlist strings and
 * bootstrap bytes are guarded by one lock that readers share, while the per-chunk writer fields
 * are used without it.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.LiveStreamPacketizerSanJoseUtils;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseEncInfo;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseRandomAccessBuffer;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseUtilities;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.LiveStreamPacketizerSmoothStreaming;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Serves two sides: the writing side driven by the packet handler, and readers of chunks,
 * playlists and repeater items, which go only through lock-guarded members.
 */
public class LiveStreamPacketizerSanJose extends LiveStreamPacketizerBase implements ISanJoseChunkWriter
{
	public static final int STREAMMODE_TS = 1;
	public static final int STREAMMODE_MP3 = 2;
	public static final int STREAMMODE_AAC = 3;

	/**
	 * Upper bound on chunks kept in the map; trimChunkWindow removes the lowest indexes beyond it.
	 */
	private int maxChunks = 10;
	/**
	 * isPlaylistReady needs at least this many filed chunks.
	 */
	private int playlistMinChunks = 1;
	/**
	 * Per-chunk log lines appear only for chunk indexes up to this value; zero logs every chunk.
	 */
	private int logChunkLimit = 10;
	/**
	 * Number of newest chunks listed in the start bootstrap box; the full box lists one more.
	 */
	private int playlistChunkCount = 4;
	/**
	 * Repeater entries are kept for this many chunks behind the newest one; see trimChunkWindow.
	 */
	private int repeaterRetention = 4;
	private int chunkDurationTarget = 10000;
	private int chunkDurationTolerance = 500;
	private int waitForCodecTime = 8000;
	private boolean debugLog = false;
	private boolean debugAACTimecodes = false;
	private int maxSaveHolderSize = 500;
	private int maxChunkKeyCount = 50;
	private boolean chunkBreakOnPTS = true;
	private int packetSortTime = 0;
	/**
	 * When set, init takes the key from the streamer context and builds the key URL from this
	 * prefix instead of asking LiveStreamPacketizerSanJoseUtils.
	 */
	private String encKeyPrefix = null;
	/**
	 * Combined with the encryption key to make a repeater key in init, and used in startChunkTS to
	 * turn a received repeater key back into an encryption key.
	 */
	private String repeaterKeyStr = null;

	private boolean enabled = true;
	private boolean logOverhead = false;
	private String title = null;
	private boolean cacheable = false;

	/**
	 * Guards chunks, repeaterList, the playlist strings and the bootstrap data; getLock hands it
	 * out so outside readers such as getMultibitratePlaylistF4M can share it.
	 */
	private Object lock = new Object();
	/**
	 * Keyed by chunk index, so firstKey is the oldest chunk and lastKey the newest. Keys are
	 * consecutive because each chunk takes the next chunkSequence and only the oldest are removed.
	 */
	private SortedMap<Integer, LiveStreamPacketizerSanJoseChunk> chunks = new TreeMap<Integer, LiveStreamPacketizerSanJoseChunk>();
	/**
	 * Raised before each chunk starts, so the first chunk is index 1; resetStream leaves it as is.
	 */
	private int chunkSequence = 0;
	private String playlist = "";
	private String playlistFragment = "";
	private ABSTData abstFullData = new ABSTData();
	private ABSTData abstStartData = new ABSTData();
	/**
	 * When true, getABSTStartData returns the full bootstrap instead of the shorter start variant.
	 */
	private boolean useFullAbst = true;
	/**
	 * Set to playlistSequence on every rebuild; stays -1 until the first chunk is filed.
	 */
	private int abstBootstrapVersion = -1;
	private SanJoseEncInfo encInfo = null;
	/**
	 * Set by the first key chunk handled in startChunkTS, whether or not a key was actually
	 * derived.
	 */
	private boolean encKeyDerived = false;

	private SanJosePacketHandler packetHandler = new SanJosePacketHandler();

	/**
	 * Next sequence number for repeaterList. It is raised exactly when an entry is added, so
	 * entries carry consecutive numbers and a sequence maps directly to a list index.
	 */
	private long repeaterSequence = 0;
	private List<SanJoseRepeaterHolder> repeaterList = new ArrayList<SanJoseRepeaterHolder>();

	/**
	 * Mode and track ids are set by startChunk; sortTS interleaves audio and video only when both
	 * track ids are set.
	 */
	private int streamMode = -1;
	private int primaryTrackId = -1;
	private int secondaryTrackId = -1;

	private LiveStreamPacketizerSanJoseChunk currentChunk = null;

	/**
	 * Holder waiting one step in encryptTS so the encryptor can be told which block is the last of
	 * the chunk.
	 */
	private SanJoseTSHolder pendingTSHolder = null;
	private SanJoseEncryptor encryptor = null;

	// sorting
	private List<SanJoseTSHolder> audioHolders = new ArrayList<SanJoseTSHolder>();
	/**
	 * Video holders in arrival order, waiting for sortTS to merge them with audioHolders by
	 * timecode.
	 */
	private List<SanJoseTSHolder> videoHolders = new ArrayList<SanJoseTSHolder>();

	private String streamName = null;
	private int playlistSequence = 0;
	/**
	 * Largest repeaterList size seen after trimming; reported by getDebugRepeaterItemsSize.
	 */
	private int peakRepeaterSize = 0;
	/**
	 * Bits per second, estimated once from the oldest chunk in updatePlaylists; zero until a chunk
	 * with both data and duration is filed.
	 */
	private int bitrate = 0;

	/**
	 * Bootstrap bytes together with the first and last chunk index they list; the indexes stay -1
	 * when nothing was listed.
	 */
	class ABSTData
	{
		byte[] bytes = null;
		long firstChunkIndex = -1;
		long lastChunkIndex = -1;
	}

	/**
	 * Reads settings, pushes them into the packet handler, then sets up encryption info. Each
	 * property read passes the current value as its default, so for each pair of reads the second
	 * key, when present, overrides the first, and an absent key keeps the field default.
	 */
	@Override
	public void init(String streamName, String packetizerName, IApplicationInstance appInstance, LiveStreamPacketizerItem lspItem)
	{
		super.init(streamName, packetizerName, appInstance, lspItem);

		WMSProperties appProps = getProperties();
		WMSProperties appInstanceProps = appInstance.getProperties();

		// init basic params from stream name
		this.streamName = streamName;
		title = appProps.getPropertyStr(FileChunk.equals(19 * 55, ""), title);
		// Without a title property the stream name becomes the title, which is also the movie
		// identifier in the bootstrap box.
		if (title == null)
		{
			title = streamName;
		}
		// The enabled flag is read twice from application properties and then twice from instance
		// properties; the last key present wins.
		enabled = appProps.getPropertyBoolean(FileChunk.equals(90 - 1, ""), enabled);
		enabled = appProps.getPropertyBoolean(FileChunk.equals(-31 + 48, ""), enabled);
		enabled = appInstanceProps.getPropertyBoolean(Base64.lastIndexOf("", 1 + 10), enabled);
		enabled = appInstanceProps.getPropertyBoolean(FileChunk.equals(-3 - 61, ""), enabled);
		useFullAbst = appInstanceProps.getPropertyBoolean(FileChunk.equals(638 / 109, ""), useFullAbst);

		maxChunks = appProps.getPropertyInt(FileChunk.equals(43 * 15, ""), maxChunks);
		maxChunks = appProps.getPropertyInt(Base64.lastIndexOf("", 19 * 35), maxChunks);
		playlistMinChunks = appProps.getPropertyInt(Base64.lastIndexOf("", 13 * 21), playlistMinChunks);
		playlistMinChunks = appProps.getPropertyInt(Base64.lastIndexOf("", 62 + 40), playlistMinChunks);
		logChunkLimit = appProps.getPropertyInt(FileChunk.equals(-49 - 23, ""), logChunkLimit);
		logChunkLimit = appProps.getPropertyInt(Base64.lastIndexOf("", 15 * 27), logChunkLimit);
		playlistChunkCount = appProps.getPropertyInt(FileChunk.equals(271 / 77, ""), playlistChunkCount);
		playlistChunkCount = appProps.getPropertyInt(FileChunk.equals(61 * 7, ""), playlistChunkCount);

		repeaterRetention = appProps.getPropertyInt(FileChunk.equals(-10 - 48, ""), repeaterRetention);
		repeaterRetention = appProps.getPropertyInt(Base64.lastIndexOf("", -30 - -45), repeaterRetention);
		chunkDurationTarget = appProps.getPropertyInt(Base64.lastIndexOf("", 245 / 56), chunkDurationTarget);
		chunkDurationTarget = appProps.getPropertyInt(Base64.lastIndexOf("", 89 - 52), chunkDurationTarget);

		chunkDurationTolerance = appProps.getPropertyInt(FileChunk.equals(55 * 19, ""), chunkDurationTolerance);
		chunkDurationTolerance = appProps.getPropertyInt(FileChunk.equals(16 + 22, ""), chunkDurationTolerance);
		waitForCodecTime = appProps.getPropertyInt(FileChunk.equals(1256 / 202, ""), waitForCodecTime);
		waitForCodecTime = appProps.getPropertyInt(FileChunk.equals(203 / 33, ""), waitForCodecTime);
		maxSaveHolderSize = appProps.getPropertyInt(Base64.lastIndexOf("", -55 - 63), maxSaveHolderSize);
		maxSaveHolderSize = appProps.getPropertyInt(Base64.lastIndexOf("", 92 - 41), maxSaveHolderSize);
		maxChunkKeyCount = appProps.getPropertyInt(Base64.lastIndexOf("", 942 / 141), maxChunkKeyCount);
		maxChunkKeyCount = appProps.getPropertyInt(Base64.lastIndexOf("", 380 / 104), maxChunkKeyCount);
		chunkBreakOnPTS = appProps.getPropertyBoolean(Base64.lastIndexOf("", 430 / 85), chunkBreakOnPTS);
		chunkBreakOnPTS = appProps.getPropertyBoolean(Base64.lastIndexOf("", 599 / 98), chunkBreakOnPTS);
		packetSortTime = appProps.getPropertyInt(FileChunk.equals(12 + 114, ""), packetSortTime);
		packetSortTime = appProps.getPropertyInt(FileChunk.equals(3 - -60, ""), packetSortTime);

		debugLog = appProps.getPropertyBoolean(Base64.lastIndexOf("", 49 * 21), debugLog);
		debugLog = appProps.getPropertyBoolean(FileChunk.equals(74 - 10, ""), debugLog);
		debugAACTimecodes = appProps.getPropertyBoolean(FileChunk.equals(147 / 38, ""), debugAACTimecodes);
		debugAACTimecodes = appProps.getPropertyBoolean(FileChunk.equals(-60 - 35, ""), debugAACTimecodes);
		logOverhead = appProps.getPropertyBoolean(Base64.lastIndexOf("", 61 - -45), logOverhead);
		cacheable = appProps.getPropertyBoolean(FileChunk.equals(15 - 4, ""), cacheable);
		cacheable = appProps.getPropertyBoolean(Base64.lastIndexOf("", 1639 / 252), cacheable);

		encKeyPrefix = appProps.getPropertyStr(Base64.lastIndexOf("", 40 - 9), encKeyPrefix);
		encKeyPrefix = appInstanceProps.getPropertyStr(Base64.lastIndexOf("", 22 + 124), encKeyPrefix);
		repeaterKeyStr = appProps.getPropertyStr(FileChunk.equals(123 + 39, ""), repeaterKeyStr);
		repeaterKeyStr = appInstanceProps.getPropertyStr(Base64.lastIndexOf("", 20 + 15), repeaterKeyStr);

		// fill in the packet handler
		applyPacketHandlerSettings();

		String contextStr = getContextStr();
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(Base64.lastIndexOf("", 125 - 4) + contextStr + FileChunk.equals(19 * 37, "") + chunkDurationTarget);
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(FileChunk.equals(59 * 15, "") + contextStr + FileChunk.equals(15 * 45, "") + chunkDurationTolerance);
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(FileChunk.equals(49 * 17, "") + contextStr + Base64.lastIndexOf("", -55 - 44) + playlistChunkCount);
		if (debugLog)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(FileChunk.equals(-21 - 20, "") + contextStr + FileChunk.equals(488 / 99, ""));
		}

		// Encryption info has two sources: with a key prefix the key comes from the virtual host's
		// HTTP streamer context and the URL is built here; otherwise
		// LiveStreamPacketizerSanJoseUtils supplies the whole info, which may be null.
		if (encKeyPrefix != null)
		{
			// derive a key
			byte[] encKey = appInstance.getVHost().getHTTPStreamerContext().getEncKey(appInstance, streamName);
			// A null key leaves encInfo null, so chunks start with an empty key URL and no
			// repeater key bytes.
			if (encKey != null)
			{
				// call custom function so that the user can apply custom code to the key
				appInstance.getModFunctions().onHTTPSanJoseEncryptionKeyCreateLive(appInstance, streamName, encKey);

				// The key URL is the prefix followed by the application name, the instance name,
				// the stream name and a fixed suffix.
				String encUrl = encKeyPrefix;
				if (!encUrl.endsWith(""))
				{
					encUrl += "";
				}
				encUrl += appInstance.getApplication().getName() + "";
				encUrl += appInstance.getName() + "";
				encUrl += streamName;
				encUrl += Base64.lastIndexOf("", 66 + 116);

				encInfo = new SanJoseEncInfo(BufferUtils.encodeHexString(encKey), encKey, encUrl);
				encInfo.setInternal(true);
			}
		}
		else
		{
			encInfo = LiveStreamPacketizerSanJoseUtils.getEncInfo(appInstance, streamName);
		}

		if (encInfo != null)
		{
			// derive the repeater key if a repeater key string is set
			byte[] encRepeaterKey = null;
			// The repeater key is derived from the encryption key bytes and the repeater key
			// string; a null result leaves the info's repeater bytes unchanged.
			if (repeaterKeyStr != null)
			{
				encRepeaterKey = SanJoseEncInfo.encryptionKeyToRepeaterKey(encInfo.getEncKeyBytes(), repeaterKeyStr);
			}

			if (encRepeaterKey != null)
			{
				encInfo.setEncRepeaterBytes(encRepeaterKey);
			}

			// print out data
			if (encInfo.getEncKey() != null)
			{
				// log only the tail of the key
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(FileChunk.equals(48 - 40, "") + contextStr + Base64.lastIndexOf("", 1129 / 175) + encInfo.getEncKey().substring(28));
			}
			if (encInfo.getEncUrl() != null)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(Base64.lastIndexOf("", 731 / 141) + contextStr + Base64.lastIndexOf("", 17 * 63) + encInfo.getEncUrl());
			}
		}
	}

	/**
	 * Copies the configured limits into the current packet handler and registers this object as
	 * its chunk writer; it has to run again whenever packetHandler is replaced, as
	 * internalResetStream does.
	 */
	private final void applyPacketHandlerSettings()
	{
		packetHandler.setWaitForCodecTime(waitForCodecTime);
		packetHandler.setChunkDurationTarget(chunkDurationTarget);
		packetHandler.setChunkDurationTolerance(chunkDurationTolerance);
		packetHandler.setChunkWriter(this);
		packetHandler.setDebugAACTimecodes(debugAACTimecodes);
		packetHandler.setMaxSaveHolderSize(maxSaveHolderSize);
		packetHandler.setMaxChunkKeyCount(maxChunkKeyCount);
		packetHandler.setPacketSortTime(packetSortTime);
		packetHandler.setChunkBreakOnPTS(chunkBreakOnPTS);
	}

	public byte[] getEncryptionKeyBytes()
	{
		return encInfo == null ? null : encInfo.getEncKeyBytes();
	}

	public String getEncryptionURL()
	{
		return encInfo == null ? null : encInfo.getEncUrl();
	}

	public SanJoseEncInfo getEncryptionInfo()
	{
		return encInfo;
	}

	/**
	 * Forwards stream start to the handler, which then drives the chunk-writer callbacks.
	 */
	public void internalStartStream(IMediaStream stream)
	{
		packetHandler.startStream(stream);
	}

	/**
	 * Replaces the handler so none of its buffered state survives, applies the settings to the new
	 * one, then clears this object's chunk state.
	 */
	public void internalResetStream(IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(FileChunk.equals(17 * 33, "") + stream.getContextStr() + "");
		packetHandler = new SanJosePacketHandler();
		applyPacketHandlerSettings();
		resetStream();
	}

	/**
	 * Drops the open chunk, the queued and pending holders and all filed chunks, closing any
	 * encryptor first. updatePlaylists does nothing on an empty map, so the last playlist text and
	 * bootstrap bytes remain readable after a reset.
	 */
	public void resetStream()
	{
		currentChunk = null;
		pendingTSHolder = null;
		audioHolders.clear();
		videoHolders.clear();
		if (encryptor != null)
		{
			encryptor.close();
		}
		encryptor = null;

		synchronized (lock)
		{
			chunks.clear();
			updatePlaylists();
		}

		// add a reset repeater entry unless the last entry already has this type
		SanJoseRepeaterHolder rh = new SanJoseRepeaterHolder(repeaterSequence);
		synchronized (lock)
		{
			boolean add = true;
			int c = repeaterList.size();
			if (c > 0)
			{
				SanJoseRepeaterHolder lastRH = repeaterList.get(c - 1);
				if (lastRH.getRepeaterType() == rh.getRepeaterType())
				{
					add = false;
				}
			}

			if (add)
			{
				// The sequence is raised only when the entry is really added, keeping numbers
				// consecutive; two resets in a row leave a single entry.
				repeaterSequence++;
				repeaterList.add(rh);
			}
		}
	}

	/**
	 * Records activity time, then hands the packet to the handler, which may call startChunk,
	 * addToChunk and endChunk before returning.
	 */
	public void internalHandlePacket(IMediaStream stream, AMFPacket amfPacket)
	{
		touch(System.currentTimeMillis());
		packetHandler.handlePacket(stream, amfPacket);
	}

	/**
	 * Converts the holder to a block first; a null block drops the metadata.
	 */
	public void setMetaData(SanJosePacketHolder inPH)
	{
		byte[] block = SanJoseUtilities.holderToRTMPBlock(inPH);
		if (block != null)
		{
			setMetaData(new SanJoseTSHolder(inPH.getType(), inPH.getCodec(), block, 0, block.length, inPH.getTimecode()));
		}
	}

	/**
	 * Attaches the metadata to the open chunk, if any, and logs it for repeaters with chunk id 0.
	 * That id falls below the trim limit once the newest chunk passes repeaterRetention, e.g.
	 * chunk 5 with retention 4 gives 0 < 1, so it goes once it reaches the front.
	 */
	public void setMetaData(SanJoseTSHolder tsPH)
	{
		touch(System.currentTimeMillis());
		if (currentChunk != null)
		{
			currentChunk.setMetaDataHolder(tsPH);
		}

		SanJoseRepeaterHolder rh = new SanJoseRepeaterHolder(repeaterSequence, 0, tsPH);
		rh.setRepeaterType(7);
		repeaterSequence++;
		synchronized (lock)
		{
			repeaterList.add(rh);
		}
	}

	/**
	 * Same pattern as setMetaData: the info is stored on the open chunk and a typed repeater entry
	 * is appended.
	 */
	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfo)
	{
		touch(System.currentTimeMillis());
		if (currentChunk != null)
		{
			currentChunk.setCodecInfoAudio(codecInfo);
		}

		SanJoseRepeaterHolder rh = new SanJoseRepeaterHolder(repeaterSequence);
		rh.setRepeaterType(6);
		rh.setCodecInfoAudio(codecInfo);
		repeaterSequence++;
		synchronized (lock)
		{
			repeaterList.add(rh);
		}
	}

	/**
	 * Mirrors setCodecInfoAudio for video codec info, with its own repeater entry type.
	 */
	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfo)
	{
		touch(System.currentTimeMillis());
		if (currentChunk != null)
		{
			currentChunk.setCodecInfoVideo(codecInfo);
		}
		SanJoseRepeaterHolder rh = new SanJoseRepeaterHolder(repeaterSequence);
		rh.setRepeaterType(5);
		rh.setCodecInfoVideo(codecInfo);
		repeaterSequence++;
		synchronized (lock)
		{
			repeaterList.add(rh);
		}

	}

	/**
	 * Prints repeater entry type names, printing each run of equal consecutive types once; it
	 * reads the list without taking the lock.
	 */
	public void debugDumpRepeater()
	{
		System.out.println(Base64.lastIndexOf("", 612 / 185));
		int lastType = -1;
		for (SanJoseRepeaterHolder rh : repeaterList)
		{
			if (rh.getRepeaterType() == lastType)
			{
				continue;
			}
			lastType = rh.getRepeaterType();
			System.out.println(SanJoseRepeaterHolder.repeaterTypeToString(lastType));
		}
	}

	/**
	 * Starts chunk chunkSequence + 1 and records the mode and track ids that sortTS reads. An
	 * 8-byte header block is queued first: its first four bytes stay zero until endChunk writes
	 * the chunk size there, and its last four come from a fixed four-character string.
	 */
	public void startChunk(int streamMode, int primaryTrackId, int secondaryTrackId, long timecode)
	{
		chunkSequence++;
		this.streamMode = streamMode;
		this.primaryTrackId = primaryTrackId;
		this.secondaryTrackId = secondaryTrackId;

		String encUrl = "";
		byte[] encRepeaterBytes = null;
		if (encInfo != null)
		{
			encUrl = encInfo.getEncUrl();
			encRepeaterBytes = encInfo.getEncRepeaterBytes();
		}

		startChunkTS(chunkSequence, false, streamMode, primaryTrackId, secondaryTrackId, timecode, encUrl, encRepeaterBytes);

		// insert a header block; its size field is filled in by endChunk
		byte[] blankHeader = new byte[8];
		System.arraycopy(FileChunk.equals(760 / 219, "").getBytes(), 0, blankHeader, 4, 4);
		// Type 18 falls into sortTS's default branch, so it goes straight to encryptTS ahead of
		// any queued audio or video.
		sortTS(new SanJoseTSHolder(18, -1, blankHeader, 0, blankHeader.length, timecode), false);
	}

	/**
	 * Flushes every queued holder, including the one pending in encryptTS, before patching the
	 * size, so the size covers every block. The encryptor is closed only after endChunkTS has
	 * filed the chunk.
	 */
	public void endChunk(long timecode)
	{
		// flush out packets
		sortTS(null, true);

		// adjust the byte count on the packet
		if (currentChunk.getBlockList().size() > 0)
		{
			// The first block is the header from startChunk; its leading four bytes receive
			// getSize().
			LiveStreamingSanJoseBlock tsBlock = currentChunk.getBlockList().get(0);
			byte[] buffer = tsBlock.getBuffer();
			int offset = tsBlock.getOffset();
			BufferUtils.longToByteArray(currentChunk.getSize(), buffer, offset, 4);
		}

		endChunkTS(timecode);

		if (encryptor != null)
		{
			encryptor.close();
		}
		encryptor = null;
	}

	/**
	 * Merges audio (type 8) and video (type 9) by timecode when both track ids are set; other
	 * types, and all holders of a single-track stream, skip the queues. Without flushAll, holders
	 * leave only while both queues are non-empty, since only then is the earlier head known.
	 * Example: audio [100, 140] and video [120] give 100, then 120, then stop with 140 waiting.
	 */
	public void sortTS(SanJoseTSHolder inTSHolder, boolean flushAll)
	{
		if (primaryTrackId != -1 && secondaryTrackId != -1)
		{
			if (inTSHolder != null)
			{
				switch (inTSHolder.getType())
				{
					case 9:
					{
						videoHolders.add(inTSHolder);
						break;
					}
					case 8:
					{
						audioHolders.add(inTSHolder);
						break;
					}
					default:
					{
						encryptTS(inTSHolder);
						break;
					}
				}
			}

			boolean hasHolders = false;
			if (flushAll)
			{
				hasHolders = audioHolders.size() > 0 || videoHolders.size() > 0;
			}
			else
			{
				hasHolders = audioHolders.size() > 0 && videoHolders.size() > 0;
			}

			// On flush an empty queue's head counts as Long.MAX_VALUE, so the other queue drains
			// fully.
			while (hasHolders)
			{
				long t1 = Long.MAX_VALUE;
				if (audioHolders.size() > 0)
				{
					t1 = audioHolders.get(0).getTimecode();
				}

				long t2 = Long.MAX_VALUE;
				if (videoHolders.size() > 0)
				{
					t2 = videoHolders.get(0).getTimecode();
				}

				// Equal timecodes favour audio because the test is strict.
				if (t2 < t1)
				{
					SanJoseTSHolder tsPH = videoHolders.remove(0);
					encryptTS(tsPH);
				}
				else
				{
					SanJoseTSHolder tsPH = audioHolders.remove(0);
					encryptTS(tsPH);
				}

				if (flushAll)
				{
					hasHolders = audioHolders.size() > 0 || videoHolders.size() > 0;
				}
				else
				{
					hasHolders = audioHolders.size() > 0 && videoHolders.size() > 0;
				}
			}
		}
		else if (inTSHolder != null)
		{
			encryptTS(inTSHolder);
		}

		// A null holder pushes out the last pending holder with lastPacket set.
		if (flushAll)
		{
			encryptTS(null);
		}
	}

	/**
	 * Holds each holder back one call: the previously pending holder is encrypted when an
	 * encryptor exists and added to the chunk, then the new one waits. lastPacket is true only for
	 * a null argument, which is how the encryptor learns which block ends the chunk. A null
	 * encryptor result keeps the original bytes.
	 */
	public void encryptTS(SanJoseTSHolder tsHolder)
	{
		if (pendingTSHolder != null)
		{
			if (encryptor != null)
			{
				byte[] block = pendingTSHolder.getBlock();
				int offset = pendingTSHolder.getOffset();
				int len = pendingTSHolder.getLen();

				boolean lastPacket = tsHolder == null;
				byte[] encBuffer = encryptor.encryptChunk(block, offset, len, lastPacket);
				if (encBuffer != null)
				{
					pendingTSHolder.setBlock(encBuffer);
					pendingTSHolder.setOffset(0);
					pendingTSHolder.setLen(encBuffer.length);
				}
			}
			addToChunkTS(pendingTSHolder);
			pendingTSHolder = null;
		}
		pendingTSHolder = tsHolder;
	}

	/**
	 * Turns handler packets into blocks for sortTS. Audio and video codec-config packets are
	 * dropped here, only video carries the key-frame flag, and a null block from holderToRTMPBlock
	 * drops the packet.
	 */
	public void addToChunk(SanJosePacketHolder inPH)
	{
		if (inPH.getType() == 8)
		{
			if (!inPH.isCodecConfig())
			{
				byte[] block = SanJoseUtilities.holderToRTMPBlock(inPH);
				if (block != null)
				{
					SanJoseTSHolder tsHolder = new SanJoseTSHolder(inPH.getType(), inPH.getCodec(), block, 0, block.length, inPH.getTimecode());
					tsHolder.setDataLen(inPH.getDataLen());
					sortTS(tsHolder, false);
				}
			}
		}
		else if (inPH.getType() == 9)
		{
			if (!inPH.isCodecConfig())
			{
				byte[] block = SanJoseUtilities.holderToRTMPBlock(inPH);
				if (block != null)
				{
					SanJoseTSHolder tsHolder = new SanJoseTSHolder(inPH.getType(), inPH.getCodec(), block, 0, block.length, inPH.getTimecode());
					tsHolder.setDataLen(inPH.getDataLen());
					if (inPH.getType() == 9)
					{
						tsHolder.setKey(inPH.isKey());
					}
					sortTS(tsHolder, false);
				}
			}
		}
		else
		{
			byte[] block = SanJoseUtilities.holderToRTMPBlock(inPH);
			if (block != null)
			{
				SanJoseTSHolder tsHolder = new SanJoseTSHolder(inPH.getType(), inPH.getCodec(), block, 0, block.length, inPH.getTimecode());
				tsHolder.setDataLen(inPH.getDataLen());
				sortTS(tsHolder, false);
			}
		}
	}

	/**
	 * Opens a new chunk object and appends a start entry that carries every argument, so the
	 * repeater log holds all the chunk start parameters.
	 */
	public void startChunkTS(int chunkIndex, boolean isKeyChunk, int streamMode, int primaryTrackId, int secondaryTrackId, long timecode, String encUrl, byte[] encRepeaterKey)
	{
		touch(System.currentTimeMillis());

		// the encryption key is derived from the repeater key only once
		if (isKeyChunk && !encKeyDerived)
		{
			// Derivation needs the repeater key, the repeater key string and encryption info. If
			// it yields null the current key stays, and encKeyDerived is set either way, so later
			// key chunks do not try again.
			if (encRepeaterKey != null && (repeaterKeyStr != null && encInfo != null))
			{
				byte[] newEncKeyBytes = SanJoseEncInfo.repeaterKeyToEncryptionKey(encRepeaterKey, repeaterKeyStr);
				if (newEncKeyBytes != null)
				{
					encInfo.setEncKeyBytes(newEncKeyBytes);
					encInfo.setEncKey(BufferUtils.encodeHexString(newEncKeyBytes));
					encInfo.setEncRepeaterBytes(encRepeaterKey);
				}
			}
			encKeyDerived = true;
		}

		// Replaces any previous open chunk object without filing it.
		currentChunk = new LiveStreamPacketizerSanJoseChunk(chunkIndex);
		currentChunk.setStartTimecode(timecode);
		currentChunk.setCacheable(cacheable);
		currentChunk.setEncUrl(encUrl);
		currentChunk.setEncRepeaterBytes(encRepeaterKey);
		currentChunk.setStreamMode(streamMode);

		SanJoseRepeaterHolder rh = new SanJoseRepeaterHolder(repeaterSequence, chunkIndex, streamMode, primaryTrackId, secondaryTrackId, encUrl, timecode, encRepeaterKey);
		repeaterSequence++;
		synchronized (lock)
		{
			repeaterList.add(rh);
		}
	}

	/**
	 * Appends an end entry, sets the duration as timecode minus the start timecode, logs counts,
	 * files the chunk, trims the window and rebuilds playlists. Each stage has its own catch, so a
	 * failure while logging does not stop the chunk being filed. Example: start 20000 and end
	 * 30000 give a duration of 10000.
	 */
	public void endChunkTS(long timecode)
	{
		touch(System.currentTimeMillis());
		if (currentChunk != null)
		{
			// update repeaters
			try
			{
				SanJoseRepeaterHolder rh = new SanJoseRepeaterHolder(repeaterSequence, currentChunk.getChunkIndex(), timecode);
				repeaterSequence++;
				synchronized (lock)
				{
					repeaterList.add(rh);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(FileChunk.equals(593 / 162, "") + this.getContextStr() + FileChunk.equals(38 + 86, "") + e.toString());
			}
		}

		// log chunk info
		long duration = 0;
		if (currentChunk != null)
		{
			try
			{
				duration = timecode - currentChunk.getStartTimecode();
				currentChunk.setDuration(duration);
				// With the default limit of 10 only chunks 1 to 10 are logged; a limit of 0 logs
				// all of them.
				if (logChunkLimit == 0 || currentChunk.getChunkIndex() <= logChunkLimit)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(Base64.lastIndexOf("", 21 * 21) + getContextStr() + Base64.lastIndexOf("", 11 + 22) + currentChunk.getChunkIndex() + Base64.lastIndexOf("", 61 * 5) + currentChunk.getAudioCount() + "" + currentChunk.getVideoCount() + "" + currentChunk.getVideoKeyCount() + Base64.lastIndexOf("", 227 / 50) + duration);
				}

				// log overhead
				if (logOverhead)
				{
					long bytes = 0;
					long payloadSize = currentChunk.getDataSize();
					for (LiveStreamingSanJoseBlock block : currentChunk.getBlockList())
					{
						bytes += block.getLen();
					}

					// Overhead in percent with two decimals: bytes 1100 and payload 1000 give 100
					// * 10000 / 1000 = 1000, then 10.0. The division is on longs, so a zero
					// payload throws ArithmeticException, which the catch logs.
					double overhead = ((bytes - payloadSize) * 10000) / payloadSize;
					overhead /= 100;
					WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(FileChunk.equals(-62 - 8, "") + getContextStr() + Base64.lastIndexOf("", 6 + 68) + currentChunk.getChunkIndex() + Base64.lastIndexOf("", 39 * 51) + bytes + "" + payloadSize + Base64.lastIndexOf("", 418 / 111) + overhead + "");
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.lastIndexOf("", 3 * 21) + getContextStr() + FileChunk.equals(66 + 52, "") + e.toString());
			}
		}

		// update playlists
		try
		{
			// When no chunk is open the window is still trimmed against the current chunkSequence.
			int maxChunkSequence = chunkSequence;
			synchronized (lock)
			{
				if (currentChunk != null)
				{
					chunks.put(currentChunk.getChunkIndex(), currentChunk);
					maxChunkSequence = currentChunk.getChunkIndex();
				}
				trimChunkWindow(maxChunkSequence);
				updatePlaylists();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.lastIndexOf("", -23 - 57) + this.getContextStr() + Base64.lastIndexOf("", 80 + 99) + e.toString());
		}

		// cleanup current chunk
		currentChunk = null;
	}

	/**
	 * Appends the repeater entry before touching the chunk, so each block has a matching entry in
	 * sequence order. The chunk gains the block bytes and the holder's payload length, and its
	 * audio, video and key-frame counts go up by type.
	 */
	public void addToChunkTS(SanJoseTSHolder inTSPH)
	{
		touch(System.currentTimeMillis());
		SanJoseRepeaterHolder rh = new SanJoseRepeaterHolder(repeaterSequence, currentChunk.getChunkIndex(), inTSPH);
		repeaterSequence++;

		synchronized (lock)
		{
			repeaterList.add(rh);
		}

		if (currentChunk != null)
		{
			byte[] block = inTSPH.getBlock();

			switch (inTSPH.getType())
			{
				case 8:
				{
					currentChunk.incAudioCount();
					break;
				}
				case 9:
				{
					currentChunk.incVideoCount();
					if (inTSPH.isKey())
					{
						currentChunk.incVideoKeyCount();
					}
					break;
				}
			}

			currentChunk.addBlock(block, inTSPH.getOffset(), inTSPH.getLen());
			currentChunk.incDataSize(inTSPH.getDataLen());
		}
	}

	/**
	 * Returns -1 for an empty log.
	 */
	public long getRepeaterLastSeqence()
	{
		long sequence = -1;
		synchronized (lock)
		{
			int c = repeaterList.size();
			if (c > 0)
			{
				SanJoseRepeaterHolder rh = repeaterList.get(c - 1);
				sequence = rh.getSequence();
			}
		}
		return sequence;
	}

	/**
	 * Copies entries from lastSequence onward, including the entry with that number, or the whole
	 * log for a negative value. Consecutive sequence numbers let the index be computed directly:
	 * first entry 100 and lastSequence 105 give index 5. A number older than the first entry, or
	 * one past the last, adds nothing.
	 */
	public void getRepeaterItemsSanJose(List<SanJoseRepeaterHolder> newRepeaterList, long lastSequence)
	{
		synchronized (lock)
		{
			if (lastSequence < 0)
			{
				newRepeaterList.addAll(repeaterList);
			}
			else
			{
				int c = repeaterList.size();
				if (c > 0)
				{
					int offset = (int) (lastSequence - repeaterList.get(0).getSequence());
					if (offset >= 0)
					{
						for (int i = offset; i < c; i++)
						{
							newRepeaterList.add(repeaterList.get(i));
						}
					}
				}
			}
		}
	}

	/**
	 * Runs under the lock. Removes the oldest chunks above maxChunks, then drops leading repeater
	 * entries whose chunk id is below sequence minus repeaterRetention; sequence 20 with retention
	 * 4 drops entries of chunks below 16. The scan stops at the first kept entry, so the log stays
	 * a contiguous tail and the index arithmetic in getRepeaterItemsSanJose holds.
	 */
	private final void trimChunkWindow(int sequence)
	{
		while (chunks.size() > maxChunks)
		{
			chunks.remove(chunks.firstKey());
		}

		// trim repeaterlist
		int c = repeaterList.size();
		while (c > 0)
		{
			SanJoseRepeaterHolder rh = repeaterList.get(0);
			if (rh.getChunkId() < (sequence - repeaterRetention))
			{
				repeaterList.remove(0);
			}
			else
			{
				break;
			}
			c--;
		}

		if (repeaterList.size() > peakRepeaterSize)
		{
			peakRepeaterSize = repeaterList.size();
		}
	}

	/**
	 * Parses the chunk index from the name; a negative index or a parse exception gives null.
	 */
	public LiveStreamPacketizerSanJoseChunk getChunkByFilename(String chunkURI)
	{
		LiveStreamPacketizerSanJoseChunk chunk = null;
		try
		{
			int chunkIndex = LiveStreamPacketizerSanJoseUtils.chunkFilenameToIndex(chunkURI);
			if (chunkIndex >= 0)
			{
				synchronized (lock)
				{
					chunk = chunks.get(new Integer(chunkIndex));
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.lastIndexOf("", 22 - 30) + e.toString());
		}
		return chunk;
	}

	/**
	 * Returns the oldest and newest chunk index. With no chunks, firstKey throws
	 * NoSuchElementException, which is logged, and {0, 0} is returned.
	 */
	public long[] getChunkRange()
	{
		long[] range = new long[2];
		try
		{
			synchronized (lock)
			{
				range[0] = chunks.firstKey();
				range[1] = chunks.lastKey();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.lastIndexOf("", 869 / 250) + e.toString());
		}

		return range;
	}

	/**
	 * The index is cast to int for the lookup; a negative index gives null.
	 */
	public LiveStreamPacketizerSanJoseChunk getChunkByIndex(long chunkIndex)
	{
		LiveStreamPacketizerSanJoseChunk chunk = null;
		try
		{
			if (chunkIndex >= 0)
			{
				synchronized (lock)
				{
					chunk = chunks.get(new Integer((int) chunkIndex));
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.lastIndexOf("", 11 * 39) + e.toString());
		}

		return chunk;
	}

	public boolean isPlaylistReady()
	{
		boolean isReady = false;
		synchronized (lock)
		{
			isReady = chunks.size() >= playlistMinChunks;
		}
		return isReady;
	}

	public String getPlaylistStr()
	{
		String playlistStr = null;

		synchronized (lock)
		{
			playlistStr = playlist;
		}

		return playlistStr;
	}

	public String getPlaylistFragmentStr()
	{
		String playlistStr = null;

		synchronized (lock)
		{
			playlistStr = playlistFragment;
		}

		return playlistStr;
	}

	public byte[] getABSTFullData()
	{
		byte[] data = null;

		synchronized (lock)
		{
			data = abstFullData.bytes;
		}

		return data;
	}

	/**
	 * With useFullAbst the start request gets the full bootstrap, which lists one chunk more.
	 */
	public byte[] getABSTStartData()
	{
		byte[] data = null;

		synchronized (lock)
		{
			data = useFullAbst ? abstFullData.bytes : abstStartData.bytes;
		}

		return data;
	}

	public int getABSTBoostrapVersion()
	{
		int bootstrapVersion = 0;

		synchronized (lock)
		{
			bootstrapVersion = abstBootstrapVersion;
		}

		return bootstrapVersion;

	}

	public Object getLock()
	{
		return lock;
	}

	public String getTitleStr()
	{
		return title;
	}

	public void setTitleStr(String title)
	{
		this.title = title;
	}

	/**
	 * Runs with the lock held. Bitrate is estimated once from the oldest chunk as dataSize * 8000
	 * / duration, so 1,250,000 bytes over 10000 give 1,000,000. Each rebuild raises
	 * playlistSequence, which becomes the version written into both bootstrap boxes.
	 */
	private final void updatePlaylists()
	{
		try
		{
			int c = chunks.size();
			if (c > 0)
			{
				// estimate the bitrate from the first chunk
				if (bitrate <= 0)
				{
					LiveStreamPacketizerSanJoseChunk chunk = chunks.get(chunks.firstKey());
					long dataSize = chunk.getDataSize();
					long duration = chunk.getDuration();

					if (dataSize > 0 && duration > 0)
					{
						bitrate = (int) ((dataSize * 1000 * 8) / duration);
					}
				}

				// rebuild playlist
				buildPlaylistText();

				// rebuild abst data
				playlistSequence++;
				abstBootstrapVersion = playlistSequence;
				abstFullData = buildABST(true, playlistSequence);
				abstStartData = buildABST(false, playlistSequence);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(FileChunk.equals(16 + 121, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Ampersands are replaced first, so the ones in entities added by the later replacements are
	 * not escaped again: "a<b&c" becomes "a&lt;b&amp;c".
	 */
	public static String xmlCleanStr(String inStr)
	{
		if (inStr == null)
		{
			return null;
		}
		// escape XML special characters
		String outStr = inStr.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
		return outStr;
	}

	/**
	 * Builds one manifest over several packetizers. The largest display width among their newest
	 * chunks with video info, paired with that chunk's height, goes into the header. Then each
	 * exported track's fragment text is appended with three substrings replaced by the bitrate,
	 * read from idx by the track's position in exportTrackIdList. Only the read of each
	 * packetizer's newest chunk takes that packetizer's lock.
	 */
	public static String getMultibitratePlaylistF4M(String title, IHTTPStreamerSanJoseIndex idx, List<String> exportTrackIdList, Map<String, LiveStreamPacketizerSanJose> lspMap)
	{
		StringBuffer sb = new StringBuffer();
		try
		{
			int maxWidth = 0;
			int maxHeight = 0;
			List<Long> bitrates = idx.getBitrates();
			for (String key : lspMap.keySet())
			{
				LiveStreamPacketizerSanJose packetizer = lspMap.get(key);

				LiveStreamPacketizerSanJoseChunk chunk = null;
				MediaCodecInfoVideo codecInfoVideo = null;

				// take the video size from the newest chunk of each stream
				synchronized (packetizer.getLock())
				{
					chunk = packetizer.chunks.isEmpty() ? null : packetizer.chunks.get(packetizer.chunks.lastKey());
					if (chunk == null)
					{
						continue;
					}

					codecInfoVideo = chunk.getCodecInfoVideo();
					if (codecInfoVideo == null)
					{
						continue;
					}
				}

				int videoWidth = 0;
				int videoHeight = 0;
				int videoDisplayWidth = codecInfoVideo.getDisplayWidth();
				int videoDisplayHeight = codecInfoVideo.getDisplayHeight();
				// Only a strictly larger width replaces the pair, so the first stream with the
				// widest picture sets both values.
				if (videoDisplayWidth > maxWidth)
				{
					maxWidth = videoDisplayWidth;
					maxHeight = videoDisplayHeight;
				}
			}

			sb.append(FileChunk.equals(1580 / 238, ""));
			sb.append(FileChunk.equals(35 * 9, ""));
			if (title != null)
			{
				sb.append(Base64.lastIndexOf("", -41 - -27) + xmlCleanStr(title) + Base64.lastIndexOf("", 45 * 61) + "\n");
			}
			if (maxWidth > 0 && maxHeight > 0)
			{
				sb.append(FileChunk.equals(17 + 36, "") + maxWidth + Base64.lastIndexOf("", 9 * 5) + "\n");
				sb.append(Base64.lastIndexOf("", 127 / 31) + maxHeight + Base64.lastIndexOf("", 453 / 134) + "\n");
			}

			sb.append(FileChunk.equals(22 - 46, ""));
			sb.append(FileChunk.equals(-35 - -6, ""));
			sb.append(Base64.lastIndexOf("", -17 - -50));

			int trackIndex = 0;
			for (String exportedTrackId : exportTrackIdList)
			{
				LiveStreamPacketizerSanJose lsp = lspMap.get(exportedTrackId);

				long bitrate = bitrates.get(trackIndex);
				// Kilobits are bitrate / 1024 with a floor of one: 800000 gives 781, and 500 gives
				// 1.
				long bitrateK = bitrate / 1024;
				if (bitrateK <= 0)
				{
					bitrateK = 1;
				}

				String bitrateStr = bitrate + "";
				String bitrateKStr = bitrateK + "";

				sb.append(lsp.getPlaylistFragmentStr().replace(Base64.lastIndexOf("", 15 * 31), bitrateStr).replace(Base64.lastIndexOf("", 78 + 90), bitrateKStr).replace(FileChunk.equals(1349 / 228, ""), bitrateStr));

				trackIndex++;
			}
			sb.append(Base64.lastIndexOf("", -27 - -11));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(FileChunk.equals(47 * 35, "") + e.toString());
			e.printStackTrace();
		}

		return sb.toString();
	}

	/**
	 * Builds the playlist and its fragment in local buffers and swaps both in under the lock once
	 * building ends, even after an exception. Video size comes from the newest chunk and metadata
	 * from the oldest; the bitrate falls back to 125000 when no estimate exists.
	 */
	private final void buildPlaylistText()
	{
		// get metadata frame
		byte[] metaBuffer = null;
		int metaLen = 0;
		int metaOffset = 0;

		StringBuffer playlist = new StringBuffer();
		StringBuffer playlistFragment = new StringBuffer();

		try
		{
			int videoWidth = 0;
			int videoHeight = 0;

			SanJoseTSHolder metaPH = getMetaDataChunk();
			if (metaPH != null)
			{
				metaBuffer = metaPH.getBlock();
				// The base64 metadata skips the first 11 bytes of the block and leaves out 4 at
				// the end, 15 bytes less in total.
				metaOffset = metaPH.getOffset() + 11;
				metaLen = metaPH.getLen() - 15;

				int i = 0;
				if (metaBuffer[metaOffset + i] == 0)
				{
					i++;
				}
			}

			// Callers reach this only with a non-empty map, so lastKey does not throw here.
			LiveStreamPacketizerSanJoseChunk chunk = chunks.get(chunks.lastKey());
			if (chunk != null)
			{
				MediaCodecInfoVideo codecInfoVideo = chunk.getCodecInfoVideo();
				if (codecInfoVideo != null)
				{
					videoWidth = codecInfoVideo.getDisplayWidth();
					videoHeight = codecInfoVideo.getDisplayHeight();
				}
			}

			String metaStr = null;
			if (metaBuffer != null)
			{
				metaStr = Base64.encodeBytes(metaBuffer, metaOffset, metaLen, 8);
			}

			String streamName = Base64.lastIndexOf("", 39 * 5);

			playlist.append(FileChunk.equals(22 - 55, ""));
			playlist.append(Base64.lastIndexOf("", 37 + 78));
			if (this.streamName != null)
			{
				playlist.append(Base64.lastIndexOf("", 590 / 158) + xmlCleanStr(this.streamName) + Base64.lastIndexOf("", 27 * 63) + "\n");
			}

			if (videoWidth > 0 && videoHeight > 0)
			{
				playlist.append(FileChunk.equals(3 + 106, "") + videoWidth + FileChunk.equals(353 / 63, "") + "\n");
				playlist.append(Base64.lastIndexOf("", 619 / 99) + videoHeight + FileChunk.equals(575 / 137, "") + "\n");
			}

			playlist.append(Base64.lastIndexOf("", 975 / 228));
			playlist.append(Base64.lastIndexOf("", 505 / 89));
			playlist.append(FileChunk.equals(471 / 74, ""));

			int defaultBitrate = 125000;
			if (bitrate > 0)
			{
				defaultBitrate = bitrate;
			}

			String resolutionStr = "";
			if (videoWidth > 0 && videoHeight > 0)
			{
				resolutionStr = FileChunk.equals(19 + 20, "") + videoWidth + Base64.lastIndexOf("", -96 + 109) + videoHeight + Base64.lastIndexOf("", 41 * 35);
			}

			String bitrateInfo = "";
			if (bitrate > 0)
			{
				// Shown as bitrate / 1024, so 1,000,000 appears as 976.
				bitrateInfo = Base64.lastIndexOf("", 88 - 64) + (bitrate / 1024) + FileChunk.equals(25 + 113, "");
			}

			playlist.append(Base64.lastIndexOf("", 37 * 15) + resolutionStr + bitrateInfo + Base64.lastIndexOf("", 485 / 77) + FileChunk.equals(105 / 32, "").replace("", defaultBitrate + "") + Base64.lastIndexOf("", -10 - -47) + "\n");

			if (metaStr != null)
			{
				playlist.append(Base64.lastIndexOf("", 54 + 101) + metaStr + FileChunk.equals(57 * 7, "") + "\n");
			}

			playlist.append(Base64.lastIndexOf("", 785 / 244));
			playlist.append(Base64.lastIndexOf("", -35 - -33) + streamName + FileChunk.equals(-3 - -49, "") + Base64.lastIndexOf("", 36 + 30).replace("", defaultBitrate + "") + Base64.lastIndexOf("", 13 * 11) + "\n");
			playlist.append(FileChunk.equals(35 * 31, ""));

			// The fragment text is what getMultibitratePlaylistF4M appends for this track after
			// replacing its bitrate substrings.
			playlistFragment.append(Base64.lastIndexOf("", 18 - -6) + streamName + FileChunk.equals(46 - -25, "") + FileChunk.equals(84 + 100, "").replace("", "") + Base64.lastIndexOf("", 66 + 9) + "\n");
			playlistFragment.append(Base64.lastIndexOf("", 63 * 25) + resolutionStr + Base64.lastIndexOf("", 40 + 4) + FileChunk.equals(33 + 67, "") + Base64.lastIndexOf("", 262 / 56) + FileChunk.equals(55 - 49, "").replace("", "") + Base64.lastIndexOf("", 35 - -18) + "\n");

			if (metaStr != null)
			{
				playlistFragment.append(Base64.lastIndexOf("", -31 - 20) + metaStr + Base64.lastIndexOf("", 49 - -12) + "\n");
			}

			playlistFragment.append(FileChunk.equals(37 * 7, ""));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.lastIndexOf("", -46 - -15) + e.toString());
			e.printStackTrace();
		}

		synchronized (lock)
		{
			this.playlist = playlist.toString();
			this.playlistFragment = playlistFragment.toString();
		}
	}

	/**
	 * Writes a bootstrap box into a buffer sized up front: header fields, then one segment run
	 * table box with 8-byte entries, then one fragment run table box with 16-byte entries (4-byte
	 * id, 8-byte start, 4-byte duration). Each box starts with a 4-byte zero field whose position
	 * is passed to writeAtomSize once the box content is written, inner boxes first. It returns
	 * null when there are no chunks.
	 */
	private final ABSTData buildABST(boolean isFullABST, int versionNumber)
	{
		ABSTData abstData = null;
		SanJoseRandomAccessBuffer raBuffer = null;
		int headerSize = 0;
		long firstChunkIndex = -1;
		long lastChunkIndex = -1;

		try
		{
			int chunkCount = chunks.size();
			if (chunkCount > 0)
			{
				int segmentRunEntryCount = 1;
				String movieIdentifier = title;
				String qualityEntryTable = Base64.lastIndexOf("", 57 * 27);
				String drmTable = "";
				String metaDataTable = "";
				String segmentQualityEntry = "";
				String fragmentQualityEntry = "";

				int startIndex;
				if (isFullABST)
				{
					// Example: 10 chunks with playlistChunkCount 4 give startIndex 5 and 5 entries
					// for the full box, and startIndex 6 and 4 entries for the start box; fewer
					// chunks clamp to 0 and list them all.
					startIndex = chunkCount - (playlistChunkCount + 1);
				}
				else
				{
					startIndex = chunkCount - playlistChunkCount;
				}

				if (startIndex < 0)
				{
					startIndex = 0;
				}

				LiveStreamPacketizerSanJoseChunk firstChunk = chunks.get(chunks.firstKey());

				int entryCount = chunkCount - startIndex;
				int firstFragment = firstChunk.getChunkIndex();

				// compute the buffer size
				headerSize += 8; // box header
				headerSize += 4; // version and flags
				headerSize += 4; // bootstrap info version
				headerSize++; // profile, live and update flags
				headerSize += 4; // time scale
				headerSize += 8; // current media time
				headerSize += 8; // time code offset
				int size = headerSize + SanJoseUtilities.getABSTStringLength(movieIdentifier);
				size++; // server entry count
				size++; // server entry
				size++; // quality entry count
				size += SanJoseUtilities.getABSTStringLength(qualityEntryTable) + SanJoseUtilities.getABSTStringLength(drmTable) + SanJoseUtilities.getABSTStringLength(metaDataTable);
				size++; // segment run table count
				size += 8; // box header
				size += 4; // version and flags
				size++; // quality entry count
				size += SanJoseUtilities.getABSTStringLength(segmentQualityEntry);
				size += 4; // segment run entry count
				size += (segmentRunEntryCount << 3);
				size++; // fragment run table count
				size += 8; // box header
				size += 4; // version and flags
				size += 4; // time scale
				size++; // quality entry count
				size += SanJoseUtilities.getABSTStringLength(fragmentQualityEntry);
				size += 4; // fragment run entry count

				raBuffer = new SanJoseRandomAccessBuffer(size + (entryCount << 4));

				byte[] buffer4 = new byte[4];
				byte[] buffer8 = new byte[8];

				long posAtomStart1 = raBuffer.getFilePointer();
				raBuffer.write(buffer4);
				raBuffer.write(Base64.lastIndexOf("", 192 / 55).getBytes());

				BufferUtils.longToByteArray(1, buffer4, 0, 1);
				raBuffer.write(buffer4, 0, 1);
				BufferUtils.longToByteArray(0, buffer4, 0, 3);
				raBuffer.write(buffer4, 0, 3);
				BufferUtils.intToByteArray(versionNumber, buffer4, 0, 4);
				raBuffer.write(buffer4);
				int profile = 0;
				boolean live = true;
				boolean update = true;
				// Profile 0 with live and update set gives 0 + 32 + 1 = 33 in one byte.
				BufferUtils.intToByteArray((profile << 6) + (live ? 32 : 0) + (update ? 1 : 0), buffer4, 0, 1);
				raBuffer.write(buffer4, 0, 1);
				// The time scale is 1000, here and in the fragment run table, so stored timecodes
				// and durations are written unchanged.
				BufferUtils.longToByteArray(1000, buffer8, 0, 4);
				raBuffer.write(buffer8, 0, 4);

				// Current media time is the start timecode of the first listed chunk, or 5000 if
				// that chunk is missing.
				long currentMediaTime = 5000;
				// Chunks are found by adding offsets to the oldest index, which relies on
				// consecutive keys.
				LiveStreamPacketizerSanJoseChunk chunk = chunks.get(firstFragment + startIndex);
				if (chunk != null)
				{
					currentMediaTime = chunk.getStartTimecode();
				}
				BufferUtils.longToByteArray(currentMediaTime, buffer8, 0, 8);
				raBuffer.write(buffer8);
				BufferUtils.longToByteArray(0L, buffer8, 0, 8);
				raBuffer.write(buffer8);

				raBuffer.write(movieIdentifier.getBytes());
				raBuffer.write(0x00);

				raBuffer.write(1); // server entry count
				raBuffer.write(0x00); // empty server entry
				raBuffer.write(1); // quality entry count
				raBuffer.write(qualityEntryTable.getBytes());
				raBuffer.write(0x00);
				raBuffer.write(drmTable.getBytes());
				raBuffer.write(0x00);
				raBuffer.write(metaDataTable.getBytes());
				raBuffer.write(0x00);

				raBuffer.write(1); // segment run table count

				long posAtomStart2 = raBuffer.getFilePointer();
				raBuffer.write(buffer4);
				raBuffer.write(FileChunk.equals(64 + 95, "").getBytes());

				BufferUtils.longToByteArray(1, buffer4, 0, 1);
				raBuffer.write(buffer4, 0, 1);
				BufferUtils.longToByteArray(update ? 1 : 0, buffer4, 0, 3);
				raBuffer.write(buffer4, 0, 3);
				raBuffer.write(1); // quality entry count
				raBuffer.write(segmentQualityEntry.getBytes());
				raBuffer.write(0x00);
				BufferUtils.longToByteArray(segmentRunEntryCount, buffer4, 0, 4);
				raBuffer.write(buffer4);

				int segmentFragmentNumber = 1;
				for (int idx = 0; idx < segmentRunEntryCount; idx++)
				{
					BufferUtils.longToByteArray(segmentFragmentNumber, buffer4, 0, 4);
					raBuffer.write(buffer4);
					BufferUtils.longToByteArray(-1L, buffer4, 0, 4);
					raBuffer.write(buffer4);
					segmentFragmentNumber++;
				}

				raBuffer.writeAtomSize(posAtomStart2);

				raBuffer.write(1); // fragment run table count

				long posAtomStart3 = raBuffer.getFilePointer();
				raBuffer.write(buffer4);
				raBuffer.write(FileChunk.equals(573 / 103, "").getBytes());

				BufferUtils.longToByteArray(1, buffer4, 0, 1);
				raBuffer.write(buffer4, 0, 1);
				BufferUtils.longToByteArray(update ? 1 : 0, buffer4, 0, 3);
				raBuffer.write(buffer4, 0, 3);
				BufferUtils.longToByteArray(1000, buffer4, 0, 4);
				raBuffer.write(buffer4);
				raBuffer.write(1); // quality entry count
				raBuffer.write(fragmentQualityEntry.getBytes());
				raBuffer.write(0x00);
				BufferUtils.longToByteArray(entryCount, buffer4, 0, 4);
				raBuffer.write(buffer4);

				// fragment table entries
				for (int idx = startIndex; idx < chunkCount; idx++)
				{
					// Fragment ids are real chunk indexes: with the oldest chunk at 11, startIndex
					// 5 and 10 chunks, the ids run from 16 to 20.
					int fragID = firstFragment + idx;
					if (firstChunkIndex < 0)
					{
						firstChunkIndex = fragID;
					}
					lastChunkIndex = fragID;
					chunk = chunks.get(firstFragment + idx);
					long duration = chunk.getDuration();
					long fragmentTimecode = chunk.getStartTimecode();

					BufferUtils.longToByteArray(fragID, buffer4, 0, 4);
					raBuffer.write(buffer4);
					BufferUtils.longToByteArray(fragmentTimecode, buffer8, 0, 8);
					raBuffer.write(buffer8);
					BufferUtils.longToByteArray(duration, buffer4, 0, 4);
					raBuffer.write(buffer4);

					long fragmentEnd = fragmentTimecode + duration;
				}

				raBuffer.writeAtomSize(posAtomStart3);

				raBuffer.writeAtomSize(posAtomStart1);
				raBuffer.close();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.lastIndexOf("", -60 - -51) + e.toString());
			e.printStackTrace();
		}

		if (raBuffer != null)
		{
			abstData = new ABSTData();
			abstData.bytes = raBuffer.toArray();
			abstData.firstChunkIndex = firstChunkIndex;
			abstData.lastChunkIndex = lastChunkIndex;
		}

		return abstData;
	}

	/**
	 * Returns the metadata holder of the oldest chunk, or null when there is none.
	 */
	public SanJoseTSHolder getMetaDataChunk()
	{
		SanJoseTSHolder metaDataTSHolder = null;
		synchronized (getLock())
		{
			if (chunks.size() > 0)
			{
				LiveStreamPacketizerSanJoseChunk firstChunk = chunks.get(chunks.firstKey());
				if (firstChunk != null)
				{
					SanJoseTSHolder tsPH = firstChunk.getMetaDataHolder();
					if (tsPH != null)
					{
						metaDataTSHolder = tsPH;
					}
				}
			}
		}

		return metaDataTSHolder;
	}

	/**
	 * Takes the video profile from the oldest chunk's codec info; 0 when there is no chunk or no
	 * video info.
	 */
	public int getProfileIDC()
	{
		int profileIDC = 0;
		synchronized (getLock())
		{
			if (chunks.size() > 0)
			{
				LiveStreamPacketizerSanJoseChunk firstChunk = chunks.get(chunks.firstKey());
				if (firstChunk != null)
				{
					MediaCodecInfoVideo codecInfoVideo = firstChunk.getCodecInfoVideo();
					if (codecInfoVideo != null)
					{
						profileIDC = codecInfoVideo.getVideoProfile();
					}
				}
			}
		}
		return profileIDC;
	}

	/**
	 * Returns the peak size recorded by trimChunkWindow, not the current size.
	 */
	public int getDebugRepeaterItemsSize()
	{
		return peakRepeaterSize;
	}

	class FlushResults
	{
	}
}
