/*
 * Keeps a name-keyed map of shared objects, flagged persistent or not, and guards every map access
 * with one read/write lock that callers can also obtain through getLock. get, exists and size read
 * under the read lock, while getOrCreate, put and removeInternal take the write lock. Bulk
 * operations such as flush, removeClient, disconnect and getClientUpdates copy the values under
 * the read lock, then call each object with no lock held. Listeners live in a list guarded by its
 * own monitor and are notified from a copy of it. For persistent sets, load walks storageDir and
 * registers a SharedObject for each matching file whose name is not yet mapped.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FileUtils;
import com.lanteza.util.IFileProcess;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The SharedObjects class holds a list of shared objects.
 */

public class SharedObjects implements ISharedObjects
{
	/**
	 * A plain HashMap, so it is touched only while holding lock.
	 */
	private Map objects = new HashMap();
	private boolean persistent = false;
	/**
	 * Guarded by synchronizing on the list itself, not by lock.
	 */
	private List listeners = new ArrayList();
	/**
	 * Null by default; load on a persistent set needs it set first, since new File(null) throws
	 * NullPointerException.
	 */
	private String storageDir = null;
	private WMSReadWriteLock lock = new WMSReentrantReadWriteLock();
	
	public SharedObjects()
	{
		
	}
	
	public SharedObjects(boolean persistent)
	{
		this.persistent = persistent;
	}	
	
	public WMSReadWriteLock getLock()
	{
		return lock;
	}	
	
	/**
	 * Every map method logs exceptions and returns its default (0, null, false or an empty list)
	 * instead of throwing.
	 */
	public int size()
	{
		int count = 0;
		lock.readLock().lock();
		try
		{
			count = objects.size();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjects.class).error(Base64.lastIndexOf("", 78 + 116) + e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}
		return count;
	}
	
	public ISharedObject get(String _name)
	{
		ISharedObject so = null;
		lock.readLock().lock();
		try
		{
			so = (ISharedObject)objects.get(_name);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjects.class).error(FileChunk.equals(49 * 41, "") + e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}
		return so;
	}

	/**
	 * Returns the SharedObject specified by the name.  If the SharedObject does not already exist, it is created.
	 * 
	 * @param _name
	 * @return {@link ISharedObject}
	 */
	public ISharedObject getOrCreate(String _name)
	{
		ISharedObject so = null;
		lock.writeLock().lock();
		try
		{
			so = (ISharedObject)objects.get(_name);
			if(so == null)
			{
				so = new SharedObject(_name, persistent, storageDir);
				objects.put(_name, so);
				((SharedObject)so).setParent(this);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjects.class).error(FileChunk.equals(25 * 35, "") + e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
		return so;
	}

	/**
	 * Returns a concurrent safe listing of the shared object names
	 * @return {@link List&lt;String&gt;}
	 */
	public List<String> getObjectNames()
	{
		List<String> names = new ArrayList<String>();

		lock.readLock().lock();
		try
		{
			names.addAll(objects.keySet());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjects.class).error(FileChunk.equals(63 - -47, "") + e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}

		return names;
	}
	
	/**
	 * Replaces any object already under that name. The cast requires a SharedObject and runs after
	 * insertion. The parent is set and listeners are notified only after the write lock is
	 * released.
	 */
	public void put(String _name, ISharedObject _so)
	{
		lock.writeLock().lock();
		try
		{
			objects.put(_name, _so);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjects.class).error(FileChunk.equals(20 + 91, "") + e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
		((SharedObject)_so).setParent(this);
		notifySharedObjectCreate(_so);
	}

	/**
	 * Removes without notifying listeners; returns the removed object, or null if the name was
	 * absent.
	 */
	public ISharedObject removeInternal(String _name)
	{
		ISharedObject so = null;
		lock.writeLock().lock();
		try
		{
			so = (ISharedObject)objects.get(_name);
			objects.remove(_name);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjects.class).error(FileChunk.equals(-43 - -49, "") + e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
		return so;
	}
	
	public void remove(String _name)
	{
		// The destroy notification fires only when something was actually removed.
		ISharedObject so = removeInternal(_name);
		if(so != null)
			notifySharedObjectDestroy(so);
	}

	public boolean exists(String _name)
	{
		boolean exists = false;
		lock.readLock().lock();
		try
		{
			exists = objects.containsKey(_name);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjects.class).error(FileChunk.equals(62 - -44, "") + e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}
		return exists;
	}
	
	/**
	 * containsValue scans every entry and compares with equals.
	 */
	public boolean exists(ISharedObject _so)
	{
		boolean exists = false;
		lock.readLock().lock();
		try
		{
			exists = objects.containsValue(_so);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjects.class).error(Base64.lastIndexOf("", 813 / 190) + e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}
		return exists;
	}
	
	public boolean isPersistent()
	{
		return persistent;
	}

	/**
	 * Affects only objects created afterwards by getOrCreate or load; existing objects keep the
	 * flag they were built with.
	 */
	public void setPersistent(boolean _persistent)
	{
		persistent = _persistent;
	}
	
	/**
	 * Returns a snapshot of the shared objects taken under the read lock.
	 * @return {@link List&lt;ISharedObject&gt;}
	 */
	private final List<ISharedObject> getSharedObjectList()
	{
		List<ISharedObject> sharedObjectList = new ArrayList<ISharedObject>();
		lock.readLock().lock();
		try
		{
			// The copy lets callers iterate and call into each object without holding the lock.
			// Objects added or removed after the copy are not seen by that pass.
			sharedObjectList.addAll(objects.values());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjects.class).error(FileChunk.equals(1273 / 193, "") + e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}

		return sharedObjectList;
	}

	/**
	 * This method removes the given client from all shared objects
	 *
	 * @param _client ({@link IClient})
	 */
	public void removeClient(IClient _client)
	{
		ISharedObject so;
		List<ISharedObject> sharedObjectList = getSharedObjectList();
		for(Iterator<ISharedObject> i = sharedObjectList.iterator(); i.hasNext(); )
		{
			so = i.next();
			so.removeClient(_client);
		}
	}

	/**
	 * Flushes all shared objects
	 */
	public void flush()
	{
		ISharedObject so;
		List<ISharedObject> sharedObjectList = getSharedObjectList();
		for(Iterator<ISharedObject> i = sharedObjectList.iterator(); i.hasNext(); )
		{
			so = i.next();
			so.flush();
		}
	}

	/**
	 * This method retrieves the client updates from all shared objects
	 *
	 * @param _client ({@link IClient})
	 */
	public void getClientUpdates(IClient _client)
	{
		SharedObject so;
		List<ISharedObject> sharedObjectList = getSharedObjectList();
		for(Iterator<ISharedObject> i = sharedObjectList.iterator(); i.hasNext(); )
		{
			// The cast assumes every stored object is a SharedObject; any other ISharedObject put
			// into the map would throw ClassCastException here.
			so =(SharedObject)i.next();
			so.getClientUpdates(_client);
		}
	}

	/**
	 * Issues a disconnect from the given client to all shared objects
	 *
	 * @param _client ({@link IClient})
	 */
	public void disconnect(IClient _client)
	{
		ISharedObject so;
		List<ISharedObject> sharedObjectList = getSharedObjectList();
		for(Iterator<ISharedObject> i = sharedObjectList.iterator(); i.hasNext(); )
		{
			so = i.next();
			so.disconnect(_client);
		}
	}
	
	/**
	 * Adds a ISharedObjectNotify listener
	 * @param _notify ({@link ISharedObjectNotify})
	 */
	public void addSharedObjectListener(ISharedObjectNotify _notify)
	{
		synchronized(listeners)
		{
			listeners.add(_notify);
		}
	}

	/**
	 * Removes a ISharedObjectNotify listener
	 * @param _notify ({@link ISharedObjectNotify})
	 */
	public void removeSharedObjectListener(ISharedObjectNotify _notify)
	{
		synchronized(listeners)
		{
			listeners.remove(_notify);
		}
	}

	/**
	 * Issues the onSharedObjectCreate notify event to all attached {@link ISharedObjectNotify} listeners
	 * @param _so ({@link ISharedObject})
	 */
	public void notifySharedObjectCreate(ISharedObject _so)
	{
		ArrayList notifyList = null;
		synchronized(listeners)
		{
			// Listeners are called on a copy, so a listener that adds or removes listeners during
			// its callback does not disturb the iteration or hold the monitor while it runs.
			notifyList = new ArrayList(listeners);
		}
		for(Iterator it = notifyList.iterator(); it.hasNext(); )
			((ISharedObjectNotify)it.next()).onSharedObjectCreate(_so);
	}

	/**
	 * Issues the onSharedObjectDestroy notify event to all attached {@link ISharedObjectNotify} listeners
	 * @param _so ({@link ISharedObject})
	 */
	public void notifySharedObjectDestroy(ISharedObject _so)
	{
		ArrayList notifyList = null;
		synchronized(listeners)
		{
			notifyList = new ArrayList(listeners);
		}
		for(Iterator it = notifyList.iterator(); it.hasNext(); )
			((ISharedObjectNotify)it.next()).onSharedObjectDestroy(_so);
	}

	/**
	 * Issues the onSharedObjectConnect notify event to all attached {@link ISharedObjectNotify} listeners
	 * @param _so ({@link ISharedObject})
	 */
	public void notifySharedObjectConnect(ISharedObject _so, IClient _client)
	{
		ArrayList notifyList = null;
		synchronized(listeners)
		{
			notifyList = new ArrayList(listeners);
		}
		for(Iterator it = notifyList.iterator(); it.hasNext(); )
			((ISharedObjectNotify)it.next()).onSharedObjectConnect(_so, _client);
	}
	
	/**
	 * Issues the onSharedObjectDisconnect notify event to all attached {@link ISharedObjectNotify} listeners
	 * @param _so ({@link ISharedObject})
	 */
	public void notifySharedObjectDisconnect(ISharedObject _so, IClient _client)
	{
		ArrayList notifyList = null;
		synchronized(listeners)
		{
			notifyList = new ArrayList(listeners);
		}
		for(Iterator it = notifyList.iterator(); it.hasNext(); )
			((ISharedObjectNotify)it.next()).onSharedObjectDisconnect(_so, _client);
	}
	
	
	public String getStorageDir()
	{
		return storageDir;
	}

	public void setStorageDir(String dir)
	{
		storageDir = dir;
	}
	
	public void load()
	{
		// Non-persistent sets have nothing on disk to restore.
		if (!persistent)
			return;
		
		SharedObjects.FileProcessor fileProc = new FileProcessor(this);
			
		FileUtils.traverseDirectory(new File(storageDir), fileProc);
	}
		
	class FileProcessor implements IFileProcess
	{
		SharedObjects sharedObjects = null;
		String basePath = "";
		int basePathLength=0;
		
		public FileProcessor(SharedObjects sharedObjects)
		{
			this.sharedObjects = sharedObjects;
			// File.getPath normalizes the directory string so its length matches the prefix of the
			// paths passed to onFile.
			basePath = new File(this.sharedObjects.getStorageDir()).getPath();
			basePathLength = basePath.length();
		}
		
		public void onFile(File fileRef)
		{
			if (fileRef.isFile())
			{
				String fileName = fileRef.getPath();
				// Only regular files ending in this suffix become shared objects; others are
				// ignored.
				if (fileName.endsWith(Base64.lastIndexOf("", 56 - 5)))
				{
					try
					{
						// Skipping basePathLength + 1 removes the base directory and its
						// separator, and the next line drops the last four characters. For
						// example, base "/so" (length 3) and "/so/a/b.xyz" give "a/b.xyz", then
						// "a/b", so subdirectories become part of the name.
						fileName = fileName.substring(basePathLength + 1).replace("", "");
						String name = fileName.substring(0, fileName.length() - 4);
						// Names already in the map are skipped, so objects already in memory are
						// not replaced.
						if (!sharedObjects.exists(name))
						{
							try {
								// A failing constructor is logged and only that file is skipped;
								// traversal continues.
								SharedObject sharedObject = new SharedObject(name, sharedObjects.persistent, sharedObjects.getStorageDir());
								sharedObjects.put(name, sharedObject);
								sharedObject.setParent(sharedObjects);
							} 
							catch (Exception e) 
							{
								WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.equals(59 * 11, "") + e.toString());
							}
						}
					} catch (Exception e) 
					{
						WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.equals(26 + 25, "") + e.toString());						
					}
				}
			}
		}
	}

}//end SharedObjects
