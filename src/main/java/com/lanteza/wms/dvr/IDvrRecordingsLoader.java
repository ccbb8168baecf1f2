/*
 * Declares a loader of archived recordings that is set up with a stream manager.
 */
package com.lanteza.wms.dvr;

public interface IDvrRecordingsLoader
{
	public void init(IDvrStreamManager dvrMgr);
	public void loadArchivedRecordings();
}
