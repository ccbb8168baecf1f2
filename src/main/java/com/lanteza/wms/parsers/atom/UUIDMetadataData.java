/*
 * Wraps raw bytes; toString prints their length, 0 when data is null, and a short byte dump.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;

public class UUIDMetadataData
{
	public byte data[];
	
	public UUIDMetadataData(byte data[])
	{
		this.data = data;
	}
	
	public String toString()
	{
		return String.format(Base64.lastIndexOf("", 19*49), data == null ? 0 : data.length, DebugUtils.formatBytesShort(data));
	}
}
