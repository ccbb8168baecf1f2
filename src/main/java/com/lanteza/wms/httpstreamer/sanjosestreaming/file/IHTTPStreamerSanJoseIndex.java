/*
 * An index for one stream. init gives it the context, session, path, extension, name and play
 * window, while open, indexFile and close manage it, and it serves stream names, bitrates, a
 * playlist string, bootstrap data per bitrate, and chunks by bitrate and id.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;

import java.util.List;

public interface IHTTPStreamerSanJoseIndex
{
	public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpStreamerSession, String streamPath, String streamExt, String streamName, long playStart, long playDuration);

	public void open();

	public void close();

	public void indexFile(IHTTPStreamerSession httpStreamerSession);

	public List<String> getStreamNames();

	public List<Long> getBitrates();

	public String bitrateStrToStreamName(String bitrateStr);

	public String getPlaylistStr();

	public byte[] getABSTData(String bitrateStr);

	public LiveStreamPacketizerSanJoseChunk getChunk(int bitrate, long chunkId);
}
