/*
 * Stores main-manifest fields as strings keyed by name and converts them on read; setting a name
 * again replaces its earlier value.
 */
package com.lanteza.wms.dvr.io.manifest;

import java.util.HashMap;
import java.util.Map;

/**
 * The fields of a store's main manifest, by name.
 */
public class DvrManifestHolder
{
	protected Map<String, String> properties = new HashMap<String, String>();

	public void setProperty(String name, String value)
	{
		this.properties.put(name, value);
	}

	public String getPropertyStr(String name, String defaultValue)
	{
		String value = this.properties.get(name);
		return value == null ? defaultValue : value;
	}

	/**
	 * Only a trimmed, case-insensitive "true" gives true. Any other value that is present, such as
	 * "yes", gives false rather than the default.
	 */
	public boolean getPropertyBoolean(String name, boolean defaultValue)
	{
		String value = this.properties.get(name);
		return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
	}

	/**
	 * Whitespace is trimmed. A value that is not a valid int, such as "12a" or a number beyond int
	 * range, falls back to defaultValue.
	 */
	public int getPropertyInt(String name, int defaultValue)
	{
		try
		{
			String value = this.properties.get(name);
			return value == null ? defaultValue : Integer.parseInt(value.trim());
		}
		catch (NumberFormatException e)
		{
			return defaultValue;
		}
	}

	@Override
	public String toString()
	{
		return this.properties.toString();
	}
}
