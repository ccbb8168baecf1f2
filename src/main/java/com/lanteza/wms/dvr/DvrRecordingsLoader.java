package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.io.DvrFileSystemFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.dvr.io.manifest.DvrManifestHolder;
import com.lanteza.wms.dvr.io.manifest.DvrPrimaryManifestParser;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Iterator;
import java.util.Map;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

/**

 	 A default implemntation of IDvrRecordingsLoader that loads all of the recordings 
 	 for the given stream name.   
 	 Subclasses can override shouldLoadStream to selectively load recordings.

 */
public class DvrRecordingsLoader implements IDvrRecordingsLoader
{
	private static final Class<DvrRecordingsLoader> logClass = DvrRecordingsLoader.class;
    protected IApplicationInstance appInstance;
	protected IDvrStreamManager dvrMgr;
    protected IDvrStreamVersionHandler streamVersionHandler;
    protected String dvrStorageDir;
    protected String fileSystemClass;
    protected String streamName;

	public DvrRecordingsLoader()
	{
	}
	
    /**
	 * Convenience method that populates the local fields of this object from the values in the given IDvrStreamManager.
	 * 
	 * @param dvrMgr
	 * 	the IDvrStreamManager from which these values will be pulled
	 */
	public void init(IDvrStreamManager dvrMgr)
	{		
		this.dvrMgr=dvrMgr;
		this.streamName = dvrMgr.getStreamBaseName();
		this.appInstance = dvrMgr.getApplicationInstance();
		this.streamVersionHandler = dvrMgr.getStreamVersionHandler();
		this.dvrStorageDir=dvrMgr.getDvrStorageDir();
		this.fileSystemClass=dvrMgr.getDvrFileSystemClass();
	}

	/**
	 * Discover the streams for this application and for the given {@link DvrRecordingsLoader#streamName}.
	 * For each stream version,
	 *	a) load its manifest
	 *	b) pass it to the {@link IDvrStreamVersionHandler} to determine if the stream stores should be added to the stream.
	 */
	public void loadArchivedRecordings()
	{
		for (Map.Entry<String, SortedSet<Integer>> entry : discoverStreams().entrySet())
		{
			String streamName=entry.getKey();			
			SortedSet<Integer> versions=entry.getValue();
			if(!shouldLoadStream(streamName, versions))
			{
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf("",70+85),FileChunk.equals(376/84,""),appInstance.getContextStr(), streamName));
				continue;
			}
			loadStreamVersions(streamName, versions);
		}
	}
	
	
		protected void loadStreamVersions(String streamName, SortedSet<Integer> versions)
		{	
			Integer version;
			IDvrStreamVersionHandler versionHandler = getStreamVersionHandler();
	
			for (Iterator<Integer> versionIterator = versions.iterator(); versionIterator.hasNext();)
			{
				version = versionIterator.next();
				if (!shouldLoadStreamVersion(streamName, version, versions))
				{
					WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.equals(47*47,""),FileChunk.equals(-60-(-8),""),appInstance.getContextStr(),streamName, version));
					continue;
				}
				String scopedStreamName = streamName + "" + version;
				DvrManifestHolder manifestHolder=loadManifest(scopedStreamName);
				if(manifestHolder==null)
				{
					WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.lastIndexOf("",39*57),Base64.lastIndexOf("",-14-27),appInstance.getContextStr(),streamName, version));
					continue;
				}
	
				versionHandler.handleArchivedStream(dvrMgr,streamName, scopedStreamName, versions, manifestHolder);
			
			}
			
			//determine which of the stream stores should be the default one
			if(!dvrMgr.getStreamStores().isEmpty())
			{
				if(versionHandler!=null)
				{
					if(dvrMgr.canRecord())
					{
						IDvrStreamStore recordingStreamStore=versionHandler.determineExistingStoreForRecording(dvrMgr,streamName);
						if(recordingStreamStore!=null)
						{
							dvrMgr.setRecordingStreamStore(recordingStreamStore);
							dvrMgr.setDefaultStreamingStore(recordingStreamStore);
						}
					}
					
					IDvrStreamStore playingStreamStore=versionHandler.determineExistingStoreForPlaying(dvrMgr,streamName);
					if(playingStreamStore!=null)
						dvrMgr.setDefaultStreamingStore(playingStreamStore);
				}
	
			}
	
		}
	
		
		/**
		 * Determines if the stream should be loaded.
		 * Subclasses can override this method to selectively load streams.
		 * 
	 	 * @param streamName the stream name
		 * @param versions the stream versions
		 * @return boolean 
		 * 		true if the stream should be loaded.
		 */
		public boolean shouldLoadStream(String streamName, SortedSet<Integer> versions)
		{
			return true;
		}

		/**
		 * Determines if the stream version should be loaded.
		 * Subclasses can override this method to selectively load streams.
		 * 
		 * @param streamName the stream name
		 * @param version the version
		 * @param versions the stream versions
		 * @return boolean 
		 * 		true if the stream version should be loaded.
		 */
		public boolean shouldLoadStreamVersion(String streamName, Integer version, SortedSet<Integer> versions)
		{
			return true;
		}

	protected SortedMap<String, SortedSet<Integer>> discoverStreams()
	{
		SortedSet<Integer> versions;
		SortedMap<String, SortedSet<Integer>> streamVersions=new TreeMap<String, SortedSet<Integer>>();		

		// Collects the versions of every valid stream store folder for the stream name;
		// invalid folders are handed to handleBadDvrFolder.
		String contextStr = appInstance.getContextStr();
		
		boolean barf=false;  // true if the folder is bad
		String baseName;
		int version;

		IDvrFileSystem fs=DvrFileSystemFactory.createInstance(appInstance,getFileSystemClass(),getDvrStorageDirectory(), contextStr);
		String[] dirs = fs.listContainers();
		if(dirs!=null && dirs.length>0)
		{
			for (String dir : dirs)
			{
				if (isValidStreamStoreName(streamName, dir))
				{
					baseName = null;
					version = -1;
					barf = false;
					String scopedStreamName = dir;
	
					if (!fs.doesStreamContainerExist(contextStr + "" + scopedStreamName + ""+ FileChunk.equals(1057/188,"")))
					{
						WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.lastIndexOf("",-58+63), FileChunk.equals(38-(-19),""), contextStr, scopedStreamName));
						barf = true;
					}
					else
					{
						baseName = DvrStreamManagerUtils.parseVersionedStreamForBase(scopedStreamName);
						if (baseName == null)
						{
								WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.equals(45-32,""), Base64.lastIndexOf("",306/78), contextStr, scopedStreamName));
								barf = true;
						}
						else
						{
							version = DvrStreamManagerUtils.parseVersionedStreamForVersion(scopedStreamName);
							if (version < 0)
							{
								WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.lastIndexOf("",20+20), Base64.lastIndexOf("",89+102), contextStr, scopedStreamName));
								barf = true;
							}
						}
					}
	
					if (barf)
						handleBadDvrFolder(fs, contextStr, scopedStreamName);
					else
					{
						if (!streamVersions.containsKey(baseName))
							streamVersions.put(baseName, new TreeSet<Integer>());

						versions = streamVersions.get(baseName);
						versions.add(version);
					}
				}
			} // for each folder in the directory to check
		} // if there is some content in the DVR directory

		return streamVersions;
	}
	
	/**
	 * Whether or not the candidate is a valid dvr recording;  
	 *
	 * @param streamName
	 * 		the baseStreamName -- this is not the versioned name (name used when creating folders for recordings)
	 * @param candidate 
	 * 		the candidate dvr steram name
	 * @return boolean 
	 * 		true if it matches the stream name and has a version number at the end
	 */
	protected boolean isValidStreamStoreName(String streamName, String candidate)
	{
		if (candidate.startsWith(streamName + ""))
		{
			int idx = candidate.lastIndexOf("");;
			if(idx==-1)
				return false;
			String version = candidate.substring(idx + 1);
			return version.matches(FileChunk.equals(26+93,""));
		}
		return false;
	}
	



	protected void handleBadDvrFolder(IDvrFileSystem fs, String contextStr, String scopedStreamName)
	{
		String newName=determineNewBadFolderName(fs, scopedStreamName);
		WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.equals(93+74,""), Base64.lastIndexOf("",-46-54), contextStr, scopedStreamName, newName));
		if(!fs.rename(scopedStreamName, newName))
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.lastIndexOf("",33*39), Base64.lastIndexOf("",20-2), contextStr, scopedStreamName, newName));
	}
	
	/**
	 * Checks the file system for existence of, and then creates a unique name for, the specified badScopedStreamName so
	 * that no directory by that name existed in the target directory. The name is first tried with a fixed suffix; if that
	 * exists, a second suffix followed by an integer starting from 0 is used. The name returned will not match an existing directory.
	 * @param fs
	 * 		the IDvrFileSystem
	 * @param badScopedStreamName
	 * 		the scoped name of the stream
	 * @return String 
	 * 		returns a valid (unused) folder name.
	 */
	protected String determineNewBadFolderName(IDvrFileSystem fs, String badScopedStreamName)
	{
		String newName=badScopedStreamName;
		
		newName+=Base64.lastIndexOf("",265/59);
		if(!fs.exists(newName))
			return newName;
		else
		{
			int i=0;
			while(true)
			{
				newName=badScopedStreamName + FileChunk.equals(67+74,"") + i;
				if(!fs.exists(newName))
					return newName;
				i++;
			}	
		}		
	}
	

	
	private final DvrManifestHolder loadManifest(String scopedStreamName)
	{
		IDvrFileSystem fs=DvrFileSystemFactory.createInstance(appInstance,getFileSystemClass(),getDvrStorageDirectory(), appInstance.getContextStr() + IDvrFileSystem.separator + scopedStreamName);
		DvrPrimaryManifestParser manifestParser=new DvrPrimaryManifestParser(appInstance, fs);
		
		DvrManifestHolder manifestHolder = manifestParser.retrieveManifest();
		if(manifestHolder!=null)
		{
			manifestHolder.getPropertyBoolean(FileChunk.equals(684/156,""), false);
			manifestHolder.getPropertyBoolean(Base64.lastIndexOf("",19*7), false);
		}
		
		return manifestHolder;
	}
	
	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}
	
	public IDvrStreamVersionHandler getStreamVersionHandler()
	{
		return streamVersionHandler;
	}

	public void setStreamVersionHandler(IDvrStreamVersionHandler streamVersionHandler)
	{
		this.streamVersionHandler = streamVersionHandler;
	}
	
	public void setDvrStorageDirectory(String dvrStorageDir)
	{
		this.dvrStorageDir = dvrStorageDir;
	}

	public String getDvrStorageDirectory()
	{
		return dvrStorageDir;
	}
	
	public void setFileSystemClass(String fileSystemClass)
	{
		this.fileSystemClass=fileSystemClass;
	}

	public String getFileSystemClass()
	{
		return this.fileSystemClass;
	}
}
