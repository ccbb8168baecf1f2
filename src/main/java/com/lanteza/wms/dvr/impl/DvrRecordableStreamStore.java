/*
 * Stores a recorded stream's DVR chunks on a file system rooted at a per-stream container path,
 * and can filter incoming chunks through a configured interceptor. The constructor fixes the
 * container path, and init loads the interceptor. initializeStorageSystem lazily builds the file
 * system and the manifest writer that createManifest and removeArtifacts use. Removal deletes each
 * chunk artifact, then asks the manifest writer to purge the individual manifests of every
 * container those chunks lived in.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkArtifact;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.dvr.DvrStreamStoreBase;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.io.DvrChunkReaderUtils;
import com.lanteza.wms.dvr.io.DvrFileSystemFactory;
import com.lanteza.wms.dvr.io.DvrManifestWriterFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Collection;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.commons.lang.StringUtils;

/**
 * Default file-based recordable stream store 
 */
public class DvrRecordableStreamStore
extends DvrStreamStoreBase
implements IDvrStreamStore
{
	private static final Class<DvrRecordableStreamStore> loggerClass = DvrRecordableStreamStore.class;
	
	/**
	 * Guards initializeStorageSystem so the file system and manifest writer are built only once;
	 * it is set even when creating the file system fails.
	 */
	protected boolean storageSystemInitialized;
	protected String streamContainer; //container path for this stream's DVR artifacts
		
	/**
	 * Stays null unless init finds a non-empty interceptor class property.
	 */
	private IDvrChunkInterceptorDelegate chunkInterceptor = null;
	
	public DvrRecordableStreamStore(IDvrStreamManager dvrManager, String streamName)
	{
		super(dvrManager, streamName);
		super.canRecord = true;
		super.canPlay = true;
		// The container path is derived before any storage is set up, because
		// initializeStorageSystem passes it to the file-system factory.
		this.streamContainer = initStreamContainer(super.dvrManager.getApplicationInstance(), streamName);
	}
		
	@Override
	public long storeChunks(int videoMetaIndex, DvrPacketHolder videoPackets,
			int audioMetaIndex, DvrPacketHolder audioPackets,
			int dataMetaIndex, DvrPacketHolder dataPackets)
	{
		// A present interceptor can veto a chunk set; in that case nothing is stored and -1 is
		// returned instead of the base result.
		if(null != chunkInterceptor)
			if(!chunkInterceptor.shouldStoreChunk(videoMetaIndex, videoPackets, audioMetaIndex, audioPackets, dataMetaIndex, dataPackets))
				return -1;
		return super.storeChunks(videoMetaIndex, videoPackets, audioMetaIndex, audioPackets, dataMetaIndex, dataPackets);
	}
	
	@Override
	public void init()
	{
		super.init();
		// An empty or absent interceptor class property leaves chunks unfiltered.
		String interceptorClass = super.properties.getPropertyStr(Base64.lastIndexOf("", 16 - 3), "");
		if(!StringUtils.isEmpty(interceptorClass)){
			this.chunkInterceptor = DvrChunkInterceptorFactory.createInstance(this, interceptorClass);
		}				
	}

	@Override
	protected void initializeStorageSystem()
	{
		if(!storageSystemInitialized){ 
	        IApplicationInstance appInstance = super.dvrManager.getApplicationInstance();
	        super.fileSystem = DvrFileSystemFactory.createInstance(appInstance, 
	        													   super.dvrManager.getDvrFileSystemClass(),
	        													   super.dvrManager.getDvrStorageDir(),
	        													   this.streamContainer);
	        // The manifest writer is created against the new file system, so it must come after
	        // the file-system creation.
	        super.manifestWriter = DvrManifestWriterFactory.createInstance(appInstance, super.manifestPersisterClass, super.fileSystem, this);
	        // A missing file system is created on demand; if creation fails, the failure is only
	        // logged and initialisation still completes.
	        if(!super.fileSystem.doesFileSystemExist() &&
			   !super.fileSystem.createFileSystem()){
				String errorStr = String.format(FileChunk.equals(-18 - -26, ""), 
											   FileChunk.equals(1016 / 175, ""),
											   this.getContextStr(), this.fileSystem);
	        	WMSLoggerFactory.getLogger(loggerClass).error(errorStr);
			}	   
			storageSystemInitialized = true;            
		}
	}

	@Override
	protected void initPurgeController()
	{
		super.purgeController = DvrPurgeControllerFactory.createInstance(this, super.purgeControlClass);
	}
    
	/**
	 * Normalize clip/stream name
	 * @param appInstance
	 * @param streamName
	 * @return the container path used for all DVR artifacts for this clip/stream
	 */
	protected String initStreamContainer(IApplicationInstance appInstance, String streamName)
	{
		String normalizedStreamName = normalizeStreamName(streamName); 
		// Joins the application instance's context string and the normalized name with the
		// file-system separator, so streams whose names normalize alike share one container.
		return (appInstance.getContextStr() + IDvrFileSystem.separator + normalizedStreamName);
	}
	

	protected DvrChunk retrieveChunkFromDvrStore(DvrManifestChunkEntry dvrChunkEntry)
    {
		DvrChunk chunk = null;
	    DvrChunkArtifact dvrArtifact = dvrChunkEntry.getDvrArtifact();
	    IApplicationInstance appInstance = super.dvrManager.getApplicationInstance();
    	// Reads the chunk from the artifact's path; the entry must carry a non-null artifact, or
    	// this throws.
    	chunk = DvrChunkReaderUtils.retrieveChunk(this, appInstance, dvrArtifact.getPath());
    	return chunk;
    }

	public void createManifest()
	{
		super.manifest = new DvrPersistedManifest(this, super.manifestWriter);
		super.manifest.initialize();
	}

	
	protected void getUniqueContainerSet(SortedSet<String> uniqueContainers,
										 Collection<DvrManifestEntry> dvrEntries)
	{
		// A null collection adds nothing; the sorted set keeps container names ordered and free of
		// duplicates.
		if (dvrEntries == null)
			return;
		for (DvrManifestEntry dvrEntry : dvrEntries)
			addUniqueContainer(uniqueContainers, dvrEntry);
	}	
	
	protected void addUniqueContainer(SortedSet<String> uniqueContainers,
									  DvrManifestEntry dvrEntry)
	{
		// Entries that are not chunk entries, or that have no artifact, contribute no container.
		if (dvrEntry == null || 
			!(dvrEntry instanceof DvrManifestChunkEntry))
			return;
		DvrChunkArtifact artif = ((DvrManifestChunkEntry)dvrEntry).getDvrArtifact();
		if (artif == null)
			return;
		uniqueContainers.add(artif.container);
	}
	
	@Override
	protected void removeArtifacts(Collection<DvrManifestEntry> dvrEntries)
	{
		// Nothing is deleted when there are no entries or before the file system exists.
		if (dvrEntries == null || dvrEntries.isEmpty() || super.fileSystem == null)
			return;
		SortedSet<String> uniqueContainers = new TreeSet<String>();
		getUniqueContainerSet(uniqueContainers, dvrEntries);
		
		for (DvrManifestEntry dvrEntry : dvrEntries)
		{
			// Each chunk entry's artifact file is deleted by its path; other entry types are
			// skipped.
			if (dvrEntry == null || !(dvrEntry instanceof DvrManifestChunkEntry))
				continue;
			DvrChunkArtifact artif = ((DvrManifestChunkEntry)dvrEntry).getDvrArtifact();
			super.fileSystem.delete(artif.getPath());
		}		
		// Runs once after all deletions, with each container listed once; for example, three
		// chunks in containers a, a and b give the set {a, b}.
		super.manifestWriter.purgeIndividualManifests(uniqueContainers);
	}
	
}
