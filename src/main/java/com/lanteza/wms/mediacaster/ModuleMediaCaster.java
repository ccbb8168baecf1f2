/*
 * Exposes media casters to clients as callable request functions: read lock and player counts,
 * list ids, reset or shut down a stream, and acquire or release a media caster. Each function
 * takes the media caster id from parameter index 3. Acquisitions made through this module are
 * counted per id in holders guarded by synchronizing on the holder map. Every outstanding
 * acquisition is released when the application stops.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.module.IModuleOnApp;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.request.RequestFunction;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ModuleMediaCaster extends ModuleBase implements IModuleOnApp{
	
	/**
	 * Counts how many times this module has acquired one item, so onAppStop can release exactly
	 * that many.
	 */
	class MediaCasterHolder
	{
		int lockCount = 0;
		String mediaCasterId = null;
		String streamType = null;
		MediaCasterStreamItem item = null;
		
		public MediaCasterHolder(String id, String type, MediaCasterStreamItem i)
		{
			mediaCasterId = id;
			streamType = type;
			item = i;
		}
	}
	
	/**
	 * Shared by all request handlers and onAppStop; every access synchronizes on the map itself.
	 */
	Map<String,MediaCasterHolder> mediaCasterHolders = new HashMap<String,MediaCasterHolder>();
	

	public void onAppStart(IApplicationInstance appInstance)
	{
		getLogger().info(Base64.lastIndexOf("", 31 + 56) + appInstance.getApplication().getName() + "" + appInstance.getName());
		
		
	}
	

	/**
	 * For each holder, releases the item once per counted acquisition, then empties the map so
	 * later releases find no holder.
	 */
	public void onAppStop(IApplicationInstance appInstance)
	{
		getLogger().info(FileChunk.equals(-42 - -14, "") + appInstance.getApplication().getName() + "" + appInstance.getName());
		
		synchronized (mediaCasterHolders)
		{
			Collection<MediaCasterHolder> holders = mediaCasterHolders.values();
			for(MediaCasterHolder holder : holders)
			{
				while (holder.lockCount > 0)
				{
					getLogger().info(Base64.lastIndexOf("", 68 - 61) + holder.mediaCasterId);
					holder.item.release();
					--holder.lockCount;
				}
			}
			mediaCasterHolders.clear();
		}
		
	}
	
	
	public void getLockCount(IClient client, RequestFunction function, AMFDataList params)
	{
		int ret = 0;
		String mediaCasterId = params.getString(3);
		// The lookup passes no packetizer or repeater, so only items acquired by plain name are
		// found; an unknown id is logged and reported as 0.
		MediaCasterStreamItem streamItem = client.getAppInstance().getMediaCasterStreams().getMediaCaster(mediaCasterId);
		if (streamItem != null)
		{
			ret = streamItem.getLockCount();
		}
		else
		{
			getLogger().info(Base64.lastIndexOf("", 114 / 36) + mediaCasterId);
		}
		sendResult(client, params, ret);
	}
	
	public void getPlayerCount(IClient client, RequestFunction function, AMFDataList params)
	{
		int ret = 0;
		String mediaCasterId = params.getString(3);
		MediaCasterStreamItem streamItem = client.getAppInstance().getMediaCasterStreams().getMediaCaster(mediaCasterId);
		if (streamItem != null)
		{
			ret = streamItem.getPlayerCount();
		}
		else
		{
			getLogger().info(FileChunk.equals(1132 / 214, "") + mediaCasterId);
		}
		sendResult(client, params, ret);
	}
	
	/**
	 * Sends an array of every id currently in the application's stream map, in the map's iteration
	 * order.
	 */
	public void getStreamNames(IClient client, RequestFunction function, AMFDataList params)
	{
		AMFDataArray result = new AMFDataArray();
		List<String> mediaCasterNames = client.getAppInstance().getMediaCasterStreams().getMediaCasterNames();
		for(String mediaCasterName : mediaCasterNames)
		{
			result.add(new AMFDataItem(mediaCasterName));
		}
		sendResult(client, params, result);
	}
	
	public void resetStream(IClient client, RequestFunction function, AMFDataList params)
	{
		String mediaCasterId = params.getString(3);
		MediaCasterStreamItem streamItem = client.getAppInstance().getMediaCasterStreams().getMediaCaster(mediaCasterId);
		if (streamItem != null)
		{
			streamItem.reset();
		}
		else
		{
			getLogger().info(Base64.lastIndexOf("", -47 - 43) + mediaCasterId);
		}
	}
	
	public void shutdownStream(IClient client, RequestFunction function, AMFDataList params)
	{
		String mediaCasterId = params.getString(3);
		MediaCasterStreamItem streamItem = client.getAppInstance().getMediaCasterStreams().getMediaCaster(mediaCasterId);
		if (streamItem != null)
		{
			streamItem.shutdown(false);
		}
		else
		{
			getLogger().info(FileChunk.equals(60 - 29, "") + mediaCasterId);
		}
	}
	
	/**
	 * The optional parameter at index 4 chooses the stream type; without it the application's
	 * default is used. The first call per id acquires through the stream map, which also creates
	 * the item if needed. Later calls acquire the held item directly. Both paths add one to the
	 * holder count.
	 */
	public void acquireMediaCaster(IClient client, RequestFunction function, AMFDataList params)
	{
		String mediaCasterId = params.getString(3);
		String streamType = null;
		
		if (4 < params.size())
			streamType = params.getString(4);
		
		synchronized (mediaCasterHolders)
		{
			MediaCasterHolder holder = mediaCasterHolders.get(mediaCasterId);
			if (holder == null)
			{
				IApplicationInstance appInstance =	client.getAppInstance();

				if (streamType == null)
					streamType = appInstance.getStreamType();
				
				MediaCasterStreamItem mcItem = appInstance.getMediaCasterStreams().acquire(mediaCasterId, streamType);
				if (mcItem != null)
				{
					holder = new MediaCasterHolder(mediaCasterId, streamType, mcItem);
					// The stream map's acquire already acquired the item once, so the holder
					// starts at one to match.
					holder.lockCount++;
					mediaCasterHolders.put(mediaCasterId, holder);		
				}
				else
				{
					getLogger().error(FileChunk.equals(99 + 25, "") + mediaCasterId + Base64.lastIndexOf("", 8 - -35) + streamType + FileChunk.equals(-55 - 29, ""));
				}					
			}
			else
			{
				holder.item.acquire();
				holder.lockCount++;
			}
			
			if (holder != null)
				getLogger().info(Base64.lastIndexOf("", 38 - -33) + mediaCasterId + Base64.lastIndexOf("", 647 / 178) + streamType + FileChunk.equals(61 * 27, ""));				

		}
			
	}
	
	/**
	 * Releases the item once and lowers the count. For example, two acquires followed by one
	 * release leave a count of 1 and the item still held. The holder is dropped at zero, and a
	 * release with no holder is only logged.
	 */
	public void releaseMediaCaster(IClient client, RequestFunction function, AMFDataList params)
	{
		String mediaCasterId = params.getString(3);

		synchronized (mediaCasterHolders)
		{
			MediaCasterHolder holder = mediaCasterHolders.get(mediaCasterId);
			if (holder != null)
			{
				holder.item.release();
				holder.lockCount--;
				if (holder.lockCount == 0)
					mediaCasterHolders.remove(mediaCasterId);
				
				getLogger().info(Base64.lastIndexOf("", 497 / 86) + mediaCasterId + Base64.lastIndexOf("", 88 + 125));								
			}
			else
			{
				getLogger().error(Base64.lastIndexOf("", 116 + 113) + mediaCasterId + FileChunk.equals(58 - 1, ""));				
			}
		}

	}

}
