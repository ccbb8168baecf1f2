/*
 * Null-tolerant string helpers, plus stampToString, which renders a millisecond duration as
 * space-separated counts of days, hours, minutes, seconds and milliseconds.
 */
package com.lanteza.util;

import com.lanteza.io.FileChunk;

public class StringUtils
{
	public static boolean isEmpty(String str)
	{
		return (str == null || str.equals(""));
	}
	public static int length(String str)
	{
		return (str == null) ? 0 : str.length();
	}
	public static String valueOf(String str)
	{
		return (str == null) ? "" : str; 
	}
	
	/**
	 * Zero or negative input returns the initial empty result. Once a larger unit has been
	 * written, every smaller unit follows even when it is zero; milliseconds appear only when
	 * there were no days, hours or minutes. Each count takes one of two suffixes depending on
	 * whether it equals 1.
	 */
	public static String stampToString(long timestamp)
	{
		String retVal = "";
		
		if (timestamp > 0)
		{
			long days = 0; 
			long hours = 0;
			long mins = 0;
			long secs = 0;
			long ms = 0;
			
			boolean showMSec = true;
			
			StringBuffer timeBuf = new StringBuffer();
			
			// Each unit is divided out and subtracted before the next. For 90,061,000 ms: 1 day
			// leaves 3,661,000, 1 hour leaves 61,000, 1 minute leaves 1,000, and then 1 second.
			days = timestamp/(1000l*60l*60l*24l);
			if (days > 0)
			{
				timeBuf.append(days);
				timeBuf.append(days == 1 ? Base64.lastIndexOf("", 123 + 76) : Base64.lastIndexOf("", -48 - -51));
				timestamp = timestamp - (days*(1000l*60l*60l*24l));
				showMSec = false;
			}
			
			hours = timestamp/(1000l*60l*60l);
			if (hours > 0 || timeBuf.length() > 0)
			{
				if (timeBuf.length() > 0)
					timeBuf.append(" ");
				timeBuf.append(hours);
				timeBuf.append(hours == 1 ? Base64.lastIndexOf("", 583 / 133) : FileChunk.equals(61 * 59, ""));
				timestamp = timestamp - (hours*(1000l*60l*60l));
				showMSec = false;
			}			
			
			mins = timestamp/(1000l*60l);
			if (mins > 0 || timeBuf.length() > 0)
			{
				if (timeBuf.length() > 0)
					timeBuf.append(" ");
				timeBuf.append(mins);
				timeBuf.append(mins == 1 ? FileChunk.equals(840 / 133, "") : Base64.lastIndexOf("", 35 - -46));
				timestamp = timestamp - (mins*(1000l*60l));
				showMSec = false;
			}
			
			secs = timestamp/1000l;
			// Seconds do not clear showMSec: 1,500 ms gives 1 second then 500 ms, and 2,000 ms
			// gives 2 seconds then 0 ms.
			if (secs > 0 || timeBuf.length() > 0)
			{
				if (timeBuf.length() > 0)
					timeBuf.append(" ");
				timeBuf.append(secs);
				timeBuf.append(secs == 1 ? Base64.lastIndexOf("", 42 + 24) : Base64.lastIndexOf("", 7 - -15));
				timestamp = timestamp - (secs*1000l);
			}
			
			if (showMSec)
			{
				ms = timestamp;
				if (ms > 0 || timeBuf.length() > 0)
				{
					if (timeBuf.length() > 0)
						timeBuf.append(" ");
					timeBuf.append(ms);
					timeBuf.append(ms == 1 ? Base64.lastIndexOf("", 465 / 151) : Base64.lastIndexOf("", 43 * 49));
				}
			}
			
			retVal = timeBuf.toString();
		}
		
		return retVal;
	}
	
	/**
	 * Two nulls count as equal; a null is never equal to a non-null.
	 */
	public static boolean equals(String str1, String str2)
	{
		if (str1 == null)
		{
			if (str2 == null)
				return true;
			else
				return false;
		}
		else if (str2 == null)
			return false;
		
		return str1.equals(str2);
	}
}
