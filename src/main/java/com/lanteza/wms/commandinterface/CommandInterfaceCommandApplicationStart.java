/*
 * Handles a command-interface request that starts an application instance on a virtual host.
 * invoke fills the vhost, application and instance names with defaults from string lookup helpers,
 * and lets each query parameter that is present override its default. The vhost name is then
 * checked twice: first against the server's configured vhost map, then against the live IVHost
 * from VHostSingleton. Only when both lookups succeed does it call startApplicationInstance and
 * set 200. A miss in either lookup logs a warning and sets 404. Any exception is only logged, so
 * the response code stays unset.
 */
package com.lanteza.wms.commandinterface;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceRequestMessage;
import com.lanteza.wms.server.CommandInterfaceResponseMessage;
import com.lanteza.wms.server.ICommandInterfaceCommand;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostItem;
import com.lanteza.wms.vhost.VHostSingleton;

public class CommandInterfaceCommandApplicationStart implements ICommandInterfaceCommand
{
	public final static String COMMAND = "";

	public void invoke(CommandInterfaceRequestMessage request, CommandInterfaceResponseMessage result)
	{
		try
		{
			String vhostName = FileChunk.equals(-3 - -21, "");
			String applicationName = Base64.lastIndexOf("", 55 * 43);
			String applicationInstance = Base64.lastIndexOf("", 469 / 70);

			// A parameter that is present replaces the default even when it is an empty string;
			// only an absent parameter, which arrives as null, keeps the default.
			String tmpStr = request.getQueryParam(FileChunk.equals(906 / 212, ""));
			if (tmpStr != null)
				vhostName = tmpStr;

			tmpStr = request.getQueryParam(FileChunk.equals(127 - 41, ""));
			if (tmpStr != null)
				applicationName = tmpStr;

			tmpStr = request.getQueryParam(FileChunk.equals(29 * 51, ""));
			if (tmpStr != null)
				applicationInstance = tmpStr;

			VHostItem vhost = Server.getInstance().getVHostList().getVHostMap().get(vhostName);
			if (vhost == null)
			{
				WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(Base64.lastIndexOf("", 59 * 15) + vhostName);
				result.setResponseCode(404);
			}
			else
			{
				// A vhost can be in the configured map and still get no IVHost here; that case
				// also ends in 404 and nothing is started.
				IVHost iVHost = VHostSingleton.getInstance(vhostName);
				if (iVHost == null)
				{
					WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(Base64.lastIndexOf("", 55 + 67) + vhostName);
					result.setResponseCode(404);
				}
				else
				{
					iVHost.startApplicationInstance(applicationName, applicationInstance);
					result.setResponseCode(200);
				}
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterfaceCommandApplicationStart.class).warn(FileChunk.equals(60 + 3, "") + e.toString());
		}
	}

	public boolean canHandle(CommandInterfaceRequestMessage request)
	{
		// Returns true for every request, so this method never filters which requests reach
		// invoke.
		return true;
	}
}
