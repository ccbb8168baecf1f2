package com.lanteza.wms.mediacaster;

import java.util.Map;
import java.util.TreeMap;

/**
 * The media caster types of a vhost, by name.
 */
public class MediaCasterList
{
	private Map<String, MediaCasterItem> mediaCasterDefs = new TreeMap<String, MediaCasterItem>();

	public Map<String, MediaCasterItem> getMediaCasterDefs()
	{
		return mediaCasterDefs;
	}

	public MediaCasterItem getMediaCasterDef(String name)
	{
		if (name == null)
			return null;
		return mediaCasterDefs.get(name);
	}
}
