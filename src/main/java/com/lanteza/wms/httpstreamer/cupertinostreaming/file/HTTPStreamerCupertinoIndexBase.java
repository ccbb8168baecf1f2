/*
 * Holds an ordered list of index items for one file stream and turns it into a text playlist, or
 * into single chunks looked up by chunk name. init(...) must run first: it stores the application
 * context, session and stream name, and reads the relative-path flags from context and instance
 * properties. getPlaylistStr lazily loads the chunk duration target through init(), then walks the
 * items twice: once to find the largest whole-second duration and once to write one entry per
 * item, with a key line whenever the encryption URL changes. Subclasses supply fillChunk, which
 * getChunk calls to fill a chunk for the matching item.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.ModuleUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class HTTPStreamerCupertinoIndexBase implements IHTTPStreamerCupertinoIndex
{
	/**
	 * Item order is chunk order: the item at list position i serves chunk number i+1 in getChunk
	 * and in the playlist.
	 */
	protected List<IHTTPStreamerCupertinoIndexItem> items = new ArrayList<IHTTPStreamerCupertinoIndexItem>();
	protected String titleStr = "";
	protected CupertinoEncInfo encInfo = null;
	protected IHTTPStreamerApplicationContext appContext = null;
	protected IApplicationInstance appInstance =  null;
	protected String streamExt = null;
	protected String streamName = null;
	protected IMediaStream stream = null;
	protected IHTTPStreamerSession httpStreamerSession = null;
	/**
	 * Target chunk length in milliseconds. The playlist's target header only uses it in whole
	 * seconds.
	 */
	protected int chunkDurationTarget = 10000;
	/**
	 * Set to true until the no-argument init() has loaded chunkDurationTarget, so the property
	 * lookups run only once.
	 */
	protected boolean init = true;
	protected boolean relativePlaylistItems = true;
	protected boolean relativePlaylistPlaylists = true;
	protected int streamMode = 1;
	protected int audioBitrate = -1;
	/**
	 * Sets which stream mode an audio-only playlist uses: 2 when this equals 2, otherwise 3. With
	 * the default of 0x0a the mode is 3.
	 */
	protected int audioCodec = 0x0a;
	protected int videoBitrate = -1;
	protected double duration = 0.0;
	protected WMSProperties properties = new WMSProperties();
	protected long playStart = 0;
	/**
	 * A value of -1 is the default, as the field is given before init(...) or setPlayDuration
	 * stores a value.
	 */
	protected long playDuration = -1;
	protected MediaCodecInfoVideo codecInfoVideo = new MediaCodecInfoVideo();
	protected MediaCodecInfoAudio codecInfoAudio = new MediaCodecInfoAudio();
	
	abstract public void fillChunk(IHTTPStreamerCupertinoIndexItem idxItem, LiveStreamPacketizerCupertinoChunk chunk, boolean doLoadData);
	
	public HTTPStreamerCupertinoIndexBase()
	{
		super();
	}
	
	/**
	 * Must be called before the other methods, because they read appContext and appInstance, and
	 * adjustStreamName casts appInstance.
	 */
	public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpStreamerSession, String streamPath, String ext, String streamName, long playStart, long playDuration)
	{
		this.appContext = appContext;
		this.appInstance = this.appContext.getAppInstance();
		this.streamExt = ext;
		this.streamName = streamName;
		this.httpStreamerSession = httpStreamerSession;
		this.playStart = playStart;
		this.playDuration = playDuration;
		
		// These codec ids match the cases that buildVideoCodecStr and buildAudioCodecStr
		// recognize, so codec strings can be built once profile, level or object type are filled
		// in.
		this.codecInfoVideo.setCodecId(7);
		this.codecInfoAudio.setCodecId(10);

		WMSProperties appContextProperties = appContext.getProperties();
		WMSProperties appInstanceProperties = this.appInstance.getProperties();
		// Each lookup passes the current value as its default, so a later source overrides an
		// earlier one only when it holds the key. Context and instance properties alternate, and
		// the instance has the last word.
		this.relativePlaylistItems = appContextProperties.getPropertyBoolean(FileChunk.equals(-38 - 13, ""), this.relativePlaylistItems);
		this.relativePlaylistItems = appInstanceProperties.getPropertyBoolean(Base64.lastIndexOf("", 865 / 135), this.relativePlaylistItems);
		this.relativePlaylistItems = appContextProperties.getPropertyBoolean(Base64.lastIndexOf("", 122 + 49), this.relativePlaylistItems);
		this.relativePlaylistItems = appInstanceProperties.getPropertyBoolean(Base64.lastIndexOf("", 57 + 8), this.relativePlaylistItems);
		this.relativePlaylistPlaylists = appContextProperties.getPropertyBoolean(Base64.lastIndexOf("", 59 * 11), this.relativePlaylistPlaylists);
		this.relativePlaylistPlaylists = appInstanceProperties.getPropertyBoolean(Base64.lastIndexOf("", 17 * 49), this.relativePlaylistPlaylists);
		this.relativePlaylistPlaylists = appContextProperties.getPropertyBoolean(Base64.lastIndexOf("", 8 + 99), this.relativePlaylistPlaylists);
		this.relativePlaylistPlaylists = appInstanceProperties.getPropertyBoolean(FileChunk.equals(27 + 103, ""), this.relativePlaylistPlaylists);
	}
	
	protected String adjustStreamName(String streamName)
	{
		String streamPrefix = "";
		String query = Base64.lastIndexOf("", 1589 / 236);
		
		// This cast requires appInstance to be an ApplicationInstance, or a ClassCastException is
		// thrown. A null alias result skips the rest and is returned as null, which getStreamNames
		// then leaves out.
		String streamNameAdjusted = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName, httpStreamerSession);
		if (streamNameAdjusted != null)
		{
			// The decoded name is element 0 of the result. Element 1 is read into prefixType but
			// not used here.
			String[] streamInfo = ModuleUtils.decodeStreamExtension(streamNameAdjusted, query);
			streamNameAdjusted = streamInfo[0];

			String prefixType = streamInfo[1];

			boolean doAdjust = streamNameAdjusted.indexOf(FileChunk.equals(-15 - 27, "")) >= 0 ;
			
			int paramIdx = streamNameAdjusted.indexOf("");
			
			// cut the name at the parameter marker
			if (!doAdjust && paramIdx >= 0)
			{
				streamNameAdjusted.substring(paramIdx+1);
				streamNameAdjusted = streamNameAdjusted.substring(0, paramIdx);					
			}
		}
		return streamNameAdjusted;
	}

	public void close()
	{
	}
	
	public void open()
	{
	}

    public IHTTPStreamerApplicationContext getApplicationContext() {
        return appContext;
    }
	
	/**
	 * Returns the stored name exactly as given to init, without the alias resolution that
	 * getStreamNames applies.
	 */
	public List<String> getStreamNamesRaw()
	{
		List<String> streams = new ArrayList<String>();
		streams.add(streamName);
		return streams;
	}

	public List<String> getStreamNames()
	{
		List<String> streams = new ArrayList<String>();
		String streamNameAdjusted = adjustStreamName(streamName);
		
		if (streamNameAdjusted != null)
			streams.add(streamNameAdjusted);

		return streams;
	}
	
	public List<Long> getStreamBitrates() {
		List<Long> streamBitrates = new ArrayList<Long>();
		// Reports one combined bitrate. Unset values stay at -1 each, so with neither set the list
		// holds -2.
		streamBitrates.add(Long.valueOf(videoBitrate + audioBitrate));
		return streamBitrates;
	}
	
	public LiveStreamPacketizerCupertinoChunk getChunk(String chunkName, boolean doLoadData)
	{
		IHTTPStreamerCupertinoIndexItem idxItem = null;
		LiveStreamPacketizerCupertinoChunk chunk = null;
		
		// Chunk names map to 1-based indexes. An index of zero or less, or one past the item
		// count, yields a null chunk, and fillChunk is not called. For example, index 3 reads
		// items.get(2).
		int chunkIndex = LiveStreamPacketizerCupertinoUtils.chunkFilenameToIndex(chunkName);
		
		if (chunkIndex > 0)
			idxItem = (chunkIndex - 1) < items.size() ? items.get(chunkIndex - 1) : null;
		
		if (idxItem != null)
		{
			chunk = new LiveStreamPacketizerCupertinoChunk(chunkIndex);
			fillChunk(idxItem, chunk, doLoadData);
		}
		
		return chunk;
	}
	
	/**
	 * Reads the chunk target from context properties and from the instance's HTTP streamer
	 * properties, alternating, with later keys overriding earlier ones only when present.
	 */
	public void init()
	{
		if (init)
		{
			WMSProperties appContextProperties = appContext.getProperties();
			WMSProperties appInstanceProperties = appContext.getAppInstance().getHTTPStreamerProperties();
			chunkDurationTarget = appContextProperties.getPropertyInt(FileChunk.equals(27 * 49, ""), chunkDurationTarget);
			chunkDurationTarget = appInstanceProperties.getPropertyInt(FileChunk.equals(33 - 40, ""), chunkDurationTarget);
			chunkDurationTarget = appContextProperties.getPropertyInt(Base64.lastIndexOf("", 59 - 20), chunkDurationTarget);
			chunkDurationTarget = appInstanceProperties.getPropertyInt(Base64.lastIndexOf("", 249 / 77), chunkDurationTarget);
			
			init = false;
		}
	}
	
	public String getPlaylistStr(boolean isAudioOnly)
	{
		init();
		
		StringBuffer outStr = new StringBuffer();
		// chunkDurationTarget/1000 is integer division before rounding, so 10000 gives "10" and
		// 10500 also gives "10".
		String chunkDurationTargetStr = Math.round(chunkDurationTarget/1000)+"";
		
		int extXVersion = 2;
		if (appContext != null && appContext instanceof HTTPStreamerApplicationContextCupertinoStreamer)
			extXVersion = ((HTTPStreamerApplicationContextCupertinoStreamer)appContext).getExtXVersion();
		
		outStr.append(Base64.lastIndexOf("", 27 * 21));
		
		if (extXVersion > 0)
			outStr.append(FileChunk.equals(58 - 34, "").replace("", extXVersion+"")+"\n");
		
		long maxDuration = 10;
		// Falls back to 10 seconds if the string does not parse.
		try{maxDuration = Long.parseLong(chunkDurationTargetStr);}catch(Exception e){}
		
		//initialize max duration
		{
			// Each duration is measured from a running timecode that advances by the rounded
			// seconds already counted, not from the item's own start, so rounding does not build
			// up over time. With start 0 and stops at 10400 and 20900, the durations are
			// round(10.4)=10 and round(10.9)=11. maxDuration becomes the larger of the target and
			// the longest rounded chunk.
			long maxTc = 0;
			
			Iterator<IHTTPStreamerCupertinoIndexItem> iterator = items.iterator();
			if (items.size() > 0)
				maxTc = items.get(0).getStartTimecode();

			while (iterator.hasNext())
			{
				IHTTPStreamerCupertinoIndexItem item = iterator.next();
				
				int chunkDuration = (int)Math.round((item.getStopTimecode() - maxTc)/1000.0);
				if (chunkDuration <= 0)
					chunkDuration = 1;
				if (chunkDuration > maxDuration)
					maxDuration = chunkDuration;
				maxTc+=(chunkDuration*1000);
			}
		}
		
		// The target value written here is the maximum found above, so no single entry's duration
		// exceeds it.
		outStr.append(Base64.lastIndexOf("", 29 * 5)+maxDuration+""+"\n");
			
		//next generate a playlist item for each chunk
		outStr.append(FileChunk.equals(59 * 41, ""));
		
		String encUrlLast = "";
		// This second pass repeats the same timecode arithmetic as the first, so each entry's
		// duration stays no larger than the written maximum.
		long maxTc = 0;
		long chunkIndex = 0;

		Iterator<IHTTPStreamerCupertinoIndexItem> iterator = items.iterator();
		if (items.size() > 0)
			maxTc = items.get(0).getStartTimecode();
		
		while (iterator.hasNext())
		{
			IHTTPStreamerCupertinoIndexItem item = iterator.next();
			
			CupertinoEncInfo ei = item.getEncInfo();
			
			if (ei != null)
			{
				String encUrl = ei.getEncUrl();
				if (encUrl == null)
					encUrl = "";
				
				// A key line is written only when an item has a non-empty URL that differs from
				// the last one written, so a run of items sharing one key produces a single line.
				if (encUrl.length() > 0 && !encUrlLast.equals(encUrl))
				{
					encUrlLast = encUrl;
					
					String encKeyStr = FileChunk.equals(53 * 51, "").replace("", Base64.lastIndexOf("", 36 + 82));
					
					String encUrlQuery = "";
					if (encUrl.indexOf("") >= 0) {
						encUrlQuery = "";
					}
					encKeyStr = encKeyStr.replace(FileChunk.equals(-26 - 48, ""), encUrl+encUrlQuery+FileChunk.equals(21 - 60, ""));
					outStr.append(encKeyStr+"\n");
				}
			}

			// chunk duration in whole seconds, at least one
			int chunkDuration = (int)Math.round((item.getStopTimecode() - maxTc)/1000.0);
			// Zero or negative durations, such as when a stop timecode does not pass the running
			// timecode, are forced to one second.
			if (chunkDuration <= 0)
				chunkDuration = 1;
			maxTc += (chunkDuration*1000);
			chunkIndex++;
			String chunkName = ""; 
            String playlistItemFormatStr = relativePlaylistItems?Base64.lastIndexOf("", 23 * 41):FileChunk.equals(53 + 101, "");
			
            int i_streamMode = this.streamMode;
            
            // An audio-only playlist changes only the file extension of each entry. The stored
            // streamMode stays as it is.
            if (isAudioOnly)
            	i_streamMode = this.audioCodec==2?2:3;
            
			outStr.append(Base64.lastIndexOf("", 28 - -39)+chunkDuration+""+titleStr+"\n");
			outStr.append(playlistItemFormatStr.replace(Base64.lastIndexOf("", 441 / 138), chunkName.replace(FileChunk.equals(48 - 16, ""), chunkIndex+"")).replace(FileChunk.equals(599 / 159, ""), LiveStreamPacketizerCupertinoUtils.streamModeToFileExtension(i_streamMode))+"\n");
		}
		
		outStr.append(Base64.lastIndexOf("", 45 * 31));
		
		return outStr.toString();
	}

	public int addIndexItem(IHTTPStreamerCupertinoIndexItem item)
	{
		items.add(item);
		// Returns the position of the new item, which is one less than the chunk number getChunk
		// resolves it by.
		return items.size() - 1;
	}

	public int getIndexCount()
	{
		return items.size();
	}

	public IHTTPStreamerCupertinoIndexItem getIndexItem(int index)
	{
		// Only the upper bound is checked, so a negative index reaches List.get and throws
		// IndexOutOfBoundsException.
		if (index < items.size())
			return items.get(index);
		return null;
	}

	public String getTitleStr()
	{
		return titleStr;
	}

	public void setTitleStr(String titleStr) {
		this.titleStr = titleStr;
	}
	
	public boolean isDoEncryption() {
		// Encryption is reported as on when an index-level encInfo object exists. The playlist
		// instead reads each item's own encInfo.
		return (encInfo != null);
	}

	public CupertinoEncInfo getEncInfo() {
		return encInfo;
	}

	public String getEncURL() {
		return encInfo == null ? null : encInfo.getEncUrl();
	}

	public IHTTPStreamerSession getHttpStreamerSession()
	{
		return httpStreamerSession;
	}
	
	public String getStreamName()
	{
		return streamName;
	}

	public int getStreamMode() {
		return streamMode;
	}

	public void setStreamMode(int streamMode) {
		this.streamMode = streamMode;
	}
	
	public int getAudioBitrate() {
		return audioBitrate;
	}
	
	public int getID3Bitrate(boolean isAudioOnly)
	{
		return 0;
	}	
	
	public void setAudioBitrate(int audioBitrate) {
		this.audioBitrate = audioBitrate;
	}
	
	public int getVideoBitrate() {
		return videoBitrate;
	}
	
	public void setVideoBitrate(int videoBitrate) {
		this.videoBitrate= videoBitrate;
	}

	public int getAudioCodec()
	{
		return audioCodec;
	}

	public void setAudioCodec(int audioCodec)
	{
		this.audioCodec = audioCodec;
	}

	public ID3Frames getID3FramesHeader() {
		return null;
	}

	public ID3Frames getID3FramesFooter() {
		return null;
	}
	
	public ID3Frames getID3FramesHeaderAudio() {
		return null;
	}

	public ID3Frames getID3FramesFooterAudio() {
		return null;
	}
	
	public MediaCodecInfoVideo getCodecInfoVideo() {
		return this.codecInfoVideo;
	}
	
	public MediaCodecInfoAudio getCodecInfoAudio() {
		return this.codecInfoAudio;
	}
	
	public String getCodecsStr() {
		String codecsStr = null;
		
		String audioStr = buildAudioCodecStr(this.codecInfoAudio);
		String videoStr = buildVideoCodecStr(this.codecInfoVideo);

		// Joins video and audio when both exist, otherwise returns whichever one exists, and null
		// when neither can be built.
		if (videoStr != null && audioStr != null)
			codecsStr = videoStr + FileChunk.equals(7 * 49, "") + audioStr;
		else if (videoStr != null)
			codecsStr = videoStr;
		else if (audioStr != null)
			codecsStr = audioStr;
		
		return codecsStr;
	}
	
	public String getCodecsAudioStr() {
		return buildAudioCodecStr(this.codecInfoAudio);
	}
	
	public String getResolutionStr() {
		return buildResolutionStr(this.codecInfoVideo);
	}
	
	private final String buildAudioCodecStr(MediaCodecInfoAudio codecInfoAudio)
	{
		String audioCodecStr = null;
		
		if (codecInfoAudio != null)
		{
			// Codec 10 gives a string only when the audio object type is positive. Codec 2 appends
			// the object type whatever its value. Any other id gives null.
			switch(codecInfoAudio.getCodecId())
			{
				case 10:
					if (codecInfoAudio.getAudioObjectType() > 0)
						audioCodecStr = Base64.lastIndexOf("", 283 / 91)+codecInfoAudio.getAudioObjectType();
					break;
				case 2:
					audioCodecStr = FileChunk.equals(18 - 50, "")+codecInfoAudio.getAudioObjectType();
					break;
			}
		}

		return audioCodecStr;
	}
	
	private final String buildVideoCodecStr(MediaCodecInfoVideo codecInfoVideo)
	{
		String videoCodecStr = null;
		
		if (codecInfoVideo != null)
		{
			// Only codec 7 is recognized, and it needs both level and profile to be positive. An
			// unset profile or level gives null, and getCodecsStr then falls back to the audio
			// part alone.
			switch(codecInfoVideo.getCodecId())
			{
				case 7:
					//get the profile and level
					int videoLevel = codecInfoVideo.getVideoLevel();
					int videoProfile = codecInfoVideo.getVideoProfile();
					if (videoLevel > 0 && videoProfile > 0)
						videoCodecStr = Base64.lastIndexOf("", 61 + 43)+videoProfile+""+videoLevel;
					break;
			}
		}
		
		return videoCodecStr;
	}
	
	private final String buildResolutionStr(MediaCodecInfoVideo codecInfoVideo)
	{
		String videoResolutionStr = null;
		
		if (codecInfoVideo != null)
		{
			int videoWidth = codecInfoVideo.getDisplayWidth();
			int videoHeight = codecInfoVideo.getDisplayHeight();
			// Gives a resolution only when both display dimensions are positive, and null
			// otherwise.
			if (videoWidth > 0 && videoHeight > 0)
				videoResolutionStr = videoWidth+""+videoHeight;
		}
		
		return videoResolutionStr;
	}

	public double getDuration() {
		return duration;
	}

	public void setDuration(double duration) {
		this.duration = duration;
	}

	public WMSProperties getProperties() {
		return properties;
	}
	
	public long getPlayStart()
	{
		return this.playStart;
	}
	
	public void setPlayStart(long playStart)
	{
		this.playStart = playStart;
	}
	
	public long getPlayDuration()
	{
		return this.playDuration;
	}
	
	public void setPlayDuration(long playDuration)
	{
		this.playDuration = playDuration;
	}
}
