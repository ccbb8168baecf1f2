/*
 * Measures wall-clock time since construction in milliseconds, seconds or text, and shows the
 * start moment as a date string.
 */
package com.lanteza.util;

import java.util.Date;

public class ElapsedTimer
{
	private long startTime = System.currentTimeMillis();

	public long getTime()
	{
		return System.currentTimeMillis() - startTime;
	}

	public double getTimeSeconds()
	{
		return getTime() / 1000.0;
	}

	public String getTimeString()
	{
		return StringUtils.stampToString(getTime());
	}

	public String getDateString()
	{
		return new Date(startTime).toString();
	}
}
