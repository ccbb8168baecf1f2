/*
 * Holds up to maxSize chunks of one track type in a TreeMap ordered by counter. addToCache ignores
 * counters already present; when the map is full, it refuses any counter not above the newest, and
 * otherwise evicts the lowest counter first. Example with maxSize 2 holding {5, 6}: adding 4 is
 * refused, while adding 7 evicts 5 and leaves {6, 7}.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.dvr.DvrChunk;

import java.util.TreeMap;

/*
 * Keeps track of chunks from a single track type, and automatically removes oldest chunks above the size limit.
 */
public class DvrDefaultSingleTypeMemoryCache
{
    private static final Object label = FileChunk.equals(10 - 32, "");
	TreeMap<Integer, DvrChunk> chunks = new TreeMap<Integer, DvrChunk>();

    protected int maxSize;
	protected int type;
	
	/**
	 * maxSize must be at least 1; with 0, the full-cache check passes on an empty map, and lastKey
	 * then throws.
	 */
	public DvrDefaultSingleTypeMemoryCache(int type, int maxSize) {
		this.type = type;
		this.maxSize = maxSize;
	}
				
	public synchronized DvrChunk retrieveRawChunk(int MediaCounter)
	{
		return chunks.get(MediaCounter);
	}
	
	public synchronized void addToCache(int MediaCounter, DvrChunk chunk)
	{	
		if (containsChunk(MediaCounter)) return;
		if (!shouldAddToCache(MediaCounter)) return;
		
		if (isCacheFull()) {
			removeElementFromCache();
		}
		
		chunks.put(MediaCounter, chunk);
	}

	/**
	 * Only called when the cache is full, so the map is not empty and firstKey cannot throw.
	 */
	protected int removeElementFromCache() {
		Integer oldest = chunks.firstKey();
		chunks.remove(oldest);
		return oldest;
	}

	protected boolean containsChunk(int MediaCounter) {
		return chunks.containsKey(MediaCounter);
	}
	
	protected boolean shouldAddToCache(int MediaCounter) {
		if (!isCacheFull()) return true;
		return MediaCounter > chunks.lastKey();
	}

	protected boolean isCacheFull() {
		return (chunks.size() >= maxSize);
	}
	
}
