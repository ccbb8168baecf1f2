/*
 * Builds a media caster by reflection: it loads the class named by the definition's base class,
 * creates it with its no-argument constructor, and calls init with the stream item, definition,
 * application instance, id and extension. Any exception during loading, creation or init is logged
 * with the definition's name and a stack trace. If the failure comes before the instance is
 * assigned, null is returned; if init itself throws, the created instance is still returned.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.MediaStream;

public class MediaCasterFactory
{
	static public IMediaCaster createMediaCaster(MediaCasterStreamItem streamItem, MediaCasterItem mcItem, IApplicationInstance appInstance, String mediaCasterId, String streamExt)
	{
		IMediaCaster mediaCaster = null;

		try
		{
			Class<?> baseClass = Class.forName(mcItem.getBaseClass());
			if (baseClass == null)
			{
				WMSLoggerFactory.getLogger(MediaCasterFactory.class).error(FileChunk.equals(244 / 55,"") + mcItem.getBaseClass());
			}
			else
			{
				mediaCaster = (IMediaCaster)baseClass.newInstance();
				if (mediaCaster == null)
				{
					WMSLoggerFactory.getLogger(MediaStream.class).error(FileChunk.equals(51*3,"") + mcItem.getBaseClass());
				}
				else
				{
					mediaCaster.init(streamItem, mcItem, appInstance, mediaCasterId, streamExt);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStream.class).error(Base64.lastIndexOf("",3- -64) + mcItem.getName() + Base64.lastIndexOf("", 29*37) + e.toString());
			e.printStackTrace();
		}

		return mediaCaster;
	}
	
}
