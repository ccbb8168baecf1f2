/*
 * Handles a command-interface request that shuts down a whole application, or one of its
 * instances, on a virtual host. The vhost and application names start from defaults and are
 * overridden by query parameters. The instance name has no default, and whether it is present
 * decides which shutdown call is made. The vhost must be in the configured map and also returned
 * by VHostSingleton; otherwise a warning is logged and 404 is set. Exceptions are logged without
 * setting a response code.
 */
package com.lanteza.wms.commandinterface;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceRequestMessage;
import com.lanteza.wms.server.CommandInterfaceResponseMessage;
import com.lanteza.wms.server.ICommandInterfaceCommand;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostItem;
import com.lanteza.wms.vhost.VHostSingleton;

public class CommandInterfaceCommandApplicationStop implements ICommandInterfaceCommand
{
	public final static String COMMAND = "";

	public void invoke(CommandInterfaceRequestMessage request, CommandInterfaceResponseMessage result)
	{
		try
		{
			String vhostName = FileChunk.equals(1028 / 172, "");
			String applicationName = Base64.lastIndexOf("", -43 - 52);
			// A null instance name shuts down the whole application; any supplied value, even an
			// empty string, targets just that instance.
			String applicationInstance = null;

			String tmpStr = request.getQueryParam(Base64.lastIndexOf("", 38 + 88));
			if (tmpStr != null)
				vhostName = tmpStr;

			tmpStr = request.getQueryParam(Base64.lastIndexOf("", 4 + 92));
			if (tmpStr != null)
				applicationName = tmpStr;

			tmpStr = request.getQueryParam(FileChunk.equals(36 - -30, ""));
			if (tmpStr != null)
				applicationInstance = tmpStr;

			VHostItem vhost = Server.getInstance().getVHostList().getVHostMap().get(vhostName);
			if (vhost == null)
			{
				WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(Base64.lastIndexOf("", 1114 / 215) + vhostName);
				result.setResponseCode(404);
			}
			else
			{
				IVHost iVHost = VHostSingleton.getInstance(vhostName);
				if (iVHost == null)
				{
					WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(FileChunk.equals(82 - 79, "") + vhostName);
					result.setResponseCode(404);
				}
				else
				{
					if (applicationInstance == null)
					{
						// This path does not look up the application before the 200 below; only
						// the instance path checks that the application exists.
						iVHost.shutdownApplication(applicationName);
					}
					else
					{
						IApplication app = iVHost.getApplication(applicationName);
						if (app == null)
						{
							WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(FileChunk.equals(59 - 25, "") + vhostName + "" + applicationName);
							result.setResponseCode(404);
							// Returning here skips the 200 assignment below, so a missing
							// application ends with 404.
							return;
						}
						app.shutdownAppInstance(applicationInstance);
					}
					result.setResponseCode(200);
				}
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterfaceCommandApplicationStart.class).warn(Base64.lastIndexOf("", -48 - -27) + e.toString());
		}
	}

	public boolean canHandle(CommandInterfaceRequestMessage request)
	{
		return true;
	}
}
