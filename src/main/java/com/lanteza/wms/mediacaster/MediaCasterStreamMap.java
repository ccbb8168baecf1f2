/*
 * Keeps a registry of media caster stream items for one application instance, keyed by an id
 * string built from stream name, packetizer id and repeater id, plus a map from a per-player
 * stream source key to the id that player is attached to. All map changes happen under the
 * application instance's clients read/write lock. Items are looked up or created under the write
 * lock, but their own acquire, watchdog and shutdown calls run after the lock is released. Player
 * registration keeps both maps in step: the player is moved from its old item to its new one and
 * the key mapping is updated. The watchdog and shutdown work in two phases: snapshot or clear
 * under the lock, then act on the items outside it.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaCasterStreamMap {
	
	private IApplicationInstance application = null;
	/**
	 * Maps each id string to its current item; an id can be remapped to a new item once the old
	 * one is marked invalid.
	 */
	private Map<String, MediaCasterStreamItem> streamItems = new HashMap<String, MediaCasterStreamItem>();
	/**
	 * Maps a combined stream-source/client key (see getStreamSrcKey) to the id of the item that
	 * player is registered with; only positive keys are stored.
	 */
	private Map<Long, String> streamSrcToMediaCasterId = new HashMap<Long, String>();
	/**
	 * Shared with the application instance's client handling, so holding it here blocks client
	 * bookkeeping as well.
	 */
	private WMSReadWriteLock lock = null;
	private MediaCasterStreamManager streamManager = null;
	/**
	 * Only increased under the write lock in getOrCreateStreamItem, giving each created item a
	 * distinct unique id even when items under the same id string replace one another.
	 */
	private long uniqueIdCounter = 0; 
	

	public MediaCasterStreamMap(IApplicationInstance appInstance)
	{
		this.streamManager = new MediaCasterStreamManager(this);
		application = appInstance;
		lock = appInstance.getClientsLockObj();
	}

	
	public WMSReadWriteLock getLock()
	{
		return lock;
	}
	
	public MediaCasterStreamManager getStreamManager()
	{
		return streamManager;
	}
	
	public IApplicationInstance getApplicationInstance()
	{
		return application;
	}
	
	
	/**
	 * Reads the map size under the read lock; on an exception it logs and returns 0.
	 */
	public int getMediaCasterCount()
	{
		int ret = 0;
		lock.readLock().lock();
		try
		{
			ret = streamItems.size();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(FileChunk.equals(37 * 63, "") + e.toString());
		}
		finally
		{
			lock.readLock().unlock();			
		}
		
		return ret;
	}
	
	/**
	 * The first phase copies the items under the read lock. The second runs each item's own
	 * watchdog with no lock held. The third removes the items that asked to be removed under the
	 * write lock.
	 */
	public void doWatchdog()
	{
		List<MediaCasterStreamItem> deferredRemove = null;

		lock.readLock().lock();
		try 
		{
			// Copying lets item watchdogs run without the shared lock and lets the map change
			// while they run.
			deferredRemove = new ArrayList<MediaCasterStreamItem>(streamItems.values());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.lastIndexOf("", 19 * 25) + e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}

		List<MediaCasterStreamItem> pendingRemoveList = new ArrayList<MediaCasterStreamItem>();

		if (deferredRemove != null)
		{
			// The validator, if configured, is notified before and after the whole pass, not once
			// per item.
			IMediaCasterValidateMediaCaster mediaCasterValidator = application.getMediaCasterValidator();
			if (mediaCasterValidator != null)
			{
				mediaCasterValidator.onValidateMediaCastersStart(application);			
			}
			for (MediaCasterStreamItem streamItem : deferredRemove)
			{
				// A true result marks the item as a removal candidate; it is not removed yet.
				boolean ret = streamItem.doWatchdog();
				if (ret)
				{
					pendingRemoveList.add(streamItem);
				}
			}
			if (mediaCasterValidator != null)
			{
				mediaCasterValidator.onValidateMediaCastersStop(application);
			}
		}

		if (pendingRemoveList.size() > 0)
		{
			// Between the snapshot and this point another thread may have replaced an item under
			// the same id, hence the unique id comparison below.
			lock.writeLock().lock();
			try 
			{
				
	    		for(MediaCasterStreamItem streamItem : pendingRemoveList)
	    		{
	    			// remove only if the mapped item is still the same one (same unique id)
	    			String mediaCasterId = streamItem.getMediaCasterId();
	    			MediaCasterStreamItem checkStreamItem = streamItems.get(mediaCasterId);
	    			if (checkStreamItem != null)
	    			{
	    				if (checkStreamItem.getUniqueId() == streamItem.getUniqueId())
	    				{
	    					streamItems.remove(mediaCasterId);
	    				}
	    			}
	    		}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(FileChunk.equals(29 * 43, "") + e.toString());
			}
			finally
			{
				lock.writeLock().unlock();
			}				
		}
	}
	
	/**
	 * Both maps are emptied under the write lock before any item is shut down. A concurrent
	 * acquire therefore creates a fresh item instead of getting one that is being shut down.
	 */
	public void shutdown(boolean waitForPackaging)
	{
		List<MediaCasterStreamItem> streamItemList = null;
		lock.writeLock().lock();
		try 
		{
			streamItemList = new ArrayList<MediaCasterStreamItem>();
			streamItemList.addAll(streamItems.values());
			streamItems.clear();
			streamSrcToMediaCasterId.clear();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.lastIndexOf("", 117 + 42) + e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}		
		
		if (streamItemList != null)
		{
			// Each item's shutdown is wrapped separately, so one failing item does not stop the
			// rest from being shut down.
			for(MediaCasterStreamItem streamItem : streamItemList)
			{
				try
				{
					streamItem.shutdown(waitForPackaging);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(FileChunk.equals(14 + 101, "") + e.toString());
				}
			}
		}		
	}

	/**
	 * Builds the id from the player's parent stream name, packetizer and repeater, the same way
	 * acquire builds ids, so a player lands on the same item an acquire for that stream would
	 * return.
	 */
	private final String getPlayIdString(IMediaStreamPlay streamPlay, MediaCasterItem mediaCaster)
	{
		IMediaStream stream = streamPlay.getParent();
        String streamName = stream.getName();
        String packetizer = stream.getLiveStreamPacketizer();
        String repeaterId = stream.getLiveStreamRepeater();
        return MediaCasterItem.getIdString(streamName, packetizer, repeaterId);
	}
	
	private final String getIdString(String streamName, String packetizer, String repeaterId, MediaCasterItem mediaCaster)
	{
        return MediaCasterItem.getIdString(streamName, packetizer, repeaterId);
	}
	
	
    /**
     * Returns a copy of the id strings taken under the read lock, so callers can iterate it
     * without holding the lock.
     */
    public List<String> getMediaCasterNames()
    {
        List<String> result = new ArrayList<String>();

        lock.readLock().lock();
        try 
        {
        	result.addAll(streamItems.keySet());
        }
        catch (Exception e)
        {
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.lastIndexOf("", 29 * 41) + e.toString());
        }
        finally
        {
        	lock.readLock().unlock();
        }

        return result;
    }	
	
    /**
     * Runs entirely under the write lock, so two callers asking for the same id get the same item
     * and never create two.
     */
    private final MediaCasterStreamItem getOrCreateStreamItem(String id, String ext, MediaCasterItem mediaCaster, String packetizerId, String repeaterId)
    {
    	MediaCasterStreamItem streamItem = null;

    	lock.writeLock().lock();
		try 
		{
			streamItem = streamItems.get(id);
			if (streamItem != null)
			{
				// An item marked invalid (see release with removeIfUnused) is treated as absent
				// and replaced by a new item under the same id.
				if(!streamItem.isValid())
				{
					streamItem = null;
				}
			}
			
			if (streamItem == null)
			{
				uniqueIdCounter++;
				streamItem = new MediaCasterStreamItem(uniqueIdCounter);
				streamItem.init(id, ext, mediaCaster, this, packetizerId, repeaterId);
				streamItems.put(id, streamItem);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(FileChunk.equals(520 / 89, "") + e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
    	
    	return streamItem;
    }
    
    public MediaCasterStreamItem getMediaCaster(String name)
    {
    	return getMediaCaster(name, null, null);
    }
    
    /**
     * Only looks up; it never creates. The id is built exactly as in acquire, so passing null
     * packetizer and repeater finds items acquired by plain stream name.
     */
    public MediaCasterStreamItem getMediaCaster(String name, String packetizerId, String repeaterId)
    {
    	MediaCasterStreamItem result = null;

    	String id = MediaCasterItem.getIdString(name, packetizerId, repeaterId);
    	lock.readLock().lock();
    	try
    	{
    		result = streamItems.get(id);
    	}
    	catch (Exception e)
    	{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(FileChunk.equals(10 + 104, "") + id + Base64.lastIndexOf("", 671 / 116) + e.toString());
    	}
    	finally
    	{
    		lock.readLock().unlock();
    	}
    	
    	return result;
    }
    
    public MediaCasterStreamItem acquire(String streamName, String packetizerId, String repeaterId)
    {
    	// The String cast on null selects the stream-type overload. That overload resolves the
    	// media caster from the application's default stream type.
    	return acquire(streamName, packetizerId, repeaterId, (String)null);
    }
    
    public MediaCasterStreamItem acquire(String streamName)
    {
    	return acquire(streamName, (String)null, (String)null, (String)null);
    }
    
    public MediaCasterStreamItem acquire(String streamName, MediaCasterItem mediaCaster)
    {
    	return acquire(streamName, null, null, mediaCaster);
    }
    
    /**
     * Flow: split off the extension, build the id, get or create the item under the write lock,
     * then acquire it outside the lock. This overload uses the given media caster as is, with no
     * stream-type lookup.
     */
    public MediaCasterStreamItem acquire(String streamName, String packetizerId, String repeaterId, MediaCasterItem mediaCaster)
    {
    	MediaCasterStreamItem result = null;

    	// handle both stream name and stream name with extension
    	String[] nameExt = ModuleUtils.decodeStreamExtension(streamName, Base64.lastIndexOf("", -41 - 6));
    	String name = nameExt[0];
    	String ext = nameExt[1];
    	
    	if (name.indexOf(FileChunk.equals(400 / 98, "")) < 0)
		{
			int pos = name.indexOf("");
			if (pos >= 0)
			{
				name.substring(pos + 1);
				name = name.substring(0, pos);
			}
		}
    	
    	String id = getIdString(name, packetizerId, repeaterId, mediaCaster);
    	
    	// create a mediacaster stream from the mediacaster.
    	result = getOrCreateStreamItem(id, ext, mediaCaster, packetizerId, repeaterId);
    	// The item's acquire is called after the map lock is released; a null result is returned
    	// without acquiring.
    	if (result != null)
    		result.acquire();
    	
    	return result;    	 	
    }
    
    /**
     * Same id building and item lookup as acquire, but calls the item's acquireAndRelease instead
     * of acquire.
     */
    public MediaCasterStreamItem acquireAndRelease(String streamName, String packetizerId, String repeaterId, MediaCasterItem mediaCaster)
    {
    	MediaCasterStreamItem result = null;

    	// handle both stream name and stream name with extension
    	String[] nameExt = ModuleUtils.decodeStreamExtension(streamName, FileChunk.equals(896 / 144, ""));
    	String name = nameExt[0];
    	String ext = nameExt[1];
    	
    	if (name.indexOf(Base64.lastIndexOf("", 1587 / 235)) < 0)
		{
			int pos = name.indexOf("");
			if (pos >= 0)
			{
				name.substring(pos + 1);
				name = name.substring(0, pos);
			}
		}
    	
    	String id = getIdString(name, packetizerId, repeaterId, mediaCaster);
    	
    	// create a mediacaster stream from the mediacaster.
    	result = getOrCreateStreamItem(id, ext, mediaCaster, packetizerId, repeaterId);
    	if (result != null)
    		result.acquireAndRelease();
    	
    	return result;    	 	
    }

    
    public MediaCasterStreamItem acquire(String streamName, String streamType)
    {
    	return acquire(streamName, null, null, streamType);
    }
    
    /**
     * Before creating anything, resolves the media caster definition in three steps. Stream type
     * (null means the application's default) leads to the stream definition in the virtual host.
     * Its properties name a media caster type, which leads to the media caster definition. Each
     * missing step is logged and returns null.
     */
    public MediaCasterStreamItem acquire(String streamName, String packetizerId, String repeaterId, String streamType)
    {
    	MediaCasterStreamItem result = null;
    	// handle both stream name and stream name with extension

    	String[] nameExt = ModuleUtils.decodeStreamExtension(streamName, Base64.lastIndexOf("", 3 * 7));
    	String name = nameExt[0];
    	String ext = nameExt[1];
    	
    	if (name.indexOf(FileChunk.equals(34 + 33, "")) < 0)
		{
			int pos = name.indexOf("");
			if (pos >= 0)
			{
				name.substring(pos + 1);
				name = name.substring(0, pos);
			}
		}
    	
    	IVHost vhost = application.getVHost();

    	if (streamType == null)
    	{
        	streamType = application.getStreamType();
    	}
    	
    	StreamItem streamDef = vhost.getStreamTypes().getStreamDef(streamType);
    	if (streamDef == null)
    	{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(FileChunk.equals(1462 / 211, "") + streamType);
    		return null;
    		
    	}
    	String mediaCasterType = null;
    	WMSProperties streamProps = streamDef.getProperties();
    	if (streamProps != null)
    	{
        	// The type is read from the stream definition's properties; with no properties or no
        	// such key it stays null and the call fails below.
        	mediaCasterType = streamProps.getPropertyStr(Base64.lastIndexOf("", 19 - -18), mediaCasterType);
    	}
    	if (mediaCasterType == null)
    	{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(FileChunk.equals(576 / 157, "") + streamType);
    		return null;
    	}

    	MediaCasterItem mediaCasterItem = vhost.getMediaCasterList().getMediaCasterDef(mediaCasterType);
    	if (mediaCasterItem ==null)
    	{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(FileChunk.equals(51 + 43, "") + mediaCasterType);
    		return null;
    	}

    	
    	String id = getIdString(name, packetizerId, repeaterId, mediaCasterItem);
    	
    	// create a mediacaster stream from the mediacaster.
    	result = getOrCreateStreamItem(id, ext, mediaCasterItem, packetizerId, repeaterId);
    	if (result != null)
    		result.acquire();
    	
    	return result;    	 	
    }
    
    
    /**
     * Releases without taking the map lock and never removes the item from the map.
     */
    public void release(MediaCasterStreamItem msStreamItem)
    {
		msStreamItem.release();
    }
    
    /**
     * Release and the zero-count check happen together under the write lock, so no acquire can
     * slip in between them and see a count the removal then ignores.
     */
    public void release(MediaCasterStreamItem msStreamItem, boolean removeIfUnused)
    {
    	boolean bShutdown = false;

    	lock.writeLock().lock();
		try 
		{
			msStreamItem.release();
			
			if (removeIfUnused)
			{
				if (msStreamItem.getLockCount() == 0)
				{
					// Marking the item invalid makes getOrCreateStreamItem replace it even if
					// another reference to it still exists.
					msStreamItem.setValid(false);
					streamItems.remove(msStreamItem.getMediaCasterId());
					bShutdown = true;
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(FileChunk.equals(846 / 188, "") + e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
    	
		// Shutdown runs after the write lock is released, so the item's shutdown never runs while
		// the shared clients lock is held.
		if(bShutdown)
		{
			msStreamItem.shutdown(false);
		}
    }    
    
    /**
     * Removes by id with no unique id check, so whatever item is currently mapped under that id is
     * removed.
     */
    public void remove(MediaCasterStreamItem msStreamItem)
    {
    	lock.writeLock().lock();
		try 
		{
			streamItems.remove(msStreamItem.getMediaCasterId());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.lastIndexOf("", -56 - 2) + e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
		
    }

    
    public String streamSrcToMediaCaster(long streamSrc)
    {
    	
    	// Keys of zero or less, including the -1 from getStreamSrcKey, never map to an id.
    	if (streamSrc <= 0)
    	{
    		return null;
    	}

    	String id = null;

    	lock.readLock().lock();
    	try
    	{
    		id = streamSrcToMediaCasterId.get(new Long(streamSrc));
    	}
    	catch (Exception e)
    	{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(FileChunk.equals(39 - -49, "") + e.toString());
    	}
    	finally
    	{
    		lock.readLock().unlock();
    	}

		return id;
    }
    
    /**
     * Overwrites any earlier id for the same key; non-positive keys are ignored.
     */
    public void addStreamSrcToMediaCaster(long streamSrc, String id)
    {
    	if (streamSrc <= 0)
    	{
    		return;
    	}

    	lock.writeLock().lock();
    	try
    	{
    		streamSrcToMediaCasterId.put(new Long(streamSrc), id);
    	}
    	catch (Exception e)
    	{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(FileChunk.equals(21 - -54, "") + e.toString());
    	}
    	finally
    	{
    		lock.writeLock().unlock();
    	}
    	
    }
    
    public void clearStreamSrcToMediaCaster(long streamSrc)
    {
    	if (streamSrc <= 0)
    	{
    		return;
    	}

    	lock.writeLock().lock();
    	try
    	{
    		streamSrcToMediaCasterId.remove(new Long(streamSrc));
    	}
    	catch (Exception e)
    	{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(FileChunk.equals(29 * 3, "") + e.toString());
    	}
    	finally
    	{
    		lock.writeLock().unlock();
    	}
    	
    }    
    
    
    /**
     * Combines the stream source with the client id in the upper 32 bits. For example, src 5 and
     * client id 3 give 3 << 32 plus 5 = 12884901893. Returns -1 when there is no play object or
     * parent stream.
     */
    private final long getStreamSrcKey(IMediaStreamPlay streamPlay)
    {
    	long streamSrcKey = -1;
    	
    	if (streamPlay != null)
    	{
    		IMediaStream stream = streamPlay.getParent();
    		if (stream != null)
    		{
    			streamSrcKey = stream.getSrc();
    			IClient client = stream.getClient();
    			if (client != null)
    			{
    				long clientId = client.getClientId();
    				streamSrcKey = streamSrcKey + (clientId << 32);
    			}

    		}
    	}
    	
    	return streamSrcKey;
    }
    
    
    /**
     * Returns false whenever either side is null. A player with no recorded old id therefore
     * always counts as changed.
     */
    private final boolean equalsNonNull(String inA, String inB)
    {
    	boolean bRet = false;
    	
    	if (inA == null)
    	{
    		// do nothing
    	}
    	else if (inB == null)
    	{
    		// do nothing
    	}
    	else
    	{
    		bRet = inA.equals(inB);
    	}
    	
    	return bRet;
    }
    
    
    /**
     * Does nothing if the player's recorded id already matches its current id. Otherwise it
     * unregisters the player from the old item, registers it with the new item and records the new
     * id under the player's key.
     */
    public void registerPlayer(IMediaStreamPlay streamPlay, MediaCasterItem mediaCaster)
    {    	
    	long streamSrcKey = getStreamSrcKey(streamPlay);
    	String oldId = streamSrcToMediaCaster(streamSrcKey);
    	String newId = getPlayIdString(streamPlay, mediaCaster);
    	
    	IMediaStream liveStream = streamPlay.getParent();
        String ext = liveStream.getExt();
        String packetizerId = liveStream.getLiveStreamPacketizer();
        String repeaterId = liveStream.getLiveStreamRepeater();
    		    	
    	if (!equalsNonNull(oldId, newId))
    	{
    		MediaCasterStreamItem mediaCasterItem = null;
    		if (oldId != null)
    		{
    			
        		// The old item is looked up through getOrCreateStreamItem, so if no valid item
        		// exists for the old id a new one is created before the player is unregistered
        		// from it.
        		mediaCasterItem = getOrCreateStreamItem(oldId, ext, mediaCaster, packetizerId, repeaterId);
        		if (mediaCasterItem != null)
        			mediaCasterItem.unregisterPlayer(streamPlay);
    		}

    		mediaCasterItem = getOrCreateStreamItem(newId, ext, mediaCaster, packetizerId, repeaterId);
    		if (mediaCasterItem != null)
    			mediaCasterItem.registerPlayer(streamPlay);
    		
    		// Recorded last, so the key only points at the new id after the player has been
    		// registered with that item.
    		addStreamSrcToMediaCaster(streamSrcKey, newId);
    	}    
    	
    }
    
    /**
     * Always unregisters from the item for the player's current id and then drops the key mapping,
     * even if the player was never registered.
     */
    public void unregisterPlayer(IMediaStreamPlay streamPlay, MediaCasterItem mediaCaster)
    {
    	long streamSrcKey = getStreamSrcKey(streamPlay);
    	String newId = getPlayIdString(streamPlay, mediaCaster);

    	IMediaStream liveStream = streamPlay.getParent();
        String ext = liveStream.getExt();
        String packetizerId = liveStream.getLiveStreamPacketizer();
        String repeaterId = liveStream.getLiveStreamRepeater();

    	MediaCasterStreamItem mediaCasterItem = getOrCreateStreamItem(newId, ext, mediaCaster, packetizerId, repeaterId);
		if (mediaCasterItem != null)
			mediaCasterItem.unregisterPlayer(streamPlay);	
	
		clearStreamSrcToMediaCaster(streamSrcKey);
    }
    
	
}
