package com.lanteza.wms.request;

/**
 * A stream cipher applied in place to the bytes of an encrypted RTMP session.
 */
public interface IRTMPEncrypt
{
	public void setKey(byte[] key, int offset, int len);

	public void encrypt(byte[] buffer, int offset, int len);
}
