/*
 * Declares the playback side of DVR for HTTP streaming: picking a stream version, checking whether
 * a playlist can be served from one store or from a list of stores, turning a query map into a
 * DvrPlaylistRequest, computing a bitrate from an edit point type and a start time, getting the
 * DvrMbrPlaylistAlignment for a session, and two debug flags.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.dvr.mbr.DvrMbrPlaylistAlignment;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;

import java.util.List;
import java.util.Map;

public interface IDvrPlayerAdapter
{
	public String determineStreamVersion(IDvrStreamManager dvrStreamManager, String streamName);
	public boolean isPlaylistReady(IDvrStreamStore dvrStreamStore, DvrPlaylistRequest dvrPlaylistRequest);
	public boolean isPlaylistReady(List<IDvrStreamStore> dvrStreamStores, DvrPlaylistRequest dvrPlaylistRequest);
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext ctx, IDvrStreamStore dvrStreamStore, Map<String, String> queryMap);
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext ctx, List<IDvrStreamStore> dvrStreamStores, Map<String, String> queryMap);
	public int calcBitrate(IDvrStreamStore dvrStreamStore, int editPointType, long startTimeMillis);
	public DvrMbrPlaylistAlignment getPlaylistAlignment(IHTTPStreamerSession session);
	public boolean isDebug();
	public void setDebug(boolean debug);
	public boolean isMbrDebug();
	public void setMbrDebug(boolean mbrDebug);
}
