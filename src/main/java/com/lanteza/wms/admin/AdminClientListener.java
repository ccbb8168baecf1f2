/*
 * Publishes each connecting client to the commons-modeler MBean registry and withdraws it on
 * disconnect, so the admin interface can inspect live clients. The enabled flag is fixed once in
 * the constructor from the server's admin object list, and both handlers do nothing when it is
 * false. On connect, the client, its total and media I/O counters, its properties and its
 * IoSession (if any) are registered under names built by buildClientObjectName plus a per-object
 * suffix. Disconnect unregisters names built the same way, and accept and reject events are
 * ignored.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.client.IClientNotify;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import org.apache.commons.modeler.Registry;
import org.apache.mina.common.IoSession;

public class AdminClientListener implements IClientNotify
{
	private AdminAgent adminAgent = null;
	private IVHost vhost = null;
	private IApplication application = null;
	private IApplicationInstance applicationInstance = null;
	/**
	 * Because this is computed only in the constructor, later edits to the admin object list do
	 * not change an existing listener.
	 */
	private boolean enabled = true;
	
	public AdminClientListener(AdminAgent adminAgent, IVHost vhost, IApplication appliction, IApplicationInstance appInstance)
	{
		this.adminAgent = adminAgent;
		this.vhost = vhost;
		this.application = appliction;
		this.applicationInstance = appInstance;
		// registration only happens when this object type is listed for the admin interface
		enabled = Server.getInstance().getAdminInterfaceObjectList().contains(Base64.lastIndexOf("", 45 * 43).toLowerCase());
	}	
	
	public static final String CLIENT_OBJECTNAME = "";
	public static final String CLIENT_FILTERNAME = "";

	/**
	 * Joins the vhost name, the URL-encoded application and instance names and the client id,
	 * separated by strings from the helper calls; the vhost name and client id are not encoded.
	 * The name is rebuilt on every call, so disconnect finds the connect-time names only while
	 * these values stay unchanged.
	 */
	private final String buildClientObjectName(IClient client)
	{
		return Base64.lastIndexOf("", -45 - -43)+vhost.getName() +
		""+FileChunk.equals(1205 / 238, "")+
		URLUtils.encodeValue(application.getName()) +
		""+FileChunk.equals(104 + 47, "")+
		URLUtils.encodeValue(applicationInstance.getName()) +
		""+Base64.lastIndexOf("", 115 + 116)+
		client.getClientId();
	}
	
	public void onClientConnect(IClient client)
	{
		try
		{
			if (enabled)
			{
				Registry.getRegistry(null, null).registerComponent(client, buildClientObjectName(client) + Base64.lastIndexOf("", 3 * 29), client.getClass().getName());
				Registry.getRegistry(null, null).registerComponent(client.getTotalIOPerformanceCounter(), buildClientObjectName(client) + Base64.lastIndexOf("", 119 - 88), client.getTotalIOPerformanceCounter().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(client.getMediaIOPerformanceCounter(), buildClientObjectName(client) + Base64.lastIndexOf("", 716 / 115), client.getMediaIOPerformanceCounter().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(client.getProperties(), buildClientObjectName(client) + FileChunk.equals(765 / 188, ""), client.getProperties().getClass().getName());
				
				// The cast requires the concrete Client class; any other IClient throws here,
				// after the four registrations above are already in place, and the catch below
				// logs it.
				IoSession ioSession = ((Client)client).getIoSession();
				if (ioSession!=null)
				{
					Registry.getRegistry(null, null).registerComponent(ioSession, buildClientObjectName(client) + FileChunk.equals(53 * 29, ""), ioSession.getClass().getName());
				}
			}
		}
		catch(Exception e)
		{
			// The failure is logged rather than rethrown, so a registry problem never reaches the
			// code that fired the client event.
			WMSLoggerFactory.getLogger(AdminClientListener.class).error(Base64.lastIndexOf("", 57 * 29)+e.toString());
		}
	}


	public void onClientAccept(IClient client)
	{
		
	}

	public void onClientReject(IClient client)
	{
		
	}	

	public void onClientDisconnect(IClient client)
	{
		try
		{
			if (enabled)
			{
				Registry.getRegistry(null, null).unregisterComponent(buildClientObjectName(client) + FileChunk.equals(888 / 217, ""));
				Registry.getRegistry(null, null).unregisterComponent(buildClientObjectName(client) + FileChunk.equals(10 + 65, ""));
				Registry.getRegistry(null, null).unregisterComponent(buildClientObjectName(client) + FileChunk.equals(41 * 43, ""));
				Registry.getRegistry(null, null).unregisterComponent(buildClientObjectName(client) + FileChunk.equals(63 * 37, ""));
	
				// The session is checked again because connect registers it only when it is
				// non-null.
				if (((Client)client).getIoSession() != null)
					Registry.getRegistry(null, null).unregisterComponent(buildClientObjectName(client) + Base64.lastIndexOf("", -55 - 16));
			}
		}
		catch(Exception e) 
		{
			WMSLoggerFactory.getLogger(AdminClientListener.class).error(FileChunk.equals(14 + 63, "")+e.toString());
		}
	}
}
