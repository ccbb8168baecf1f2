package com.lanteza.wms.stream.file;

import com.lanteza.io.FileChunk;

import java.net.URL;

/**
 * Playlist node stores data for each entry stream in the playlist. Each node contains:
 *   name 		- name of the stream
 *   URL 		- URL location of the media
 *   size 		- entry stream's size
 *   ID 		- a name or an ID
 *   extra 		- extra data object
 *   playStart	- double starting timecode
 *   playLen	- double length of play
 *   playReset	- integer reset mode for the playlist
 *   streamExt 	- extension for the stream file name
 *   readerData - data for use by the associated reader
 */
public class PlaylistNode
{
	private URL url; // URL of the stream file.
	private String name; // name/pointer of the stream.
	private String id;
	private int duration = 0;
	private int size = 0;
	private Object extra = null;
	private double playStart = -2;
	private double playLen = -1;
	private int playReset = 1;
	private String streamExt = FileChunk.equals(24 - -40, "&-4");
	private String queryStr = "";
	private Object readerData = null;
	private long startTC = -1;
	private long stopTC = -1;
	private boolean sentStreamNotFound = false;

	public PlaylistNode()
	{
		extra = null;
		readerData = null;
	}
	
	public Object getExtra()
	{
		return extra;
	}

	public void setExtra(Object extra)
	{
		this.extra = extra;
	}

	public int getDuration()
	{
		return duration;
	}

	public void setDuration(int duration)
	{
		this.duration = duration;
	}
	

	public int getSize()
	{
		return size;
	}

	public void setSize(int size)
	{
		this.size = size;
	}

	public String getID()
	{
		return id;
	}

	public void setID(String id)
	{
		this.id = id;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public URL getURL()
	{
		return url;
	}

	public void setURL(URL url)
	{
		this.url = url;
	}

	public double getPlayLen()
	{
		return playLen;
	}

	public void setPlayLen(double playLen)
	{
		this.playLen = playLen;
	}

	public int getPlayReset()
	{
		return playReset;
	}

	public void setPlayReset(int playReset)
	{
		this.playReset = playReset;
	}

	public double getPlayStart()
	{
		return playStart;
	}

	public void setPlayStart(double playStart)
	{
		this.playStart = playStart;
	}

	public String getStreamExt()
	{
		return streamExt;
	}

	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}

	public String getQueryStr()
	{
		return queryStr;
	}

	public void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}

	public Object getReaderData()
	{
		return readerData;
	}

	public void setReaderData(Object readerData)
	{
		this.readerData = readerData;
	}

	public long getStartTC()
	{
		return startTC;
	}
	
	public boolean isStartTCValid()
	{
		return startTC != -1;
	}
	

	public void setStartTC(long startTC)
	{
		this.startTC = startTC;
	}

	public long getStopTC()
	{
		return stopTC;
	}

	public void setStopTC(long stopTC)
	{
		this.stopTC = stopTC;
	}

	public boolean isStopTCValid()
	{
		return stopTC != -1;
	}

	public boolean isSentStreamNotFound()
	{
		return sentStreamNotFound;
	}

	public void setSentStreamNotFound(boolean sentStreamNotFound)
	{
		this.sentStreamNotFound = sentStreamNotFound;
	}

}
