/*
 * Adds and removes IShoutCastMetaDataNotify listeners, and removal returns a boolean.
 */
package com.lanteza.wms.mediacaster.shoutcast;

public interface IShoutCastMetaDataListener
{
	public void addMetaDataListener(IShoutCastMetaDataNotify l);
	public boolean removeMetaDataListener(IShoutCastMetaDataNotify l);
}
