/*
 * A command for the command interface: it is first asked whether it takes a request, then invoked
 * with that request's response.
 */
package com.lanteza.wms.server;

public interface ICommandInterfaceCommand
{
	public boolean canHandle(CommandInterfaceRequestMessage request);
	public void invoke(CommandInterfaceRequestMessage request, CommandInterfaceResponseMessage response);
}
