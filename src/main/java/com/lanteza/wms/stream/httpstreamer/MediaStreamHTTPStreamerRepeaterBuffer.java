/*
 * Live stream buffer whose receiver is chosen by configuration. init installs a NullLiveReceiver
 * before the base init runs, and initLiveStreamRepeating later replaces it with the receiver class
 * named by a live stream packetizer definition. The lookup goes from application instance to
 * virtual host, packetizer list and the named item; a null at any step stops it, with a warning
 * only for a missing item or class name, and the current receiver stays.
 */
package com.lanteza.wms.stream.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.ILiveReceiver;
import com.lanteza.wms.stream.live.MediaStreamLiveAbstract;
import com.lanteza.wms.stream.live.NullLiveReceiver;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.vhost.IVHost;

public class MediaStreamHTTPStreamerRepeaterBuffer extends MediaStreamLiveAbstract
{

	public MediaStreamHTTPStreamerRepeaterBuffer()
	{
		super();
	}
	
	public void init(MediaStreamMap streams, int bufferType, WMSProperties streamProps)
	{
		// Set before super.init so the base setup runs with a receiver in place, and so a buffer
		// without a repeater receiver still has one.
		liveReceiver = new NullLiveReceiver();
		super.init(streams, bufferType, streamProps);
	}
	
	public void initLiveStreamRepeating(String id,String repeaterPacketizer)
	{
		// Base repeating setup runs first; if it throws, the receiver is never swapped.
		super.initLiveStreamRepeating(id, repeaterPacketizer);
		
		try
    	{
    		IApplicationInstance appInstance = getStreams().getAppInstance();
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
    						WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).warn(FileChunk.equals(111 - 103, "")+repeaterPacketizer);
    					else
    					{
    						String repeaterReceiverClass = packetItem.getLiveRepeaterReceiverClass();
    						if(repeaterReceiverClass == null)
    							WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).warn(FileChunk.equals(25 * 57, "")+repeaterReceiverClass);
    						else
    						{
								WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).info(FileChunk.equals(54 - 2, "")+repeaterReceiverClass);

								ILiveReceiver player = null;
    							try
    							{
    								@SuppressWarnings("rawtypes")
									Class playerClass = Class.forName(repeaterReceiverClass);
    								if(playerClass == null)
    								{
            							WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).warn(FileChunk.equals(99 + 57, "")+repeaterReceiverClass);
            							return;
    								}
    								player = (ILiveReceiver)playerClass.newInstance();
    							}
    							catch(Exception e)
    							{
        							// Failing to load, create or cast the class is logged here and
        							// leaves player null, which the next check reports as a
        							// warning instead of replacing the receiver.
        							WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).error(FileChunk.equals(28 + 96, "")+e.toString());
    							}
    							
    							if(player == null)
            						WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).warn(Base64.lastIndexOf("", 845 / 164)+repeaterReceiverClass);
    							else
    							{
        	    					// liveReceiver is replaced before player.init(this) runs, so
        	    					// if init throws, the outer catch only logs it and the new
        	    					// receiver stays installed.
        	    					liveReceiver = player;
        							player.init(this);
    							}
    						}
    					}
    				}
    			}
    		}
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).error(FileChunk.equals(29 * 43, "")+e.toString());
    	}
	}
}
