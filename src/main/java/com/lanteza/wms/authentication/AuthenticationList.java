/*
 * Maps method names to authentication entries. Every access holds this list's lock, and a put
 * under an existing name replaces the entry.
 */
package com.lanteza.wms.authentication;

import java.util.HashMap;
import java.util.Map;

/**
 * The authentication methods of a vhost, by name.
 */
public class AuthenticationList
{
	private Map<String, AuthenticationItem> authenticationItems = new HashMap<String, AuthenticationItem>();

	public synchronized boolean exists(String name)
	{
		return authenticationItems.containsKey(name);
	}

	public synchronized void put(String name, AuthenticationItem item)
	{
		authenticationItems.put(name, item);
	}

	public synchronized AuthenticationItem get(String name)
	{
		return authenticationItems.get(name);
	}
}
