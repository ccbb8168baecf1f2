/*
 * Definition of a media reader: name and class name fixed at construction, plus a description,
 * file extension, content type and its own properties. MediaReaderFactory instantiates the class
 * from getBaseClass and copies these properties into each new reader.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.application.WMSProperties;

/**
 * The definition of a media reader: its name, its class, the file extension it reads and its properties.
 */
public class MediaReaderItem
{
	private String name = null;
	/**
	 * Starts empty rather than null, so toString shows a blank until setDescription is called.
	 */
	private String description = "";
	private String baseClass = null;
	private String fileExtension = null;
	private int contentType = 1;
	/**
	 * Created with the item and never replaced, as no setter exists; callers change it through
	 * getProperties.
	 */
	private WMSProperties properties = new WMSProperties();

	public MediaReaderItem(String name, String baseClass)
	{
		this.name = name;
		this.baseClass = baseClass;
	}

	public String getName()
	{
		return name;
	}

	public String getBaseClass()
	{
		return baseClass;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public String getFileExtension()
	{
		return fileExtension;
	}

	public void setFileExtension(String fileExtension)
	{
		this.fileExtension = fileExtension;
	}

	public int getContentType()
	{
		return contentType;
	}

	public void setContentType(int contentType)
	{
		this.contentType = contentType;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	@Override
	public String toString()
	{
		return name + " " + description + " " + baseClass + " " + fileExtension + " " + properties;
	}
}
