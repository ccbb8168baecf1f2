/*
 * Extends the in-memory manifest so that changes are written through a persister. initialize and
 * refreshManifest ask the persister to write the main manifest. addToManifest first updates the
 * in-memory channels and then hands the same entries to the persister. With a null persister it
 * behaves as the plain in-memory manifest, apart from tagging its channels with the store's
 * context string.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.io.IDvrManifestPersister;
import com.lanteza.wms.dvr.io.manifest.DvrInternalManifest;

import java.util.List;

/**
 * Manifest of a recordable store: every entry added is also written through the store's manifest persister.
 */
public class DvrPersistedManifest extends DvrInternalManifest
{
	protected IDvrStreamStore store = null;
	protected IDvrManifestPersister persister = null;

	public DvrPersistedManifest(IDvrStreamStore store, IDvrManifestPersister persister)
	{
		this.store = store;
		this.persister = persister;
		// The store must be non-null. Its context string is copied onto the six channels that the
		// superclass constructor has just created.
		for (int type : CHANNEL_TYPES)
			getManifestChannel(type).setContextStr(store.getContextStr());
	}

	@Override
	public void initialize()
	{
		refreshManifest();
	}

	@Override
	public void refreshManifest()
	{
		if (this.persister != null)
			this.persister.persistMainManifest();
	}

	@Override
	public void addToManifest(List<DvrManifestEntry> entries)
	{
		// Entries whose type has no channel are dropped in memory, but the persister still
		// receives the full, unfiltered list.
		super.addToManifest(entries);
		if (this.persister != null)
			this.persister.persistManifestRecord(entries);
	}
}
