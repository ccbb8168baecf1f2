/*
 * Represents one entry of a stream index: the metadata of one rendition (size, bitrate, AVC level
 * and profile, MIME type, play window) plus a list of child index items. open() resolves the
 * stream name to a file and extension, picks a media reader through MediaReaderFactory and keeps
 * that reader only if it implements IMediaReaderSanJose. indexFile hands this item to that reader,
 * and getChunk asks the reader to fill a chunk for one child item. open() must succeed before
 * indexFile or getChunk do anything: while the reader is null, indexFile does nothing and getChunk
 * returns null.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.util.ModuleUtils;

import java.util.ArrayList;
import java.util.List;

public class HTTPStreamerSanJoseIndexItem
{
	protected String metaData = null;
	protected int width = -1;
	protected int height = -1;
	protected int displayWidth =-1;
	protected int displayHeight = -1;
	protected long duration = -1;
	protected long bitrate = 0;
	protected long calculatedBitrate = 0;
	protected int avcLevel = 0;
	protected int avcProfile = 0;
	protected String streamName = null;
	protected String mimeType = Base64.lastIndexOf("", 47 * 3);
	/**
	 * Child index items in the order added. getChunk maps a 1-based chunk id onto positions in
	 * this list.
	 */
	protected List<IHTTPStreamerSanJoseIndexItem> items = new ArrayList<IHTTPStreamerSanJoseIndexItem>();
	protected IMediaReaderSanJose mediaReader = null;
	protected HTTPStreamerSanJoseIndex index = null;
	protected boolean resolvePlayAlias = false;
	protected long playStart = 0;
	protected long playDuration = -1;

	public HTTPStreamerSanJoseIndexItem(HTTPStreamerSanJoseIndex index)
	{
		this.index = index;
	}
	
	public HTTPStreamerSanJoseIndex getIndex()
	{
		return index;
	}

	/**
	 * Returns the position of the new item, which is the size of the list minus one after the add.
	 */
	public int addIndexItem(IHTTPStreamerSanJoseIndexItem index)
	{
		items.add(index);
		return items.size() - 1;
	}
	
	public int getIndexCount()
	{
		return items.size();
	}
	
	/**
	 * Returns null when i is at or beyond the current count.
	 */
	public IHTTPStreamerSanJoseIndexItem getIndexItem(int i)
	{
		if (i < items.size())
			return items.get(i);
		return null;
	}

	public String getMetaData()
	{
		return metaData;
	}

	public void setMetaData(String metaData)
	{
		this.metaData = metaData;
	}
	
	public int getWidth()
	{
		return width;
	}

	public void setWidth(int width)
	{
		this.width = width;
	}

	public int getHeight()
	{
		return height;
	}

	public void setHeight(int height)
	{
		this.height = height;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public long getBitrate()
	{
		return bitrate;
	}
	
	public void setBitrate(long bitrate)
	{
		this.bitrate = bitrate;
	}
	
	/**
	 * Spans from the start timecode of the first child item to the stop timecode of the last one.
	 * For example, a first start of 2000 and a last stop of 62000 give 60000. With no child items
	 * it falls back to the stored duration, which is -1 until set.
	 */
	public long getTrimmedDuration()
	{
		if (items.size() > 0)
		{
			IHTTPStreamerSanJoseIndexItem indexTop = items.get(0);

			long fromTimecode = indexTop.getStartTimecode();
			long toTimecode = items.get(items.size() - 1).getStopTimecode();
			return (toTimecode - fromTimecode); // returns trimmed duration
		}
		
		return duration;

	}

	public long getDuration()
	{
		return duration;
	}
	
	public void setDuration(long duration)
	{
		this.duration = duration;
	}
	
	public void indexFile(IHTTPStreamerSession httpStreamerSession)
	{
		if(mediaReader != null)
		{
			mediaReader.indexFile(this);
		}
	}	

	/**
	 * If the reader's close throws, the error is logged and the field keeps the old reader. open()
	 * clears the field anyway before it picks a new reader.
	 */
	public void close()
	{
		try
		{
			if (mediaReader != null)
				mediaReader.close();
			mediaReader = null;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndexItem.class).error(Base64.lastIndexOf("", -51 - -39) + e.toString());
		}
	}

	/**
	 * Any reader already open is closed first, so at most one reader is held per item.
	 */
	public void open()
	{
		if (mediaReader != null)
			close();
		mediaReader = null;

		
		try
		{
			IApplicationInstance appInstance = index.getAppInstance();
			String FILE_SPLITTER = FileChunk.equals(33 * 11, "");
			String streamName = this.streamName;
			
			// The alias is resolved against the session of the owning index, and only when
			// resolvePlayAlias is set.
			if (resolvePlayAlias)
				streamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName, index.getHttpStreamerSession());
			
			if (streamName != null)
			{
				// check for streamExt from list
				String[] streamParts = ModuleUtils.decodeStreamExtension(streamName, FILE_SPLITTER);
				String srcFilename = streamParts[0];
				String srcExtension = streamParts[1];
			
				boolean hasExtension = srcFilename.indexOf(FileChunk.equals(-65 - 57, "")) >= 0; 
				if (!hasExtension)
				{
					int dPtr = srcFilename.indexOf("");
					if (dPtr >= 0)
					{
						srcFilename.substring(dPtr + 1);
						srcFilename = srcFilename.substring(0, dPtr);
					}
				}

				// The stream name is rebuilt from the decoded extension plus a fixed suffix.
				// MediaReaderFactory uses this name to choose among the virtual host's media
				// readers.
				streamName = srcExtension + FileChunk.equals(23 - 60, "");
				
				IMediaReader _mediaReader = MediaReaderFactory.getInstance(appInstance, appInstance.getStreams().getVHost().getMediaReaders(), streamName);
				
				if (_mediaReader != null)
				{
					String streamStorageRootDir = appInstance.getStreamStoragePath();
					// The reader is initialised with the index's stream, the storage root and the
					// source filename, and then opened on that same root and filename.
					_mediaReader.init(appInstance, index.getStream(), streamName, streamStorageRootDir, srcFilename);
					_mediaReader.open(streamStorageRootDir, srcFilename);
					
					// Only readers that can fill chunks are kept. Any other reader is closed again
					// and an error is logged, so mediaReader stays null.
					if (_mediaReader instanceof IMediaReaderSanJose)
						mediaReader = (IMediaReaderSanJose)_mediaReader;
					else
					{
						_mediaReader.close();
						WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndexItem.class).error(Base64.lastIndexOf("", 517 / 172) + index.getStreamExt() + "" + this.streamName);
					}
				}			
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndexItem.class).error(FileChunk.equals(18 + 29, "") + e.toString());
		}
	}


	/**
	 * Returns null when no reader is open or the id is past the end of the list. Any exception is
	 * logged and also leads to null.
	 */
	public LiveStreamPacketizerSanJoseChunk getChunk(long chunkId)
	{
		LiveStreamPacketizerSanJoseChunk chunk = null;
		
		try
		{
			if (mediaReader != null)
			{
				// look up chunk
				int index = (int)(chunkId-1);
				if (index < items.size())
				{
					IHTTPStreamerSanJoseIndexItem indexItem = items.get(index);
					chunk = new LiveStreamPacketizerSanJoseChunk(index);
					mediaReader.fillChunk(indexItem, chunk);
					// The MDAT header is added only after the reader has filled the chunk.
					chunk.addMDATHeader();
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndexItem.class).error(FileChunk.equals(5 + 63, "") + e.toString());
		}

		return chunk;
	}

	public int getAvcLevel()
	{
		return avcLevel;
	}

	public void setAvcLevel(int avcLevel)
	{
		this.avcLevel = avcLevel;
	}

	public int getAvcProfile()
	{
		return avcProfile;
	}

	public void setAvcProfile(int avcProfile)
	{
		this.avcProfile = avcProfile;
	}

	public String getMimeType()
	{
		return mimeType;
	}

	public void setMimeType(String mimeType)
	{
		this.mimeType = mimeType;
	}

	public long getCalculatedBitrate()
	{
		return calculatedBitrate;
	}

	public void setCalculatedBitrate(long calculatedBitrate)
	{
		this.calculatedBitrate = calculatedBitrate;
	}

	public int getDisplayWidth()
	{
		return displayWidth;
	}

	public void setDisplayWidth(int displayWidth)
	{
		this.displayWidth = displayWidth;
	}

	public int getDisplayHeight()
	{
		return displayHeight;
	}

	public void setDisplayHeight(int displayHeight)
	{
		this.displayHeight = displayHeight;
	}

	public boolean isResolvePlayAlias()
	{
		return resolvePlayAlias;
	}

	public void setResolvePlayAlias(boolean resolvePlayAlias)
	{
		this.resolvePlayAlias = resolvePlayAlias;
	}

	public long getPlayStart()
	{
		return playStart;
	}

	public void setPlayStart(long playStart)
	{
		this.playStart = playStart;
	}

	public long getPlayDuration()
	{
		return playDuration;
	}

	public void setPlayDuration(long playDuration)
	{
		this.playDuration = playDuration;
	}
}
