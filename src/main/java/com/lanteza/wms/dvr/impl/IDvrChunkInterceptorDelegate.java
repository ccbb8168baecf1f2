/*
 * Declares a hook that is initialized with a stream store and is then asked whether a chunk should
 * be stored, given the meta index and packets of its video, audio and data tracks.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.dvr.IDvrStreamStore;

public interface IDvrChunkInterceptorDelegate
{
	public void init(IDvrStreamStore streamStore);
	public boolean shouldStoreChunk(int videoMetaIndex, DvrPacketHolder videoPackets, int audioMetaIndex, DvrPacketHolder audioPackets, int dataMetaIndex, DvrPacketHolder dataPackets);
}
