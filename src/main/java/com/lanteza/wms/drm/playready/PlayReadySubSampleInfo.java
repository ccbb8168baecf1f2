package com.lanteza.wms.drm.playready;

/**
 * One sub sample of an encrypted sample: bytes in the clear, then encrypted bytes.
 */
public class PlayReadySubSampleInfo
{
	public int bytesClear = 0;
	public int bytesEncrypted = 0;
}
