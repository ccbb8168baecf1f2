/*
 * Plays onto an output stream for a connection and fills the given result array.
 */
package com.lanteza.wms.netconnection;

import java.io.OutputStream;

public interface INetConnectionPublisher
{
	public void play(INetConnection netConnection, OutputStream out, long[] playResult);
}
