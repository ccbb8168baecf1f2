/*
 * Declares the window purge control that DvrPurgeControllerBase implements.
 */
package com.lanteza.wms.dvr;

public interface IDvrPurgeController
{
	public void init(IDvrStreamStore store);
	public long getCurrentTime();
	public long getLastPurgeTime();
	public void setCurrentDvrTime(long currentDvrTime);
}
