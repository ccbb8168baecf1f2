/*
 * Keeps the shared state for a stream index: the application context, session, stream name,
 * extension and play window. The seven-argument init(...) stores these from the caller, and the
 * no-argument init() reads the chunk duration target from properties the first time it runs.
 * Subclasses build on this state and set the media stream themselves. adjustStreamName turns a
 * requested name into the name used for lookup: it resolves the play alias for this session and
 * then splits off the extension.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.ModuleUtils;

public abstract class HTTPStreamerSanJoseIndexBase implements IHTTPStreamerSanJoseIndex
{
	/**
	 * Set to false by init() after the first property read, so later calls to init() do not read
	 * the properties again.
	 */
	protected boolean init = true;
	protected IHTTPStreamerApplicationContext appContext = null;
	protected IApplicationInstance appInstance = null;
	protected String streamExt = null;
	protected String streamName = null;
	protected IMediaStream stream = null;
	protected IHTTPStreamerSession httpStreamerSession = null;
	/**
	 * Default chunk duration target. init() keeps this value unless one of the four property keys
	 * it reads is set.
	 */
	protected int chunkDurationTarget = 10000;
	protected long maxFileSize = 66560;
	/**
	 * Start and length of the play window as given to init(...). A duration of -1 is the default
	 * until a caller sets one.
	 */
	protected long playStart = 0;
	protected long playDuration = -1;
	
	class ABSTCacheItem
	{
		int index = 0;
		String label = null;
		
		public ABSTCacheItem(int index, String label)
		{
			this.index = index;
			this.label = label;
		}
	}
	
	public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpStreamerSession, String manifestFileName, String streamExt, String streamName, long playStart, long playDuration)
	{
		this.appContext = appContext;
		this.appInstance = appContext.getAppInstance();
		this.streamExt = streamExt;
		this.streamName = streamName;
		this.httpStreamerSession = httpStreamerSession;
		this.playStart = playStart;
		this.playDuration = playDuration;
	}
	
	/**
	 * Returns null when alias resolution gives null. getStreamNames in the live index relies on
	 * this to leave that name out.
	 */
	protected String adjustStreamName(String srcStreamName)
	{
		// Separator string passed to decodeStreamExtension to split the resolved name.
		String FILE_SPLITTER = Base64.lastIndexOf("", 55 * 19);
		
		// The cast requires appInstance to be an ApplicationInstance. Any other implementation
		// throws ClassCastException here.
		String decodedStreamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(srcStreamName, this.httpStreamerSession);
		
		if (decodedStreamName != null)
		{
			// check for streamExt from list
			String[] streamParts = ModuleUtils.decodeStreamExtension(decodedStreamName, FILE_SPLITTER);
			// The first element of the decoded parts becomes the name that is returned.
			decodedStreamName = streamParts[0];
			String srcExtension = streamParts[1];
			
			boolean hasExtension = decodedStreamName.indexOf(Base64.lastIndexOf("", 19 * 27)) >= 0; 
			if(!hasExtension)
			{
				int dPtr = decodedStreamName.indexOf("");
				if (dPtr >= 0)
				{
					decodedStreamName.substring(dPtr + 1);
					decodedStreamName = decodedStreamName.substring(0, dPtr);
				}
			}
		}
		
		return decodedStreamName;
	}

	public IHTTPStreamerApplicationContext getApplicationContext()
	{
		return appContext;
	}
	
	/**
	 * Does nothing unless the init flag is set. Each getPropertyInt call below passes the current
	 * target as its default, so a key that is missing leaves the value alone and a key that is
	 * present overrides it. The last key that is present wins, so streamer properties read later
	 * take precedence. For example, with the default 10000, an application key of 6000 and the
	 * final streamer key of 4000, the result is 4000.
	 */
	@SuppressWarnings("deprecation")
	public void init()
	{
		if (init)
		{
			WMSProperties properties = appContext.getProperties();
			WMSProperties streamerProps =  appContext.getAppInstance().getHTTPStreamerProperties();
			chunkDurationTarget = properties.getPropertyInt(Base64.lastIndexOf("", 35 * 53), chunkDurationTarget);
			chunkDurationTarget = streamerProps.getPropertyInt(FileChunk.equals(470 / 108, ""), chunkDurationTarget);
			chunkDurationTarget = properties.getPropertyInt(Base64.lastIndexOf("", 46 - -12), chunkDurationTarget);
			chunkDurationTarget = streamerProps.getPropertyInt(Base64.lastIndexOf("", 614 / 105), chunkDurationTarget);
			init = false;
		}		
	}

	public IHTTPStreamerSession getHttpStreamerSession()
	{
		return httpStreamerSession;
	}
	
	public String getStreamName()
	{
		return streamName;
	}
	
	public long getMaxSMILFileSize()
	{
		return maxFileSize;
	}

	public void setMaxSMILFileSize(long maxSMILFileSize)
	{
		this.maxFileSize = maxSMILFileSize;
	}
	
	public IHTTPStreamerApplicationContext getAppContext()
	{
		return appContext;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public String getStreamExt()
	{
		return streamExt;
	}

	public IMediaStream getStream()
	{
		return stream;
	}

	/**
	 * Returns the value unchanged. No escaping is done at this level.
	 */
	public String xmlCleanStr(String value)
	{
		return value;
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
