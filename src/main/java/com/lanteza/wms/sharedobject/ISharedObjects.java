/*
 * Contract for a registry of shared objects keyed by name and guarded by the read-write lock from
 * getLock. Besides lookup, get-or-create, put and removal, it covers persistence with a storage
 * directory, load and flush, per-client updates, removal and disconnect, and a list of
 * ISharedObjectNotify listeners with a notify method for each of their callbacks.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.wms.client.IClient;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import java.util.List;

public interface ISharedObjects
{
	public WMSReadWriteLock getLock();
	public int size();
	public ISharedObject get(String _name);
	public ISharedObject getOrCreate(String _name);
	public List<String> getObjectNames();
	public void put(String _name, ISharedObject _so);
	/**
	 * Sits next to remove but returns the removed object, which remove does not.
	 */
	public ISharedObject removeInternal(String _name);
	public void remove(String _name);
	public boolean exists(String _name);
	public boolean exists(ISharedObject _so);
	public boolean isPersistent();
	public void setPersistent(boolean _persistent);
	public void removeClient(IClient _client);
	public void flush();
	public void getClientUpdates(IClient _client);
	public void disconnect(IClient _client);
	public void addSharedObjectListener(ISharedObjectNotify _notify);
	public void removeSharedObjectListener(ISharedObjectNotify _notify);
	public void notifySharedObjectCreate(ISharedObject _so);
	public void notifySharedObjectDestroy(ISharedObject _so);
	public void notifySharedObjectConnect(ISharedObject _so, IClient _client);
	public void notifySharedObjectDisconnect(ISharedObject _so, IClient _client);
	public String getStorageDir();
	public void setStorageDir(String dir);
	public void load();
}
