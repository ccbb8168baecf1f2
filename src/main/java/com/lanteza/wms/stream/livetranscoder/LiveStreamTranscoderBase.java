/*
 * Base state for live stream transcoders. Until init is called, properties is empty and the other
 * fields are null. The setters replace single fields but do not rebuild properties, so only init
 * merges settings into it.
 */
package com.lanteza.wms.stream.livetranscoder;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;

/**
 * What every live stream transcoder holds: its stream, its type's name and settings, and its application instance.
 * Its properties are the application's transcoder properties over the transcoder type's own.
 */
public abstract class LiveStreamTranscoderBase implements ILiveStreamTranscoder
{
	protected String streamName = null;
	protected String transcoderName = null;
	protected IApplicationInstance appInstance = null;
	protected LiveStreamTranscoderItem liveStreamTranscoderItem = null;
	/**
	 * Created once per object. Init adds into it and never clears it, so a second init keeps any
	 * keys from the first call that the second call does not overwrite.
	 */
	protected WMSProperties properties = new WMSProperties();

	public void init(String streamName, String transcoderName, IApplicationInstance appInstance, LiveStreamTranscoderItem liveStreamTranscoderItem)
	{
		this.streamName = streamName;
		this.transcoderName = transcoderName;
		this.appInstance = appInstance;
		this.liveStreamTranscoderItem = liveStreamTranscoderItem;

		// Either source may be null and is then skipped. For example, with a null item the
		// properties hold only the application's transcoder properties.
		if (liveStreamTranscoderItem != null)
			properties.putAll(liveStreamTranscoderItem.getProperties());
		if (appInstance != null)
			properties.putAll(appInstance.getTranscoderProperties());
	}

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public String getTranscoderName()
	{
		return transcoderName;
	}

	public void setTranscoderName(String transcoderName)
	{
		this.transcoderName = transcoderName;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public void setAppInstance(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public LiveStreamTranscoderItem getLiveStreamTranscoderItem()
	{
		return liveStreamTranscoderItem;
	}

	/**
	 * Replacing the item here leaves properties as they are, including any keys already merged
	 * from the old item.
	 */
	public void setLiveStreamTranscoderItem(LiveStreamTranscoderItem liveStreamTranscoderItem)
	{
		this.liveStreamTranscoderItem = liveStreamTranscoderItem;
	}
}
