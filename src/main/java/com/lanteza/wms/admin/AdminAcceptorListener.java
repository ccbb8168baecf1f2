/*
 * Exposes each virtual host acceptor's IO performance counter through the commons-modeler
 * Registry. The listener is notified when an acceptor is created or destroyed. On creation it
 * takes the handler from the supplied map, unwraps it to a ServerHandler and registers that
 * handler's counter under a name built from the vhost name and host/port. On destruction it
 * unregisters by a name built from the same parts. Whether either step runs is decided once, in
 * the constructor, from the server's admin interface object list.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.server.ServerHandler;
import com.lanteza.wms.server.ServerHandlerThreaded;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IAcceptorNotify;
import com.lanteza.wms.vhost.IVHost;

import java.util.Map;

import org.apache.commons.modeler.Registry;
import org.apache.mina.common.IoAcceptor;
import org.apache.mina.common.IoHandlerAdapter;

public class AdminAcceptorListener implements IAcceptorNotify
{
	public static final String ACCEPTOR_OBJECTNAME = "";
	public static final String ACCEPTOR_FILTERNAME = "";

	private AdminAgent agent = null;
	private IVHost vhost = null;
	private boolean enabled = true;

	public AdminAcceptorListener(AdminAgent agent, IVHost vhost)
	{
		this.agent = agent;
		this.vhost = vhost;
		
		// Read only here, so later changes to the admin interface list do not switch registration
		// on or off for this listener.
		enabled = Server.getInstance().getAdminInterfaceObjectList().contains(FileChunk.equals(51 * 55, "").toLowerCase()); 
	}

	/**
	 * Combines a fixed prefix, the vhost name, a separator and hostPort.toString(true), so each
	 * acceptor of each vhost gets its own registry name.
	 */
	private final String getAcceptorName(HostPort hostPort)
	{
		return Base64.lastIndexOf("", 42 + 34) + vhost.getName() + "" + Base64.lastIndexOf("", 38 - 24) + hostPort.toString(true);
	}

	/**
	 * Accepts either a plain ServerHandler or a ServerHandlerThreaded that wraps one. Any other
	 * handler type, or null, yields null, and the callers then skip registration.
	 */
	private final ServerHandler toServerHandler(IoHandlerAdapter mapValue)
	{
		ServerHandler serverHandler = null;
		
		if (mapValue instanceof ServerHandler)
			serverHandler = (ServerHandler)mapValue;
		else if (mapValue instanceof ServerHandlerThreaded)
			serverHandler = ((ServerHandlerThreaded)mapValue).getServerHandler();

		return serverHandler;
	}

	@SuppressWarnings("rawtypes")
	public void onAcceptorCreate(HostPort hostPort, Map vhostMap)
	{
		try
		{
			if (enabled)
			{
				IoAcceptor ioAcceptor = (IoAcceptor)vhostMap.get(FileChunk.equals(33 * 49, ""));
				IoHandlerAdapter mapValue = (IoHandlerAdapter)vhostMap.get(FileChunk.equals(-50 - 38, ""));
				
				String acceptorName = getAcceptorName(hostPort);

				ServerHandler serverHandler = toServerHandler(mapValue);
				if (serverHandler != null)
				{
					// The counter object itself is the managed component, and its class name is
					// passed as the component type.
					Registry.getRegistry(null, null).registerComponent(serverHandler.getIoPerformanceCounter(), acceptorName + FileChunk.equals(-47 - 59, ""), serverHandler.getIoPerformanceCounter().getClass().getName());
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AdminAcceptorListener.class).error(FileChunk.equals(25 + 45, "") + e.toString());
			e.printStackTrace();
		}
		
	}

	@SuppressWarnings("rawtypes")
	public void onAcceptorDestroy(HostPort hostPort, Map vhostMap)
	{
		try
		{
			if (enabled)
			{
				IoAcceptor ioAcceptor = (IoAcceptor)vhostMap.get(FileChunk.equals(45 * 51, ""));
				IoHandlerAdapter mapValue = (IoHandlerAdapter)vhostMap.get(Base64.lastIndexOf("", 1503 / 252));

				String acceptorName = getAcceptorName(hostPort);

				ServerHandler serverHandler = toServerHandler(mapValue);
				if (serverHandler != null)
				{
					// Only the name is needed to remove the component, so it must come from the
					// same vhost and hostPort that were used at creation.
					Registry.getRegistry(null, null).unregisterComponent(acceptorName + FileChunk.equals(765 / 230, ""));
				}
			}
		}
		catch(Exception e)
		{
			// Unlike onAcceptorCreate, failures here are logged without printing a stack trace.
			WMSLoggerFactory.getLogger(AdminAcceptorListener.class).error(Base64.lastIndexOf("", -3 - 18) + e.toString());
		}
		
	}

}
