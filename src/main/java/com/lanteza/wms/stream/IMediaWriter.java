/*
 * Contract for a writer of a stream's packets: writePackets takes audio, video and data packet
 * lists, each with its metadata, plus stored metadata and audio and video sequence flags; setters
 * choose file versioning and waiting for a video key frame.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFData;

import java.util.List;

public interface IMediaWriter
{
	public void setMediaWriterItem(MediaWriterItem mediaWriterItem);
	public void setParent(IMediaStream stream);
	public void writePackets(List audioMetadata, List audioPackets, List videoMetadata, List videoPackets, List dataMetadata, List dataPackets, List storedMetadata, boolean isAudioSequence, boolean isVideoSequence);
	public long getDuration();
	public void setVersionFile(boolean versionFile);
	public void setWaitForVideoKeyFrame(boolean waitForVideoKeyFrame);
	public void putMetaData(String key, AMFData value);
}
