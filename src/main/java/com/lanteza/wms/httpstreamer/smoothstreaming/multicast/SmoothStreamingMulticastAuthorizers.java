/*
 * Keeps one shared authorizer thread per multicast address and counts its users by ids. Each
 * acquire hands out a new numeric id tied to the address's entry, creating and starting the
 * authorizer only for the first user. Release drops an id, and once an entry has no ids left it is
 * removed and its authorizer is told to shut down. Both maps change together under one lock, while
 * starting and stopping threads happen outside it.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.multicast;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class SmoothStreamingMulticastAuthorizers
{
	public static Object staticLock = new Object();
	public static SmoothStreamingMulticastAuthorizers instance = null;

	/**
	 * Ids start at 1 and are never reused, so acquire never returns the initial -1.
	 */
	private long nextId = 1;
	private Map<Long, AuthorizerEntry> entriesById = new HashMap<Long, AuthorizerEntry>();
	private Map<String, AuthorizerEntry> entriesByName = new HashMap<String, AuthorizerEntry>();
	private Object lock = new Object();
	
	public static SmoothStreamingMulticastAuthorizers getInstance()
	{
		synchronized(staticLock)
		{
			if (instance == null)
				instance = new SmoothStreamingMulticastAuthorizers();
			return instance;
		}
	}
	
	public SmoothStreamingMulticastAuthorizers()
	{
		
	}
	
	/**
	 * Returns null for an id that was never issued or has been released.
	 */
	public SmoothStreamingMulticastAuthorizer getAuthorizer(long id)
	{
		SmoothStreamingMulticastAuthorizer multicastAuthorizer = null;
		
		Long idKey = new Long(id);
		
		synchronized(lock)
		{
			AuthorizerEntry entry = entriesById.get(idKey);
			if (entry != null)
			{
				multicastAuthorizer = entry.authorizer;
			}
		}
		
		return multicastAuthorizer;
	}
	
	/**
	 * Returns false for an unknown or already released id. Removing the entry from entriesByName
	 * with its last id means a later acquire for that address builds a new authorizer.
	 */
	public boolean releaseAuthorizer(long id)
	{
		boolean released = false;
		
		Long idKey = new Long(id);

		AuthorizerEntry shutdownAuthEntry = null;
		boolean shouldShutdown = false;
		
		synchronized(lock)
		{
			AuthorizerEntry entry = entriesById.remove(idKey);
			if (entry != null)
			{
				released = true;
				entry.clientIds.remove(idKey);
				
				if (entry.clientIds.size() <= 0)
				{
					shouldShutdown = true;
					shutdownAuthEntry = entry;
					entriesByName.remove(entry.name);
				}
			}
		}
		
		// Shutdown is called outside the lock so a slow call cannot block other acquires or
		// releases.
		if (shouldShutdown)
		{
			try
			{
				shutdownAuthEntry.authorizer.shutdown();				
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizers.class).error(Base64.lastIndexOf("", 93 + 36)+e.toString());
			}
		}
		
		return released;
	}
	

	public long acquireAuthorizer(String multicastAddress)
	{
		return acquireAuthorizer(multicastAddress, 0);
	}

	public long acquireAuthorizer(String multicastAddress, int messageCode)
	{
		long id = -1;
		boolean shouldStartThread = false;
		AuthorizerEntry entry = null;
		
		synchronized(lock)
		{
			entry = entriesByName.get(multicastAddress);
			// Example: two acquires of one address get ids 1 and 2 sharing one entry with
			// clientIds {1, 2}; releasing 1 leaves {2}, and releasing 2 empties it and stops the
			// authorizer.
			if (entry == null)
			{
				entry = new AuthorizerEntry();
				entry.name = multicastAddress;
				entry.authorizer = new SmoothStreamingMulticastAuthorizer(multicastAddress);
				
				shouldStartThread = true;
				entriesByName.put(multicastAddress, entry);
			}
			
			id = nextId;
			
			Long idKey = new Long(nextId);
			
			entry.clientIds.add(idKey);
			entriesById.put(idKey, entry);
			
			nextId++;
		}
		
		if (shouldStartThread)
		{
			try
			{
				// Runs only for the caller that created the entry, outside the lock, so socket
				// setup does not block other callers.
				entry.authorizer.init();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizers.class).error(Base64.lastIndexOf("", 665 / 153)+e.toString());
			}
		}
		
		return id;
	}

	/**
	 * Links an address to its authorizer and the ids currently using it.
	 */
	class AuthorizerEntry
	{
		Set<Long> clientIds = new HashSet<Long>();
		String name = null;
		SmoothStreamingMulticastAuthorizer authorizer = null;
	}
	
}
