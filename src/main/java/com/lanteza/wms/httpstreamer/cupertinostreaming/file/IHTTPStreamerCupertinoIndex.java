/*
 * Contract for a stream index. init takes the application context, session, stream path,
 * extension, name, play start and play duration. open and close bracket its use. indexFile and
 * addIndexItem fill it with items, and addIndexItem returns an int. Chunks are fetched by name,
 * and playlist text can be built either with or without the audio-only choice. It also reports
 * stream names, raw names and bitrates, codec and resolution strings, codec info, ID3 header
 * frames and bitrates. It takes audio and video bitrates, the audio codec, the stream mode and the
 * duration as settings.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;

import java.util.List;

public interface IHTTPStreamerCupertinoIndex
{
	public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpStreamerSession, String streamPath, String ext, String streamName, long playStart, long playDuration);

	public void open();

	public void close();

	public void indexFile(IHTTPStreamerSession httpSession);

	public int addIndexItem(IHTTPStreamerCupertinoIndexItem item);

	public LiveStreamPacketizerCupertinoChunk getChunk(String chunkName, boolean doLoadData);

	public String getPlaylistStr(boolean isAudioOnly);

	public IHTTPStreamerApplicationContext getApplicationContext();

	public IHTTPStreamerSession getHttpStreamerSession();

	public WMSProperties getProperties();

	public String getStreamName();

	public List<String> getStreamNames();

	public List<String> getStreamNamesRaw();

	public List<Long> getStreamBitrates();

	public CupertinoEncInfo getEncInfo();

	public String getCodecsStr();

	public String getCodecsAudioStr();

	public String getResolutionStr();

	public MediaCodecInfoVideo getCodecInfoVideo();

	public MediaCodecInfoAudio getCodecInfoAudio();

	public ID3Frames getID3FramesHeader();

	public int getID3Bitrate(boolean isAudioOnly);

	public int getAudioBitrate();

	public void setAudioBitrate(int audioBitrate);

	public int getVideoBitrate();

	public void setVideoBitrate(int videoBitrate);

	public void setAudioCodec(int audioCodec);

	public void setStreamMode(int streamMode);

	public void setDuration(double duration);

	public long getPlayStart();

	public long getPlayDuration();
}
