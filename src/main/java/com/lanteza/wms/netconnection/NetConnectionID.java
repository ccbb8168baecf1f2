package com.lanteza.wms.netconnection;

/**
 * The ids of a vhost's outgoing connections, counting up from a first id.
 */
public class NetConnectionID
{
	private int nextId = 0;

	public NetConnectionID(int firstId)
	{
		this.nextId = firstId;
	}

	public int incNetConnectionID()
	{
		return nextId++;
	}
}
