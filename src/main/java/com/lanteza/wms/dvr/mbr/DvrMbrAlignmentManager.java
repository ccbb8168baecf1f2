/*
 * Caches one DvrMbrPlaylistAlignment for each set of stores in a static map that every caller
 * shares. The key is the stores' context strings joined with '|'. Both lookups lock that map, so
 * the find-or-create path cannot build two alignments for the same id at once.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.wms.dvr.IDvrStreamStore;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Keeps one playlist alignment for each set of bitrate stores, by an id made from their names.
 */
public class DvrMbrAlignmentManager
{
	private static final Map<String, DvrMbrPlaylistAlignment> alignments = new HashMap<String, DvrMbrPlaylistAlignment>();

	/**
	 * The id keeps the collection's iteration order, and an empty collection gives an empty id.
	 */
	public static String determineId(Collection<IDvrStreamStore> stores)
	{
		StringBuilder id = new StringBuilder();
		for (IDvrStreamStore store : stores)
		{
			if (id.length() > 0)
				id.append('|');
			id.append(store.getContextStr());
		}
		return id.toString();
	}

	public static DvrMbrPlaylistAlignment getDvrMbrPlaylistAlignment(String id)
	{
		synchronized (alignments)
		{
			// A null id returns null without touching the map.
			return id == null ? null : alignments.get(id);
		}
	}

	public static DvrMbrPlaylistAlignment getDvrMbrPlaylistAlignment(List<Long> bitRates, List<IDvrStreamStore> stores)
	{
		synchronized (alignments)
		{
			// the alignment's id lists its stores in bitrate order
			TreeMap<Long, IDvrStreamStore> storesByBitRate = new TreeMap<Long, IDvrStreamStore>();
			// Equal bitrates collapse to one map entry and the later store wins, so the id can
			// list fewer stores than were given. The new alignment still gets the original,
			// unsorted lists. stores must have at least as many entries as bitRates.
			for (int i = 0; i < bitRates.size(); i++)
				storesByBitRate.put(bitRates.get(i), stores.get(i));
			String id = determineId(storesByBitRate.values());
			DvrMbrPlaylistAlignment alignment = alignments.get(id);
			if (alignment == null)
			{
				alignment = new DvrMbrPlaylistAlignment(bitRates, stores);
				alignments.put(id, alignment);
			}
			return alignment;
		}
	}
}
