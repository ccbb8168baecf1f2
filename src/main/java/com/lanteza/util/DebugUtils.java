/*
 * Text formatting for debugging: hex dumps of byte ranges, signed durations as h:mm:ss.SSS, and
 * UTC timestamps.
 */
package com.lanteza.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DebugUtils
{
	public static String formatBytes(byte[] data)
	{
		return (data == null) ? "" : formatBytes(data, 0, data.length);
	}

	// hex dump, 16 bytes a line: offset, bytes in hex, bytes as text
	public static String formatBytes(byte[] data, int offset, int len)
	{
		StringBuilder ret = new StringBuilder();
		for (int line = 0; line < len; line += 16)
		{
			// The offset shown is relative to the start of the range, so the second line reads
			// 0010.
			ret.append(String.format("%04x  ", line));
			StringBuilder text = new StringBuilder();
			for (int i = line; i < line + 16; i++)
			{
				// Missing bytes on a short last line are padded with three spaces each so the text
				// column lines up.
				if (i < len)
				{
					int b = data[offset + i] & 0xFF;
					ret.append(String.format("%02x ", b));
					// Only printable ASCII 32 to 126 is shown as itself, and any other byte shows
					// as '.'.
					text.append((b >= 32 && b < 127) ? (char)b : '.');
				}
				else
					ret.append("   ");
			}
			ret.append(' ');
			ret.append(text);
			ret.append('\n');
		}
		return ret.toString();
	}

	public static String formatBytesShort(byte[] data)
	{
		return (data == null) ? "" : formatBytesShort(data, 0, data.length);
	}

	// bytes in hex, 16 to a line
	public static String formatBytesShort(byte[] data, int offset, int len)
	{
		StringBuilder ret = new StringBuilder();
		for (int i = 0; i < len; i++)
		{
			if (i > 0)
				ret.append((i % 16) == 0 ? '\n' : ' ');
			ret.append(String.format("%02x", data[offset + i] & 0xFF));
		}
		return ret.toString();
	}

	// h:mm:ss.SSS
	public static String formatMilliseconds(long millis)
	{
		String sign = millis < 0 ? "-" : "";
		// Each part is formatted from the absolute value with the sign in front. For example,
		// -61001 gives -0:01:01.001, and hours are not wrapped at 24.
		millis = Math.abs(millis);
		return String.format("%s%d:%02d:%02d.%03d", sign, millis / 3600000, (millis / 60000) % 60, (millis / 1000) % 60, millis % 1000);
	}

	public static String formatUtcTime(long millis)
	{
		// A new formatter set to GMT is built on each call, so the output always ends in Z for
		// UTC.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", SystemUtils.defaultLocale);
		format.setTimeZone(SystemUtils.gmtTimeZone);
		return format.format(new Date(millis));
	}
}
