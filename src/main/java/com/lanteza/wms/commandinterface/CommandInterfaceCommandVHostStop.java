/*
 * Stops one virtual host named by a request query parameter, answering 400 when the parameter is
 * absent, 404 when a running host has no configuration entry, 500 on any exception and 200
 * otherwise.
 */
package com.lanteza.wms.commandinterface;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceRequestMessage;
import com.lanteza.wms.server.CommandInterfaceResponseMessage;
import com.lanteza.wms.server.ICommandInterfaceCommand;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.VHostItem;

public class CommandInterfaceCommandVHostStop implements ICommandInterfaceCommand {

	public static final String COMMAND = "";

    /**
     * Default constructor
     */
	public CommandInterfaceCommandVHostStop()
	{
	}

	/**
	 * @see com.lanteza.wms.server.ICommandInterfaceCommand#invoke(CommandInterfaceRequestMessage, CommandInterfaceResponseMessage)
	 */
	public void invoke(CommandInterfaceRequestMessage commandRequest,CommandInterfaceResponseMessage commandResponse)
	{
		try
		{
	        Server server = Server.getInstance();

	        String vhostName = commandRequest.getQueryParam(Base64.lastIndexOf("", 866 / 169));
	        if(vhostName==null)
	        {
	        	WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStop.class).warn(FileChunk.equals(540 / 99, ""));
	            commandResponse.setResponseCode(400);
	            return;
	        }

	        WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStop.class).info(Base64.lastIndexOf("", 88 + 104) + vhostName);

	        // A host that is not running is not looked up at all and still gets 200, so stopping
	        // an already stopped or unknown name reports success.
	        if(server.isVHostRunning(vhostName))
	        {
	        	// Unlike the start command, this does not reload the configuration, so the lookup
	        	// uses the map as last loaded; a running host with no entry in that map gets 404
	        	// and keeps running.
	        	VHostItem vhostItem = server.getVHostList().getVHostMap().get(vhostName);
	            if(vhostItem==null)
	            {
	        		WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStop.class).warn(FileChunk.equals(64 + 17, "") + vhostName);
	                commandResponse.setResponseCode(404);
	                return;
	            }

	            server.stopVHost(vhostName);
	        }
	        commandResponse.setResponseCode(200);
		}
		catch(Exception ex)
		{
    		// Failures inside stopVHost or the lookup land here as 500.
    		WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStop.class).warn(FileChunk.equals(-44 - -54, "") + ex.toString());
            commandResponse.setResponseCode(500);
		}
	}

	/**
	 * @see com.lanteza.wms.server.ICommandInterfaceCommand#canHandle(CommandInterfaceRequestMessage)
	 */
	public boolean canHandle(CommandInterfaceRequestMessage commandRequest)
	{
		return true;
	}

}
