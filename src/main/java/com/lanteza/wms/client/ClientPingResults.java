/*
 * Tracks pings sent to a client until a reply or a timeout. add stores the start time, the send
 * time and a callback under the ping id. handleResult removes the entry and calls back with the
 * round trip measured from the send time. checkPingTimeout ends, as unanswered, every ping started
 * more than PING_TIMEOUT ms before the time it is given.
 */
package com.lanteza.wms.client;

import com.lanteza.wms.module.IModulePingResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ClientPingResults
{
	public static final long PING_TIMEOUT = 12000;

	private Map<Integer, PendingPing> pendingPings = new HashMap<Integer, PendingPing>();

	class PendingPing
	{
		long startTime = 0;
		long sentTime = 0;
		IModulePingResult callback = null;
	}

	public synchronized boolean exists(int pingId)
	{
		return pendingPings.containsKey(new Integer(pingId));
	}

	public synchronized void add(long startTime, int pingId, IModulePingResult callback)
	{
		PendingPing ping = new PendingPing();
		ping.startTime = startTime;
		ping.sentTime = System.currentTimeMillis();
		ping.callback = callback;
		pendingPings.put(new Integer(pingId), ping);
	}

	public void handleResult(Client client, int pingId, boolean replyReceived)
	{
		PendingPing ping = null;
		synchronized(this)
		{
			ping = pendingPings.remove(new Integer(pingId));
		}
		if (ping != null && ping.callback != null)
			ping.callback.onResult(client, ping.startTime, (int)(System.currentTimeMillis() - ping.sentTime), !replyReceived);
	}

	public void checkPingTimeout(Client client, long currentTime)
	{
		List<Integer> timedOut = new ArrayList<Integer>();
		synchronized(this)
		{
			for (Map.Entry<Integer, PendingPing> entry : pendingPings.entrySet())
			{
				// Measured from startTime. Started at 1000 and checked at 13001 gives 12001, which
				// times out; checked at 13000 it does not.
				if ((currentTime - entry.getValue().startTime) > PING_TIMEOUT)
					timedOut.add(entry.getKey());
			}
		}
		// Handled outside the lock. A reply that removed the ping in between leaves handleResult
		// nothing to find, so each callback runs at most once.
		for (Integer pingId : timedOut)
			handleResult(client, pingId.intValue(), false);
	}
}
