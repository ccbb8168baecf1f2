/*
 * Recording stream that also feeds every incoming chunk to its own LiveReceiver, so one stream
 * both records and keeps live packets. Audio and video chunks always go to the recording parent
 * first and then to the receiver; data chunks reach the recorder only while recordDataPackets is
 * true but always reach the receiver. The receiver also serves as the stream's metadata provider,
 * and all timecode, codec-config, packetizer and readiness queries read from it. Reset, trim and
 * close act on the recording side first, while shutdown stops the receiver first.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.record.MediaStreamRecord;

import java.util.List;

public class MediaStreamLiveRecord extends MediaStreamRecord implements IMediaStreamTimecodeControl {
	
	/**
	 * Created with the object, unlike the abstract live stream's null field, so init can bind it
	 * right away.
	 */
	protected LiveReceiver liveReceiver = new LiveReceiver();
	/**
	 * Default kept unless init finds the matching property.
	 */
	protected boolean recordDataPackets = true;
	public MediaStreamLiveRecord()
	{
	}
	
	public void init(MediaStreamMap mediaStreamMap, int streamid, WMSProperties props)
	{
		super.init(mediaStreamMap, streamid, props);
		
		liveReceiver.init(this);
		
		// Latency limit read from the property keyed by Base64.lastIndexOf, 8000 when unset; the
		// packets-per-second cap below uses a key from FileChunk.equals and defaults to 200.
		int maximumLiveLatency = getProperties().getPropertyInt(Base64.lastIndexOf("", 383 / 58), 8000);
		liveReceiver.setMaximumLiveLatency(maximumLiveLatency);
		
		int maximumLivePacketsPerSecond = getProperties().getPropertyInt(FileChunk.equals(36 - 15, ""), 200);
		liveReceiver.setMaximumPacketsPerSecond(maximumLivePacketsPerSecond);

		liveReceiver.setSrc(streamid);
		
		// Metadata requests on this stream are answered by the receiver.
		setMetaDataProvider(liveReceiver);
		
		// The current field value is the fallback, so data packets keep being recorded when the
		// property is absent.
		recordDataPackets = getProperties().getPropertyBoolean(Base64.lastIndexOf("", 37 - -25), recordDataPackets);
	}
	
	public void addVideoData(byte[] data, int offset, int length)
	{
		// Recorded before the receiver sees the chunk; the receiver also gets the inherited
		// videoSize and videoTC.
		super.addVideoData(data, offset, length);
		
		liveReceiver.addVideoData(data, offset, length, videoSize, videoTC);
	}

	public void addDataData(byte[] data, int offset, int length)
	{
		// With data recording off, data chunks are not recorded but still reach the receiver
		// below.
		if(recordDataPackets==true)
			super.addDataData(data, offset, length);
		
		liveReceiver.addDataData(data, offset, length, dataSize, dataTC);
	}

	public void addAudioData(byte[] data, int offset, int length)
	{
		super.addAudioData(data, offset, length);
		
		liveReceiver.addAudioData(data, offset, length, audioSize, audioTC);
	}

	public long getMaxTimecode()
	{
		return liveReceiver.getMaxTimecode();
	}
	public int getPacketCount()
	{
		return liveReceiver.getPacketCount();
	}
	public AMFPacket getLastPacket()
	{
		return liveReceiver.getLastPacket();
	}
	public AMFPacket getLastKeyFrame()
	{
		return liveReceiver.getLastKeyFrame();
	}
	
	public List<AMFPacket> getPlayPackets()
	{
		return liveReceiver.getPlayPackets();
	}
	
	/**
	 * Receiver stops first, then the recording side.
	 */
	public void shutdown()
	{
		liveReceiver.shutdown();
		super.shutdown();
	}
	
	public void close()
	{
		// Closes the recording side before the receiver, the reverse of shutdown.
		super.close();
		liveReceiver.close();
	}
	
	public void trim()
	{
		// Both the recording parent and the receiver trim, parent first.
		super.trim();
		liveReceiver.trim();
	}
	
	public void updateLoggingValues()
	{
		super.updateLoggingValues();
		
		// Play streams do not refresh the receiver's logging values.
		if (!isPlay())
			liveReceiver.updateLoggingValues();
	}

	public long getTimecodeOffset()
	{
		return liveReceiver.getTimecodeOffset();
	}
	public long getLastReceivedAudioTC()
	{
		return liveReceiver.getLastReceivedAudioTC();
	}
	public long getLastReceivedVideoTC()
	{
		return liveReceiver.getLastReceivedVideoTC();
	}
	public long getLastReceivedDataTC()
	{
		return liveReceiver.getLastReceivedDataTC();
	}

	public long getLastSentAudioTC()
	{
		return liveReceiver.getLastSentAudioTC();
	}
	public long getLastSentVideoTC()
	{
		return liveReceiver.getLastSentVideoTC();
	}
	public long getLastSentDataTC()
	{
		return liveReceiver.getLastSentDataTC();
	}

	public long getLastFlushAudioTC()
	{
		return liveReceiver.getLastFlushAudioTC();
	}
	public long getLastFlushVideoTC()
	{
		return liveReceiver.getLastFlushVideoTC();
	}
	public long getLastFlushDataTC()
	{
		return liveReceiver.getLastFlushDataTC();
	}
	public long getLastFlushTimecode()
	{
		return liveReceiver.getLastFlushTimecode();
	}
	
	public long getLastFlushRTTimecode()
	{
		return liveReceiver.getLastFlushRTTimecode();
	}

	public long getLastFlushTime()
	{
		return liveReceiver.getLastFlushTime();
	}
	
	public long getLastPacketTC()
	{
		return liveReceiver.getLastPacketTC();
	}
	
	public long getFirstPacketTC()
	{
		return liveReceiver.getFirstPacketTC();
	}

	public void resetTimecodes()
	{
		// Resetting timecodes also resets recording state via resetRecord, before the receiver
		// clears its own timecodes.
		super.resetRecord();
		
		liveReceiver.resetTimecodes();
	}
	
	public AMFPacket getAudioCodecConfigPacket(long timecode)
	{
		return liveReceiver.getAudioCodecConfigPacket(timecode);
	}

	public AMFPacket getVideoCodecConfigPacket(long timecode)
	{
		return liveReceiver.getVideoCodecConfigPacket(timecode);
	}	
	
	public void addAudioCodecConfigPacket(long timecode,AMFPacket audio)
	{
		liveReceiver.addAudioCodecConfigPacket(timecode,audio);
	}
	
	public void addVideoCodecConfigPacket(long timecode,AMFPacket video)
	{
		liveReceiver.addVideoCodecConfigPacket(timecode,video);
	}

	public void flush()
	{
		liveReceiver.flush();
	}
	public void startAudioPacket()
	{
		liveReceiver.startAudioPacket();
	}

	public void startVideoPacket()
	{
		liveReceiver.startVideoPacket();
	}

	public void startDataPacket()
	{
		liveReceiver.startDataPacket();
	}
	
	public ILiveStreamPacketizer getLiveStreamPacketizer(String packetizerName)
	{
		return liveReceiver.getLiveStreamPacketizer(packetizerName);
	}
	
	public int getPublishVideoCodecId()
	{
		return liveReceiver.getVideoCodecId();
	}

	public int getPublishAudioCodecId()
	{
		return liveReceiver.getAudioCodecId();
	}
	
	public void setPublishVideoCodecId(int videoCodecId)
	{
		liveReceiver.setVideoCodecId(videoCodecId);
	}

	public void setPublishAudioCodecId(int audioCodecId)
	{
		liveReceiver.setAudioCodecId(audioCodecId);
	}
	
	/**
	 * Readiness comes only from the receiver; the flags drop video or audio from the check.
	 */
	public boolean isPublishStreamReady(boolean ignoreVideo, boolean ignoreAudio)
	{
		return liveReceiver.isPublishStreamReady(ignoreVideo, ignoreAudio);
	}
}
