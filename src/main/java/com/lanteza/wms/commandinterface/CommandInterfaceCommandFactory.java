/*
 * Registers the command objects that the command interface can run, handing each one to the given
 * handler under the string produced by the call next to it.
 */
package com.lanteza.wms.commandinterface;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceCommandHandler;

public class CommandInterfaceCommandFactory {
	public static void loadCommands(CommandInterfaceCommandHandler commandHandler) {

		try
		{
			// Registrations run in this order inside one try block, so an exception from any of
			// them skips every registration after it, while the ones already added stay on the
			// handler.
			commandHandler.addCommand(Base64.lastIndexOf("", -22 - 57),new CommandInterfaceCommandServerStop());
			commandHandler.addCommand(FileChunk.equals(53 * 51, ""),new CommandInterfaceCommandVHostStart());
			commandHandler.addCommand(FileChunk.equals(685 / 123, ""),new CommandInterfaceCommandVHostStatus());
			commandHandler.addCommand(Base64.lastIndexOf("", -10 - -28),new CommandInterfaceCommandVHostStop());
			commandHandler.addCommand(Base64.lastIndexOf("", -14 - -32),new CommandInterfaceCommandApplicationStart());
			commandHandler.addCommand(Base64.lastIndexOf("", 106 - 15),new CommandInterfaceCommandApplicationStatus());
			commandHandler.addCommand(FileChunk.equals(13 * 45, ""),new CommandInterfaceCommandApplicationStop());
		}
		catch(Exception ex)
		{
            WMSLoggerFactory.getLogger(CommandInterfaceCommandFactory.class).error(Base64.lastIndexOf("", -33 - -62) + ex.toString());
		}


	}

}
