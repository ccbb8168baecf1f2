package com.lanteza.wms.performance;

import com.lanteza.wms.application.WMSProperties;

/**
 * One configured performance test: its name, type and properties.
 */
public class PerformanceTest
{
	private String name = null;
	private String type = null;
	private WMSProperties properties = new WMSProperties();

	public PerformanceTest(String name, String type)
	{
		this.name = name;
		this.type = type;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}
}
