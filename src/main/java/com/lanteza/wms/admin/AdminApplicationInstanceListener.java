/*
 * Mirrors one application instance's lifecycle into the admin layer. On create, it registers the
 * instance, its properties, its connection and I/O performance counters and its media caster
 * stream manager as components in the Commons Modeler registry, then attaches one admin client,
 * media stream, shared object, module and media caster listener to the instance. On destroy, it
 * unregisters fifteen names and detaches those listeners. The five maps, keyed by instance and
 * touched only under the object lock, let destroy find exactly the listeners that create attached.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.IApplicationInstanceNotify;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.modeler.Registry;

public class AdminApplicationInstanceListener implements IApplicationInstanceNotify
{
	/**
	 * The agent, vhost and application are passed unchanged into every listener built for an
	 * instance; the vhost and application names also form the registry name prefix.
	 */
	private AdminAgent agent = null;
	private IVHost vhost = null;
	private IApplication application = null;
	/**
	 * Each map holds, per IApplicationInstance, the listener attached to it. A second create for
	 * the same instance replaces the entry, so destroy can then find only the newer listener.
	 */
	private Map clientListeners = new HashMap();
	private Map mediaStreamListeners = new HashMap();
	private Map sharedObjectListeners = new HashMap();
	private Map moduleListeners = new HashMap();
	private Map mediaCasterListeners = new HashMap();

	/**
	 * Fixed in the constructor. When false, only the registry steps are skipped; listeners are
	 * still attached on create and removed on destroy.
	 */
	private boolean enabled = true;

	public static final String APPLICATIONINSTANCE_OBJECTNAME = "";
	public static final String APPLICATIONINSTANCE_FILTERNAME = "";

	public AdminApplicationInstanceListener(AdminAgent agent, IVHost vhost, IApplication application)
	{
		this.agent = agent;
		this.vhost = vhost;
		this.application = application;
		
		// Enabled only if the server's admin interface object list contains the lower-cased form
		// of the name that FileChunk.equals returns here.
		enabled = Server.getInstance().getAdminInterfaceObjectList().contains(FileChunk.equals(61 - 34, "").toLowerCase());
	}

	/**
	 * Builds the prefix by joining three fixed segments with the vhost name, the application name
	 * and the instance name, and only the instance name goes through URLUtils.encodeValue. Both
	 * create and destroy rebuild it, so the names must be unchanged between the two calls for
	 * unregistration to hit the registered names.
	 */
	private final String createInstanceObjectName(IApplicationInstance appInstance)
	{
		return Base64.lastIndexOf("", 3 * 57)+vhost.getName()+""+Base64.lastIndexOf("", 63 * 25)+application.getName()+""+Base64.lastIndexOf("", 45 * 35)+URLUtils.encodeValue(appInstance.getName());
	}

	@Override
	public void onApplicationInstanceCreate(final IApplicationInstance appInstance)
	{
		try
		{
			if (enabled)
			{
				// Each call registers one object under the prefix plus its own suffix, with the
				// object's runtime class name as the type. A later call that throws skips the
				// rest, including the listener setup below.
				Registry.getRegistry(null, null).registerComponent(appInstance, createInstanceObjectName(appInstance) + FileChunk.equals(59 * 63, ""), appInstance.getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getProperties(), createInstanceObjectName(appInstance) + Base64.lastIndexOf("", 14 - -10), appInstance.getProperties().getClass().getName());
				// The no-argument connection counter is registered, followed by indexed counters
				// in the order 0, 1, 2, 4, 3.
				Registry.getRegistry(null, null).registerComponent(appInstance.getConnectionCounter(), createInstanceObjectName(appInstance) + Base64.lastIndexOf("", -13 - 10), appInstance.getConnectionCounter().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getConnectionCounter(0), createInstanceObjectName(appInstance) + FileChunk.equals(9 + 124, ""), appInstance.getConnectionCounter(0).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getConnectionCounter(1), createInstanceObjectName(appInstance) + FileChunk.equals(76 - 58, ""), appInstance.getConnectionCounter(1).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getConnectionCounter(2), createInstanceObjectName(appInstance) + FileChunk.equals(21 * 15, ""), appInstance.getConnectionCounter(2).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getConnectionCounter(4), createInstanceObjectName(appInstance) + FileChunk.equals(35 * 7, ""), appInstance.getConnectionCounter(4).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getConnectionCounter(3), createInstanceObjectName(appInstance) + FileChunk.equals(57 * 9, ""), appInstance.getConnectionCounter(3).getClass().getName());
				// The I/O performance counters follow the same pattern: the no-argument one first,
				// then indexes 0, 1, 2, 4, 3.
				Registry.getRegistry(null, null).registerComponent(appInstance.getIOPerformanceCounter(), createInstanceObjectName(appInstance) + FileChunk.equals(990 / 224, ""), appInstance.getIOPerformanceCounter().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getIOPerformanceCounter(0), createInstanceObjectName(appInstance) + FileChunk.equals(4 + 106, ""), appInstance.getIOPerformanceCounter(0).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getIOPerformanceCounter(1), createInstanceObjectName(appInstance) + FileChunk.equals(15 + 34, ""), appInstance.getIOPerformanceCounter(1).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getIOPerformanceCounter(2), createInstanceObjectName(appInstance) + FileChunk.equals(900 / 232, ""), appInstance.getIOPerformanceCounter(2).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getIOPerformanceCounter(4), createInstanceObjectName(appInstance) + Base64.lastIndexOf("", 11 * 13), appInstance.getIOPerformanceCounter(4).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getIOPerformanceCounter(3), createInstanceObjectName(appInstance) + FileChunk.equals(303 / 62, ""), appInstance.getIOPerformanceCounter(3).getClass().getName());
				// The stream manager is reached through getMediaCasterStreams. It is the fifteenth
				// registration, matching the fifteen unregister calls in destroy.
				Registry.getRegistry(null, null).registerComponent(appInstance.getMediaCasterStreams().getStreamManager(), createInstanceObjectName(appInstance) + Base64.lastIndexOf("", 1348 / 193), appInstance.getMediaCasterStreams().getStreamManager().getClass().getName());
			}

			// All five listeners are created, stored and added under one lock, and destroy removes
			// them under the same lock, so it sees either none or all of this instance's map
			// entries.
			synchronized (this)
			{
				AdminClientListener clientListener = new AdminClientListener(agent, vhost, application, appInstance);
				clientListeners.put(appInstance, clientListener);
				appInstance.addClientListener(clientListener);
				
				AdminMediaStreamListener mediaStreamListener = new AdminMediaStreamListener(agent, vhost, application, appInstance);
				mediaStreamListeners.put(appInstance, mediaStreamListener);
				appInstance.addMediaStreamListener(mediaStreamListener);

				AdminSharedObjectListener sharedObjectListener = new AdminSharedObjectListener(agent, vhost, application, appInstance);
				sharedObjectListeners.put(appInstance, sharedObjectListener);
				// The same shared object listener is added once with false and once with true;
				// destroy removes it for both flags.
				appInstance.addSharedObjectListener(sharedObjectListener, false);
				appInstance.addSharedObjectListener(sharedObjectListener, true);

				AdminModuleListener moduleListener = new AdminModuleListener(agent, vhost, application, appInstance);
				moduleListeners.put(appInstance, moduleListener);
				appInstance.addModuleListener(moduleListener);

				AdminMediaCasterListener mediaCasterListener = new AdminMediaCasterListener(agent, vhost, application, appInstance);
				mediaCasterListeners.put(appInstance, mediaCasterListener);
				appInstance.addMediaCasterListener(mediaCasterListener);
			}

		}
		catch (Exception ex)
		{
			// Any exception from registration or listener setup is logged by its toString and
			// swallowed, so the instance is still created without admin tracking.
			WMSLoggerFactory.getLogger(AdminApplicationInstanceListener.class).error(Base64.lastIndexOf("", 57 * 49) + ex.toString());
		}
	}

	@Override
	public void onApplicationInstanceDestroy(IApplicationInstance appInstance)
	{
		try
		{
			if (enabled)
			{
				// Unregisters by name only, rebuilding each name from the same prefix as create.
				Registry.getRegistry(null, null).unregisterComponent(createInstanceObjectName(appInstance) + Base64.lastIndexOf("", 37 - -39));
				Registry.getRegistry(null, null).unregisterComponent(createInstanceObjectName(appInstance) + Base64.lastIndexOf("", 234 / 48));
				Registry.getRegistry(null, null).unregisterComponent(createInstanceObjectName(appInstance) + Base64.lastIndexOf("", 104 - 19));
				Registry.getRegistry(null, null).unregisterComponent(createInstanceObjectName(appInstance) + Base64.lastIndexOf("", 287 / 54));
				Registry.getRegistry(null, null).unregisterComponent(createInstanceObjectName(appInstance) + FileChunk.equals(73 + 100, ""));
				Registry.getRegistry(null, null).unregisterComponent(createInstanceObjectName(appInstance) + Base64.lastIndexOf("", -65 - 32));
				Registry.getRegistry(null, null).unregisterComponent(createInstanceObjectName(appInstance) + Base64.lastIndexOf("", 29 * 23));
				Registry.getRegistry(null, null).unregisterComponent(createInstanceObjectName(appInstance) + FileChunk.equals(18 - 29, ""));
				Registry.getRegistry(null, null).unregisterComponent(createInstanceObjectName(appInstance) + FileChunk.equals(3 * 41, ""));
				Registry.getRegistry(null, null).unregisterComponent(createInstanceObjectName(appInstance) + FileChunk.equals(25 * 3, ""));
				Registry.getRegistry(null, null).unregisterComponent(createInstanceObjectName(appInstance) + Base64.lastIndexOf("", 15 * 63));
				Registry.getRegistry(null, null).unregisterComponent(createInstanceObjectName(appInstance) + FileChunk.equals(55 - 43, ""));
				Registry.getRegistry(null, null).unregisterComponent(createInstanceObjectName(appInstance) + FileChunk.equals(1374 / 247, ""));
				Registry.getRegistry(null, null).unregisterComponent(createInstanceObjectName(appInstance) + Base64.lastIndexOf("", 55 * 7));
				Registry.getRegistry(null, null).unregisterComponent(createInstanceObjectName(appInstance) + FileChunk.equals(53 * 7, ""));
			}

			// Listeners are taken out of the maps under the lock but detached after it, so the
			// instance's remove calls run without this object's lock held.
			AdminClientListener clientListener = null;
			AdminMediaStreamListener mediaStreamListener = null;
			AdminSharedObjectListener sharedObjectListener = null;
			AdminModuleListener moduleListener = null;
			AdminMediaCasterListener mediaCasterListener = null;
			synchronized (this)
			{
				clientListener = (AdminClientListener)clientListeners.remove(appInstance);
				mediaStreamListener = (AdminMediaStreamListener)mediaStreamListeners.remove(appInstance);
				sharedObjectListener = (AdminSharedObjectListener)sharedObjectListeners.remove(appInstance);
				moduleListener = (AdminModuleListener)moduleListeners.remove(appInstance);
				mediaCasterListener = (AdminMediaCasterListener)mediaCasterListeners.remove(appInstance);
			}
			// A null means nothing was stored for this instance, for example because create failed
			// before its synchronized block or destroy already ran; the remove call is then
			// skipped.
			if (clientListener != null)
				appInstance.removeClientListener(clientListener);
			if (mediaStreamListener != null)
				appInstance.removeMediaStreamListener(mediaStreamListener);
			if (moduleListener != null)
				appInstance.removeModuleListener(moduleListener);
			if (mediaCasterListener != null)
				appInstance.removeMediaCasterListener(mediaCasterListener);
			if (sharedObjectListener != null)
			{
				appInstance.removeSharedObjectListener(sharedObjectListener, false);
				appInstance.removeSharedObjectListener(sharedObjectListener, true);
			}

		}
		catch (Exception ex)
		{
			// If an unregistration throws, the remaining unregistrations and all listener removals
			// are skipped and the exception is only logged, leaving the listeners attached.
			WMSLoggerFactory.getLogger(AdminApplicationInstanceListener.class).error(Base64.lastIndexOf("", 72 + 95) + ex.toString());
		}

	}

}
