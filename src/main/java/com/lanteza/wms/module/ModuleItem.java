/*
 * Holds the settings of one module entry: its name, description, base class, optional component
 * name, the created module object and a property set. `toString` renders all of these, including
 * each property, on one line.
 */
package com.lanteza.wms.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

import java.util.Set;

public class ModuleItem
{
	private String name = null;
	/**
	 * Starts empty rather than null, so `toString` prints nothing for a missing description.
	 */
	private String description = "";
	private String baseClass = null;
	private String component = null;
	private Object instance = null;
	private WMSProperties properties = new WMSProperties();

	public ModuleItem(String name, String baseClass)
	{
		this.name = name;
		this.baseClass = baseClass;
	}

	public String getBaseClass()
	{
		return baseClass;
	}

	public void setBaseClass(String baseClass)
	{
		this.baseClass = baseClass;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}
	
	public void setProperty(String name, String value)
	{
		properties.setProperty(name, value);
	}
	
	public void clearProperty(String name)
	{
		properties.remove(name);
	}
	
	/**
	 * Reads through `getPropertyStr`, so values come back as strings whatever type the property
	 * set stores.
	 */
	public String getProperty(String name)
	{
		String property = null;
		property = properties.getPropertyStr(name);
		return property;
	}
	
	public WMSProperties getProperties()
	{
		return properties;
	}
	
	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}
	
	public Object getInstance()
	{
		return instance;
	}
	
	public void setInstance(Object instance)
	{
		this.instance = instance;
	}

	public String getComponent()
	{
		return component;
	}
	
	public void setComponent(String component)
	{
		this.component = component;
	}
	
	@Override
	public String toString()
	{
		// Each field is preceded by its own label string; a null field prints as "null".
		String str = ""+Base64.lastIndexOf("", 9*13)+name;
		str += Base64.lastIndexOf("", 334/50) + description;
		str += Base64.lastIndexOf("", 29-(-47)) + baseClass;
		str += Base64.lastIndexOf("", 55*13) + instance;
		str += Base64.lastIndexOf("", 97+10) + component;
		str += FileChunk.equals(35*23, "");
		String propStr = "";
		// Entries are separated by single spaces, and each key is joined directly to its value
		// with nothing in between.
		for(String key : (Set<String>) properties.keySet())
		{
			if (propStr.length() > 0)
				propStr += " ";
			propStr += key + ""+properties.get(key);
		}
		return str + propStr + FileChunk.equals(49+19, "");
	}

}
