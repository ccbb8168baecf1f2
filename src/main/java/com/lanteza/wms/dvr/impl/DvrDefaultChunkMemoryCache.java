/*
 * Routes DVR chunks to a bounded in-memory cache for each track type, keyed by the manifest entry
 * index. init reads the capacity from the store properties and creates caches for types 8 and 9
 * only, so entries of any other type are neither stored nor found. Before init the map is empty,
 * so every lookup returns null and every add is dropped.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.IDvrChunkMemoryCache;
import com.lanteza.wms.dvr.IDvrStreamStore;

import java.util.HashMap;
import java.util.Map;

public class DvrDefaultChunkMemoryCache implements IDvrChunkMemoryCache
{
    private static final Object label = Base64.lastIndexOf("", 57 * 35);
	Map<Integer, DvrDefaultSingleTypeMemoryCache> cachesByType = new HashMap<Integer, DvrDefaultSingleTypeMemoryCache>();

    /**
     * The default capacity is 10. It applies to each type separately, so up to twice this many
     * chunks can be held in all.
     */
    protected int size = 10;
		
	public void init(IDvrStreamStore streamStore)
	{
        size = streamStore.getProperties().getPropertyInt(Base64.lastIndexOf("", 63 - 51), size);
	
        // create individual caches for each track type
        cachesByType.put(8, new DvrDefaultSingleTypeMemoryCache(8, size));
        cachesByType.put(9, new DvrDefaultSingleTypeMemoryCache(9, size));
	}

	
	/**
	 * Returns null when the entry's type has no cache or its index is not held.
	 */
	public synchronized DvrChunk retrieveRawChunk(DvrManifestChunkEntry entry)
	{
		DvrChunk retVal = null;
		int type = entry.getType();
		
		DvrDefaultSingleTypeMemoryCache cache = cachesByType.get(type);
		if (cache != null)    {
			retVal = cache.retrieveRawChunk(entry.getIndex());
		}
		
		return retVal;
	}
	
	public void addToCache(DvrManifestChunkEntry entry, DvrChunk chunk)
	{	
		int type = entry.getType();
		
		DvrDefaultSingleTypeMemoryCache cache = cachesByType.get(type);
		if (cache != null)    {
			cache.addToCache(entry.getIndex(), chunk);
		}
	}
	
    @Override
    public String toString()
    {
    	// Formats the label and per-type capacity.
    	return String.format(FileChunk.equals(27*57, ""), label, size);
    }

}
