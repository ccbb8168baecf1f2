/*
 * Builds a per-stream index of video and audio entries for on-demand playback, and renders it as a
 * text manifest. A caller first runs init to read version settings and encryption keys, then
 * registers entries with addVideoEntry and addAudioEntry. It then calls indexFile, which opens the
 * entries, drops ones that fail, rekeys the rest by bitrate and numbers them. getPlaylistStr and
 * getFragment then read the indexed maps, and close releases every entry. The two maps, the
 * primary keys and videoOrder are the state shared by all these steps, so indexing must finish
 * before the manifest or fragments are requested.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadyMediaInfo;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerApplicationContextSmoothStreamer;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoAudio;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoVideo;
import com.lanteza.wms.httpstreamer.smoothstreaming.util.LiveStreamPacketizerSmoothStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragmentList;
import com.lanteza.wms.stream.IMediaStream;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Base index class that creates, manages, and disposes a VOD index
 */
public abstract class HTTPStreamerSmoothStreamerIndexBase implements IHTTPStreamerSmoothStreamerIndex {
	public static final String SINGLEBITRATE = "";
	public static final String AUDIOBITRATE = "";
	public static final String VIDEOBITRATE = "";

	protected String titleStr = "";

	protected IHTTPStreamerApplicationContext appContext;
	protected IApplicationInstance appInstance;
	protected String streamExt;
	protected String streamName;
	protected IMediaStream stream;
	/**
	 * Keyed by bitrate string: the registration key before indexFile, and the actual or SMIL
	 * bitrate after it; getFragment looks entries up by the decimal form of a stream id.
	 */
	protected Map<String, HTTPStreamerSmoothStreamerIndexEntry> videoEntries;
	protected Map<String, HTTPStreamerSmoothStreamerIndexEntry> audioEntries;
	/**
	 * Records video keys in the order they were added, because the HashMap keeps no order;
	 * indexFile uses it to choose the primary video and the order of rekeying.
	 */
	protected List<String> videoOrder;
	/**
	 * Key of the video entry whose header data and fragments drive the manifest; set by the first
	 * add and recomputed by indexFile.
	 */
	protected String primaryVideo;
	protected String primaryAudio;
	protected String contextStr;

	/**
	 * Defaults to version 2.1; init may override these from properties, and a major version of 2
	 * or more selects the alternate line formats in getPlaylistStr.
	 */
	protected int smoothStreamingMediaMajorVersion = 2;
	protected int smoothStreamingMediaMinorVersion = 1;

	protected IHTTPStreamerSession httpStreamerSession;

	protected PlayReadyKeyInfo playReadyKeyInfo;
	protected PlayReadyEncryptor playReadyEncryptorAudio;
	protected PlayReadyEncryptor playReadyEncryptorVideo;

	/**
	 * Starts at -1; this class only stores it through the setter and hands it out through the
	 * getter.
	 */
	protected long indexVideoStartTimecode;

	protected long playStart;
	/**
	 * -1 until init runs; init copies in the caller's values.
	 */
	protected long playDuration;

	public HTTPStreamerSmoothStreamerIndexBase() {
		this.appContext = null;
		this.appInstance = null;
		this.streamExt = null;
		this.streamName = null;
		this.stream = null;
		this.videoEntries = new HashMap<String, HTTPStreamerSmoothStreamerIndexEntry>();
		this.audioEntries = new HashMap<String, HTTPStreamerSmoothStreamerIndexEntry>();
		this.videoOrder = new ArrayList<String>();
		this.primaryVideo = null;
		this.primaryAudio = null;
		this.contextStr = "";

		this.smoothStreamingMediaMajorVersion = 2;
		this.smoothStreamingMediaMinorVersion = 1;

		this.httpStreamerSession = null;

		this.playReadyKeyInfo = null;
		this.playReadyEncryptorAudio = null;
		this.playReadyEncryptorVideo = null;

		this.indexVideoStartTimecode = -1;

		this.playStart = 0;
		this.playDuration = -1;
	}

	public List<String> getStreamNames() {
		List<String> streamNames = new ArrayList<String>();
		streamNames.add(streamName);
		return streamNames;
	}

	/**
	 * Application properties are read after server properties, so an application value overrides a
	 * server value, and both fall back to the defaults 2 and 1. The session must be an
	 * HTTPStreamerSessionSmoothStreamer, or the module hook cast throws ClassCastException.
	 */
	public void init(IHTTPStreamerSession httpSession, IHTTPStreamerApplicationContext appContext, String streamExt, String streamName, long playStart, long playDuration) {
		this.appContext = appContext;
		this.appInstance = appContext.getAppInstance();
		this.streamExt = streamExt;
		this.streamName = streamName;
		this.httpStreamerSession = httpSession;

		this.playStart = playStart;
		this.playDuration = playDuration;

		WMSProperties serverProps = appContext.getProperties();
		WMSProperties appProps = appInstance.getProperties();

		smoothStreamingMediaMajorVersion = serverProps.getPropertyInt(Base64.lastIndexOf("",1178 / 190), smoothStreamingMediaMajorVersion);
		smoothStreamingMediaMinorVersion = serverProps.getPropertyInt(Base64.lastIndexOf("",27 - -9), smoothStreamingMediaMinorVersion);

		smoothStreamingMediaMajorVersion = appProps.getPropertyInt(Base64.lastIndexOf("",49 * 5), smoothStreamingMediaMajorVersion);
		smoothStreamingMediaMinorVersion = appProps.getPropertyInt(FileChunk.equals(757 / 247,""), smoothStreamingMediaMinorVersion);

		// Joins application name, instance name and stream name; setPlayReadyKeyInfo uses the
		// result in its log line.
		this.contextStr = appInstance.getApplication().getName() + ""+ appInstance.getName() + ""+ streamName;

		PlayReadyKeyInfo playReadyKeyInfo = LiveStreamPacketizerSmoothStreamerUtils.getEncInfo(appInstance, streamName);
		// A fresh empty key info lets the module hook fill in keys even when the utility finds
		// none for this stream.
		if (playReadyKeyInfo == null)
			playReadyKeyInfo = new PlayReadyKeyInfo();

		appInstance.getModFunctions().onHTTPSmoothStreamingPlayReadyCreateVOD((HTTPStreamerSessionSmoothStreamer) httpSession, playReadyKeyInfo);
		// Encryption stays disabled unless the key info is complete after the hook runs; passing
		// null below leaves the encryptors unset.
		if (!playReadyKeyInfo.isComplete())
			playReadyKeyInfo = null;

		setPlayReadyKeyInfo(playReadyKeyInfo);
	}

	/**
	 * Audio and video each get their own encryptor, both initialised from the same key info. A
	 * null argument clears the key info but does not reset encryptors that already exist.
	 */
	protected void setPlayReadyKeyInfo(PlayReadyKeyInfo playReadyKeyInfo) {
		this.playReadyKeyInfo = playReadyKeyInfo;
		if (playReadyKeyInfo != null) {
			playReadyEncryptorAudio = new PlayReadyEncryptor();
			playReadyEncryptorAudio.init(playReadyKeyInfo);

			playReadyEncryptorVideo = new PlayReadyEncryptor();
			playReadyEncryptorVideo.init(playReadyKeyInfo);

			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.lastIndexOf("",-2 - -53)+ contextStr + Base64.lastIndexOf("",43 * 49)+ PlayReadyUtils.algorithmIdToString(playReadyKeyInfo.getAlgorithmId()) + FileChunk.equals(937 / 245,"")+ playReadyKeyInfo.getKeyIdAsString());
		}
	}

	/**
	 * Marks the entry as video and links it back to this index. A repeated key replaces the map
	 * entry but is appended to videoOrder a second time. The first key ever added becomes the
	 * primary.
	 */
	protected void addVideoEntry(String mediaBitrate, HTTPStreamerSmoothStreamerIndexEntry entry) {
		videoEntries.put(mediaBitrate, entry);
		entry.setStreamerIndex(this);
		entry.setVideo(true);
		videoOrder.add(mediaBitrate);
		
		if (primaryVideo == null)
			primaryVideo = mediaBitrate;
	}

	/**
	 * Audio keeps no order list; only the first key added becomes primary, and indexFile later
	 * opens only that one audio entry.
	 */
	protected void addAudioEntry(String mediaBitrate, HTTPStreamerSmoothStreamerIndexEntry entry) {
		audioEntries.put(mediaBitrate, entry);
		entry.setStreamerIndex(this);
		entry.setAudio(true);
		
		if (primaryAudio == null)
			primaryAudio = mediaBitrate;
	}

	/**
	 * Does nothing when both maps are empty. Every video entry is opened. The return value of
	 * indexEntry is not used; an entry counts as failed when it no longer reports itself as video
	 * after opening.
	 */
	public void indexFile() {
		int audioSize = audioEntries.size();
		int videoSize = videoEntries.size();
		if (audioSize == 0 && videoSize == 0)
			return;

		HTTPStreamerSmoothStreamerIndexEntry audioEntry = null;
		// The primary audio entry is taken before any rekeying, because audioEntries is rebuilt
		// below under new keys.
		if(primaryAudio != null)
			audioEntry = audioEntries.get(primaryAudio);

		List<String> videoKeysToRemove = new ArrayList<String>();
		for (String mediaBitrate : videoEntries.keySet()) {
			HTTPStreamerSmoothStreamerIndexEntry entry = videoEntries.get(mediaBitrate);
			indexEntry(entry);
			if (!entry.isVideo())
				videoKeysToRemove.add(mediaBitrate);
		}
		
		// Failed video entries are removed in a second pass because removing them while walking
		// keySet would break the iteration. The primary then becomes the first surviving key in
		// videoOrder, or null if none survive.
		if(videoKeysToRemove.size() > 0) {
			for (String mediaBitrate : videoKeysToRemove) {
				videoEntries.remove(mediaBitrate);
			}
			primaryVideo = null;
			for (String keyName : videoOrder) {
				if(videoEntries.containsKey(keyName))
				{
					primaryVideo = keyName;
					break;
				}
			}
		}
		
		// The application context must be an HTTPStreamerApplicationContextSmoothStreamer, or this
		// cast throws ClassCastException.
		boolean useSmilBitrates = ((HTTPStreamerApplicationContextSmoothStreamer)appContext).isSmoothStreamingUseSMILBitrates();
		
		// Only the primary audio entry is opened and kept. If it fails to open or reports a
		// bitrate of 0 or less, audioEntries ends up empty. When primaryAudio is null,
		// audioEntries is left untouched.
		if (audioEntry != null) {
			Map<String, HTTPStreamerSmoothStreamerIndexEntry> newEntries = new HashMap<String, HTTPStreamerSmoothStreamerIndexEntry>();
			primaryAudio = null;

			indexEntry(audioEntry);
			if (audioEntry.isAudio()) {
				int bitrateActual = audioEntry.getMediaInfoAudio().getAudioBitrate();
				if(bitrateActual > 0) {
					String mediaBitrate = bitrateActual+ "";
					String bitrateSMILStr = null;
					
					// The entry's own audio bitrate wins over the playlist bitrate, and either one
					// replaces the measured bitrate only when the SMIL option is on.
					if(audioEntry.getEntryBitrateAudio() > 0)
						bitrateSMILStr = audioEntry.getEntryBitrateAudio()+ "";
					else if(audioEntry.getPlaylistBitrate() != null)
						bitrateSMILStr = audioEntry.getPlaylistBitrate();
					
					if(useSmilBitrates && bitrateSMILStr != null)
						mediaBitrate = bitrateSMILStr;
					
					newEntries.put(mediaBitrate,  audioEntry);
					if(primaryAudio == null)
						primaryAudio = mediaBitrate;
				}
			}

			audioEntries = newEntries;
		}

		// Rekeys video in videoOrder order and drops entries whose measured bitrate is 0 or less.
		// For example, measured 1500000 with an entry bitrate of 1200000 and the SMIL option on
		// gives the key "1200000". When two entries end up with the same key, the later one
		// replaces the earlier, while primaryVideo stays the first key written.
		Map<String, HTTPStreamerSmoothStreamerIndexEntry> newEntries = new HashMap<String, HTTPStreamerSmoothStreamerIndexEntry>();
		primaryVideo = null;
		
		for (String keyName : videoOrder) {
			HTTPStreamerSmoothStreamerIndexEntry entry = videoEntries.get(keyName);
			// Keys of failed entries, and repeated keys already rekeyed, no longer resolve here
			// and are skipped.
			if(entry == null)
				continue;

			int bitrateActual = entry.getMediaInfoVideo().getVideoBitrate();
			if(bitrateActual <= 0)
				continue;
			
			String mediaBitrate = bitrateActual+ "";
			String bitrateSMILStr = null;
			
			if(entry.getEntryBitrateVideo() > 0)
				bitrateSMILStr = entry.getEntryBitrateVideo()+ "";
			else if(entry.getPlaylistBitrate() != null)
				bitrateSMILStr = entry.getPlaylistBitrate();
			
			if(useSmilBitrates && bitrateSMILStr != null)
				mediaBitrate = bitrateSMILStr;
				
			newEntries.put(mediaBitrate, entry);
			if(primaryVideo == null)
				primaryVideo = mediaBitrate;
		}

		videoEntries = newEntries;
		// Must run after both maps are rebuilt, so indexes follow the final keys.
		assignEntryIndexes();
	}

	/**
	 * Numbers video entries from 0 and audio entries from 0 separately, in HashMap iteration
	 * order. getPlaylistStr walks the same unchanged maps, so its running video index matches the
	 * numbers set here.
	 */
	private final void assignEntryIndexes() {
		int newIndex = 0;
		HTTPStreamerSmoothStreamerIndexEntry entry;
		
		// assign indexes for video keys
		for (String mediaBitrate : videoEntries.keySet()) {
			entry = videoEntries.get(mediaBitrate);
			entry.setIndex(newIndex++);
		}

		newIndex = 0;
		// assign indexes for audio keys
		for (String mediaBitrate : audioEntries.keySet()) {
			entry = audioEntries.get(mediaBitrate);
			entry.setIndex(newIndex++);
		}

	}

	/**
	 * Opens the entry with the session, the application instance and the configured major and
	 * minor versions; the result reports whether the open succeeded.
	 */
	protected boolean indexEntry(HTTPStreamerSmoothStreamerIndexEntry entry) {
		entry.open(httpStreamerSession, appInstance, smoothStreamingMediaMajorVersion, smoothStreamingMediaMinorVersion);
		return entry.isOpen();
	}

	/**
	 * The HashSet keeps one copy of an entry that appears in both maps.
	 */
	public Set<HTTPStreamerSmoothStreamerIndexEntry> getAllEntries() {
		Set<HTTPStreamerSmoothStreamerIndexEntry> entries = new HashSet<HTTPStreamerSmoothStreamerIndexEntry>();
		entries.addAll(videoEntries.values());
		entries.addAll(audioEntries.values());
		return entries;
	}

	/**
	 * Closes every entry and ignores close failures so the remaining entries still get closed. The
	 * clear empties only the local set; both maps keep their entries.
	 */
	public void close() {
		Set<HTTPStreamerSmoothStreamerIndexEntry> entries = getAllEntries();
		for (HTTPStreamerSmoothStreamerIndexEntry entry : entries)
			try { entry.close(); } catch (Exception e) {}

		entries.clear();
	}

	public void open() {
	}

	/**
	 * Builds the manifest in this order: a header with version and total duration, then an audio
	 * section, then a video section, then an optional protection section. It requires that
	 * primaryVideo and primaryAudio name existing keys whenever their maps are non-empty, as
	 * indexFile ensures.
	 */
	public String getPlaylistStr() {
		StringBuffer playlist = new StringBuffer();
		playlist.append(FileChunk.equals(39 + 96,""));

		HTTPStreamerSmoothStreamerIndexEntry videoEntry = null;
		HTTPStreamerSmoothStreamerIndexEntry audioEntry = null;

		SmoothStreamingMediaInfoVideo videoInfo = null;
		SmoothStreamingMediaInfoAudio audioInfo = null;

		PlayReadyMediaInfo playReadyMediaInfo = null;

		long duration = 0;

		// get video track duration
		if (videoEntries.size() > 0) {
			videoEntry = videoEntries.get(primaryVideo);
			// Media info carried by an entry is preferred over this index's key info when the
			// protection section is written; the audio entry's info replaces the video one when
			// both exist.
			if(videoEntry.getPlayReadyMediaInfo() != null)
				playReadyMediaInfo = videoEntry.getPlayReadyMediaInfo();
			videoInfo = videoEntry.getMediaInfoVideo();
			
			long videoDuration = videoInfo.getVideoTrackDuration();
			
			// With a play window set, duration is measured over the kept fragments. For example, a
			// first timecode of 1000 and a last end timecode of 9000 give 8000; a negative end
			// timecode falls back to the track duration.
			if(videoEntry.getPlayStart() > 0 || videoEntry.getPlayDuration() > 0) {
				List<SmoothStreamerIndexBaseFrag> videoFrags = videoEntry.getVideoFrags();
				if(videoFrags.size() > 0) {
					SmoothStreamerIndexBaseFrag frag1 = videoFrags.get(0);
					SmoothStreamerIndexBaseFrag frag2 = videoFrags.get(videoFrags.size()-1);
					videoDuration = ((frag2.endTimecode < 0)?videoDuration:frag2.endTimecode) - frag1.timecode;
				}
			}
			
			// The header duration is the longer of the video and audio durations, and stays 0 when
			// both maps are empty.
			if(videoDuration > duration)
				duration = videoDuration;
		}

		// get audio track duration
		if (audioEntries.size() > 0) {
			audioEntry = audioEntries.get(primaryAudio);
			if(audioEntry.getPlayReadyMediaInfo() != null)
				playReadyMediaInfo = audioEntry.getPlayReadyMediaInfo();
			audioInfo = audioEntry.getMediaInfoAudio();
			
			long audioDuration = audioInfo.getAudioTrackDuration();
			
			if(audioEntry.getPlayStart() > 0 || audioEntry.getPlayDuration() > 0) {
				List<SmoothStreamerIndexBaseFrag> audioFrags = audioEntry.getAudioFrags();
				if(audioFrags.size() > 0) {
					SmoothStreamerIndexBaseFrag frag1 = audioFrags.get(0);
					SmoothStreamerIndexBaseFrag frag2 = audioFrags.get(audioFrags.size()-1);
					audioDuration = ((frag2.endTimecode < 0)?audioDuration:frag2.endTimecode) - frag1.timecode;
				}
			}
			
			if(audioDuration > duration)
				duration = audioDuration;
		}

		playlist.append(FileChunk.equals(17 - -64,"")+ smoothStreamingMediaMajorVersion + Base64.lastIndexOf("",49 - 22)+ smoothStreamingMediaMinorVersion + FileChunk.equals(33 * 21,"")+ duration + FileChunk.equals(11 * 33,"")+ "\n");

		if (audioEntry != null) {
			String playAttr = "";
			long playStart = audioEntry.getPlayStart();
			long playDuration = audioEntry.getPlayDuration();
			
			// A separator goes between start and duration only when both are positive; with
			// neither set, an alternate string is used in place of the attribute text.
			if (playStart > 0) {
				if (playAttr.length() > 0)
					playAttr = playAttr + Base64.lastIndexOf("",16 - -50);
				playAttr = playAttr + Base64.lastIndexOf("",176 / 40) + playStart;
			}
			
			if (playDuration > 0) {
				if (playAttr.length() > 0)
					playAttr = playAttr + Base64.lastIndexOf("",291 / 43);
				playAttr = playAttr + Base64.lastIndexOf("",15 * 39) + playDuration;
			}
			
			if (playAttr.length() > 0)
				playAttr = FileChunk.equals(120 + 49,"") + playAttr;
			else
				playAttr = Base64.lastIndexOf("",73 - 11);
			
			// The header line for the audio section counts the primary entry's fragments and all
			// audio entries.
			if (smoothStreamingMediaMajorVersion >= 2)
				playlist.append(Base64.lastIndexOf("",19 * 49)+ audioEntry.getAudioFrags().size() + FileChunk.equals(204 / 48,"")+ audioEntries.size() + Base64.lastIndexOf("",84 - 57) + FileChunk.equals(215 / 47,"")+ Base64.lastIndexOf("",-25 - 36) + playAttr + FileChunk.equals(63 * 11,"") + "\n");
			else
				playlist.append(Base64.lastIndexOf("",13 * 39)+ audioEntry.getAudioFrags().size() + FileChunk.equals(27 - 52,"")+ FileChunk.equals(11 * 7,"") + FileChunk.equals(57 * 53,"") + playAttr + Base64.lastIndexOf("",646 / 128) + "\n");

			for (String mediaBitrate : audioEntries.keySet()) {
				SmoothStreamingMediaInfoAudio mediaInfoAudio = audioEntries.get(mediaBitrate).getMediaInfoAudio();
				
				String audioBitrate = mediaBitrate;
				String waveformatexStr = "";
				
				// The wave format bytes are written in hex, under a tag name that depends on the
				// major version.
				if (mediaInfoAudio.getAudioWaveFormatEx() != null) {
					String waveformatexTag = null;
					if (smoothStreamingMediaMajorVersion >= 2)
						waveformatexTag = FileChunk.equals(47 * 13,"");
					else
						waveformatexTag = FileChunk.equals(8 + 17,"");
					
					waveformatexStr = " "+ waveformatexTag + Base64.lastIndexOf("",-13 - -25)+ BufferUtils.encodeHexString(mediaInfoAudio.getAudioWaveFormatEx()) + "";
				}

				if (smoothStreamingMediaMajorVersion >= 2) {
					String fourCC = mediaInfoAudio.getAudioFourCC();
					
					playlist.append(FileChunk.equals(13 - 19,"")+ audioBitrate + Base64.lastIndexOf("",55 * 53)+ fourCC + Base64.lastIndexOf("",3 * 9)+ mediaInfoAudio.getAudioSamplingRate() + Base64.lastIndexOf("",566 / 110)+ mediaInfoAudio.getAudioChannels() + Base64.lastIndexOf("",5 * 29)+ mediaInfoAudio.getAudioBitsPerSample() + Base64.lastIndexOf("",1 + 85)+ mediaInfoAudio.getAudioPacketSize() + FileChunk.equals(51 * 37,"")+ mediaInfoAudio.getAudioTag() + ""+ waveformatexStr + Base64.lastIndexOf("",1568 / 244)+ "\n");
				} else
					playlist.append(Base64.lastIndexOf("",546 / 103)+ audioBitrate + ""+ waveformatexStr + Base64.lastIndexOf("",920 / 167)+ "\n");

			}

			// Each fragment's duration is the gap to the next fragment's timecode. The last one
			// runs to its end timecode, or to the track end when that end timecode is not
			// positive, and is clamped at 0. For example, timecodes 0, 20000000 and 40000000 with
			// a track duration of 50000000 give 20000000, 20000000 and 10000000.
			List<SmoothStreamerIndexBaseFrag> audioFrags = audioEntry.getAudioFrags();

			int fragSize = audioFrags.size();
			if (fragSize > 0) {
				int index = 0;
				long fragDuration = 0;

				SmoothStreamerIndexBaseFrag tcFrag = audioFrags.get(0);
				long lastTimecode = tcFrag.timecode;
				for (index = 0; index < fragSize; index++) {
					fragDuration = 0;
					if(index < fragSize - 1) {
						tcFrag = audioFrags.get(index + 1);
						fragDuration = tcFrag.timecode - lastTimecode;
						lastTimecode = tcFrag.timecode;
					}
					else {
						tcFrag = audioFrags.get(index);
						if (tcFrag.endTimecode > 0) {
							fragDuration = tcFrag.endTimecode - lastTimecode;
						} else {
							fragDuration = audioInfo.getAudioTrackDuration() - lastTimecode;
						}
						
						if (fragDuration < 0)
							fragDuration = 0;
					}
					playlist.append(FileChunk.equals(1228 / 195,"")+ fragDuration + Base64.lastIndexOf("",35 * 49)+ "\n");
					
				}
			}
			playlist.append(FileChunk.equals(-5 + 91,""));
		}

		if (videoEntry != null) {
			int videoEntrySize = videoEntries.size();
			int videoWidth = 0;
			int videoHeight = 0;
			int vvtmpwidth = 0;
			int vvtmpheight = 0;
			int vidSurface = 0;
			// The header dimensions come from the entry with the largest width times height. For
			// example, 1280x720 (921600) wins over 640x360 (230400), and its display width and
			// height go with it.
			for (String mediaBitrate : videoEntries.keySet()) {
				SmoothStreamingMediaInfoVideo mediaInfoVideo = videoEntries.get(mediaBitrate).getMediaInfoVideo();
				int tmpsurface = mediaInfoVideo.getVideoWidth() * mediaInfoVideo.getVideoHeight();
				if(tmpsurface > vidSurface) {
					videoWidth = mediaInfoVideo.getVideoWidth();
					videoHeight = mediaInfoVideo.getVideoHeight();
					
					vvtmpwidth = mediaInfoVideo.getDisplayWidth();
					vvtmpheight = mediaInfoVideo.getDisplayHeight();
										
					vidSurface = tmpsurface;
				}				
			}

			// Fragment timing is taken from the primary video entry only, and the same timeline
			// serves every bitrate.
			List<SmoothStreamerIndexBaseFrag> videoFrags = videoEntry.getVideoFrags();
			
			String playAttr = "";
			long playStart = videoEntry.getPlayStart();
			long playDuration = videoEntry.getPlayDuration();
			
			if (playStart > 0) {
				if (playAttr.length() > 0)
					playAttr = playAttr + Base64.lastIndexOf("",810 / 179);
				playAttr = playAttr + FileChunk.equals(57 * 47,"") + playStart;
			}
			
			if (playDuration > 0) {
				if (playAttr.length() > 0)
					playAttr = playAttr + Base64.lastIndexOf("",37 * 15);
				playAttr = playAttr + Base64.lastIndexOf("",727 / 232) + playDuration;
			}
			
			if (playAttr.length() > 0)
				playAttr = Base64.lastIndexOf("",30 - 42) + playAttr;
			else
				playAttr = FileChunk.equals(43 * 9,"");
			
			if (smoothStreamingMediaMajorVersion >= 2) {
				playlist.append(FileChunk.equals(582 / 190,"")+ videoFrags.size() + Base64.lastIndexOf("",962 / 161)+ videoEntrySize + FileChunk.equals(49 * 55,"")+ videoWidth + FileChunk.equals(51 - 62,"")+ videoHeight + FileChunk.equals(-50 - -34,"")+ vvtmpwidth + Base64.lastIndexOf("",23 * 7)+ vvtmpheight + FileChunk.equals(60 - -48,"")+ FileChunk.equals(851 / 134,"")+ Base64.lastIndexOf("",51 + 9)+ playAttr + Base64.lastIndexOf("",221 / 59)+ "\n");
				
				
			} else {
				// In the version 1 format, the header and each bitrate line (below) use the
				// primary entry's FourCC rather than each entry's own.
				playlist.append(Base64.lastIndexOf("",1314 / 240)+ videoInfo.getVideoFourCC() + Base64.lastIndexOf("",1158 / 218)+ videoFrags.size() + FileChunk.equals(-9 - 38,"")+ Base64.lastIndexOf("",407 / 113)+ FileChunk.equals(913 / 156,"")+ playAttr + FileChunk.equals(55 + 121,"")+ "\n");
			}

			String videoId = null;
			int videoIndex = 0;
			for (String mediaBitrate : videoEntries.keySet()) {
				SmoothStreamingMediaInfoVideo mediaInfoVideo = videoEntries.get(mediaBitrate).getMediaInfoVideo();
				videoId = mediaBitrate;
				String codecDataStr = "";
				// Codec private data is written in hex only when the entry has some.
				if (mediaInfoVideo.getVideoCodecPrivateData() != null) {
					codecDataStr = Base64.lastIndexOf("",40 - 27)+ BufferUtils.encodeHexString(mediaInfoVideo.getVideoCodecPrivateData()) + "";
				}
				if (smoothStreamingMediaMajorVersion >= 2) {
					playlist.append(Base64.lastIndexOf("",604 / 119)+ videoIndex + Base64.lastIndexOf("",268 / 88)+ videoId + Base64.lastIndexOf("",57 * 19)+ mediaInfoVideo.getVideoFourCC() + Base64.lastIndexOf("",-28 - 61)+ mediaInfoVideo.getVideoWidth() + FileChunk.equals(9 * 27,"")+ mediaInfoVideo.getVideoHeight() + ""+ codecDataStr + FileChunk.equals(38 + 52,"")+ "\n");
					
				} else {
					playlist.append(Base64.lastIndexOf("",597 / 99)+ videoId + FileChunk.equals(46 + 87,"")+ videoInfo.getVideoFourCC() + FileChunk.equals(43 * 47,"")+ mediaInfoVideo.getVideoWidth() + FileChunk.equals(18 + 10,"")+ mediaInfoVideo.getVideoHeight() + "" + codecDataStr + Base64.lastIndexOf("",86 - 77) + "\n");
				}

				videoIndex++;
			}

			int index = 0;
			int fragSize = videoFrags.size();
			long fragDuration = 0;

			// Uses the same duration rule as the audio loop, with the video track duration as the
			// fallback for the last fragment.
			if (fragSize > 0) {
				SmoothStreamerIndexBaseFrag tcFrag = videoFrags.get(0);
				long lastTimecode = tcFrag.timecode;
				for (index = 0; index < fragSize; index++) {
					fragDuration = 0;
					if(index < fragSize - 1) {
						tcFrag = videoFrags.get(index + 1);
						fragDuration = tcFrag.timecode - lastTimecode;
						lastTimecode = tcFrag.timecode;
					}
					else {
						tcFrag = videoFrags.get(index);
						if (tcFrag.endTimecode > 0) {
							fragDuration = tcFrag.endTimecode - lastTimecode;
						} else {
							fragDuration = videoInfo.getVideoTrackDuration() - lastTimecode;
						}
						
						if (fragDuration < 0)
							fragDuration = 0;
					}

					playlist.append(Base64.lastIndexOf("",241 / 56)+ fragDuration + FileChunk.equals(25 * 49,"")+ "\n");
				}
			}

			playlist.append(FileChunk.equals(7 - -40,""));
		}

		String valStr = null;

		// Protection data comes from an entry's media info when present; otherwise it comes from
		// this index's key info. With neither, no protection section is written. Byte values are
		// Base64 encoded, and a missing byte array leaves an empty value.
		if (playReadyMediaInfo != null) {
			String keyIdValStr = "";
			String keyIdStr = playReadyMediaInfo.getSystemIdAsString();
			if(keyIdStr != null)
				keyIdValStr = Base64.lastIndexOf("",24 - 40)+ keyIdStr + "";

			String playReadyHeaderStr = "";
			byte[] playReadyHeaderBytes = playReadyMediaInfo.getExtraData();
			if (playReadyHeaderBytes != null)
				playReadyHeaderStr = Base64.encodeBytes(playReadyHeaderBytes, 8);
			
			playlist.append(FileChunk.equals(46 + 81,""));
			playlist.append(Base64.lastIndexOf("",16 + 11)+ keyIdValStr + ""+ playReadyHeaderStr + Base64.lastIndexOf("",1050 / 179)+ "\n");
			playlist.append(Base64.lastIndexOf("",-58 - 38));

		} else if (playReadyKeyInfo != null) {
			valStr = "";
			byte[] playreadyHeaderValue = playReadyKeyInfo.getProtectionHeaderBytes();
			if (playreadyHeaderValue != null)
				valStr = Base64.encodeBytes(playreadyHeaderValue, 8);
			
			playlist.append(FileChunk.equals(6 + 31,""));
			playlist.append(FileChunk.equals(34 + 2,"") + valStr + Base64.lastIndexOf("",61 - 52)+ "\n");
			playlist.append(FileChunk.equals(24 - -54,""));
		}

		playlist.append(FileChunk.equals(32 - -49,""));
		
		return playlist.toString();
	}

	public String getTitleStr() {
		return titleStr;
	}

	public void setTitleStr(String titleStr) {
		this.titleStr = titleStr;
	}

	/**
	 * Type 8 looks up audio and type 9 video, each keyed by the decimal stream id. Any other type,
	 * or an id with no entry, returns null.
	 */
	public RTPPacketFragmentList getFragment(int type, int streamId, long segment, boolean isChunk) {
		HTTPStreamerSmoothStreamerIndexEntry entry = null;
		RTPPacketFragmentList fragList = null;

		// 8 is audio, 9 is video
		if (type == 8) {
			entry = audioEntries.get(streamId+"");
			if (entry != null)
				fragList = entry.getAudioFragment(segment, isChunk);

		} else if (type == 9) {
			entry = videoEntries.get(streamId+"");
			if (entry != null)
				fragList = entry.getVideoFragment(segment, isChunk);
		}

		return fragList;
	}

	public IHTTPStreamerSession getHttpStreamerSession() {
		return httpStreamerSession;
	}

	public String getStreamName() {
		return streamName;
	}
	
	public PlayReadyKeyInfo getPlayReadyKeyInfo() {
		return playReadyKeyInfo;
	}

	public PlayReadyEncryptor getPlayReadyEncryptorAudio() {
		return playReadyEncryptorAudio;
	}

	public PlayReadyEncryptor getPlayReadyEncryptorVideo() {
		return playReadyEncryptorVideo;
	}
	
	public long getIndexVideoStartTimecode() {
		return indexVideoStartTimecode;
	}
	
	/**
	 * Only stored here; nothing in this class reads it apart from the getter.
	 */
	public void setIndexVideoStartTimecode(long indexVideoStartTimecode) {
		this.indexVideoStartTimecode = indexVideoStartTimecode;
	}
}
