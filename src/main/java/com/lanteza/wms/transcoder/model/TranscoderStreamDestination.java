/*
 * Describes one output of a transcoded stream: a name, an optional stream name, optional audio and
 * video parts, a data part, properties and an enabled flag. addAudio and addVideo create the audio
 * and video parts on first call and reuse them after that. The passthrough and disable queries
 * compare their codec with the sentinels in TranscoderStream. getLock exposes a monitor for
 * callers, but this class's own getters and setters do not take it.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

public class TranscoderStreamDestination
{
	private boolean enabled = true;
	private String name = "";
	private String streamName = null;
	private TranscoderStreamDestinationAudio audio = null;
	private TranscoderStreamDestinationVideo video = null;
	/**
	 * Created eagerly, unlike audio and video, so getData is non-null until setData(null) is
	 * called.
	 */
	private TranscoderStreamDestinationData data = new TranscoderStreamDestinationData(this);
	private WMSProperties properties = new WMSProperties();
	private Object lock = new Object();
	
	public Object getLock()
	{
		return lock;
	}

	/**
	 * A missing video part reads as neither passthrough nor disabled; the audio checks below
	 * follow the same rule.
	 */
	public boolean isVideoPassThru()
	{
		if(video == null)
			return false;
		return (video.getCodec() == TranscoderStream.TRANSCODING_PASSTHROUGH);
	}

	public boolean isVideoDisable()
	{
		if(video == null)
			return false;
		return (video.getCodec() == TranscoderStream.TRANSCODING_DISABLE);
	}
	
	public boolean isAudioPassThru()
	{
		if(audio == null)
			return false;
		return (audio.getCodec() == TranscoderStream.TRANSCODING_PASSTHROUGH);
	}
	
	public boolean isAudioDisable()
	{
		if(audio == null)
			return false;
		return (audio.getCodec() == TranscoderStream.TRANSCODING_DISABLE);
	}

	/**
	 * Does not look at the data part; it returns true for every destination.
	 */
	public boolean isDataPassThru()
	{
		// data is always passthru
		return true;
	}
	/**
	 * Calling this twice returns the same object; after setAudio(null), the next call builds a new
	 * one.
	 */
	public TranscoderStreamDestinationAudio addAudio()
	{
		if (audio == null)
		{
			audio = new TranscoderStreamDestinationAudio(this);
		}
		return audio;
	}

	public TranscoderStreamDestinationVideo addVideo()
	{
		if (video == null)
		{
			video = new TranscoderStreamDestinationVideo(this);
		}
		return video;
	}

	/**
	 * Builds a new data part only after setData(null), because the field starts non-null.
	 */
	public TranscoderStreamDestinationData addData()
	{
		if (data == null)
		{
			data = new TranscoderStreamDestinationData(this);
		}
		return data;
	}

	public TranscoderStreamDestinationAudio getAudio()
	{
		return audio;
	}

	public void setAudio(TranscoderStreamDestinationAudio audio)
	{
		this.audio = audio;
	}

	public TranscoderStreamDestinationVideo getVideo()
	{
		return video;
	}

	public void setVideo(TranscoderStreamDestinationVideo video)
	{
		this.video = video;
	}

	public TranscoderStreamDestinationData getData()
	{
		return data;
	}

	public void setData(TranscoderStreamDestinationData data)
	{
		this.data = data;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	/**
	 * Every occurrence of the token from FileChunk.equals is replaced with sourceName by
	 * String.replace; a null sourceName throws NullPointerException.
	 */
	public String getStreamName(String sourceName)
	{
		String dstName = getStreamName();
		if (dstName == null)
			dstName = Base64.lastIndexOf("", 703 / 220) + name;

		dstName = dstName.replace(FileChunk.equals(115 + 5, ""), sourceName);
		return dstName;
	}

	public String getStreamName()
	{
		// With no explicit stream name, the result is a fixed prefix from FileChunk.equals
		// followed by name, so this method never returns null.
		if(streamName == null)
			return FileChunk.equals(10 - -18, "") + name;
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	@Override
	public String toString()
	{
		StringBuffer out = new StringBuffer();

		out.append(Base64.lastIndexOf("", 36 - 16));
		out.append(Base64.lastIndexOf("", -19 - 18) + name + FileChunk.equals(13 - 17, ""));
		out.append(FileChunk.equals(39 * 63, "") + streamName + Base64.lastIndexOf("", 833 / 189));
		// A missing audio, video or data part prints a fixed text from FileChunk.equals instead of
		// calling toString on null.
		out.append(Base64.lastIndexOf("", 102 + 11) + (audio == null ? FileChunk.equals(29 * 29, "") : audio.toString()) + FileChunk.equals(101 + 14, ""));
		out.append(Base64.lastIndexOf("", -53 + 60) + (video == null ? FileChunk.equals(41 * 39, "") : video.toString()) + FileChunk.equals(678 / 153, ""));
		out.append(Base64.lastIndexOf("", 118 + 103) + (data == null ? FileChunk.equals(1284 / 203, "") : data.toString()));
		out.append("");

		return out.toString();

	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public boolean isEnable()
	{
		return enabled;
	}

	public void setEnable(boolean enabled)
	{
		this.enabled = enabled;
	}
}
