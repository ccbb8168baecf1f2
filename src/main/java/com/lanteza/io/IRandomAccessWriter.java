/*
 * Contract for writing a range of a gathered output stream, tagged with a send type and timestamp.
 */
package com.lanteza.io;

import com.lanteza.util.IFasterByteArrayOutputStream;

public interface IRandomAccessWriter
{
	public int write(IFasterByteArrayOutputStream outStream, int startOffset, int len, int sendType, int timestamp);
}
