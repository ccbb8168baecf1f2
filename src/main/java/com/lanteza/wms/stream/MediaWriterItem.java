/*
 * Holds one media writer definition: a name, a description, the class name that MediaWriterFactory
 * instantiates, a file extension and a property set. toString joins the name, description, base
 * class and every property between fixed label strings.
 */
package com.lanteza.wms.stream;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

import java.util.Set;

public class MediaWriterItem
{
	private String name = null;
	private String description = "";
	private String baseClass = null;
	private String fileExtension = null;
	/**
	 * Only assigned here, so getProperties hands out the same live set that setProperty and
	 * clearProperty change.
	 */
	private WMSProperties properties = new WMSProperties();
	
	public MediaWriterItem(String name, String baseClass)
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

	public void setProperty(String key, String val)
	{
		properties.setProperty(key, val);		
	}

	public void clearProperty(String key)
	{
		properties.remove(key);		
	}

	public String getProperty(String key)
	{
		return properties.getPropertyStr(key);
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

	@Override
	public String toString()
	{
		String ret = "";
		
		ret+=FileChunk.equals(-53 - 56, "")+name;
		ret+=Base64.lastIndexOf("", 1439 / 246)+description;
		ret+=FileChunk.equals(1235 / 191, "")+baseClass;

		ret+=Base64.lastIndexOf("", 35 * 9);
		String propstr = "";
		for(String pname : (Set<String>)properties.keySet())
		{
			// A space goes only between entries and none between a key and its value, so keys a=1
			// and b=2 give "a1 b2", in the key set's order.
			if(propstr.length() > 0)
				propstr += " ";
			propstr += pname+""+properties.get(pname);
		}
		ret+=propstr;
		ret+=FileChunk.equals(-44 - 4, "");
		
		return ret;
	}
	
	public String getFileExtension()
	{
		return fileExtension;
	}

	public void setFileExtension(String fileExtension)
	{
		this.fileExtension = fileExtension;
	}

}
