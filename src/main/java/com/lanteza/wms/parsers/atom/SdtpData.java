/*
 * Wraps raw bytes; toString shows them through DebugUtils.formatBytesShort with newlines removed.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;

public class SdtpData
{
	public byte[] data;
	
	public SdtpData(byte[] data)
	{
		this.data = data;
	}
	
	public String toString()
	{
		return String.format(Base64.lastIndexOf("esli ;9n", 74-52), DebugUtils.formatBytesShort(data).replaceAll("\n", ""));
	}
}
