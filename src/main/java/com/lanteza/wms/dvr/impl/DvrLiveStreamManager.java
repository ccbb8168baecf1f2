/*
 * Stream manager for live DVR. After the base init, it loads archived recordings when the stream
 * has storage, and it chooses the store type for each stream name: a recordable store with storage
 * and a repeater store without. Recordings are loaded through a loader that
 * DvrRecordingsLoaderFactory builds from dvrRecordingsLoaderClass.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrStreamManagerBase;
import com.lanteza.wms.dvr.IDvrRecordingsLoader;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;

public class DvrLiveStreamManager extends DvrStreamManagerBase implements IDvrStreamManager
{
    private static final Class<DvrLiveStreamManager> loggerClass = DvrLiveStreamManager.class;

    @Override
    public void init(String streamName, String streamingStore, IApplicationInstance appInstance, LiveStreamPacketizerItem streamPacketizerItem)
    {
        // The base init must run first, since it sets hasStorage and the other fields used below.
        super.init(streamName, streamingStore, appInstance, streamPacketizerItem);
                
        if (hasStorage)
        {
            loadRecordings();
        }
    }
    
    public void loadRecordings()
    {
        // Guards direct calls: without storage, only a warning is logged and nothing is loaded.
        if (!hasStorage)
        {
            WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.equals(-4 - -27, ""), FileChunk.equals(-21 - 57, ""), getContextStr()));
            return;
        }
        
        // The factory may return null, in which case no recordings are loaded.
        IDvrRecordingsLoader loader = DvrRecordingsLoaderFactory.createInstance(this, dvrRecordingsLoaderClass);
        if (loader != null)
        {
            loader.loadArchivedRecordings();
        }
        
    }

    
    protected IDvrStreamStore constructStreamStore(String name)    {
    	// The choice depends on hasStorage at the time each store is constructed.
    	if (hasStorage) return new DvrRecordableStreamStore(this, name);
    	return new DvrRepeaterStreamStore(this, name);
    }
    
    @Override
    public String toString()
    {
    	// Lists stream name, stores, storage and role flags, streams and nextVersion for
    	// diagnostics.
    	return String.format(FileChunk.equals(-30 - 7, ""), FileChunk.equals(1012/152, ""), streamName, streamingStore, recordingStore, hasStorage, isRepeater, isRecorder, streams, nextVersion);
    }
}
