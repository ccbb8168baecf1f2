package com.lanteza.wms.client;

/**
 * The client ids of a vhost, starting at a first id.
 */
public class ClientID
{
	private int firstId = 0;

	public ClientID(int firstId)
	{
		this.firstId = firstId;
	}
}
