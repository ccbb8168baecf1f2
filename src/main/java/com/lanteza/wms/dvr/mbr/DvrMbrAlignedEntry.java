package com.lanteza.wms.dvr.mbr;

import com.lanteza.wms.dvr.IDvrStreamStore;

/**
 * Where a playlist index of a store is actually served from: a store, its chunk index and the time shift.
 */
public class DvrMbrAlignedEntry
{
	public IDvrStreamStore requestedStore;
	public long requestedIndex;
	public IDvrStreamStore actualStore;
	public long actualStoreIndex;
	public long delta;

	public DvrMbrAlignedEntry(IDvrStreamStore requestedStore, long requestedIndex, IDvrStreamStore actualStore, long actualStoreIndex, long delta)
	{
		this.requestedStore = requestedStore;
		this.requestedIndex = requestedIndex;
		this.actualStore = actualStore;
		this.actualStoreIndex = actualStoreIndex;
		this.delta = delta;
	}

	@Override
	public String toString()
	{
		return "{" + this.requestedIndex + " -> " + (this.actualStore == null ? null : this.actualStore.getStreamName()) + ":" + this.actualStoreIndex + ", " + this.delta + "}";
	}
}
