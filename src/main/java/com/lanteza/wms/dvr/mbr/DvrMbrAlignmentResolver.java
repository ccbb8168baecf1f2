/*
 * Builds, for every bitrate of a DVR recording, a playlist alignment that maps client chunk
 * numbers and client times onto recorded chunks, and fills a bitrate's holes with chunks borrowed
 * from other bitrates. Each store's manifest and time map are turned into a DvrChunkSpans set;
 * gaps inside each set and at its ends are then found against the earliest start and latest end
 * across all sets. Gap portions that every set shares are removed, because no bitrate could fill
 * them. The remaining spans and gaps are walked in order to fill a DvrPlaylistAlignmentEntry per
 * bitrate. Span sets are matched to bitrates by their position in the iteration order of
 * getBitRates.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestTimeMapEntry;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.IDvrTimeMap;
import com.lanteza.wms.dvr.TimeMapRecord;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class DvrMbrAlignmentResolver
{

	/**
	 * Copied from the alignment once, in the constructor; isGapLongEnough and the head test of the
	 * gap-filling loops use this copy, while other steps re-read the alignment's value on each
	 * call.
	 */
	private int minimumGapSize;

	private DvrMbrPlaylistAlignment alignment;
	private boolean logSpans = false;
	private boolean logDetails = false;
	private boolean logGapDetails = false;

	/**
	 * When true, log writes to standard output instead of the class logger.
	 */
	private boolean logToSystem = false;
	private static final Class<DvrMbrAlignmentResolver> loggerClass = DvrMbrAlignmentResolver.class;

	/**
	 * Each logging flag keeps false unless the alignment's properties hold a boolean under its
	 * key, because the current field value is passed as the default.
	 */
	public DvrMbrAlignmentResolver(DvrMbrPlaylistAlignment alignment)
	{
		this.alignment = alignment;

		minimumGapSize = alignment.getMinimumGapSize();

		WMSProperties props = alignment.getProperties();
		logSpans = props.getPropertyBoolean(FileChunk.equals(88 - 34, ""), logSpans);
		logDetails = props.getPropertyBoolean(FileChunk.equals(-47 - 47, ""), logDetails);
		logGapDetails = props.getPropertyBoolean(Base64.lastIndexOf("", 16 - -35), logGapDetails);
		logToSystem = props.getPropertyBoolean(FileChunk.equals(29 - 43, ""), logToSystem);
	}

	public boolean isLogToSystem()
	{
		return logToSystem;
	}

	/**
	 * Replaces all four logging flags at once, overriding whatever the constructor read from the
	 * properties.
	 */
	public void setLogging(boolean logToSystem, boolean logSpans, boolean logDetails, boolean logGapDetails)
	{
		this.logToSystem = logToSystem;
		this.logSpans = logSpans;
		this.logDetails = logDetails;
		this.logGapDetails = logGapDetails;
	}

	/**
	 * The order of these steps matters: gap detection needs the spans, removeDuplicateGaps needs
	 * every set's gaps, and the playlist map consumes the reduced gaps. Each call appends new
	 * DvrPlaylistAlignmentEntry objects to the alignment, with chunk numbering that starts at
	 * zero.
	 */
	public void createAlignment()
	{
		DvrChunkSpans[] spansSets = getStoreSpans();

		deduceInteriorGaps(spansSets);

		deduceExteriorGaps(spansSets);

		removeDuplicateGaps(spansSets);

		createPlaylistMap(spansSets);
	}

	/**
	 * Same pipeline as createAlignment, but spans start after each bitrate's last aligned chunk
	 * and are appended to that bitrate's existing entry, so createAlignment must have run for
	 * every bitrate first.
	 */
	public void updateAlignment()
	{
		DvrChunkSpans[] spansSets = getStoreSpansUpdate();

		deduceInteriorGaps(spansSets);

		deduceExteriorGaps(spansSets);

		removeDuplicateGaps(spansSets);

		updatePlaylistMap(spansSets);
	}

	/**
	 * The array has one slot per bitrate. Slots are filled in order, and a bitrate whose store is
	 * null takes no slot, so the slots left at the end of the array stay null.
	 */
	public DvrChunkSpans[] getStoreSpans()
	{
		Set<Long> bitRates = alignment.getBitRates();

		DvrChunkSpans[] spansSets = new DvrChunkSpans[bitRates.size()];
		int spansSetsIndex = 0;
		for (Long bitRate : bitRates)
		{
			IDvrStreamStore store = alignment.getStore(bitRate);
			if (store == null)
				continue;
			spansSets[spansSetsIndex] = buildSpans(store, alignment.getAlignmentType());

			if (logSpans)
				logSpanSet(Base64.lastIndexOf("", 29 + 24) + store.getContextStr(), spansSets[spansSetsIndex]);

			spansSetsIndex++;
		}

		// Runs a second pass so that every set is logged again once all of them are built. The
		// index is advanced the same way as in the build loop, so each store is paired with the
		// set built from it.
		if (logSpans)
		{
			spansSetsIndex = 0;
			for (Long bitRate : bitRates)
			{
				IDvrStreamStore store = alignment.getStore(bitRate);
				if (store == null)
					continue;
				logSpanSet(Base64.lastIndexOf("", 51 - -9) + store.getContextStr(), spansSets[spansSetsIndex]);

				spansSetsIndex++;
			}
		}

		return spansSets;
	}

	/**
	 * Unlike getStoreSpans, each set covers only chunks recorded after the existing alignment
	 * entry's last aligned store index.
	 */
	public DvrChunkSpans[] getStoreSpansUpdate()
	{
		Set<Long> bitRates = alignment.getBitRates();

		DvrChunkSpans[] spansSets = new DvrChunkSpans[bitRates.size()];
		int spansSetsIndex = 0;
		for (Long bitRate : bitRates)
		{
			DvrPlaylistAlignmentEntry entry = alignment.getAlignmentByBitrate(bitRate);
			IDvrStreamStore store = alignment.getStore(bitRate);
			if (store == null)
				continue;
			spansSets[spansSetsIndex] = buildSpansFromEntry(entry, store, alignment.getAlignmentType());

			if (logSpans)
				logSpanSet(FileChunk.equals(52 - 29, "") + store.getContextStr(), spansSets[spansSetsIndex]);

			spansSetsIndex++;
		}

		if (logSpans)
		{
			spansSetsIndex = 0;
			for (Long bitRate : bitRates)
			{
				IDvrStreamStore store = alignment.getStore(bitRate);
				if (store == null)
					continue;
				logSpanSet(Base64.lastIndexOf("", 19 + 27) + store.getContextStr(), spansSets[spansSetsIndex]);

				spansSetsIndex++;
			}
		}

		return spansSets;
	}

	/**
	 * Logs each span with its position, then the set's gaps, with the set's identifier added to
	 * the context.
	 */
	private final void logSpanSet(String contextId, DvrChunkSpans spansSet)
	{
		int size = spansSet.size();
		for (int i = 0; i < size; i++)
		{
			DvrChunkSpan span = spansSet.get(i);
			String pStr = String.format(Base64.lastIndexOf("", 54 - -57), contextId, spansSet.identifier, i, span);
			log(pStr);
		}

		TreeSet<DvrSpanGap> spanSetGaps = spansSet.gaps;

		contextId += " " + spansSet.identifier;
		logGapSet(contextId, spanSetGaps);
	}

	private final void logGapSet(String logCtx, TreeSet<DvrSpanGap> gapSet)
	{
		for (DvrSpanGap gap : gapSet)
		{
			String pStr = String.format(Base64.lastIndexOf("", 11 * 17), logCtx, gap);
			log(pStr);
		}
	}

	/**
	 * Splits the store's recorded chunks into spans, one per time map entry, from the first
	 * recorded entry to the last. Span i covers chunks chunkIndexes[i] through
	 * chunkIndexes[i+1]-1. Its duration is the distance to the next boundary's dvrTime, and the
	 * last span ends at the last entry's stop timecode. Example: time map entries at dvrTime 0
	 * (chunk 0) and 6000 (chunk 3), first entry start 0, last entry index 4 stopping at 9000. This
	 * gives durations [6000, 3000] and indexes [0, 3, 5], so the spans are chunks 0–2 lasting 6000
	 * and chunks 3–4 lasting 3000.
	 */
	private final DvrChunkSpans buildSpans(IDvrStreamStore store, int manifestNumber)
	{
		long endTime;
		// Holds the store's monitor while reading the manifest and time map, so code that
		// synchronizes on the same store cannot change them between these reads.
		synchronized (store)
		{
			DvrChunkSpans spansSet = new DvrChunkSpans(store.getStreamName());
			IDvrManifest primaryManifest = store.getManifest();
			DvrManifestEntry startEntry = primaryManifest.getFirstEntry(manifestNumber);
			DvrManifestEntry endEntry = primaryManifest.getLastRecordedEntry(manifestNumber);

			// A store with nothing recorded for this manifest yields an empty set, which
			// deduceExteriorGaps later marks as one gap over the whole range.
			if (startEntry == null || endEntry == null)
				return spansSet;

			IDvrTimeMap primaryTimeMap = primaryManifest.getTimeMap();
			// The time map entry that starts at or before the first chunk is taken, so that the
			// first span has a time mapping even when the first chunk falls inside a time map
			// interval.
			DvrManifestTimeMapEntry priorEntry = (DvrManifestTimeMapEntry) primaryTimeMap.getRecordedEntryStartingBeforeTime(startEntry.getStartTimecode(), true);
			DvrManifestTimeMapEntry lastEntry = (DvrManifestTimeMapEntry) primaryTimeMap.getLastRecordedEntry();
			List<DvrManifestTimeMapEntry> entryList = primaryTimeMap.getRecordedEntriesInRange(priorEntry.getIndex(), lastEntry.getIndex());

			int entryCount = entryList.size();
			long[] durations = new long[entryCount];
			// Has one more slot than there are entries, so that the last span's end index can be
			// read as chunkIndexes[i+1]-1.
			long[] chunkIndexes = new long[entryCount + 1];

			long lastEndTime = startEntry.getStartTimecode();
			chunkIndexes[0] = startEntry.getIndex();

			for (int i = 1; i < entryCount; i++)
			{
				DvrManifestTimeMapEntry timeMapEntry = entryList.get(i);
				TimeMapRecord record = timeMapEntry.getTimeMapping();

				endTime = record.dvrTime;

				int chunkIndex = timeMapEntry.getChunkIndex();
				DvrManifestEntry manifestEntry = primaryManifest.getRecordedEntryByIndex(manifestNumber, chunkIndex);
				if (logDetails)
				{
					String pStr = String.format(FileChunk.equals(32 - 9, ""), record, manifestEntry);
					log(pStr);
				}

				// If a boundary's chunk has no recorded entry, its slots stay zero and lastEndTime
				// is not moved, so that stretch of time is counted in the next recorded boundary's
				// duration.
				if (manifestEntry == null)
					continue;

				chunkIndexes[i] = chunkIndex;
				durations[i - 1] = endTime - lastEndTime;
				lastEndTime = endTime;
			}

			endTime = endEntry.getStopTimecode();
			durations[entryCount - 1] = (endTime - lastEndTime);
			chunkIndexes[entryCount] = (endEntry.getIndex() + 1L);

			for (int i = 0; i < entryCount; i++)
			{
				DvrManifestTimeMapEntry mapEntry = entryList.get(i);
				TimeMapRecord record = mapEntry.getTimeMapping();

				DvrChunkSpan span = DvrChunkSpan.create(record);
				span.duration = durations[i];
				span.startIndex = chunkIndexes[i];
				span.endIndex = (chunkIndexes[(i + 1)] - 1L);

				// The first time map entry may start before the first recorded chunk, so its times
				// are raised to the chunk's own start times.
				if (i == 0)
				{
					span.dvrTime = Math.max(span.dvrTime, startEntry.getStartTimecode());
					span.utcTimecode = Math.max(span.utcTimecode, startEntry.getUtcStartTime());
					span.packetTimecode = Math.max(span.packetTimecode, startEntry.getPacketStartTime());
				}
				spansSet.addSpan(span);
			}

			return spansSet;
		}
	}

	/**
	 * Same span construction as buildSpans, but it starts at the chunk after the entry's last
	 * aligned store index. When that chunk is not yet recorded, it returns an empty set.
	 */
	private final DvrChunkSpans buildSpansFromEntry(DvrPlaylistAlignmentEntry entry, IDvrStreamStore store, int alignmentType)
	{
		long endTime;
		synchronized (store)
		{
			DvrChunkSpans spansSet = new DvrChunkSpans(store.getStreamName());
			IDvrManifest primaryManifest = store.getManifest();

			int chunkIndex = entry.getLastAlignmentStoreIndex();
			DvrManifestEntry startEntry = primaryManifest.getRecordedEntryByIndex(alignmentType, chunkIndex + 1);

			DvrManifestEntry endEntry = primaryManifest.getLastRecordedEntry(alignmentType);

			if (startEntry == null || endEntry == null)
				return spansSet;

			IDvrTimeMap primaryTimeMap = primaryManifest.getTimeMap();
			DvrManifestTimeMapEntry priorEntry = (DvrManifestTimeMapEntry) primaryTimeMap.getRecordedEntryStartingBeforeTime(startEntry.getStartTimecode(), true);
			DvrManifestTimeMapEntry lastEntry = (DvrManifestTimeMapEntry) primaryTimeMap.getLastRecordedEntry();
			List<DvrManifestTimeMapEntry> entryList = primaryTimeMap.getRecordedEntriesInRange(priorEntry.getIndex(), lastEntry.getIndex());

			int entryCount = entryList.size();
			long[] durations = new long[entryCount];
			long[] chunkIndexes = new long[entryCount + 1];

			long lastEndTime = startEntry.getStartTimecode();
			chunkIndexes[0] = startEntry.getIndex();

			for (int i = 1; i < entryCount; i++)
			{
				DvrManifestTimeMapEntry timeMapEntry = entryList.get(i);
				TimeMapRecord record = timeMapEntry.getTimeMapping();

				endTime = record.dvrTime;

				chunkIndex = timeMapEntry.getChunkIndex();
				DvrManifestEntry manifestEntry = primaryManifest.getRecordedEntryByIndex(alignmentType, chunkIndex);

				if (logDetails)
				{
					String pStr = String.format(FileChunk.equals(89 - 11, ""), record, manifestEntry);
					log(pStr);
				}

				if (manifestEntry == null)
					continue;

				chunkIndexes[i] = chunkIndex;
				durations[i - 1] = endTime - lastEndTime;
				lastEndTime = endTime;
			}

			endTime = endEntry.getStopTimecode();
			durations[entryCount - 1] = (endTime - lastEndTime);
			chunkIndexes[entryCount] = (endEntry.getIndex() + 1L);

			for (int i = 0; i < entryCount; i++)
			{
				DvrManifestTimeMapEntry mapEntry = entryList.get(i);
				TimeMapRecord record = mapEntry.getTimeMapping();

				DvrChunkSpan span = DvrChunkSpan.create(record);
				span.duration = durations[i];
				span.startIndex = chunkIndexes[i];
				span.endIndex = (chunkIndexes[(i + 1)] - 1L);

				if (i == 0)
				{
					span.dvrTime = Math.max(span.dvrTime, startEntry.getStartTimecode());
					span.utcTimecode = Math.max(span.utcTimecode, startEntry.getUtcStartTime());
					span.packetTimecode = Math.max(span.packetTimecode, startEntry.getPacketStartTime());
				}
				spansSet.addSpan(span);
			}

			return spansSet;
		}
	}

	/**
	 * Looks for a chunk at the given time in other bitrates. It tries the lower-bitrate set first,
	 * from its last element back to its first, and then the higher-bitrate set in iteration order.
	 * The first store that returns an entry wins, and the entry is returned together with that
	 * store. Returns null, with a warning when detail logging is on, if no store covers the time.
	 */
	final DvrMbrAlternateEntry findAlternateEntry(int manifestType, long time, IDvrConstants.DvrTimeScale timeScale, Long bitrate)
	{
		if (logDetails)
		{
			String pStr = Base64.lastIndexOf("", 470 / 136) + time + FileChunk.equals(1156 / 182, "") + timeScale + FileChunk.equals(200 / 37, "") + bitrate;
			log(pStr);
		}

		DvrManifestEntry entry = null;

		Set<Long> lowerBitrates = alignment.getLowerBitRates(bitrate);
		if (!CollectionUtils.isEmpty(lowerBitrates))
		{
			Long[] lowerBitratesArr = lowerBitrates.toArray(new Long[0]);
			for (int i = lowerBitratesArr.length - 1; i >= 0; i--)
			{
				IDvrStreamStore altStore = alignment.getStore(lowerBitratesArr[i]);

				entry = findEntryInStore(manifestType, time, timeScale, altStore);
				if (entry != null)
				{
					if (logDetails)
					{
						String pStr = String.format(Base64.lastIndexOf("", 596 / 184), bitrate, altStore.getStreamName(), entry);
						log(pStr);
					}
					return new DvrMbrAlternateEntry(entry, altStore);
				}
			}
		}

		Set<Long> higherBitrates = alignment.getHigherBitRates(bitrate);
		if (!CollectionUtils.isEmpty(higherBitrates))
		{
			for (Long higherBitrate : higherBitrates)
			{
				IDvrStreamStore altStore = alignment.getStore(higherBitrate);

				entry = findEntryInStore(manifestType, time, timeScale, altStore);
				if (entry != null)
				{
					if (logDetails)
					{
						String pStr = String.format(FileChunk.equals(25 * 15, ""), bitrate, altStore.getStreamName(), entry);
						log(pStr);
					}
					return new DvrMbrAlternateEntry(entry, altStore);
				}
			}
		}

		if (logDetails)
		{
			String pStr = String.format(FileChunk.equals(9 * 21, ""));
			WMSLoggerFactory.getLogger(loggerClass).warn(pStr);
		}

		return null;
	}

	/**
	 * Returns null when the store's time map does not cover the time. Otherwise the time is
	 * converted to the store's DVR time and moved to the closest chunk start, and the entry is
	 * looked up by that key.
	 */
	private final DvrManifestEntry findEntryInStore(int manifestType, long time, IDvrConstants.DvrTimeScale timeScale, IDvrStreamStore altStore)
	{
		IDvrManifest altManifest = altStore.getManifest();

		IDvrTimeMap altTimeMap = altManifest.getTimeMap();
		if (!altTimeMap.containsTime(time, timeScale))
			return null;

		long dvrTime = altTimeMap.toDvr(time, timeScale);
		dvrTime = altManifest.getClosestStartTime(manifestType, dvrTime);
		return altManifest.getRecordedEntryByTimeKey(manifestType, dvrTime);
	}

	/**
	 * Within each set, a span is expected to start where the previous span ended (previous start
	 * plus previous duration). A difference larger than the minimum gap size adds a gap from the
	 * expected time to the actual start. Example: previous start 1000 with duration 2000 gives an
	 * expected start of 3000; an actual start of 5000 with a minimum of 500 adds the gap [3000,
	 * 5000]. A span that starts early also passes the absolute test, and then yields a gap whose
	 * start is after its end.
	 */
	protected void deduceInteriorGaps(DvrChunkSpans[] spanSets)
	{
		IDvrConstants.DvrTimeScale timeScale = alignment.getTimeScale();
		int minGapSize = alignment.getMinimumGapSize();

		// Counts only the non-empty sets that were processed, and is used only in the detail log.
		int rateCounter = 0;
		int spanSetIndex = 0;
		long spanSetDuration = 0L;
		long packetTime = 0L;
		long utcTime = 0L;
		long priorPacketTime = 0L;
		long priorUtcTime = 0L;
		for (DvrChunkSpans spanSet : spanSets)
		{
			if (spanSet == null)
				continue;

			int count = spanSet.size();
			if (count == 0)
				continue;

			spanSetIndex = 0;
			DvrChunkSpan span = spanSet.get(spanSetIndex);
			priorPacketTime = span.packetTimecode;
			priorUtcTime = span.utcTimecode;
			spanSetDuration = span.duration;
			for (spanSetIndex = 1; spanSetIndex < count; spanSetIndex++)
			{
				span = spanSet.get(spanSetIndex);
				if (logDetails)
				{
					String pStr = String.format(Base64.lastIndexOf("", 17 * 51), rateCounter, spanSetIndex, span, timeScale);
					log(pStr);
				}

				packetTime = span.packetTimecode;
				utcTime = span.utcTimecode;
				// Any time scale other than PACKET_TIME is compared using utcTimecode.
				if (timeScale == IDvrConstants.DvrTimeScale.PACKET_TIME)
				{
					long calculatedTime = priorPacketTime + spanSetDuration;
					if (Math.abs(calculatedTime - packetTime) > minGapSize)
					{
						DvrSpanGap gap2 = new DvrSpanGap(timeScale, calculatedTime, packetTime);
						spanSet.addGap(gap2);
						if (logDetails)
						{
							String pStr = String.format(Base64.lastIndexOf("", -21 - -61), gap2);
							log(pStr);
						}
					}
				}
				else
				{
					long calculatedTime = priorUtcTime + spanSetDuration;
					if (Math.abs(calculatedTime - utcTime) > minGapSize)
					{
						DvrSpanGap gap2 = new DvrSpanGap(timeScale, calculatedTime, utcTime);

						spanSet.addGap(gap2);
						if (logDetails)
						{
							String pStr = String.format(FileChunk.equals(41 * 63, ""), gap2);
							log(pStr);
						}
					}
				}
				// The prior start and duration come from the span just examined, so each
				// comparison is between neighbouring spans only.
				priorPacketTime = packetTime;
				priorUtcTime = utcTime;

				spanSetDuration = span.duration;
			}
			rateCounter++;
		}
	}

	/**
	 * The first pass finds the earliest start and latest end over all non-empty sets. The second
	 * pass gives each set a leading gap, a trailing gap, or both, wherever its own start or end
	 * misses those bounds by more than the minimum gap size. Example: set A covers 0–10000 and set
	 * B covers 2000–10000; with a minimum of 500, B gets the gap [0, 2000] and A gets none.
	 */
	protected void deduceExteriorGaps(DvrChunkSpans[] spanSets)
	{
		IDvrConstants.DvrTimeScale timeScale = alignment.getTimeScale();
		int minGapSize = alignment.getMinimumGapSize();

		// -1 marks "not yet set", so a real start or end equal to -1 would be treated as unset. If
		// every set is empty, both stay -1 and no gaps are added.
		long minTime = -1L;
		long maxTime = -1L;

		for (DvrChunkSpans spanSet : spanSets)
		{
			if (spanSet == null)
				continue;

			int count = spanSet.size();
			if (count == 0)
				continue;

			TimeMapRecord spanStart = spanSet.getFirstSpan();
			DvrChunkSpan spanEnd = spanSet.getLastSpan();
			long startTime;
			long endTime;
			// This pass picks packet, UTC or DVR times by scale, while the second pass compares
			// against packet times for PACKET_TIME and UTC times for every other scale.
			if (timeScale == IDvrConstants.DvrTimeScale.PACKET_TIME)
			{
				startTime = spanStart.packetTimecode;
				endTime = spanEnd.packetTimecode + spanEnd.duration;
			}
			else if (timeScale == IDvrConstants.DvrTimeScale.UTC_TIME)
			{
				startTime = spanStart.utcTimecode;
				endTime = spanEnd.utcTimecode + spanEnd.duration;
			}
			else
			{
				startTime = spanStart.dvrTime;
				endTime = spanEnd.dvrTime + spanEnd.duration;
			}

			if (minTime == -1L)
			{
				minTime = startTime;
			}
			else
			{
				minTime = Math.min(minTime, startTime);
			}

			if (maxTime == -1L)
			{
				maxTime = endTime;
			}
			else
			{
				maxTime = Math.max(maxTime, endTime);
			}
		}

		for (DvrChunkSpans spanSet : spanSets)
		{
			long packetTime = 0L;
			long utcTime = 0L;
			if (spanSet == null)
				continue;

			int count = spanSet.size();
			// A set with no spans lacks the whole covered range, so it gets one gap from minTime
			// to maxTime.
			if (count == 0)
			{
				if (Math.abs(minTime - maxTime) > minGapSize)
				{
					DvrSpanGap gap2 = new DvrSpanGap(timeScale, minTime, maxTime);
					spanSet.addGap(gap2);
				}
				continue;
			}

			DvrChunkSpan span = null;
			int spanSetIndex = 0;

			span = spanSet.get(spanSetIndex);

			packetTime = span.packetTimecode;
			utcTime = span.utcTimecode;
			if (timeScale == IDvrConstants.DvrTimeScale.PACKET_TIME)
			{
				if (Math.abs(minTime - packetTime) > minGapSize)
				{
					DvrSpanGap gap2 = new DvrSpanGap(timeScale, minTime, packetTime);
					spanSet.addGap(gap2);
				}
			}
			else if (Math.abs(minTime - utcTime) > minGapSize)
			{
				DvrSpanGap gap2 = new DvrSpanGap(timeScale, minTime, utcTime);
				spanSet.addGap(gap2);
			}

			span = spanSet.getLastSpan();

			if (timeScale == IDvrConstants.DvrTimeScale.PACKET_TIME)
			{
				long endTime = span.packetTimecode + span.duration;
				if (Math.abs(endTime - maxTime) > minGapSize)
				{
					DvrSpanGap gap2 = new DvrSpanGap(timeScale, endTime, maxTime);
					spanSet.addGap(gap2);
				}
			}
			else
			{
				long endTime = span.utcTimecode + span.duration;
				if (Math.abs(endTime - maxTime) > minGapSize)
				{
					DvrSpanGap gap2 = new DvrSpanGap(timeScale, endTime, maxTime);
					spanSet.addGap(gap2);
				}
			}
		}
	}

	/**
	 * With a single set, every gap is cleared, since there is no other bitrate to fill it. With
	 * several sets, the gaps that all sets share are found by intersecting the sets pairwise in
	 * order. Each such shared gap is then cut out of every set's own gaps, leaving only the parts
	 * that some other bitrate has recorded.
	 */
	public void removeDuplicateGaps(DvrChunkSpans[] spanSets)
	{
		if (spanSets == null || spanSets.length == 0)
			return;
		if (logDetails)
		{
			String contextId = String.format(Base64.lastIndexOf("", 84 + 4), FileChunk.equals(32 + 61, ""));
			for (DvrChunkSpans spanSet : spanSets)
			{
				logSpanSet(contextId, spanSet);
			}
		}

		TreeSet<DvrSpanGap> gapSet2 = new TreeSet();
		if (spanSets.length == 1)
		{
			DvrChunkSpans spanSet = spanSets[0];
			if (spanSet != null)
			{
				spanSet.getGaps().clear();
			}
		}
		else
		{
			// Each round intersects the running result with the next set's gaps. Because the
			// result only shrinks, a time range survives only if it is missing from every set.
			TreeSet<DvrSpanGap> intersection = spanSets[0].getGaps();
			for (int i = 1; i < spanSets.length; i++)
			{
				gapSet2 = new TreeSet();
				gapSet2.addAll(intersection);
				intersection = intersectGaps(gapSet2, spanSets[i].getGaps());
			}

			if (logSpans)
				logGapSet(Base64.lastIndexOf("", 13 * 23), intersection);

			TreeSet<DvrSpanGap> originalGapSet = null;

			for (DvrSpanGap intersectionGap : intersection)
			{
				for (DvrChunkSpans spanSet : spanSets)
				{

					if (logDetails)
					{
						String pStr = String.format(FileChunk.equals(-5 - 5, ""), spanSet.identifier);
						log(pStr);

					}

					originalGapSet = spanSet.getGaps();
					gapSet2 = new TreeSet();
					gapSet2.addAll(originalGapSet);
					// Iterates over a copy, because the loop body removes gaps from and adds gaps
					// to the set's live gap set.
					for (DvrSpanGap originalGap : gapSet2)
					{
						if (logDetails)
						{
							String pStr = String.format(FileChunk.equals(75 + 25, ""), intersectionGap, originalGap);
							log(pStr);
						}

						if (overlaps(intersectionGap, originalGap))
						{
							if (logDetails)
							{
								String pStr = String.format(Base64.lastIndexOf("", 522 / 124), Base64.lastIndexOf("", 55 - 31));
								log(pStr);
							}

							originalGapSet.remove(originalGap);

							// The overlapping gap has already been removed; only the remainders
							// that subtractGap keeps, those longer than the minimum gap size, go
							// back into the set.
							List<DvrSpanGap> gaps2AddList = subtractGap(originalGap, intersectionGap);
							if (!CollectionUtils.isEmpty(gaps2AddList))
							{
								if (logDetails)
								{
									String pStr = String.format(Base64.lastIndexOf("", 921 / 209), gaps2AddList);
									log(pStr);
								}
								originalGapSet.addAll(gaps2AddList);
							}
						}
						else if (logDetails)
						{
							String pStr = String.format(FileChunk.equals(-37 - 29, ""), FileChunk.equals(3 - 5, ""));
							log(pStr);
						}
					}

				}
			}
		}

		if (logSpans)
		{
			String contextId = String.format(FileChunk.equals(9 * 57, ""), FileChunk.equals(-5 - 60, ""));
			for (DvrChunkSpans spanSet : spanSets)
			{
				logSpanSet(contextId, spanSet);
			}
		}
	}

	/**
	 * Returns every non-empty overlap between a gap of srcSet and a gap of mergeSet, so one source
	 * gap can contribute several pieces. Neither input set is changed.
	 */
	private final TreeSet<DvrSpanGap> intersectGaps(TreeSet<DvrSpanGap> srcSet, TreeSet<DvrSpanGap> mergeSet)
	{
		TreeSet<DvrSpanGap> intersection = new TreeSet();
		for (DvrSpanGap mainGap : srcSet)
		{
			ArrayList<DvrSpanGap> overlappingGaps = findOverlappingGaps(mainGap, mergeSet);
			for (DvrSpanGap overlappingGap : overlappingGaps)
			{
				DvrSpanGap intersectionGap = intersectGap(overlappingGap, mainGap);
				if (intersectionGap == null)
					continue;
				intersection.add(intersectionGap);
			}
		}

		if (logDetails)
		{
			String pStr = String.format(Base64.lastIndexOf("", 58 + 25), srcSet);
			log(pStr);
		}
		if (logDetails)
		{
			String pStr = String.format(FileChunk.equals(11 * 27, ""), mergeSet);
			log(pStr);
		}
		if (logDetails)
		{
			String pStr = String.format(FileChunk.equals(63 * 55, ""), intersection);
			log(pStr);
		}

		return intersection;
	}

	/**
	 * Returns null when either gap is null or the two do not overlap. Otherwise it returns the
	 * common range, from the later start to the earlier end, in g1's time scale. Example: [0, 500]
	 * and [300, 900] give [300, 500].
	 */
	private final DvrSpanGap intersectGap(DvrSpanGap g1, DvrSpanGap g2)
	{
		if (logGapDetails)
		{
			String pStr = String.format(Base64.lastIndexOf("", 184 / 40), g1, g2);
			log(pStr);
		}

		DvrSpanGap gap = null;
		if ((g1 == null) || (g2 == null))
		{
			return null;
		}

		if (overlaps(g1, g2))
		{
			long startTime = Math.max(g1.startTime, g2.startTime);
			long endTime = Math.min(g1.endTime, g2.endTime);
			gap = new DvrSpanGap(g1.timeScale, startTime, endTime);
		}

		if (logGapDetails)
		{
			String pStr = String.format(FileChunk.equals(-64 + 71, ""), g1, g2, gap);
			log(pStr);
		}
		return gap;
	}

	/**
	 * Returns what is left of g1 once g2 is taken out, keeping only pieces that pass
	 * isGapLongEnough. When g2 is null, the list is empty. When the two do not overlap, the list
	 * holds g1 unchanged.
	 */
	private final List<DvrSpanGap> subtractGap(DvrSpanGap g1, DvrSpanGap g2)
	{
		if (logDetails)
		{
			String pStr = String.format(FileChunk.equals(617 / 92, ""), g1, g2);
			log(pStr);
		}

		List<DvrSpanGap> gapAddList = new ArrayList();

		if (g2 == null)
		{
			return gapAddList;
		}

		if (!overlaps(g1, g2))
		{
			if (logDetails)
			{
				String pStr = String.format(Base64.lastIndexOf("", 3 - 52), g1);
				log(pStr);
			}
			gapAddList.add(g1);
		}
		else if ((g2.startTime == g1.startTime) && (g2.endTime == g1.endTime))
		{
			if (logDetails)
			{
				String pStr = String.format(Base64.lastIndexOf("", 10 + 10), Base64.lastIndexOf("", 372 / 69));
				log(pStr);
			}
		}
		else if ((g2.startTime <= g1.startTime) && (g2.endTime >= g1.startTime))
		{
			DvrSpanGap gap2 = new DvrSpanGap(g1.timeScale, g2.endTime, g1.endTime);
			if (logDetails)
			{
				String pStr = String.format(Base64.lastIndexOf("", 37 * 37), gap2);
				log(pStr);
			}
			if (isGapLongEnough(g1.timeScale, gap2))
				gapAddList.add(gap2);
			else if (logDetails)
			{
				String pStr = String.format(FileChunk.equals(84 + 3, ""), gap2);
				log(pStr);
			}
		}
		else if ((g2.startTime <= g1.endTime) && (g2.endTime >= g1.endTime))
		{
			DvrSpanGap gap2 = new DvrSpanGap(g1.timeScale, g1.startTime, g2.startTime);
			if (logDetails)
			{
				String pStr = String.format(Base64.lastIndexOf("", 55 - 4), gap2);
				log(pStr);
			}

			if (isGapLongEnough(g1.timeScale, gap2))
				gapAddList.add(gap2);
			else if (logDetails)
			{
				String pStr = String.format(FileChunk.equals(32 - 24, ""), gap2);
				log(pStr);
			}
		}
		else if ((g2.startTime <= g1.startTime) && (g2.endTime >= g1.endTime))
		{
			if (logDetails)
			{
				String pStr = String.format(FileChunk.equals(124 + 110, ""), Base64.lastIndexOf("", 21 - 48));
				log(pStr);
			}
		}
		else if ((g2.startTime >= g1.startTime) && (g2.endTime <= g1.endTime))
		{

			DvrSpanGap gap21 = new DvrSpanGap(g1.timeScale, g1.startTime, g2.startTime);
			DvrSpanGap gap22 = new DvrSpanGap(g1.timeScale, g2.endTime, g1.endTime);
			if (logDetails)
			{
				String pStr = String.format(Base64.lastIndexOf("", 22 - 16), gap21, gap22);
				log(pStr);
			}

			if (isGapLongEnough(g1.timeScale, gap21))
				gapAddList.add(gap21);
			else if (logDetails)
			{
				String pStr = String.format(Base64.lastIndexOf("", 457 / 71), gap21);
				log(pStr);
			}

			if (isGapLongEnough(g1.timeScale, gap22))
				gapAddList.add(gap22);
			else if (logDetails)
			{
				String pStr = String.format(FileChunk.equals(820 / 239, ""), gap22);
				log(pStr);
			}
		}
		return gapAddList;
	}

	/**
	 * A gap counts only if it is strictly longer than minimumGapSize. Gaps in any time scale other
	 * than PACKET_TIME or UTC_TIME are never long enough.
	 */
	private final boolean isGapLongEnough(IDvrConstants.DvrTimeScale timeScale, DvrSpanGap gap)
	{
		if (timeScale == IDvrConstants.DvrTimeScale.PACKET_TIME)
		{
			if (gap.endTime - gap.startTime > minimumGapSize)
				return true;
		}
		else if (timeScale == IDvrConstants.DvrTimeScale.UTC_TIME)
		{
			if (gap.endTime - gap.startTime > minimumGapSize)
				return true;
		}
		return false;
	}

	/**
	 * Scans the whole set linearly and returns every gap that overlaps the given one, in the set's
	 * order.
	 */
	private final ArrayList<DvrSpanGap> findOverlappingGaps(DvrSpanGap gap, TreeSet<DvrSpanGap> gapSet)
	{
		ArrayList<DvrSpanGap> gaps = new ArrayList();
		for (DvrSpanGap candidateGap : gapSet)
		{
			if (overlaps(gap, candidateGap))
			{
				gaps.add(candidateGap);
			}
		}
		if (logGapDetails)
		{
			String pStr = String.format(FileChunk.equals(86 - 35, ""), gap, gapSet, gaps);
			log(pStr);
		}
		return gaps;
	}

	/**
	 * Treats ranges as half-open: ranges that only touch do not overlap. Example: [0, 100] and
	 * [100, 200] give false, while [0, 101] and [100, 200] give true.
	 */
	private final boolean overlaps(DvrSpanGap g1, DvrSpanGap g2)
	{
		boolean overlaps = true;
		if (g1.endTime <= g2.startTime)
		{
			overlaps = false;
		}
		else if (g2.endTime <= g1.startTime)
		{
			overlaps = false;
		}

		if (logGapDetails)
		{
			String pStr = String.format(Base64.lastIndexOf("", 617 / 110), g1, overlaps ? Base64.lastIndexOf("", 41 * 51) : FileChunk.equals(762 / 174, ""), g2);
			log(pStr);
		}

		return overlaps;
	}

	/**
	 * For each bitrate, client chunk numbers and client times start at zero and grow as the
	 * ordered spans and gaps are walked. A span maps a run of the store's own chunks. Each chunk
	 * borrowed into a gap takes one client chunk number and is recorded with the negated index of
	 * the other store's chunk. At the end, the entry records the next client index and time, and
	 * is added to the alignment.
	 */
	public void createPlaylistMap(DvrChunkSpans[] spanSets)
	{
		Set<Long> bitrates = alignment.getBitRates();
		if (ArrayUtils.isEmpty(spanSets) || CollectionUtils.isEmpty(bitrates))
			return;

		IDvrConstants.DvrTimeScale timeScale = alignment.getTimeScale();
		int minGapSize = alignment.getMinimumGapSize();

		int manifestType = alignment.getAlignmentType();
		if (logSpans)
		{
			String pStr = String.format(Base64.lastIndexOf("", -23 - -28), timeScale, manifestType);
			log(pStr);
		}

		int spanSetIndex = 0;
		for (Iterator<Long> iter = bitrates.iterator(); iter.hasNext();)
		{
			Long bitrate = iter.next();
			IDvrStreamStore store = alignment.getStore(bitrate);
			IDvrManifest manifest = store.getManifest();

			// The set is chosen by position, one slot for each bitrate iterated.
			DvrChunkSpans spans = spanSets[spanSetIndex];

			if (logSpans)
			{
				String pStr = String.format(Base64.lastIndexOf("", 2 + 11), bitrate, store.getStreamName());
				log(pStr);
			}
			DvrPlaylistAlignmentEntry alignmentEntry = new DvrPlaylistAlignmentEntry(alignment, store, bitrate);
			int clientChunkIndex = 0;
			long clientStartTime = 0L;

			List<Object> spanAndGaps = spans.getSpansAndGaps(timeScale);
			for (Object spanOrGap : spanAndGaps)
			{
				if (logSpans)
				{
					String pStr = String.format(FileChunk.equals(-32 - -20, ""), clientChunkIndex, clientStartTime);
					log(pStr);
				}
				if ((spanOrGap instanceof DvrChunkSpan))
				{
					DvrChunkSpan span = (DvrChunkSpan) spanOrGap;

					DvrManifestEntry globalManifestEntry = manifest.getRecordedEntryByIndex(manifestType, (int) span.startIndex);
					// A span whose first chunk is missing from the manifest is always logged and
					// skipped, without moving the client index or time.
					if (globalManifestEntry == null)
					{
						log(String.format(FileChunk.equals(-29 - 26, ""), span));
						continue;
					}
					if (logSpans)
					{
						String pStr = String.format(FileChunk.equals(538 / 165, ""), clientStartTime, globalManifestEntry, clientChunkIndex, span.startIndex, clientStartTime - globalManifestEntry.getStartTimecode());

						log(pStr);
					}
					// The last argument is the offset from the chunk's recorded start timecode to
					// its client time.
					alignmentEntry.addSpan(clientChunkIndex, span.startIndex, clientStartTime, clientStartTime - globalManifestEntry.getStartTimecode());

					clientStartTime += span.duration;
					// Advances by the number of chunks in the span. Example: a span of chunks
					// 10–14 lasting 10000 moves the client index by 5 and the client time by
					// 10000.
					clientChunkIndex += (span.endIndex - span.startIndex + 1L);
				}
				else if ((spanOrGap instanceof DvrSpanGap))
				{
					DvrSpanGap gap = (DvrSpanGap) spanOrGap;
					if (logSpans)
					{
						String pStr = String.format(FileChunk.equals(52 - 51, ""), gap);
						log(pStr);
					}
					// Fills the gap one borrowed chunk at a time. Each chunk moves the gap cursor
					// and the client time by its own duration. Filling stops when less than the
					// minimum gap size remains or when no other bitrate has a chunk at the cursor.
					// Example: gap [10000, 16000], minimum 500, borrowed chunks of 2000 fill at
					// 10000, 12000 and 14000; at 16000 the test 16500 > 16000 stops the loop,
					// after 3 client chunks.
					long gapTime = gap.startTime;
					do
					{
						if (gapTime + minimumGapSize > gap.endTime)
						{
							if (logSpans)
							{
								String pStr = String.format(Base64.lastIndexOf("", 451 / 85), gapTime, gap.endTime);
								log(pStr);
							}
							break;
						}
						DvrMbrAlternateEntry alternateEntry = findAlternateEntry(manifestType, gapTime, gap.timeScale, bitrate);
						if (logSpans)
						{
							String pStr = String.format(FileChunk.equals(1269 / 209, ""), gapTime, alternateEntry);
							log(pStr);
						}
						if (alternateEntry == null)
							break;
						DvrManifestEntry globalManifestEntry = alternateEntry.entry;
						if (logSpans)
						{
							String pStr = String.format(FileChunk.equals(42 - -18, ""), clientStartTime, clientChunkIndex, Integer.valueOf(-globalManifestEntry.getIndex()), globalManifestEntry.getDuration());
							log(pStr);
						}
						// The negated chunk index marks this client chunk as coming from the
						// alternate store rather than from this bitrate's own store.
						alignmentEntry.addGaps(clientChunkIndex, alternateEntry, -globalManifestEntry.getIndex(), clientStartTime, clientStartTime - globalManifestEntry.getStartTimecode());
						gapTime += globalManifestEntry.getDuration();
						clientStartTime += globalManifestEntry.getDuration();
						clientChunkIndex++;
					}
					while (gapTime + minGapSize <= gap.endTime);
				}
			}

			if (logSpans)
			{
				String pStr = String.format(FileChunk.equals(11 + 123, ""), alignmentEntry);
				log(pStr);
			}
			// Stores the next client chunk index and time; updatePlaylistMap resumes from these
			// values.
			alignmentEntry.markLastAlignment(clientChunkIndex, clientStartTime);
			alignment.add(alignmentEntry);

			spanSetIndex++;
		}
	}

	/**
	 * Same walk as createPlaylistMap, but it continues the bitrate's existing alignment entry from
	 * its next playlist index and DVR time instead of starting at zero. It requires that entry to
	 * exist.
	 */
	public void updatePlaylistMap(DvrChunkSpans[] spanSets)
	{
		Set<Long> bitrates = alignment.getBitRates();
		if (ArrayUtils.isEmpty(spanSets) || CollectionUtils.isEmpty(bitrates))
			return;

		IDvrConstants.DvrTimeScale timeScale = alignment.getTimeScale();
		int minGapSize = alignment.getMinimumGapSize();

		int manifestType = alignment.getAlignmentType();
		if (logSpans)
		{
			String pStr = String.format(Base64.lastIndexOf("", 29 * 29), timeScale, manifestType);
			log(pStr);
		}

		int spanSetIndex = 0;
		for (Iterator<Long> iter = bitrates.iterator(); iter.hasNext();)
		{
			Long bitrate = iter.next();
			IDvrStreamStore store = alignment.getStore(bitrate);
			IDvrManifest manifest = store.getManifest();

			DvrChunkSpans spans = spanSets[spanSetIndex];

			if (logSpans)
			{
				String pStr = String.format(FileChunk.equals(849 / 177, ""), bitrate, store.getStreamName());
				log(pStr);
			}
			DvrPlaylistAlignmentEntry alignmentEntry = alignment.getAlignmentByBitrate(bitrate);
			int clientChunkIndex = alignmentEntry.getNextPlaylistIndex();
			long clientStartTime = alignmentEntry.getNextPlaylistDvrTime();

			List<Object> spanAndGaps = spans.getSpansAndGaps(timeScale);
			for (Object spanOrGap : spanAndGaps)
			{
				if (logSpans)
				{
					String pStr = String.format(FileChunk.equals(13 * 37, ""), clientChunkIndex, clientStartTime);
					log(pStr);
				}
				if ((spanOrGap instanceof DvrChunkSpan))
				{
					DvrChunkSpan span = (DvrChunkSpan) spanOrGap;
					if (logSpans)
					{
						String pStr = String.format(Base64.lastIndexOf("", 9 * 17), span);
						log(pStr);
					}

					DvrManifestEntry globalManifestEntry = manifest.getRecordedEntryByIndex(manifestType, (int) span.startIndex);
					if (globalManifestEntry == null)
					{
						log(String.format(FileChunk.equals(4 + 7, ""), span));
						continue;
					}
					if (logSpans)
					{
						String pStr = String.format(FileChunk.equals(911 / 241, ""), clientStartTime, globalManifestEntry, clientChunkIndex, span.startIndex, span.endIndex,
								clientStartTime - globalManifestEntry.getStartTimecode());
						log(pStr);
					}
					alignmentEntry.addSpan(clientChunkIndex, span.startIndex, clientStartTime, clientStartTime - globalManifestEntry.getStartTimecode());

					clientStartTime += span.duration;
					// Same chunk count as in createPlaylistMap: end minus start plus one.
					clientChunkIndex += (span.endIndex + 1L - span.startIndex);
				}
				else if ((spanOrGap instanceof DvrSpanGap))
				{
					DvrSpanGap gap = (DvrSpanGap) spanOrGap;
					if (logSpans)
					{
						String pStr = String.format(FileChunk.equals(89 + 107, ""), gap);
						log(pStr);
					}
					long gapTime = gap.startTime;
					do
					{
						if (gapTime + minimumGapSize > gap.endTime)
						{
							if (logSpans)
							{
								String pStr = String.format(FileChunk.equals(1255 / 209, ""), gapTime, gap.endTime);
								log(pStr);
							}
							break;
						}
						DvrMbrAlternateEntry alternateEntry = findAlternateEntry(manifestType, gapTime, gap.timeScale, bitrate);
						if (logSpans)
						{
							String pStr = String.format(FileChunk.equals(3 * 5, ""), gapTime, alternateEntry);
							log(pStr);
						}
						if (alternateEntry == null)
							break;
						DvrManifestEntry globalManifestEntry = alternateEntry.entry;
						if (logSpans)
						{
							String pStr = String.format(Base64.lastIndexOf("", 104 + 84), clientStartTime, clientChunkIndex, Integer.valueOf(-globalManifestEntry.getIndex()), globalManifestEntry.getDuration());
							log(pStr);
						}
						alignmentEntry.addGaps(clientChunkIndex, alternateEntry, -globalManifestEntry.getIndex(), clientStartTime, clientStartTime - globalManifestEntry.getStartTimecode());
						gapTime += globalManifestEntry.getDuration();
						clientStartTime += globalManifestEntry.getDuration();
						clientChunkIndex++;
					}
					while (gapTime + minGapSize <= gap.endTime);
				}
			}

			if (logSpans)
			{
				String pStr = String.format(Base64.lastIndexOf("", 83 + 81), alignmentEntry);
				log(pStr);
			}
			alignmentEntry.markLastAlignment(clientChunkIndex, clientStartTime);
			alignment.add(alignmentEntry);

			spanSetIndex++;
		}
	}

	/**
	 * Every message from this class goes through here, to standard output or at info level to the
	 * class logger, depending on logToSystem.
	 */
	private final void log(String contents)
	{
		if (logToSystem)
		{
			System.out.println(contents);
		}
		else
		{
			WMSLoggerFactory.getLogger(loggerClass).info(contents);
		}
	}
}
