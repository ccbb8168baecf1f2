/*
 * Declares callbacks for a store's create, init and destroy steps, for storage loaded by a stream
 * manager, and for storage deletion with its file system and a flag for whether the file system
 * was deleted.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.dvr.io.IDvrFileSystem;

public interface IDvrStoreListener
{
	public void dvrStreamStoreCreate(IDvrStreamStore dvrStreamStore);
	public void dvrStreamStoreInit(IDvrStreamStore dvrStreamStore);
	public void dvrStreamStoreDestroy(IDvrStreamStore dvrStreamStore);
	public void dvrStreamStorageLoaded(IDvrStreamManager dvrStreamManager, IDvrStreamStore dvrStreamStore);
	public void dvrStreamStorageDeleted(IDvrStreamStore dvrStreamStore, IDvrFileSystem dvrFileSystem, boolean fileSystemDeleted);
}
