package com.lanteza.wms.mediacaster;

/**
 * Hands out the ids of a vhost's media casters, counting up from a first id; callers synchronize on it.
 */
public class MediaCasterID
{
	private int mediaCasterID;

	public MediaCasterID(int firstID)
	{
		this.mediaCasterID = firstID;
	}

	public int incMediaCasterID()
	{
		return mediaCasterID++;
	}
}
