/*
 * Holds a license server's answer to a key request: the status code, the error text, and the key
 * id, content key, checksum and license URL that are decoded into a PlayReady key.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class BuyDRMKeyResponse
{

	public String keyId = null;
	public String contentKey = null;
	public String keyChecksum = null;
	public String licenseURL = null;
	/**
	 * Status code of the request; BuyDRMKeyCache treats 200 to 299 as success.
	 */
	public int code = 0;
	public String errorStr = null;
	
	public BuyDRMKeyResponse()
	{
	}

	/**
	 * Builds one text line of all fields for debug logging, including the content key.
	 */
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(FileChunk.equals(2+33, ""));
		sb.append(FileChunk.equals(-49-53,"") + code + FileChunk.equals(1591/253,""));
		sb.append(Base64.lastIndexOf("", 726/218) + keyId + Base64.lastIndexOf("", 32+11));
		sb.append(FileChunk.equals(14-20,"")  + contentKey + Base64.lastIndexOf("", -16-(-51)));
		sb.append(Base64.lastIndexOf("", 682/175)  + keyChecksum + Base64.lastIndexOf("", 34-(-11)));
		sb.append(Base64.lastIndexOf("", 70+62)  + licenseURL + "");
		sb.append("");
		return sb.toString();
	}
	
	/**
	 * True only for a 2xx code with all four key fields non-null and non-empty; a 204 with an
	 * empty license URL, for example, fails.
	 */
	public boolean isGood()
	{
		if(!(code >= 200 && code < 300))
			return false;
		if (keyId == null || contentKey == null || keyChecksum == null || licenseURL == null)
			return false;
		if (keyId.length() > 0 && contentKey.length() > 0 && keyChecksum.length() > 0 && licenseURL.length() > 0)
			return true;
		else
			return false;
	}

	public String getKeyId()
	{
		return keyId;
	}

	public void setKeyId(String keyId)
	{
		this.keyId = keyId;
	}

	public String getContentKey()
	{
		return contentKey;
	}

	public void setContentKey(String contentKey)
	{
		this.contentKey = contentKey;
	}

	public String getKeyChecksum()
	{
		return keyChecksum;
	}

	public void setKeyChecksum(String keyChecksum)
	{
		this.keyChecksum = keyChecksum;
	}

	public String getLicenseURL()
	{
		return licenseURL;
	}

	public void setLicenseURL(String licenseURL)
	{
		this.licenseURL = licenseURL;
	}

	public int getCode()
	{
		return code;
	}

	public void setCode(int code)
	{
		this.code = code;
	}

	public String getErrorStr()
	{
		return errorStr;
	}

	public void setErrorStr(String errorStr)
	{
		this.errorStr = errorStr;
	}
	
	
	
}
