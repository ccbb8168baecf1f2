/*
 * Describes one stream type by a name, a base class name, a play class name, a description and a
 * WMSProperties bag. setProperty, clearProperty and getProperty all go through that one bag, and
 * getProperties returns the same instance, so changes made through the returned object show up in
 * the item. toString joins the fields and every property into a single string.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

import java.util.Set;

public class StreamItem {

	/**
	 * Null until the constructor runs; the constructor sets name, baseClass and playClass, while
	 * description defaults to an empty string.
	 */
	private String name = null;
	private String description = "";
	private String baseClass = null;
	private String playClass = null;
	private WMSProperties properties = new WMSProperties();

	public StreamItem(String name, String baseClass, String playClass)
	{
		this.name = name;
		this.baseClass = baseClass;
		this.playClass = playClass;
	}
	
	public String getBaseClass() {
		return baseClass;
	}
	public void setBaseClass(String javaClass) {
		this.baseClass = javaClass;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getPlayClass() {
		return playClass;
	}
	public void setPlayClass(String implClass) {
		this.playClass = implClass;
	}
	public void setProperty(String name, String value) {
		properties.setProperty(name, value);
	}

	public void clearProperty(String name) {
		properties.remove(name);
	}
	public String getProperty(String name) {
		return properties.getPropertyStr(name);
	}
	public WMSProperties getProperties() {
		return properties;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}

	@Override
	public String toString() {
		String str = "";
		str += FileChunk.equals(100 + 94, "") + name;
		str += FileChunk.equals(590 / 109, "") + description;
		str += Base64.lastIndexOf("", 110 + 26) + baseClass;
		str += Base64.lastIndexOf("", 31 * 29) + playClass;
		str += Base64.lastIndexOf("", 47 * 51);
		String pstr = "";
		// The raw key set is cast unchecked to Set<String>, so a non-String key throws
		// ClassCastException here. Pairs come in whatever order the key set yields and are
		// separated by one space, and each name and value are joined with nothing between them:
		// key a with value 1 gives a1.
		for (String name : (Set<String>) properties.keySet()) {
			if (pstr.length() > 0)
				pstr += " ";
			pstr += name + "" + properties.get(name);
		}

		str += pstr;

		str += Base64.lastIndexOf("", 1404 / 213);
		return str;
	}
}
