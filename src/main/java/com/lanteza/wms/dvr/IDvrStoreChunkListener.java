/*
 * Declares callbacks before and after a chunk is added or purged; the call after a purge also
 * receives a list of entries.
 */
package com.lanteza.wms.dvr;

import java.util.List;

public interface IDvrStoreChunkListener
{
	public void preChunkAdded(IDvrStreamStore store);
	public void postChunkAdded(IDvrStreamStore store);
	public void preChunksPurged(IDvrStreamStore store, DvrManifestEntryRangeGroup ranges);
	public void postChunksPurged(IDvrStreamStore store, DvrManifestEntryRangeGroup ranges, List<DvrManifestEntry> entries);
}
