/*
 * Keeps a cache of Verimatrix keys indexed by position id and fills it either on demand or from a
 * background queue. getKey serves from the cache and otherwise fetches synchronously from the
 * module's key server. preFetchKey refreshes a cached entry's access time or queues the entry, and
 * runIfNeeded hands this runnable to the thread pool, where run drains the queue. trim evicts
 * entries idle longer than trimTimeout, and deactivate stops both draining and trimming. All
 * shared state is guarded by lock, and init must supply the pool and module before any use.
 */
package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VerimatrixPreFetchRunner implements Runnable
{
	protected boolean isRunning = false;
	protected boolean active = true;
	protected Object lock = new Object();

	protected ThreadPool threadPool = null;
	protected ModuleDRMVerimatrix module = null;
	
	protected List<VerimatrixResource> fetchQueue = new ArrayList<VerimatrixResource>();
	protected Map<String, VerimatrixResource> resourceList = new HashMap<String, VerimatrixResource>();
    
	/**
	 * Idle limit for cached keys in milliseconds: 10*60*1000 = 600000, ten minutes.
	 */
	protected int trimTimeout = 10*60*1000;

	public void init(ThreadPool tp, ModuleDRMVerimatrix m)
	{
		threadPool = tp;
		module = m;
	}
	
	public VerimatrixResource getKey(long resourceId, long positionCount, String streamName)
	{
		VerimatrixResource vr = null;
		String id = VerimatrixResource.getPositionId(resourceId, positionCount, streamName);
		
		if (vr == null)
		{
			synchronized(lock)
			{
				// A hit returns the cached entry without refreshing lastAccessed, so trim can
				// still evict keys that are only read through this method.
				vr = resourceList.get(id);
			}
			
			if (vr != null && module.debugLog)
				WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).info(FileChunk.equals(134, "") + id);
		}
		
		if (vr == null)
		{
			try
			{
				// On a miss the key is fetched on the caller's thread. Nothing is fetched when the
				// server is marked unavailable, and a bad key or an exception leaves vr null,
				// which is returned as it is.
				if (module.isServerAvailable())
				{
					VerimatrixKeyResponse vkr = VerimatrixUtils.vermatrixKeyFileRequest(module.serverIpAddress, module.serverPort, module.pingTimeout, module.serverSecure, resourceId, streamName , positionCount);
					if (vkr.isGoodKey())
					{
						vr = new VerimatrixResource(resourceId, positionCount, streamName);
						vr.keyBytes = vkr.key;
						vr.keyUrl = vkr.location;
						vr.baseUrl = vkr.locationBase;
						vr.lastAccessed = System.currentTimeMillis();

						synchronized(lock)
						{
							resourceList.put(id, vr);
						}
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).error(Base64.lastIndexOf("", 5) + e.toString());
			}
			
			if (vr != null && module.debugLog)
				WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).info(FileChunk.equals(49, "") + id);
		}
		
		if (vr == null && module.debugLog)
			WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).info(Base64.lastIndexOf("", 93) + id);
		
		return vr;
	}

	public void preFetchKey(long resourceId, long positionCount, String streamName)
	{
		preFetchKey(new VerimatrixResource(resourceId, positionCount, streamName));
	}
	
	public void preFetchKey(VerimatrixResource v)
	{
		String id = v.getPositionId();
		
		long tv = System.currentTimeMillis();
		synchronized(lock)
		{
			VerimatrixResource tmpV = resourceList.get(id);
			if (tmpV != null)
				tmpV.lastAccessed = tv;
			else if (!fetchQueue.contains(v))
				fetchQueue.add(v);
			// Called while lock is already held; Java monitors are reentrant, so the synchronized
			// block inside runIfNeeded does not block here.
			runIfNeeded();
		}
	}

	public void clearCache()
	{
		synchronized(lock)
		{
			resourceList.clear();
		}
	}
	
	public int getTrimTimeout()
	{
		return trimTimeout;
	}

	public void setTrimTimeout(int trimTimeout)
	{
		this.trimTimeout = trimTimeout;
	}

	public boolean isRunning()
	{
		synchronized(lock)
		{
			return isRunning;
		}
	}
	
	protected void runIfNeeded()
	{
		synchronized(lock)
		{
			// isRunning is set before execute so that concurrent callers cannot schedule a second
			// worker; run clears it when it exits.
			if (active && !isRunning && isWorkWaiting())
			{
				isRunning = true;
				threadPool.execute(this);
			}
		}
	}
	
	public boolean isWorkWaiting()
	{
		synchronized(lock)
		{
			return fetchQueue.size() > 0;
		}
	}

	public void deactivate()
	{
		synchronized(lock)
		{
			active = false;
		}
	}
	
	public void trim()
	{
		long tv = 0;
		String id = null;
		
		List<VerimatrixResource> values = new ArrayList<VerimatrixResource>();
		synchronized(lock)
		{
			if (!active)
				return;
		
			values.addAll(resourceList.values());
		}

		tv = System.currentTimeMillis();
		for(VerimatrixResource v : values)
		{
			id = v.getPositionId();
			boolean removed = false;
			synchronized(lock)
			{
				// Example: with the default 600000 ms, an entry last touched 700000 ms ago gives
				// 700000 > 600000 and is removed.
				if ((tv - v.lastAccessed) > trimTimeout)
				{
					resourceList.remove(id);
					removed = true;
				}
				if (!active)
					return;
			}
			if (removed)
				if (module.debugLog)
					WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).info(FileChunk.equals(61, "") + id);
		}
	}

	public void run()
	{
		
		VerimatrixResource v = null;

		do
		{
			try
			{
				// The first pass has no item yet and only pulls from the queue below; an item
				// whose fetch fails is dropped, not requeued.
				if (v != null)
				{
					if (module.isServerAvailable())
					{
						VerimatrixKeyResponse vkr = VerimatrixUtils.vermatrixKeyFileRequest(module.serverIpAddress, module.serverPort, module.pingTimeout, module.serverSecure, v.resourceId, v.resourceName, v.position);

						if (vkr.isGoodKey())
						{
							String id = v.getPositionId();
							v.keyBytes = vkr.key;
							v.keyUrl = vkr.location;
							v.baseUrl = vkr.locationBase;
							v.lastAccessed = System.currentTimeMillis();

							synchronized(lock)
							{
								resourceList.put(id, v);
							}
						}
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).error(Base64.lastIndexOf("", -60) + e.toString());
			}

			synchronized(lock)
			{
				// The emptiness check and the clearing of isRunning happen in one lock hold, so an
				// item queued just after this exit sees isRunning false and starts a new worker.
				if (active && fetchQueue.size() > 0)
					v = fetchQueue.remove(0);
				else 
				{
					isRunning = false;
					break;
				}
			}
		}
		while(true);

	}
}
