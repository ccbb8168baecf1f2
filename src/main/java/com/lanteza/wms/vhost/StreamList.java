/*
 * Keeps stream definitions in a TreeMap, so names come out sorted. getStreamDefs hands out the
 * live map for filling, while getStreamTypeNames returns a sorted copy.
 */
package com.lanteza.wms.vhost;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The stream types of a vhost, by name.
 */
public class StreamList
{
	private Map<String, StreamItem> streamDefs = new TreeMap<String, StreamItem>();

	public Map<String, StreamItem> getStreamDefs()
	{
		return streamDefs;
	}

	public StreamItem getStreamDef(String name)
	{
		// A TreeMap with natural ordering throws on a null key, so null is answered with null.
		if (name == null)
			return null;
		return streamDefs.get(name);
	}

	public List<String> getStreamTypeNames()
	{
		return new ArrayList<String>(streamDefs.keySet());
	}
}
