package com.lanteza.wms.client;

/**
 * One licensed use as the licence counters see it: counted once when accepted or rejected, released once.
 */
public class LicenseHolder
{
	private boolean grabbed = false;
	private boolean accepted = false;

	/**
	 * Marks the licence counted (accepted or rejected); false if it was counted already.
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
	 * Releases a counted licence: [0] whether it was counted, [1] whether it was accepted (current).
	 */
	public synchronized boolean[] releaseConnection()
	{
		boolean[] ret = new boolean[] {grabbed, grabbed && accepted};
		grabbed = false;
		accepted = false;
		return ret;
	}

	public synchronized boolean isValid()
	{
		return grabbed && accepted;
	}
}
