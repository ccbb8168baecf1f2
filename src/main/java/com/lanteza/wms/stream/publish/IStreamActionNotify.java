/*
 * Callbacks for when a stream starts and stops playing a playlist item.
 */
package com.lanteza.wms.stream.publish;

public interface IStreamActionNotify
{
	public void onPlaylistItemStart(Stream stream, PlaylistItem playlistItem);
	public void onPlaylistItemStop(Stream stream, PlaylistItem playlistItem);
}
