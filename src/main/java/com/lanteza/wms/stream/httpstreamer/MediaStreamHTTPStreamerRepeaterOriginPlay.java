/*
 * Origin-side play handler whose live player is chosen by configuration. init installs a
 * NullLivePlayer before the base init, and initLiveStreamRepeating swaps in the player class named
 * by a packetizer definition. The lookup goes from the parent's stream map to application
 * instance, virtual host, packetizer list and the named item; a null at any step stops it and the
 * current player stays.
 */
package com.lanteza.wms.stream.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.ILivePlayer;
import com.lanteza.wms.stream.live.MediaStreamLivePlayAbstract;
import com.lanteza.wms.stream.live.NullLivePlayer;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.vhost.IVHost;

public class MediaStreamHTTPStreamerRepeaterOriginPlay extends MediaStreamLivePlayAbstract
{
	public MediaStreamHTTPStreamerRepeaterOriginPlay()
	{
		super();
	}
	
	public void init(IMediaStream parent, MediaStreamMap streams)
	{
		// Set before super.init so the base setup runs with a player, and so the handler still has
		// one when no repeater player is configured.
		player = new NullLivePlayer();
		super.init(parent, streams);
	}
	
	public void initLiveStreamRepeating(String id,String repeaterPacketizer)
	{
		super.initLiveStreamRepeating(id, repeaterPacketizer);
		
		try
    	{
    		// Reached through the parent stored by init, so init must run first; a null along this
    		// chain is caught and logged below.
    		IApplicationInstance appInstance = getParent().getStreams().getAppInstance();
    		if(appInstance != null)
    		{
    			IVHost vhost = appInstance.getVHost();
    			if(vhost != null)
    			{
    				LiveStreamPacketizerList packetList = vhost.getLiveStreamPacketizerList();
    				if(packetList != null)
    				{
    					LiveStreamPacketizerItem packetItem = packetList.getLiveStreamPacketizerDef(repeaterPacketizer);
    					if(packetItem == null)
    						WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).warn(FileChunk.equals(46 - 24, "")+repeaterPacketizer);
    					else
    					{
    						String repeaterPlayerClass = packetItem.getLiveRepeaterPlayerClass();
    						if(repeaterPlayerClass == null)
    							WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).warn(Base64.lastIndexOf("", 116 - 59)+repeaterPlayerClass);
    						else
    						{
								WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).info(Base64.lastIndexOf("", 77 + 124)+repeaterPlayerClass);

								// This local shadows the player field, which changes only at the
								// this.player assignment below.
								ILivePlayer player = null;
    							try
    							{
    								@SuppressWarnings("rawtypes")
									Class playerClass = Class.forName(repeaterPlayerClass);
    								if(playerClass == null)
    								{
            							WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).warn(Base64.lastIndexOf("", 86 + 88)+repeaterPlayerClass);
            							return;
    								}
    								player = (ILivePlayer)playerClass.newInstance();
    							}
    							catch(Exception e)
    							{
        							// Load, creation or cast failures leave the local null, so the
        							// field keeps its previous player.
        							WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).error(Base64.lastIndexOf("", 23 * 5)+e.toString());
    							}
    							
    							if(player == null)
            						WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).warn(Base64.lastIndexOf("", 53 - 42)+repeaterPlayerClass);
    							else
    							{
        	    					this.player = player;
        							// The player is stored before init runs and is given this
        							// handler's parent and stream map; if init throws, the outer
        							// catch logs it and the player stays installed.
        							player.init(this.parent, this.streams);
    							}
    						}
    					}
    				}
    			}
    		}
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).error(Base64.lastIndexOf("", 601 / 105)+e.toString());
    	}
	}
}
