/*
 * Owns the publisher of one transcoder destination. Init creates and publishes it, close flushes
 * it, and shutdown unpublishes and drops it, so a later init would publish again. Encoders report
 * codec info through updateEncodeCodecInfoAudio and updateEncodeCodecInfoVideo, which mark
 * metadata as pending; sendOnMetadataUpdate then writes one onMetaData data packet at the latest
 * reported timecode. Every field is guarded by one lock, which getLock hands out.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.publish.Publisher;

/**
 * The stream that one destination of a transcoder session publishes into, and its state: whether its codec
 * configs still have to be sent, and the encoders' codec infos for its metadata.
 */
public class TranscoderSessionDestination
{
	private Object lock = new Object();
	private TranscoderStreamDestination streamDestination = null;
	private Publisher publisher = null;
	private String dstStreamName = null;
	private String dstStreamExt = null;

	private boolean sendPublisherCodecConfigAudio = true;
	private boolean sendPublisherCodecConfigVideo = true;
	private MediaCodecInfoAudio codecInfoAudio = null;
	private MediaCodecInfoVideo codecInfoVideo = null;
	private boolean onMetadataPending = false;
	private long onMetadataTimecode = 0;

	/**
	 * The session argument is not kept.
	 */
	public TranscoderSessionDestination(TranscoderSession transcoderSession, TranscoderStreamDestination streamDestination)
	{
		this.streamDestination = streamDestination;
	}

	/**
	 * Publishes the destination's stream, named after the source stream, as a transcode result.
	 */
	public void init(IMediaStream stream)
	{
		synchronized (lock)
		{
			// A second init while already published does nothing, so the stream is published once.
			if (publisher != null)
				return;
			publisher = Publisher.createInstance(stream.getStreams().getAppInstance());
			// If no publisher can be created, the destination stays unpublished and both names
			// stay null.
			if (publisher == null)
				return;
			// The published name comes from the stream destination, applied to the source stream's
			// name.
			publisher.publish(streamDestination.getStreamName(stream.getName()));
			IMediaStream dstStream = publisher.getStream();
			// Only MediaStream instances are marked as a transcode result.
			if (dstStream instanceof MediaStream)
				((MediaStream)dstStream).setTranscodeResult(true);
			// Both values are read back after publish, from the published stream and the
			// publisher.
			dstStreamName = dstStream.getName();
			dstStreamExt = publisher.getFileExtension();
			WMSLoggerFactory.getLogger(TranscoderSession.class).info("TranscoderSessionDestination.init: " + streamDestination.getName() + ": " + dstStreamName);
		}
	}

	public void reset()
	{
		synchronized (lock)
		{
			// Returns both flags to their starting state, so the codec configs count as unsent
			// again.
			sendPublisherCodecConfigAudio = true;
			sendPublisherCodecConfigVideo = true;
		}
	}

	public void close()
	{
		synchronized (lock)
		{
			// Flushes without unpublishing; the publisher stays in place.
			if (publisher != null)
				publisher.flush();
		}
	}

	public void shutdown()
	{
		synchronized (lock)
		{
			if (publisher == null)
				return;
			// Unpublish comes before close. The reference is then dropped, so later calls see no
			// publisher.
			publisher.unpublish();
			publisher.close();
			publisher = null;
		}
	}

	public Object getLock()
	{
		return lock;
	}

	public Publisher getPublisher()
	{
		synchronized (lock)
		{
			return publisher;
		}
	}

	public String getDstStreamName()
	{
		synchronized (lock)
		{
			return dstStreamName;
		}
	}

	public String getDstStreamExt()
	{
		synchronized (lock)
		{
			return dstStreamExt;
		}
	}

	public boolean isSendPublisherCodecConfigAudio()
	{
		synchronized (lock)
		{
			return sendPublisherCodecConfigAudio;
		}
	}

	public void setSendPublisherCodecConfigAudio(boolean sendPublisherCodecConfigAudio)
	{
		synchronized (lock)
		{
			this.sendPublisherCodecConfigAudio = sendPublisherCodecConfigAudio;
		}
	}

	public boolean isSendPublisherCodecConfigVideo()
	{
		synchronized (lock)
		{
			return sendPublisherCodecConfigVideo;
		}
	}

	public void setSendPublisherCodecConfigVideo(boolean sendPublisherCodecConfigVideo)
	{
		synchronized (lock)
		{
			this.sendPublisherCodecConfigVideo = sendPublisherCodecConfigVideo;
		}
	}

	public void updateEncodeCodecInfoAudio(long timecode, MediaCodecInfoAudio codecInfo)
	{
		synchronized (lock)
		{
			codecInfoAudio = codecInfo;
			// An update that arrives before sendOnMetadataUpdate overwrites the timecode, so one
			// packet carries the latest timecode.
			onMetadataPending = true;
			onMetadataTimecode = timecode;
		}
	}

	public void updateEncodeCodecInfoVideo(long timecode, MediaCodecInfoVideo codecInfo)
	{
		synchronized (lock)
		{
			codecInfoVideo = codecInfo;
			onMetadataPending = true;
			onMetadataTimecode = timecode;
		}
	}

	/**
	 * Sends an onMetaData packet that describes the encoded streams once their codec infos changed.
	 */
	public void sendOnMetadataUpdate()
	{
		synchronized (lock)
		{
			// Without a publisher the pending flag stays set, so the update goes out on a later
			// call once a publisher exists.
			if (!onMetadataPending || publisher == null)
				return;
			// Cleared before the packet is built, so one change sends one packet.
			onMetadataPending = false;

			AMFDataObj props = new AMFDataObj();
			if (codecInfoVideo != null)
			{
				props.put("videocodecid", codecInfoVideo.getCodecId());
				props.put("width", codecInfoVideo.getDisplayWidth());
				props.put("height", codecInfoVideo.getDisplayHeight());
				// Framerate is left out when it is zero or negative.
				if (codecInfoVideo.getFrameRate() > 0)
					props.put("framerate", codecInfoVideo.getFrameRate());
				if (streamDestination.getVideo() != null)
					props.put("videodatarate", streamDestination.getVideo().getBitrate() / 1000.0);
			}
			if (codecInfoAudio != null)
			{
				props.put("audiocodecid", codecInfoAudio.getCodecId());
				props.put("audiosamplerate", codecInfoAudio.getAudioSampleFrequency());
				props.put("audiochannels", codecInfoAudio.getAudioChannels());
				if (streamDestination.getAudio() != null)
					props.put("audiodatarate", streamDestination.getAudio().getBitrate() / 1000.0);
			}
			// The list holds the name onMetaData followed by the properties object, serialized as
			// a data packet at the timecode of the last codec update.
			AMFDataList metadata = new AMFDataList();
			metadata.add("onMetaData");
			metadata.add(props);
			publisher.addDataData(metadata.serialize(), onMetadataTimecode);
		}
	}
}
