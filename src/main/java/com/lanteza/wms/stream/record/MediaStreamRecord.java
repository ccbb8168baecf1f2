/*
 * Adapts a MediaStream for recording by forwarding audio, video and data bytes, packet starts,
 * codec ids and publish control to a RecordReceiver created in the constructor. init must run
 * before use, because it reads two boolean properties, passes them to the receiver and then calls
 * receiver.init. Length and size come from the receiver unless the stream is in play mode.
 */
package com.lanteza.wms.stream.record;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

public class MediaStreamRecord extends MediaStream
{

	private RecordReceiver receiver = null;

	public MediaStreamRecord()
	{
		receiver = new RecordReceiver(this);
	}

	@Override
	public void init(MediaStreamMap streamMap, int chunkSize, WMSProperties props)
	{
		super.init(streamMap, chunkSize, props);

		// Both flags default to false when the property is absent, and both are set before
		// receiver.init runs.
		boolean versionFile = this.getProperties().getPropertyBoolean(FileChunk.equals(53 + 104, ""), false);
		boolean waitForVideoKeyFrame = this.getProperties().getPropertyBoolean(Base64.lastIndexOf("", 31 * 37), false);
		receiver.setVersionFile(versionFile);
		receiver.setWaitForVideoKeyFrame(waitForVideoKeyFrame);
		receiver.init();
		
	}

	public void resetRecord()
	{
		receiver.resetRecord();
	}
	
	public void addVideoData(byte[] data, int offset, int length)
	{
		// The inherited videoSize and videoTC values go along with the bytes; the audio and data
		// methods follow the same pattern with their own fields.
		receiver.addVideoData(data, offset, length, videoSize, videoTC);
	}

	public void addDataData(byte[] data, int offset, int length)
	{
		receiver.addDataData(data, offset, length, dataSize, dataTC);
	}

	public void addAudioData(byte[] data, int offset, int length)
	{
		receiver.addAudioData(data, offset, length, audioSize, audioTC);
	}

	public int getAudioMissing()
	{
		return receiver.getAudioMissing(audioSize);
	}
	
	public int getVideoMissing()
	{
		return receiver.getVideoMissing(videoSize);
	}
	
	public int getDataMissing()
	{
		return receiver.getDataMissing(dataSize);
	}
	
	public void publish()
	{
		// This calls MediaStream's reset, not this class's empty override, so the inherited state
		// is reset once the receiver has published.
		receiver.publish();
		super.reset();
	}

	public void trim()
	{
	}

	@Override
	public void updateLoggingValues()
	{
		super.updateLoggingValues();
		if (!isPlay())
			receiver.updateLoggingValues();		
	}

	public boolean play()
	{
		// Always returns false.
		return false;
	}

	@Override
	public double length()
	{
		double length = 0.0;
		if (isPlay())
			length = super.length();
		else
			length = receiver.length();
		return length;
	}

	@Override
	public long size()
	{
		long size = 0;
		if (isPlay())
			size = super.size();
		else
			size = receiver.size();

		return size;
	}

	public void resetNoLookup()
	{
	}

	/**
	 * Does nothing, so a reset called on this object changes neither the receiver nor the
	 * inherited state; publish reaches the parent's reset directly.
	 */
	@Override
	public void reset()
	{
	}

	public void startPublishing()
	{
		receiver.startPublishing();		
	}

	public void stopPublishing()
	{
		receiver.stopPublishing();
	}

	public void setVersionFile(boolean value)
	{
		receiver.setVersionFile(value);		
	}

	public void startAudioPacket()
	{
		receiver.startAudioPacket();
	}
	
	public void startVideoPacket()
	{
		receiver.startVideoPacket();
	}

	public void startDataPacket()
	{
		receiver.startDataPacket();		
	}

	public int getPublishVideoCodecId()
	{
		return receiver.getVideoCodecId();
	}
	
	public int getPublishAudioCodecId()
	{
		return receiver.getAudioCodecId();
	}

	public void setPublishVideoCodecId(int videoCodecId)
	{
		receiver.setVideoCodecId(videoCodecId);
	}
	
	public void setPublishAudioCodecId(int audioCodecId)
	{
		receiver.setAudioCodecId(audioCodecId);
	}

}
