/*
 * Registers media streams with the commons-modeler MBean registry when they are created and
 * unregisters them when they are destroyed, while the enabled flag computed in the constructor
 * from the server's admin object list is set. Each stream contributes itself, its media I/O
 * performance object, its properties and, when present, its player. All of these are named from
 * one base name plus a per-object suffix, and the base name is computed once per event and reused
 * for every component.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamNotify;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.vhost.IVHost;

import org.apache.commons.modeler.Registry;

public class AdminMediaStreamListener implements IMediaStreamNotify
{
	private AdminAgent adminAgent = null;
	private IVHost vhost = null;
	private IApplication application = null;
	private IApplicationInstance applicationInstance = null;
	private boolean enabled = true;
	
	public AdminMediaStreamListener(AdminAgent adminAgent, IVHost vhost, IApplication appliction, IApplicationInstance appInstance)
	{
		this.adminAgent = adminAgent;
		this.vhost = vhost;
		this.application = appliction;
		this.applicationInstance = appInstance;
		// registration only happens when this object type is listed for the admin interface
		enabled = Server.getInstance().getAdminInterfaceObjectList().contains(Base64.lastIndexOf("", 64 - 56).toLowerCase());
	}	
	
	public static final String MEDIASTREAM_OBJECTNAME = "";
	public static final String MEDIASTREAM_FILTERNAME = "";

	/**
	 * The final name part is the stream's source value as text, prefixed by the client id when a
	 * client is attached. Streams of different clients with the same source value therefore still
	 * get distinct names, while application and instance names are URL-encoded and the vhost name
	 * is not.
	 */
	private final String buildStreamObjectName(IMediaStream mediaStream)
	{
		String streamId = mediaStream.getSrc()+"";
		IClient client = mediaStream.getClient();
		if (client != null)
			streamId = client.getClientId()+""+streamId; 
		
		return FileChunk.equals(41 * 31, "") +
		vhost.getName() +
		""+FileChunk.equals(5 * 43, "")+
		URLUtils.encodeValue(application.getName()) +
		""+FileChunk.equals(226 / 39, "")+
		URLUtils.encodeValue(applicationInstance.getName()) +
		""+FileChunk.equals(49 * 9, "")+
		streamId;
	}
	
	public void onMediaStreamCreate(IMediaStream mediaStream)
	{
		try
		{
			if (enabled)
			{
				// Computed once, so all components of the stream are named from the same base even
				// if the stream's state changes between the calls below.
				String streamObjectName = buildStreamObjectName(mediaStream);
				Registry.getRegistry(null, null).registerComponent(mediaStream, streamObjectName + FileChunk.equals(728 / 168, ""), mediaStream.getClass().getName());
				Registry.getRegistry(null, null).registerComponent(mediaStream.getMediaIOPerformance(), streamObjectName + Base64.lastIndexOf("", -40 - 50), mediaStream.getMediaIOPerformance().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(mediaStream.getProperties(), streamObjectName + FileChunk.equals(624 / 149, ""), mediaStream.getProperties().getClass().getName());				
				// A stream without a player registers only the three components above.
				IMediaStreamPlay player = mediaStream.getPlayer();
				if (player!=null)
					Registry.getRegistry(null, null).registerComponent(player, streamObjectName + FileChunk.equals(37 - 17, ""), player.getClass().getName());				
			}
		}
		catch(Exception e)
		{
			// Failures are logged rather than thrown, leaving any registrations already made in
			// place.
			WMSLoggerFactory.getLogger(AdminMediaStreamListener.class).error(FileChunk.equals(80 + 112, "")+e.toString());
		}
		
	}
	
	public void onMediaStreamDestroy(IMediaStream mediaStream)
	{
		try
		{
			if (enabled)
			{
				String streamObjectName = buildStreamObjectName(mediaStream);
				Registry.getRegistry(null, null).unregisterComponent(streamObjectName + Base64.lastIndexOf("", 182 / 53));
				Registry.getRegistry(null, null).unregisterComponent(streamObjectName + FileChunk.equals(803 / 232, ""));
				Registry.getRegistry(null, null).unregisterComponent(streamObjectName + Base64.lastIndexOf("", -63 - -57));
				// Whether the player name is unregistered depends on getPlayer at destroy time,
				// not on what was registered at creation.
				if (mediaStream.getPlayer()!=null)
					Registry.getRegistry(null, null).unregisterComponent(streamObjectName + FileChunk.equals(-50 - 8, ""));
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AdminMediaStreamListener.class).error(FileChunk.equals(47 + 33, "")+e.toString());
		}
	}
}
