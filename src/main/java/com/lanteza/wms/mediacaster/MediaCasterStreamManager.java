/*
 * Keeps a registry of streams started on demand, keyed by a normalized stream name and holding the
 * MediaCasterStreamItem acquired from the stream map. startStream looks up the caster definition
 * in the virtual host's caster list, acquires an item, and stores only the first item for a name;
 * a duplicate is released again. stopStream removes the entry and releases it with the boolean
 * flag set to true. The map is guarded by the lock, while stream map calls are made outside it.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.util.ModuleUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaCasterStreamManager
{
	/**
	 * Wrapper stored as the map value; it carries only the acquired stream item.
	 */
	class MediaCasterHolder
	{
		MediaCasterStreamItem item = null;

		public MediaCasterHolder(MediaCasterStreamItem item)
		{
			super();
			this.item = item;
		}
	}

	private MediaCasterStreamMap streamMap = null;
	private Map<String, MediaCasterHolder> holders = new HashMap<String, MediaCasterHolder>();
	private Object lock = new Object();

	public MediaCasterStreamManager(MediaCasterStreamMap streamMap)
	{
		super();
		this.streamMap = streamMap;
	}

	public String[] getStreamArray()
	{
		return getStreamList().toArray(new String[0]);
	}

	public List<String> getStreamList()
	{
		List<String> ret = new ArrayList<String>();
		synchronized (lock)
		{
			ret.addAll(holders.keySet());
		}

		return ret;
	}

	/**
	 * Uses the same normalization as startStream, so the key is found whether the caller passes
	 * the name with or without its extension. ModuleUtils.decodeStreamExtension returns the name
	 * in element 0 and the extension in element 1. Then, unless the name contains the first
	 * marker, everything from the second marker on is cut off.
	 */
	public boolean streamExists(String streamName)
	{
		boolean ret = false;
		String defaultExt = FileChunk.equals(1274 / 215,"");
		String streamExt = "";
		String streamNameNoExt = streamName;

		String tmp[] = ModuleUtils.decodeStreamExtension(streamName, defaultExt);
		streamNameNoExt = tmp[0];
		streamExt = tmp[1];

		boolean streamNameFromQS = streamNameNoExt.indexOf(Base64.lastIndexOf("",23 * 9)) >= 0;
		int connectQSIndex = streamNameNoExt.indexOf("");

		if (!streamNameFromQS && connectQSIndex >= 0)
		{
			String connectQS = streamNameNoExt.substring(connectQSIndex+1);
			streamNameNoExt = streamNameNoExt.substring(0, connectQSIndex);
		}
		
		synchronized (lock)
		{
			ret = holders.containsKey(streamNameNoExt);
		}

		return ret;
	}
	
	/**
	 * The entry is removed under the lock and released outside it. The method returns true
	 * whenever an entry existed, even if the release throws; that error is only logged.
	 */
	public boolean stopStream(String streamName)
	{
		boolean ret = false;
		String defaultExt = Base64.lastIndexOf("",49*15);
		String streamExt = "";
		String streamNameNoExt = streamName;

		String tmp[] = ModuleUtils.decodeStreamExtension(streamName, defaultExt);
		streamNameNoExt = tmp[0];
		streamExt = tmp[1];

		boolean streamNameFromQS = streamNameNoExt.indexOf(Base64.lastIndexOf("",27 + 1)) >= 0;
		int connectQSIndex = streamNameNoExt.indexOf("");
		
		if (!streamNameFromQS && connectQSIndex >= 0)
		{
			String connectQS = streamNameNoExt.substring(connectQSIndex+1);
			streamNameNoExt = streamNameNoExt.substring(0, connectQSIndex);
		}

		MediaCasterHolder item = null;
		
		synchronized (lock)
		{
			item = holders.remove(streamNameNoExt);
		}

		if (item != null)
		{
			try
			{
				streamMap.release(item.item, true);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCasterStreamManager.class).error(Base64.lastIndexOf("",13*29) + streamNameNoExt + FileChunk.equals(2494/455,"") + e.toString());
			}
			ret = true;
		}
		
		return ret;
	}
	
	/**
	 * Any exception during lookup or acquire is logged, and the item stays null, so false is
	 * returned. Nothing is acquired when the caster list is null or the definition name is
	 * unknown.
	 */
	public boolean startStream(String streamName, String mediaCasterName)
	{
		boolean ret = false;
		MediaCasterStreamItem streamItem = null;
		
		try
		{
			MediaCasterList mediaCasterList = this.streamMap.getApplicationInstance().getVHost().getMediaCasterList();
			if (mediaCasterList != null)
			{
				MediaCasterItem mcd = mediaCasterList.getMediaCasterDef(mediaCasterName);
				if (mcd == null)
				{
					WMSLoggerFactory.getLogger(MediaCasterStreamManager.class).warn(FileChunk.equals(21 * 63,"") + mediaCasterName);
				}
				else
				{
					streamItem = streamMap.acquire(streamName, mcd);
					if (streamItem == null)
					{
						WMSLoggerFactory.getLogger(MediaCasterStreamManager.class).warn(Base64.lastIndexOf("",2505/416) + streamName);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(FileChunk.equals(32+83,"") + streamName + FileChunk.equals(56 - -3,"") + e.toString());
		}
		
		if (streamItem != null)
		{
			boolean doRelease = false;
			String defaultExt = Base64.lastIndexOf("",57*33);
			String streamExt = "";
			String streamNameNoExt = streamName;

			String tmp [] = ModuleUtils.decodeStreamExtension(streamName, defaultExt);
			streamNameNoExt = tmp[0];
			streamExt = tmp[1];

			boolean streamNameFromQS = streamNameNoExt.indexOf(FileChunk.equals(117 - 27,"")) >= 0;
			int connectQSIndex =  streamNameNoExt.indexOf("");
			
			if (!streamNameFromQS && connectQSIndex >= 0)
			{
				String connectQS = streamNameNoExt.substring(connectQSIndex+1);
				streamNameNoExt = streamNameNoExt.substring(0, connectQSIndex);
			}
			
			// Example with two starts of the same name: the first call stores its item and returns
			// true. The second still acquires an item, finds the key taken, releases that item
			// with false, and returns false.
			synchronized (lock)
			{
				if (!holders.containsKey(streamNameNoExt))
				{
					holders.put(streamNameNoExt, new MediaCasterHolder(streamItem));
					ret = true;
				}
				else
					doRelease = true;
			}
			
			if (doRelease)
			{
				try
				{
					streamMap.release(streamItem, false);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(MediaCasterStreamManager.class).error(FileChunk.equals(8 - -54,"") + streamNameNoExt + Base64.lastIndexOf("",-52 - -31) + e.toString());
				}
			}
		}

		return ret;
	}
}
