package com.lanteza.wms.drm.module.verimatrix;

/**
 * Result of a Verimatrix key server request.
 */
public class VerimatrixKeyResponse
{
	public int code = 0;
	public byte[] key = null;
	public String location = null;
	public String locationBase = null;

	public boolean isGoodKey()
	{
		return code >= 200 && code < 300 && key != null;
	}
}
