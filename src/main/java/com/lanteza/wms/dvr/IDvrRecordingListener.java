/*
 * Declares callbacks for a store's recording start, pause, resume, reset and stop, and for a time
 * reset with old and new times and its time map record.
 */
package com.lanteza.wms.dvr;

public interface IDvrRecordingListener
{
	public void recordingStarted(IDvrStreamStore dvrStore);
	public void recordingPaused(IDvrStreamStore dvrStore);
	public void recordingResumed(IDvrStreamStore dvrStore);
	public void recordingReset(IDvrStreamStore dvrStore);
	public void recordingStopped(IDvrStreamStore dvrStore);
	public void timeReset(IDvrStreamStore dvrStore, long oldTime, long newTime, TimeMapRecord timemap);
}
