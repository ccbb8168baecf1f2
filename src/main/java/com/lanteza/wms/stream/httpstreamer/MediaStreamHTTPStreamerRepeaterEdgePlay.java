/*
 * Live play handler that joins a media caster. init takes the caster type from the parent stream's
 * properties and resolves its definition through the virtual host, along with the application's
 * caster stream map. startPlay and switchPlay register this player before the base play starts,
 * and close unregisters it after the base close, each only when the parent reports media caster
 * play.
 */
package com.lanteza.wms.stream.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.MediaStreamLivePlay;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterPlay;

public class MediaStreamHTTPStreamerRepeaterEdgePlay extends MediaStreamLivePlay
{
	protected String mediaCasterType = Base64.lastIndexOf("", 41 * 49);
	protected MediaCasterItem mediaCasterDef = null;
	
	protected MediaCasterStreamMap mediaCasterStreams = null;
	
	public MediaStreamHTTPStreamerRepeaterEdgePlay()
	{
		super();
	}
	
	public void init(IMediaStream parent, MediaStreamMap streams)
	{
		super.init(parent, streams);
		
		WMSProperties props = getParent().getProperties();
		
		if(props != null)
		{
			// The current field value is the fallback when the key is absent; with null properties
			// it is kept unchanged.
			mediaCasterType = props.getPropertyStr(FileChunk.equals(574 / 98, ""), mediaCasterType);
		}
		
		IApplicationInstance appInstance = streams.getAppInstance();
		
		mediaCasterStreams = appInstance.getMediaCasterStreams();
		// Nothing here is null-checked, so init needs a non-null application instance, virtual
		// host and media caster list or it throws.
		mediaCasterDef = appInstance.getVHost().getMediaCasterList().getMediaCasterDef(mediaCasterType);
		
		// A missing definition is only logged; mediaCasterDef stays null and is still passed to
		// registerPlayer and unregisterPlayer later.
		if(mediaCasterDef == null)
			WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).error(FileChunk.equals(51 * 21, "")+mediaCasterType);
	}
	
	public void startPlay()
	{
		WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(Base64.lastIndexOf("", 3 * 29));

		if(parent.isMediaCasterPlay())
			mediaCasterStreams.registerPlayer(this, mediaCasterDef);
		
		super.startPlay();
	}
	
	public void switchPlay()
	{
		WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(Base64.lastIndexOf("", 3 + 60));

		if(parent.isMediaCasterPlay())
			mediaCasterStreams.registerPlayer(this, mediaCasterDef);

		super.switchPlay();
	}
	
	public void close()
	{
		WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(Base64.lastIndexOf("", 60 - 16));
		
		super.close();
		
		if(parent.isMediaCasterPlay())
			mediaCasterStreams.unregisterPlayer(this, mediaCasterDef);
	}
	
}
