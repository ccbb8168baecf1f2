/*
 * Holds one property set, created empty and handed out as the same object on every call.
 */
package com.lanteza.wms.debugger;

import com.lanteza.wms.application.WMSProperties;

/**
 * The debug server's settings.
 */
public class DebugServer
{
	private WMSProperties properties = new WMSProperties();

	public WMSProperties getProperties()
	{
		return properties;
	}
}
