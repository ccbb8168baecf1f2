package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;

/**
 * Interface you can use to receive stream event notifications from the BuyDRM module.
 */
public interface IBuyDRMStreamActionNotify
{
	/**
	 * Called during HTTP Smooth Streaming delivery for Live streams. The KeyId, MediaId, and ContentId are provided.
	 *
	 * @param applicationInstance  		target application instance
	 * @param streamName				name of stream or file being requested
	 * @param keyInfo					Keys used to deliver the stream
	 */
	public	void onBuyDRMHTTPSmoothStreamingPlayReadyCreateLive(IApplicationInstance applicationInstance,String streamName,BuyDRMKeyInfo keyInfo);

	/**
	 * Called during HTTP Smooth Streaming delivery for VOD stream. The KeyId, MediaId, and ContentId are provided.
	 *
	 * @param applicationInstance  		target application instance
	 * @param httpSessionSmoothStreamer	target HTTP Smooth Session
	 * @param keyInfo					Keys used to deliver the stream
	 */
	public	void onBuyDRMHTTPSmoothStreamingPlayReadyCreateVOD(IApplicationInstance applicationInstance,HTTPStreamerSessionSmoothStreamer httpSessionSmoothStreamer,BuyDRMKeyInfo keyInfo);
	
	
}
