/*
 * Holds the settings of one live transcoder: its name, a description, a property set and the fully
 * qualified name of the class that the factory instantiates for it. Description, base class and
 * properties start non-null until a setter replaces them.
 */
package com.lanteza.wms.stream.livetranscoder;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

public class LiveStreamTranscoderItem
{
	private String name = null;
	private String description = "";
	private WMSProperties properties = new WMSProperties();
	private String baseClass = "";
	
	public LiveStreamTranscoderItem(String name,String baseClass)
	{
		this.name = name;
		this.baseClass = baseClass;
	}
	
	@Override
	public String toString()
	{
		// Joins name, description and base class between fixed pieces of text into one summary
		// line.
		StringBuffer sb = new StringBuffer();
		sb.append(Base64.lastIndexOf("", 127 - 3));
		sb.append(FileChunk.equals(797 / 146, "")+name+FileChunk.equals(77 + 118, ""));
		sb.append(FileChunk.equals(76 - 51, "")+description+FileChunk.equals(55 * 17, ""));
		sb.append(Base64.lastIndexOf("", 80 - 50)+baseClass+"");
		sb.append("");
		return sb.toString();
	}
	
	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public void setProperties(WMSProperties properties)
	{
		this.properties = properties;
	}

	/**
	 * LiveStreamTranscoderFactory passes this value to Class.forName, so it must be a loadable
	 * class name.
	 */
	public String getBaseClass()
	{
		return baseClass;
	}

	public void setBaseClass(String baseClass)
	{
		this.baseClass = baseClass;
	}
	
}
