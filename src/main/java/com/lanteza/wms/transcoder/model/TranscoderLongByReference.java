package com.lanteza.wms.transcoder.model;

/**
 * A long that the native library writes back into.
 */
public class TranscoderLongByReference
{
	public long value = 0;
}
