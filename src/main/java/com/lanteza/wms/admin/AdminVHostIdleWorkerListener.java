/*
 * Registers each idle worker of one vhost in the Commons Modeler registry when it is created, and
 * unregisters it on destroy. Each worker is named from the vhost name and the worker's index. One
 * instance serves one vhost. Whether registration happens is fixed at construction from the
 * server's admin interface object list.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.util.IIdleWorkerNotify;
import com.lanteza.wms.util.IdleWorkerUtil;
import com.lanteza.wms.vhost.IVHost;

import org.apache.commons.modeler.Registry;

public class AdminVHostIdleWorkerListener implements IIdleWorkerNotify
{
	public static final String VHOSTIDLEWORKER_OBJECTNAME = "";
	public static final String VHOSTIDLEWORKER_FILTERNAME = "";

	private AdminAgent agent = null;
	private IVHost vhost = null;

	private boolean enabled = true;

	public AdminVHostIdleWorkerListener(AdminAgent agent, IVHost vhost)
	{
		this.agent = agent;
		this.vhost = vhost;

		String listName = FileChunk.equals(-34 - 58, "");
		this.enabled = Server.getInstance().getAdminInterfaceObjectList().contains(listName.toLowerCase());
	}

	/**
	 * The worker's index is the only per-worker part of the name, so within one vhost two workers
	 * reporting the same index map to the same registry name.
	 */
	private final String buildWorkerName(IdleWorkerUtil worker)
	{
		StringBuffer buff = new StringBuffer();

		buff.append(FileChunk.equals(-31 - 37, ""));
		buff.append(vhost.getName());
		buff.append("");
		buff.append(Base64.lastIndexOf("", 636 / 151));

		buff.append(FileChunk.equals(1211 / 219, ""));

		buff.append(worker.getIndex());

		return buff.toString();
	}

	public void onIdleWorkerCreate(IdleWorkerUtil worker)
	{
		try
		{
			if (enabled)
				Registry.getRegistry(null, null).registerComponent(worker, buildWorkerName(worker), worker.getClass().getName());
		}
		catch (Exception e)
		{
			// Errors are logged under the AdminAcceptorListener logger rather than this class, and
			// are not rethrown, so worker creation continues.
			WMSLoggerFactory.getLogger(AdminAcceptorListener.class).error(FileChunk.equals(64 - 52, "") + e.toString());
		}

	}

	public void onIdleWorkerDestroy(IdleWorkerUtil worker)
	{
		try
		{
			if (enabled)
				Registry.getRegistry(null, null).unregisterComponent(buildWorkerName(worker));
		}
		catch (Exception e)
		{
			// A failed unregister is logged in the same way, and the worker's destruction is not
			// interrupted.
			WMSLoggerFactory.getLogger(AdminAcceptorListener.class).error(Base64.lastIndexOf("", 90 + 101) + e.toString());
		}
	}
}
