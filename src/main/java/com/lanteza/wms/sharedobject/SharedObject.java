/*
 * Keeps a named, versioned set of slots shared between connected clients, with optional XML
 * persistence, and builds the binary shared-object messages those clients receive. Each slot write
 * or delete raises the object version and stamps the slot with it; a delete leaves a tombstone
 * slot with operation code 10, which purge later drops, and getClientUpdates sends each client
 * only the slots stamped after the version it last received. Slot data, version, name and
 * persistence settings are guarded by rwLock, while the client map and reference count are guarded
 * by activeLock, which becomes the parent collection's lock once setParent attaches one. Clients
 * join through addClient and leave through removeClient or release; when the reference count
 * reaches zero, a persistent object is flushed to disk and removed from its parent. Outgoing
 * messages are queued on each client's response function list rather than written directly.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.io.FileChunk;
import com.lanteza.util.AMFUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataContextDeserialize;
import com.lanteza.wms.amf.AMFDataContextSerialize;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.util.VHostUtils;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SharedObject implements ISharedObject
{

	/**
	 * Indexes into the two-element array returned by getAccess.
	 */
	public static final int READACCESS = 0;
	public static final int WRITEACCESS = 1;

	private String name;
	/**
	 * Maps slot name to ISharedObjectSlot and holds both live slots (last operation 3) and deleted
	 * tombstones (10) until purge removes the tombstones.
	 */
	private Map slots = new HashMap();
	/**
	 * Guarded by synchronizing on the list itself, not by rwLock.
	 */
	private List slotListeners = new ArrayList();
	/**
	 * Object-wide version, raised by one for every slot set or delete and once more by each clear;
	 * setVersion and load can replace it.
	 */
	private int version = 0;
	private boolean persistent = false;
	/**
	 * Versions at which clear ran; getClientUpdates reads only the last entry to decide whether a
	 * client must first be sent a reset.
	 */
	private List versionLog = new ArrayList();
	private String storageDir = null;
	/**
	 * Guards slots, version, name, persistent and storageDir. It is reentrant, so methods holding
	 * its write lock can call getSlot, putSlot, setName or flush, which lock it again.
	 */
	private WMSReadWriteLock rwLock = new WMSReentrantReadWriteLock();
	private ISharedObjects parent = null;

	/**
	 * Maps client ID, boxed as Integer, to SharedObjectClient; guarded by activeLock.
	 */
	private Map clients = new HashMap();
	/**
	 * Counts connected clients plus acquire calls not yet matched by release; reaching zero tears
	 * the object down.
	 */
	private int refCount = 0;
	/**
	 * Lock for clients and refCount. It is this object's own rwLock until setParent supplies the
	 * parent's lock, after which every object under that parent uses one lock for membership.
	 */
	private WMSReadWriteLock activeLock = null;

	public SharedObject(String name)
	{
		this.initialize(name, false, null);
		// activeLock starts null, so it is set here, after initialize, to the slot lock.
		this.activeLock = rwLock;
	}

	public SharedObject(String name, boolean isPersistent, String storageDir)
	{
		this.initialize(name, isPersistent, storageDir);
		this.activeLock = rwLock;
	}

	/**
	 * Runs under the write lock so that load fills the slots before any other thread can read
	 * them; an exception is logged and the object is still constructed.
	 */
	private final void initialize(String name, boolean isPersistent, String storageDir)
	{
		rwLock.writeLock().lock();
		try
		{
			this.name = name;
			this.persistent = isPersistent;
			this.storageDir = storageDir;
			if (this.persistent)
				load();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.equals(33 - 9, "") + e.toString());
		}
		finally
		{
			rwLock.writeLock().unlock();
		}
	}

	/**
	 * Counts only live slots; tombstones left by deleteSlot or clear are skipped even though they
	 * stay in the map.
	 */
	public int size()
	{
		int size = 0;
		rwLock.readLock().lock();
		try
		{
			Iterator<String> it = this.slots.keySet().iterator();
			while (it.hasNext())
			{
				String key = it.next();
				ISharedObjectSlot slot = (ISharedObjectSlot) this.slots.get(key);
				// 3: slot holds a value, 10: slot was deleted
				if (slot.getLastOperation() == 3)
					size++;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.equals(403 / 87, "") + e.toString());
		}
		finally
		{
			rwLock.readLock().unlock();
		}
		return size;
	}

	/**
	 * Removes tombstones stamped below minVersion and returns how many went; live slots are never
	 * removed. With minVersion 10, a slot deleted at version 7 is dropped, while one deleted at
	 * version 12 stays so clients behind it can still receive the delete.
	 */
	public int purge(int minVersion)
	{
		int purged = 0;
		rwLock.writeLock().lock();

		try
		{
			// Names are collected first and removed after the scan, because removing from the
			// HashMap while iterating its key set would throw ConcurrentModificationException.
			List deleteSlotNames = new ArrayList();

			Iterator<String> it = this.slots.keySet().iterator();
			while (it.hasNext())
			{
				String key = it.next();
				ISharedObjectSlot slot = (ISharedObjectSlot) this.slots.get(key);

				if (slot.getSoVersion() < minVersion)
				{
					if (slot.getLastOperation() == 10)
						deleteSlotNames.add(key);
				}
			}

			if (deleteSlotNames.size() > 0)
			{
				Iterator<String> it1 = deleteSlotNames.iterator();
				while (it1.hasNext())
				{
					String slotName = it1.next();
					this.slots.remove(slotName);
					purged++;
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.equals(11 * 57, "") + e.toString());
		}
		finally
		{
			rwLock.writeLock().unlock();
		}
		return purged;
	}

	public void clear()
	{
		rwLock.writeLock().lock();
		try
		{
			// Every live slot becomes a tombstone with its own version. At version 4 with two live
			// slots, the slots are stamped 5 and 6, and the final increment below leaves the
			// object at 7, which is logged.
			Iterator<String> it = this.slots.keySet().iterator();
			while (it.hasNext())
			{
				String key = it.next();
				ISharedObjectSlot slot = (ISharedObjectSlot) this.slots.get(key);
				if (slot.getLastOperation() == 3)
				{
					version++;
					slot.setLastOperation(10);
					// A cleared slot is attributed to client ID 0, the same ID recorded when
					// deleteSlot or setSlotValue receives a null client.
					slot.setLastClientId(0);
					slot.incSlotVersion();
					slot.setSoVersion(version);
					slot.setData((byte[]) null);

					notifySlotDelete(slot);
				}
			}
			// add a null event if all slots get cleared
			version++;
			// getClientUpdates compares this logged version with a client's version to decide
			// whether to send a reset ahead of the slots.
			this.versionLog.add(new Integer(version));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.equals(84 + 3, "") + e.toString());
		}
		finally
		{
			rwLock.writeLock().unlock();
		}
	}

	/**
	 * Returns a list of all slots in this shared object that currently hold a value
	 */
	public List<ISharedObjectSlot> getSlots()
	{
		// The returned list is new, but it holds the same slot objects that stay in the map.
		List<ISharedObjectSlot> slotData = new ArrayList<ISharedObjectSlot>();

		rwLock.readLock().lock();
		try
		{
			Iterator<String> it = this.slots.keySet().iterator();
			while (it.hasNext())
			{
				String key = it.next();
				ISharedObjectSlot slot = (ISharedObjectSlot) this.slots.get(key);
				if (slot.getLastOperation() == 3)
					slotData.add(slot);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.equals(51 * 17, "") + e.toString());
		}
		finally
		{
			rwLock.readLock().unlock();
		}
		return slotData;
	}

	public List<String> getSlotNames()
	{
		List<String> slotNames = new ArrayList<String>();
		rwLock.readLock().lock();
		try
		{
			// Names of live slots only, in HashMap iteration order.
			Iterator<String> it = this.slots.keySet().iterator();
			while (it.hasNext())
			{
				String key = it.next();
				ISharedObjectSlot slot = (ISharedObjectSlot) this.slots.get(key);
				if (slot.getLastOperation() == 3)
					slotNames.add(key);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.lastIndexOf("", 125 - 122) + e.toString());
		}
		finally
		{
			rwLock.readLock().unlock();
		}
		return slotNames;
	}

	/**
	 * Get the <code>ISharedObjectSlot</code> for the key <code>name</code>
	 * @param name the name of the slot to get
	 */
	public ISharedObjectSlot getSlot(String name)
	{
		ISharedObjectSlot slot = null;
		rwLock.readLock().lock();
		try
		{
			// Tombstones are returned as well; callers that need a live slot check
			// getLastOperation, as containsSlot does.
			slot = (ISharedObjectSlot) this.slots.get(name);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.equals(610 / 137, "") + e.toString());
		}
		finally
		{
			rwLock.readLock().unlock();
		}
		return slot;
	}

	/**
	 * Store the <code>ISharedObjectSlot</code> under the key <code>name</code>
	 * @param name the name of the slot to store
	 */
	public void putSlot(String name, ISharedObjectSlot slot)
	{
		rwLock.writeLock().lock();
		try
		{
			// Stores the slot as given, replacing any slot of that name; the version is not raised
			// and listeners are not notified.
			this.slots.put(name, slot);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.lastIndexOf("", 45 * 47) + e.toString());
		}
		finally
		{
			rwLock.writeLock().unlock();
		}
	}

	/**
	 * Get a <code>List</code> of all clients connected to the shared object/
	 * @return A list of the clients connected to the shared object.
	 */
	public List<SharedObjectClient> getClients()
	{
		List<SharedObjectClient> clientList = new ArrayList<SharedObjectClient>();
		// The lock is read into a local so the same lock is unlocked even if setParent swaps
		// activeLock in between; every membership method does this.
		WMSReadWriteLock tempLock = this.activeLock;
		tempLock.readLock().lock();
		try
		{
			clientList.addAll(this.clients.values());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.lastIndexOf("", 42 - -51) + e.toString());
		}
		finally
		{
			tempLock.readLock().unlock();
		}
		return clientList;
	}

	/**
	 * Tests if a client is a member of this shared object.
	 * @param client the client to test for membership of.
	 * @return true if the client is a member of the shared object, false otherwise.
	 */
	public boolean isClient(IClient client)
	{
		boolean isClient = false;
		WMSReadWriteLock tempLock = this.activeLock;
		tempLock.readLock().lock();
		try
		{
			// Membership is keyed by client ID, so two IClient objects with the same ID count as
			// one.
			Integer key = new Integer(client.getClientId());
			isClient = this.clients.containsKey(key);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.equals(-63 - -6, "") + e.toString());
		}
		finally
		{
			tempLock.readLock().unlock();
		}
		return isClient;
	}

	/**
	 * Adds a client to the shared object.
	 * @param client the client to add.
	 */
	public void addClient(IClient client)
	{
		boolean connected = false;
		WMSReadWriteLock tempLock = this.activeLock;
		tempLock.writeLock().lock();
		try
		{
			Integer key = new Integer(client.getClientId());
			// A client already present is ignored, so refCount rises once per distinct client ID.
			if (!this.clients.containsKey(key))
			{
				SharedObjectClient soc = new SharedObjectClient(client);
				this.clients.put(key, soc);
				connected = true;
				refCount++;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.equals(787 / 198, "") + e.toString());
		}
		finally
		{
			tempLock.writeLock().unlock();
		}

		// Registration with the client and the parent's connect notice run after the lock is
		// released, so those callbacks do not run while membership is locked.
		if (connected)
			((Client) client).registerSharedObject(this);

		if (connected)
		{
			if (this.parent != null)
				((SharedObjects) this.parent).notifySharedObjectConnect(this, client);
		}
	}

	/**
	 * Removes a client from the shared object.
	 * @param client the client to remove.
	 */
	public void removeClient(IClient client)
	{
		boolean disconnected = false;
		boolean destroyed = false;

		WMSReadWriteLock tempLock = this.activeLock;
		tempLock.writeLock().lock();
		try
		{
			Integer key = new Integer(client.getClientId());
			// Unknown clients are ignored, leaving refCount unchanged.
			if (this.clients.containsKey(key))
			{
				this.clients.remove(new Integer(client.getClientId()));
				disconnected = true;
				refCount--;
				// At zero, the object is written to disk if persistent and removed from its parent
				// while still under the lock; the destroy notice waits until after unlock.
				if (refCount == 0)
				{
					if (persistent)
						flush();
				}
				if (refCount == 0)
				{
					destroyed = true;
					if (this.parent != null)
						((SharedObjects) this.parent).removeInternal(this.getName());
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.equals(2 - 12, "") + e.toString());
		}
		finally
		{
			tempLock.writeLock().unlock();
		}

		// After unlock the order is: unregister from the client, parent disconnect notice, then
		// the destroy notice if the count reached zero.
		if (disconnected)
			((Client) client).unregisterSharedObject(this);

		if (disconnected)
		{
			if (this.parent != null)
				((SharedObjects) this.parent).notifySharedObjectDisconnect(this, client);
		}

		if (destroyed)
		{
			if (this.parent != null)
				((SharedObjects) this.parent).notifySharedObjectDestroy(this);
		}
	}

	/**
	 * Increments the reference count on this shared object. Used by a client 
	 * to keep the shared object open even after no more clients are connected.
	 */
	public void acquire()
	{
		WMSReadWriteLock tempLock = this.activeLock;
		tempLock.writeLock().lock();
		try
		{
			// Raises the count without adding a client, so the object survives the last
			// removeClient until a matching release.
			refCount++;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.equals(53 - 17, "") + e.toString());
		}
		finally
		{
			tempLock.writeLock().unlock();
		}
	}

	/**
	 * Decrements the reference count on this shared object.
	 * Any shared object with a zero ref count gets destroyed.
	 */
	public void release()
	{
		boolean destroyed = false;
		WMSReadWriteLock tempLock = this.activeLock;
		tempLock.writeLock().lock();
		try
		{
			// Follows the same zero handling as removeClient: flush if persistent, detach from the
			// parent under the lock, then send the destroy notice after unlocking.
			refCount--;
			if (refCount == 0)
			{
				if (persistent)
					flush();
			}

			// Are we still active? If not, all clients are disconnected, so we
			// need to destroy the shared object.
			if (refCount == 0)
			{
				destroyed = true;
				if (this.parent != null)
					((SharedObjects) this.parent).removeInternal(this.getName());
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.equals(7 * 45, "") + e.toString());
		}
		finally
		{
			tempLock.writeLock().unlock();
		}

		if (destroyed)
		{
			if (this.parent != null)
				((SharedObjects) this.parent).notifySharedObjectDestroy(this);
		}
	}

	/**
	 * Gets the reference count on this shared object.
	 */
	public int getRefCount()
	{
		int refCount = 0;
		WMSReadWriteLock tempLock = this.activeLock;
		tempLock.readLock().lock();
		try
		{
			refCount = this.refCount;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.equals(27 * 11, "") + e.toString());
		}
		finally
		{
			tempLock.readLock().unlock();
		}
		return refCount;
	}

	/**
	 * Returns true if this instance of the shared object is persistent
	 */
	public boolean isPersistent()
	{
		boolean isPersistent = false;
		rwLock.readLock().lock();
		try
		{
			isPersistent = this.persistent;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.lastIndexOf("", 39 * 25) + e.toString());
		}
		finally
		{
			rwLock.readLock().unlock();
		}
		return isPersistent;
	}

	/**
	 * Sets the persistent flag.
	 */
	public void setPersistent(boolean persistent)
	{
		rwLock.writeLock().lock();
		try
		{
			// Changing the flag neither loads nor writes; it only decides whether later flush
			// calls and teardown at zero references write the file.
			this.persistent = persistent;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.lastIndexOf("", 1394 / 226) + e.toString());
		}
		finally
		{
			rwLock.writeLock().unlock();
		}
	}

	/**
	 * Returns the version of the overall shared object
	 */
	public int getVersion()
	{
		int version = 0;
		rwLock.readLock().lock();
		try
		{
			version = this.version;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.lastIndexOf("", -63 - 8) + e.toString());
		}
		finally
		{
			rwLock.readLock().unlock();
		}
		return version;
	}

	/**
	 * Set the version of the overall shared object
	 */
	public void setVersion(int version)
	{
		rwLock.writeLock().lock();
		try
		{
			// load uses this to restore the saved counter, and later changes continue from
			// whatever value is set.
			this.version = version;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.lastIndexOf("", 39 * 41) + e.toString());
		}
		finally
		{
			rwLock.writeLock().unlock();
		}
	}

	/**
	 * Delete the slot with key <code>key</code>
	 * @param key the name of the slot to delete
	 */
	public void deleteSlot(String key)
	{
		// A null client records the delete as client ID 0.
		deleteSlot(null, key);
	}

	/**
	 * Test to see if a <code>ISharedObjectSlot</code> exists in this registry
	 * @param name the name of the slot to test.
	 */
	public boolean containsProperty(String name)
	{
		// Alias of containsSlot, so a tombstone also counts as absent here.
		return containsSlot(name);
	}

	public boolean containsSlot(String name)
	{
		boolean containsKey = false;
		rwLock.readLock().lock();
		try
		{
			ISharedObjectSlot slot = (ISharedObjectSlot) this.slots.get(name);
			// A tombstone counts as absent.
			if (slot != null && slot.getLastOperation() == 3)
				containsKey = true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.equals(89 + 29, "") + e.toString());
		}
		finally
		{
			rwLock.readLock().unlock();
		}
		return containsKey;
	}

	public void deleteSlot(IClient client, String name)
	{
		rwLock.writeLock().lock();
		try
		{
			// Missing names are ignored. An existing slot, whether live or already deleted,
			// becomes a tombstone with a new stamp: at object version 8, the slot is stamped 9 and
			// the object is left at 9. getSlot takes the read lock while this thread holds the
			// write lock, which the reentrant lock allows.
			ISharedObjectSlot slot = getSlot(name);
			if (slot != null)
			{
				version++;
				slot.setLastOperation(10);
				slot.setLastClientId(client == null ? 0 : client.getClientId());
				slot.incSlotVersion();
				slot.setSoVersion(version);
				slot.setData((byte[]) null);

				// Listeners are called while the write lock is still held.
				notifySlotDelete(slot);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.equals(505 / 148, "") + e.toString());
		}
		finally
		{
			rwLock.writeLock().unlock();
		}
	}

	/**
	 * Get the value of the object in the shared object with key <code>key</code>
	 */
	public AMFData getProperty(String name)
	{
		AMFData data = null;
		rwLock.readLock().lock();
		try
		{
			// The slot's data is returned without checking its last operation, so tombstones are
			// not filtered out here.
			ISharedObjectSlot slot = getSlot(name);
			if (slot != null)
				data = slot.getData();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.equals(76 - 3, "") + e.toString());
		}
		finally
		{
			rwLock.readLock().unlock();
		}
		return data;
	}

	/**
	 * Set the value of the object specified by <code>key</code> to boolean value <code>value</code>
	 * @param value the value to set
	 */
	public void setProperty(String name, boolean value)
	{
		// Each typed overload wraps the value in an AMFDataItem and goes through setSlotValue with
		// no client.
		setProperty(name, new AMFDataItem(value));
	}

	/**
	 * Set the value of the object specified by <code>key</code> to Date value <code>value</code>
	 * @param value the value to set
	 */
	public void setProperty(String name, Date value)
	{
		setProperty(name, new AMFDataItem(value));
	}

	/**
	 * Set the value of the object specified by <code>key</code> to double value <code>value</code>
	 * @param value the value to set
	 */
	public void setProperty(String name, double value)
	{
		setProperty(name, new AMFDataItem(value));
	}

	/**
	 * Set the value of the object specified by <code>key</code> to long value <code>value</code>
	 * @param value the value to set
	 */
	public void setProperty(String name, long value)
	{
		setProperty(name, new AMFDataItem(value));
	}

	/**
	 * Set the value of the object specified by <code>key</code> to int value <code>value</code>
	 * @param value the value to set
	 */
	public void setProperty(String name, int value)
	{
		setProperty(name, new AMFDataItem(value));
	}

	/**
	 * Set the value of the object specified by <code>key</code> to a String value <code>value</code>
	 * @param value the value to set
	 */
	public void setProperty(String name, String value)
	{
		setProperty(name, new AMFDataItem(value));
	}

	/**
	 * Sets the value of the slot to an <code>AMFData</code> object
	 * @param name the key of the slot to update
	 * @param value the value to set the slot object
	 */
	public void setProperty(String name, AMFData value)
	{
		setSlotValue(null, name, value);
	}

	public void setSlotValue(IClient client, String name, AMFData value)
	{
		setSlotValue(client, name, null, value, null);
	}

	public void setSlotValue(IClient client, String name, byte[] data)
	{
		setSlotValue(client, name, data, null, null);
	}

	public void setSlotValue(IClient client, String name, byte[] data, AMFDataContextDeserialize deserializeContext)
	{
		setSlotValue(client, name, data, null, deserializeContext);
	}

	public void setSlotValue(IClient client, String name, byte[] data, AMFData backup)
	{
		setSlotValue(client, name, data, backup, null);
	}

	public void setSlotValue(IClient client, String name, byte[] data, AMFData backup, AMFDataContextDeserialize deserializeContext)
	{
		rwLock.writeLock().lock();

		try
		{
			// Creates the slot on first write and then stamps it. At version 7, the object goes to
			// 8 and the slot takes stamp 8, operation 3 and the writer's client ID, or 0 for a
			// null client.
			ISharedObjectSlot slot = getSlot(name);
			if (slot == null)
			{
				slot = new SharedObjectSlot(name);
				// putSlot takes the write lock again, which this thread already holds.
				putSlot(name, slot);
			}

			if (slot != null)
			{
				version++;
				slot.setLastOperation(3);
				// Recording the writer lets getClientUpdates send that client an echo instead of
				// the value.
				slot.setLastClientId(client == null ? 0 : client.getClientId());
				slot.incSlotVersion();
				slot.setSoVersion(version);

				// Raw bytes take precedence: when data is non-null it is decoded with the
				// deserialize context, and otherwise the backup AMFData is stored as is.
				if (data != null)
					slot.setData(data, deserializeContext);
				else
					slot.setData(backup);

				// Listeners run with the write lock held, after the slot already carries its new
				// stamp and data.
				notifySlotSetValue(slot);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.lastIndexOf("", 45 + 50) + e.toString());
		}
		finally
		{
			rwLock.writeLock().unlock();
		}
	}

	/**
	 * Write an error message back to the client indicating the shared object is locked.
	 * @param client the client to write the error back to.
	 * @param name the name of the shared object the client was accessing.
	 * @param write write access
	 * @param msg the error message.
	 */
	public static void writeError(IClient client, String name, boolean write, String msg, boolean delete)
	{
		// Builds one error message: the name, then version 0, flags from delete and write, and a
		// zero int, followed by event byte 7 carrying msg and errorClass.
		ByteArrayOutputStream the_data_bytes = new ByteArrayOutputStream();
		DataOutputStream output_stream = new DataOutputStream(the_data_bytes);
		String errorClass = Base64.lastIndexOf("", 106 + 33);
		int objectEncoding = client.getObjectEncoding();
		try
		{
			// Clients with a non-zero object encoding get one leading zero byte before the name;
			// every message built in this class starts the same way.
			if (objectEncoding > 0)
				output_stream.write(0);
			output_stream.writeUTF(name);
			output_stream.writeInt(0);
			int flags = 0;
			if (delete)
				flags += 20;
			if (write)
				flags += 2;
			output_stream.writeInt(flags);
			output_stream.writeInt(0);
			// The length covers both writeUTF strings, each with its two-byte length prefix. A
			// 10-character msg and a 5-character class name give 2 + 5 + 10 + 2 = 19.
			int size = 2 + errorClass.length();
			size += msg.length() + 2;
			output_stream.writeByte(7);
			output_stream.writeInt(size);
			output_stream.writeUTF(msg);
			output_stream.writeUTF(errorClass);

			WMSLoggerFactory.getLogger(SharedObject.class).debug(FileChunk.equals(269 / 63, "") + msg);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.lastIndexOf("", 22 - 14) + e.toString());
		}
		byte[] so_message = the_data_bytes.toByteArray();
		ResponseFunction response = new ResponseFunction(client);

		// The message is queued on the client's response list, not sent here.
		response.createSOMessage(so_message, objectEncoding);
		((Client) client).getRespFunctions().add(response);
	}

	/**
	 * Write a "set attribute" error message back to the client indicating the shared object is locked.
	 * @param client the client to write the error back to.
	 * @param name the name of the shared object the client was accessing.
	 * @param msg the error message.
	 */
	public void writeSetValueError(IClient client, String name, boolean write, String key, String msg)
	{
		ByteArrayOutputStream the_data_bytes = new ByteArrayOutputStream();
		DataOutputStream output_stream = new DataOutputStream(the_data_bytes);
		String errorClass = Base64.lastIndexOf("", 3 * 39);
		int objectEncoding = client.getObjectEncoding();
		// Holding the read lock keeps version and persistent consistent while the header is
		// written.
		rwLock.readLock().lock();
		try
		{
			if (objectEncoding > 0)
				output_stream.write(0);
			// Unlike writeError, the header carries the current version and a persistence value of
			// 2 or 0, and event byte 9 naming the key comes before the error event.
			output_stream.writeUTF(name);
			output_stream.writeInt(this.version);
			if (this.persistent)
				output_stream.writeInt(2);
			else
				output_stream.writeInt(0);
			output_stream.writeInt(0);
			// Two bytes for the key's writeUTF prefix plus its characters.
			int size = 2 + key.length();
			output_stream.writeByte(9);
			output_stream.writeInt(size);
			output_stream.writeUTF(key);
			size = 2 + errorClass.length();
			size += msg.length() + 2;
			output_stream.writeByte(7);
			output_stream.writeInt(size);
			output_stream.writeUTF(msg);
			output_stream.writeUTF(errorClass);

			WMSLoggerFactory.getLogger(SharedObject.class).debug(FileChunk.equals(53 - 36, "") + msg);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.lastIndexOf("", 688 / 156) + e.toString());
		}
		finally
		{
			rwLock.readLock().unlock();
		}
		byte[] so_message = the_data_bytes.toByteArray();
		ResponseFunction response = new ResponseFunction(client);

		response.createSOMessage(so_message, objectEncoding);
		((Client) client).getRespFunctions().add(response);
	}

	/**
	 * Write a "delete attribute" error message back to the client indicating the shared object is locked.
	 * @param client the client to write the error back to.
	 * @param name the name of the shared object the client was accessing.
	 * @param msg the error message.
	 */
	public void writeDeleteError(IClient client, String name, boolean write, String key, String msg)
	{
		ByteArrayOutputStream the_data_bytes = new ByteArrayOutputStream();
		DataOutputStream output_stream = new DataOutputStream(the_data_bytes);
		String errorClass = FileChunk.equals(18 + 12, "");
		int objectEncoding = client.getObjectEncoding();
		rwLock.readLock().lock();
		try
		{
			if (objectEncoding > 0)
				output_stream.write(0);
			output_stream.writeUTF(name);
			output_stream.writeInt(this.version);
			if (this.persistent)
				output_stream.writeInt(2);
			else
				output_stream.writeInt(0);
			output_stream.writeInt(0);
			int size = 0;

			// If the key still has a slot, an event byte 4 with the key and its serialized current
			// value comes before the error event. With no slot, only the error event is written.
			ISharedObjectSlot slot = (ISharedObjectSlot) this.slots.get(key);
			if (slot != null)
			{
				byte[] b = null;
				AMFData data = null;

				data = slot.getData();

				if (data != null)
					b = serializeData(data, objectEncoding);
				// Counts the key's prefix and characters plus the value bytes; an absent value, or
				// a failed serialization that returns null, adds nothing and writes no value
				// bytes.
				size += 2 + key.length() + (b != null ? b.length : 0);
				output_stream.writeByte(4);
				output_stream.writeInt(size);
				output_stream.writeUTF(key);
				if (b != null)
					output_stream.write(b);
			}
			size = 2 + errorClass.length();
			size += msg.length() + 2;
			output_stream.writeByte(7);
			output_stream.writeInt(size);
			output_stream.writeUTF(msg);
			output_stream.writeUTF(errorClass);

			WMSLoggerFactory.getLogger(SharedObject.class).debug(FileChunk.equals(27 - -3, "") + msg);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.lastIndexOf("", 9 * 5) + e.toString());
		}
		finally
		{
			rwLock.readLock().unlock();
		}
		byte[] so_message = the_data_bytes.toByteArray();
		ResponseFunction response = new ResponseFunction(client);

		response.createSOMessage(so_message, objectEncoding);
		((Client) client).getRespFunctions().add(response);
	}

	/**
	 * Send all client updates since the client's last availabe version.
	 * 
	 * @param client the client to write updates for.
	 */
	public void getClientUpdates(IClient client)
	{
		// the flag indicating the "beginning" message has been written
		boolean begin_written = false;
		SharedObjectClient soClient = null;
		ByteArrayOutputStream the_data_bytes = null;

		int objectEncoding = client.getObjectEncoding();
		// One serialize context is shared by every slot value written into this message.
		AMFDataContextSerialize sContext = AMFData.createContextSerialize(0);
		sContext.setTargetEncoding(objectEncoding);

		WMSReadWriteLock tempLock = this.activeLock;
		tempLock.readLock().lock();
		try
		{
			// The client's record is fetched under activeLock, separately from the rwLock read
			// below; a client not in the map leaves soClient null.
			soClient = (SharedObjectClient) clients.get(new Integer(client.getClientId()));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.lastIndexOf("", 47 * 31) + e.toString());
		}
		finally
		{
			tempLock.readLock().unlock();
		}

		rwLock.readLock().lock();
		try
		{
			// Nothing is built unless the client may read this name and its last-sent version
			// differs from the current one.
			boolean[] access = getAccess(client, this.name);

			if (access[READACCESS] && this.version != soClient.getVersion())
			{
				// clty is the version the client already has, and -1 marks a client that has never
				// received an update.
				int clty = soClient.getVersion();
				int clientID = client.getClientId();

				int sovs = -1;
				int size = versionLog.size();
				if (size > 0)
					sovs = ((Integer) versionLog.get(size - 1)).intValue();

				boolean newClient = (clty == -1);
				boolean versionChange = false;
				// If a clear happened after the client's version, the client gets a reset event
				// and then only the slots stamped after that clear. With the client at 5, a clear
				// logged at 7 and the object at 9, clty becomes 7, the reset is written, and slots
				// stamped 8 or 9 are sent.
				if (!newClient && sovs > clty)
				{
					clty = sovs;
					versionChange = true;
				}

				the_data_bytes = new ByteArrayOutputStream();
				DataOutputStream output_stream = new DataOutputStream(the_data_bytes);

				// properly write out the beginning of the message
				if (begin_written == false)
				{
					if (objectEncoding > 0)
						output_stream.write(0);
					output_stream.writeUTF(this.name);
					output_stream.writeInt(this.version);
					// A first update writes a longer header and, for non-persistent objects, the
					// same zero-length byte 8 event that is used for the reset below.
					if (newClient)
					{
						WMSLoggerFactory.getLogger(SharedObject.class).debug(Base64.lastIndexOf("", 44 - 20));
						int len = 32;
						if (this.persistent)
							len += 2;
						output_stream.writeInt(len);
						output_stream.writeInt(0);

						output_stream.writeByte(11);
						output_stream.writeInt(0);

						if (!this.persistent)
						{
							output_stream.writeByte(8);
							output_stream.writeInt(0);
						}
					}
					else
					{
						WMSLoggerFactory.getLogger(SharedObject.class).debug(FileChunk.equals(5 * 23, ""));
						if (this.persistent)
							output_stream.writeInt(2);
						else
							output_stream.writeInt(0);
						output_stream.writeInt(0);
					}
					begin_written = true;
				}

				if (versionChange)
				{
					output_stream.writeByte(8);
					output_stream.writeInt(0);
				}

				Set keys = this.slots.keySet();
				Iterator it = keys.iterator();
				while (it.hasNext())
				{
					String key = (String) it.next();
					ISharedObjectSlot slot = (ISharedObjectSlot) this.slots.get(key);

					// Only slots changed after clty are written; for a new client clty is -1, so
					// every slot qualifies.
					if (slot.getSoVersion() > clty)
					{
						// 4: slot value with data, 5: slot value echo, 9: slot deleted
						int action = 4;
						switch (slot.getLastOperation())
						{
							case 3:
								// Are we the original client in a shared object connection?
								if (slot.getLastClientId() == clientID)
									action = 5;
								break;
							case 10:
								action = 9;
								break;
						}

						int keyLength = 2;
						// Two bytes for the key's prefix plus its characters, plus value bytes for
						// action 4 only; echoes and deletes carry no value.
						keyLength = 2 + key.length();
						byte[] val = null;
						if (action == 4)
						{
							AMFData data = null;
							data = slot.getData();

							if (data != null)
								val = serializeDataWithContext(data, objectEncoding, sContext);

							keyLength += (val != null ? val.length : 0);
						}

						// a new client gets no delete events
						if (!newClient || action != 9)
						{
							output_stream.writeByte(action);
							output_stream.writeInt(keyLength);
							output_stream.writeUTF(key);
							if (val != null)
								output_stream.write(val);
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.lastIndexOf("", 359 / 56) + e.toString());
		}
		finally
		{
			rwLock.readLock().unlock();
		}

		// The client's version is advanced only when a message was built, and it is set under the
		// write lock, so the next call sends only later changes.
		if (the_data_bytes != null && begin_written)
		{
			if (soClient != null)
			{
				rwLock.writeLock().lock();
				try
				{
					soClient.setVersion(this.version);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.equals(14 + 48, "") + e.toString());
				}
				finally
				{
					rwLock.writeLock().unlock();
				}
			}
			byte[] so_message = the_data_bytes.toByteArray();
			ResponseFunction response = new ResponseFunction(client);

			response.createSOMessage(so_message, objectEncoding);
			((Client) client).getRespFunctions().add(response);
		}
	}

	/**
	 * Disconnect from the shared object
	 * @param client the <code>Client</code> that is disconnecting
	 */
	public void disconnect(IClient client)
	{
		// Same as removeClient, including teardown when the count reaches zero.
		removeClient(client);
	}

	/**
	 * Returns the name of the shared object.
	 */
	public String getName()
	{
		String name = null;
		rwLock.readLock().lock();
		try
		{
			name = this.name;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.lastIndexOf("", 62 - -63) + e.toString());
		}
		finally
		{
			rwLock.readLock().unlock();
		}
		return name;
	}

	public void setName(String name)
	{
		rwLock.writeLock().lock();
		try
		{
			this.name = name;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.equals(8 + 46, "") + e.toString());
		}
		finally
		{
			rwLock.writeLock().unlock();
		}
	}

	/**
	 * Utility for sending parameters to clients
	 */
	public void send(String handler, Object... parameters)
	{
		// Parameters are converted to AMFData and broadcast to every connected client.
		sendInternal(handler, AMFUtils.convertParams(parameters));
	}

	public void send(String handler)
	{
		// With no parameters, the message is null and the encoding is 0, so no leading zero byte
		// and no parameter bytes are written.
		broadcast(handler, null, 0);
	}

	private final void broadcast(String handler, byte[] message, int objectEncoding)
	{
		broadcastWithContext(handler, message, objectEncoding, null);
	}

	private final void broadcastWithContext(String handler, byte[] message, int objectEncoding, AMFDataContextDeserialize deserializeContext)
	{
		// This size is just an arbitrary guess at the final buffer size.
		// The actual buffer size will get adjusted to fit what is needed.
		ByteArrayOutputStream the_data_bytes = new ByteArrayOutputStream(64 + handler.length() + (message == null ? 0 : message.length));
		DataOutputStream output_stream = new DataOutputStream(the_data_bytes);

		// Clients are copied under activeLock so the message is built and queued without holding
		// it.
		List<SharedObjectClient> clientsTemp = new ArrayList<SharedObjectClient>();
		WMSReadWriteLock tempLock = this.activeLock;
		tempLock.readLock().lock();
		try
		{
			clientsTemp.addAll(this.clients.values());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.equals(-28 - -39, "") + e.toString());
		}
		finally
		{
			tempLock.readLock().unlock();
		}

		try
		{
			if (objectEncoding > 0)
				output_stream.write(0);
			output_stream.writeUTF(this.name);
			output_stream.writeInt(this.version);
			if (this.persistent)
				output_stream.writeInt(2);
			else
				output_stream.writeInt(0);
			output_stream.writeInt(0);

			output_stream.writeByte(6);
			// Counts one byte for the marker written next, two for the handler's writeUTF prefix,
			// the handler characters and the message bytes. A 5-character handler with a 20-byte
			// message gives 3 + 5 + 20 = 28.
			output_stream.writeInt(3 + handler.length() + (message == null ? 0 : message.length));
			output_stream.writeByte(2);
			output_stream.writeUTF(handler);
			if (message != null)
				output_stream.write(message);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.equals(-39 + 119, "") + e.toString());
		}
		// for each client, create the message and put on the output queue
		if (clientsTemp != null)
		{

			// One byte array is built and queued for every client in the snapshot.
			byte[] so_message = the_data_bytes.toByteArray();

			for (SharedObjectClient c : clientsTemp)
			{
				ResponseFunction response = new ResponseFunction(c.getClient());
				response.createSOMessage(so_message, objectEncoding);
				c.getClient().getRespFunctions().add(response);
			}
		}
	}

	/**
	 * Returns the lowest encoding among connected clients, so a single serialization can be read
	 * by all of them. Encodings 3, 0 and 3 give 0, and with no clients the starting -1 becomes 0.
	 */
	private final int getMinObjectEncoding()
	{
		int minObjectEncoding = -1;
		List<SharedObjectClient> clients = getClients();
		Iterator<SharedObjectClient> iter = clients.iterator();
		while (iter.hasNext())
		{
			SharedObjectClient client = iter.next();
			int objectEncoding = client.getClient().getObjectEncoding();
			if (minObjectEncoding == -1)
				minObjectEncoding = objectEncoding;
			else if (objectEncoding < minObjectEncoding)
				minObjectEncoding = objectEncoding;
		}

		if (minObjectEncoding == -1)
			minObjectEncoding = 0;

		return minObjectEncoding;
	}

	private final byte[] serializeData(AMFData data, int objectEncoding)
	{
		return serializeDataWithContext(data, objectEncoding, null);
	}

	/**
	 * Creates a context for the target encoding when none is passed. When the target is above 0
	 * and the value calls for it, the AMF3 switch marker is written and the value is serialized as
	 * AMF3. Resetting the context to encoding 0 afterwards makes the next value that shares the
	 * context start in AMF0. Returns null if serialization throws.
	 */
	private final byte[] serializeDataWithContext(AMFData data, int objectEncoding, AMFDataContextSerialize sContext)
	{
		byte[] dataBytes = null;
		try
		{
			if (sContext == null)
			{
				sContext = AMFData.createContextSerialize(0);
				sContext.setTargetEncoding(objectEncoding);
			}

			ByteArrayOutputStream the_data_bytes = new ByteArrayOutputStream();
			DataOutputStream output_stream = new DataOutputStream(the_data_bytes);
			if (sContext.getTargetEncoding() > 0)
			{
				if (AMFData.triggerAMF3Switch(data))
				{
					// switch marker to AMF3
					output_stream.write(17);
					sContext.setObjectEncoding(3);
				}
			}
			data.serialize(output_stream, sContext);
			sContext.setObjectEncoding(0);
			dataBytes = the_data_bytes.toByteArray();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.equals(56 - -39, "") + e.toString());
		}
		return dataBytes;
	}

	public void sendInternal(String handler, AMFData[] parameters)
	{
		// Create a AMF data list with all of the parameters in it. This list is then converted
		// to a unique byte array and sent to all available clients. This reduced the costs of
		// dealing with multiple clients with a single conversion.
		AMFDataList parms = new AMFDataList();
		// A null array sends an empty list.
		if (parameters != null)
		{
			for (int i = 0; i < parameters.length; i++)
				parms.add(parameters[i]);
		}

		// The encoding follows the least capable client, and the broadcast uses the same value to
		// decide on the leading zero byte.
		int objectEncoding = getMinObjectEncoding();
		AMFDataContextSerialize sContext = AMFData.createContextSerialize(0);
		sContext.setTargetEncoding(objectEncoding);
		broadcast(handler, serializeDataWithContext(parms, objectEncoding, sContext), objectEncoding);
	}

	public void sendInternal(IClient client, String handler, byte[] message)
	{
		sendInternal(client, handler, message, null);
	}

	public void sendInternal(IClient client, String handler, byte[] message, AMFDataContextDeserialize deserializeContext)
	{
		// The caller's encoding sets the header of the message sent to every client, and the bytes
		// are forwarded unchanged.
		broadcastWithContext(handler, message, client.getObjectEncoding(), deserializeContext);
	}

	// Event Notifiers
	public void addSlotListener(ISharedObjectSlotNotify listener)
	{
		// Listener changes synchronize on the list, the same monitor the notifiers use to copy it.
		synchronized (slotListeners)
		{
			slotListeners.add(listener);
		}
	}

	public void removeSlotListener(ISharedObjectSlotNotify listener)
	{
		synchronized (slotListeners)
		{
			slotListeners.remove(listener);
		}
	}

	public void notifySlotSetValue(ISharedObjectSlot slot)
	{
		ArrayList<ISharedObjectSlotNotify> listeners = null;
		synchronized (slotListeners)
		{
			// The list is copied under its monitor, so a listener can add or remove listeners
			// during its callback without disturbing this loop.
			listeners = new ArrayList<ISharedObjectSlotNotify>(slotListeners);
		}
		for (ISharedObjectSlotNotify slotListener : listeners)
		{
			slotListener.onSlotSetValue(this, slot);
		}
	}

	public void notifySlotDelete(ISharedObjectSlot slot)
	{
		ArrayList<ISharedObjectSlotNotify> listeners = null;
		synchronized (slotListeners)
		{
			// Same snapshot approach as notifySlotSetValue.
			listeners = new ArrayList<ISharedObjectSlotNotify>(slotListeners);
		}
		for (ISharedObjectSlotNotify slotListener : listeners)
		{
			slotListener.onSlotDelete(this, slot);
		}
	}

	/**
	 * @return the storageDir
	 */
	public String getStorageDir()
	{
		String storageDir = null;
		rwLock.readLock().lock();
		try
		{
			storageDir = this.storageDir;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.equals(73 + 125, "") + e.toString());
		}
		finally
		{
			rwLock.readLock().unlock();
		}
		return storageDir;
	}

	/**
	 * @param storageDir the storageDir to set
	 */
	public void setStorageDir(String storageDir)
	{
		rwLock.writeLock().lock();
		try
		{
			this.storageDir = storageDir;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.lastIndexOf("", -12 - -61) + e.toString());
		}
		finally
		{
			rwLock.writeLock().unlock();
		}
	}

	/**
	 * Compares canonical paths, so symbolic links and ".." segments are resolved first. For folder
	 * /data/so, the file /data/so/a.xml is inside, /data/so itself counts as inside, and
	 * /data/sox/a.xml is outside because a separator is appended to the folder path before the
	 * prefix test.
	 */
	private static boolean isInsideFolder(File folder, File file)
	{
		try
		{
			String folderPath = folder.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			if (!folderPath.endsWith(File.separator))
				folderPath += File.separator;
			return filePath.startsWith(folderPath) || (filePath + File.separator).equals(folderPath);
		}
		catch (IOException e)
		{
			// A path that cannot be resolved is treated as outside.
			return false;
		}
	}

	private final String getFilePath()
	{
		String name = this.getName();
		name = name.replace("", "");
		// The path is built from storageDir, or from the working directory when storageDir is
		// null, plus the name and a fixed suffix. An IllegalArgumentException is thrown when it
		// resolves outside that directory.
		String filePath = this.storageDir == null ? this.getName() + Base64.lastIndexOf("", 60 - 31) : this.storageDir + File.separatorChar + this.getName() + FileChunk.equals(554 / 106, "");
		if (!isInsideFolder(new File(this.storageDir == null ? "" : this.storageDir), new File(filePath)))
			throw new IllegalArgumentException(filePath);
		String[] fileNameParts = name.split(FileChunk.equals(39 * 37, ""));
		// For a name with several parts, each parent directory is checked the same way and created
		// when missing; mkdir failures are ignored, so a later write can still fail.
		if (fileNameParts.length > 1)
		{
			String dirPath = this.storageDir == null ? "" : this.storageDir;
			File dirBase = new File(dirPath + File.separatorChar);
			for (int i = 0; i < (fileNameParts.length - 1); i++)
			{
				dirPath += File.separatorChar + fileNameParts[i];
				File dir = new File(dirPath);
				if (!isInsideFolder(dirBase, dir))
					throw new IllegalArgumentException(dirPath);
				if (!dir.exists())
				{
					try
					{
						dir.mkdir();
					}
					catch (Exception e)
					{
					}
				}
			}
		}
		return filePath;
	}

	public void flush()
	{
		rwLock.readLock().lock();
		try
		{
			if (persistent)
			{
				// Only the read lock is held while writing, so other readers proceed but writers
				// wait. Every slot in the map, tombstones included, is cast to SharedObjectSlot
				// and written.
				PrintWriter fileWriter = new PrintWriter(getFilePath());
				fileWriter.println(FileChunk.equals(29 * 55, ""));
				fileWriter.println(FileChunk.equals(776 / 127, ""));
				fileWriter.println(FileChunk.equals(37 + 86, ""));
				fileWriter.println(FileChunk.equals(276 / 67, "") + getName() + Base64.lastIndexOf("", 236 / 43));
				fileWriter.println(Base64.lastIndexOf("", -47 - -17) + version + FileChunk.equals(59 * 13, ""));
				fileWriter.println(Base64.lastIndexOf("", 665 / 108));
				Set keys = this.slots.keySet();
				Iterator it = keys.iterator();
				while (it.hasNext())
				{
					fileWriter.println(FileChunk.equals(1220 / 208, ""));
					String key = (String) it.next();
					SharedObjectSlot slot = (SharedObjectSlot) this.slots.get(key);
					slot.flush(fileWriter, Base64.lastIndexOf("", -40 - 54));
					fileWriter.println(FileChunk.equals(-16 - 51, ""));
				}
				fileWriter.println(FileChunk.equals(51 * 21, ""));
				fileWriter.println(Base64.lastIndexOf("", 923 / 161));
				fileWriter.println(FileChunk.equals(-37 - -21, ""));
				fileWriter.close();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.equals(59 * 55, "") + e.toString());
		}
		finally
		{
			rwLock.readLock().unlock();
		}
	}

	public void load()
	{
		rwLock.writeLock().lock();
		try
		{
			// The file is read only if it exists. A document missing any of the three header
			// elements is logged and leaves the object unchanged.
			File configFile = new File(getFilePath());
			if (configFile.exists())
			{
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				// do not resolve external entities
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				factory.setExpandEntityReferences(false);
				Document doc = factory.newDocumentBuilder().parse(configFile);
				XPath xpath = XMLUtils.newXPathFactory().newXPath();
				if (doc != null)
				{
					Element root = doc.getDocumentElement();
					Base64.lastIndexOf("", 388 / 70);
					Node header = XMLUtils.getNodeByTagName(root, Base64.lastIndexOf("", 14 + 81));
					Node name = XMLUtils.getNodeByTagName(root, FileChunk.equals(248 / 37, ""));
					Node version = XMLUtils.getNodeByTagName(root, Base64.lastIndexOf("", -14 - -17));
					if (header == null || name == null || version == null)
						WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.equals(40 - 25, "") + configFile + Base64.lastIndexOf("", -66 - -22));
					else
					{
						XMLUtils.getNodeValue(header);
						String nameStr = XMLUtils.getNodeValue(name);
						String verStr = XMLUtils.getNodeValue(version);
						setName(nameStr);
						// setName and setVersion take the write lock again. A non-numeric version
						// throws NumberFormatException, which the catch below logs before any
						// slots are loaded.
						setVersion(Integer.parseInt(verStr));
						NodeList nodes = (NodeList) xpath.compile(Base64.lastIndexOf("", 29 * 17)).evaluate(root, XPathConstants.NODESET);
						if (nodes != null)
						{
							for (int i = 0; i < nodes.getLength(); i++)
							{
								Element el = (Element) nodes.item(i);
								// Each slot element that SharedObjectSlot.load accepts is put in
								// the map, replacing any slot of the same name.
								SharedObjectSlot slot = SharedObjectSlot.load(el);
								if (slot != null)
									this.slots.put(slot.getName(), slot);
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.lastIndexOf("", 106 - 72) + e.toString());
		}
		finally
		{
			rwLock.writeLock().unlock();
		}
	}

	public void close()
	{
	}

	public void lock()
	{
		// Exposes the slot write lock so a caller can group several changes. Each lock must be
		// paired with unlock on the same thread, and once a parent is set it does not cover client
		// membership.
		rwLock.writeLock().lock();
	}

	public void unlock()
	{
		rwLock.writeLock().unlock();
	}

	public void setParent(ISharedObjects parent)
	{
		// Switches membership locking to the parent's lock. A method that already holds the old
		// lock releases that same lock through its local copy.
		this.parent = parent;
		if (parent != null)
			this.activeLock = ((SharedObjects) parent).getLock();
		else
			this.activeLock = rwLock;
	}

	public ISharedObjects getParent()
	{
		return this.parent;
	}

	public static boolean[] getAccess(IClient client, String name)
	{
		// Returns {read, write}. An empty setting grants that access; otherwise the setting is
		// split into prefixes, and access is granted when the name starts with any non-empty
		// trimmed prefix. With the prefixes chat and game, the name chat/room1 is allowed and
		// lobby is not.
		boolean[] access = new boolean[2];

		String readAccess = client.getSharedObjectReadAccess();
		String writeAccess = client.getSharedObjectWriteAccess();

		if (readAccess.equals(""))
			access[READACCESS] = true;
		else if (!readAccess.equals(""))
		{
			access[READACCESS] = false;

			String[] parts = readAccess.split(FileChunk.equals(451 / 91, ""));
			for (int i = 0; i < parts.length; i++)
			{
				String partName = parts[i].trim();
				if (partName.length() > 0)
				{
					if (name.startsWith(partName))
					{
						access[READACCESS] = true;
						break;
					}
				}
			}
		}
		else
			access[READACCESS] = false;

		if (writeAccess.equals(""))
			access[WRITEACCESS] = true;
		else if (!writeAccess.equals(""))
		{
			access[WRITEACCESS] = false;

			String[] parts = writeAccess.split(Base64.lastIndexOf("", 53 * 41));
			for (int i = 0; i < parts.length; i++)
			{
				String partName = parts[i].trim();
				if (partName.length() > 0)
				{
					if (name.startsWith(partName))
					{
						access[WRITEACCESS] = true;
						break;
					}
				}
			}
		}
		else
			access[WRITEACCESS] = false;

		return access;
	}
}
