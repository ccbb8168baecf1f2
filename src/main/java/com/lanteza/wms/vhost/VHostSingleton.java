/*
 * Keeps a static, process-wide registry of vhosts by name, plus a list of listeners told about
 * vhost lifecycle and client connects. getInstance can create a vhost, which is announced to the
 * server and the listeners, and init then loads it from a file and reports init. shutdown notifies
 * start, shuts the vhost down, drops it from the map and notifies completion. Each notify method
 * copies the listener list under its lock and calls the listeners outside it.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.Server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class VHostSingleton {

	/**
	 * Maps vhost name to VHost; entries are added only by getInstance with createIfMissing and
	 * removed by shutdown or remove.
	 */
	static private Map vhosts = new HashMap();
	static private List vhostListeners = new ArrayList();
	static private IServer server = null;

	static public IVHost getInstance(String vhostName) {
		return getInstance(vhostName, false);
	}

	static public IVHost getInstance(String vhostName, boolean createIfMissing) {
		// A name already present is returned unchanged; with createIfMissing false, a missing name
		// yields null. On creation the vhost is stored first, then the server is told if set, then
		// listeners are notified, so listeners can already look it up by name.
		if (vhosts.get(vhostName) == null && createIfMissing) {
			VHost vhost = new VHost(vhostName);
			vhosts.put(vhostName, vhost);
			if (server != null)
				((Server) server).onNewVHost(vhost);
			notifyVHostCreate(vhost);
		}
		return (IVHost) vhosts.get(vhostName);
	}

	static public void init(String vhostName, String filePath) {
		IVHost vhost = (IVHost) vhosts.get(vhostName);
		// An unknown name is ignored, so getInstance with createIfMissing must have run first.
		if(vhost == null)
		{
			return;
		}
		vhost.init(filePath);
		WMSLoggerFactory.initContextLogging(vhost);
        WMSLoggerFactory.getLoggerObj(vhost).info(null, null, FileChunk.equals(127 - 47, "&9=  "), "vhost-start", 200, vhostName);
        notifyVHostInit(vhost);
	}

	static public void setServer(IServer server) {
		VHostSingleton.server = server;
	}

	static public void shutdown(String vhostName) {
		IVHost vhost = (IVHost) vhosts.get(vhostName);
		if(vhost != null)
		{
			WMSLoggerFactory.getLoggerObj(vhost).info(null, null, FileChunk.equals(-66 - 1, ""), "vhost-stop", 200, vhostName);
		}
		else
		{
			WMSLoggerFactory.getLogger(VHostSingleton.class).info(null, null, FileChunk.equals(59 - -6, "7*,71"), "vhost-stop", 200, vhostName);
		}
		// Listeners are notified even when no vhost is registered under the name, and then receive
		// null in both shutdown notifications.
		notifyVHostShutdownStart(vhost);
		if(vhost != null)
		{
			vhost.shutdown();
		}
		vhosts.remove(vhostName);
		notifyVHostShutdownComplete(vhost);
	}

	static public List getVHostNames() {
		return new ArrayList(vhosts.keySet());
	}

	/**
	 * Drops the entry without shutting the vhost down or notifying listeners.
	 */
	static public void remove(String vhostName) {
		vhosts.remove(vhostName);
	}

	static public void addVHostListener(IVHostNotify listener) {
		synchronized (vhostListeners) {
			vhostListeners.add(listener);
		}
	}

	static public void removeApplicationListener(IVHostNotify listener) {
		synchronized (vhostListeners) {
			vhostListeners.remove(listener);
		}
	}

	static public void notifyVHostClientConnect(IVHost vhost, IClient client, RequestFunction request, AMFDataList parameters) {
		ArrayList list = null;
		synchronized (vhostListeners) {
			// Because of the copy, a listener can add or remove listeners during its callback
			// without disturbing this loop; a listener that throws keeps the remaining ones from
			// being told.
			list = new ArrayList(vhostListeners);
		}
		Iterator it = list.iterator();
		while (it.hasNext()) {
			Object obj = it.next();
			IVHostNotify notify = (IVHostNotify) obj;
			notify.onVHostClientConnect(vhost, client, request, parameters);
		}
	}

	static public void notifyVHostCreate(IVHost vhost) {
		ArrayList list = null;
		synchronized (vhostListeners) {
			list = new ArrayList(vhostListeners);
		}
		Iterator it = list.iterator();
		while (it.hasNext()) {
			Object obj = it.next();
			IVHostNotify notify = (IVHostNotify) obj;
			notify.onVHostCreate(vhost);
		}
	}

	static public void notifyVHostInit(IVHost vhost) {
		ArrayList list = null;
		synchronized (vhostListeners) {
			list = new ArrayList(vhostListeners);
		}
		Iterator it = list.iterator();
		while (it.hasNext()) {
			Object obj = it.next();
			IVHostNotify notify = (IVHostNotify) obj;
			notify.onVHostInit(vhost);
		}

	}

	static public void notifyVHostShutdownStart(IVHost vhost) {
		ArrayList list = null;
		synchronized (vhostListeners) {
			list = new ArrayList(vhostListeners);
		}
		Iterator it = list.iterator();
		while (it.hasNext()) {
			Object obj = it.next();
			IVHostNotify notify = (IVHostNotify) obj;
			notify.onVHostShutdownStart(vhost);
		}
	}

	static public void notifyVHostShutdownComplete(IVHost vhost) {
		ArrayList list = null;
		synchronized (vhostListeners) {
			list = new ArrayList(vhostListeners);
		}
		Iterator it = list.iterator();
		while (it.hasNext()) {
			Object obj = it.next();
			IVHostNotify notify = (IVHostNotify) obj;
			notify.onVHostShutdownComplete(vhost);
		}
	}

}
