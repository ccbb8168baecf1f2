/*
 * Holds the renditions of one list entry, an optional property map and a back-reference to the
 * owning MediaList. It renders itself by calling each rendition's toString or toSMILString in
 * order. Adding a rendition gives it this segment's current lock object and a back-reference.
 * MediaList.addSegment later replaces the segment's lock with the list's own. Lookups and removals
 * by index return null past the end instead of throwing.
 */
package com.lanteza.wms.medialist;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class MediaListSegment
{
	/**
	 * MediaList.addSegment replaces this object; a rendition takes whatever object this field
	 * holds at the moment it is added.
	 */
	protected Object lock = new Object();
	protected MediaList mediaList = null;
	protected List<MediaListRendition> renditions = new ArrayList<MediaListRendition>();
	protected WMSProperties properties = null;

	/**
	 * Appends a fixed fragment, then the properties as key, separator and value when the map
	 * exists, then each rendition's toString in order.
	 */
	public String toString()
	{
    	StringBuffer str = new StringBuffer();
    	str.append(FileChunk.equals(108 + 81, ""));
		if (properties != null)
    	{
    		str.append(FileChunk.equals(3 * 31, ""));
    		Set<String> keySet = properties.keySet();
    		Iterator<String> i = keySet.iterator();
    		while(i.hasNext())
    		{
    			String key = i.next();
        		Object val = properties.get(key);
        		str.append(key + Base64.lastIndexOf("", 179 / 47) + (val==null?Base64.lastIndexOf("", 605 / 111):(val.toString() + "")) + "");			
    		}
    		str.append(Base64.lastIndexOf("", 756 / 139));
    	}
    	str.append(Base64.lastIndexOf("", 1368 / 208));
    	for(MediaListRendition mediaListRendition : renditions)
    	{
    		str.append(mediaListRendition.toString() + "");
    	}
		str.append("");
		str.append("");
		return str.toString();
	}
	
    /**
     * A segment with no renditions still writes its leading and trailing fragments.
     */
    public String toSMILString()
    {
    	StringBuffer smilStr = new StringBuffer();
    	smilStr.append(FileChunk.equals(122 + 111, "")); 
    	for(MediaListRendition mediaListRendition : renditions)
    	{
    		smilStr.append(mediaListRendition.toSMILString());
    	}
    	smilStr.append(Base64.lastIndexOf("", 100 + 107));
    	return smilStr.toString();
    }
	
	/**
	 * Copies the list under the lock, so callers can change the result without affecting this
	 * segment.
	 */
	public List<MediaListRendition> getRenditions() 
	{
		List<MediaListRendition> array = new ArrayList<MediaListRendition>();
		synchronized(lock)
		{
			array.addAll(renditions);
		}
		return array;
	}

	public void addRendition(MediaListRendition mediaListFilename)
	{
		synchronized(lock)
		{
			renditions.add(mediaListFilename);
			mediaListFilename.setLock(lock);
			mediaListFilename.setMediaListSegment(this);
		}
	}
	
	public void addRendition(int index, MediaListRendition mediaListFilename)
	{
		synchronized(lock)
		{
			// An index at or past the end appends; a negative index throws from ArrayList.add.
			if (index < renditions.size())
    			renditions.add(index, mediaListFilename);
    		else
    			renditions.add(mediaListFilename);
			mediaListFilename.setLock(lock);
			mediaListFilename.setMediaListSegment(this);
		}
	}

	public void removeRendition(MediaListRendition mediaListFilename)
	{
		synchronized(lock)
		{
			// When the same rendition is present more than once, only the first occurrence is
			// removed.
			renditions.remove(mediaListFilename);
		}
	}

	public MediaListRendition removeRendition(int index)
	{
		MediaListRendition mediaListFilename = null;
		synchronized(lock)
		{
			// An index at or past the end returns null; a negative index throws.
			if (renditions.size() > index)
			{
				mediaListFilename = renditions.remove(index);
			}
		}
		return mediaListFilename;
	}

	/**
	 * Empties the rendition list; the properties and the back-reference to the list are left as
	 * they are.
	 */
	public void clearSegments()
	{
		synchronized(lock)
		{
			renditions.clear();
		}
	}

	public MediaListRendition getFirstRendition() 
	{
		MediaListRendition mediaListRendition = null;
		synchronized(lock)
		{
			if (renditions.size()>0)
			{
				mediaListRendition = renditions.get(0);
			}
		}
		return mediaListRendition;
	}

	public MediaListRendition getRendition(int index)
	{
		MediaListRendition mediaListRendition = null;
		synchronized(lock)
		{
			if (renditions.size()>index)
			{
				mediaListRendition = renditions.get(index);
			}
		}
		return mediaListRendition;
	}
	
	public Object getLock()
	{
		return lock;
	}

	public void setLock(Object lock)
	{
		this.lock = lock;
	}

	public MediaList getMediaList()
	{
		synchronized(lock)
		{
			return mediaList;
		}
	}

	public void setMediaList(MediaList mediaList)
	{
		synchronized(lock)
		{
			this.mediaList = mediaList;
		}
	}

	public WMSProperties getProperties()
	{
		synchronized(lock)
		{
			return properties;
		}
	}

	/**
	 * With create true, builds the map on first use and returns the same one afterwards; with
	 * false, this can return null.
	 */
	public WMSProperties getProperties(boolean create)
	{
		synchronized(lock)
		{
			if (create && properties == null)
				properties = new WMSProperties();
			return properties;
		}
	}
	
}
