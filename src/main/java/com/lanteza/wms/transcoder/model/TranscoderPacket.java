package com.lanteza.wms.transcoder.model;

/**
 * An encoded frame or header that the native library hands back.
 */
public class TranscoderPacket
{
	public byte[] buffer = null;
	public long len = 0;
	public long timecode = 0;
	public int frameType = 0;
}
