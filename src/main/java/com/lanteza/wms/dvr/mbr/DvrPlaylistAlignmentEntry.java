/*
 * Records, for one bitrate's store, how each playlist index maps to a store index, a DVR start
 * time and a timecode delta, or to an alternate entry where the store has a gap. Spans and gaps
 * are written through addSpan and addGaps into a map keyed by playlist index, and most lookups use
 * the nearest item at or below the requested index, so one item covers the run of indexes up to
 * the next item. markLastAlignment records where the last alignment ended, and
 * getDeltaSinceLastAlignment measures the store's progress against that point. The time scale and
 * manifest channel come from the owning DvrMbrPlaylistAlignment.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamStore;

import java.util.Collection;
import java.util.TreeMap;

public class DvrPlaylistAlignmentEntry
{
	public class AlignerItem
	{
		public long					playlistIndex;
		public long					dvrStart;
		public long					delta;
		public long					storeIndex;
		public DvrMbrAlternateEntry	altEntry;

		public AlignerItem(long playlistIndex, long storeIndex, long dvrStart, long delta, DvrMbrAlternateEntry altEntry)
		{
			this.playlistIndex = playlistIndex;
			this.storeIndex = storeIndex;
			this.dvrStart = dvrStart;
			this.delta = delta;
			this.altEntry = altEntry;
		}

		@Override
		public String toString()
		{
			if (altEntry == null)
				return String.format(FileChunk.equals(-28 - -10, ""), playlistIndex, storeIndex, dvrStart, delta);
			else
				return String.format(FileChunk.equals(26 - 39, ""), playlistIndex, dvrStart, delta, altEntry);
		}
	}

	private String								streamName;
	private IDvrStreamStore						store;
	private long								bitRate;
	/**
	 * Sorted by playlist index so floor lookups find the item covering any index; writing the same
	 * playlist index again replaces the earlier item.
	 */
	private final TreeMap<Long, AlignerItem>	items					= new TreeMap<Long, AlignerItem>();
	/**
	 * Reverse index from DVR start time to playlist index; a repeated start time keeps only the
	 * latest playlist index.
	 */
	private final TreeMap<Long, Long>			playlistIndexByDvrStart	= new TreeMap<Long, Long>();
	private DvrMbrPlaylistAlignment				alignment;
	private long								lastAlignmentTime		= 0;
	private int									lastAlignmentStoreIndex	= 0;
	private int									nextPlaylistIndex		= 0;
	private long								nextPlaylistDvrTime		= 0;

	public DvrPlaylistAlignmentEntry(DvrMbrPlaylistAlignment alignment, IDvrStreamStore store, long bitRate)
	{
		this.alignment = alignment;
		this.store = store;
		this.streamName = store.getStreamName();
		this.bitRate = bitRate;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public Collection<AlignerItem> getStoreItems()
	{
		return items.values();
	}

	public Long getBitRate()
	{
		return bitRate;
	}

	public IDvrStreamStore getStore()
	{
		return store;
	}

	public void setLastAlignmentTime(long time)
	{
		this.lastAlignmentTime = time;
	}

	public void addSpan(long playlistIndex, long storeIndex, long dvrTime, long delta)
	{
		items.put(playlistIndex, new AlignerItem(playlistIndex, storeIndex, dvrTime, delta, null));
		playlistIndexByDvrStart.put(dvrTime, playlistIndex);
	}

	public void addGaps(long playlistIndex, DvrMbrAlternateEntry altEntry, long storeIndex, long dvrTime, long delta)
	{
		items.put(playlistIndex, new AlignerItem(playlistIndex, storeIndex, dvrTime, delta, altEntry));
		playlistIndexByDvrStart.put(dvrTime, playlistIndex);
	}

	/**
	 * True when the covering item is a real span; false when it is an alternate or when the index
	 * precedes every item.
	 */
	public boolean hasEntry(long index)
	{
		AlignerItem item = CollectionUtils.floorValue(items, index);
		return item != null ? (item.altEntry == null) : false;
	}

	/**
	 * Unlike hasEntry this needs an item keyed at exactly this index, so indexes covered by a
	 * lower-keyed item return false.
	 */
	public boolean hasAlternative(long index)
	{
		AlignerItem item = items.get(index);
		return item != null ? (item.altEntry != null) : false;
	}

	public long getStoreIndex(long playlistIndex)
	{
		long storeIndex = -1;
		Long key = CollectionUtils.floorKey(items, playlistIndex);
		if (key == null)
			storeIndex = playlistIndex; // default
		else
		{
			AlignerItem item = items.get(key);
			// Keeps the item's offset between playlist and store index: key 10 with store index 7
			// and playlist index 12 gives 12 - (10 - 7) = 9; with no item at or below, the
			// playlist index is returned as is.
			storeIndex = playlistIndex - (key - item.storeIndex);
		}
		return storeIndex;
	}

	public long getStoreDelta(long index)
	{
		long delta = 0;
		AlignerItem item = CollectionUtils.floorValue(items, index);
		if (item != null)
		{
			delta = item.delta;
		}
		return delta;
	}

	public long getDeltaSinceLastAlignment(int alignmentType)
	{
		IDvrManifest manifest = store.getManifest();
		// Compared across entries by needsRecalculated; before any markLastAlignment the baseline
		// is 0, so this is the manifest time itself.
		return manifest.getDvrTime(alignmentType) - lastAlignmentTime;
	}

	public void markLastAlignment(int playlistIndex, long dvrTime)
	{
		nextPlaylistIndex = playlistIndex;
		nextPlaylistDvrTime = dvrTime;

		IDvrManifest manifest = store.getManifest();
		// The time baseline and store index change only if the store has a recorded entry in the
		// alignment's channel; otherwise the previous values stay while the next playlist index
		// and time are still updated.
		DvrManifestEntry entry = manifest.getLastRecordedEntry(alignment.getAlignmentType());
		if (entry != null)
		{
			lastAlignmentTime = entry.getStopTimecode();
			lastAlignmentStoreIndex = entry.getIndex();
		}
	}

	public long getLastPlaylistIndex()
	{
		if (items.isEmpty())
			return -1;

		return items.lastKey();
	}

	public int getLastAlignmentStoreIndex()
	{
		return lastAlignmentStoreIndex;
	}

	public int getNextPlaylistIndex()
	{
		return nextPlaylistIndex;
	}

	public long getNextPlaylistDvrTime()
	{
		return nextPlaylistDvrTime;
	}

	public IDvrConstants.DvrTimeScale getTimeScale()
	{
		return alignment.getTimeScale();
	}

	@Override
	public String toString()
	{
		String text = FileChunk.equals(25 - 28, "");
		text += bitRate;
		text += FileChunk.equals(113 - 10, "");
		text += streamName;
		text += Base64.lastIndexOf("", 123 - 48);

		for (Long index : items.keySet())
		{
			text += String.format(FileChunk.equals(44 + 25, ""), index, items.get(index));
		}

		return text;
	}
}
