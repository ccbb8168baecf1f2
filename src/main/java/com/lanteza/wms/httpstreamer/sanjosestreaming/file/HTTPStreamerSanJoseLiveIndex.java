/*
 * Builds a live stream index from a media list, holding one entry per video rendition. init(...)
 * first runs the base setup, then creates a disconnected media stream named after the request. It
 * reads the playlist only when the extension's reader content type is 2. Each entry is stored
 * twice: in a map keyed by its bitrate as a decimal string, and in a list that keeps playlist
 * order. The name and bitrate getters read from that list. The file, chunk, playlist and ABST
 * methods do no work here and return nothing or null.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.util.MediaListUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class HTTPStreamerSanJoseLiveIndex extends HTTPStreamerSanJoseIndexBase
{
	/**
	 * Lookup by bitrate string. If two renditions share a bitrate, the map keeps the later one,
	 * while the order list keeps both.
	 */
	protected Map<String, HTTPStreamerSanJoseLiveIndexItem> items = new HashMap<String, HTTPStreamerSanJoseLiveIndexItem>();
	protected List<HTTPStreamerSanJoseLiveIndexItem> order = new ArrayList<HTTPStreamerSanJoseLiveIndexItem>();

	@Override
	public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpStreamerSession, String manifestFileName, String streamExt, String streamName, long playStart, long playDuration)
	{
		// Must run first, because it sets appInstance, which the stream map lookup on the next
		// line needs.
		super.init(appContext, httpStreamerSession, manifestFileName, streamExt, streamName, playStart, playDuration);
		
		MediaStreamMap streamMap = appInstance.getStreams();
		this.stream = new MediaStreamDisconnected();
		this.stream.init(streamMap, 0, new WMSProperties());
		this.stream.setName(streamName, null, streamExt, null, 0, -1, 1);
		
		
		int mediaReaderType = appInstance.getMediaReaderContentType(streamExt);
		// For any other content type no entries are added, so every getter returns an empty list
		// and bitrateStrToStreamName returns null.
		if (mediaReaderType == 2)
			indexPlaylist();
	}
	
	public void indexFile(IHTTPStreamerSession httpStreamerSession)
	{
	}
	
	public void indexPlaylist()
	{
		// Context string naming the application, instance, extension and stream, used in each
		// warning and error below.
		String debugStr = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamExt + "" + streamName; 
		
		MediaListRendition rendition = null;
		try
		{
			MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, streamExt, httpStreamerSession);
			if (mediaList == null)
			{
				String errMessage = FileChunk.equals(72 + 100, "") + debugStr + Base64.lastIndexOf("", 17 * 31);
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseLiveIndex.class).warn(errMessage);
			}
			else
			{
				// Only the first segment of the media list is read. An empty list, a missing
				// segment or a segment with no renditions each logs a warning and leaves the index
				// empty.
				MediaListSegment segment = mediaList.getFirstSegment();
				if (segment == null)
				{
					String errMessage = FileChunk.equals(47 - 37, "") + debugStr + FileChunk.equals(749 / 110, "");
					WMSLoggerFactory.getLogger(HTTPStreamerSanJoseLiveIndex.class).warn(errMessage);
				}
				else
				{
					List<MediaListRendition> renditions = segment.getRenditions();
					if (renditions.size() <= 0)
					{
						String errMessage = FileChunk.equals(21 * 61, "") + debugStr + Base64.lastIndexOf("", -63 - -29);
						WMSLoggerFactory.getLogger(HTTPStreamerSanJoseLiveIndex.class).warn(errMessage);
					}
					else
					{
						Iterator<MediaListRendition> iter = renditions.iterator();
						while(iter.hasNext())
						{
							rendition = iter.next();
							// Skips any rendition whose type is not 9, and any rendition flagged
							// as audio-only, so only those entries are indexed.
							if (rendition.getType() != 9 || rendition.isWowzaAudioOnly())
								continue;
							
							String streamName = rendition.getName();
							long bitrate = rendition.getBitrateTotal();
							
							HTTPStreamerSanJoseLiveIndexItem item = new HTTPStreamerSanJoseLiveIndexItem(this);
							item.setStreamName(streamName);
							item.setBitrate(bitrate);
							
							// The map and the list are updated together under one lock, so both
							// hold the same set of items as each is added.
							synchronized(items)
							{
								// The key is the bitrate in plain decimal, e.g. 800000 becomes
								// "800000".
								String bitrateStr = (bitrate+"");
								items.put(bitrateStr, item);
								order.add(item);
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			// Entries added before the exception stay in the index.
			String errMessage = FileChunk.equals(-37 - 9, "") + debugStr + FileChunk.equals(115 - 50, "") + e.toString();
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(errMessage);
		}
	}
	
	public List<String> getStreamNamesRaw()
	{
		List<String> result = new ArrayList<String>();
		
		Iterator<HTTPStreamerSanJoseLiveIndexItem> iter = order.iterator();
		while(iter.hasNext())
		{
			HTTPStreamerSanJoseLiveIndexItem indexItem = iter.next();
	
			String streamNameRaw = indexItem.getStreamName();
			result.add(streamNameRaw);
		}

		return result;
	}

	/**
	 * Names for which adjustStreamName returns null are dropped. The result can then be shorter
	 * than getBitrates, so positions in the two lists no longer pair up.
	 */
	public List<String> getStreamNames()
	{
		List<String> result = new ArrayList<String>();
		
		Iterator<HTTPStreamerSanJoseLiveIndexItem> iter = order.iterator();
		while(iter.hasNext())
		{
			HTTPStreamerSanJoseLiveIndexItem indexItem = iter.next();
			String streamName = adjustStreamName(indexItem.getStreamName());
			if (streamName != null)
				result.add(streamName);
		}

		return result;
	}

	public List<Long> getBitrates()
	{
		List<Long> result = new ArrayList<Long>();
		
		Iterator<HTTPStreamerSanJoseLiveIndexItem> iter = order.iterator();
		while(iter.hasNext())
		{
			HTTPStreamerSanJoseLiveIndexItem indexItem = iter.next();
			long bitrate = indexItem.getBitrate();
			result.add(new Long(bitrate));
		}
		
		return result;
	}

	/**
	 * Needs the exact decimal string used as the key, e.g. "800000". Any string not stored, such
	 * as "800k", gives null.
	 */
	public String bitrateStrToStreamName(String bitrateStr)
	{
		String streamName = null;
		
		HTTPStreamerSanJoseLiveIndexItem indexItem = items.get(bitrateStr);
		if (indexItem != null)
		{
			String streamNameRaw = indexItem.getStreamName();
			streamName = adjustStreamName(streamNameRaw);
		}
		
		return streamName;
	}
	
	public void open()
	{
	}

	public void close()
	{
	}
	
	public LiveStreamPacketizerSanJoseChunk getChunk(int bitrate, long chunkId)
	{
		return null;
	}

	@Override
	public String getPlaylistStr()
	{
		return null;
	}

	@Override
	public byte[] getABSTData(String name)
	{
		return null;
	}
}
