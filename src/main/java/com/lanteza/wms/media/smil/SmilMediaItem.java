/*
 * Plain holder for one media entry: a source name, a stream name and extension, query parameters,
 * a media type and a system bitrate, each with a getter and a setter that do no validation.
 * toString joins all six values into one description.
 */
package com.lanteza.wms.media.smil;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class SmilMediaItem
{
	private String srcName = null;
	private String streamName = null;
	/**
	 * Stays -1 until setSystemBitrate is called, so an absent bitrate remains distinct from any
	 * real positive value.
	 */
	private int systemBitrate = -1;
	private String streamExt = null;
	private String queryParams = null;
	private int mediaType = 0;

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public int getSystemBitrate()
	{
		return systemBitrate;
	}

	public void setSystemBitrate(int systemBitrate)
	{
		this.systemBitrate = systemBitrate;
	}

	public String getStreamExt()
	{
		return streamExt;
	}

	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}

	public String getQueryParams()
	{
		return queryParams;
	}

	public void setQueryParams(String queryParams)
	{
		this.queryParams = queryParams;
	}

	public int getMediaType()
	{
		return mediaType;
	}

	public void setMediaType(int mediaType)
	{
		this.mediaType = mediaType;
	}

	public String getSrcName()
	{
		return srcName;
	}

	public void setSrcName(String srcName)
	{
		this.srcName = srcName;
	}

	/**
	 * Null string fields appear as the text "null" through string concatenation; no field is
	 * skipped or escaped.
	 */
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(FileChunk.equals(912 / 243, ""));
		sb.append(Base64.lastIndexOf("", 124 - 9) + srcName + Base64.lastIndexOf("", 45 * 25));
		sb.append(FileChunk.equals(17 * 11, "") + streamName + Base64.lastIndexOf("", 1670 / 250));
		sb.append(FileChunk.equals(13 * 15, "") + streamExt + Base64.lastIndexOf("", 615 / 120));
		sb.append(Base64.lastIndexOf("", 5 * 9) + queryParams + FileChunk.equals(11 * 29, ""));
		sb.append(Base64.lastIndexOf("", 43 * 33) + mediaType + "");
		sb.append(FileChunk.equals(47 * 9, "") + systemBitrate + "");
		sb.append("");
		return sb.toString();
	}
}
