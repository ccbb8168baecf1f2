/*
 * Decides whether packet timecodes can be used for alignment by checking that each store's
 * manifest time map has strictly increasing packet timecodes.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.util.CollectionUtils;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.IDvrTimeMap;
import com.lanteza.wms.dvr.TimeMapRecord;

import java.util.List;

public class DvrMbrUtils
{
	/**
	 * Returns UTC time if any non-null store fails the check and packet time otherwise, including
	 * for an empty list.
	 */
	public static IDvrConstants.DvrTimeScale chooseAlignmentTimeScale(List<IDvrStreamStore> stores)
	{
		IDvrConstants.DvrTimeScale timeScale = IDvrConstants.DvrTimeScale.PACKET_TIME;
		for (IDvrStreamStore store : stores)
		{
			if (store != null && !arePacketTimesIncreasing(store))
			{
				timeScale = IDvrConstants.DvrTimeScale.UTC_TIME;
				continue;
			}
		}
		return timeScale;
	}

	public static boolean arePacketTimesIncreasing(IDvrStreamStore store)
	{
		// A missing store, manifest or time map, or a map with fewer than two records, counts as
		// increasing.
		if (store == null)
			return true;

		IDvrManifest manifest = store.getManifest();
		if (manifest == null)
			return true;

		IDvrTimeMap timeMap = manifest.getTimeMap();
		return isTimeMapIncreasing(timeMap);
	}

	private static boolean isTimeMapIncreasing(IDvrTimeMap timeMap)
	{
		if (timeMap == null)
			return true;

		List<TimeMapRecord> map = timeMap.getTimeMap();
		if (CollectionUtils.isEmpty(map))
			return true;

		if (map.size() < 2)
			return true;

		long prevPacketTimecode = map.get(0).packetTimecode;
		for (int i = 1; i < map.size(); i++)
		{
			long packetTimecode = map.get(i).packetTimecode;
			// Equal consecutive timecodes also fail, e.g. 100, 200, 200 returns false at the third
			// record.
			if (packetTimecode <= prevPacketTimecode)
				return false;
			prevPacketTimecode = packetTimecode;
		}

		return true;
	}
}
