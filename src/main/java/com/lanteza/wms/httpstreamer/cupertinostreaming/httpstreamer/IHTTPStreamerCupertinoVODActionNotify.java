/*
 * Listener for an index's life. The creation, init, open and indexing events each pass the index,
 * application context, session, file extension, file path and target media type. Filling a chunk
 * is bracketed by start and end calls that pass the index item, the chunk and an initial-build
 * flag. onDestroy passes only the index.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndexItem;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;

public interface IHTTPStreamerCupertinoVODActionNotify
{
	public void onCreate(IHTTPStreamerCupertinoIndex cupIndex, IHTTPStreamerApplicationContext appCtx, IHTTPStreamerSession httpSession, String extension, String filePath, String targetMediaType);

	public void onInit(IHTTPStreamerCupertinoIndex cupIndex, IHTTPStreamerApplicationContext appCtx, IHTTPStreamerSession httpSession, String extension, String filePath, String targetMediaType);

	public void onOpen(IHTTPStreamerCupertinoIndex cupIndex, IHTTPStreamerApplicationContext appCtx, IHTTPStreamerSession httpSession, String extension, String filePath, String targetMediaType);

	public void onIndex(IHTTPStreamerCupertinoIndex cupIndex, IHTTPStreamerApplicationContext appCtx, IHTTPStreamerSession httpSession, String extension, String filePath, String targetMediaType);

	public void onFillChunkStart(IHTTPStreamerCupertinoIndex cupIndex, IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk cupChunk, boolean isInitialBuild);

	public void onFillChunkEnd(IHTTPStreamerCupertinoIndex cupIndex, IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk cupChunk, boolean isInitialBuild);

	public void onDestroy(IHTTPStreamerCupertinoIndex cupIndex);
}
