package com.lanteza.wms.authentication;

import com.lanteza.wms.application.WMSProperties;

/**
 * An authentication method of a vhost: its name, the class that does it and its properties.
 */
public class AuthenticationItem
{
	private String name = null;
	private String description = "";
	private String baseClass = null;
	private WMSProperties properties = new WMSProperties();

	public AuthenticationItem(String name, String baseClass)
	{
		this.name = name;
		this.baseClass = baseClass;
	}

	public String getName()
	{
		return name;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public String getBaseClass()
	{
		return baseClass;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}
}
