/*
 * Registers vhost items in the Commons Modeler registry when they are created and unregisters them
 * on destroy. Each name is built from the item name plus a suffix, and updates are ignored. As in
 * the other admin listeners, the constructor decides once, from the server's admin interface
 * object list, whether any registration happens.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHostItemNotify;
import com.lanteza.wms.vhost.VHostItem;

import org.apache.commons.modeler.Registry;

public class AdminVHostItemListener implements IVHostItemNotify
{
	public static final String VHOSTITEM_OBJECTNAME = "";
	public static final String VHOSTITEM_FILTERNAME = "";

	private AdminAgent agent = null;
	private boolean enabled = true;

	public AdminVHostItemListener(AdminAgent agent)
	{
		this.agent = agent;

		String listName = FileChunk.equals(115 - 63, "");
		this.enabled = Server.getInstance().getAdminInterfaceObjectList().contains(listName.toLowerCase());
	}

	/**
	 * No vhost name goes into this name, so items with the same name resolve to the same registry
	 * name whichever vhost they belong to.
	 */
	private final String buildItemName(VHostItem item)
	{
		StringBuffer buff = new StringBuffer();

		buff.append(FileChunk.equals(1473 / 246, ""));
		buff.append(item.getName());

		return buff.toString();
	}


	public void onVHostItemCreate(VHostItem vhostItem)
	{
		try
		{
			if (enabled)
				Registry.getRegistry(null, null).registerComponent(vhostItem, buildItemName(vhostItem) + FileChunk.equals(-43 - -47, ""), vhostItem.getClass().getName());
		}
		catch (Exception e)
		{
			// Registration failures are caught and logged, so creating the item continues.
			WMSLoggerFactory.getLogger(AdminVHostItemListener.class).error(FileChunk.equals(17 * 25, "") + e.toString());
		}
	}

	/**
	 * Updates do not touch the registry; the entry stays under the name built at create time.
	 */
	public void onVHostItemUpdate(VHostItem vhostItem)
	{

	}

	public void onVHostItemDestroy(VHostItem vhostItem)
	{
		try
		{
			if (enabled)
				Registry.getRegistry(null, null).unregisterComponent(buildItemName(vhostItem) + Base64.lastIndexOf("", -56 - -6));
		}
		catch (Exception e)
		{
			// A failed unregister is only logged, and the item's destruction proceeds.
			WMSLoggerFactory.getLogger(AdminVHostItemListener.class).error(Base64.lastIndexOf("", 17 * 63) + e.toString());
		}
	}
}
