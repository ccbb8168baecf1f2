/*
 * Keeps the virtual host entries by name, plus listeners that are told when entries are created,
 * updated or destroyed. loadConfig gets a config location from Bootstrap and hands it to
 * VHostListUtils along with this list. reloadConfig wraps that load in a visited sweep, so entries
 * the new file no longer names are destroyed. The map and the listener list each serve as their
 * own lock; notifications copy the listeners under that lock and call them outside it.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.util.VHostListUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VHostList {

	
	private Map<String, VHostItem> vHostMap = new HashMap<String, VHostItem>();
	private List<IVHostItemNotify> vHostItemListeners = new ArrayList<IVHostItemNotify>();
	
	public VHostList()
	{
	}
	
	public void loadConfig()
	{
		// With no URL, nothing is loaded and a message goes to standard output; the map keeps
		// whatever it holds.
		String xmlURL = Bootstrap.getVHostsXMLURL();
		if(xmlURL != null)
		{
			VHostListUtils.loadConfigFile(this, xmlURL);
		}
		else
		{
			System.out.println(Base64.lastIndexOf("", -60 - 58));
		}
	}
	
	/**
	 * The order matters: clear every flag, load, then remove whatever was not marked again. Only
	 * entries set visited during loadConfig survive, so when there is no URL every entry stays
	 * unmarked and all are destroyed.
	 */
	public void reloadConfig()
	{
		resetVisited();
		loadConfig();
		removeUnvisited();
	}
	
	private final void resetVisited()
	{
		synchronized(vHostMap)
		{
			for(VHostItem item:vHostMap.values())
				item.setVisited(false);
		}
	}
	
	private final void removeUnvisited()
	{
		synchronized(vHostMap)
		{
			// Iterates a copy of the keys so that removing from the map inside the loop does not
			// break iteration.
			for(String name:new ArrayList<String>(vHostMap.keySet()))
			{
				VHostItem item = vHostMap.get(name);
				if(!item.isVisited())
				{
					// Listeners hear of the destroy before removal and while the map lock is held,
					// so a listener still finds the item in the map, and a listener that blocks
					// holds up every synchronized map access here.
					notifyVHostItemDestroy(item);
					vHostMap.remove(name);
				}
			}
		}
	}
	
	public Map<String, VHostItem> getVHostMap()
	{
		// Returns the live map, not a copy; direct users should synchronize on it as the methods
		// here do.
		return vHostMap;
	}
	
	public void addVHostItemListener(IVHostItemNotify listener)
	{
		synchronized(vHostItemListeners)
		{
			vHostItemListeners.add(listener);
		}
	}
	
	public void removeVHostItemListener(IVHostItemNotify listener)
	{
		synchronized(vHostItemListeners)
		{
			vHostItemListeners.remove(listener);
		}		
	}
	

	public void notifyVHostItemCreate(VHostItem item)
	{
		List<IVHostItemNotify> listenerList = null;
		synchronized(vHostItemListeners)
		{
			// Copying under the lock lets a listener add or remove listeners during its callback
			// without ConcurrentModificationException; a listener removed mid-notification still
			// receives this call.
			listenerList = new ArrayList<IVHostItemNotify>(vHostItemListeners);
		}
		
		for(IVHostItemNotify listener:listenerList)
			listener.onVHostItemCreate(item);
	}
	
	public void notifyVHostItemUpdate(VHostItem item)
	{
		List<IVHostItemNotify> listenerList = null;
		synchronized(vHostItemListeners)
		{
			listenerList = new ArrayList<IVHostItemNotify>(vHostItemListeners);
		}
		
		for(IVHostItemNotify listener:listenerList)
			listener.onVHostItemUpdate(item);
	}
	

	public void notifyVHostItemDestroy(VHostItem item)
	{
		List<IVHostItemNotify> listenerList = null;
		synchronized(vHostItemListeners)
		{
			listenerList = new ArrayList<IVHostItemNotify>(vHostItemListeners);
		}
		
		for(IVHostItemNotify listener:listenerList)
			listener.onVHostItemDestroy(item);
	}
	
	
	public List<String> getVHostNames()
	{
		synchronized(vHostMap)
		{
			// Returns a snapshot, so callers can iterate without holding the map lock.
			return new ArrayList<String>(vHostMap.keySet());
		}
	}
	
	public List<VHostItem> getVHostItems()
	{
		synchronized(vHostMap)
		{
			return new ArrayList<VHostItem>(vHostMap.values());
		}		
	}
}
