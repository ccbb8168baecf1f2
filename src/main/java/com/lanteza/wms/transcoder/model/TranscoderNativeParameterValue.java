package com.lanteza.wms.transcoder.model;

/**
 * A codec setting as the native library reads and writes it: its index, its type and its value.
 */
public class TranscoderNativeParameterValue
{
	public static final int DATATYPE_UNKNOWN = 0;
	public static final int DATATYPE_LONG = 1;
	public static final int DATATYPE_DOUBLE = 2;
	public static final int DATATYPE_STRING = 3;
	public static final int DATATYPE_BOOLEAN = 4;

	public int settingIndex = 0;
	public int dataType = DATATYPE_UNKNOWN;
	public int dataArrLength = 0;

	public long longValue = 0;
	public double doubleValue = 0;
	public String stringValue = null;
	public long[] longArrValue = null;
	public double[] doubleArrValue = null;
}
