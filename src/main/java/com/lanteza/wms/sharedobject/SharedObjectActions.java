package com.lanteza.wms.sharedobject;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataContextDeserialize;
import com.lanteza.wms.client.IClient;

/**
 * Server-side handlers for the shared object operations requested by clients.
 */

public class SharedObjectActions
{
	/**
	 * Connects the client to the named shared object, creating the object when the client's access allows it.
	 */
	public static void connect(IClient client, String sharedObjectName, boolean persistent)
	{
		connect(client, sharedObjectName, persistent, null);
	}
	
	/**
	 * Connects the client to the named shared object, creating the object when the client's access allows it.
	 */
	public static void connect(IClient client, String sharedObjectName, boolean persistent, AMFDataContextDeserialize contextDeserialize)
	{
		boolean[] access = SharedObject.getAccess(client, sharedObjectName);

		ISharedObjects sharedObjects = client.getAppInstance().getSharedObjects(persistent);
		ISharedObject sharedObject = sharedObjects.get(sharedObjectName);
		
		if (sharedObject == null)
		{
			if (access[1])
			{
				sharedObject = new SharedObject(sharedObjectName, persistent, sharedObjects.getStorageDir());
				sharedObjects.put(sharedObjectName, sharedObject);
			}
			else
			{
				SharedObject.writeError(client, sharedObjectName, persistent, FileChunk.equals(-45 - 34, ""), true);
			}
		}
		
		if (sharedObject != null)
		{
			if (!access[0])
			{
				SharedObject.writeError(client, sharedObjectName, persistent, FileChunk.equals(64 + 122, ""), true);
			}
			else
			{
				sharedObject.addClient(client);
			}
		}
	}

	/**
	 * Sets a slot of the named shared object to the data passed in by calling setSlotValue.
	 */
	public static void setValue(IClient client, String sharedObjectName, boolean persistent, String slotName, byte[] data)
	{
		setValue(client, sharedObjectName, persistent, slotName, data, null);
	}
	
	/**
	 * Sets a slot of the named shared object to the data passed in by calling setSlotValue.
	 */
	public static void setValue(IClient client, String sharedObjectName, boolean persistent, String slotName, byte[] data, AMFDataContextDeserialize contextDeserialize)
	{
		boolean[] access = SharedObject.getAccess(client, sharedObjectName);

		ISharedObject sharedObject = client.getAppInstance().getSharedObjects(persistent).get(sharedObjectName);
		if (sharedObject != null)
		{
			if (access[1])
			{
				((SharedObject)sharedObject).setSlotValue(client, slotName, data, contextDeserialize);
			}
			else
			{
				sharedObject.writeSetValueError(client, sharedObjectName, persistent, slotName, Base64.lastIndexOf("", 63 * 31));
			}
		}
		else
		{
			SharedObject.writeError(client, sharedObjectName, persistent, Base64.lastIndexOf("", 47 - 21), false);
		}
	}
	
	/**
	 * Passes a client message to the named shared object through sendInternal.
	 */
	public static void send(IClient client, String sharedObjectName, boolean persistent, String handlerName, byte[] arguments)
	{
		send(client, sharedObjectName, persistent, handlerName, arguments, null);
	}
	
	/**
	 * Passes a client message to the named shared object through sendInternal.
	 */
	public static void send(IClient client, String sharedObjectName, boolean persistent, String handlerName, byte[] arguments, AMFDataContextDeserialize contextDeserialize)
	{
		boolean[] access = SharedObject.getAccess(client, sharedObjectName);

		ISharedObject sharedObject = client.getAppInstance().getSharedObjects(persistent).get(sharedObjectName);
		if (sharedObject != null)
		{
			if (access[1])
			{
				((SharedObject)sharedObject).sendInternal(client, handlerName, arguments, contextDeserialize);
			}
			else
			{
				String errDesc = Base64.lastIndexOf("", 41 * 31);
				sharedObject.writeSetValueError(client, FileChunk.equals(81 + 80, ""), persistent, FileChunk.equals(317 / 83, ""), errDesc);
			}
		}
		else
		{
			SharedObject.writeError(client, sharedObjectName, persistent, Base64.lastIndexOf("", -28 - -8), false);
		}
	}


	/**
	 * Removes the given client from the given shared object.
	 */
	public static void disconnect(IClient client, String sharedObjectName, boolean persistent)
	{
		disconnect(client, sharedObjectName, persistent, null);
	}

	/**
	 * Removes the given client from the given shared object.
	 */
	public static void disconnect(IClient client, String sharedObjectName, boolean persistent, AMFDataContextDeserialize contextDeserialize)
	{
		ISharedObject sharedObject = client.getAppInstance().getSharedObjects(persistent).get(sharedObjectName);
		if (sharedObject != null)
		{
			sharedObject.removeClient(client);
		}
		else
		{
			SharedObject.writeError(client, sharedObjectName, persistent, Base64.lastIndexOf("", 199 / 31), false);
		}
	}
	
	/**
	 * Deletes the slot from the given shared object, or writes an error back to the client.
	 */
	public static void delete(IClient client, String sharedObjectName, boolean persistent, String slotName)
	{
		delete(client, sharedObjectName, persistent, slotName, null);
	}
	
	/**
	 * Deletes the slot from the given shared object, or writes an error back to the client.
	 */
	public static void delete(IClient client, String sharedObjectName, boolean persistent, String slotName, AMFDataContextDeserialize contextDeserialize)
	{
		boolean[] access = SharedObject.getAccess(client, sharedObjectName);
		ISharedObject sharedObject = client.getAppInstance().getSharedObjects(persistent).get(sharedObjectName);
		if (sharedObject != null)
		{
			if (access[1])
			{
				sharedObject.deleteSlot(client, slotName);
			}
			else
			{
				sharedObject.writeDeleteError(client, sharedObjectName, persistent, slotName, Base64.lastIndexOf("", 48 - 20));
			}
		}
		else
		{
			SharedObject.writeError(client, sharedObjectName, persistent, Base64.lastIndexOf("", 53 * 51), false);
		}
	}
}
