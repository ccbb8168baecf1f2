package com.lanteza.util;

public interface IFasterByteArrayWriteReference
{
	// byReference: the caller hands the array over and won't change it, so it may be kept without a copy
	public void write(byte[] buf, int off, int len, boolean byReference);
}
