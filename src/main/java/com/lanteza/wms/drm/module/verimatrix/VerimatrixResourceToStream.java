package com.lanteza.wms.drm.module.verimatrix;

/**
 * The Verimatrix resource a stream name maps to, with its key rotation settings.
 */
public class VerimatrixResourceToStream extends VerimatrixResource
{
	public String streamName = null;
	public long positionCount = -1;
	public int sessionIndex = -1;
	public int keyRotateInterval = -1;
	public int liveChunksPerKey = 0;
	public int vodChunksPerKey = 0;
}
