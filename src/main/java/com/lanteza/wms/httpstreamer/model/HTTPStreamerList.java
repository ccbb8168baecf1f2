/*
 * A map of streamer definitions by name. getHTTPStreamerDefs returns the live map, so entries are
 * added through it.
 */
package com.lanteza.wms.httpstreamer.model;

import java.util.HashMap;
import java.util.Map;

public class HTTPStreamerList
{
	private Map<String, HTTPStreamerItem> httpStreamerDefs = new HashMap<String, HTTPStreamerItem>();

	public Map<String, HTTPStreamerItem> getHTTPStreamerDefs()
	{
		return httpStreamerDefs;
	}

	public HTTPStreamerItem getHTTPStreamerDef(String name)
	{
		return httpStreamerDefs.get(name);
	}

	public boolean containsHTTPStreamerDef(String name)
	{
		return httpStreamerDefs.containsKey(name);
	}
}
