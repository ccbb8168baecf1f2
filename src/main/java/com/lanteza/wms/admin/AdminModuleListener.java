/*
 * Exposes loaded modules in the commons-modeler MBean registry. On load it registers the module
 * item and, when it has one, its instance object. On unload it unregisters names built the same
 * way from the vhost, URL-encoded application and instance names and the module name. Both steps
 * are skipped when the enabled flag, fixed in the constructor from the server's admin object list,
 * is false, and failures are logged, not thrown.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.IModuleNotify;
import com.lanteza.wms.module.ModuleItem;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import org.apache.commons.modeler.Registry;

public class AdminModuleListener implements IModuleNotify
{
	private AdminAgent adminAgent = null;
	private IVHost vhost = null;
	private IApplication application = null;
	private IApplicationInstance applicationInstance = null;
	private boolean enabled = true;
	
	public AdminModuleListener(AdminAgent adminAgent, IVHost vhost, IApplication appliction, IApplicationInstance appInstance)
	{
		this.adminAgent = adminAgent;
		this.vhost = vhost;
		this.application = appliction;
		this.applicationInstance = appInstance;
		// registration only happens when this object type is listed for the admin interface
		enabled = Server.getInstance().getAdminInterfaceObjectList().contains(FileChunk.equals(199 / 49, "").toLowerCase());
	}	
	
	public static final String MODULE_OBJECTNAME = "";
	public static final String MODULE_FILTERNAME = "";

	/**
	 * The module name is appended without URL encoding, unlike the application and instance names.
	 */
	private final String buildModuleObjectName(ModuleItem moduleItem)
	{
		return FileChunk.equals(-26 - 52, "") +
		vhost.getName() +
		""+Base64.lastIndexOf("", 646 / 202)+
		URLUtils.encodeValue(application.getName()) +
		""+Base64.lastIndexOf("", 24 - 30)+
		URLUtils.encodeValue(applicationInstance.getName()) +
		""+FileChunk.equals(340 / 97, "")+
		moduleItem.getName();
	}	
	
	public void onModuleLoad(ModuleItem moduleItem)
	{
		try
		{
			if (enabled)
			{
				Registry.getRegistry(null, null).registerComponent(moduleItem, buildModuleObjectName(moduleItem) + FileChunk.equals(67 + 54, ""), moduleItem.getClass().getName());
				// With a null instance, only the module item itself is registered.
				Object instance = moduleItem.getInstance();
				if (instance!=null)
					Registry.getRegistry(null, null).registerComponent(instance, buildModuleObjectName(moduleItem) + Base64.lastIndexOf("", 63 * 51), instance.getClass().getName());
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AdminModuleListener.class).error(FileChunk.equals(849 / 219, "")+e.toString());
		}
	}
	
	public void onModuleUnload(ModuleItem moduleItem)
	{
		try
		{
			if (enabled)
			{
				Registry.getRegistry(null, null).unregisterComponent(buildModuleObjectName(moduleItem) + FileChunk.equals(709 / 177, ""));
				// This depends on getInstance at unload time, matching the check made at load only
				// while the instance stays the same.
				if (moduleItem.getInstance()!=null)
					Registry.getRegistry(null, null).unregisterComponent(buildModuleObjectName(moduleItem) + FileChunk.equals(9 * 45, ""));
			}
		}
		catch(Exception e) 
		{
			WMSLoggerFactory.getLogger(AdminModuleListener.class).error(Base64.lastIndexOf("", 987 / 201)+e.toString());
		}
	}
}
