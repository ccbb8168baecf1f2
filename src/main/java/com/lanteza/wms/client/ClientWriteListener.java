package com.lanteza.wms.client;

import com.lanteza.wms.server.IResponseListener;
import com.lanteza.wms.server.RtmpResponseMessage;

/**
 * Follows the responses written to a client: the players attach their info to the pending tracker,
 * which becomes the last tracker once its response is written.
 */
public class ClientWriteListener implements IResponseListener
{
	private Client client = null;
	private ClientResponseTracker pendingTracker = null;
	private ClientResponseTracker lastTracker = null;

	public ClientWriteListener(Client client)
	{
		this.client = client;
	}

	public synchronized void onResponseWriteStart(RtmpResponseMessage responseMessage)
	{
		if (pendingTracker != null)
			pendingTracker.setSize(responseMessage.getBodyLength());
	}

	public synchronized void onResponseWriteStop(RtmpResponseMessage responseMessage)
	{
		if (pendingTracker != null)
		{
			pendingTracker.setSent(pendingTracker.getSize());
			lastTracker = pendingTracker;
		}
		pendingTracker = null;
	}

	public synchronized ClientResponseTracker getPendingTracker()
	{
		if (pendingTracker == null)
			pendingTracker = new ClientResponseTracker();
		return pendingTracker;
	}

	public synchronized ClientResponseTracker getLastTracker()
	{
		return lastTracker;
	}
}
