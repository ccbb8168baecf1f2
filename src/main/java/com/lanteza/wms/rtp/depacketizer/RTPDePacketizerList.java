package com.lanteza.wms.rtp.depacketizer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The depacketizers of an RTP context by name, in the order they were loaded: the first one
 * that can handle a track is the one used.
 */
public class RTPDePacketizerList
{
	private Map<String, RTPDePacketizerItem> items = new LinkedHashMap<String, RTPDePacketizerItem>();

	public synchronized void put(String name, RTPDePacketizerItem item)
	{
		items.put(name, item);
	}

	public synchronized boolean exists(String name)
	{
		return items.containsKey(name);
	}

	public synchronized RTPDePacketizerItem getDePacketizerItem(String name)
	{
		return items.get(name);
	}

	public synchronized List<String> getDePacketizerItemNames()
	{
		return new ArrayList<String>(items.keySet());
	}
}
