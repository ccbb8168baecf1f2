/*
 * Holds one stream rendition: its name, extension and bitrate label, plus audio and video flags,
 * bitrate figures, media info, fragment lists, a play window and the reader that serves its data.
 * open builds a disconnected media stream and asks MediaReaderFactory for a reader keyed by the
 * extension. It keeps that reader only if it implements IMediaReaderSmoothStreamer, and configures
 * and opens it first. getAudioFragment and getVideoFragment then delegate to that reader, and
 * close releases it. Until open succeeds, the fetch methods return null and isOpen is false.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyMediaInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoAudio;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoVideo;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragmentList;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;

import java.util.List;

public class HTTPStreamerSmoothStreamerIndexEntry
{
	protected boolean isVideo = false;
	protected boolean isAudio = false;
	protected String streamName = null;
	protected String streamExt = null;
	protected String bitrate = null;
	protected String playlistBitrate = null;
	protected int entryBitrateAudio = 0;
	protected int entryBitrateVideo = 0;
	protected int entryBitrateTotal = 0;
	/**
	 * Defaults to 9, the same value the playlist indexer matches when it builds video entries.
	 * Entries built from a playlist overwrite it with their rendition's type.
	 */
	protected int entryType = 9;
	protected SmoothStreamingMediaInfoVideo mediaInfoVideo = new SmoothStreamingMediaInfoVideo();
	protected SmoothStreamingMediaInfoAudio mediaInfoAudio = new SmoothStreamingMediaInfoAudio();
	protected List<SmoothStreamerIndexBaseFrag> videoFrags = null;
	protected List<SmoothStreamerIndexBaseFrag> audioFrags = null;
	protected IMediaReader baseReader = null;
	protected IMediaStream stream = null;
	protected IMediaReaderSmoothStreamer mediaReader = null;
	protected int index = 0;
	protected PlayReadyMediaInfo playReadyMediaInfo = null;
	protected IHTTPStreamerSmoothStreamerIndex streamerIndex = null;
	protected long playStart = 0;
	protected long playDuration = -1;

	public HTTPStreamerSmoothStreamerIndexEntry(String streamName, String streamExt, String bitrate)
	{
		this.streamName = streamName;
		this.streamExt = streamExt;
		this.bitrate = bitrate;
	}
	
	/**
	 * Returns false whenever this entry's name or extension is null, even when the other entry's
	 * fields are also null. Otherwise both fields must be equal. The argument itself must be
	 * non-null, because its fields are read directly.
	 */
	public boolean isSameFile(HTTPStreamerSmoothStreamerIndexEntry entry)
	{
		if (streamName == null)
			return false;
		else if (streamExt == null)
			return false;

		return streamName.equals(entry.streamName) && streamExt.equals(entry.streamExt);
	}
	
	public String getStreamName()
    {
    	return streamName;
    }

	public void setStreamName(String streamName)
    {
    	this.streamName = streamName;
    }

	public String getStreamExt()
    {
    	return streamExt;
    }

	public void setStreamExt(String streamExt)
    {
    	this.streamExt = streamExt;
    }

	public String getBitrate()
    {
    	return bitrate;
    }

	public void setBitrate(String bitrate)
    {
    	this.bitrate = bitrate;
    }

	public boolean isVideo()
    {
    	return isVideo;
    }

	public void setVideo(boolean isVideo)
    {
    	this.isVideo = isVideo;
    }

	public boolean isAudio()
    {
    	return isAudio;
    }

	public void setAudio(boolean isAudio)
    {
    	this.isAudio = isAudio;
    }

	public IMediaReaderSmoothStreamer getMediaReader()
    {
    	return mediaReader;
    }

	public void setMediaReader(IMediaReaderSmoothStreamer mediaReader)
    {
    	this.mediaReader = mediaReader;
    }

	public List<SmoothStreamerIndexBaseFrag> getVideoFrags()
	{
		return videoFrags;
	}

	public void setVideoFrags(List<SmoothStreamerIndexBaseFrag> videoFrags)
	{
		this.videoFrags = videoFrags;
	}

	public List<SmoothStreamerIndexBaseFrag> getAudioFrags()
	{
		return audioFrags;
	}

	public void setAudioFrags(List<SmoothStreamerIndexBaseFrag> audioFrags)
	{
		this.audioFrags = audioFrags;
	}

	/**
	 * Any exception from the reader's own close is swallowed, so both references are still nulled
	 * and isOpen reports false afterwards. mediaReader is the same object as baseReader after a
	 * cast, so only baseReader is closed.
	 */
	public void close()
	{
		try
		{
			if (baseReader != null)
			{
				try
				{
					baseReader.close();
				}
				catch(Exception e) {}
			}
			baseReader = null;
			mediaReader = null;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexBase.class).error(FileChunk.equals(65 - 38, "")+e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Tests mediaReader rather than baseReader, so a factory reader that lacks the
	 * smooth-streaming interface does not count as open.
	 */
	public boolean isOpen()
	{
		return mediaReader != null;
	}
			
	public void open(IHTTPStreamerSession httpStreamerSession, IApplicationInstance appInstance, int majorVersion, int minorVersion)
	{
		try
		{
			String mediaName = getStreamName();
			String mediaExt = getStreamExt();
			
			MediaStreamMap mediaStreams = appInstance.getStreams();
            // The stream is initialised with the application's stream map and empty properties,
            // then named with this entry's name and extension. Its stream map's application
            // instance and virtual host then supply the arguments for the factory lookup.
            this.stream = new MediaStreamDisconnected();
            this.stream.init(mediaStreams, 0, new WMSProperties());
            this.stream.setName(mediaName, null, mediaExt, null, 0.0d, -1.0d, 1);
           
            // The reader type key is this entry's extension followed by a fixed suffix, and the
            // same key is passed to init below.
            String mediaReaderType = streamExt+Base64.lastIndexOf("", 17 * 63);
            this.baseReader = MediaReaderFactory.getInstance(this.stream.getStreams().getAppInstance(), this.stream.getStreams().getVHost().getMediaReaders(), mediaReaderType);
            
            // A reader without the smooth-streaming interface stays in baseReader, so close can
            // still release it, but mediaReader stays null.
            if (baseReader!=null && baseReader instanceof IMediaReaderSmoothStreamer)
            {
	            String storageDir = appInstance.getStreamStoragePath();
	
	            this.mediaReader = (IMediaReaderSmoothStreamer)baseReader;
	            // The flags, the versions and the session are set before init and open. Passing
	            // this entry to indexEntry comes last, after the reader is open.
	            this.mediaReader.setSmoothVideo(isVideo);
	            this.mediaReader.setSmoothAudio(isAudio);
	            this.mediaReader.setSmoothStreamingMediaMajorVersion(majorVersion);
	            this.mediaReader.setSmoothStreamingMediaMinorVersion(minorVersion);
	
	            this.mediaReader.setHttpStreamerSession(httpStreamerSession);
	
	            this.mediaReader.init(appInstance, this.stream, mediaReaderType, storageDir, mediaName);
	            this.mediaReader.open(storageDir, mediaName);
	            this.mediaReader.indexEntry(this);
            }
	            
            // Both flags are cleared whenever no usable reader was found, so callers see this
            // entry as carrying neither track.
            if (this.mediaReader == null)
            {
            	setVideo(false);
            	setAudio(false);
            }
		}
		catch(Exception e)
		{
			// mediaReader is assigned before init, open and indexEntry run, so a failure in one of
			// those leaves isOpen true and the flags unchanged.
			WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexBase.class).error(FileChunk.equals(110 + 74, "")+e.toString());
			e.printStackTrace();
		}
	}
	
	// keeps the first fragment only, shortened by 8 bytes
	private final RTPPacketFragmentList stripFragmentHeader(RTPPacketFragmentList fl)
	{
		// An empty input, or a first fragment of 8 bytes or fewer, yields an empty list rather
		// than null. For example, a first fragment at offset 20 with length 100 becomes offset 20,
		// length 92 on the same buffer, so its last 8 bytes are dropped. The input list must be
		// non-null.
		RTPPacketFragmentList rfl = new RTPPacketFragmentList();
		
		List<RTPPacketFragment> packets = fl.getFragments();
		if (packets.size() > 0)
		{
			RTPPacketFragment p = packets.get(0);
				
			if (p.getLen() > 8)
				rfl.addPacketFragment(new RTPPacketFragment(p.getBuffer(), p.getOffset(), p.getLen()-8));
		}
			
		return rfl;
	}
	
	/**
	 * Returns null when the entry is not open. When stripHeader is set, the reader's result must
	 * be non-null, because stripFragmentHeader reads it directly.
	 */
	public RTPPacketFragmentList getAudioFragment(long time, boolean stripHeader)
	{
		RTPPacketFragmentList fl = null;
		 
		if (mediaReader != null)
		{
			fl = mediaReader.getAudioFragment(this, time);
			if (stripHeader)
				fl = stripFragmentHeader(fl);
		}
		 
		return fl;
	}

	/**
	 * Mirrors getAudioFragment for the video track, with the same null result when the entry is
	 * not open.
	 */
	public RTPPacketFragmentList getVideoFragment(long time, boolean stripHeader)
	{
		RTPPacketFragmentList fl = null;
		 
		if (mediaReader != null)
		{
			fl = mediaReader.getVideoFragment(this, time);
			if (stripHeader)
				fl = stripFragmentHeader(fl);
		} 
		 
		return fl;
	}
	
	public int getIndex()
    {
    	return index;
    }

	public void setIndex(int index)
    {
    	this.index = index;
    }

	public SmoothStreamingMediaInfoVideo getMediaInfoVideo()
    {
    	return mediaInfoVideo;
    }

	public void setMediaInfoVideo(SmoothStreamingMediaInfoVideo mediaInfo)
    {
    	this.mediaInfoVideo = mediaInfo;
    }

	public SmoothStreamingMediaInfoAudio getMediaInfoAudio()
    {
    	return mediaInfoAudio;
    }

	public void setMediaInfoAudio(SmoothStreamingMediaInfoAudio mediaInfoAudio)
    {
    	this.mediaInfoAudio = mediaInfoAudio;
    }

	public String getPlaylistBitrate()
	{
		return playlistBitrate;
	}

	public void setPlaylistBitrate(String playlistBitrate)
	{
		// An empty string is stored as null, so the getter returns null for both unset and empty
		// values.
		if (playlistBitrate != null && playlistBitrate.length() == 0)
			playlistBitrate = null;
		
		this.playlistBitrate = playlistBitrate;
	}

	public PlayReadyMediaInfo getPlayReadyMediaInfo()
    {
    	return playReadyMediaInfo;
    }

	public void setPlayReadyMediaInfo(PlayReadyMediaInfo playReadyMediaInfo)
    {
    	this.playReadyMediaInfo = playReadyMediaInfo;
    }

	public IHTTPStreamerSmoothStreamerIndex getStreamerIndex()
    {
    	return streamerIndex;
    }

	public void setStreamerIndex(IHTTPStreamerSmoothStreamerIndex streamerIndex)
    {
    	this.streamerIndex = streamerIndex;
    }

	public int getEntryBitrateAudio()
	{
		return entryBitrateAudio;
	}

	public void setEntryBitrateAudio(int entryBitrateAudio)
	{
		this.entryBitrateAudio = entryBitrateAudio;
	}
	
	public int getEntryBitrateVideo()
	{
		return entryBitrateVideo;
	}

	public void setEntryBitrateVideo(int entryBitrateVideo)
	{
		this.entryBitrateVideo = entryBitrateVideo;
	}

	public int getEntryBitrateTotal()
	{
		return entryBitrateTotal;
	}

	public void setEntryBitrateTotal(int entryBitrateTotal)
	{
		this.entryBitrateTotal = entryBitrateTotal;
	}

	public int getEntryType()
	{
		return entryType;
	}

	public void setEntryType(int entryType)
	{
		this.entryType = entryType;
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
