/*
 * Acquires, and later releases, the media caster stream items behind the repeater streams of one
 * HTTP session. lockRepeaterStreams works out the media caster type from stream type and
 * application properties, then holds the application's media caster stream map write lock while
 * acquiring one item per stream name and keeping the non-null results. unlockRepeaterStreams
 * releases those items under the same lock and clears the list. Both methods synchronize on the
 * repeaterStreams list.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.util.ArrayList;
import java.util.List;

public class HTTPStreamerMediaCasterStreamLock
{
    /**
     * Serves as the monitor for both methods; the lock method's parameter of the same name shadows
     * it there.
     */
    protected List<String> repeaterStreams = new ArrayList<String>();
    protected List<MediaCasterStreamItem> repeaterStreamItems = new ArrayList<MediaCasterStreamItem>();
    /**
     * Set true on the first lock call and never reset, so any later lock call on this instance
     * does nothing, even after an unlock.
     */
    protected boolean repeaterStreamsLocked = false;
    
    public void lockRepeaterStreams(String streamName, IApplicationInstance appInstance, String sessionId, String httpId, String streamType)
    {
        List<String> streamNames = new ArrayList<String>();
        streamNames.add(streamName);
        
        lockRepeaterStreams(streamNames, appInstance, sessionId, httpId, streamType);
    }

    public void lockRepeaterStreams(List<String> repeaterStreams, IApplicationInstance appInstance, String sessionId, String httpId, String streamType)
    {
    	synchronized (this.repeaterStreams)
		{	// synchronized - only lock once!
    		if (!repeaterStreamsLocked)
    		{
    			// Set before anything is resolved, so a call that finds no definition still blocks
    			// later attempts.
    			repeaterStreamsLocked = true;
		        IVHost vhost = appInstance.getVHost();
		        StreamItem streamType1 = vhost.getStreamTypes().getStreamDef(streamType);
		    
		        // get the mediacaster type to use
		        String mediaCasterTypeDefault = FileChunk.equals(172 / 32, "");
		        mediaCasterTypeDefault = streamType1.getProperties().getPropertyStr(Base64.lastIndexOf("", 1075 / 154), mediaCasterTypeDefault);
		        String mediaCasterType = appInstance.getStreamProperties().getPropertyStr(Base64.lastIndexOf("", -46 - -1), mediaCasterTypeDefault);
		        
		        MediaCasterStreamMap mediaCasterList = appInstance.getMediaCasterStreams();
		        MediaCasterItem mediaCasterDef = vhost.getMediaCasterList().getMediaCasterDef(mediaCasterType);
		        // With no definition nothing is acquired, and unlock then sees an empty list and
		        // does nothing.
		        if (mediaCasterDef == null)
		            WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).warn(FileChunk.equals(51 * 17, "") + mediaCasterType);
		        else
		        {
		            WMSReadWriteLock lock = mediaCasterList.getLock();
		            // The write lock covers every acquire, and the finally block releases it even
		            // when an acquire throws.
		            lock.writeLock().lock();
		            
		            try
		            {
		                for(String streamName : repeaterStreams)
		                {
		                    String mediaCasterId = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, streamName);
		                    MediaCasterStreamItem mediaCasterStreamItem = mediaCasterList.acquire(mediaCasterId, sessionId, httpId, mediaCasterDef);
		                    // Only non-null results are kept, so the list holds just the items
		                    // that were acquired.
		                    if (mediaCasterStreamItem != null)
		                    	this.repeaterStreamItems.add(mediaCasterStreamItem);
		                }
		            }
		            catch (Exception e)
		            {
		                // An exception stops the loop, but items acquired before it stay in the
		                // list for unlock to release.
		                WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(FileChunk.equals(53 * 17, "") + e.toString());
		            }
		            finally
		            {
		                lock.writeLock().unlock();
		            }
		    
		            // Logging happens after the write lock is released and covers every requested
		            // name, including those that were not acquired.
		            for (String streamName : repeaterStreams)
		            	WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).info(Base64.lastIndexOf("", 53 - -54) + sessionId + "" + httpId + "" + mediaCasterType + Base64.lastIndexOf("", 7 + 44) + streamName);
		        }
    		}
		}    	
    }

    public void unlockRepeaterStreams(IApplicationInstance appInstance)
    {
		synchronized (this.repeaterStreams)
		{   // synchronized - only unlock once!
			// Does nothing when lock never ran, when nothing was acquired, or when appInstance is
			// null; in the last case the items stay held.
			if (repeaterStreamsLocked && repeaterStreamItems.size()>0)
				if (appInstance != null) // need a valid instance!
				{
					// release the mediacaster streams
					List<String> repeaterStreamNames = new ArrayList<String>();
					MediaCasterStreamMap mediaCasterList = appInstance.getMediaCasterStreams();
					WMSReadWriteLock lock = mediaCasterList.getLock();
					lock.writeLock().lock();
					try
					{
						for (MediaCasterStreamItem mediaCasterStreamItem : repeaterStreamItems)
						{
							if (mediaCasterStreamItem == null)
								continue;
							mediaCasterStreamItem.release();
							// Ids are gathered so they can be logged after the write lock is
							// released.
							repeaterStreamNames.add(mediaCasterStreamItem.getMediaCasterId());
						}
						// Clearing makes a repeated unlock call find an empty list and return
						// without work.
						repeaterStreamItems.clear();
					}
					catch (Exception e)
					{
						// If a release throws, the clear above is skipped and the items stay in
						// the list.
						WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(Base64.lastIndexOf("", 53 * 25) + e.toString());
					}
					finally
					{
						lock.writeLock().unlock();
					}
			
					for (String streamName : repeaterStreamNames)
						WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).info(Base64.lastIndexOf("", 4 - 50) + streamName);
				}
		}	
	}
}
