/*
 * A live publish stream that hands buffering, timecode tracking, codec-config storage, packetizer
 * lookup and codec ids to a single LiveReceiver it owns. init() binds the receiver to this stream,
 * applies the latency and packet-rate limits from the stream properties, and makes the receiver
 * the stream's metadata provider. Nearly every other method forwards to the receiver, adding the
 * inherited size or timecode field for the media type where the receiver needs it. Shutdown and
 * close stop the receiver before the base class.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.List;

public class MediaStreamLive extends MediaStream implements IMediaStreamTimecodeControl
{
	/**
	 * Created with the stream and bound to it in init().
	 */
	protected LiveReceiver liveReceiver = new LiveReceiver();

	@Override
	public void init(MediaStreamMap streams, int src, WMSProperties props)
	{
		super.init(streams, src, props);

		liveReceiver.init(this);

		// Defaults apply when the property is absent: 8000 for the latency limit and 200 packets
		// per second.
		int maxLiveLatency = getProperties().getPropertyInt(Base64.lastIndexOf("", -52-47), 8000);
		liveReceiver.setMaximumLiveLatency(maxLiveLatency);
		int maxPPS = getProperties().getPropertyInt(FileChunk.equals(60+7, ""), 200);
		liveReceiver.setMaximumPacketsPerSecond(maxPPS);
		// The receiver gets the same src the base stream was initialised with.
		liveReceiver.setSrc(src);

		// Metadata queries on this stream are answered by the receiver.
		setMetaDataProvider(liveReceiver);
	}

	public void startPublishing()
	{
	}

	public void stopPublishing()
	{
	}

	/**
	 * Each "missing" query hands the receiver the inherited size field for that media type; the
	 * receiver computes the result.
	 */
	public int getVideoMissing()
	{
		return liveReceiver.getVideoMissing(videoSize);
	}

	public int getDataMissing()
	{
		return liveReceiver.getDataMissing(dataSize);
	}

	public int getAudioMissing()
	{
		return liveReceiver.getAudioMissing(audioSize);
	}

	/**
	 * The inherited videoSize and videoTC are passed along with the bytes; audio and data chunks
	 * below follow the same pattern with their own fields.
	 */
	public void addVideoData(byte[] data, int offset, int size)
	{
		liveReceiver.addVideoData(data, offset, size, videoSize, videoTC);
	}

	public void addDataData(byte[] data, int offset, int size)
	{
		liveReceiver.addDataData(data, offset, size, dataSize, dataTC);
	}

	public void addAudioData(byte[] data, int offset, int size)
	{
		liveReceiver.addAudioData(data, offset, size, audioSize, audioTC);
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

	public void trim()
	{
		liveReceiver.trim();
	}

	public void publish()
	{
	}

	@Override
	public void shutdown()
	{
		// The receiver is stopped before the base shutdown runs; close() keeps the same order.
		liveReceiver.shutdown();
		super.shutdown();
	}

	@Override
	public void close()
	{
		liveReceiver.close();
		super.close();
	}

	public void resetTimecodes()
	{
		liveReceiver.resetTimecodes();
	}

	@Override
	public void updateLoggingValues()
	{
		super.updateLoggingValues();

		// Receiver values are refreshed only for publishing (non-play) streams; an RTP session,
		// when the stream has one, refreshes its own.
		if(!isPlay())
			liveReceiver.updateLoggingValues();

		RTPStream stream = getRTPStream();
		if(stream != null)
		{
			RTPSession session = stream.getSession();
			if(session != null)
				session.updateLoggingValues();
		}

	}

	public long getTimecodeOffset()
	{
		// This and the timecode getters below read state held only by the receiver; this class
		// stores none of it.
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

	public AMFPacket getAudioCodecConfigPacket(long timecode)
	{
		// Codec config packets are stored and fetched by timecode inside the receiver.
		return liveReceiver.getAudioCodecConfigPacket(timecode);
	}

	public AMFPacket getVideoCodecConfigPacket(long timecode)
	{
		return liveReceiver.getVideoCodecConfigPacket(timecode);
	}

	public void addAudioCodecConfigPacket(long timecode, AMFPacket amfPacket)
	{
		liveReceiver.addAudioCodecConfigPacket(timecode, amfPacket);
	}

	public void addVideoCodecConfigPacket(long timecode, AMFPacket amfPacket)
	{
		liveReceiver.addVideoCodecConfigPacket(timecode, amfPacket);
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
		// Publish codec ids live in the receiver, so the setters below overwrite its values
		// directly.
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

	public boolean isPublishStreamReady(boolean isAudioReady, boolean isVideoReady)
	{
		// Readiness is decided by the receiver from the two flags the caller supplies.
		return liveReceiver.isPublishStreamReady(isAudioReady, isVideoReady);
	}
}
