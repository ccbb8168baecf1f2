package com.lanteza.wms.mediareader.h264.atom;

/**
 * The esds box of an MPEG-4 audio sample entry: decoder config values and the decoder specific info.
 */
public class ESDSData
{
	public int objecType = 0;
	public int streamType = 0;
	public int bufferSize = 0;
	public int maxBitRate = 0;
	public int avgBitRate = 0;
	public byte[] specData = null;
}
