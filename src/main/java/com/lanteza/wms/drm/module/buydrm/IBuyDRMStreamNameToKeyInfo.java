package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;

/**
 * Provides the logic for key mapping (converting a unique stream name into a WM_DRM KeyId, MediaId, and ContentId).
 */
public interface IBuyDRMStreamNameToKeyInfo
{
	/**
	 * Called when this class is initialized.
	 *
	 * applicationInstance				target application instance
	 */
	public	void	init(IApplicationInstance applicationInstance);
	
	/**
	 * Determines the WMDRM KeyId, MediaId and ContentID for a requested stream.
	 *
	 * @param streamName				name of stream or file being requested
	 * @param appInstance				target application instance
	 * @param requestType				request type
	 * @param httpSessionSmoothStreamer target HTTP Smooth Session
	 *
	 * @return BuyDRMKeyInfo			The KeyId, MediaId and ContentID to use.
	 */
	public	BuyDRMKeyInfo streamNameToKeyInfo(String streamName,IApplicationInstance appInstance,String requestType,HTTPStreamerSessionSmoothStreamer httpSessionSmoothStreamer);	
}
