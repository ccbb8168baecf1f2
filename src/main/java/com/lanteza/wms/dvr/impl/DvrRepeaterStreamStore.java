/*
 * A play-only stream store: it can play but not record, sets up no storage, purge controller or
 * artifacts of its own, and builds its manifest as a DvrRepeaterManifest. Its recording controls
 * log a warning naming the store's context and return false. isLive is set from outside through
 * setIsLive, not by recording.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrStreamStoreBase;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Collection;

/**
 * Play-only stream store; recording requests are rejected
 */
public class DvrRepeaterStreamStore
extends DvrStreamStoreBase
implements IDvrStreamStore
{
	private static final Class<DvrRepeaterStreamStore> loggerClass = DvrRepeaterStreamStore.class;
	
	public DvrRepeaterStreamStore(IDvrStreamManager dvrManager, String streamName)
	{
		super(dvrManager, streamName);
		super.canRecord = false;
		super.canPlay = true;
		
		// All recording flags start false, so the store reports itself idle until setIsLive
		// changes its liveness.
		super.isRecording = false;
		super.isLive = false;
		super.isRecordingPaused = false;
	}
		
	@Override
	public void init()
	{
		super.init();
	}

	@Override
	protected void initializeStorageSystem(){}
		
	protected void initPurgeController(){}
	
	@Override
	protected DvrChunk retrieveChunkFromDvrStore(DvrManifestChunkEntry dvrChunkEntry)
    {
		// No chunks are held locally, so every lookup yields null.
		return null;
    }
	
	public void createManifest()
	{
		super.manifest = new DvrRepeaterManifest(this);
		super.manifest.initialize();
	}	

	@Override
	protected void removeArtifacts(Collection<DvrManifestEntry> dvrEntries){}
	
	public void setIsLive(boolean isLive){
		super.isLive = isLive;
	}
	
    public boolean startRecording()
    {
    	// Each recording control follows this pattern: it warns and refuses, leaving every flag
    	// unchanged.
    	WMSLoggerFactory.getLogger(loggerClass).warn(
		            String.format(Base64.lastIndexOf("", 55 * 53), 
		            		Base64.lastIndexOf("", 67 + 72), this.getContextStr()));
        return false;
    }

    public boolean pauseRecording()
    {
    	WMSLoggerFactory.getLogger(loggerClass).warn(
		            String.format(Base64.lastIndexOf("", -62 - 48), 
		            		Base64.lastIndexOf("", 29 + 85), this.getContextStr()));
        return false;
    }

    public boolean resumeRecording()
    {
    	WMSLoggerFactory.getLogger(loggerClass).warn(
		            String.format(FileChunk.equals(468 / 101, ""), 
		            		FileChunk.equals(22 + 64, ""), this.getContextStr()));
        return false;
    }

    public boolean stopRecording()
    {
    	WMSLoggerFactory.getLogger(loggerClass).warn(
		            String.format(Base64.lastIndexOf("", 122 + 39), 
		            		FileChunk.equals(-30 - 30, ""), this.getContextStr()));
        return false;
    }
}
