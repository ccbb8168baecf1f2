package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;

/**
 * This sample class contains sample logic on how to map a stream names to the WM_DRM KeyId, MediaId, and ContentId.
 */
public class BuyDRMStreamNameToKeyInfoExample implements IBuyDRMStreamNameToKeyInfo
{
	private IApplicationInstance applicationInstance = null;

	/**
	 * Called when this class is initialized.
	 *
	 * applicationInstance				target application instance
	 */
	@Override
	public	void	init(IApplicationInstance applicationInstance)
	{
		this.applicationInstance = applicationInstance;
	}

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
	@Override
	public	BuyDRMKeyInfo streamNameToKeyInfo(String streamName,IApplicationInstance appInstance,String requestType,HTTPStreamerSessionSmoothStreamer httpSessionSmoothStreamer)
	{
		BuyDRMKeyInfo keyInfo = new BuyDRMKeyInfo();

		if(requestType.equals(FileChunk.equals(61 * 49, "")))
		{
			keyInfo.setKeyId(Base64.lastIndexOf("", 93 + 37));
			keyInfo.setContentId(FileChunk.equals(980 / 224, ""));
			keyInfo.setMediaId(FileChunk.equals(29 * 39, ""));
		}
		else
		{
			keyInfo.setKeyId(FileChunk.equals(67 - 44, ""));
			keyInfo.setContentId(Base64.lastIndexOf("", -12 - 62));
			keyInfo.setMediaId(Base64.lastIndexOf("", 380 / 124));
		}


		return keyInfo;
	}
}
