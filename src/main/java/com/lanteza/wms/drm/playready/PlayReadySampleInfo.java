package com.lanteza.wms.drm.playready;

/**
 * The encryption entry of one sample: key, IV and the clear/encrypted sub sample ranges.
 */
public class PlayReadySampleInfo
{
	public int algorithmID = 0;
	public boolean isLocalKeyId = false;
	public int ivSize = 0;
	public byte[] keyID = null;
	public byte[] iv = null;
	public PlayReadySubSampleInfo[] subSample = null;
}
