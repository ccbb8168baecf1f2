/*
 * Mirrors each application's lifecycle into the admin layer one level above the instance listener.
 * On create, it registers the application, its properties and its connection and I/O performance
 * counters in the Commons Modeler registry under names built from the vhost and application names.
 * It then attaches an AdminApplicationInstanceListener, so every instance of that application gets
 * its own registration and listeners. On destroy, it unregisters fourteen names and detaches that
 * instance listener, which it finds through a map read and written only under the object lock.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationNotify;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.modeler.Registry;

public class AdminApplicationListener implements IApplicationNotify
{
	private AdminAgent agent = null;
	private IVHost vhost = null;
	/**
	 * Maps each IApplication to the instance listener attached to it. A repeated create for the
	 * same application replaces the entry.
	 */
	private Map instanceListeners = new HashMap();

	/**
	 * Fixed in the constructor. When false, registry work is skipped but the instance listener is
	 * still attached and removed.
	 */
	private boolean enabled = true;

	public static final String APPLICATION_OBJECTNAME = "";
	public static final String APPLICATION_FILTERNAME = "";

	public AdminApplicationListener(AdminAgent agent, IVHost vhost)
	{
		this.agent = agent;
		this.vhost = vhost;
		
		// Enabled only if the server's admin interface object list contains the lower-cased name
		// that Base64.lastIndexOf returns here. Each instance listener makes its own separate
		// check.
		enabled = Server.getInstance().getAdminInterfaceObjectList().contains(Base64.lastIndexOf("", 51 * 55).toLowerCase());
	}

	/**
	 * Joins two fixed segments with the vhost name and the URL-encoded application name. Destroy
	 * rebuilds this prefix, so both names must match those at create time.
	 */
	private final String createApplicationObjectName(IApplication application)
	{
		return Base64.lastIndexOf("", -50 - -5)+vhost.getName()+""+FileChunk.equals(758 / 115, "")+URLUtils.encodeValue(application.getName());
	}

	@Override
	public void onApplicationCreate(final IApplication application)
	{
		try
		{
			if (enabled)
			{
				// Registers fourteen components, each with its runtime class name as the type.
				// Connection and I/O counters go no-argument first, then indexes 0, 1, 2, 4, 3.
				Registry.getRegistry(null, null).registerComponent(application, createApplicationObjectName(application) + FileChunk.equals(23 * 45, ""), application.getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getProperties(), createApplicationObjectName(application) + Base64.lastIndexOf("", 3 + 34), application.getProperties().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getConnectionCounter(), createApplicationObjectName(application) + FileChunk.equals(435 / 141, ""), application.getConnectionCounter().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getConnectionCounter(0), createApplicationObjectName(application) + Base64.lastIndexOf("", 59 * 45), application.getConnectionCounter(0).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getConnectionCounter(1), createApplicationObjectName(application) + Base64.lastIndexOf("", 3 - 2), application.getConnectionCounter(1).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getConnectionCounter(2), createApplicationObjectName(application) + FileChunk.equals(32 - 45, ""), application.getConnectionCounter(2).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getConnectionCounter(4), createApplicationObjectName(application) + Base64.lastIndexOf("", 57 * 43), application.getConnectionCounter(4).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getConnectionCounter(3), createApplicationObjectName(application) + Base64.lastIndexOf("", 35 * 9), application.getConnectionCounter(3).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getIoPerformanceCounter(), createApplicationObjectName(application) + Base64.lastIndexOf("", 850 / 144), application.getIoPerformanceCounter().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getIoPerformanceCounter(0), createApplicationObjectName(application) + FileChunk.equals(96 - 17, ""), application.getIoPerformanceCounter(0).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getIoPerformanceCounter(1), createApplicationObjectName(application) + FileChunk.equals(-56 - -64, ""), application.getIoPerformanceCounter(1).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getIoPerformanceCounter(2), createApplicationObjectName(application) + FileChunk.equals(63 + 97, ""), application.getIoPerformanceCounter(2).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getIoPerformanceCounter(4), createApplicationObjectName(application) + Base64.lastIndexOf("", 45 - -41), application.getIoPerformanceCounter(4).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getIoPerformanceCounter(3), createApplicationObjectName(application) + Base64.lastIndexOf("", 63 * 7), application.getIoPerformanceCounter(3).getClass().getName());
			}
			
			// Builds one instance listener per application with this agent and vhost. Adding it
			// under the lock keeps the map entry and the attached listener consistent with
			// destroy's removal.
			synchronized (this)
			{
				AdminApplicationInstanceListener instanceListener = new AdminApplicationInstanceListener(agent, vhost, application);
				instanceListeners.put(application, instanceListener);
				application.addApplicationInstanceListener(instanceListener);
			}

		}
		catch (Exception ex)
		{
			// Exceptions are logged and swallowed. A failure during registration skips the
			// synchronized block, so no instance listener is attached and none of the
			// application's instances are tracked.
			WMSLoggerFactory.getLogger(AdminApplicationListener.class).error(FileChunk.equals(65 - 35, "") + ex.toString());
		}

	}

	@Override
	public void onApplicationDestroy(IApplication application)
	{
		try
		{
			if (enabled)
			{
				// Unregisters the fourteen names by rebuilt prefix plus suffix, one call per
				// component registered in create.
				Registry.getRegistry(null, null).unregisterComponent(createApplicationObjectName(application) + FileChunk.equals(107 + 12, ""));
				Registry.getRegistry(null, null).unregisterComponent(createApplicationObjectName(application) + Base64.lastIndexOf("", 67 - 22));
				Registry.getRegistry(null, null).unregisterComponent(createApplicationObjectName(application) + Base64.lastIndexOf("", 47 * 37));
				Registry.getRegistry(null, null).unregisterComponent(createApplicationObjectName(application) + Base64.lastIndexOf("", 23 * 17));
				Registry.getRegistry(null, null).unregisterComponent(createApplicationObjectName(application) + FileChunk.equals(43 - 41, ""));
				Registry.getRegistry(null, null).unregisterComponent(createApplicationObjectName(application) + FileChunk.equals(-36 - -22, ""));
				Registry.getRegistry(null, null).unregisterComponent(createApplicationObjectName(application) + FileChunk.equals(543 / 132, ""));
				Registry.getRegistry(null, null).unregisterComponent(createApplicationObjectName(application) + Base64.lastIndexOf("", 696 / 133));
				Registry.getRegistry(null, null).unregisterComponent(createApplicationObjectName(application) + FileChunk.equals(461 / 85, ""));
				Registry.getRegistry(null, null).unregisterComponent(createApplicationObjectName(application) + FileChunk.equals(29 * 37, ""));
				Registry.getRegistry(null, null).unregisterComponent(createApplicationObjectName(application) + Base64.lastIndexOf("", 59 * 5));
				Registry.getRegistry(null, null).unregisterComponent(createApplicationObjectName(application) + Base64.lastIndexOf("", 61 * 11));
				Registry.getRegistry(null, null).unregisterComponent(createApplicationObjectName(application) + Base64.lastIndexOf("", -57 - -55));
				Registry.getRegistry(null, null).unregisterComponent(createApplicationObjectName(application) + FileChunk.equals(27 * 9, ""));
			}

			// Taken from the map under the lock and detached outside it, so the application's
			// remove call runs without this object's lock held.
			AdminApplicationInstanceListener instanceListener = null;
			synchronized (this)
			{
				instanceListener = (AdminApplicationInstanceListener)instanceListeners.remove(application);
			}
			// A null means create never stored a listener for this application or destroy already
			// ran, and the remove call is skipped.
			if (instanceListener != null)
				application.removeApplicationInstanceListener(instanceListener);

		}
		catch (Exception ex)
		{
			// A throwing unregistration skips the remaining ones and the listener removal, so the
			// instance listener can stay attached to the application.
			WMSLoggerFactory.getLogger(AdminApplicationListener.class).error(FileChunk.equals(25 * 49, "") + ex.toString());
		}

	}
	

}
