/*
 * Keeps one channel's DVR entries in two sorted maps, one keyed by entry index and one by start
 * timecode, and answers queries over recorded entries (all held entries) and live entries (those
 * at or after a live start point that purge sets). Entries come in through addToManifest, which
 * deserialize also uses, and both maps are updated together. Entries leave through purge or
 * remove, which delete from both maps. Live queries begin at liveStartIndex or liveStartTime and,
 * when supportsPlaylistShorter is set, leave out the newest shortenCount entries. Most methods
 * lock on the instance and return new lists or maps, so callers can iterate results while entries
 * are still being added.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class DvrChannelManifest implements IDvrChannelManifest
{
	/**
	 * Class used to look up the logger for every error and warning written here.
	 */
	private static final Class<DvrChannelManifest> loggerClass = DvrChannelManifest.class;
	
	protected static final boolean debugManifest = false;

	/**
	 * Number of entries purge keeps just below the live start index before it deletes older ones.
	 */
	private int retainCount = 10;
	/**
	 * Number of newest entries that live queries and getLastLiveEntry skip when
	 * supportsPlaylistShorter is true.
	 */
	private int shortenCount = 2;
	/**
	 * Stop timecode of the most recently added entry. It is not necessarily the entry with the
	 * highest index, and setDvrTime can overwrite it.
	 */
	protected long dvrTime = 0;
	protected int type;
	protected boolean supportsPlaylistShorter = false;
	/**
	 * Lower time bound for live time queries. Only purge and deserialize change it; until then it
	 * is 0, so every held timecode at or above 0 counts as live.
	 */
	private long liveStartTime = 0;
	/**
	 * Lower index bound for live index queries and getFirstIndex. purge sets it to its argument
	 * plus one.
	 */
	private int liveStartIndex = 0;
	protected String contextStr = "";
	
	/*
	 * Ordered and indexed for quick access to DVR entries
	 */
	private final TreeMap<Long, DvrManifestEntry> timecodeMap = new TreeMap<Long, DvrManifestEntry>();
	/**
	 * Both maps hold the same entry objects. Adding an entry whose index or start timecode is
	 * already present replaces the old entry in that map only, so the two maps can then differ in
	 * size.
	 */
	protected final TreeMap<Integer, DvrManifestEntry> indexMap = new TreeMap<Integer, DvrManifestEntry>();

	/**
	 * @param supportsPlaylistShorter -- True, drop some entries form the end of the queue
	 * when returning match List, False return all entries in queue
	 * @param shortenCount -- number of entries to drop when trying to reduce the size of the playback queue<br> elements are read in from end of the queue
	 */
	public DvrChannelManifest(int type, boolean supportsPlaylistShorter, int retainCount, int shortenCount)
	{
		// Assigning the constructor arguments overrides the field defaults of 10 and 2.
		this.type = type;
		this.retainCount = retainCount;
		this.shortenCount = shortenCount;
		this.supportsPlaylistShorter = supportsPlaylistShorter;
	}

	public void setContextStr(String contextStr)
	{
		this.contextStr = contextStr;
	}
	
	//Add an entry to the manifest.
	public void addToManifest(DvrManifestEntry dvrManifestEntry)
	{
		long timecode = dvrManifestEntry.getStartTimecode();
		// The entry's own index and start timecode become its keys in the two maps.
		putEntry(dvrManifestEntry.getIndex(), timecode, dvrManifestEntry);
	}

	private final void putEntry(Integer keyI, Long timecode, DvrManifestEntry entry)
	{
		// The two puts and the dvrTime update happen under one lock, so a reader never sees the
		// entry in one map but not the other.
		synchronized (this)
		{
			indexMap.put(keyI, entry);
			timecodeMap.put(timecode, entry);
			dvrTime = entry.getStopTimecode();
		}	
	}

	/**
	 * Moves the live start to startIndex+1 and deletes recorded entries more than retainCount
	 * positions below it. For example, with startIndex 49, retainCount 10 and a first held index
	 * of 30, the live start becomes 50 and endIndex becomes 50-10-1 = 39, so entries 30..39 are
	 * removed and 40..49 stay. The removed entries are returned.
	 */
	public synchronized List<DvrManifestEntry> purge(int startIndex)
	{

		List<DvrManifestEntry> ret = new ArrayList<DvrManifestEntry>();
		DvrManifestEntryRange drange = new DvrManifestEntryRange(type);

		try {
			// On an empty manifest, firstKey throws. The catch then logs the failure and the empty
			// list is returned, with liveStartIndex left unchanged.
			int firstIndex = indexMap.firstKey();
			// liveStartIndex is updated even when no entry exists at the new index. In that case
			// liveStartTime keeps its old value and nothing is removed.
			liveStartIndex = startIndex+1;
			
			DvrManifestEntry dme = indexMap.get(liveStartIndex);
			if (dme!=null)
			{
				//match the liveStartTime to the item that matches liveStartIndex
				liveStartTime = dme.dvrStart;
											
				int endIndex = (liveStartIndex-retainCount)-1;
				//Check endIndex is >= firstIndex
				if (endIndex < firstIndex)
				{
					// Fewer than retainCount entries sit below the live start, so nothing is old
					// enough to drop.
					return ret;
				}
	
				drange = new DvrManifestEntryRange(type, firstIndex, endIndex);
	
				// remove takes the instance lock again. Java locks are reentrant, so this works
				// while purge already holds the lock.
				ret = remove(drange);
			}
		} catch (Exception e) {
			
			// The failure is logged and swallowed, so callers get whatever was gathered before the
			// exception, usually an empty list.
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.lastIndexOf("", 29 - 24), Base64.lastIndexOf("", -66 + 69), contextStr, type, startIndex, e.getMessage()), e);
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Remove all entries from the manifest, starting with the entry at the range's start index to the one at its end index
	 * @param drange
	 */
	public List<DvrManifestEntry> remove(DvrManifestEntryRange drange)
	{
		List<DvrManifestEntry> ret = new ArrayList<DvrManifestEntry>();
		boolean logIt = false;
		int firstMissingIndex = -1;
		try{

			if (drange!=null && !drange.isEmpty())
			{
				synchronized (this)
				{
					int startIndex = drange.getStartIndex();
					int endIndex = drange.getEndIndex();
									
					for (int i = startIndex; i <= endIndex; i++)
					{
						DvrManifestEntry dme = indexMap.get(i);
						if (dme!=null)
						{
							ret.add(dme);
							removeEntry(dme);
						}
						else
						{
							if (!logIt)
							{
								logIt = true;
								firstMissingIndex = i;
							}
						}					
					}

					if (logIt)
					{
						// Logged only once per call, however many indices were missing, so a
						// sparse range does not flood the log.
						WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.equals(1408 / 246, ""), Base64.lastIndexOf("", 55 * 55), this.contextStr, firstMissingIndex, startIndex, endIndex));
					}
				}
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.lastIndexOf("", 57 * 29), FileChunk.equals(44 + 51, ""), contextStr, e.getMessage()), e);
		}
		return ret;
	}

	/**
	 * Removes the entry from each map under its own index and start timecode. If another entry
	 * with the same timecode had replaced it in timecodeMap, that other entry is removed from the
	 * time map instead.
	 */
	private final void removeEntry(DvrManifestEntry entry)
	{
		try {
				// Returns before locking when given null, so a null entry is a silent no-op.
				if (entry==null) return;
				synchronized (this)
				{
					int index = entry.getIndex();
					long timecode = entry.getStartTimecode();
		
					indexMap.remove(index);
					timecodeMap.remove(timecode);	
				} 
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.lastIndexOf("", 740 / 167), FileChunk.equals(450 / 77, ""), contextStr, entry, e.getMessage()), e);
		}
	}

	public boolean isEmpty()
	{
		// Checks only the time map. Because of key collisions, the index map could still hold
		// entries when this reports empty.
		return timecodeMap.isEmpty();
	}

	public long getDvrTime()
	{
		return dvrTime;
	}

	public int getType() {
		return type;
	}

	public void setDvrTime(long dvrTime)
	{
		this.dvrTime = dvrTime;
	}

	public int getLastRecordedIndex()
	{
		// Returns 0 for an empty manifest, so callers cannot tell "no entries" apart from "last
		// index is 0".
		if (indexMap.isEmpty()) return 0;
		return indexMap.lastKey();
	}

	//Get all recorded entries in manifest.
	public List<DvrManifestEntry> getRecordedEntries()
	{
		List<DvrManifestEntry> manifestEntries = new ArrayList<DvrManifestEntry>();
		synchronized (this)
		{
			try  {
				manifestEntries.addAll(getRecordedIndexMap().values());
			} catch (Exception e) {

				WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.equals(-8 - -7, ""), Base64.lastIndexOf("", -6 - 44), contextStr, type, e.getMessage()), e);
				e.printStackTrace();
			}		
		}

		return manifestEntries;
	}

	//Get recorded entries with index from firstIndex to lastIndex inclusive.
	public List<DvrManifestEntry> getRecordedEntriesInRange(int firstIndex, int lastIndex)
	{
		List<DvrManifestEntry> manifestEntries = new ArrayList<DvrManifestEntry>();
		synchronized (this)
		{
			try  {
				manifestEntries.addAll(getIndexRangeMap(firstIndex, lastIndex).values());
			} catch (Exception e) {

				WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.equals(635 / 96, ""), FileChunk.equals(43 + 13, ""), contextStr, type, firstIndex, lastIndex, e.getMessage()), e);
				e.printStackTrace();
			}		
		}

		return manifestEntries;
	}

	public Map<Integer, DvrManifestEntry> getIndexMap()
	{
		// Returns a read-only view of the live index map rather than a copy. Later additions and
		// removals show through it, and reads through it are not done under the instance lock.
		return Collections.unmodifiableMap(indexMap);
	}
	
	public DvrManifestEntry getRecordedEntryByTimeKey(long timecode)
	{
		DvrManifestEntry e = null; 
		synchronized (this)
		{
			// Exact match on start timecode only. A time inside an entry but not equal to its
			// start returns null.
			e = timecodeMap.get(timecode);
		}
		return e;
	}
	
	/**
	 * Returns the entry starting exactly at timecode or else the latest entry starting before it.
	 * If no entry starts at or before timecode, lastKey throws on the empty head map, the catch
	 * swallows it, and null is returned.
	 */
	private final DvrManifestEntry getEntryAtOrBefore(long timecode)
	{
		DvrManifestEntry e = null; 
		synchronized (this)
		{
			try  {
				//try the easy way
				e = timecodeMap.get(timecode);
				if (e==null)
				{
					SortedMap<Long, DvrManifestEntry> sm = timecodeMap.headMap(timecode);
					Long lastKey = sm.lastKey();
					e = timecodeMap.get(lastKey);
				}
			} catch (Exception se) {
			}
		}
		return e;
	}

	/*
	 * Get recorded entry by index
	 */
	public DvrManifestEntry getRecordedEntryByIndex(int index)
	{
		DvrManifestEntry e = null; 
		synchronized (this)
		{
			try  {
				e = indexMap.get(index);

			} catch (Exception se) {
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.equals(47 * 53, ""), FileChunk.equals(36 - -2, ""), contextStr, type, index, se.getMessage()), se);
				se.printStackTrace();
			}		
		}
		return e;
	}

	/*
	 * Get an entry at or before starting time specified. 
	 */
	public DvrManifestEntry getRecordedEntryStartingBeforeTime(long startTime, boolean euqalsOK)
	{
		DvrManifestEntry e = null; 
		synchronized (this)
		{
			try  {
				SortedMap<Long, DvrManifestEntry> sm = getTimeHeadMap(startTime, euqalsOK);
				if (!sm.isEmpty())
				{
					long lastKey = sm.lastKey();
					e = sm.get(lastKey);
				}
			} catch (Exception se) {

				WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.equals(21 * 63, ""), Base64.lastIndexOf("", 77 + 29), contextStr, type, startTime, se.getMessage()), se);
				se.printStackTrace();
			}		
		}
		return e;
	}


	/**
	 * Every held entry whose start timecode is at or after time, in time order. Unlike the live
	 * variants, this ignores liveStartTime and the shortened tail.
	 */
	public List<DvrManifestEntry> getRecordedEntries(long time)
	{
		List<DvrManifestEntry> manifestEntries = new ArrayList<DvrManifestEntry>();
		synchronized (this)
		{
			try {
				manifestEntries.addAll(getRecordedTimeMapTail(time, true).values());
			} catch (Exception se) {
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.lastIndexOf("", 63 * 11), FileChunk.equals(5 * 57, ""), contextStr, type, time, se.getMessage()), se);
				se.printStackTrace();
			}
		}
		return manifestEntries;
	}

	/**
	 * Entries whose start timecode is in [startTime, endTime), with startTime included and endTime
	 * excluded. The list is empty when startTime is greater than endTime.
	 */
	public List<DvrManifestEntry> getRecordedEntries(long startTime, long endTime)
	{
		List<DvrManifestEntry> manifestEntries = new ArrayList<DvrManifestEntry>();
		synchronized (this)
		{
			try {
				manifestEntries.addAll(getRecordedTimeSubMap(startTime, true, endTime, false).values());
			} catch (Exception se) {
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.lastIndexOf("", -25 - -34), FileChunk.equals(125 - 66, ""), contextStr, type, startTime, se.getMessage()), se);
				se.printStackTrace();
			}
		}
		return manifestEntries;
	}


	
	/**
	 * Builds a copy of the time-map slice between the two times, fixing each bound separately.
	 * TreeMap.subMap includes the start and excludes the end, so an excluded start is removed
	 * afterwards and an included end is added by a direct lookup. For example, with starts 0, 10
	 * and 20 and the call (0, false, 20, true), the result is {10, 20}.
	 */
	protected SortedMap<Long, DvrManifestEntry> getRecordedTimeSubMap(long startTime, boolean startEqualsOk, long endTime, boolean endEqualsOk)
	{
		SortedMap<Long, DvrManifestEntry> sm = new TreeMap<Long, DvrManifestEntry>();
		synchronized (this)
		{
			try  {
				if (startTime<=endTime)
				{
					sm.putAll(timecodeMap.subMap(startTime, endTime));

					if (!startEqualsOk && sm.containsKey(startTime))
					{
						sm.remove(startTime);
					}
					if (endEqualsOk)
					{
						DvrManifestEntry e = timecodeMap.get(endTime); 
						if (e!=null)
						{
							sm.put(endTime,  e);
						}
					}
				}
				
			} catch (Exception se) {
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.equals(55 * 27, ""), FileChunk.equals(28 + 81, ""), contextStr, type, se.getMessage()), se);
				se.printStackTrace();
			}		
		}
		return sm;
	}
	

	/**
	 * Takes at most limit entries from the start of the recorded tail at time. The result is a
	 * subList view of a list this method built, not of the manifest. A negative limit makes
	 * subList throw, which is caught, so an empty list comes back.
	 */
	public List<DvrManifestEntry> getRecordedEntriesWithLimit(long time, int limit)
	{
		List<DvrManifestEntry> manifestEntries = new ArrayList<DvrManifestEntry>();
		synchronized (this)
		{
			try {
				List<DvrManifestEntry> rentries = getRecordedEntries(time);
				manifestEntries = rentries.subList(0, Math.min(rentries.size(), limit));
			} catch (Exception se) {
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.equals(43 - 21, ""), Base64.lastIndexOf("", 20 - 19), contextStr, type, time, limit, se.getMessage()), se);
				se.printStackTrace();
			}
		}
		return manifestEntries;
	}
	

	/**
	 * Snaps startTime to the nearest held start timecode. A tie goes to the later one. For
	 * example, with starts 0, 10 and 20, an input of 14 gives 10 (diffs 6 and 4), while 15 gives
	 * 20 (diffs 5 and 5). An empty manifest returns the input unchanged.
	 */
	public  long getClosestStartTime(long startTime)
	{
		long alignedStartTime = startTime;
		synchronized (this)
		{
			try {
				
				if (timecodeMap.isEmpty()) return startTime;
				// Default for a startTime after every held start: the tail map is then empty,
				// firstKey throws, and the last key is kept.
				long firstOverallTimeCode = timecodeMap.lastKey();
				long nextTimecode = firstOverallTimeCode;
				try {
					nextTimecode = timecodeMap.tailMap(startTime).firstKey();
				} catch (Exception e1) {}
	
				// Default for a startTime at or before the first held start: the head map is then
				// empty, lastKey throws, and the first key is kept.
				long prevTimecode = timecodeMap.firstKey();
				try {
					prevTimecode = timecodeMap.headMap(startTime).lastKey();
				} catch (Exception e1) { }
	
				long nextDiff = Math.abs(startTime - nextTimecode);
				long prevDiff = Math.abs(startTime - prevTimecode);
	
				// prefer nextTimecode on an exact match or when it is at least as close as prevTimecode
				if (nextDiff==0 || nextDiff <= prevDiff)
				{
					alignedStartTime = nextTimecode;
				}
				else
				{
					alignedStartTime = prevTimecode;
				}
				
			} 
			catch (Exception se) {
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.equals(537 / 120, ""), FileChunk.equals(18 + 118, ""), contextStr, type, startTime, se.getMessage()), se);
				se.printStackTrace();
			}
		}
		return alignedStartTime;
	}

	
	// Get all live entries inside liveQueue
	public List<DvrManifestEntry> getLiveEntries()
	{
		List<DvrManifestEntry> manifestEntries = new ArrayList<DvrManifestEntry>();
		synchronized (this)
		{
			try {
				manifestEntries.addAll(getLiveIndexMap().values());
			} catch (Exception se) {
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.lastIndexOf("", -18 - -64), FileChunk.equals(-57 - -20, ""), contextStr, type, se.getMessage()), se);
				se.printStackTrace();
			}		
		}
		return manifestEntries;
	}

	/**
	 * Same as getLiveEntries but starting at the given index instead of liveStartIndex. Indices
	 * below liveStartIndex are therefore included if asked for.
	 */
	public List<DvrManifestEntry> getLiveTailEntries(int startIndex)
	{			
		List<DvrManifestEntry> manifestEntries = new ArrayList<DvrManifestEntry>();
		synchronized (this)
		{
			try {
				manifestEntries.addAll(getLiveIndexTailMap(startIndex).values());
			} catch (Exception se) {
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.lastIndexOf("", 9 * 17), Base64.lastIndexOf("", 1442 / 227), contextStr, type, se.getMessage()), se);
				se.printStackTrace();
			}		
		}
	
		return manifestEntries;
	}

	
	/**
	 * Counts live entries starting at or after the later of startTime and liveStartTime, after the
	 * shortened tail is removed.
	 */
	public int getNumberLiveEntries(long startTime)
	{
		int num = 0;
		synchronized (this)
		{
			num = getLiveTimeTailMap(startTime, true).size();
		}
		return num;
	}

	/**
	 * Counts live entries in the half-open time range [startTime, endTime), clipped below at
	 * liveStartTime, with the shortened tail removed.
	 */
	public int getNumberLiveEntries(long startTime, long endTime)
	{
		int num = 0;
		synchronized (this)
		{
			num = getLiveTimeSubMap(startTime, true, endTime, false).size();
		}
		return num;
	}
	
	/**
	 * Counts all held entries starting at or after startTime. There is no live clipping or
	 * shortening here.
	 */
	public int getNumberRecordedEntries(long startTime)
	{
		int num = 0;
		synchronized (this)
		{
			num = getRecordedTimeMapTail(startTime, true).size();
		}
		return num;
	}
	
	/**
	 * Counts all held entries with start timecode in [startTime, endTime), with no live clipping
	 * or shortening.
	 */
	public int getNumberRecordedEntries(long startTime, long endTime)
	{
		int num = 0;
		synchronized (this)
		{
			num = getRecordedTimeSubMap(startTime, true, endTime, false).size();
		}
		return num;
	}

	//Get live entries that have DvrStart greater than or equals startTime
	public List<DvrManifestEntry> getLiveEntries(long startTime)
	{
		List<DvrManifestEntry> manifestEntries = new ArrayList<DvrManifestEntry>();
		synchronized (this)
		{
			try  {
				manifestEntries.addAll(getLiveTimeTailMap(startTime, true).values());
			} catch (Exception se) {
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.equals(1119 / 242, ""), Base64.lastIndexOf("", 7 * 59), contextStr, type, startTime, se.getMessage()), se);
				se.printStackTrace();
			}		
		}

		return manifestEntries;
	}

	/**
	 * Returns at most limit live entries from time onward, taken from the earliest end. A negative
	 * limit makes subList throw, which is caught, and an empty list comes back.
	 */
	public List<DvrManifestEntry> getLiveEntriesWithLimit(long time, int limit)
	{
		List<DvrManifestEntry> manifestEntries = new ArrayList<DvrManifestEntry>();
		synchronized (this)
		{
			try {
				List<DvrManifestEntry> rentries = getLiveEntries(time);
				manifestEntries = rentries.subList(0, Math.min(rentries.size(), limit));
			} catch (Exception se) {
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.lastIndexOf("", 45 * 45), FileChunk.equals(1542 / 237, ""), contextStr, type, time, limit, se.getMessage()), se);
				se.printStackTrace();
			}
		}
		return manifestEntries;
	}

	public int getFirstIndex()
	{
		// The higher of the purge-set live start and the lowest held index. For example, with
		// liveStartIndex 50 and a first key of 40, it returns 50. firstKey throws if the index map
		// is empty.
		return Math.max(liveStartIndex, indexMap.firstKey());
	}


	public DvrManifestEntry getFirstEntry() {
		synchronized (this)
		{
			// This empty check comes before getFirstIndex because firstKey would otherwise throw.
			if (indexMap.isEmpty()) return null;
			int firstIndex = getFirstIndex();
			// Can return null when nothing is stored at that index, for example when
			// liveStartIndex points past the last held entry.
			return indexMap.get(firstIndex);
		}
	}
	
	public DvrManifestEntry getLastLiveEntry() {
		synchronized (this)
		{
			// Returns null for an empty manifest.
			if (indexMap.isEmpty()) return null;
			int lastIndex = indexMap.lastKey();
			if (supportsPlaylistShorter)
				lastIndex = lastIndex-shortenCount;
			return indexMap.get(lastIndex);
		}
	}

	public DvrManifestEntry getLastRecordedEntry() {
		synchronized (this)
		{
			if (indexMap.isEmpty()==false)
			{
				int lastIndex = indexMap.lastKey();
				return indexMap.get(lastIndex);
			}
		}
		return null;
	}

	/**
	 * Returns the range of live entries that end before the given start time.
	 * @param startTime Matching DvrManifestEntry must have start time less than @param start time and stop time less than startTime
	 * @return
	 */
	public DvrManifestEntryRange getLiveRangeEndingBeforeTime(long startTime)
	{
		SortedMap<Long, DvrManifestEntry> sm = getLiveTimeMapBefore(startTime);
		if (sm.isEmpty()) return new DvrManifestEntryRange(type);

		int startIndex = sm.get(sm.firstKey()).index;
		int endIndex = sm.get(sm.lastKey()).index;
		return new DvrManifestEntryRange(type, startIndex, endIndex);
	}

	
	/**
	 * When rejectEntriesContainingTime is true, the earliest qualifying entry is dropped as well,
	 * and at least two entries are needed or an empty range is returned. For example, live entries
	 * 5, 6 and 7 that all ended before startTime give the range 6..7.
	 */
	public DvrManifestEntryRange getLiveRangeEndingBeforeTime(long startTime, boolean rejectEntriesContainingTime)
	{
		SortedMap<Long, DvrManifestEntry> sm = getLiveTimeMapBefore(startTime);
		
		if (sm.isEmpty() || (rejectEntriesContainingTime && sm.size()<2)) 
		{
			return new DvrManifestEntryRange(type);
		}
		if (rejectEntriesContainingTime)
		{
			sm.remove(sm.firstKey());
		}
		
		int startIndex = sm.get(sm.firstKey()).index;
		int endIndex = sm.get(sm.lastKey()).index;
		return new DvrManifestEntryRange(type, startIndex, endIndex);
	}

	/**
	 * Copy of all held entries starting before stopTime, plus the entry starting exactly at
	 * stopTime when equalsOk is true. No live clipping or shortening is applied.
	 */
	private final SortedMap<Long, DvrManifestEntry> getTimeHeadMap(long stopTime, boolean equalsOk)
	{
		SortedMap<Long, DvrManifestEntry> sm = new TreeMap<Long, DvrManifestEntry>();
		synchronized (this)
		{
			try  {
				sm.putAll(timecodeMap.headMap(stopTime));
				if (equalsOk)
				{
					
					DvrManifestEntry e = timecodeMap.get(stopTime);
					if (e!=null)
					{
						sm.put(stopTime,  e);
					}
			
				}
			} catch (Exception se) {					
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.lastIndexOf("", -30 - -6), Base64.lastIndexOf("", 62 - -1), contextStr, type, stopTime, equalsOk, se.getMessage()), se);
				se.printStackTrace();
			}		
		}
		return sm;
	}
	
	/**
	 * Takes live entries starting strictly before startTime, then drops the newest one if its stop
	 * timecode reaches startTime. For example, with entries 0..10 and 10..20 and startTime 15,
	 * only the entry 0..10 remains. Only the last entry is checked, because it is the only one
	 * whose start is closest to startTime.
	 */
	private final SortedMap<Long, DvrManifestEntry> getLiveTimeMapBefore(long startTime)
	{
		SortedMap<Long, DvrManifestEntry> sm = null;
		synchronized (this)
		{
			sm = getLiveTimeHeadMap(startTime, false);
			try  {
				if (!sm.isEmpty())
				{
					//drop an active entry at the end
					long lastKey = sm.lastKey();
					DvrManifestEntry e = sm.get(lastKey);
					if (e.getStopTimecode()>=startTime)
					{
						sm.remove(lastKey);
					}
				}
			} catch (Exception se) {					
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.equals(110 - 95, ""), FileChunk.equals(38 - -13, ""), contextStr, type, startTime, se.getMessage()), se);
				se.printStackTrace();
			}		
		}
		return sm;
	}

	/**
	 * Copy of all held entries from startTime onward. The entry exactly at startTime is removed
	 * when equalsOk is false.
	 */
	protected SortedMap<Long, DvrManifestEntry> getRecordedTimeMapTail(long startTime, boolean equalsOk)
	{
		SortedMap<Long,DvrManifestEntry> sm = new TreeMap<Long, DvrManifestEntry>();
		synchronized (this)
		{
			try  {
				sm.putAll(timecodeMap.tailMap(startTime));
				if (!equalsOk)
				{
					if (sm.containsKey(startTime)) sm.remove(startTime);
				}
			} catch (Exception se) {
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.equals(27 * 15, ""), FileChunk.equals(285 / 94, ""), contextStr, type, startTime, equalsOk, se.getMessage()), se);
				se.printStackTrace();
			}		
		}
		return sm;
	}

	/**
	 * Inclusive index slice: subMap excludes stopIndex, so the entry at stopIndex is looked up and
	 * added separately. For example, 5..8 gives 5, 6 and 7 from subMap plus 8. The map is empty
	 * when startIndex is greater than stopIndex.
	 */
	private final SortedMap<Integer, DvrManifestEntry> getIndexRangeMap(int startIndex, int stopIndex)
	{
		SortedMap<Integer,DvrManifestEntry> sm = new TreeMap<Integer, DvrManifestEntry>();
		synchronized (this)
		{
			try  {
				if (startIndex<=stopIndex)
				{
					sm.putAll(indexMap.subMap(startIndex, stopIndex));
					DvrManifestEntry entry = indexMap.get(stopIndex);
					if (entry!=null)
					{
						sm.put(stopIndex, entry);
					}
				}
			} catch (Exception se) {
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.lastIndexOf("", 93 + 1), FileChunk.equals(53 * 35, ""), contextStr, type, startIndex, stopIndex, se.getMessage()), se);
				se.printStackTrace();
			}		
		}
		return sm;
	}

	protected SortedMap<Integer, DvrManifestEntry> getRecordedIndexMap()
	{
		SortedMap<Integer,DvrManifestEntry> sm = new TreeMap<Integer, DvrManifestEntry>();
		synchronized (this)
		{
			try  {
				// tailMap(0) keeps only non-negative indices, so any entry stored with a negative
				// index is left out of the recorded results.
				sm.putAll(indexMap.tailMap(0));
			} catch (Exception se) {
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.lastIndexOf("", 98 + 61), Base64.lastIndexOf("", 27 * 9), contextStr, type, se.getMessage()), se);
				se.printStackTrace();
			}		
		}
		return sm;
	}
	
	private final SortedMap<Long, DvrManifestEntry> getLiveTimeTailMap(long startTime, boolean equalsOk)
	{
		SortedMap<Long,DvrManifestEntry> sm = new TreeMap<Long, DvrManifestEntry>();
		synchronized (this)
		{
			try  {
				// Clamping to liveStartTime keeps entries that began before the purge point out of
				// live results.
				long hStartTime = Math.max(liveStartTime, startTime);
				sm.putAll(timecodeMap.tailMap(hStartTime));
				if (!equalsOk)
				{
					if (sm.containsKey(hStartTime)) sm.remove(hStartTime);
				}
				// Shortening runs after the time slice is taken, so the newest entries are removed
				// only if they fall inside the requested window.
				if (this.supportsPlaylistShorter)
					removeShortenedEntries(sm);

			} catch (Exception se) {
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.equals(61 * 31, ""), FileChunk.equals(74 - 62, ""), contextStr, type, startTime, equalsOk, se.getMessage()), se);
				se.printStackTrace();
			}		
		}
		return sm;
	}
	
	private final SortedMap<Long, DvrManifestEntry> getLiveTimeHeadMap(long stopTime, boolean equalsOk)
	{
		SortedMap<Long,DvrManifestEntry> sm = new TreeMap<Long, DvrManifestEntry>();
		synchronized (this)
		{
			try  {
				// Live head map spans [liveStartTime, stopTime). If stopTime is before
				// liveStartTime, the map stays empty, but the shortening step below still runs on
				// it harmlessly.
				if (liveStartTime<=stopTime)
				{
					sm.putAll(timecodeMap.subMap(liveStartTime, stopTime));
					if (equalsOk)
					{
						DvrManifestEntry entry = timecodeMap.get(stopTime);
						if (entry!=null)
						{
							sm.put(stopTime, entry);
						}
					}
				}
				if (this.supportsPlaylistShorter)
					removeShortenedEntries(sm);
			} catch (Exception se) {
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.equals(-18 - -8, ""), Base64.lastIndexOf("", 754 / 223), contextStr, type, stopTime, equalsOk, se.getMessage()), se);
				se.printStackTrace();
			}		
		}
		return sm;
	}

	private final SortedMap<Long, DvrManifestEntry> getLiveTimeSubMap(long startTime, boolean startEqualsOk, long endTime, boolean endEqualsOk)
	{
		SortedMap<Long, DvrManifestEntry> sm = new TreeMap<Long, DvrManifestEntry>();
		synchronized (this)
		{
			try  {
				// The start is clamped to liveStartTime before the half-open slice [hStartTime,
				// endTime) is taken.
				long hStartTime = Math.max(liveStartTime, startTime);
				if (hStartTime<=endTime)
				{
					sm.putAll(timecodeMap.subMap(hStartTime, endTime));
					if (!startEqualsOk && sm.containsKey(startTime))
					{
						sm.remove(startTime);
					}
					if (endEqualsOk)
					{
						DvrManifestEntry keyEntry = timecodeMap.get(endTime);
						if (keyEntry!=null)
						{
							sm.put(endTime, keyEntry);
						}
					}
				}
				if (this.supportsPlaylistShorter)
					removeShortenedEntries(sm);

			} catch (Exception se) {
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.lastIndexOf("", 58 - -9), FileChunk.equals(10 + 117, ""), contextStr, type, se.getMessage()), se);
				se.printStackTrace();
			}
		}
		return sm;
	}

	/**
	 * Steps back shortenCount indices from the highest held index and removes from sm any entry at
	 * those indices, matched by its dvrStart against sm's time keys. For example, with last index
	 * 100 and shortenCount 2, indices 100 and 99 are checked. A missing index still uses up one
	 * step, and the loop ends early once sm is empty.
	 */
	private final void removeShortenedEntries(SortedMap<Long, DvrManifestEntry> sm)
	{
		int key = getLastRecordedIndex();
		int cnt = 0;
		while(cnt<shortenCount)
		{
			if (sm.isEmpty()) return;
			DvrManifestEntry entry = indexMap.get(key);
			if (entry==null)
			{
				
				
			}
			else
			{
				long keyTime = entry.dvrStart; //match the time
				if (sm.containsKey(keyTime))
				{
					sm.remove(keyTime); 
				}
			}
			key--;
			cnt++;
		}
	}

	private final SortedMap<Integer, DvrManifestEntry> getLiveIndexMap()
	{
		// Live index view starts at liveStartIndex, which is 0 until purge or deserialize sets it.
		return getLiveIndexTailMap(liveStartIndex);
	}
	
	//Live entries from startIndex on, without the shortened tail
	private final SortedMap<Integer, DvrManifestEntry> getLiveIndexTailMap(int startIndex)
	{
		SortedMap<Integer, DvrManifestEntry> sm = new TreeMap<Integer, DvrManifestEntry>();
		synchronized (this)
		{
			try  {
				
				// Indices from startIndex upward. For example, with held indices 40..60,
				// startIndex 50 and shortenCount 2, this gives 50..60, and the loop below removes
				// 60 and 59, leaving 50..58.
				sm.putAll(indexMap.tailMap(startIndex));
				
				if (this.supportsPlaylistShorter)
				{
					for (int i = 0; i < shortenCount; i++)
					{
						if (sm.isEmpty()) break;
						
						int key = sm.lastKey();
						sm.remove(key);
					}
				}
			} catch (Exception se) {
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.equals(9 + 70, ""), Base64.lastIndexOf("", 9 - -23), contextStr, type, se.getMessage()), se);
				se.printStackTrace();
			}		
		}
		return sm;
	}

	
	/**
	 * Writes, in this order, a version byte of 1, type, shortenCount, retainCount, a one-byte flag
	 * for supportsPlaylistShorter, liveStartIndex, liveStartTime, and an entry count, then each
	 * entry as a length-prefixed byte array. deserialize reads exactly this order, so both must
	 * change together. A write failure is logged and swallowed, so the stream can be left partly
	 * written.
	 */
	public void serialize(DataOutputStream out, boolean headerOnly)
	{
		try
		{
			out.writeByte(1); // version
			out.writeInt(type);
			out.writeInt(shortenCount);
			out.writeInt(retainCount);
			out.writeByte(supportsPlaylistShorter ? 1 : 0);
			out.writeInt(liveStartIndex);
			out.writeLong(liveStartTime);
			if (headerOnly)
			{
				// headerOnly still writes a count of 0, so the output can be read back by
				// deserialize and yields no entries.
				out.writeInt(0);
			}
			else
			{
				// getRecordedEntries leaves out negative indices, so such entries are not written.
				Collection<DvrManifestEntry> collection = getRecordedEntries();
				if (collection == null || collection.isEmpty())
				{
					out.writeInt(0);
				}
				else
				{
					out.writeInt(collection.size());
					for (DvrManifestEntry e : collection)
					{
						byte[] buf = e.serialize();
						out.writeInt(buf.length);
						out.write(buf);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.equals(269 / 74, "") + e.toString());
			e.printStackTrace();
		}
	}

	public byte[] serialize(boolean headerOnly)
	{
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		// Any failure inside the stream version is logged there, so this can return a truncated
		// byte array rather than throwing.
		this.serialize(new DataOutputStream(bo), headerOnly);
		return bo.toByteArray();
	}

	public void deserialize(byte[] buf)
	{
		this.deserialize(ByteBuffer.wrap(buf));
	}

	public void deserialize(ByteBuffer bb)
	{
		try
		{
			// The version byte is read and skipped; nothing here depends on its value.
			bb.get();

			int _type = bb.getInt();			
			int _shortenCount = bb.getInt();
			int _retainCount = bb.getInt();
			byte playlistShorter = bb.get();
			int _liveStartIndex = bb.getInt();
			long _liveStartTime = bb.getLong();

			// Entries are added through addToManifest on top of whatever the maps already hold. A
			// declared length of 0 or less is skipped without reading any bytes.
			int count = bb.getInt();
			for (int i = 0; i < count; i++)
			{
				int len = bb.getInt();
				if (len > 0)
				{
					byte[] buf = new byte[len];
					bb.get(buf, 0, buf.length);
					DvrManifestEntry de = DvrManifestEntryFactory.deserialize(buf);
					addToManifest(de);
				}
			}
			
			// Header fields are assigned only after every entry has been read. If reading fails
			// partway, the header stays as before, but entries already added remain in the maps.
			type = _type;
			liveStartIndex = _liveStartIndex;
			liveStartTime = _liveStartTime;
			supportsPlaylistShorter = (playlistShorter==0?false:true);
			shortenCount = _shortenCount;
			retainCount = _retainCount;
		}
		catch (Exception e)
		{
			
			// Logs the buffer capacity and current position, which show how far reading got before
			// the failure.
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.lastIndexOf("", 46 - -58) + bb.capacity() + "" + bb.position() + FileChunk.equals(623 / 144, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Moves a time back to the start of the entry that contains it or precedes it. For example,
	 * with an entry 10..20, 14 becomes 10. If no entry starts at or before the time, the input is
	 * returned unchanged.
	 */
	public long expandStartTime(long liveStartTime) 
	{
		long res = liveStartTime;
		synchronized (this)
		{
			DvrManifestEntry be = getEntryAtOrBefore(liveStartTime);
			if (be!=null)
			{
				res = be.getStartTimecode();
			}
		}
		return res;
	}

	/**
	 * Moves a time to the stop of the entry starting at or before it. For example, with an entry
	 * 10..20, 14 becomes 20. If the time is past that entry's end, the result can be earlier than
	 * the input.
	 */
	public long expandEndTime(long liveStartTime) 
	{
		long res = liveStartTime;
		synchronized (this)
		{
			DvrManifestEntry be = getEntryAtOrBefore(liveStartTime);
			if (be!=null)
			{
				res = be.getStopTimecode();
			}
		}
		return res;
	}

}
