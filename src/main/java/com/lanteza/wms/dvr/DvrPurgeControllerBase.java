/*
 * Purges DVR entries that fall behind a time window, driven by the DVR time its caller reports.
 * init reads the window from the store's manager, and setCurrentDvrTime decides at most once per
 * purge interval whether to purge. purge then collects, for channels 9, 8 and 18, the range of
 * entries ending before the cut-off and hands them all to the store in one call.
 */
package com.lanteza.wms.dvr;

/**
 * Purges the entries of a store that fall out of its DVR window.
 */
public abstract class DvrPurgeControllerBase implements IDvrPurgeController
{
	protected static final int[] purgeChannels = {9, 8, 18};

	protected IDvrStreamStore store = null;
	protected long dvrWindowSize = 0;
	protected long currentDvrTime = 0;
	protected long lastPurgeTime = 0;
	protected long nextPurgeTime = 0;
	protected long purgeInterval = 1000;

	public void init(IDvrStreamStore store)
	{
		this.store = store;
		// Without a store or manager the window stays 0, so setCurrentDvrTime never purges; the
		// 1000L makes the seconds-to-milliseconds product a long.
		if (store != null && store.getDvrManager() != null)
			this.dvrWindowSize = store.getDvrManager().getDvrStorageWindowSeconds() * 1000L;
	}

	public long getCurrentTime()
	{
		return this.currentDvrTime;
	}

	public long getLastPurgeTime()
	{
		return this.lastPurgeTime;
	}

	public void setCurrentDvrTime(long currentDvrTime)
	{
		this.currentDvrTime = currentDvrTime;
		if (this.dvrWindowSize <= 0 || currentDvrTime < this.nextPurgeTime)
			return;

		// With a 60000 ms window and DVR time 90000, entries before 30000 are purged and the next
		// check waits until 91000; a cut-off of 0 or less skips the purge but is still recorded as
		// the last purge time.
		long purgeTime = currentDvrTime - this.dvrWindowSize;
		if (purgeTime > 0)
			purge(purgeTime);

		this.lastPurgeTime = purgeTime;
		this.nextPurgeTime = currentDvrTime + this.purgeInterval;
	}

	protected void purge(long purgeTime)
	{
		IDvrManifest manifest = this.store.getManifest();
		if (manifest == null)
			return;

		DvrManifestEntryRangeGroup ranges = new DvrManifestEntryRangeGroup();
		for (int type : purgeChannels)
		{
			DvrChannelManifest channel = manifest.getManifestChannel(type);
			if (channel != null && !channel.isEmpty())
				ranges.addRange(channel.getLiveRangeEndingBeforeTime(purgeTime));
		}

		if (!ranges.isEmpty())
			this.store.purgeEntries(ranges);
	}
}
