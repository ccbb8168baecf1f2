package com.lanteza.wms.dvr.mbr;

import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrStreamStore;

/**
 * A manifest entry of another bitrate's store that fills a gap.
 */
public class DvrMbrAlternateEntry
{
	public DvrManifestEntry entry;
	public IDvrStreamStore store;

	public DvrMbrAlternateEntry(DvrManifestEntry entry, IDvrStreamStore store)
	{
		this.entry = entry;
		this.store = store;
	}

	@Override
	public String toString()
	{
		return "{" + (this.store == null ? null : this.store.getStreamName()) + ", " + this.entry + "}";
	}
}
