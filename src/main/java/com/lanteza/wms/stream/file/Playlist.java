package com.lanteza.wms.stream.file;

import java.util.ArrayList;
import java.util.List;

/**
 * The ordered items that a file stream plays; filled by MediaStreamFilePlay, read by PlaylistPlayer.
 */
public class Playlist
{
	private List<PlaylistNode> nodes = new ArrayList<PlaylistNode>();

	public synchronized void add(PlaylistNode node)
	{
		nodes.add(node);
	}

	public synchronized PlaylistNode get(int index)
	{
		return nodes.get(index);
	}

	public synchronized int size()
	{
		return nodes.size();
	}

	public synchronized void clear()
	{
		nodes.clear();
	}
}
