package com.lanteza.wms.stream.livetranscoder;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.stream.IMediaStream;

/**
 * ILiveStreamTranscoder provides methods to manage an on-the-fly transcoder. Use this interface to implement a custom live transcoder template.
 */
public interface ILiveStreamTranscoder
{
	public void init(String streamName, String transcoderName, IApplicationInstance appInst, LiveStreamTranscoderItem liveStreamTranscoderItem);
	
	/**
	 * Handle incoming media packets coming from the publishing encoder.
	 * @param stream A reference to the incoming publishingStream
	 * @param packet The incoming packet
	 * @see IMediaStream
	 */
	public void handlePacket(IMediaStream stream, AMFPacket packet);
	
	/**
	 * Handle incoming metadata coming from the publishing encoder.
	 * @param stream A reference to the incoming publishingStream
	 * @param packet The incoming packet
	 * @param offset The offset of the raw metadata
	 * @see IMediaStream
	 */
	public void handleOnMetadata(IMediaStream stream, AMFPacket packet,long offset,boolean clearAMFData);

	public void resetStream(IMediaStream stream);
	
	public void close(IMediaStream stream);
	
	public void shutdown(IMediaStream stream);

	/**
	 * Get the name of the publishing stream used with the transcoder
	 */
	public String getStreamName();
	public void setStreamName(String name);

	/**
	 * Get the name of the transcoder
	 */
	public String getTranscoderName();
	public void setTranscoderName(String name);
	
	/**
	 * Get the application instance associated with the transcoder.
	 * @return IApplicationInstance
	 */
	public IApplicationInstance getAppInstance();
	public void setAppInstance(IApplicationInstance appInst);

	/**
	 * Get the properties for the transcoder stream template.
	 */
	public WMSProperties getProperties();

	/**
	 * Get the license holder instance associated with the transcoder
	 */
	public LicenseHolder getLicenseHolder();
	
	public boolean isTranscoderActive(long timeoutms);
	
	public boolean isTemplateLoaded();
	
	public String getContextStr();
	
	public LiveStreamTranscoderItem getLiveStreamTranscoderItem();
	public void setLiveStreamTranscoderItem(LiveStreamTranscoderItem liveStreamTranscoderItem);
	
}
