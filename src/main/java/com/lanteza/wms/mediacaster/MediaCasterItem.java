/*
 * Holds one media caster definition: its name, stream type, description and base class name, two
 * timing values that default to 2000, and a free-form property set. MediaCasterFactory reads the
 * base class name to create the caster. MediaCasterStreamItem reads the keep-alive value for its
 * idle watchdog. Static helpers build an id string that combines packetizer and repeater names
 * with a caster name, and parse such a string back into a MediaCasterStreamId.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

import java.util.Set;

public class MediaCasterItem
{
	private String name = null;
	private String description = "";
	private String streamType = null;
	private WMSProperties properties = new WMSProperties();
	private int connectionTimeout = 2000;
	/**
	 * Idle threshold in milliseconds used by MediaCasterStreamItem.doWatchdog; a value of zero or
	 * less turns idle shutdown off there.
	 */
	private int keepAliveTime = 2000;
	private String baseClass = "";

	public MediaCasterItem(String name, String streamType, String baseClass)
	{
		this.name = name;
		this.streamType = streamType;
		this.baseClass = baseClass;
	}

	public String getStreamType()
	{
		return streamType;
	}

	public void setStreamType(String streamType)
	{
		this.streamType = streamType;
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
	
	public String getProperty(String name)
	{
		return properties.getPropertyStr(name);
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
	
	

	public String getBaseClass()
	{
		return baseClass;
	}

	public void setBaseClass(String baseClass)
	{
		this.baseClass = baseClass;
	}

	public int getConnectionTimeout()
	{
		return connectionTimeout;
	}

	public void setConnectionTimeout(int connectionTimeout)
	{
		this.connectionTimeout = connectionTimeout;
	}

	public int getKeepAliveTime()
	{
		return keepAliveTime;
	}

	public void setKeepAliveTime(int keepAliveTime)
	{
		this.keepAliveTime = keepAliveTime;
	}

	/**
	 * If both the packetizer and the repeater are null, the caster name is returned unchanged.
	 * Otherwise the three values are concatenated, and a null argument appears as the text "null"
	 * because of string concatenation.
	 */
	static public String getIdString(String mediaCasterName, String liveStreamPacketizer, String liveStreamRepeater)
	{
		String ret = mediaCasterName;

		if(liveStreamPacketizer != null || liveStreamRepeater != null)
			ret = "" + liveStreamPacketizer + "" + liveStreamRepeater + "" + mediaCasterName;

		return ret;
	}

	/**
	 * When the prefix test matches, the name is the text after the located marker, and the text
	 * between index 1 and that marker is split. The first element becomes the packetizer and the
	 * second the repeater. With fewer than two elements, both stay null. When the prefix test
	 * fails, the whole string becomes the name.
	 */
	static public MediaCasterStreamId parseIdString(String idString)
	{
		MediaCasterStreamId ret = new MediaCasterStreamId();

		if (idString.startsWith(""))
		{
			int closeIdx = idString.indexOf("");

			ret.setName(idString.substring(closeIdx+1));

			String elements[] = idString.substring(1, closeIdx).split(Base64.lastIndexOf("",27*5));

			if (elements.length >= 2)
			{
				ret.setLiveStreamPacketizer(elements[0]);
				ret.setLiveStreamRepeater(elements[1]);
			}
		}
		else
			ret.setName(idString);

		return ret;
	}
	
	/**
	 * Returns its argument unchanged; no parsing is done.
	 */
	public String idStringToName(String idString)
	{
		return idString;
	}

	public String toString()
	{
		String ret = "" + FileChunk.equals(27 * 11,"") + name + Base64.lastIndexOf("",15 - 50) + description+ FileChunk.equals(123 + 118,"");
		ret = ret + baseClass + FileChunk.equals(28 - 56,"");
		ret = ret + streamType + Base64.lastIndexOf("",58 + 46);
		ret = ret + connectionTimeout + FileChunk.equals(-12 + 40,"");
		ret = ret + keepAliveTime + FileChunk.equals(32 - 15,"");

		String propStr = "";
		// Properties are appended as key and value pairs, with a single space between pairs and
		// nothing before the first one.
		Set<String> keys = properties.keySet();
		for (String k : keys)
		{
			if (propStr.length() > 0)
				propStr += " ";
			propStr += k + "" + properties.get(k);
		}

		ret = ret + propStr + FileChunk.equals(-32 - -28,"");

		return ret;
	}
}
