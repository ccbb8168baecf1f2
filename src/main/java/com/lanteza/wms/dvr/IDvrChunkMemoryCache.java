/*
 * Declares an in-memory cache of DVR chunks keyed by manifest chunk entries.
 */
package com.lanteza.wms.dvr;

public interface IDvrChunkMemoryCache
{
	public void init(IDvrStreamStore streamStore);
	public DvrChunk retrieveRawChunk(DvrManifestChunkEntry entry);
	public void addToCache(DvrManifestChunkEntry entry, DvrChunk chunk);
}
