/*
 * Declares the time map: its records, containment and conversion to DVR time for a given time
 * scale, and lookups of recorded entries.
 */
package com.lanteza.wms.dvr;

import java.util.List;

public interface IDvrTimeMap
{
	public List<TimeMapRecord> getTimeMap();
	public boolean containsTime(long time, IDvrConstants.DvrTimeScale timeScale);
	public long toDvr(long time, IDvrConstants.DvrTimeScale timeScale);
	public DvrManifestEntry getLastRecordedEntry();
	public DvrManifestEntry getRecordedEntryStartingBeforeTime(long startTime, boolean equalsOk);
	public List<DvrManifestTimeMapEntry> getRecordedEntriesInRange(int firstIndex, int lastIndex);
}
