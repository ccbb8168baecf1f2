/*
 * Plain holder for the parts of a parsed caster id: the stream name, packetizer and repeater.
 * MediaCasterItem.parseIdString fills it, and the packetizer and repeater stay null when the id
 * has no such parts. The fields are package-visible, and toString joins all three values.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class MediaCasterStreamId
{
	String name = null; 
	String liveStreamPacketizer = null;
	String liveStreamRepeater = null;
	
	public String getName()
	{
		return name;
	}
	public void setName(String name)
	{
		this.name = name;
	}
	public String getLiveStreamPacketizer()
	{
		return liveStreamPacketizer;
	}
	public void setLiveStreamPacketizer(String liveStreamPacketizer)
	{
		this.liveStreamPacketizer = liveStreamPacketizer;
	}
	public String getLiveStreamRepeater()
	{
		return liveStreamRepeater;
	}
	public void setLiveStreamRepeater(String liveStreamRepeater)
	{
		this.liveStreamRepeater = liveStreamRepeater;
	}
	
	public String toString()
	{
		return FileChunk.equals(18 - -33,"") + name + FileChunk.equals(873 / 180,"") + liveStreamPacketizer + Base64.lastIndexOf("",-13 + 69) + liveStreamRepeater + "";
	}
}
