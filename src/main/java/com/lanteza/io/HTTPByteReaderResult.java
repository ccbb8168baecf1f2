/*
 * Holds a read byte buffer with its content length and header length.
 */
package com.lanteza.io;

public class HTTPByteReaderResult
{
	public byte[] buffer = null;
	public long contentLength = 0;
	public long headerLength = 0;
}
