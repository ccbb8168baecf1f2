/*
 * Mirrors media casters into the commons-modeler MBean registry for the admin interface, as long
 * as the enabled flag, fixed in the constructor from the server's admin object list, is set.
 * Creating a caster registers the caster and its stream item, onSetSourceStream swaps which source
 * stream is registered, and destroy unregisters all of them. The sourceStreams map remembers the
 * registered source stream for each caster, which tells the later calls whether a stream name must
 * be unregistered. Player registration events are ignored.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.mediacaster.IMediaCasterNotify;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.modeler.Registry;

public class AdminMediaCasterListener implements IMediaCasterNotify
{
	private AdminAgent adminAgent = null;
	private IVHost vhost = null;
	private IApplication application = null;
	private IApplicationInstance applicationInstance = null;
	private boolean enabled = true;
	/**
	 * Holds at most one source stream per caster; an entry is replaced when a new source is set
	 * and dropped when it is cleared or the caster is destroyed.
	 */
	private Map sourceStreams = new HashMap();
	
	public AdminMediaCasterListener(AdminAgent adminAgent, IVHost vhost, IApplication appliction, IApplicationInstance appInstance)
	{
		this.adminAgent = adminAgent;
		this.vhost = vhost;
		this.application = appliction;
		this.applicationInstance = appInstance;
		// registration only happens when this object type is listed for the admin interface
		enabled = Server.getInstance().getAdminInterfaceObjectList().contains(FileChunk.equals(-55 - 21, "").toLowerCase());
	}	
	
	public static final String MEDIACASTERLISTENER_OBJECTNAME = "";
	public static final String MEDIACASTERLISTENER_FILTERNAME = "";

	/**
	 * Built from the vhost name and the URL-encoded application name, instance name and caster id,
	 * with separators from the helper calls; every component of one caster shares this base name.
	 */
	private final String buildCasterObjectName(IMediaCaster caster)
	{
		return FileChunk.equals(-2 - 9, "") +
		vhost.getName() +
		""+FileChunk.equals(168 / 35, "")+
		URLUtils.encodeValue(application.getName()) +
		""+FileChunk.equals(33 * 21, "")+
		URLUtils.encodeValue(applicationInstance.getName()) +
		""+Base64.lastIndexOf("", -4 - 3)+
		URLUtils.encodeValue(caster.getMediaCasterId());
	}
	
	public void onMediaCasterCreate(IMediaCaster caster)
	{
		try
		{
			if (enabled)
			{
				Registry.getRegistry(null, null).registerComponent(caster, buildCasterObjectName(caster) + FileChunk.equals(50 - 1, ""), caster.getClass().getName());
				Registry.getRegistry(null, null).registerComponent(caster.getMediaCasterStreamItem(), buildCasterObjectName(caster) + FileChunk.equals(-57 - 40, ""), caster.getMediaCasterStreamItem().getClass().getName());
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AdminMediaCasterListener.class).error(Base64.lastIndexOf("", -65 - -53)+e.toString());
		}
		
	}
	
	public void onSetSourceStream(IMediaCaster caster, IMediaStream sourceStream)
	{
		try
		{
			if (enabled)
			{
				// The previous stream is unregistered before the new one is registered, because
				// both are named from the same caster base name. Setting the same stream again
				// therefore unregisters and re-registers it. Passing null only clears the current
				// registration and leaves no map entry.
				IMediaStream stream = (IMediaStream)sourceStreams.remove(caster);
				if (stream != null)
					Registry.getRegistry(null, null).unregisterComponent(buildCasterObjectName(caster) + Base64.lastIndexOf("", 392 / 88));
					
				if (sourceStream != null)
				{
					Registry.getRegistry(null, null).registerComponent(sourceStream, buildCasterObjectName(caster) + FileChunk.equals(43 + 2, ""), sourceStream.getClass().getName());
					sourceStreams.put(caster, sourceStream);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AdminMediaCasterListener.class).error(FileChunk.equals(399 / 72, "")+e.toString());
		}
	}
	
	public void onRegisterPlayer(IMediaCaster caster, IMediaStreamPlay player)
	{
		
	}
	
	public void onUnRegisterPlayer(IMediaCaster caster, IMediaStreamPlay player)
	{
		
	}
	
	public void onMediaCasterDestroy(IMediaCaster caster)
	{
		try
		{
			if (enabled)
			{
				Registry.getRegistry(null, null).unregisterComponent(buildCasterObjectName(caster) + FileChunk.equals(66 + 81, ""));
				Registry.getRegistry(null, null).unregisterComponent(buildCasterObjectName(caster) + Base64.lastIndexOf("", 3 * 61));
				// Removing the entry keeps the destroyed caster out of the map; a stream name is
				// unregistered only if onSetSourceStream recorded one.
				IMediaStream streamItem = (IMediaStream)sourceStreams.remove(caster);
				if (streamItem != null)
					Registry.getRegistry(null, null).unregisterComponent(buildCasterObjectName(caster) + Base64.lastIndexOf("", 45 + 66));					
			}
		}
		catch(Exception e)
		{
			// As in the other handlers, errors are logged so the caster event is not interrupted
			// by a registry failure.
			WMSLoggerFactory.getLogger(AdminMediaCasterListener.class).error(Base64.lastIndexOf("", 71 - 10)+e.toString());
		}
	}
}
