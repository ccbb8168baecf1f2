/*
 * Holds the outcome of one key request: the HTTP status in code and four string fields filled from
 * the parsed reply. The string fields stay null unless a successful reply was parsed, and toString
 * joins all five values with looked-up label text.
 */
package com.lanteza.wms.drm.module.ezdrm;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

/**
 * Result of an EZDRM key request.
 */
public class EZDRMKeyResponse
{
	public String keyId = null;
	public String contentKey = null;
	public String keyChecksum = null;
	public String licenseURL = null;
	
	/**
	 * Zero means no status was obtained, because httpRequest leaves its own status at 0 when it
	 * fails before reading one.
	 */
	public int code = 0;
	
	@Override
	public String toString() 
	{
		StringBuffer str = new StringBuffer();
		
		str.append(FileChunk.equals(9 - 33, ""));
		str.append(Base64.lastIndexOf("", -19 - 20)+code+Base64.lastIndexOf("", 965 / 228));
		str.append(FileChunk.equals(9 * 23, "")+keyId+FileChunk.equals(446 / 102, ""));
		str.append(FileChunk.equals(41 * 27, "")+contentKey+FileChunk.equals(53 * 53, ""));
		str.append(Base64.lastIndexOf("", 7 * 11)+keyChecksum+Base64.lastIndexOf("", 104 - 91));
		str.append(Base64.lastIndexOf("", 822 / 154)+licenseURL+"");
		str.append(""+"");
		
		return str.toString();
	}
	
}
