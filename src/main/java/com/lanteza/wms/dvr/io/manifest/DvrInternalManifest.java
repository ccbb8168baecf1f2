/*
 * Holds a DVR manifest in memory as a map from entry type to channel manifest, with one channel
 * created for each of CHANNEL_TYPES. Most queries look up a channel and delegate, returning null,
 * 0, an empty list or the given time for an unknown type. The mutating methods and the index
 * counters synchronize on the manifest, while the plain lookups do not. serialize and deserialize
 * carry all channels as a leading byte, a count and length-prefixed channel blobs, and the inner
 * time map converts other time scales into DVR time from the time-map channel.
 */
package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.wms.dvr.DvrChannelManifest;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestEntryRange;
import com.lanteza.wms.dvr.DvrManifestEntryRangeGroup;
import com.lanteza.wms.dvr.DvrManifestOnMetadataEntry;
import com.lanteza.wms.dvr.DvrManifestTimeMapEntry;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrTimeMap;
import com.lanteza.wms.dvr.TimeMapRecord;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * In-memory DVR manifest: one channel manifest for each entry type
 * (0 onMetadata, 8 audio, 9 video, 18 data, 998 time map, 999 codec).
 */
public class DvrInternalManifest implements IDvrManifest
{
	private static final Class<DvrInternalManifest> loggerClass = DvrInternalManifest.class;

	/**
	 * The constructor and a replacing import create channels only for these types, so
	 * addToManifest ignores entries of any other type unless deserialize has added that type.
	 */
	public static final int[] CHANNEL_TYPES = {0, 8, 9, 18, 998, 999};
	/**
	 * Types that carry media chunks. Chunk indexing, purge planning and the time map's end time
	 * look only at these.
	 */
	protected static final int[] CHUNK_TYPES = {8, 9, 18};

	/**
	 * TreeMap keeps channels ordered by type, which fixes the order in which serialize writes
	 * them.
	 */
	protected final TreeMap<Integer, DvrChannelManifest> channels = new TreeMap<Integer, DvrChannelManifest>();
	/**
	 * The time map reads channel 998 of this manifest whenever it is queried, so it reflects the
	 * current entries.
	 */
	protected final DvrTimeMap timeMap = new DvrTimeMap();

	public DvrInternalManifest()
	{
		for (int type : CHANNEL_TYPES)
			channels.put(type, new DvrChannelManifest(type, false, 0, 0));
	}

	public void initialize()
	{
	}

	public void refreshManifest()
	{
	}

	/**
	 * Returns null for a type outside the map; the two DVR manifest constructors call it only with
	 * CHANNEL_TYPES.
	 */
	public DvrChannelManifest getManifestChannel(int type)
	{
		return channels.get(type);
	}

	/**
	 * With replace, every channel is swapped for a fresh empty one first; without it, the other
	 * manifest's entries are added on top of what is already held.
	 */
	public synchronized void importManifest(IDvrManifest manifest, boolean replace)
	{
		if (manifest == null)
			return;
		if (replace)
		{
			for (int type : CHANNEL_TYPES)
				channels.put(type, new DvrChannelManifest(type, false, 0, 0));
		}
		// Entries go through the overridable addToManifest, so in DvrPersistedManifest an import
		// is also handed to the persister.
		for (int type : CHANNEL_TYPES)
			addToManifest(manifest.getRecordedEntries(type));
	}

	public synchronized void addToManifest(List<DvrManifestEntry> entries)
	{
		if (entries == null)
			return;
		for (DvrManifestEntry entry : entries)
		{
			// Null entries and entries whose type has no channel are skipped without error.
			DvrChannelManifest channel = (entry == null) ? null : channels.get(entry.getType());
			if (channel != null)
				channel.addToManifest(entry);
		}
	}

	public synchronized List<DvrManifestEntry> purgeEntries(DvrManifestEntryRangeGroup ranges)
	{
		List<DvrManifestEntry> removed = new ArrayList<DvrManifestEntry>();
		if (ranges == null)
			return removed;
		// Each range is applied to the channel of its own type, and removed entries from all
		// channels are collected into one list, which is empty when ranges is null.
		for (DvrManifestEntryRange range : ranges.ranges)
		{
			DvrChannelManifest channel = channels.get(range.getType());
			if (channel != null)
				removed.addAll(channel.remove(range));
		}
		return removed;
	}

	/**
	 * For each chunk type, plans removal of all but the newest retainedSize entries. With 10
	 * entries and retainedSize 3, purgeCount is 7 and entry 7 is the first kept. When every entry
	 * is to go, the bound is Long.MAX_VALUE; a negative retainedSize counts as 0.
	 */
	public synchronized DvrManifestEntryRangeGroup getEntriesToPurge(int retainedSize)
	{
		DvrManifestEntryRangeGroup group = new DvrManifestEntryRangeGroup();
		// Only the audio, video and data channels are planned for purge here; onMetadata, time map
		// and codec entries are left alone.
		for (int type : CHUNK_TYPES)
		{
			List<DvrManifestEntry> entries = channels.get(type).getRecordedEntries();
			int purgeCount = entries.size() - Math.max(retainedSize, 0);
			if (purgeCount <= 0)
				continue;
			// everything that ends before the first retained entry starts
			long purgeBefore = (purgeCount < entries.size()) ? entries.get(purgeCount).getStartTimecode() + 1 : Long.MAX_VALUE;
			group.addRange(channels.get(type).getLiveRangeEndingBeforeTime(purgeBefore));
		}
		return group;
	}

	/**
	 * Layout: the byte 1, the channel count as an int, then for each channel in type order its
	 * length as an int followed by channel.serialize(headerOnly). A failure is logged, and
	 * whatever was already buffered is returned.
	 */
	public synchronized byte[] serialize(boolean headerOnly)
	{
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bo);
		try
		{
			out.writeByte(1);
			out.writeInt(channels.size());
			for (DvrChannelManifest channel : channels.values())
			{
				byte[] data = channel.serialize(headerOnly);
				out.writeInt(data.length);
				out.write(data);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error("serialize: " + e.toString());
		}
		return bo.toByteArray();
	}

	/**
	 * Reads the serialize layout and ignores the leading byte. Channels are built into a separate
	 * map and merged only after every blob has parsed, so a truncated buffer leaves the current
	 * channels untouched. Loaded channels replace those of the same type, and types absent from
	 * the buffer keep their current channel.
	 */
	public synchronized void deserialize(byte[] buf)
	{
		try
		{
			ByteBuffer bb = ByteBuffer.wrap(buf);
			bb.get();
			int count = bb.getInt();
			TreeMap<Integer, DvrChannelManifest> loaded = new TreeMap<Integer, DvrChannelManifest>();
			for (int i = 0; i < count; i++)
			{
				byte[] data = new byte[bb.getInt()];
				bb.get(data);
				DvrChannelManifest channel = new DvrChannelManifest(0, false, 0, 0);
				channel.deserialize(data);
				loaded.put(channel.getType(), channel);
			}
			channels.putAll(loaded);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error("deserialize: " + e.toString());
		}
	}

	/**
	 * Returns the same inner object each time; it reads channel 998 on each query instead of
	 * holding a copy.
	 */
	public IDvrTimeMap getTimeMap()
	{
		return this.timeMap;
	}

	public boolean hasVideo()
	{
		// The channel for type 9 is created in the constructor, so no null check is made here or
		// in the three methods below.
		return !channels.get(9).isEmpty();
	}

	public boolean hasAudio()
	{
		return !channels.get(8).isEmpty();
	}

	public boolean hasData()
	{
		return !channels.get(18).isEmpty();
	}

	public boolean hasOnMetadata()
	{
		return !channels.get(0).isEmpty();
	}

	/**
	 * Next free index of a channel: 0 when it is empty, otherwise one past the last recorded
	 * index, so last index 41 gives 42.
	 */
	private final int nextIndex(int type)
	{
		DvrChannelManifest channel = channels.get(type);
		return channel.isEmpty() ? 0 : channel.getLastRecordedIndex() + 1;
	}

	/**
	 * Audio, video and data share one index sequence. The result is the largest next index among
	 * them, so next indexes 12, 15 and 0 give 15.
	 */
	public synchronized int getNextChunkIndex()
	{
		int next = 0;
		for (int type : CHUNK_TYPES)
			next = Math.max(next, nextIndex(type));
		return next;
	}

	public synchronized int getNextCodecIndex()
	{
		return nextIndex(999);
	}

	public synchronized int getNextMetadataIndex()
	{
		return nextIndex(0);
	}

	public synchronized int getNextTimeMapIndex()
	{
		return nextIndex(998);
	}

	/**
	 * For the time queries below, an unknown type falls back to 0 here and to the given time in
	 * the three that follow.
	 */
	public long getDvrTime(int type)
	{
		DvrChannelManifest channel = channels.get(type);
		return channel == null ? 0 : channel.getDvrTime();
	}

	public long getClosestStartTime(int type, long startTime)
	{
		DvrChannelManifest channel = channels.get(type);
		return channel == null ? startTime : channel.getClosestStartTime(startTime);
	}

	public long expandStartTime(int type, long startTime)
	{
		DvrChannelManifest channel = channels.get(type);
		return channel == null ? startTime : channel.expandStartTime(startTime);
	}

	public long expandEndTime(int type, long endTime)
	{
		DvrChannelManifest channel = channels.get(type);
		return channel == null ? endTime : channel.expandEndTime(endTime);
	}

	/**
	 * Codec in force at dvrTime: the last codec entry starting at or before it, or the first codec
	 * entry when dvrTime precedes them all. The cast relies on channel 999 holding codec entries.
	 */
	public DvrManifestCodecEntry getCodecEntryForTime(long dvrTime)
	{
		DvrManifestEntry entry = channels.get(999).getRecordedEntryStartingBeforeTime(dvrTime, true);
		if (entry == null)
			entry = channels.get(999).getFirstEntry();
		return (DvrManifestCodecEntry)entry;
	}

	/**
	 * The same lookup as getCodecEntryForTime, done on the onMetadata channel.
	 */
	public DvrManifestOnMetadataEntry getMetadataEntryForTime(long dvrTime)
	{
		DvrManifestEntry entry = channels.get(0).getRecordedEntryStartingBeforeTime(dvrTime, true);
		if (entry == null)
			entry = channels.get(0).getFirstEntry();
		return (DvrManifestOnMetadataEntry)entry;
	}

	public DvrManifestEntry getFirstEntry(int type)
	{
		DvrChannelManifest channel = channels.get(type);
		return channel == null ? null : channel.getFirstEntry();
	}

	public DvrManifestEntry getLastRecordedEntry(int type)
	{
		DvrChannelManifest channel = channels.get(type);
		return channel == null ? null : channel.getLastRecordedEntry();
	}

	public DvrManifestEntry getRecordedEntryByIndex(int type, int index)
	{
		DvrChannelManifest channel = channels.get(type);
		return channel == null ? null : channel.getRecordedEntryByIndex(index);
	}

	public DvrManifestEntry getRecordedEntryByTimeKey(int type, long timecode)
	{
		DvrChannelManifest channel = channels.get(type);
		return channel == null ? null : channel.getRecordedEntryByTimeKey(timecode);
	}

	public List<DvrManifestEntry> getRecordedEntries(int type)
	{
		DvrChannelManifest channel = channels.get(type);
		return channel == null ? new ArrayList<DvrManifestEntry>() : channel.getRecordedEntries();
	}

	public List<DvrManifestEntry> getRecordedEntries(int type, long startTime)
	{
		DvrChannelManifest channel = channels.get(type);
		return channel == null ? new ArrayList<DvrManifestEntry>() : channel.getRecordedEntries(startTime);
	}

	public List<DvrManifestEntry> getRecordedEntries(int type, long startTime, long endTime)
	{
		DvrChannelManifest channel = channels.get(type);
		return channel == null ? new ArrayList<DvrManifestEntry>() : channel.getRecordedEntries(startTime, endTime);
	}

	public List<DvrManifestEntry> getRecordedEntriesInRange(DvrManifestEntryRange range)
	{
		// A null range, a range of an unknown type, or an empty range yields an empty list;
		// otherwise the entries between its start and end index are returned.
		DvrChannelManifest channel = (range == null) ? null : channels.get(range.getType());
		if (channel == null || range.isEmpty())
			return new ArrayList<DvrManifestEntry>();
		return channel.getRecordedEntriesInRange(range.getStartIndex(), range.getEndIndex());
	}

	public List<DvrManifestEntry> getRecordedEntriesWithLimit(int type, long startTime, int limit)
	{
		DvrChannelManifest channel = channels.get(type);
		return channel == null ? new ArrayList<DvrManifestEntry>() : channel.getRecordedEntriesWithLimit(startTime, limit);
	}

	public List<DvrManifestEntry> getLiveEntries(int type, long startTime)
	{
		DvrChannelManifest channel = channels.get(type);
		return channel == null ? new ArrayList<DvrManifestEntry>() : channel.getLiveEntries(startTime);
	}

	public List<DvrManifestEntry> getLiveEntriesWithLimit(int type, long startTime, int limit)
	{
		DvrChannelManifest channel = channels.get(type);
		return channel == null ? new ArrayList<DvrManifestEntry>() : channel.getLiveEntriesWithLimit(startTime, limit);
	}

	public int getNumberLiveEntries(int type, long startTime)
	{
		DvrChannelManifest channel = channels.get(type);
		return channel == null ? 0 : channel.getNumberLiveEntries(startTime);
	}

	public int getNumberRecordedEntries(int type, long startTime, long endTime)
	{
		DvrChannelManifest channel = channels.get(type);
		return channel == null ? 0 : channel.getNumberRecordedEntries(startTime, endTime);
	}

	/**
	 * The time map of this manifest, read from its time map channel (998).
	 */
	protected class DvrTimeMap implements IDvrTimeMap
	{
		/**
		 * Rebuilt from channel 998 on every call, skipping entries without a mapping, and kept in
		 * channel order; findRecord keeps the last match in that order.
		 */
		public List<TimeMapRecord> getTimeMap()
		{
			List<TimeMapRecord> records = new ArrayList<TimeMapRecord>();
			for (DvrManifestEntry entry : channels.get(998).getRecordedEntries())
			{
				TimeMapRecord record = ((DvrManifestTimeMapEntry)entry).getTimeMapping();
				if (record != null)
					records.add(record);
			}
			return records;
		}

		private final long scaleTime(TimeMapRecord record, IDvrConstants.DvrTimeScale timeScale)
		{
			// DVR_TIME and any scale without its own case use dvrTime.
			switch (timeScale)
			{
				case PACKET_TIME:
					return record.packetTimecode;
				case UTC_TIME:
					return record.utcTimecode;
				default:
					return record.dvrTime;
			}
		}

		// the last record whose start on the given time scale is at or before time
		private final TimeMapRecord findRecord(long time, IDvrConstants.DvrTimeScale timeScale)
		{
			// Stays null when there are no records or every record starts after time.
			TimeMapRecord found = null;
			for (TimeMapRecord record : getTimeMap())
			{
				if (scaleTime(record, timeScale) <= time)
					found = record;
			}
			return found;
		}

		/**
		 * DVR time is the matched record's dvrTime plus the offset from its start on the given
		 * scale: a record with utcTimecode 1000 and dvrTime 50 maps UTC 1300 to 350. A time before
		 * every record is offset from the first record, giving a value below its dvrTime, and with
		 * no records the time comes back unchanged.
		 */
		public long toDvr(long time, IDvrConstants.DvrTimeScale timeScale)
		{
			if (timeScale == null || timeScale == IDvrConstants.DvrTimeScale.DVR_TIME)
				return time;
			TimeMapRecord record = findRecord(time, timeScale);
			if (record == null)
			{
				List<TimeMapRecord> records = getTimeMap();
				if (records.isEmpty())
					return time;
				record = records.get(0);
			}
			return record.dvrTime + (time - scaleTime(record, timeScale));
		}

		/**
		 * True when some record starts at or before time and the converted DVR time does not pass
		 * the largest DVR time of the audio, video and data channels. For example, 350 against
		 * channel DVR times 300 and 400 is contained.
		 */
		public boolean containsTime(long time, IDvrConstants.DvrTimeScale timeScale)
		{
			if (findRecord(time, timeScale) == null)
				return false;
			long dvrTime = toDvr(time, timeScale);
			long endTime = 0;
			for (int type : CHUNK_TYPES)
				endTime = Math.max(endTime, channels.get(type).getDvrTime());
			return dvrTime <= endTime;
		}

		/**
		 * The time-map lookups below delegate to channel 998, and range results are cast to
		 * time-map entries.
		 */
		public DvrManifestEntry getLastRecordedEntry()
		{
			return channels.get(998).getLastRecordedEntry();
		}

		public DvrManifestEntry getRecordedEntryStartingBeforeTime(long startTime, boolean equalsOk)
		{
			return channels.get(998).getRecordedEntryStartingBeforeTime(startTime, equalsOk);
		}

		public List<DvrManifestTimeMapEntry> getRecordedEntriesInRange(int firstIndex, int lastIndex)
		{
			List<DvrManifestTimeMapEntry> entries = new ArrayList<DvrManifestTimeMapEntry>();
			for (DvrManifestEntry entry : channels.get(998).getRecordedEntriesInRange(firstIndex, lastIndex))
				entries.add((DvrManifestTimeMapEntry)entry);
			return entries;
		}
	}
}
