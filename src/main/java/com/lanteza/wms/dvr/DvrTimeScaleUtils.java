/*
 * Rewrites a playlist request given in packet or UTC time into a new DVR-time request through the
 * store's time map. A request already in DVR time, or with no time scale, comes back as the same
 * object.
 */
package com.lanteza.wms.dvr;

/**
 * Converts playlist requests given in packet or UTC time into DVR time.
 */
public class DvrTimeScaleUtils
{
	public static DvrPlaylistRequest convertToDvrTimeScale(IDvrStreamStore streamStore, DvrPlaylistRequest request)
	{
		if (streamStore == null || streamStore.getManifest() == null)
			return convertToDvrTimeScale((IDvrTimeMap)null, request);
		return convertToDvrTimeScale(streamStore.getManifest().getTimeMap(), request);
	}

	public static DvrPlaylistRequest convertToDvrTimeScale(IDvrTimeMap timeMap, DvrPlaylistRequest request)
	{
		if (request == null)
			return null;

		IDvrConstants.DvrTimeScale timeScale = request.getTimeScale();
		if (timeScale == null || timeScale == IDvrConstants.DvrTimeScale.DVR_TIME)
			return request;

		// With no time map a non-DVR request cannot be converted, so null is returned; the new
		// request carries only the start and, when one was specified, the end.
		if (timeMap == null)
			return null;

		DvrPlaylistRequest dvrRequest = new DvrPlaylistRequest(IDvrConstants.DvrTimeScale.DVR_TIME);
		dvrRequest.setPlaylistStart(timeMap.toDvr(request.getPlaylistStart(), timeScale));
		if (request.hasSpecifiedEnd())
			dvrRequest.setPlaylistEnd(timeMap.toDvr(request.getPlaylistEnd(), timeScale));
		return dvrRequest;
	}
}
