package com.lanteza.wms.client;

import java.util.HashMap;
import java.util.Map;

/**
 * What one response to a client carried (the players' stream info) and how much of it was sent.
 */
public class ClientResponseTracker
{
	private Map<String, Object> info = new HashMap<String, Object>();
	private long size = 0;
	private long sent = 0;

	public synchronized void putInfo(String key, Object value)
	{
		info.put(key, value);
	}

	public synchronized Object getInfo(String key)
	{
		return info.get(key);
	}

	public synchronized long getSize()
	{
		return size;
	}

	public synchronized void setSize(long size)
	{
		this.size = size;
	}

	public synchronized long getSent()
	{
		return sent;
	}

	public synchronized void setSent(long sent)
	{
		this.sent = sent;
	}
}
