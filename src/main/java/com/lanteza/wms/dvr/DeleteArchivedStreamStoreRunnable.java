/*
 * Deletes one archived DVR store's file system, logs the outcome and then reports it to the stream
 * manager through notifyDvrStreamStorageDeleted. An exception during deletion is logged with its
 * stack trace and counted as a failed deletion. The notification therefore runs whether deletion
 * succeeded, returned false or threw.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DeleteArchivedStreamStoreRunnable implements Runnable
{
	private static final Class<DeleteArchivedStreamStoreRunnable> loggerClass = DeleteArchivedStreamStoreRunnable.class;

	// fields
	protected IDvrFileSystem fileSystem;
	protected IDvrStreamStore store;
	
	
	// internal fields
	private IDvrStreamManager manager;
	
	
	public DeleteArchivedStreamStoreRunnable(IDvrStreamManager streamManager, IDvrStreamStore streamStore, IDvrFileSystem fileSystem)
	{
		this.manager = streamManager;
		this.fileSystem = fileSystem;
		this.store = streamStore;
	}

	// Runnable 
	
	public void run()
	{
		boolean deleted;
		
		try
		{
			// The returned flag decides between an info log for success and a warn log for
			// failure, and it is passed on to the manager.
			deleted = fileSystem.deleteFileSystem();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.lastIndexOf("",3+121), Base64.lastIndexOf("",7*3), manager.getContextStr(), fileSystem.getBasePath(), e.getMessage()), e );
			e.printStackTrace();
			// Treating the exception as a failure lets run continue to the manager notification
			// instead of ending early.
			deleted = false;
		}
		
		if (deleted)
		{
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.equals(11*57,""), Base64.lastIndexOf("",561/139), manager.getContextStr(), fileSystem.getBasePath()));		
		}
		else
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.equals(864/174,""), Base64.lastIndexOf("",1069/167), manager.getContextStr(), fileSystem.getBasePath()));
		}
		
		// notify management that the action is complete.
		manager.notifyDvrStreamStorageDeleted(store,fileSystem,deleted);
	}

}
