/*
 * Identifies a cached Verimatrix key by resource id, position and resource name, which are joined
 * into one position id string. Both equals and hashCode use that string, so two instances with the
 * same three values are equal even when their URLs, key bytes or access times differ.
 */
package com.lanteza.wms.drm.module.verimatrix;

/**
 * A key of a Verimatrix resource at one position for one session, as the pre-fetch cache holds it.
 */
public class VerimatrixResource
{
	public long resourceId = -1;
	public long position = 0;
	public String resourceName = null;

	public String baseUrl = null;
	public String keyUrl = null;
	public byte[] keyBytes = null;
	public long lastAccessed = 0;

	public VerimatrixResource()
	{
	}

	public VerimatrixResource(long resourceId, long position, String resourceName)
	{
		this.resourceId = resourceId;
		this.position = position;
		this.resourceName = resourceName;
	}

	/**
	 * For 7, 3 and "a" this gives "7/3/a"; a null name appears as "null" through string
	 * concatenation.
	 */
	public static String getPositionId(long resourceId, long position, String resourceName)
	{
		return resourceId + "/" + position + "/" + resourceName;
	}

	public String getPositionId()
	{
		return getPositionId(resourceId, position, resourceName);
	}

	@Override
	public boolean equals(Object obj)
	{
		return obj instanceof VerimatrixResource && getPositionId().equals(((VerimatrixResource)obj).getPositionId());
	}

	@Override
	public int hashCode()
	{
		return getPositionId().hashCode();
	}
}
