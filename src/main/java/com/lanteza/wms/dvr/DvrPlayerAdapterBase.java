/*
 * Supplies the shared DVR logic that format-specific player adapters build on. It picks a stream
 * store and version, clamps a start time into the DVR storage window, and checks that a playlist
 * request has manifest entries. It fetches live or recorded entries for a request, estimates
 * bitrate from chunk sizes, and turns entries into time-shifted entries for multi-bitrate
 * alignment. Every query first converts the request into the DVR time scale through
 * DvrTimeScaleUtils. Requests come from a delegate that a DVR property can replace. The playlist
 * and chunk-conversion methods return null in this class, and the debug flags gate per-item
 * logging when building shifted entries.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.impl.DvrPlaylistRequestDelegateFactory;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignmentManager;
import com.lanteza.wms.dvr.mbr.DvrMbrAlternateEntry;
import com.lanteza.wms.dvr.mbr.DvrMbrPlaylistAlignment;
import com.lanteza.wms.dvr.mbr.DvrMbrShiftedEntry;
import com.lanteza.wms.dvr.mbr.DvrPlaylistAlignmentEntry;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class DvrPlayerAdapterBase implements IDvrPlayerAdapter
{
	

	

	// -------------------------------------------------------------------------------------------------------
	// =========================[ CONSTANTS ]=================================================================
	// -------------------------------------------------------------------------------------------------------

	static private final Class<DvrPlayerAdapterBase> logClass = DvrPlayerAdapterBase.class;
	/**
	 * First format argument of the warnings logged by isPlaylistReady.
	 */
	static private final Object warnPrefix = Base64.lastIndexOf("", 25 * 19);
	
	// -------------------------------------------------------------------------------------------------------
	// =========================[ DATA MEMBERS ]==============================================================
	// -------------------------------------------------------------------------------------------------------

	protected boolean debug = false;
	/**
	 * Set through setMbrDebug; when true, dvrEntriesToShiftedEntries logs every aligner item it
	 * reads and every shifted entry it produces.
	 */
	protected boolean debugDvrShifted = false;
	
	/**
	 * Store lookup runs in a fixed order: the store named by a versioned stream name, then the
	 * default streaming store, then the highest versioned store. The result is the chosen store's
	 * stream name, or null when there is no manager or no store.
	 */
	public String determineStreamVersion(IDvrStreamManager dvrStreamManager, String streamName)
	{
		String version = null;
		
		if(dvrStreamManager != null)
		{			
			IDvrStreamStore dvrStreamStore = null;

			// A parse result of -1 means the name carries no version, so the name lookup is
			// skipped and the fallbacks decide.
			if(DvrStreamManagerUtils.parseVersionedStreamForVersion(streamName) > -1)
				dvrStreamStore = dvrStreamManager.getStreamStore(streamName);

			if(dvrStreamStore == null)
				dvrStreamStore = dvrStreamManager.getDefaultStreamingStore();

			if(dvrStreamStore == null)
				dvrStreamStore = dvrStreamManager.getHighestVersionedStore();

			if(dvrStreamStore != null)
				version = dvrStreamStore.getStreamName();
		}

		return version;
	}

	// -------------------------------------------------------------------------------------------------------
	// =========================[ HELPER METHODS ]============================================================
	// -------------------------------------------------------------------------------------------------------
	
	protected long determineDvrStartTime(long timecode, IDvrStreamStore dvrStreamStore)
	{		
		// A missing store leaves the timecode unchanged. Otherwise the track type is video unless
		// the store has audio only, and the window clamping is done by the typed overload.
		if (dvrStreamStore == null)
			return timecode;
		
		int type = 9; // video
		boolean hasVideo = dvrStreamStore.hasVideo();
		boolean hasAudio = dvrStreamStore.hasAudio();
		
		if (!hasVideo && hasAudio)
			type = 8; // audio
		
		return determineDvrStartTime(type, timecode, dvrStreamStore);
	}
	
	/**
	 * Unlike the start time, the end time is not clamped to the DVR window. It is snapped to the
	 * store's closest start time for the chosen track type.
	 */
	protected long determineDvrEndTime(long timecode, IDvrStreamStore dvrStreamStore)
	{		
		if (dvrStreamStore == null)
			return timecode;
		
		int type = 9; // video
		boolean hasVideo = dvrStreamStore.hasVideo();
		boolean hasAudio = dvrStreamStore.hasAudio();
		
		if (!hasVideo && hasAudio)
			type = 8; // audio
		
		return dvrStreamStore.getClosestStartTime(type, timecode);
	}
	
	protected long determineDvrStartTime(int type, long timecode, IDvrStreamStore dvrStreamStore)
	{	
		if (dvrStreamStore == null)
			return timecode;
		
		// correct the start time to be within the DVR window
		long startTime = timecode;
		
		IDvrStreamManager dvrManager = dvrStreamStore.getDvrManager();
		
		// A window of zero or less turns off clamping. Example: window 60, purge-controller time
		// 100,000 gives currTimeSecs 100 and minTimePlayback (100 - 60) * 1000 = 40,000, so a
		// timecode of 30,000 becomes 40,000. At a current time of 30,000, (30 - 60) * 1000 =
		// -30,000 is raised to 0.
		int dvrWindowSecsConfig = dvrManager.getDvrStorageWindowSeconds();		
		if (dvrWindowSecsConfig > 0)
		{
			long currTimeSecs = dvrStreamStore.getPurgeController().getCurrentTime() / 1000L; 
					
			long minTimePlayback = (currTimeSecs - dvrWindowSecsConfig) * 1000;
			if (minTimePlayback < 0)
				minTimePlayback = 0;
			
			if (timecode < minTimePlayback)
				startTime = minTimePlayback;
		}
		
		// The clamped or original time is snapped to the store's closest start time for this track
		// type.
		return dvrStreamStore.getClosestStartTime(type, startTime); 		
	}
	
	/**
	 * A store is ready only when its manager and manifest exist and the manifest holds at least
	 * one entry for the request. A missing manager is logged as a warning, while a missing
	 * manifest returns false silently.
	 */
	public boolean isPlaylistReady(IDvrStreamStore dvrStreamStore, DvrPlaylistRequest dvrPlaylistRequest)
	{
		if (dvrStreamStore == null)
			return false;
			
		IDvrStreamManager dvrStreamManager = dvrStreamStore.getDvrManager();		
		if (dvrStreamManager == null)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.equals(20 + 109, ""), warnPrefix, dvrStreamStore));
			return false;
		}
		
		IDvrManifest dvrManifest = dvrStreamStore.getManifest();
		if (dvrManifest == null)
			return false;
		
		// log a warning and continue with an empty request
		if (dvrPlaylistRequest == null)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.equals(61 * 49, ""), warnPrefix));
			// A null request becomes an empty one with start 0 and no end, so it is handled as
			// live from the start.
			dvrPlaylistRequest = new DvrPlaylistRequest();
		}				
		
		// Start and end are read from the converted request, but live versus recorded is decided
		// from the unconverted request below.
		DvrPlaylistRequest dvrTimeScalePlaylistRequest = DvrTimeScaleUtils.convertToDvrTimeScale(dvrManifest.getTimeMap(), dvrPlaylistRequest);
		
		// make sure to use the dvr time scale playlist request
		if (dvrTimeScalePlaylistRequest == null)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.equals(87 + 37, ""), warnPrefix));
			dvrTimeScalePlaylistRequest = new DvrPlaylistRequest();
		}
		
		// should already be in a dvr time scale
		long playlistStart = dvrTimeScalePlaylistRequest.getPlaylistStart();
		long playlistEnd = dvrTimeScalePlaylistRequest.getPlaylistEnd();
		
		int type = 8; // audio
		boolean hasVideo = dvrStreamStore.hasVideo();
		
		if(hasVideo)
			type = 9; // video
		
		int manifestEntryCount = 0;
		// Live requests count entries from playlistStart onward. Recorded requests count only
		// entries between start and end.
		if (dvrPlaylistRequest.isLiveRequest())
		{
			manifestEntryCount = dvrManifest.getNumberLiveEntries(type, playlistStart);
		}
		else
		{
			manifestEntryCount = dvrManifest.getNumberRecordedEntries(type, playlistStart, playlistEnd);
		}

		if (manifestEntryCount > 0)
			return true;
		else
			return false;
	}
	
	/**
	 * Every store must be ready. A null or empty list returns false, and the first store that is
	 * not ready stops the loop.
	 */
	public boolean isPlaylistReady(List<IDvrStreamStore> dvrStreamStores, DvrPlaylistRequest dvrPlaylistRequest)
	{
		if (CollectionUtils.isEmpty(dvrStreamStores))
			return false;
		
		// return early if any of the stores cannot provide the playlist
		for (IDvrStreamStore nextStore : dvrStreamStores)
		{
			boolean isReady = isPlaylistReady(nextStore, dvrPlaylistRequest);
			if (!isReady)
				return false;
		}
		
		return true;
	}
	
	/**
	 * Duration runs from the first entry's start to the last entry's stop. Example: starts 10,000
	 * and stops 16,000 give 6,000. Null, empty and single-entry lists all give 0.
	 */
	protected long calculateDuration(List<DvrMbrShiftedEntry> dvrEntries)
	{			
		if (dvrEntries == null)
			return 0;
		
		long duration = 0;
		
		int numEntry = dvrEntries.size();
		if (numEntry > 1)
		{
			DvrMbrShiftedEntry firstEntry = dvrEntries.get(0);
			DvrMbrShiftedEntry lastEntry = dvrEntries.get(numEntry - 1);
			
			long startTime = firstEntry.start;
			long endTime = lastEntry.stop;
			duration = endTime - startTime;
		}
		
		return duration;
	}
	
	/**
	 * The estimate uses at most five recorded entries from startTimeMillis on. The store and its
	 * manifest are used without null checks.
	 */
	public int calcBitrate(IDvrStreamStore dvrStreamStore, int editPointType, long startTimeMillis)
	{
		IDvrManifest dvrManifest = dvrStreamStore.getManifest();
		List<DvrManifestEntry> dvrEntries = dvrManifest.getRecordedEntriesWithLimit(editPointType, startTimeMillis, 5);
		
		return calcBitrate(dvrEntries);
	}
	
	public int calcBitrate(List<DvrManifestEntry> manifestEntries)
	{	
		long totalSizeBits = 0;
		long totalDuration = 0;
		int bitrate = 0;
		
		if (manifestEntries != null && !manifestEntries.isEmpty())
		{
			for (DvrManifestEntry nextEntry : manifestEntries)
			{
				// Only chunk entries add size and duration. Any other entry kind is left out of
				// both totals.
				if(nextEntry instanceof DvrManifestChunkEntry)
				{
					DvrManifestChunkEntry chunkEntry = (DvrManifestChunkEntry)nextEntry;
					
					long sizeBytes = (long)chunkEntry.getDvrArtifact().size;
					
					long sizeBits = (sizeBytes * 8L);
					
					totalSizeBits += sizeBits;
					
					long duration = chunkEntry.getDuration();
					
					totalDuration += duration;
				}
			}
			
			if (totalDuration > 0)
			{
				// Total bits are scaled by 1000 before dividing by total duration, then cast to
				// int. Example: two chunks of 250,000 bytes lasting 2,000 each give 4,000,000 *
				// 1000 / 4,000 = 1,000,000. A zero total duration leaves the bitrate at 0.
				bitrate = (int)(totalSizeBits * 1000L / totalDuration);
			}
		}
		
		return bitrate;
	}	
	
	/**
	 * Uses video entries when the store has video, otherwise audio entries. A store with neither
	 * yields null.
	 */
	protected List<DvrManifestEntry> getEntries(IDvrStreamStore dvrStreamStore, DvrPlaylistRequest dvrPlaylistRequest, boolean isMediaSegments)
	{
		if (dvrStreamStore == null)
			return null;
		
		// prefer video entries, fall back to audio
		List<DvrManifestEntry> manifestEntries = null;
		if (dvrStreamStore.hasVideo()) 
			manifestEntries = getEntries(9, dvrStreamStore, dvrPlaylistRequest, isMediaSegments);
		else if (dvrStreamStore.hasAudio()) 
			manifestEntries = getEntries(8, dvrStreamStore, dvrPlaylistRequest, isMediaSegments);
		
		return manifestEntries; 
	}
	
	protected List<DvrManifestEntry> getEntries(int type, IDvrStreamStore dvrStreamStore, DvrPlaylistRequest dvrPlaylistRequest, boolean isMediaSegments)
	{
		if (dvrStreamStore == null)
			return null;
		
		IDvrManifest dvrManifest = dvrStreamStore.getManifest();
		
		// With no request, every live entry from time 0 is returned.
		if (dvrPlaylistRequest == null)
			return dvrManifest.getLiveEntries(type, 0);
				
		// only request live entries if the store is live and the playlist request is live
		boolean isLiveRequest = (dvrPlaylistRequest.isLiveRequest() && dvrStreamStore.isLive());
				
		DvrPlaylistRequest dvrTimeScalePlaylistRequest = DvrTimeScaleUtils.convertToDvrTimeScale(dvrStreamStore.getManifest().getTimeMap(), dvrPlaylistRequest);		
		if (dvrTimeScalePlaylistRequest == null)
			dvrTimeScalePlaylistRequest = new DvrPlaylistRequest();
		// make sure to use the dvr time scale playlist request	
		long playlistStart = dvrTimeScalePlaylistRequest.getPlaylistStart();	
		
		// For media segments the manifest widens the start and end bounds before the query.
		if (isMediaSegments)
			playlistStart = dvrManifest.expandStartTime(type, playlistStart);
		 
		List<DvrManifestEntry> manifestEntries = null;
		
		if (isLiveRequest)
		{
			manifestEntries = dvrManifest.getLiveEntries(type, playlistStart);
		}
		else
		{
			// An end of 0 is only a placeholder. Without a specified end, the one-argument
			// recorded query is used and playlistEnd is never read.
			long playlistEnd = 0;
			
			if(dvrTimeScalePlaylistRequest.hasSpecifiedEnd())
			{
				playlistEnd= dvrTimeScalePlaylistRequest.getPlaylistEnd();
				
				if(isMediaSegments)
					playlistEnd = dvrManifest.expandEndTime(type, playlistEnd);
			}
			
			if (!dvrTimeScalePlaylistRequest.hasSpecifiedEnd())
			{
				manifestEntries = dvrManifest.getRecordedEntries(type, playlistStart);
			}
			else
			{
				manifestEntries = dvrManifest.getRecordedEntries(type, playlistStart, playlistEnd);
			}
		}
		
		return manifestEntries;
	}
	
	/**
	 * Never returns null. A missing context, application instance or DVR property set yields a new
	 * empty WMSProperties.
	 */
	protected WMSProperties getDvrProperties(IHTTPStreamerApplicationContext ctx)
	{
		WMSProperties props = new WMSProperties();
		
		if (ctx == null)
			return props;
		
		IApplicationInstance appInstance = ctx.getAppInstance();
		if (appInstance == null)
			return props;
		
		WMSProperties dvrProps = appInstance.getDvrProperties();
		if (dvrProps == null)
			return props;
		
		return dvrProps;
	}	
		
	/**
	 * The default delegate builds the request unless a DVR property holds a delegate class name,
	 * in which case the factory creates that class. If the factory returns null, the empty
	 * DvrPlaylistRequest made here is returned, with start 0 and no end.
	 */
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext ctx, IDvrStreamStore dvrStreamStore, Map<String, String> queryMap)
	{
		DvrBasePlaylistRequestDelegate plRequestDelegate = new DvrBasePlaylistRequestDelegate();
		
		DvrPlaylistRequest dvrPlaylistRequest = new DvrPlaylistRequest();
		
		WMSProperties dvrProps = getDvrProperties(ctx);
			
		String plReqDelegateClassName = dvrProps.getPropertyStr(Base64.lastIndexOf("", 127 - 105), ""); 
		
		if (!StringUtils.isEmpty(plReqDelegateClassName))
		{
			plRequestDelegate = DvrPlaylistRequestDelegateFactory.createInstance(plReqDelegateClassName);
		}
		
		if (plRequestDelegate != null)
			dvrPlaylistRequest = plRequestDelegate.getDvrPlaylistRequest(ctx, dvrStreamStore, queryMap);
				
		return dvrPlaylistRequest;
	}
	
	/**
	 * Same delegate selection as the single-store version, but the delegate receives the whole
	 * store list.
	 */
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext ctx, List<IDvrStreamStore> dvrStreamStores, Map<String, String> queryMap)
	{
		DvrBasePlaylistRequestDelegate plRequestDelegate = new DvrBasePlaylistRequestDelegate();
				
		DvrPlaylistRequest dvrPlaylistRequest = new DvrPlaylistRequest();
		
		WMSProperties dvrProps = getDvrProperties(ctx);
			
		String plReqDelegateClassName = dvrProps.getPropertyStr(FileChunk.equals(59 * 41, ""), ""); 
		
		if (!StringUtils.isEmpty(plReqDelegateClassName))
		{
			plRequestDelegate = DvrPlaylistRequestDelegateFactory.createInstance(plReqDelegateClassName);
		}
		
		if (plRequestDelegate != null)
			dvrPlaylistRequest = plRequestDelegate.getDvrPlaylistRequest(ctx, dvrStreamStores, queryMap);
				
		return dvrPlaylistRequest;
	}

	
	// playlists of the streaming formats; each format's adapter overrides the ones it serves
	public byte[] getAbsolutePlaylist(IHTTPStreamerApplicationContext ctx, IDvrStreamStore dvrStreamStore, DvrPlaylistRequest playlistRequest)
	{
		return null;
	}

	public byte[] getAbsolutePlaylist(IHTTPStreamerApplicationContext ctx, IDvrStreamStore dvrStreamStore, List<DvrManifestEntry> dvrManifestEntryList, DvrPlaylistRequest playlistRequest, DvrMbrPlaylistAlignment playlistAlignment)
	{
		return null;
	}

	public byte[] getAbsolutePlaylist(IHTTPStreamerApplicationContext ctx, IDvrStreamStore dvrStreamStore, DvrPlaylistRequest playlistRequest, DvrMbrPlaylistAlignment playlistAlignment)
	{
		return null;
	}

	public byte[] getMultibitrateAbsolutePlaylist(IHTTPStreamerApplicationContext ctx, IDvrStreamStore dvrStreamStore, DvrPlaylistRequest playlistRequest, DvrMbrPlaylistAlignment playlistAlignment)
	{
		return null;
	}

	public Object convertDvrChunks(IHTTPStreamerApplicationContext ctx, IDvrStreamStore dvrStreamStore, DvrManifestEntry videoManifestEntry, DvrChunk videoChunk, DvrManifestEntry audioManifestEntry, DvrChunk audioChunk, long timeOffset)
	{
		return null;
	}

	// -------------------------------------------------------------------------------------------------------
	// =========================[ DEBUG METHODS ]=============================================================
	// -------------------------------------------------------------------------------------------------------	

	public boolean isDebug()
	{
		return debug;
	}

	public void setDebug(boolean debug)
	{
		this.debug = debug;
	}
	
	public boolean isMbrDebug()
	{
		return debugDvrShifted;
	}

	public void setMbrDebug(boolean mbrDebug)
	{
		this.debugDvrShifted = mbrDebug;
	}
	
	// -------------------------------------------------------------------------------------------------------
	// =========================[ ENCRYPTION DELEGATE ]=======================================================
	// -------------------------------------------------------------------------------------------------------	
	
	protected DvrBaseEncryptionInfoDelegate getChunkEncryptionDelegate(IDvrStreamStore dvrStreamStore)
	{
		// Returns null when either the store or its manager is missing.
		if (dvrStreamStore != null)
		{
			IDvrStreamManager dvrStreamManager = dvrStreamStore.getDvrManager();				
			if (dvrStreamManager != null)
			{
				return dvrStreamManager.getEncryptionDelegate();
			}
		}
		
		return null;
	}	
	
	
	// -------------------------------------------------------------------------------------------------------
	// =========================[ MBR METHODS ]===============================================================
	// -------------------------------------------------------------------------------------------------------

	protected List<DvrMbrShiftedEntry> dvrEntriesToShiftedEntries(IDvrStreamStore dvrStreamStore, List<DvrManifestEntry> manifestEntries, DvrPlaylistRequest playlistRequest, DvrPlaylistAlignmentEntry alignmentEntry)
	{
		// Requires a non-null entry list. Without an alignment entry, each entry keeps its own
		// timecodes and index. With one, each aligner item adds either one entry from an alternate
		// store or a run of this store's entries laid end to end from the item's dvrStart. Entries
		// before the request start are filtered out.
		List<DvrMbrShiftedEntry> shiftedEntries = new ArrayList<DvrMbrShiftedEntry>();
		
		int entryCount = manifestEntries.size();
		if (entryCount > 0)
		{
			DvrManifestEntry entry1 = manifestEntries.get(0);
			// The first entry's track type is used for every lookup, including lookups in
			// alternate stores. The last entry's index bounds the walk for the final aligner item.
			int type = entry1.type;
			
			DvrManifestEntry lastEntry = manifestEntries.get(entryCount - 1);		
			long lastIndex = lastEntry.getIndex();		
			
			if (alignmentEntry != null)
			{
				// With no request, the filter uses packet time and a filter time of 0.
				IDvrConstants.DvrTimeScale filterTimeScale = IDvrConstants.DvrTimeScale.PACKET_TIME;
				long filterTime = 0;
				
				if (playlistRequest != null)
				{
					filterTimeScale = playlistRequest.getTimeScale();
					filterTime = playlistRequest.getPlaylistStart();
				}
				
				DvrPlaylistAlignmentEntry.AlignerItem[] alignerItems = alignmentEntry.getStoreItems().toArray(new DvrPlaylistAlignmentEntry.AlignerItem[]{});
				
				if (debugDvrShifted)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
					
					for (DvrPlaylistAlignmentEntry.AlignerItem item : alignerItems)
					{
						logger.info(FileChunk.equals(1315 / 193, "") + item);
					}
				}
				
				if (alignerItems.length > 0)
				{
					for (int i=0; i<alignerItems.length; i++)
					{
						DvrPlaylistAlignmentEntry.AlignerItem alignerItem = alignerItems[i];
						
						DvrMbrAlternateEntry altEntry = alignerItem.altEntry;
						if (altEntry != null)
						{
							IDvrStreamStore altDvrStreamStore = altEntry.store;
							// The alternate's entry is fetched again from its own store by index.
							// A missing entry is logged as a warning and produces no shifted
							// entry.
							DvrManifestEntry manifestEntry = altDvrStreamStore.getRecordedEntryByIndex(type, altEntry.entry.getIndex());
							if (manifestEntry != null)
							{							
								if (!isWithinTimeScale(filterTimeScale, filterTime, manifestEntry))
									continue;
								
								// An alternate entry starts at the aligner item's dvrStart and
								// lasts for that entry's own duration. It does not advance any
								// running start time.
								long startTime = alignerItem.dvrStart;
								long stopTime = startTime + manifestEntry.getDuration();
								
								DvrMbrShiftedEntry dvrShiftedEntry = new DvrMbrShiftedEntry(altDvrStreamStore, manifestEntry, alignerItem.playlistIndex, startTime, stopTime);					
								shiftedEntries.add(dvrShiftedEntry);				
							}
							else
							{
								WMSLogger errorLogger = WMSLoggerFactory.getLogger(logClass);
								errorLogger.warn(String.format(Base64.lastIndexOf("", 194 / 50), altEntry));
							}
						}
						else // last item: take the remaining entries of this store
						{
							// The final item without an alternate walks this store from storeIndex
							// up to and including lastIndex.
							if (i == alignerItems.length - 1)
							{
								long startTime = alignerItem.dvrStart;
								
								long currPlaylistIndex = alignerItem.playlistIndex;
								
								// up to the end of the media
								for (int entryIndex = (int)alignerItem.storeIndex; entryIndex <= lastIndex; entryIndex++)
								{
									DvrManifestEntry manifestEntry = dvrStreamStore.getRecordedEntryByIndex(type, entryIndex);
									if (manifestEntry != null)
									{									
										if (!isWithinTimeScale(filterTimeScale, filterTime, manifestEntry))
										{
											// A filtered-out entry still uses up its playlist
											// index but not any time. Each kept entry therefore
											// keeps the playlist index of its slot, and the
											// timeline stays contiguous.
											currPlaylistIndex++;
											continue;
										}
										
										long stopTime = startTime + manifestEntry.getDuration();
										
										DvrMbrShiftedEntry dvrShiftedEntry = new DvrMbrShiftedEntry(dvrStreamStore, manifestEntry, currPlaylistIndex, startTime, stopTime);					
										shiftedEntries.add(dvrShiftedEntry);
										
										startTime = stopTime;								
									}
									
									// A missing entry also advances the playlist index while
									// leaving startTime unchanged.
									currPlaylistIndex++;
								}

								currPlaylistIndex++;
							}
							else
							{
								// make a shifted entry for each playlist item
								// ie. track specific entries with no alternates
								long srcPlaylistIndex = alignerItem.playlistIndex;
								// The gap to the next item's playlist index sets how many store
								// entries this item covers. Example: playlist indexes 10 and 14
								// with storeIndex 20 give entries 20 to 23, placed back to back
								// from dvrStart.
								long nextPlaylistIndex = alignerItems[i + 1].playlistIndex;
								long playlistIndexDiff = nextPlaylistIndex - srcPlaylistIndex;

								long startTime = alignerItem.dvrStart;
								long currPlaylistIndex = alignerItem.playlistIndex;
								
								int startIndex = (int)alignerItem.storeIndex;
								int stopIndex = startIndex + (int)playlistIndexDiff;

								for (int entryIndex = startIndex; entryIndex < stopIndex; entryIndex++)
								{					
									try
									{
										DvrManifestEntry manifestEntry = dvrStreamStore.getRecordedEntryByIndex(type, entryIndex);
										if (manifestEntry != null)
										{								
											if (!isWithinTimeScale(filterTimeScale, filterTime, manifestEntry))
											{
												currPlaylistIndex++;
												continue;
											}
											
											long entryDuration = manifestEntry.getDuration();									
											long stopTime = startTime + entryDuration;
											
											DvrMbrShiftedEntry dvrShiftedEntry = new DvrMbrShiftedEntry(dvrStreamStore, manifestEntry, currPlaylistIndex, startTime, stopTime);					
											shiftedEntries.add(dvrShiftedEntry);					
											
											startTime = stopTime;
										}
										
										currPlaylistIndex++;
									}
									catch(Exception e)
									{
										e.printStackTrace();
									}
								}
							}
						}
					}
				}

				if (debugDvrShifted)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
					
					for (DvrMbrShiftedEntry shiftedEntry : shiftedEntries)
					{			
						logger.info(Base64.lastIndexOf("", 7 + 56) + shiftedEntry);						
					}
				}
			}
			else
			{
				// get all the entries
				for (int i=0; i<entryCount; i++)
				{
					DvrManifestEntry manifestEntry = manifestEntries.get(i);
					
					long entryStartTime = manifestEntry.getStartTimecode();
					long entryStopTime = manifestEntry.getStopTimecode();
					long index = (long)manifestEntry.getIndex();					
					
					// Unaligned entries use the manifest's own start and stop timecodes, with the
					// entry index as the playlist index.
					DvrMbrShiftedEntry shiftedEntry = new DvrMbrShiftedEntry(dvrStreamStore, manifestEntry, index, entryStartTime, entryStopTime);
					shiftedEntries.add(shiftedEntry);								
				}
			}
		}
		
		return shiftedEntries;
	}
	
	/**
	 * An entry is dropped only when it ends its tolerance before filterTime. The tolerance is 100
	 * for packet time and 1000 for UTC time. Example: filterTime 5,000 with packetTime 4,899 gives
	 * 4,999 < 5,000, so it is dropped, while 4,900 is kept. Any other time scale keeps every
	 * non-null entry.
	 */
	private final boolean isWithinTimeScale(IDvrConstants.DvrTimeScale filterTimeScale, long filterTime, DvrManifestEntry manifestEntry)
	{
		if (manifestEntry == null)
			return false;
		
		boolean withinTime = true;
		
		if (filterTimeScale == IDvrConstants.DvrTimeScale.PACKET_TIME)
		{
			long packetTime = manifestEntry.packetTime;
			
			if (packetTime + 100 < filterTime)
			{
				return false;
			}
			
		}
		else if (filterTimeScale == IDvrConstants.DvrTimeScale.UTC_TIME)
		{
			long utcTime = manifestEntry.utcTime;
			
			if (utcTime + 1000 < filterTime)
			{
				return false;
			}
		}
		
		return withinTime;
	}
	
	/**
	 * Retrieves the DvrMbrPlaylistAlignment instance associated with this session or null.
	 */
	public DvrMbrPlaylistAlignment getPlaylistAlignment(IHTTPStreamerSession session)
	{
		if (session == null)
			return null;

		DvrSessionInfo dvrSessionInfo = session.getDvrSessionInfo();
		if (dvrSessionInfo == null)
			return null;

		// The alignment is looked up in DvrMbrAlignmentManager by the session's playlist alignment
		// id.
		DvrMbrPlaylistAlignment playlistAlignment = DvrMbrAlignmentManager.getDvrMbrPlaylistAlignment(dvrSessionInfo.getPlaylistAlignmentId());

		return playlistAlignment;
	}	
}
