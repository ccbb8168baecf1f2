/*
 * Declares a per-stream index that is set up from a session, an application context, a stream name
 * and extension, and a play window. Once set up, it supplies a playlist string, fragments looked
 * up by type, stream id and segment, and the audio and video PlayReady encryptors that the MP4
 * reader applies when it writes fragments.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragmentList;

import java.util.List;

public interface IHTTPStreamerSmoothStreamerIndex
{
	public void init(IHTTPStreamerSession httpSession, IHTTPStreamerApplicationContext appContext, String streamExt, String streamName, long playStart, long playDuration);
	public void open();
	public void indexFile();
	public void close();
	public String getPlaylistStr();
	public RTPPacketFragmentList getFragment(int type, int streamId, long segment, boolean isChunk);
	public List<String> getStreamNames();
	public PlayReadyEncryptor getPlayReadyEncryptorAudio();
	public PlayReadyEncryptor getPlayReadyEncryptorVideo();
}
