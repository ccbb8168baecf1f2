package com.lanteza.wms.client;

/**
 * One connection as the connection counters see it: counted once when accepted or rejected, released once.
 */
public class ConnectionHolder
{
	private IClient client = null;
	private int connectionType = 0;
	private boolean grabbed = false;
	private boolean accepted = false;

	public ConnectionHolder(IClient client)
	{
		this.client = client;
	}

	public IClient getClient()
	{
		return client;
	}

	public int getConnectionType()
	{
		return connectionType;
	}

	public void setConnectionType(int connectionType)
	{
		this.connectionType = connectionType;
	}

	/**
	 * Marks the connection counted (accepted or rejected); false if it was counted already.
	 */
	public synchronized boolean grabConnection(boolean accepted)
	{
		if (grabbed)
			return false;
		grabbed = true;
		this.accepted = accepted;
		return true;
	}

	/**
	 * Releases a counted connection: [0] whether it was counted, [1] whether it was accepted (current).
	 */
	public synchronized boolean[] releaseConnection()
	{
		boolean[] ret = new boolean[] {grabbed, grabbed && accepted};
		grabbed = false;
		accepted = false;
		return ret;
	}
}
