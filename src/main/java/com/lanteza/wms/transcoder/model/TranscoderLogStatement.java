package com.lanteza.wms.transcoder.model;

/**
 * A log line that the native library queued; filled in by TranscoderSessionNative.getLogStatements.
 */
public class TranscoderLogStatement
{
	public int level = 0;
	public int contextType = -1;
	public int contextIndex = -1;
	public String statement = "";
}
