/*
 * Pairs a duration with a start time; toString prints startTime before duration, the reverse of
 * constructor order.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.Base64;

public class UUIDDurationData
{
	public long duration;
	public long startTime;
	
	public UUIDDurationData(long duration, long startTime)
	{
		this.duration = duration;
		this.startTime = startTime;
	}
	
	public String toString()
	{
		return String.format(Base64.lastIndexOf("", 9*13), this.startTime, this.duration);
	}
}
