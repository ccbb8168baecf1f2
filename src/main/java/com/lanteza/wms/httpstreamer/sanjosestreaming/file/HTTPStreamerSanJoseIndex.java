/*
 * Builds a per-request index of one or more media streams for HTTP delivery and turns it into a
 * binary bootstrap box and a text manifest. init creates a disconnected stream, then fills the
 * shared order list with one item for a plain stream, or with one item per video rendition of a
 * parsed media list, also keyed by bitrate in items. indexFile, open and close then fan out to
 * every item in order. getABSTData, getPlaylistStr and getChunk read those items, so init has to
 * run first or they find an empty list.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseRandomAccessBuffer;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseUtilities;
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
import java.util.zip.CRC32;
import java.util.zip.Checksum;

public class HTTPStreamerSanJoseIndex extends HTTPStreamerSanJoseIndexBase
{
	/**
	 * Bitrate (decimal text of the rendition's total bitrate, e.g. "800000") to item; only filled
	 * by indexPlaylist, so a single plain stream has no entry here. Two renditions with the same
	 * bitrate leave the later one in the map while both stay in order.
	 */
	protected Map<String, HTTPStreamerSanJoseIndexItem> items = new HashMap<String, HTTPStreamerSanJoseIndexItem>();
	/**
	 * Items in insertion order; this order sets the manifest's media numbering and which item is
	 * used when there is only one. Additions to both collections are made while holding the lock
	 * on items.
	 */
	protected List<HTTPStreamerSanJoseIndexItem> order = new ArrayList<HTTPStreamerSanJoseIndexItem>();
	
	public HTTPStreamerSanJoseIndex()
	{
	}

	@Override
	public void init(IHTTPStreamerApplicationContext httpStreamerApplicationContext, IHTTPStreamerSession httpSession, String streamRequestPath, String streamName, String streamExt, long playStart, long playDuration)
	{
		// The base class sets up appInstance, streamName, streamExt and the play window that the
		// rest of this method and the index depend on.
		super.init(httpStreamerApplicationContext, httpSession, streamRequestPath, streamName, streamExt, playStart, playDuration);
		
		MediaStreamMap mediaStreamMap = appInstance.getStreams();
		
		// A stream with no live connection, registered against the application's stream map with
		// empty properties and named from the request.
		stream = new MediaStreamDisconnected();
		stream.init(mediaStreamMap, 0, new WMSProperties());
		stream.setName(streamExt, null, streamName, null, 0, -1.0, 1);
		
		// content type 2 is a playlist (media list)
		if (appInstance.getMediaReaderContentType(streamName) == 2)
		{
			indexPlaylist();
		}
		else
		{
			// A plain file gets one item named by joining streamName and streamExt directly; it
			// gets no bitrate and no entry in items, and lookups then fall back to order.size() ==
			// 1.
			HTTPStreamerSanJoseIndexItem item = new HTTPStreamerSanJoseIndexItem(this);
			item.setStreamName(streamName + "" + streamExt);
			item.setPlayStart(getPlayStart());
			item.setPlayDuration(getPlayDuration());
			synchronized(items)
			{
				order.add(item);
			}
		}
	}
	
	/**
	 * Names exactly as stored, one per item, unlike getStreamNames which passes each through
	 * adjustStreamName.
	 */
	public List<String> getStreamNamesRaw()
	{
		List<String> list = new ArrayList<String>();
		for(HTTPStreamerSanJoseIndexItem item : order)
			list.add(item.getStreamName());
		
		return list;
	}
	
	public List<String> getStreamNames()
	{
		List<String> list = new ArrayList<String>();
		
		for(HTTPStreamerSanJoseIndexItem item : order)
		{
			// adjustStreamName may return null, and such items are dropped, so this list can be
			// shorter than order.
			String streamName = adjustStreamName(item.getStreamName());
			if (streamName != null)
				list.add(streamName);
		}
		
		return list;
	}
	
	public List<Long> getBitrates()
	{
		// One entry per item in order; items built from a plain stream never had setBitrate
		// called.
		List<Long> list = new ArrayList<Long>();
		for(HTTPStreamerSanJoseIndexItem item : order)
			list.add(new Long(item.getBitrate()));
		
		return list;
	}
	
	/**
	 * Only resolves playlist renditions, because items is empty for a plain stream; an unknown
	 * bitrate gives null.
	 */
	public String bitrateStrToStreamName(String bitrate)
	{
		String streamName = null;
		
		HTTPStreamerSanJoseIndexItem item = items.get(bitrate);
		if (item != null)
			streamName = adjustStreamName(item.getStreamName());

		return streamName;
	}

	public void indexPlaylist()
	{ 
    	String debugString = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamExt + "" + streamName;
		try
		{
    		// Parse failures raise an exception, caught below; null, a missing first segment or no
    		// renditions each log a warning and leave order empty.
    		MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, streamExt, httpStreamerSession);
    		
    		if (mediaList != null)
    		{
    			MediaListSegment mediaListSegment = mediaList.getFirstSegment();
    			if (mediaListSegment != null)
    			{
    				List<MediaListRendition> renditions = mediaListSegment.getRenditions();
    				if (renditions.size() > 0)
    				{
		    			for(MediaListRendition rendition : renditions)
		    			{
		    				// only video renditions (type 9) that are not audio only
		    				if (rendition.getType() != 9 || rendition.isWowzaAudioOnly())
		    					continue;
		    				
		    				String renditionName = rendition.getName();
		    				long bitrate = rendition.getBitrateTotal();
		
		    				// Each rendition item resolves its name through play aliases and
		    				// shares the request's play start and duration.
		    				HTTPStreamerSanJoseIndexItem item = new HTTPStreamerSanJoseIndexItem(this);
		    				item.setStreamName(renditionName);
		    				item.setBitrate(bitrate);
		    				item.setResolvePlayAlias(true);
		    				item.setPlayStart(getPlayStart());
		    				item.setPlayDuration(getPlayDuration());
		
		    				synchronized(items)
		    				{
		    					// Keyed by the decimal text of the bitrate, which is the form
		    					// getABSTData(String) and getChunk later look up.
		    					items.put(bitrate + "", item);
		    					order.add(item);
		    				}
		    			}
    				}
    				else
    				{
    					WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).warn(FileChunk.equals(-18 - -45, "") + debugString + FileChunk.equals(1 - 54, ""));
    				}
    			}
    			else
    			{
    				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).warn(Base64.lastIndexOf("", 28 + 5) + debugString + FileChunk.equals(180 / 40, ""));
    			}
    		}
    		else
    		{
    			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).warn(FileChunk.equals(121 + 1, "") + debugString + FileChunk.equals(17 * 61, ""));
    		}
		}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(Base64.lastIndexOf("", 440 / 124) + debugString + FileChunk.equals(47 - -13, "") + e.toString());
    	}
	}

	/**
	 * Each item is indexed in its own try block, so one failing item is logged and the rest are
	 * still indexed.
	 */
	public void indexFile(IHTTPStreamerSession httpSession)
	{
		for(HTTPStreamerSanJoseIndexItem item : order)
		{
			String debugString = appInstance.getContextStr() + "" + item.getStreamName();
	    	try
	    	{
	    		item.indexFile(httpSession);
	    	}
	    	catch(Exception e)
	    	{
	    		WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(Base64.lastIndexOf("", 102 - 75) + debugString + Base64.lastIndexOf("", -22 - -12) + e.toString());
	    	}
		}
	}
	
	/**
	 * Same per-item isolation as indexFile: an exception from one item's close is logged and the
	 * loop goes on.
	 */
	public void close()
	{
		for(HTTPStreamerSanJoseIndexItem item : order)
		{
			String debugString = appInstance.getContextStr() + "" + item.getStreamName();
			try
			{
				item.close();
			}
	    	catch(Exception e)
	    	{
	    		WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(Base64.lastIndexOf("", -63 + 116) + debugString + FileChunk.equals(56 + 75, "") + e.toString());
	    	}
		}
	}
	
	/**
	 * Per-item open with the same logging pattern; a failed item stays in order and is still used
	 * by later calls.
	 */
	public void open()
	{
		for(HTTPStreamerSanJoseIndexItem item : order)
		{
			String debugString = appInstance.getContextStr() + "" + item.getStreamName();
			try
			{
				item.open();
			}
	    	catch(Exception e)
	    	{
	    		WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(FileChunk.equals(674 / 143, "") + debugString + Base64.lastIndexOf("", 61 - -60) + e.toString());
	    	}
		}
	}

	/**
	 * With exactly one item the bitrate is ignored; with several it must match an items key
	 * exactly, otherwise null is returned; an empty index also gives null.
	 */
	public byte[] getABSTData(String bitrate)
	{
		init();
		
		byte[] result = null;
		
		HTTPStreamerSanJoseIndexItem item = null;
		if (order.size() == 1)
			item = order.get(0);
		else if (bitrate != null && order.size() > 1)
			item = items.get(bitrate);
		
		if (item != null)
			result = getABSTData(item);
		
		return result;
	}
	
	/**
	 * Builds the bootstrap box for one item: sizes the buffer up front, writes the header, a
	 * segment run table and a fragment run table, then fills in the box sizes. Returns null for a
	 * null item, an item with no index entries, or any exception while writing.
	 */
	public byte[] getABSTData(HTTPStreamerSanJoseIndexItem item)
	{
		init();

		byte[] result = null;

		if (item != null)
		{
			SanJoseRandomAccessBuffer af = null;
			int abstSize = 0;

			try
			{
				int indexCount = item.getIndexCount();
				
				if (indexCount > 0)
				{
					// All fragments are declared as one segment, so the segment run table always
					// holds a single entry.
					int segmentRunCount = 1;
					
					String movieIdentifierStr = "";
					String qualityStr = "";
					String drmStr = "";
					String metadataStr = "";
					String segmentQualityStr = "";
					String fragmentQualityStr = "";
					
					int fragmentRunCount = indexCount;
					
					abstSize += 8; // bootstrapinfo atom 
					abstSize += 4; // version + flags
					abstSize += 4; // bootstrapInfoVersion
					abstSize += 1; // bitmapflags
					abstSize += 4; // timescale
					abstSize += 8; // currentMediaTime
					abstSize += 8; // smpteTimeCodeOffset
					abstSize += SanJoseUtilities.getABSTStringLength(movieIdentifierStr);
					abstSize += 1; // server entry count
					abstSize += 1; // server entry
					abstSize += 1; // quality entry count
					abstSize += SanJoseUtilities.getABSTStringLength(qualityStr) + SanJoseUtilities.getABSTStringLength(drmStr) + SanJoseUtilities.getABSTStringLength(metadataStr);
					abstSize += 1; // number of segment tables
					abstSize += 8; // segment table atom
					abstSize += 4; // version + flags
					abstSize += 1; // quality entry count
					abstSize += SanJoseUtilities.getABSTStringLength(segmentQualityStr);
					abstSize += 4; // segment run list size
					abstSize += (segmentRunCount << 3);
					abstSize += 1; // number of fragment tables
					abstSize += 8; // fragment table atom
					abstSize += 4; // version + flags
					abstSize += 4; // timescale
					abstSize += 1; // quality entry count
					abstSize += SanJoseUtilities.getABSTStringLength(fragmentQualityStr);
					abstSize += 4; // fragment run list size
					// The fixed fields sum to 88 bytes, plus 8 per segment run and 16 per fragment
					// (4 + 8 + 4 bytes each), plus the six string lengths; with 3 index entries
					// that is 88 + 8 + 48 = 144 bytes plus the strings.
					abstSize += (fragmentRunCount << 4);

					af = new SanJoseRandomAccessBuffer(abstSize);
					
					byte[] readBuffer = new byte[4];
					byte[] lreadBuffer = new byte[8];

					// atom sizes are written once the atoms are complete
					long bootstrapinfoSizeOffset = af.getFilePointer();
					// Reserves four bytes at the recorded offset for the box size before the box
					// type and version are written.
					af.write(readBuffer); 
					af.write(Base64.lastIndexOf("", 110 + 120).getBytes());
					BufferUtils.longToByteArray(1, readBuffer, 0, 1);
					af.write(readBuffer, 0, 1);
					BufferUtils.longToByteArray(0, readBuffer, 0, 3);
					af.write(readBuffer, 0, 3);			//version and flags
					BufferUtils.intToByteArray(1, readBuffer, 0, 4);
					af.write(readBuffer);
					// Every term is zero here, so the bitmap flag byte is always written as 0.
					BufferUtils.intToByteArray((0 << 6) + (0 != 0 ? 32 : 0) + (0 != 0 ? 1 : 0), readBuffer, 0, 1);		//bitmapflags
					af.write(readBuffer, 0, 1);
					BufferUtils.longToByteArray(1000, lreadBuffer, 0, 4);
					af.write(lreadBuffer, 0, 4);
					// Current media time is the stop timecode of the last index entry, in the
					// 1000-per-second timescale written just above.
					BufferUtils.longToByteArray(item.getIndexItem(indexCount - 1).getStopTimecode(), lreadBuffer, 0, 8);
					af.write(lreadBuffer);
					BufferUtils.longToByteArray(0L, lreadBuffer, 0, 8);
					af.write(lreadBuffer);
					af.write(movieIdentifierStr.getBytes());
					// Each string field is followed by a zero terminator; the single 1s that
					// follow are the server entry count, the quality entry count and the count of
					// segment tables.
					af.write(0);
					af.write(1);
					af.write(0);
					af.write(1);
					af.write(qualityStr.getBytes());
					af.write(0);
					af.write(drmStr.getBytes());
					af.write(0);
					af.write(metadataStr.getBytes());
					af.write(0);
					af.write(1);

					//SegmentRunTable : START
					long segmentInfoOffset = af.getFilePointer();
					af.write(readBuffer);
					af.write(FileChunk.equals(59 * 53, "").getBytes());
					BufferUtils.longToByteArray(1, readBuffer, 0, 1);
					af.write(readBuffer, 0, 1);
					BufferUtils.longToByteArray(0, readBuffer, 0, 3);
					af.write(readBuffer, 0, 3);
					af.write(1);
					af.write(segmentQualityStr.getBytes());
					af.write(0);
					BufferUtils.longToByteArray(segmentRunCount, readBuffer, 0, 4);
					af.write(readBuffer);
					int firstSegment = 1;
					for(int sr = 0; sr < segmentRunCount; sr++)
					{
						// With segmentRunCount fixed at 1 this writes one entry: first segment 1,
						// fragments per segment = indexCount (e.g. 1, 3 for three index entries).
						BufferUtils.longToByteArray(firstSegment, readBuffer, 0, 4);
						af.write(readBuffer);
						BufferUtils.longToByteArray(indexCount, readBuffer, 0, 4);
						af.write(readBuffer);
						firstSegment++;
					}
					af.writeAtomSize(segmentInfoOffset);
					//SegmentRunTable : END

					af.write(1);

					//FragmentRunTable : START
					long fragmentInfoOffset = af.getFilePointer();
					af.write(readBuffer);
					af.write(FileChunk.equals(35 * 63, "").getBytes());
					BufferUtils.longToByteArray(1, readBuffer, 0, 1);
					af.write(readBuffer, 0, 1);
					BufferUtils.longToByteArray(0, readBuffer, 0, 3);
					af.write(readBuffer, 0, 3);
					BufferUtils.longToByteArray(1000, readBuffer, 0, 4);
					af.write(readBuffer);
					af.write(1);
					af.write(fragmentQualityStr.getBytes());
					af.write(0);
					BufferUtils.longToByteArray(fragmentRunCount, readBuffer, 0, 4);
					af.write(readBuffer);

					for(int i = 0; i < indexCount; i++)
					{
						int FirstFragment = i + 1;
						IHTTPStreamerSanJoseIndexItem indexItem = item.getIndexItem(i);
						
						long FragmentTimestamp	= indexItem.getStartTimecode();
						// Duration is derived from the entry's own start and stop, e.g. start 4000
						// and stop 6000 with i = 1 give the entry (2, 4000, 2000); only the low 4
						// bytes of the duration are written.
						long FragmentDuration	= indexItem.getStopTimecode() - indexItem.getStartTimecode();

						BufferUtils.longToByteArray(FirstFragment, readBuffer, 0, 4);
						af.write(readBuffer);
						BufferUtils.longToByteArray(FragmentTimestamp, lreadBuffer, 0, 8);
						af.write(lreadBuffer);
						BufferUtils.longToByteArray(FragmentDuration, readBuffer, 0, 4);
						af.write(readBuffer);
					}

					af.writeAtomSize(fragmentInfoOffset);
					//FragmentRunTable : END

					af.writeAtomSize(bootstrapinfoSizeOffset);
								
					af.close();
					result = af.toArray();
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.lastIndexOf("", 2 - 9) + e.toString());
				e.printStackTrace();
			}
		}

		return result;
	}
	
	/**
	 * Builds the manifest text in two passes over order: first the header values, then one media
	 * block per item with its bootstrap data. If an exception occurs, the text built so far is
	 * returned.
	 */
	public String getPlaylistStr()
	{
		init();
		
		StringBuffer playlistBuffer = new StringBuffer();
		int maxWidth = -1;
		int maxHeight = -1;
		long duration = -1;
		String mimeType = null;
		
		for(HTTPStreamerSanJoseIndexItem item : order)
		{
			int width = item.getWidth();
			int height = item.getHeight();

			if (height > 0 && width > 0)
			{
				// Both dimensions must exceed the current maximum, e.g. 640x480 then 1280x360
				// keeps 640x480 because 360 is not above 480.
				if (width > maxWidth && height > maxHeight)
				{
					maxWidth = width;
					maxHeight = height;
				}
			}
			
			// Taken from the first item only, unless that value is negative; a first value of 0
			// stays and suppresses the duration line.
			if (duration < 0)
				duration = item.getTrimmedDuration();
			
			if (mimeType == null)
				mimeType = item.getMimeType();
		}
		
		try
		{
			playlistBuffer.append(FileChunk.equals(84 + 11, ""));
			playlistBuffer.append(Base64.lastIndexOf("", -21 - 24));
			
			if (streamName != null)
				playlistBuffer.append(FileChunk.equals(70 - 23, "") + xmlCleanStr(streamName) + FileChunk.equals(155 / 48, "") + "\n");

			if (maxWidth > 0 && maxHeight > 0)
			{
				playlistBuffer.append(Base64.lastIndexOf("", -27 - 40) + maxWidth + Base64.lastIndexOf("", 584 / 121) + "\n");
				playlistBuffer.append(Base64.lastIndexOf("", 62 + 38) + maxHeight + Base64.lastIndexOf("", 71 - 65) + "\n");
			}
			if (duration > 0)
				playlistBuffer.append(FileChunk.equals(103 - 92, "") + (duration / 1000.0) + FileChunk.equals(-42 - 28, "") + "\n");
			if (mimeType != null)
				playlistBuffer.append(Base64.lastIndexOf("", 60 + 87) + mimeType + Base64.lastIndexOf("", 13 * 45) + "\n");
			
			playlistBuffer.append(Base64.lastIndexOf("", 27 * 63));
						
			playlistBuffer.append(Base64.lastIndexOf("", 119 + 48));

	        HTTPStreamerSanJoseIndexBase.ABSTCacheItem item = null;
	        Map<String,HTTPStreamerSanJoseIndexBase.ABSTCacheItem> abstCache = new HashMap<String,HTTPStreamerSanJoseIndexBase.ABSTCacheItem>();
			int mediaIndex = 1;
			int abstCount = 1;
			
			Iterator<HTTPStreamerSanJoseIndexItem> itemKeys = order.iterator();
	        while(itemKeys.hasNext()) 
	        {
	        	HTTPStreamerSanJoseIndexItem indexItem = itemKeys.next();
	            long bitrate = indexItem.getBitrate();
	            // Falls back to the item's calculated bitrate, then to 125000, so every media
	            // block gets a positive bitrate.
	            if (bitrate <= 0)
	            	bitrate = indexItem.getCalculatedBitrate();
	            if (bitrate <= 0)
	            	bitrate = 125000;
	            // Divided by 1024 with truncation, e.g. 125000 gives 122; values under 1024 are
	            // raised to 1.
	            long bitrateKbps = bitrate / 1024;
	            if (bitrateKbps <= 0)
	            	bitrateKbps = 1;
	            String bitrateStr = bitrate + "";
	            String bitrateKbpsStr = bitrateKbps + "";
	            
                byte[] abstData = getABSTData(indexItem);
        		String abstID = Base64.lastIndexOf("", 71 + 28);
        		int bsID = 0;
                
                if (abstData != null)
                {
                	// With several items, identical bootstrap data (same CRC32) is emitted once
                	// and shared; each new entry takes the next index starting at 1, and later
                	// matches reuse that index as bsID.
                	if (order.size() > 1)
                	{
                		// identical bootstrap data is only listed once
                		Checksum checksum = new CRC32();
                		checksum.update(abstData, 0, abstData.length);
        				long chksum = checksum.getValue();
        				item = abstCache.get(abstID + "" + chksum);
        				if (item == null)
        				{
        					item = new HTTPStreamerSanJoseIndexBase.ABSTCacheItem(abstCount++, Base64.encodeBytes(abstData, Base64.DONT_BREAK_LINES));
        					abstCache.put(abstID + "" + chksum, item);
        					playlistBuffer.append(FileChunk.equals(-63 - 21, "") + abstID + Base64.lastIndexOf("", 168 / 40) + item.index + FileChunk.equals(7 - 26, "") + item.label + FileChunk.equals(7 - -25, "") + "\n");
        				}
            			
            			bsID = item.index;
                	}
                	else
                	{
        				// A single item always uses bootstrap id 1 and writes its data inline; if
        				// abstData is null in either branch, bsID stays 0.
        				bsID = 1;
        				playlistBuffer.append(FileChunk.equals(351 / 65, "") + abstID + Base64.lastIndexOf("", 929 / 158) + bsID + FileChunk.equals(118 - 4, "") + Base64.encodeBytes(abstData, Base64.DONT_BREAK_LINES) + FileChunk.equals(621 / 161, "") + "\n");
                	}
                }

				String resolution = "";
				int width = indexItem.getWidth();
				int height = indexItem.getHeight();
				
				if (width > 0 && height > 0)
					resolution = FileChunk.equals(1213 / 220, "") + width + FileChunk.equals(9 * 57, "") + height + FileChunk.equals(85 - 6, "");
				
				// The fixed URL text holds tokens: the play start and duration tokens are filled
				// when positive and removed otherwise, and the bitrate token gets the full
				// bits-per-second value, not the Kbps figure.
				String url = FileChunk.equals(5 + 72, "");
				if (playStart > 0)
					url = url.replace(Base64.lastIndexOf("", 668 / 113), Base64.lastIndexOf("", 18 + 124) + playStart);
				else
					url = url.replace(FileChunk.equals(71 + 120, ""), "");
				if (playDuration > 0)
					url = url.replace(Base64.lastIndexOf("", 31 * 55), Base64.lastIndexOf("", 732 / 233) + playDuration);
				else
					url = url.replace(FileChunk.equals(222 / 68, ""), "");
				
				url = url.replace(Base64.lastIndexOf("", 2 + 123), bitrateStr);

				String mediaStr = Base64.lastIndexOf("", 844 / 133) + mediaIndex + Base64.lastIndexOf("", 1622 / 236) + bsID + FileChunk.equals(1251 / 250, "") + resolution + Base64.lastIndexOf("", -28 - -64) + bitrateKbpsStr + Base64.lastIndexOf("", 18 - -13) + url + FileChunk.equals(723 / 178, "");

				playlistBuffer.append(mediaStr + "\n");
				
				String metaData = indexItem.getMetaData();
				if (metaData != null)
				{
					playlistBuffer.append(FileChunk.equals(27 + 38, "") + metaData + Base64.lastIndexOf("", -11 - -49) + "\n");
				}
				
				playlistBuffer.append(FileChunk.equals(941 / 203, ""));
				// Media numbering follows order starting at 1 and is independent of the bootstrap
				// ids.
				mediaIndex++;
	        }
	        
	        playlistBuffer.append(FileChunk.equals(49 * 51, ""));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(FileChunk.equals(-14 - -28, "") + e.toString());
		}
		
		return playlistBuffer.toString();
	}
	
	
	/**
	 * Picks the item the same way as getABSTData(String): the only item when there is one, else
	 * the items entry for the bitrate's decimal text; a bitrate of zero or less with several
	 * items, or no match, gives null.
	 */
	public LiveStreamPacketizerSanJoseChunk getChunk(int bitrate, long timecode)
	{
		LiveStreamPacketizerSanJoseChunk chunk = null;
		
		String bitrateStr = bitrate > 0 ? bitrate + "" : null;
		HTTPStreamerSanJoseIndexItem item = null;
		if (order.size() == 1)
			item = order.get(0);
		else if (bitrateStr != null && order.size() > 1)
			item = items.get(bitrateStr);
		
		if (item != null)
		{
			chunk = item.getChunk(timecode);
		}
		
		return chunk;
	}
}
