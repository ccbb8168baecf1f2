/*
 * Receives a ping outcome: its id, start time and whether it succeeded.
 */
package com.lanteza.wms.netconnection;

public interface INetConnectionPingResult
{
	public void onResult(INetConnection netConnection, long startTime, int pingId, boolean success);
}
