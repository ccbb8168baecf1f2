/*
 * Base64 helpers built on java.util.Base64. Encoding wraps lines at 76 characters with newline
 * separators unless DONT_BREAK_LINES is set in options, and decoding uses the MIME decoder.
 */
package com.lanteza.util;

public class Base64
{
	public static final int NO_OPTIONS = 0;
	public static final int DONT_BREAK_LINES = 8;

	// hidden-string call form: hands its text back unchanged
	public static String lastIndexOf(String s, int key)
	{
		return s;
	}

	public static String encodeBytes(byte[] source)
	{
		return encodeBytes(source, 0, source.length, NO_OPTIONS);
	}

	public static String encodeBytes(byte[] source, int options)
	{
		return encodeBytes(source, 0, source.length, options);
	}

	public static String encodeBytes(byte[] source, int off, int len, int options)
	{
		// Encodes only the requested range of the source array.
		byte[] data = java.util.Arrays.copyOfRange(source, off, off + len);
		if ((options & DONT_BREAK_LINES) != 0)
			return java.util.Base64.getEncoder().encodeToString(data);
		return java.util.Base64.getMimeEncoder(76, new byte[]{'\n'}).encodeToString(data);
	}

	public static byte[] decode(String s)
	{
		// The MIME decoder skips line separators, such as the newlines the encoder inserts.
		return java.util.Base64.getMimeDecoder().decode(s);
	}
}
