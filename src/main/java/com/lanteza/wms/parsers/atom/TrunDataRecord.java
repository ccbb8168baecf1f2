/*
 * Holds duration, size and ctts for one record; toString prints them in the order size, ctts,
 * duration.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.Base64;

public class TrunDataRecord
{
	public int duration = 0;
	public int size = 0;
	public int ctts = 0;
	
	public TrunDataRecord(int duration, int size, int ctts)
	{
		this.duration = duration;
		this.size = size;
		this.ctts = ctts;
	}
	
	public String toString()
	{
		return String.format(Base64.lastIndexOf("", -57-(-21)), size, ctts, duration);
	}
}
