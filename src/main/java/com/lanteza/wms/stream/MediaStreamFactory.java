/*
 * Creates a stream of a named type: the vhost's stream types give a definition whose class is
 * instantiated by reflection, given its type, and initialized with the map, id and definition
 * properties. If the definition names a non-empty play class, a player is built, initialized with
 * the stream and map, and attached. Any failure is logged and the result is null.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;

/**
 * Creates the stream of a stream type that the vhost's stream types name (its stream class and
 * its play class), joined to a MediaStreamMap.
 */
public class MediaStreamFactory
{
	public static IMediaStream createStream(String streamType, MediaStreamMap streams, int streamId)
	{
		IMediaStream stream = null;
		try
		{
			IVHost vhost = streams.getVHost();
			// A map without a vhost is handled like an unknown type: logged and null.
			StreamItem streamDef = vhost == null ? null : vhost.getStreamTypes().getStreamDef(streamType);
			if (streamDef == null)
			{
				WMSLoggerFactory.getLogger(MediaStreamFactory.class).error("MediaStreamFactory.createStream: " + streamType);
				return null;
			}

			stream = (IMediaStream)Class.forName(streamDef.getBaseClass()).newInstance();
			stream.setStreamType(streamType);
			stream.init(streams, streamId, streamDef.getProperties());

			String playClass = streamDef.getPlayClass();
			if (playClass != null && playClass.length() > 0)
			{
				IMediaStreamPlay player = (IMediaStreamPlay)Class.forName(playClass).newInstance();
				player.init(stream, streams);
				stream.setPlayer(player);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamFactory.class).error("MediaStreamFactory.createStream: " + e.toString());
			stream = null;
		}
		return stream;
	}
}
