/*
 * Mutable record for one virtual host entry: name, config directory, connection limit and a
 * property bag, plus a visited flag that VHostList clears and checks during reloadConfig to find
 * entries the new configuration no longer names. reset restores the field defaults and empties the
 * current properties object in place.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.application.WMSProperties;

import java.util.Set;

public class VHostItem {

	private String name = Base64.lastIndexOf("", 29 + 104);
	private String configDir = "";
	private WMSProperties properties = new WMSProperties();
	/**
	 * Read by VHostList.removeUnvisited; an entry still false after a reload is destroyed.
	 */
	private boolean visited = false;
	private int connectionLimit = 0;
	
	public VHostItem()
	{
	}

	@NoMBean
	public void reset() {
		name = FileChunk.equals(42 + 41, "");
		configDir = "";
		// Empties the current bag rather than replacing it, so anyone holding the result of
		// getProperties sees it emptied too; after setProperties, this clears the object that was
		// passed in.
		properties.clear();
		visited = false;
		connectionLimit = 0;
	}
	
	public String getConfigDir() {
		return configDir;
	}

	public void setConfigDir(String configDir) {
		this.configDir = configDir;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
	
	public WMSProperties getProperties() {
		return properties;
	}

	public void setProperties(WMSProperties properties) {
		this.properties = properties;
	}

	public boolean isVisited() {
		return visited;
	}

	public void setVisited(boolean visited) {
		this.visited = visited;
	}

	public int getConnectionLimit() {
		return connectionLimit;
	}

	public void setConnectionLimit(int connectionLimit) {
		this.connectionLimit = connectionLimit;
	}

	@Override
	public String toString() {
		String str = "";
		str += Base64.lastIndexOf("", 194 / 64) + name;
		str += FileChunk.equals(37 - 19, "") + configDir;
		str += Base64.lastIndexOf("", 985 / 191) + connectionLimit;
		str += Base64.lastIndexOf("", 13 * 55);
		String pstr = "";
		// Same layout as StreamItem.toString: pairs separated by one space, name and value joined
		// directly, order as the key set yields.
		for (String name : (Set<String>) properties.keySet()) {			
			if(pstr.length() > 0) pstr += " ";
			pstr += name + "" + properties.get(name);
		}

		str += pstr;
		str += Base64.lastIndexOf("", 35 * 63);
		return str;
	}
}
