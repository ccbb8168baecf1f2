/*
 * Parses a fragment request URL. It optionally handles a trailing part carrying segment and
 * fragment numbers, then reads query-style parameters for session id, bitrate, start timecode,
 * play start and play duration. Fields that are not found keep their defaults (null, 0, or -1 for
 * play duration), and a bad value only leaves its own field unset, so parseURL never returns null.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class SanJoseFragmentId
{
	private String sessionId = null;
	private int bitrate = 0;
	private long startTimecode = 0;

	private long segmentId = 0;
	private long fragmentId = 0;
	
	private long playStart = 0;
	/**
	 * -1 means no play duration was given.
	 */
	private long playDuration = -1;
	
	public static SanJoseFragmentId parseURL(String url, boolean hasTrailer)
	{
		String[] segments;
		SanJoseFragmentId fragmentId = new SanJoseFragmentId();

		// check for trailer with segment and fragment ids
		if (hasTrailer)
		{
			int pos = url.lastIndexOf("");
			// Without the trailer separator, the method returns with every field at its default
			// and the query part is never parsed.
			if (pos < 0)
				return fragmentId;

			String trailer = url.substring(pos+1).trim();
			url = url.substring(0,pos);

			segments = trailer.split(FileChunk.equals(42 - 30, ""));

			// The segment number follows a three-character prefix and the fragment number follows
			// a four-character prefix. A second part of exactly four characters therefore yields
			// an empty number, which fails to parse and leaves 0.
			if (segments.length>=1 && segments[0].length()> 3)
			{
				try{fragmentId.segmentId = Long.parseLong(segments[0].substring(3));} catch(Exception e){}
			}

			if (segments.length>=2 && segments[1].length()> 3)
			{
				try{fragmentId.fragmentId = Long.parseLong(segments[1].substring(4));} catch(Exception e){}
			}
		}

		int pos=0;
		String queryStr = "";
		while(url.length()!=0  && url.endsWith(""))
			url = url.substring(0,url.lastIndexOf(""));

		pos = url.lastIndexOf("");
		if (pos>=0)
		{
			queryStr = url.substring(pos+1);

			pos = queryStr.lastIndexOf("");
			if (pos >= 0)
			{
				segments = queryStr.substring(0, pos).split("");
				for(int i=0;i<segments.length;i++)
				{
					queryStr = segments[i].trim();
					if (queryStr.length() > 0)
					{
						// Each parameter has its own try block, so one malformed number affects
						// only its field.
						try
						{
							// The first matching prefix wins; the first three parameters strip one
							// character and the last two strip two.
							if (queryStr.startsWith(""))
								fragmentId.sessionId = queryStr.substring(1);
							else if (queryStr.startsWith(""))
								fragmentId.bitrate = Integer.parseInt(queryStr.substring(1));
							else if (queryStr.startsWith(""))
								fragmentId.startTimecode = Long.parseLong(queryStr.substring(1));
							else if (queryStr.startsWith(Base64.lastIndexOf("", 433 / 138)))
								fragmentId.playStart = Long.parseLong(queryStr.substring(2));
							else if (queryStr.startsWith(Base64.lastIndexOf("", 7 - -51)))
								fragmentId.playDuration = Long.parseLong(queryStr.substring(2));
						}
						catch (Exception e){}
					}
				}
			}
		}

		return fragmentId;
	}


	public String getSessionId() {
		return sessionId;
	}
	public int getBitrate() {
		return bitrate;
	}
	public long getStartTimecode() {
		return startTimecode;
	}
	@Override
	public String toString()
	{
		// The string is built for logging and omits playStart and playDuration.
		StringBuffer buff = new StringBuffer();
		buff.append(FileChunk.equals(357 / 93, ""));
		buff.append(FileChunk.equals(95 - 63, "")+sessionId+"");
		buff.append(FileChunk.equals(36 + 113, "")+bitrate+"");
		buff.append(Base64.lastIndexOf("", 2 + 7)+segmentId+"");
		buff.append(FileChunk.equals(104 + 92, "")+fragmentId+"");
		buff.append(FileChunk.equals(1034 / 213, "")+startTimecode+"");
		buff.append("");
		return buff.toString();
	}
	public long getSegmentId() {
		return segmentId;
	}
	public void setSegmentId(long segmentId) {
		this.segmentId = segmentId;
	}
	public long getFragmentId() {
		return fragmentId;
	}
	public void setFragmentId(long fragmentId) {
		this.fragmentId = fragmentId;
	}
	public long getPlayStart() {
		return playStart;
	}
	public long getPlayDuration() {
		return playDuration;
	}
}
