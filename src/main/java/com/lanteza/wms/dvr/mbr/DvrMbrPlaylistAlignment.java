/*
 * Maps a playlist index requested for one bitrate's DVR store to the store, store index and
 * timecode shift that should actually serve it, borrowing a segment from another bitrate when the
 * requested store has a gap there. The constructor pairs bitrates with stores, registers itself as
 * a recording listener on each store's DVR manager, and loads gap sizes, logging flags and the
 * time scale from the application's DVR properties. Per-stream alignment entries are supplied
 * through add and read by getAlignedEntryByIndex. Rebuilding the entries is handed to a
 * DvrMbrAlignmentResolver built over this object, triggered by lookup misses and by time resets.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrChannelManifest;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrRecordingListener;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.TimeMapRecord;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public class DvrMbrPlaylistAlignment implements IDvrRecordingListener
{
	private static final Class<DvrMbrPlaylistAlignment> logClass = DvrMbrPlaylistAlignment.class;

	// Configuration
	private int packetMinGapSize = 100;
	/**
	 * Defaults that the constructor may replace from properties; getMinimumGapSize returns one or
	 * the other depending on the current time scale.
	 */
	private int utcMinGapSize = 750;

	/**
	 * The same entries are indexed two ways and add keeps both in step: by stream name for direct
	 * lookup, and by bitrate in ascending order, which getAlignmentsBefore and getAlignmentsAfter
	 * depend on to find lower and higher bitrates.
	 */
	private final HashMap<String, DvrPlaylistAlignmentEntry> entriesByStream = new HashMap<String, DvrPlaylistAlignmentEntry>();
	private final TreeMap<Long, DvrPlaylistAlignmentEntry> entriesByBitRate = new TreeMap<Long, DvrPlaylistAlignmentEntry>();
	/**
	 * Fixed at construction, so the bitrate set queries below see every configured bitrate even
	 * before an alignment entry has been added for it.
	 */
	TreeMap<Long, IDvrStreamStore> storesByBitRate = new TreeMap<Long, IDvrStreamStore>();

	/**
	 * Manifest channel passed to every store lookup; starts at 9 and becomes 8 in the constructor
	 * if any store reports no video.
	 */
	private int alignmentType = 9;
	private IDvrConstants.DvrTimeScale timeScale = IDvrConstants.DvrTimeScale.PACKET_TIME;
	private String alignmentId;
	private boolean debugEnabled = false;
	private boolean verbose = false;

	private WMSProperties properties = new WMSProperties();

	/**
	 * bitRates and stores are parallel lists: the i-th bitrate is paired with the i-th store, so
	 * stores must have at least as many elements as bitRates. A repeated bitrate replaces the
	 * earlier pairing in the map.
	 */
	public DvrMbrPlaylistAlignment(List<Long> bitRates, List<IDvrStreamStore> stores)
	{
		int i = 0;
		for (Long bitRate : bitRates)
		{
			IDvrStreamStore dvrStore = stores.get(i++);
			storesByBitRate.put(bitRate, dvrStore);
		}

		// values() of the TreeMap iterates in ascending bitrate order, so the id is derived from
		// the stores in that order rather than list order.
		alignmentId = DvrMbrAlignmentManager.determineId(storesByBitRate.values());

		// Listen for DVR events for all of the stores
		for (IDvrStreamStore store : stores)
		{
			// The same instance is registered on each store's manager, which is how timeReset gets
			// called for any of them.
			store.getDvrManager().addDvrRecordingListener(this);
		}

		// The first non-null app instance in list order supplies the DVR properties.
		IApplicationInstance appInstance = null;
		for (IDvrStreamStore store : stores)
		{
			if (appInstance == null)
				appInstance = store.getAppInstance();
			if (store.hasVideo() == false)
				alignmentType = 8;
		}

		if (appInstance != null)
		{
			// Merged into this object's own properties so getProperties exposes the application's
			// DVR settings.
			WMSProperties dvrProps = appInstance.getDvrProperties();
			properties.putAll(dvrProps);
		}

		// Load configuration
		packetMinGapSize = properties.getPropertyInt(Base64.lastIndexOf("", 22 - -43), packetMinGapSize);
		utcMinGapSize = properties.getPropertyInt(Base64.lastIndexOf("", 26 - 48), utcMinGapSize);
		verbose = properties.getPropertyBoolean(Base64.lastIndexOf("", 62 - 12), debugEnabled);
		debugEnabled = properties.getPropertyBoolean(Base64.lastIndexOf("", 532 / 88), debugEnabled);

		// A property can force UTC time; otherwise UTC is used only when some store's packet
		// timecodes are not strictly increasing.
		if (properties.getPropertyBoolean(FileChunk.equals(52 - 7, ""), false))
			timeScale = IDvrConstants.DvrTimeScale.UTC_TIME;
		else
			timeScale = DvrMbrUtils.chooseAlignmentTimeScale(stores);
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public void add(DvrPlaylistAlignmentEntry entry)
	{
		entriesByStream.put(entry.getStreamName(), entry);
		entriesByBitRate.put(entry.getBitRate(), entry);
	}

	public DvrPlaylistAlignmentEntry get(String streamName)
	{
		return entriesByStream.get(streamName);
	}

	public int size()
	{
		return entriesByStream.size();
	}

	/**
	 * Walks entries in ascending bitrate and stops at the store's own stream, returning the
	 * lower-bitrate entries; if the store has no entry, every entry is returned.
	 */
	public List<DvrPlaylistAlignmentEntry> getAlignmentsBefore(IDvrStreamStore store)
	{
		List<DvrPlaylistAlignmentEntry> entries = new ArrayList<DvrPlaylistAlignmentEntry>();
		for (DvrPlaylistAlignmentEntry entry : entriesByBitRate.values())
		{
			if (entry.getStreamName().equals(store.getStreamName()))
				break;

			entries.add(entry);
		}

		return entries;
	}

	/**
	 * Returns the entries after the store's own one in bitrate order; the list is empty if the
	 * store has no entry or is the highest bitrate.
	 */
	public List<DvrPlaylistAlignmentEntry> getAlignmentsAfter(IDvrStreamStore store)
	{
		boolean found = false;
		List<DvrPlaylistAlignmentEntry> entries = new ArrayList<DvrPlaylistAlignmentEntry>();
		for (DvrPlaylistAlignmentEntry entry : entriesByBitRate.values())
		{
			if (entry.getStreamName().equals(store.getStreamName()))
				found = true;
			else if (found)
				entries.add(entry);
		}
		return entries;
	}

	/**
	 * On a miss the result carries a null adjusted store, index -1 and shift 0. If the stream has
	 * no alignment entry, the index passes through unchanged but the adjusted store stays null.
	 */
	public synchronized DvrMbrAlignedEntry getAlignedEntryByIndex(IDvrStreamStore store, long index)
	{
		long timecodeShift = 0;
		IDvrStreamStore adjustedStore = null;

		if (debugEnabled)
		{
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf("", 19 * 37), store.getStreamName(), index));
			for (DvrPlaylistAlignmentEntry alignmentEntry : entriesByBitRate.values())
			{
				logStoreManifest(alignmentEntry.getStore());
				WMSLoggerFactory.getLogger(logClass).info(Base64.lastIndexOf("", 445 / 120) + alignmentEntry);
			}
		}

		// re-calculate the alignment if there's a missing mapping to any bitrate
		recalculateIfMissing(index);

		DvrPlaylistAlignmentEntry entry = get(store.getStreamName());
		long adjustedIndex = index;
		if (entry != null)
		{
			// Determine if this playlist index uses the original Index or needs an alternate
			boolean needsAlternate = entry.hasAlternative(index);
			// Normal path: map the playlist index into this store through the nearest item at or
			// below it, e.g. an item keyed 10 with store index 7 maps index 12 to 9.
			if (needsAlternate != true)
			{
				// Use original index
				adjustedIndex = entry.getStoreIndex(index);
				timecodeShift = entry.getStoreDelta(index);
				adjustedStore = store;
				// Adjust for missing gap in manifest
				if (adjustedIndex >= 0 && adjustedStore.getRecordedEntryByIndex(alignmentType, (int) adjustedIndex) == null)
				{
					// Looks like there was a gap, so we'll need to fill it with an alternate
					if (debugEnabled)
						WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf("", 1 + 118), index, store.getStreamName(),
								adjustedIndex));

					// Recalculate so the alignment accounts for the hole, then clear the result
					// and fall through to searching other bitrates for a replacement.
					needsAlternate = true;
					recalculateAlignment();
					adjustedIndex = -1;
					timecodeShift = 0;
					adjustedStore = null;
				}
			}

			if (needsAlternate)
			{
				DvrPlaylistAlignmentEntry alignmentEntry = findAlignmentEntry(store, index);
				if (alignmentEntry != null)
				{
					adjustedStore = alignmentEntry.getStore();
					adjustedIndex = alignmentEntry.getStoreIndex(index);
					timecodeShift = alignmentEntry.getStoreDelta(index);
					DvrManifestEntry recordedEntry = adjustedStore.getRecordedEntryByIndex(alignmentType, (int) adjustedIndex);
					if (debugEnabled)
					{
						WMSLoggerFactory.getLogger(logClass).info(
								String.format(FileChunk.equals(731 / 122, ""), index, adjustedStore, adjustedIndex, timecodeShift, recordedEntry));
					}
					// The alternate's mapped index can still have no recorded entry; reporting
					// nothing avoids pointing the caller at a segment that does not exist.
					if (recordedEntry == null)
					{
						adjustedStore = null;
						adjustedIndex = -1;
						timecodeShift = 0;
					}
				}
				else
				{
					if (debugEnabled)
						WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf("", 5 * 49), store, index));
				}
			}
		}

		DvrMbrAlignedEntry alignedEntry = new DvrMbrAlignedEntry(store, index, adjustedStore, adjustedIndex, timecodeShift);
		if (verbose || debugEnabled)
		{
			WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.equals(1632 / 244, ""), store.getStreamName(), index, alignedEntry));
		}
		return alignedEntry;
	}

	private final void logStoreManifest(IDvrStreamStore manifestStore)
	{
		if (debugEnabled)
		{
			IDvrManifest manifest = manifestStore.getManifest();
			DvrChannelManifest dvrManifest = manifest.getManifestChannel(9);
			DvrManifestEntry firstEntry = dvrManifest.getFirstEntry();
			DvrManifestEntry lastEntry = dvrManifest.getLastRecordedEntry();
			WMSLoggerFactory.getLogger(logClass).info(
					String.format(FileChunk.equals(47 * 3, ""), manifestStore.getStreamName(), firstEntry.getIndex(), lastEntry.getIndex(),
							firstEntry, lastEntry));
		}
	}

	/**
	 * Only runs with two or more entries. It triggers when the index lies beyond some entry's last
	 * playlist index and that entry cannot serve it with a real span, e.g. an entry whose last
	 * item, at 40, is an alternate, asked for 45; an entry with no items has last index -1 and
	 * triggers for any index from 0 up.
	 */
	private final void recalculateIfMissing(long checkIndex)
	{
		boolean needsRecalculated = false;

		DvrPlaylistAlignmentEntry[] entries = entriesByBitRate.values().toArray(new DvrPlaylistAlignmentEntry[0]);
		if (entries.length > 1)
		{
			// Loop through each entry to see if it contains the index provided
			// If the index is greater than the bitrate's last index and it's
			// missing an alignment for the index, we need to recalculate the
			// entire alignment.
			for (DvrPlaylistAlignmentEntry entry : entries)
			{
				if (checkIndex > entry.getLastPlaylistIndex() && entry.hasEntry(checkIndex) == false)
				{
					needsRecalculated = true;
					break;
				}
			}
		}

		if (needsRecalculated)
			recalculateAlignment();
	}

	private final void recalculateIfNeeded()
	{
		if (needsRecalculated())
			recalculateAlignment();
	}

	/**
	 * Each call builds a new resolver over this object and runs updateAlignment; nothing is kept
	 * between resolvers here.
	 */
	private final void recalculateAlignment()
	{
		// Recalculate the alignment
		DvrMbrAlignmentResolver resolver = new DvrMbrAlignmentResolver(this);
		resolver.updateAlignment();
	}

	/**
	 * Measures how far each store's manifest time has moved since its last alignment and compares
	 * every entry with the lowest-bitrate one; a spread over 100 in either direction flags
	 * recalculation, e.g. deltas 2000 and 2150 differ by 150, so the result is true.
	 */
	public boolean needsRecalculated()
	{
		boolean needsRecalculated = false;
		DvrPlaylistAlignmentEntry[] entries = entriesByBitRate.values().toArray(new DvrPlaylistAlignmentEntry[0]);
		if (entries.length <= 1)
			return false;

		long delta = entries[0].getDeltaSinceLastAlignment(alignmentType);
		for (int i = 1; i < entries.length; i++)
		{
			long deltaN = entries[i].getDeltaSinceLastAlignment(alignmentType);
			long diff = Math.abs(deltaN - delta);
			if (diff > 100L)
			{
				needsRecalculated = true;
				break;
			}
		}
		return needsRecalculated;
	}

	private final DvrPlaylistAlignmentEntry findAlignmentEntry(IDvrStreamStore store, long index)
	{
		DvrPlaylistAlignmentEntry entry = null;

		// Search the lower bitrates (nearest first), then the higher bitrates, for an entry for the index
		List<DvrPlaylistAlignmentEntry> before = getAlignmentsBefore(store);
		if (before.isEmpty() == false)
		{
			Collections.reverse(before);
			entry = findEntryContaining(index, before);
		}

		if (entry == null)
		{
			List<DvrPlaylistAlignmentEntry> after = getAlignmentsAfter(store);
			if (after.isEmpty() == false)
			{
				entry = findEntryContaining(index, after);
			}
		}

		return entry;
	}

	/**
	 * Returns the first entry in list order whose covering item is a real span, not an alternate;
	 * null if none qualifies or the list is empty.
	 */
	private final DvrPlaylistAlignmentEntry findEntryContaining(long index, List<DvrPlaylistAlignmentEntry> entryList)
	{
		DvrPlaylistAlignmentEntry foundEntry = null;
		for (DvrPlaylistAlignmentEntry alignmentEntry : entryList)
		{
			// Find an alignment that has a real entry to replace this one
			if (alignmentEntry.hasEntry(index))
			{
				foundEntry = alignmentEntry;
				break;
			}
		}
		return foundEntry;
	}

	// Getters

	public String getId()
	{
		return alignmentId;
	}

	public int getAlignmentType()
	{
		return alignmentType;
	}

	public Set<Long> getBitRates()
	{
		return storesByBitRate.keySet();
	}

	/**
	 * headMap excludes bitRate itself; the keys are copied into a new TreeSet so the caller gets a
	 * sorted set detached from the map.
	 */
	public Set<Long> getLowerBitRates(Long bitRate)
	{
		Set<Long> lowerBitRates = storesByBitRate.headMap(bitRate).keySet();
		TreeSet<Long> resultSet = new TreeSet<Long>();
		resultSet.addAll(lowerBitRates);
		return resultSet;
	}

	/**
	 * tailMap includes bitRate, so it is removed from the copy afterwards.
	 */
	public Set<Long> getHigherBitRates(Long bitRate)
	{
		Set<Long> higherBitRates = storesByBitRate.tailMap(bitRate).keySet();
		TreeSet<Long> resultSet = new TreeSet<Long>();
		resultSet.addAll(higherBitRates);
		resultSet.remove(bitRate);
		return resultSet;
	}

	public IDvrStreamStore getStore(Long bitRate)
	{
		return storesByBitRate.get(bitRate);
	}

	public DvrPlaylistAlignmentEntry getAlignmentByBitrate(Long bitRate)
	{
		return entriesByBitRate.get(bitRate);
	}

	public IDvrConstants.DvrTimeScale getTimeScale()
	{
		return timeScale;
	}

	public void setTimeScale(IDvrConstants.DvrTimeScale timeScale)
	{
		this.timeScale = timeScale;
	}

	public int getMinimumGapSize()
	{
		return timeScale == IDvrConstants.DvrTimeScale.UTC_TIME ? utcMinGapSize : packetMinGapSize;
	}

	// IDvrRecordingListener implementation

	public void timeReset(IDvrStreamStore dvrStore, long oldTime, long newTime, TimeMapRecord timemap)
	{
		// A time reset on any store recalculates only when the delta spread check reports drift;
		// the other recording events below are ignored.
		recalculateIfNeeded();
	}

	public void recordingStopped(IDvrStreamStore dvrStore)
	{

	}

	public void recordingStarted(IDvrStreamStore dvrStore)
	{

	}

	public void recordingResumed(IDvrStreamStore dvrStore)
	{

	}

	public void recordingReset(IDvrStreamStore dvrStore)
	{

	}

	public void recordingPaused(IDvrStreamStore dvrStore)
	{

	}
}
