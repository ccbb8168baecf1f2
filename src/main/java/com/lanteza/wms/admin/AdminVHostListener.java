/*
 * Ties admin registry entries to the vhost lifecycle. On create it attaches an idle-worker
 * listener to the vhost. On init it registers the vhost and its subsystems: the watchdog, the IO
 * scheduler, the thread pools, the IO performance and connection counters, the properties, and
 * each stream type definition with its properties. All of these go under names prefixed by the
 * vhost name, and then application and acceptor listeners are attached. On shutdown complete it
 * unregisters those names and detaches and forgets all three listeners. Between these calls the
 * listeners live in three maps keyed by vhost, guarded by this object's monitor.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.IVHostNotify;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.StreamList;
import com.lanteza.wms.vhost.VHost;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.modeler.Registry;

public class AdminVHostListener implements IVHostNotify
{
	public static final String VHOST_OBJECTNAME = "";
	public static final String VHOST_FILTERNAME = "";

	private AdminAgent agent = null;
	/**
	 * Each map holds at most one listener per vhost key; a second put for the same vhost replaces
	 * the earlier listener without detaching it from the vhost.
	 */
	private Map applicationListeners = new HashMap();
	private Map acceptorListeners = new HashMap();
	private Map idleWorkerListeners = new HashMap();
	/**
	 * Gates only the registry calls made in this class. Listener attachment in create and init
	 * happens even when false, and each child listener checks its own flag.
	 */
	private boolean enabled = true;

	public AdminVHostListener(AdminAgent agent)
	{
		this.agent = agent;

		String listName = FileChunk.equals(27 * 47, "");
		this.enabled = Server.getInstance().getAdminInterfaceObjectList().contains(listName.toLowerCase());
	}

	/**
	 * Prefix shared by every name registered in onVHostInit and removed in
	 * onVHostShutdownComplete; it depends only on the vhost name.
	 */
	private final String buildVHostName(IVHost vhost)
	{
		StringBuffer buff = new StringBuffer();
		buff.append(FileChunk.equals(-47 - 26, ""));
		buff.append(vhost.getName());
		return buff.toString();
	}

	/**
	 * The idle-worker listener is attached here without checking enabled; that listener decides
	 * for itself whether to register workers.
	 */
	public void onVHostCreate(IVHost vhost)
	{
		try
		{
			// Both the map update and the attachment to the vhost happen under this monitor. On
			// shutdown, only the map removal is locked.
			synchronized (this)
			{
				AdminVHostIdleWorkerListener idleWorkerListener = new AdminVHostIdleWorkerListener(agent, vhost);
				idleWorkerListeners.put(vhost, idleWorkerListener);
				vhost.addIdleWorkerListener(idleWorkerListener);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminVHostListener.class).error(FileChunk.equals(1108 / 171, "") + e.toString());
		}
	}

	public void onVHostInit(IVHost vhost)
	{
		try
		{
			if (enabled)
			{
				String objectBase = buildVHostName(vhost);

				// The vhost itself is registered first. Any exception from here on jumps to the
				// catch, skipping the remaining registrations and the application and acceptor
				// listener setup below.
				Registry.getRegistry(null, null).registerComponent(vhost, objectBase + FileChunk.equals(34 - -59, ""), vhost.getClass().getName());
				// The cast assumes the concrete VHost class; any other implementation raises
				// ClassCastException here, which ends init at this point and is logged by the
				// catch.
				Registry.getRegistry(null, null).registerComponent(((VHost) vhost).getWatchDogThread(), objectBase + FileChunk.equals(-39 - -55, ""), ((VHost) vhost).getWatchDogThread().getClass()
						.getName());
				Registry.getRegistry(null, null).registerComponent(vhost.getIOScheduler(), objectBase + FileChunk.equals(92 + 101, ""), vhost.getIOScheduler().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vhost.getHandlerThreadPool(), objectBase + FileChunk.equals(28 - 12, ""), vhost.getHandlerThreadPool().getClass()
						.getName());
				Registry.getRegistry(null, null).registerComponent(vhost.getTransportThreadPool(), objectBase + Base64.lastIndexOf("", 108 - 99), vhost.getTransportThreadPool()
						.getClass().getName());

				// The aggregate IO counter comes first, then the indexed counters in the order 0,
				// 1, 2, 4, 3, each under its own suffix; connection counters below follow the same
				// pattern.
				Registry.getRegistry(null, null).registerComponent(vhost.getIoPerformanceCounter(), objectBase + FileChunk.equals(711 / 131, ""), vhost
						.getIoPerformanceCounter().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vhost.getIoPerformanceCounter(0), objectBase
						+ Base64.lastIndexOf("", 56 + 117), vhost.getIoPerformanceCounter(0).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vhost.getIoPerformanceCounter(1), objectBase
						+ Base64.lastIndexOf("", 43 * 35), vhost.getIoPerformanceCounter(1).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vhost.getIoPerformanceCounter(2), objectBase
						+ Base64.lastIndexOf("", 54 - -28), vhost.getIoPerformanceCounter(2).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vhost.getIoPerformanceCounter(4), objectBase
						+ Base64.lastIndexOf("", 104 - 14), vhost.getIoPerformanceCounter(4).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vhost.getIoPerformanceCounter(3), objectBase
						+ FileChunk.equals(42 + 96, ""), vhost.getIoPerformanceCounter(3).getClass().getName());

				// The vhost properties object gets its own entry, separate from the
				// per-stream-type properties registered further down.
				Registry.getRegistry(null, null).registerComponent(vhost.getProperties(), objectBase + FileChunk.equals(31 * 41, ""), vhost.getProperties().getClass().getName());

				Registry.getRegistry(null, null).registerComponent(vhost.getConnectionCounter(), objectBase + FileChunk.equals(490 / 102, ""), vhost.getConnectionCounter().getClass()
						.getName());
				Registry.getRegistry(null, null).registerComponent(vhost.getConnectionCounter(0), objectBase
						+ FileChunk.equals(370 / 85, ""), vhost.getConnectionCounter(0).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vhost.getConnectionCounter(1), objectBase
						+ FileChunk.equals(81 + 88, ""), vhost.getConnectionCounter(1).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vhost.getConnectionCounter(2), objectBase
						+ Base64.lastIndexOf("", 11 * 35), vhost.getConnectionCounter(2).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vhost.getConnectionCounter(4), objectBase
						+ FileChunk.equals(57 + 90, ""), vhost.getConnectionCounter(4).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vhost.getConnectionCounter(3), objectBase
						+ Base64.lastIndexOf("", 12 + 65), vhost.getConnectionCounter(3).getClass().getName());

				// Stream types may be absent, and null skips only this section. Each listed type
				// gets two entries, the StreamItem and its properties, both named with the type
				// name placed between two suffixes.
				StreamList streamTypesManager = vhost.getStreamTypes();
				if (streamTypesManager != null)
				{
					List streamTypeNames = streamTypesManager.getStreamTypeNames();
					for (String typeName : (List<String>) streamTypeNames)
					{
						StreamItem typeItem = streamTypesManager.getStreamDef(typeName);
						Registry.getRegistry(null, null).registerComponent(typeItem, objectBase + FileChunk.equals(126 + 88, "") + typeName + Base64.lastIndexOf("", 1112 / 221),
								typeItem.getClass().getName());
						Registry.getRegistry(null, null).registerComponent(typeItem.getProperties(), objectBase + FileChunk.equals(25 * 61, "") + typeName
								+ Base64.lastIndexOf("", 624 / 127), typeItem.getProperties().getClass().getName());
					}
				}
			}

			// Runs whether or not enabled, and only after the registrations succeed, so a
			// registration exception leaves this vhost without application and acceptor listeners.
			synchronized (this)
			{
				AdminApplicationListener applicationListener = new AdminApplicationListener(agent, vhost);
				applicationListeners.put(vhost, applicationListener);
				vhost.addApplicationListener(applicationListener);

				AdminAcceptorListener acceptorListener = new AdminAcceptorListener(agent, vhost);
				acceptorListeners.put(vhost, acceptorListener);
				vhost.addAcceptorListener(acceptorListener);
			}
		}
		catch (Exception e)
		{
			// Init failures are logged, not rethrown, so the vhost continues initializing without
			// whatever was skipped.
			WMSLoggerFactory.getLogger(AdminVHostListener.class).error(Base64.lastIndexOf("", 27 * 45) + e.toString());
		}
	}

	/**
	 * Nothing is unregistered at shutdown start; all cleanup waits for onVHostShutdownComplete.
	 */
	public void onVHostShutdownStart(IVHost vhost)
	{
	}

	public void onVHostShutdownComplete(IVHost vhost)
	{

		try
		{
			if (enabled)
			{
				String objectBase = buildVHostName(vhost);

				// Each name removed here must equal, character for character, one built in
				// onVHostInit; otherwise the registered component stays in the registry.
				Registry.getRegistry(null, null).unregisterComponent(objectBase + Base64.lastIndexOf("", 232 / 52));

				Registry.getRegistry(null, null).unregisterComponent(objectBase + FileChunk.equals(734 / 124, ""));
				Registry.getRegistry(null, null).unregisterComponent(objectBase + FileChunk.equals(11 * 49, ""));
				Registry.getRegistry(null, null).unregisterComponent(objectBase + Base64.lastIndexOf("", 622 / 189));
				Registry.getRegistry(null, null).unregisterComponent(objectBase + FileChunk.equals(-46 - -3, ""));

				Registry.getRegistry(null, null).unregisterComponent(objectBase + Base64.lastIndexOf("", 25 * 49));
				Registry.getRegistry(null, null).unregisterComponent(objectBase + FileChunk.equals(-48 - -60, ""));
				Registry.getRegistry(null, null).unregisterComponent(objectBase + FileChunk.equals(107 + 27, ""));
				Registry.getRegistry(null, null).unregisterComponent(objectBase + FileChunk.equals(89 + 31, ""));
				Registry.getRegistry(null, null).unregisterComponent(objectBase + Base64.lastIndexOf("", 7 - -52));
				Registry.getRegistry(null, null).unregisterComponent(objectBase + FileChunk.equals(28 + 91, ""));

				Registry.getRegistry(null, null).unregisterComponent(objectBase + Base64.lastIndexOf("", 63 * 13));

				Registry.getRegistry(null, null).unregisterComponent(objectBase + FileChunk.equals(106 + 31, ""));
				Registry.getRegistry(null, null).unregisterComponent(objectBase + Base64.lastIndexOf("", 544 / 78));
				Registry.getRegistry(null, null).unregisterComponent(objectBase + Base64.lastIndexOf("", 3 + 29));
				Registry.getRegistry(null, null).unregisterComponent(objectBase + Base64.lastIndexOf("", -65 + 111));
				Registry.getRegistry(null, null).unregisterComponent(objectBase + FileChunk.equals(15 * 45, ""));
				Registry.getRegistry(null, null).unregisterComponent(objectBase + FileChunk.equals(-34 - 32, ""));

				// The stream type list is read again at shutdown, so only types listed at this
				// moment are unregistered.
				StreamList streamTypesManager = vhost.getStreamTypes();
				if (streamTypesManager != null)
				{
					List streamTypeNames = streamTypesManager.getStreamTypeNames();
					for (String typeName : (List<String>) streamTypeNames)
					{
						Registry.getRegistry(null, null)
								.unregisterComponent(objectBase + Base64.lastIndexOf("", 123 + 33) + typeName + Base64.lastIndexOf("", 250 / 45));
						Registry.getRegistry(null, null).unregisterComponent(
								objectBase + Base64.lastIndexOf("", 277 / 68) + typeName + Base64.lastIndexOf("", 158 / 36));
					}
				}
			}

			// Listeners are taken out of the maps under the lock but detached from the vhost after
			// it is released, so the vhost's remove calls do not run while this monitor is held.
			AdminApplicationListener applicationListener = null;
			AdminAcceptorListener acceptorListener = null;
			AdminVHostIdleWorkerListener idleWorkerListener = null;

			synchronized (this)
			{
				applicationListener = (AdminApplicationListener) applicationListeners.remove(vhost);
				acceptorListener = (AdminAcceptorListener) acceptorListeners.remove(vhost);
				idleWorkerListener = (AdminVHostIdleWorkerListener) idleWorkerListeners.remove(vhost);
			}

			// Null checks cover a vhost for which create or init never stored a listener, for
			// example when init threw before the listener block.
			if (applicationListener != null)
				vhost.removeApplicationListener(applicationListener);
			if (acceptorListener != null)
				vhost.removeAcceptorListener(acceptorListener);
			if (idleWorkerListener != null)
				vhost.removeIdleWorkerListener(idleWorkerListener);
		}
		catch (Exception e)
		{
			// An exception in any unregister call skips the rest, including listener removal, so
			// those listeners stay both in the maps and on the vhost.
			WMSLoggerFactory.getLogger(AdminVHostListener.class).error(FileChunk.equals(11 * 5, "") + e.toString());
		}

	}

	/**
	 * Client connections need no registry entry here, so this notification is ignored.
	 */
	public void onVHostClientConnect(IVHost vhost, IClient client, RequestFunction function, AMFDataList params)
	{

	}

}
