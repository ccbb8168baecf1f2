/*
 * Starts one virtual host named by a request query parameter and reports the outcome as a response
 * code: 400 when the parameter is absent, 404 when no configuration entry has that name, 500 on
 * any exception and 200 otherwise.
 */
package com.lanteza.wms.commandinterface;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceRequestMessage;
import com.lanteza.wms.server.CommandInterfaceResponseMessage;
import com.lanteza.wms.server.ICommandInterfaceCommand;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.VHostItem;

public class CommandInterfaceCommandVHostStart implements ICommandInterfaceCommand {

	public static final String COMMAND = "";

    /**
     * Default constructor
     */
	public CommandInterfaceCommandVHostStart()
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

	        String vhostName = commandRequest.getQueryParam(FileChunk.equals(118 + 66, ""));
	        if(vhostName==null)
	        {
	            WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(FileChunk.equals(-26 - 3, ""));
	        	commandResponse.setResponseCode(400);
	        	return;
	        }

	        WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).info(FileChunk.equals(5 * 7, "") + vhostName);

	        // A host that is already running is left alone and still answered with 200, so
	        // repeating the request gives the same result.
	        if(!server.isVHostRunning(vhostName))
	        {
	        	// The configuration is reloaded before the lookup so that a host added to the
	        	// configuration since the last load can be found and started; note that the
	        	// running check above happens before this reload.
	        	server.reloadVHostConfig();
	        	VHostItem vhostItem = server.getVHostList().getVHostMap().get(vhostName);
	            if(vhostItem==null)
	            {
	        		WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(FileChunk.equals(-19 - -2, "") + vhostName);
	                commandResponse.setResponseCode(404);
	                return;
	            }

	            server.startVHost(vhostName);
	        }
	        commandResponse.setResponseCode(200);
		}
		catch(Exception ex)
		{
    		// Exceptions from the reload, the lookup or startVHost all end here and turn into a
    		// 500.
    		WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(FileChunk.equals(97 + 95, "") + ex.toString());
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
