/*
 * Keeps a registry that maps each command name to an ordered list of command objects. getCommand
 * returns the first command in the list whose canHandle accepts the request. All reads and writes
 * of the map go through one lock. The getters return copies, so callers can iterate them without
 * holding the lock.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CommandInterfaceCommandHandler
{
	private Map<String, List<ICommandInterfaceCommand>> commandsByName = new HashMap<String,List<ICommandInterfaceCommand>>();
	private Object lock = new Object();

	public void addCommand(String name,String className)
	{
		// A position of -1 always appends to the end of the name's list.
		addCommand(name,className,-1);
	}

	public void addCommand(String name,ICommandInterfaceCommand command)
	{
		addCommand(name,command,-1);
	}
	
	/**
	 * Loads the class by name and creates it with its no-argument constructor. A load or cast
	 * failure is logged and nothing is registered.
	 */
	public void addCommand(String name,String className,int position)
	{
		ICommandInterfaceCommand command=null;
		try
		{
			Class cls = Class.forName(className);
			if (cls == null)
			{
				WMSLoggerFactory.getLogger(CommandInterfaceCommandHandler.class).warn(FileChunk.equals(57*17,"")+className);
			}
			else
			{
				command = (ICommandInterfaceCommand) cls.newInstance();
				if (command == null)
					WMSLoggerFactory.getLogger(CommandInterfaceCommandHandler.class).warn(FileChunk.equals(198/57,"")+className);
			}
		}
		catch (Exception e)
		{
            WMSLoggerFactory.getLogger(CommandInterfaceCommandHandler.class).error((FileChunk.equals(1207/217,""))+e.toString());
		}
		if (command != null)
			addCommand(name,command,position);
	}
	
	public void addCommand(String name,ICommandInterfaceCommand command,int position)
	{	
		synchronized(lock)
		{
			List<ICommandInterfaceCommand> commandList = commandsByName.get(name);
			if (commandList == null)
			{
				commandList = new ArrayList<ICommandInterfaceCommand>();
				commandsByName.put(name, commandList);
			}
			
			// An out-of-range position appends: with two entries, position 5 lands at index 2.
			// Position 0 inserts first, so that command is tried before the others; adding the
			// same command twice leaves two entries.
			if (position < 0 || position >= commandList.size())
				commandList.add(command);
			else
				commandList.add(position,command);
		}
	}

	/**
	 * Returns a snapshot; names added afterwards do not appear in it.
	 */
	public Set<String> getCommandNames()
	{
		Set<String> cmdNames = new HashSet<String>();
		synchronized(lock)
		{
			cmdNames.addAll(commandsByName.keySet());
		}
		
		return cmdNames;
	}
	
	/**
	 * An unknown name yields an empty list, never null.
	 */
	public List<ICommandInterfaceCommand> getCommands(String commandName)
	{
		List<ICommandInterfaceCommand> commands = new ArrayList<ICommandInterfaceCommand>();
		synchronized(lock)
		{
			List<ICommandInterfaceCommand> commandNames = commandsByName.get(commandName);
			if (commandNames != null)
				commands.addAll(commandNames);
		}
		return commands;
	}

	/**
	 * The first command whose canHandle returns true wins. A canHandle that throws counts as
	 * false, and the search moves on. These calls run while the lock is held, so a slow canHandle
	 * delays registrations.
	 */
	public ICommandInterfaceCommand getCommand(String name, CommandInterfaceRequestMessage message)
	{
		ICommandInterfaceCommand command=null;
		synchronized (lock)
		{
			List<ICommandInterfaceCommand> commandList = commandsByName.get(name);
			if (commandList != null)
			{
				Iterator<ICommandInterfaceCommand> iterator = commandList.iterator();
				while (iterator.hasNext())
				{
					ICommandInterfaceCommand cmd = iterator.next();
					boolean canHandle = false;
					try
					{
						canHandle = cmd.canHandle(message);
					}
					catch (Exception e)
					{
						
					}
					if (canHandle)
					{
						command=cmd;
						break;
					}
				}
			}
		}
		
		return command;
	}
}
