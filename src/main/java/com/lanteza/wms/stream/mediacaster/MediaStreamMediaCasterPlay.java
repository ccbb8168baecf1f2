/*
 * Plays a live stream whose source is found through a media caster. `init` reads the caster type
 * from the parent stream's properties and looks up its definition in the virtual host's media
 * caster list. `startPlay` and `switchPlay` register this player with the application instance's
 * media caster stream map before they delegate. `close` delegates first and then unregisters. Both
 * `play` methods look up the source stream by an id built from the parent's name, packetizer and
 * repeater, and delegate only when that stream exists.
 */
package com.lanteza.wms.stream.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.MediaStreamLivePlay;

import java.io.OutputStream;

public class MediaStreamMediaCasterPlay extends MediaStreamLivePlay
{
	/**
	 * Default caster type; `init` replaces it with the parent's property value when the parent has
	 * properties.
	 */
	protected String mediaCasterType = Base64.lastIndexOf("", -53 - -40);
	protected MediaCasterItem mediaCasterDef = null;
	protected MediaCasterStreamMap mediaCasterStreams = null;
	
	@Override
	public void init(IMediaStream stream, MediaStreamMap mediaStreamMap)
	{
		super.init(stream, mediaStreamMap);
		
		WMSProperties props = getParent().getProperties();
		if (props != null)
		{
			// The current default is passed as the fallback, so an unset property leaves the type
			// unchanged.
			mediaCasterType = props.getPropertyStr(FileChunk.equals(8 + 104, ""), mediaCasterType); 
		}
		
		IApplicationInstance appInstance = mediaStreamMap.getAppInstance();
		mediaCasterStreams = appInstance.getMediaCasterStreams();		
		
		// If the type is unknown, `mediaCasterDef` stays null and only an error is logged; later
		// register and unregister calls still receive that null definition.
		mediaCasterDef = appInstance.getVHost().getMediaCasterList().getMediaCasterDef(mediaCasterType);
		
		if (mediaCasterDef == null)
		{
			WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).error(FileChunk.equals(597 / 94, "")+mediaCasterType);
		}
	}

	@Override
	public void startPlay()
	{
		WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(Base64.lastIndexOf("", 33 * 63));
						
		// Registration happens only when the parent is flagged as a media caster play, and always
		// before the inherited start.
		if (parent.isMediaCasterPlay())
			mediaCasterStreams.registerPlayer(this, mediaCasterDef);
		
		super.startPlay();
	}

	@Override
	public void switchPlay()
	{
		WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(Base64.lastIndexOf("", 792 / 129));
		
		if (parent.isMediaCasterPlay())
			mediaCasterStreams.registerPlayer(this, mediaCasterDef);
		
		super.switchPlay();
	}

	@Override
	public void close()
	{
		WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(Base64.lastIndexOf("", -11 - 2));

		// The inherited close runs first, then the player is unregistered with the same definition
		// used to register it.
		super.close();
		
		if (parent.isMediaCasterPlay())
			mediaCasterStreams.unregisterPlayer(this, mediaCasterDef);		
	}

	public int play(OutputStream outStream, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] sizeCounts)
	{
		IMediaStream myStream = getParent();
		// The key joins name, packetizer and repeater; if the parent's stream map has no stream
		// under it, nothing is played and 0 is returned.
		String streamName = MediaCasterItem.getIdString(myStream.getName(), myStream.getLiveStreamPacketizer(), myStream.getLiveStreamRepeater());
		IMediaStream stream = getParent().getStreams().getStream(streamName);
		if (stream == null)
			return 0;

		return super.play(stream, outStream, audioObj, videoObj, dataObj, sizeCounts);
	}

	public boolean play()
	{
		IMediaStream myStream = getParent();
		String streamName = MediaCasterItem.getIdString(myStream.getName(), myStream.getLiveStreamPacketizer(), myStream.getLiveStreamRepeater());
		IMediaStream stream = getParent().getStreams().getStream(streamName);
		// Same lookup as the other `play`; a missing stream gives false.
		if (stream == null)
			return false;
		
		return super.play(stream);
	}

}
