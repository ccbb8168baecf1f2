/*
 * Builds an in-memory DVR manifest from the file system. The primary manifest is read first, and
 * only when that succeeds is each container's manifest parsed and converted into typed entries by
 * type code. Metadata and chunk entries can be skipped when their artifact file is missing. Once
 * all containers are added, a retained-size property from the primary manifest can trigger a
 * purge, and getManifest and getMainManifestInfo expose the results of the last load.
 */
package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunkArtifact;
import com.lanteza.wms.dvr.DvrEncryptionInfoHolder;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestEntryRangeGroup;
import com.lanteza.wms.dvr.DvrManifestOnMetadataEntry;
import com.lanteza.wms.dvr.DvrManifestTimeMapEntry;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.TimeMapRecord;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.ArrayList;
import java.util.List;

public class DvrManifestReader
{
	private static final Class<DvrManifestReader> loggerClass = DvrManifestReader.class;
	private IDvrFileSystem fileSystem = null;
	private IApplicationInstance appInstance = null;
	/**
	 * Replaced by a fresh instance at the start of every load, so entries from an earlier load are
	 * not mixed in.
	 */
	private IDvrManifest manifest = new DvrInternalManifest();
	private DvrManifestHolder mainManifestHolder = null;

	/**
	 * When true, metadata and chunk entries are built without checking that their artifact exists.
	 */
	private boolean artifactDoesntNeedToExist = false;
	
	public DvrManifestReader(IDvrFileSystem fileSystem, IApplicationInstance appInstance)
	{
		this.fileSystem = fileSystem;
		this.appInstance = appInstance;
	}
	
	
	public IDvrManifest getManifest()
	{
		return this.manifest;
	}
	
	
	public DvrManifestHolder getMainManifestInfo()
	{
		return this.mainManifestHolder;
	}
	
	
	public void setArtifactDoesntNeedToExistToLoad(boolean artifactDoesntNeedToExist)
	{
		this.artifactDoesntNeedToExist = artifactDoesntNeedToExist;
	}

	
	/**
	 * Returns true only when the primary manifest was retrieved and no exception escaped. After an
	 * exception, entries from containers processed before it remain in the manifest.
	 */
	public boolean loadManifestFromFileSystem()
	{
		boolean cc = false;
		
		this.manifest = null;
		this.manifest = new DvrInternalManifest();
		
		this.mainManifestHolder = null;
		try
		{
			DvrPrimaryManifestParser pmfp = new DvrPrimaryManifestParser(appInstance, fileSystem);
			this.mainManifestHolder = pmfp.retrieveManifest();
			
			// A null primary manifest leaves the new manifest empty and the method returning
			// false.
			if (this.mainManifestHolder != null)
			{
				DvrManifestContainerParser manip = new DvrManifestContainerParser(appInstance, fileSystem);
				String [] containers = fileSystem.listContainers();
				if(containers != null && containers.length > 0)
				{
					for (int i = 0; i < containers.length; i++)
					{
						String container = containers[i];
						
						DvrManifestEntry ent = null;
						
						List<DvrEntryHolder> delist = manip.retrieveContainerManifest(container);
						
						// A container whose manifest could not be read is skipped, while an empty
						// list still reaches addToManifest.
						if(delist == null)
							continue;
						
						List<DvrManifestEntry> trl = new ArrayList<DvrManifestEntry>();
						
						for(DvrEntryHolder t : delist)
						{
							ent = null;
							
							switch(t.type)
							{
								// type 0 onMetadata
								case 0 :
								{
									// The break leaves ent null, so an entry whose artifact is
									// missing is dropped.
									if (artifactDoesntNeedToExist == false)
									{
										boolean de = doesArtifactExist(container, t.path);
										
										if (de == false)
											break;
									}
									
									DvrChunkArtifact artifact = new DvrChunkArtifact(container, t.path, t.size);
									
									byte imd[] = Base64.decode(t.metadata);
									
									DvrManifestOnMetadataEntry ome = new DvrManifestOnMetadataEntry(t.index, t.start, t.packetTime, t.utcTime, artifact, imd);
									
									ent = ome;
									break;
								}
								
								// type 998 time map
								case 998 :
								{
									TimeMapRecord tme = new TimeMapRecord(t.dvrTime, t.packetTime, t.utcTime, t.name);
									DvrManifestTimeMapEntry itme = new DvrManifestTimeMapEntry(t.index, t.chunkIndex, t.start, t.packetTime, t.utcTime, tme);
									
									ent = itme;
									break;
								}
								

								//type 999 codec
								case 999 :
								{
									MediaCodecInfoAudio cinfoAudio =  null;
									
									// A codec entry may carry audio, video, both or neither; a
									// null or empty decoded array leaves that codec info null.
									byte audioInfo[] = Base64.decode(t.audioCodec);
									if(audioInfo != null && audioInfo.length > 0 ) 
									{
										cinfoAudio = new MediaCodecInfoAudio();
										cinfoAudio.deserialize(audioInfo, 0 , audioInfo.length);
									} 
									
									MediaCodecInfoVideo cinfoVideo = null;
									
									byte videoInfo[] = Base64.decode(t.videoCodec);
									if(videoInfo != null && videoInfo.length > 0 ) 
									{
										cinfoVideo = new MediaCodecInfoVideo();
										cinfoVideo.deserialize(videoInfo, 0 , videoInfo.length);
									} 
									
									
									
									
									DvrManifestCodecEntry ome = new DvrManifestCodecEntry(t.index, t.start, t.packetTime, t.utcTime, cinfoAudio, cinfoVideo);
									ent = ome;
									break;
								}
								
								// chunk entries
								case 8 :
								// Types 8, 9 and 18 share one path, and the type is passed into
								// the entry to tell them apart.
								case 9 :
								case 18 :
								{
									if (artifactDoesntNeedToExist == false)
									{
										boolean de = doesArtifactExist(container, t.path);
										
										if (de == false)
											break;
									}
									
									DvrChunkArtifact artifact = new DvrChunkArtifact(container, t.path, t.size);
									
									DvrManifestChunkEntry ome = new DvrManifestChunkEntry(t.type, t.index, t.start, t.stop, t.packetTime, t.utcTime, artifact);
									
									// Encryption info is attached only when the entry carried that
									// attribute.
									if(t.encBase64 != null)
									{
										DvrEncryptionInfoHolder deihp = new DvrEncryptionInfoHolder();
										deihp.deserializeBase64(t.encBase64);
										ome.setEncryptions(deihp);             //attach encryption holder
									}
									
									
									ent = ome;
									break;
								}
								default :
								{
									// Entries of any other type are logged and skipped.
									WMSLogger.getLogger(loggerClass).warn(FileChunk.equals(6, "") + t);
									break;
								}
									
									
									
							}
							if(ent != null)
								trl.add(ent);
						}
						// A container's entries are added together, after all of them have been
						// converted.
						this.manifest.addToManifest(trl);
						
					}
				}
				
				// The property defaults to 0. A positive value asks the manifest for the entries
				// to purge for that size and removes them, while 0 or a negative value keeps every
				// entry.
				int retainedSize = this.mainManifestHolder.getPropertyInt(Base64.lastIndexOf("", -13), 0);
				if(retainedSize > 0)
				{
					DvrManifestEntryRangeGroup dmerg = this.manifest.getEntriesToPurge(retainedSize);
					manifest.purgeEntries(dmerg);
				}
				cc = true;
			}
			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.equals(627, ""), FileChunk.equals(5,  "")), e);
			e.printStackTrace();
			
			
		}
		
		
		return cc;
	}
	
	
	
	
	/**
	 * Returns false when there is no file system.
	 */
	protected boolean doesArtifactExist(String container, String path)
	{
		boolean rc = false;
		
		if (fileSystem != null)
			rc = fileSystem.exists(container, path);
		
		return rc;
	
		
		
	}
	
	
	
	

}
