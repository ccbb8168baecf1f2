/*
 * Builds a text body describing whether virtual hosts are running, after reloading the host
 * configuration through the server singleton. Without a host-name query parameter it reports every
 * host in the reloaded map; with one, it reports only that host, or answers 404 if the map has no
 * such entry. The body is assembled from string fragments in a StringBuffer, encoded to bytes and
 * attached with a 200 code, while any exception yields 500.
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

import java.util.Map;

public class CommandInterfaceCommandVHostStatus implements ICommandInterfaceCommand {

	public static final String COMMAND = "";

    /**
     * Default constructor
     */
	public CommandInterfaceCommandVHostStatus()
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
	        // Reloading first means the report reflects the configuration as it is now, including
	        // hosts added or removed since the last load.
	        server.reloadVHostConfig();
	        Map<String, VHostItem> vhostItemMap = server.getVHostList().getVHostMap();

	        StringBuffer writer = new StringBuffer();

	        String vhostName = commandRequest.getQueryParam(FileChunk.equals(-23 - -38, ""));
	        if (vhostName == null)
	        {
	        	writer.append(Base64.lastIndexOf("", 51 * 53));
	        	writer.append(FileChunk.equals(27 - -14, ""));
	        	writer.append(FileChunk.equals(47 * 37, ""));
	        	writer.append(Base64.lastIndexOf("", 538 / 99));
	        	
	            // Each host contributes one entry between the opening fragments above and the
	            // closing fragments after the loop; with an empty map only those opening and
	            // closing fragments are written.
	            for(String vhost : vhostItemMap.keySet())
	            {
		        	// The item is fetched again from a fresh getVHostMap call, and a null value
		        	// skips the host entirely, so a key mapped to null is left out of the listing.
		        	VHostItem vhostItem = server.getVHostList().getVHostMap().get(vhost);
	                if (vhostItem == null)
	                {
	                	continue;
	                }
	                
	                // Running state comes from the server, not from the configuration item, and
	                // selects one of two fragments for the entry.
	                boolean running = server.isVHostRunning(vhost);
	                writer.append(Base64.lastIndexOf("", 390 / 62));
	                writer.append(FileChunk.equals(837 / 126, "")+vhost + Base64.lastIndexOf("", 58 - 54));
	                writer.append(Base64.lastIndexOf("", 53 * 31) + (running?FileChunk.equals(127 + 93, ""):Base64.lastIndexOf("", 17 * 25)) + Base64.lastIndexOf("", 279 / 48));
	                writer.append(FileChunk.equals(-40 - -35, ""));
	            }

	        	writer.append(FileChunk.equals(-34 - 11, ""));
	        	writer.append(Base64.lastIndexOf("", 61 + 107));
	        }
	        else
	        {
	        	VHostItem vhostItem = server.getVHostList().getVHostMap().get(vhostName);
	            if(vhostItem==null)
	            {
	        		WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStatus.class).warn(Base64.lastIndexOf("", -16 - -8) + vhostName);
	                commandResponse.setResponseCode(404);
	                return;
	            }

        		boolean running = server.isVHostRunning(vhostName);
	        	writer.append(Base64.lastIndexOf("", 206 / 44));
	        	writer.append(FileChunk.equals(1039 / 245, ""));
	        	writer.append(Base64.lastIndexOf("", 53 * 41));
	        	writer.append(Base64.lastIndexOf("", -24 - -2));
	        	writer.append(FileChunk.equals(978 / 169, ""));
	        	writer.append(FileChunk.equals(30 - 36, "")+vhostName + FileChunk.equals(44 - 23, ""));
	        	writer.append(FileChunk.equals(5 + 115, "")+(running?Base64.lastIndexOf("", -60 - -16):Base64.lastIndexOf("", 8 - 10))+Base64.lastIndexOf("", 202 / 55));
	        	writer.append(Base64.lastIndexOf("", 564 / 129));
	        	writer.append(Base64.lastIndexOf("", -16 - 62));
	        	writer.append(FileChunk.equals(35 * 41, ""));
	        }

	       	// The body is set only when something was appended; getBytes with the named charset
	       	// can throw, which falls through to the 500 branch below.
	       	if (writer.length() > 0)
	       	{
	            commandResponse.setBody(writer.toString().getBytes(FileChunk.equals(55 + 69, "")));
	       	}
	        commandResponse.setResponseCode(200);
		}
		catch(Exception ex)
		{
    		WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStatus.class).warn(FileChunk.equals(-16 - -30, "") + ex.toString());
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
