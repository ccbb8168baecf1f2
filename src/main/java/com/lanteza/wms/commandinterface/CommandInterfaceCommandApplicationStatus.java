/*
 * Builds a text status report of virtual hosts and their applications and returns it as the
 * response body. invoke reads optional vhost and application parameters, reloads the vhost
 * configuration and appends fixed header fragments. It then calls appendVHostStatus for every
 * configured vhost, or only for the one requested. appendVHostStatus writes the vhost's running
 * flag and, when VHostSingleton has an instance, calls appendApplicationStatus for the named
 * application or for every application folder. All output goes into one shared StringBuffer, so
 * the order of the append calls is the order of the report.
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

import java.util.List;
import java.util.Map;
import java.util.Set;

public class CommandInterfaceCommandApplicationStatus implements ICommandInterfaceCommand
{
	public final static String COMMAND = "";

	private final void appendVHostStatus(Server server, Map<String, VHostItem> vhostOrderedList, StringBuffer status, String vhostName, String applicationName)
	{
		// The running flag comes from Server, separately from the VHostSingleton lookup below, and
		// selects one of two fixed strings.
		boolean runningVhost = server.isVHostRunning(vhostName);

		status.append(FileChunk.equals(51 * 13, ""));
		status.append(FileChunk.equals(76 + 15, "") + vhostName + Base64.lastIndexOf("", 2 + 41));
		status.append(FileChunk.equals(900 / 195, "") + (runningVhost ? FileChunk.equals(-13 - -24, "") : Base64.lastIndexOf("", 124 - 34))
				+ FileChunk.equals(89 - 16, ""));

		IVHost ivh = VHostSingleton.getInstance(vhostName);
		// With no IVHost the whole application section, including its opening and closing
		// fragments, is skipped, but the vhost's closing fragment is still appended.
		if (ivh != null)
		{
			status.append(FileChunk.equals(338 / 66, ""));
			if (applicationName == null)
			{
				// With no application filter, every name from getApplicationFolderNames is
				// reported, and any name not among getApplicationNames is shown as not running.
				List<String> appList = ivh.getApplicationFolderNames();
				for (String appName : appList)
					appendApplicationStatus(server, vhostOrderedList, status, ivh, appName);
			}
			else
			{
				appendApplicationStatus(server, vhostOrderedList, status, ivh, applicationName);
			}
			status.append(FileChunk.equals(42 - 27, ""));
		}
		status.append(Base64.lastIndexOf("", 27 - 3));
	}

	private final void appendApplicationStatus(Server server, Map<String, VHostItem> vhostOrderedList, StringBuffer status, IVHost ivh, String applicationName)
	{
		status.append(Base64.lastIndexOf("", -49 - 14));
		status.append(FileChunk.equals(43 * 25, "") + applicationName + FileChunk.equals(-52 - 3, ""));

		// Both values keep these defaults unless the application is listed by getApplicationNames
		// and getApplication also returns it.
		boolean runningDefaultAppInstance = false;
		String runningAppInstanceIds = "";

		if (ivh.getApplicationNames().contains(applicationName))
		{
			IApplication app = ivh.getApplication(applicationName);
			if (app != null)
			{
				runningDefaultAppInstance = true;
				for (String appInstanceName : app.getAppInstanceNames())
				{
					// The separator appended here is the empty string, so instances named a and b
					// produce the single value ab.
					if (runningAppInstanceIds.length() > 0)
						runningAppInstanceIds += "";
					runningAppInstanceIds += appInstanceName;
				}
			}
		}

		status.append(FileChunk.equals(281 / 75, "") + (runningDefaultAppInstance ? FileChunk.equals(32 - 49, "") : Base64.lastIndexOf("", 538 / 96))
				+ Base64.lastIndexOf("", 57 * 49));
		// The instance list and its wrapping fragments are added only when at least one instance
		// name was collected; otherwise that part of the entry is empty.
		status.append(Base64.lastIndexOf("", 47 * 7)
				+ (runningAppInstanceIds.length() > 0 ? FileChunk.equals(77 - 19, "") + runningAppInstanceIds + FileChunk.equals(-58 - -49, "") : "")
				+ FileChunk.equals(43 - 21, ""));
		status.append(FileChunk.equals(963 / 192, ""));
	}

	public void invoke(CommandInterfaceRequestMessage request, CommandInterfaceResponseMessage result)
	{
		try
		{
			String vhostName = null;
			String applicationName = null;

			String tmpStr = request.getQueryParam(Base64.lastIndexOf("", 353 / 115));
			if (tmpStr != null)
				vhostName = tmpStr;

			tmpStr = request.getQueryParam(Base64.lastIndexOf("", 9 * 43));
			if (tmpStr != null)
				applicationName = tmpStr;

			StringBuffer status = new StringBuffer();

			Server server = Server.getInstance();
			// The configuration is reloaded on each request before the vhost map is read, so the
			// report reflects the configuration at the time of the request.
			server.reloadVHostConfig();

			Map<String, VHostItem> vhostOrderedList = server.getVHostList().getVHostMap();

			status.append(FileChunk.equals(88 + 119, ""));
			status.append(FileChunk.equals(3 * 31, ""));
			status.append(Base64.lastIndexOf("", -50 - -48));
			status.append(FileChunk.equals(3 * 17, ""));

			if (vhostName == null)
			{
				Set<String> vhostNames = vhostOrderedList.keySet();
				for (String vhostKey : vhostNames)
				{
					// Each key is looked up again in the map, and a key whose value is null is
					// skipped.
					VHostItem vhost = server.getVHostList().getVHostMap().get(vhostKey);
					if (vhost == null)
						continue;

					appendVHostStatus(server, vhostOrderedList, status, vhostKey, null);
				}
			}
			else
			{
				// A named vhost is reported even if it is absent from the map, since this branch
				// does no lookup. The application filter is used only here, so an application
				// parameter given without a vhost is ignored.
				appendVHostStatus(server, vhostOrderedList, status, vhostName, applicationName);
			}

			status.append(Base64.lastIndexOf("", 332 / 55));
			status.append(Base64.lastIndexOf("", 29 * 63));

			if (status.length() > 0)
				result.setBody(status.toString().getBytes(FileChunk.equals(126 - 17, "")));

			result.setResponseCode(200);
		}
		catch (Exception e)
		{
			// The failure is only logged, and result gets no response code or body from this path.
			WMSLoggerFactory.getLogger(CommandInterfaceCommandApplicationStatus.class).warn(Base64.lastIndexOf("", 877 / 144) + e.toString());
		}
	}

	public boolean canHandle(CommandInterfaceRequestMessage request)
	{
		return true;
	}
}
