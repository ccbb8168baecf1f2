/*
 * Adds to the media reader what serving on-demand fragments needs: switches for whether video and
 * audio are indexed, a step that fills an index entry with per-track fragment lists, and lookups
 * that write one of those fragments by its position in the list. Because the lookups read the
 * lists that indexEntry builds, indexEntry has to run first.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragmentList;
import com.lanteza.wms.stream.IMediaReader;

public interface IMediaReaderSmoothStreamer extends IMediaReader
{
	public void setSmoothVideo(boolean smoothVideo);
	public void setSmoothAudio(boolean smoothAudio);
	public void setSmoothStreamingMediaMajorVersion(int smoothStreamingMediaMajorVersion);
	public void setSmoothStreamingMediaMinorVersion(int smoothStreamingMediaMinorVersion);
	public void setHttpStreamerSession(IHTTPStreamerSession httpStreamerSession);
	public void indexEntry(HTTPStreamerSmoothStreamerIndexEntry indexEntry);
	public RTPPacketFragmentList getAudioFragment(HTTPStreamerSmoothStreamerIndexEntry indexEntry, long chunkId);
	public RTPPacketFragmentList getVideoFragment(HTTPStreamerSmoothStreamerIndexEntry indexEntry, long chunkId);
}
