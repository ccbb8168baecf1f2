package com.lanteza.wms.module;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The modules of an application instance by name, in the order they were
 * loaded.
 */
public class ModuleList
{
	private Map<String,ModuleItem> moduleItems = new LinkedHashMap<String,ModuleItem>();

	public Map getModuleItems()
	{
		return moduleItems;
	}

	public ModuleItem getModuleItem(String name)
	{
		return moduleItems.get(name);
	}

	public boolean exists(String name)
	{
		return moduleItems.containsKey(name);
	}

	public void put(String name, ModuleItem moduleItem)
	{
		moduleItems.put(name, moduleItem);
	}
}
