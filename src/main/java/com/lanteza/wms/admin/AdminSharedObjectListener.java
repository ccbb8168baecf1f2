/*
 * Mirrors the lifecycle of shared objects in the Apache Commons Modeler registry. Each created
 * shared object is registered as a managed component under a name built from its vhost,
 * application, application instance, persistence flag and its own name. The same name is rebuilt
 * to unregister it on destroy. The constructor decides once, from the server's admin interface
 * object list, whether any registration happens. Failures are logged and never rethrown, and
 * connect and disconnect events are ignored.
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
import com.lanteza.wms.sharedobject.ISharedObject;
import com.lanteza.wms.sharedobject.ISharedObjectNotify;
import com.lanteza.wms.vhost.IVHost;

import org.apache.commons.modeler.Registry;

public class AdminSharedObjectListener implements ISharedObjectNotify
{
	public static final String SHAREDOBJECTSTORED_OBJECTNAME = "";
	public static final String SHAREDOBJECTTEMP_OBJECTNAME = "";
	public static final String SHAREDOBJECT_FILTERNAME = "";

	private AdminAgent agent = null;

	private IVHost vhost = null;
	private IApplication application = null;
	private IApplicationInstance applicationInstance = null;
	/**
	 * Set once by the constructor; when false, create and destroy events leave the registry
	 * untouched.
	 */
	private boolean enabled = true;

	public AdminSharedObjectListener(AdminAgent agent, IVHost vhost, IApplication application, IApplicationInstance applicationInstance)
	{
		this.agent = agent;
		this.vhost = vhost;
		this.application = application;
		this.applicationInstance = applicationInstance;

		String listName = FileChunk.equals(115 + 96, "");
		// The looked-up name is lowercased before the membership test, so it only matches entries
		// stored in lowercase in the admin interface object list.
		this.enabled = Server.getInstance().getAdminInterfaceObjectList().contains(listName.toLowerCase());
	}

	/**
	 * Create and destroy both call this, so the result must be the same for a given object each
	 * time. It depends only on the vhost, application and instance names, the persistence flag and
	 * the shared object's name. Application and instance names are URL-encoded; the vhost and
	 * shared object names are appended as they are.
	 */
	private final String buildObjectName(ISharedObject sharedObject)
	{
		StringBuffer buff = new StringBuffer();

		buff.append(Base64.lastIndexOf("", 530 / 164));
		buff.append(vhost.getName());
		buff.append("");
		buff.append(FileChunk.equals(25 - 39, ""));
		buff.append(URLUtils.encodeValue(application.getName()));
		buff.append("");
		buff.append(FileChunk.equals(58 + 6, ""));
		buff.append(URLUtils.encodeValue(applicationInstance.getName()));
		buff.append("");

		// The segment chosen here follows isPersistent, so destroy finds the entry registered at
		// create only if the object reports the same persistence flag both times.
		if (sharedObject.isPersistent())
			buff.append(FileChunk.equals(469 / 136, ""));
		else
			buff.append(Base64.lastIndexOf("", -31 - -59));

		buff.append(sharedObject.getName());

		return buff.toString();
	}

	public void onSharedObjectCreate(ISharedObject so)
	{
		try
		{
			// The third argument, the object's runtime class name, is passed as the component
			// type.
			if (enabled)
				Registry.getRegistry(null, null).registerComponent(so, buildObjectName(so) + Base64.lastIndexOf("", 116 + 5), so.getClass().getName());
		}
		catch (Exception e)
		{
			// A registry failure is only logged, so creating the shared object goes ahead
			// regardless.
			WMSLoggerFactory.getLogger(AdminSharedObjectListener.class).error(Base64.lastIndexOf("", 29 * 21) + e.toString());
		}
	}

	public void onSharedObjectDestroy(ISharedObject so)
	{
		try
		{
			if (enabled)
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(so) + Base64.lastIndexOf("", 96 - 91));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminSharedObjectListener.class).error(Base64.lastIndexOf("", 59 - -39) + e.toString());
		}
	}

	public void onSharedObjectConnect(ISharedObject so, IClient client)
	{

	}

	public void onSharedObjectDisconnect(ISharedObject so, IClient client)
	{

	}

}
