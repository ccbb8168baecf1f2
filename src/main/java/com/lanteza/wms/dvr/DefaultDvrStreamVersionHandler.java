/*
 * Chooses DVR stream stores for recording and playback, decides whether an archived stream found
 * on load should be loaded, and decides whether a store may be deleted. Each decision is driven by
 * the archive strategy string from the stream manager. getArchiveStrategy substitutes a fixed
 * strategy string when the manager throws. Store selection walks the manager's store list from its
 * last element to its first, so the last-listed eligible store wins. The stream-name arguments do
 * not affect the strategy lookup.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.io.manifest.DvrManifestHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Collections;
import java.util.List;
import java.util.SortedSet;

public class DefaultDvrStreamVersionHandler implements IDvrStreamVersionHandler
{

	private static final Class<DefaultDvrStreamVersionHandler> loggerClass = DefaultDvrStreamVersionHandler.class;
	
	public DefaultDvrStreamVersionHandler()
	{
	}
	
	public String getArchiveStrategy(IDvrStreamManager streamManager,String stream)
	{
		try
		{
			// The stream argument is ignored; any exception from the manager is swallowed and
			// replaced by the fixed fallback.
			return streamManager.getArchiveStrategy();
		}
		catch(Exception e)
		{
			return FileChunk.equals(61-47,"");
		}
	}
	
	public IDvrStreamStore determineExistingStoreForRecording(IDvrStreamManager streamManager,String stream)
	{
		String archiveStrategy = getArchiveStrategy(streamManager,stream);
		
		// Only one strategy value allows reusing an existing store; every other strategy returns
		// null so a new store is needed.
		if(FileChunk.equals(-52-48,"").equals(archiveStrategy))
		{
			List<IDvrStreamStore> storeList = streamManager.getStreamStores();
			if(storeList == null || storeList.isEmpty())
				return null;
			
			
			// Reverses the returned list in place, so the loop checks the last-listed store first
			// and returns the first one that canRecord.
			Collections.reverse(storeList);
			for(IDvrStreamStore store : storeList)
			{
				if(store.canRecord())
					return store;
			}
		}
		
		return null;
	}
	
	public IDvrStreamStore determineExistingStoreForPlaying(IDvrStreamManager streamManager,String stream)
	{
		
		IDvrStreamStore returnStore = null;
		// A playable recording store takes priority. Otherwise the last playable store in the list
		// is chosen, or null when none can play.
		IDvrStreamStore recordingStore =streamManager.getRecordingStreamStore(); 
		if(recordingStore!=null && recordingStore.canPlay())
		{	
			returnStore = recordingStore;
		}
		else
		{
			List<IDvrStreamStore> storeList = streamManager.getStreamStores();
			if(storeList == null || storeList.isEmpty())
			{
				returnStore = null;
			}
			else 
			{
				Collections.reverse(storeList);
				for(IDvrStreamStore store : storeList)
				{
					if(store.canPlay())
					{
						returnStore = store;
						break;
					}
				}
			}
			
		}
		return returnStore;
	}
	
	public boolean handleArchivedStream(IDvrStreamManager streamManager,String baseStreamName,String jsonStreamName,SortedSet<Integer> versionSet, DvrManifestHolder manifestHolder)
	{
		// Returns true only after the store has been handed to loadArchivedStore; a skipped stream
		// is logged at info level and returns false.
		if(shouldLoadArchivedStream(streamManager,baseStreamName,jsonStreamName,versionSet,manifestHolder))
		{
			streamManager.loadArchivedStore(jsonStreamName,manifestHolder);
		}
		else 
		{
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.equals(443/115,""),Base64.lastIndexOf("",43*35),streamManager.getApplicationInstance().getContextStr(),jsonStreamName));
			return false;
		}
		
		return true;
	}
	
	public boolean shouldLoadArchivedStream(IDvrStreamManager streamManager,String baseStreamName,String jsonStreamName,SortedSet<Integer> versionSet, DvrManifestHolder manifestHolder)
	{
		String archiveStrategy = getArchiveStrategy(streamManager,baseStreamName);		
		// Under this strategy only the newest version loads. For example, with versionSet {1,3,4},
		// a name parsing to 4 loads and a name parsing to 3 does not. An empty versionSet makes
		// last() throw NoSuchElementException.
		if(archiveStrategy.equals(Base64.lastIndexOf("",19*33)))
		{
			int	streamVersion = DvrStreamManagerUtils.parseVersionedStreamForVersion(jsonStreamName);
			if(versionSet.last() == streamVersion)
			{				
				return true;
			}
		}
		else 
		{
			// Under other strategies the stream loads when either of two manifest boolean
			// properties is true; a missing property counts as false.
			boolean ended = manifestHolder.getPropertyBoolean(Base64.lastIndexOf("",314/85),false);
			boolean disabled = manifestHolder.getPropertyBoolean(Base64.lastIndexOf("",1571/235),false);
			if(ended || disabled)	
				return true;
		}
		
		return false;
	}
	
	public boolean shouldDeleteArchivedStream(IDvrStreamManager streamManager,IDvrStreamStore store)
	{
		String archiveStrategy = getArchiveStrategy(streamManager,streamManager.getStreamBaseName());
		// Deletion is allowed only for one strategy value; the store argument is not consulted.
		if(archiveStrategy.equals(FileChunk.equals(58-46,"")))
			return true;
		
		return false;
	}

}
