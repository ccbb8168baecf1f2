/*
 * Builds the default DvrPlaylistRequest for one DVR stream store or for a list of them, taking
 * times from manifest entries. The single-store path always uses DVR time, while the list path
 * first picks packet or UTC time with chooseTimeScale. Both paths then split on liveness: live
 * content gets only a playlist start, and recorded content gets a start and an end. Manifest type
 * 9 is the default and 8 is used for audio-only stores. A time of -1 means nothing was found and
 * leaves that request field unset, and logging depends on a boolean DVR property.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.IDvrConstants.DvrTimeScale;
import com.lanteza.wms.dvr.mbr.DvrMbrUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.List;
import java.util.Map;

public class DvrBasePlaylistRequestDelegate
{
	
	private static final Class<DvrBasePlaylistRequestDelegate> logClass = DvrBasePlaylistRequestDelegate.class;

	public DvrBasePlaylistRequestDelegate()
	{
	}

	/**
	 * The opts map is not read; the result is null when the store or its manifest is null.
	 */
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext appCtx, IDvrStreamStore store, Map<String, String> opts)
	{
		DvrPlaylistRequest dvrParams = getDefaultPlaylistRequest(DvrTimeScale.DVR_TIME, store);

		if (isLoggingEnabled(appCtx))
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf("", -2 - -18), Base64.lastIndexOf("", 19 - -36), store.getContextStr(), dvrParams));

		return dvrParams;
	}

	
	/**
	 * getDvrProperties never returns null, so a missing context, instance or property set falls
	 * back to an empty set, and this returns false.
	 */
	private final boolean isLoggingEnabled(IHTTPStreamerApplicationContext appCtx)
	{
		return getDvrProperties(appCtx).getPropertyBoolean(Base64.lastIndexOf("", 51 - 59), false);
	}

	/**
	 * The time scale is chosen first because every entry time read afterwards is taken in that
	 * scale; opts is not read.
	 */
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext appCtx, List<IDvrStreamStore> stores, Map<String, String> opts)
	{
			
		DvrTimeScale timeScale = chooseTimeScale(stores);
		DvrPlaylistRequest dvrParams = getDefaultPlaylistRequest(timeScale, stores);

		if (isLoggingEnabled(appCtx))
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf("", -10 - -53), Base64.lastIndexOf("", 666 / 135), describeStores(stores), dvrParams));

		return dvrParams;
	}

	/**
	 * Appends each store's context string followed by a fixed separator, so two stores give both
	 * context strings, each followed by the separator.
	 */
	private final Object describeStores(List<IDvrStreamStore> stores)
	{
		String description = "";
		for (IDvrStreamStore store : stores)
			description += (store.getContextStr() + Base64.lastIndexOf("", 16 - 24));
		
		return description + "";
	}

	protected DvrPlaylistRequest getDefaultPlaylistRequest(DvrTimeScale timeScale, IDvrStreamStore store)
	{
		if (store == null)
			return null;

		// A null store was already rejected above, so only the store's own isLive flag decides
		// here.
		if (isStoreLive(store))
			return getDefaultLivePlaylistRequest(timeScale, store);
		
		return getDefaultRecordedPlaylistRequest(timeScale, store);
	}
	
	/**
	 * Only a start is set, so the request has no end and stays open at the live edge.
	 */
	protected DvrPlaylistRequest getDefaultLivePlaylistRequest(DvrTimeScale timeScale, IDvrStreamStore store)
	{
		if (store == null)
			return null;

		int type = chooseManifestType(store);
		IDvrManifest manifest = store.getManifest();
		if (manifest == null)
			// nothing to do
			return null;
		
		// Uses the first entry of the chosen manifest type; -1 when the manifest has no such
		// entry.
		long start = firstEntryTime(timeScale, type, manifest);
		
		DvrPlaylistRequest request = new DvrPlaylistRequest(timeScale);
		
		if (start != -1)
			request.setPlaylistStart(start);
		
		return request;
	}
	
	protected DvrPlaylistRequest getDefaultRecordedPlaylistRequest(DvrTimeScale timeScale, IDvrStreamStore store)
	{
		if (store == null)
			return null;
	
		int type = chooseManifestType(store);
		IDvrManifest manifest = store.getManifest();
		if (manifest == null)
			// nothing to do
			return null;
		
			
		DvrPlaylistRequest request = new DvrPlaylistRequest(timeScale);
		
		// The end comes from the last recorded entry, which can be missing independently of the
		// start, so each is checked on its own.
		long start = firstEntryTime(timeScale, type, manifest);
		long end = lastEntryTime(timeScale, type, manifest);
		
		if (start != -1)
			request.setPlaylistStart(start);
		
		if (end != -1)
			request.setPlaylistEnd(end);
		
		return request;		
	}

	/**
	 * Defaults to 9 and switches to 8 only for a store with audio and no video; a null store keeps
	 * 9.
	 */
	protected int chooseManifestType(IDvrStreamStore store)
	{
		int type = 9;
		// audio-only stores use manifest type 8
		if (store != null)
			if (!store.hasVideo() && store.hasAudio())
				type = 8;

		return type;
	}
	
	
	/**
	 * A null store counts as live.
	 */
	protected boolean isStoreLive(IDvrStreamStore store)
	{
		if (store == null)
			return true;
		return store.isLive();
	}
	
	protected DvrPlaylistRequest getDefaultPlaylistRequest(DvrTimeScale timeScale, List<IDvrStreamStore> stores)
	{
		if (CollectionUtils.isEmpty(stores))
			return null;
		
		if (areStoresLive(stores))
			return getDefaultLivePlaylistRequest(timeScale, stores);
		
		return getDefaultRecordedPlaylistRequest(timeScale, stores);
	}
	
	protected DvrPlaylistRequest getDefaultLivePlaylistRequest(DvrTimeScale timeScale, List<IDvrStreamStore> stores)
	{
		if (CollectionUtils.isEmpty(stores))
			return null;
		
		int type = chooseManifestType(stores);
		
		long start = earliestStartTime(timeScale, stores, type);
		
		DvrPlaylistRequest request = new DvrPlaylistRequest();
		request.setTimeScale(timeScale);
		
		if (start != -1)
			request.setPlaylistStart(start);
		
		return request;
	}	
	
	/**
	 * Gives no request at all unless every store has at least one live entry, so a single empty
	 * store drops the whole result.
	 */
	protected DvrPlaylistRequest getDefaultRecordedPlaylistRequest(DvrTimeScale timeScale, List<IDvrStreamStore> stores)
	{
		if (CollectionUtils.isEmpty(stores))
			return null;
		
		if (!allStoresHaveEntries(stores))
			return null;
		
		// The start is the earliest first entry and the end the latest last entry across all
		// stores, so the window covers every rendition.
		int type = chooseManifestType(stores);
			
		long start = earliestStartTime(timeScale, stores, type);
		long end = latestEndTime(timeScale, stores, type);
		
		DvrPlaylistRequest request = new DvrPlaylistRequest();
		
		if (start != -1)
			request.setPlaylistStart(start);
		
		if (end != -1)
			request.setPlaylistEnd(end);
		
		request.setTimeScale(timeScale);
		
		return request;
	}
	

	/**
	 * Starts at packet time and switches to UTC time once any store's packet times are not
	 * increasing; it never switches back, so [ok, not ok, ok] gives UTC.
	 */
	protected DvrTimeScale chooseTimeScale(List<IDvrStreamStore> stores)
	{
		DvrTimeScale timeScale = DvrTimeScale.PACKET_TIME;
		for (IDvrStreamStore store : stores)
		{
			if (store == null)
				continue;
			if (!DvrMbrUtils.arePacketTimesIncreasing(store))
				// use UTC-time
				timeScale = DvrTimeScale.UTC_TIME;
		}
		return timeScale;
	}
	
	
	
	private final boolean allStoresHaveEntries(List<IDvrStreamStore> stores)
	{
		if (CollectionUtils.isEmpty(stores))
			return false;
		
		for (IDvrStreamStore store : stores)
			if (!hasLiveEntries(store))
				// at least one stream doesn't have entries
				return false;
		
		return true;
	}
	
	/**
	 * Counts live entries from 0 in the store's manifest type, using getManifest's result
	 * directly, so the store must have a manifest here.
	 */
	private final boolean hasLiveEntries(IDvrStreamStore store)
	{
		int type = chooseManifestType(store);
		return (store.getManifest().getNumberLiveEntries(type, 0L) > 0);	
	}

	/**
	 * True only when every store is live, with null stores counting as live; the first non-live
	 * store ends the loop with false. An empty list gives false.
	 */
	protected boolean areStoresLive(List<IDvrStreamStore> stores)
	{
		if (CollectionUtils.isEmpty(stores))
			return false;
		
		boolean anyLive = true;
		
		for (IDvrStreamStore store : stores)
			if(!isStoreLive(store))
			{
				anyLive = false;
				break;
			}
		
		return anyLive;
	}
	
	
	/**
	 * Each iteration overwrites type, so the last store in the list decides: [video, audio-only]
	 * gives 8 and [audio-only, video] gives 9. A null or empty list gives 9.
	 */
	protected int chooseManifestType(List<IDvrStreamStore> stores)
	{
		int type = 9;
		if (!CollectionUtils.isEmpty(stores))
			for (IDvrStreamStore store : stores)
			{
				type = chooseManifestType(store);
				
				if (!store.hasVideo() && store.hasAudio())
					type = 8;
			}
		
		return type;
	}

	/**
	 * Returns a fresh empty WMSProperties whenever the context, the instance or its DVR properties
	 * are null, so callers can read from it without checks.
	 */
	protected WMSProperties getDvrProperties(IHTTPStreamerApplicationContext appCtx)
	{
		WMSProperties dvrProperties = new WMSProperties();
		if (appCtx == null)
			return dvrProperties;
		
		IApplicationInstance appInstance = appCtx.getAppInstance();
		if (appInstance == null)
			return dvrProperties;
		
		dvrProperties = appInstance.getDvrProperties();
		if (dvrProperties == null)
			return new WMSProperties();
		
		return dvrProperties;
	}
	
	/**
	 * Reads the start of the manifest's first entry in the requested scale; DVR time uses the
	 * start timecode. No manifest or no entry gives -1.
	 */
	private final long firstEntryTime(DvrTimeScale timeScale, int manifestType, IDvrManifest manifest)
	{
		long time = -1;
		DvrManifestEntry entry = null;
		if (manifest != null)
			entry = manifest.getFirstEntry(manifestType);	
		
		if (entry != null)
			switch (timeScale)
			{
				case DVR_TIME:
					time = entry.getStartTimecode();
					break;
				case PACKET_TIME:
					time = entry.getPacketStartTime();
					break;
				case UTC_TIME:
					time = entry.getUtcStartTime();
					break;
				default:
					break;
			}
		
		return time;
	}
	

	/**
	 * For DVR time the entry's stop timecode is used; for packet and UTC time the end is start
	 * plus duration, so packet start 1000 with duration 2000 gives 3000.
	 */
	private final long lastEntryTime(DvrTimeScale timeScale, int manifestType, IDvrManifest manifest)
	{
		long time = -1;
		DvrManifestEntry entry = null;
		if (manifest != null)
			entry = manifest.getLastRecordedEntry(manifestType);
		
		if (entry != null)
			switch (timeScale)
			{
				case DVR_TIME:
					time = entry.getStopTimecode();
					break;
				case PACKET_TIME:
					time = entry.getPacketStartTime() + entry.getDuration();
					break;
				case UTC_TIME:
					time = entry.getUtcStartTime() + entry.getDuration();
					break;
				default:
					break;
			}
		
		return time;
	}
	

	/**
	 * Skips stores without a manifest or entry and keeps the minimum of the rest: first entries
	 * 500, none and 300 give 300, and no entries at all give -1.
	 */
	private final long earliestStartTime(DvrTimeScale timeScale, List<IDvrStreamStore> stores, int manifestType)
	{
		long start = -1;
		for (IDvrStreamStore store : stores)
		{
			IDvrManifest manifest = store.getManifest();
			if (manifest == null)
				continue;

			long entryStart = firstEntryTime(timeScale, manifestType, manifest);
			if (entryStart == -1)
				continue;
			
			if (start == -1)
				start = entryStart;
			else
				start = Math.min(start, entryStart);
		}
		return start;
	}
	
	/**
	 * Mirrors earliestStartTime with the maximum: ends 3000, none and 4500 give 4500.
	 */
	private final long latestEndTime(DvrTimeScale timeScale, List<IDvrStreamStore> stores, int manifestType)
	{
		long end = -1;
		for (IDvrStreamStore store : stores)
		{
			IDvrManifest manifest = store.getManifest();
			if (manifest == null)
				continue;

			long entryEnd = lastEntryTime(timeScale, manifestType, manifest);
			if (entryEnd == -1)
				continue;
			
			if (end == -1)
				end = entryEnd;
			else
				end = Math.max(end, entryEnd);
		}
		return end;
	}
}
