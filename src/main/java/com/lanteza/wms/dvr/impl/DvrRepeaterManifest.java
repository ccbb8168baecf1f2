package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.io.manifest.DvrInternalManifest;

/**
 * Manifest of a play-only store fed by a repeater origin; it lives in memory only.
 */
public class DvrRepeaterManifest extends DvrInternalManifest
{
	protected IDvrStreamStore store = null;

	public DvrRepeaterManifest(IDvrStreamStore store)
	{
		this.store = store;
		for (int type : CHANNEL_TYPES)
			getManifestChannel(type).setContextStr(store.getContextStr());
	}
}
