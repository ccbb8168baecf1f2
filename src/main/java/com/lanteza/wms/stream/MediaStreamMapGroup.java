/*
 * A group with an id, a name, an optional MediaList and an ordered list of distinct stream names.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.medialist.MediaList;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * A named group of stream names (the renditions of one media list) held in a MediaStreamMap.
 */
public class MediaStreamMapGroup
{
	private long id = -1;
	private String name = null;
	private MediaList mediaList = null;
	private List<String> names = new ArrayList<String>();

	public long getId()
	{
		return id;
	}

	public void setId(long id)
	{
		this.id = id;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public MediaList getMediaList()
	{
		return mediaList;
	}

	public void setMediaList(MediaList mediaList)
	{
		this.mediaList = mediaList;
	}

	public void add(String streamName)
	{
		// Skips names already present, so a name added twice keeps one entry at its first
		// position; the check scans the list.
		if (!names.contains(streamName))
			names.add(streamName);
	}

	public List<String> getNames()
	{
		return names;
	}

	public void addNamesToSet(Set<String> nameSet)
	{
		nameSet.addAll(names);
	}

	/**
	 * Builds the name followed by each stream name after a '|': group "g" with "a" and "b" gives
	 * "g|a|b", and a null name is written as "null".
	 */
	public String toHashString()
	{
		StringBuilder hash = new StringBuilder();
		hash.append(name);
		for (String streamName : names)
			hash.append('|').append(streamName);
		return hash.toString();
	}
}
