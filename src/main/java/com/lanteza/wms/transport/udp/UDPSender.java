package com.lanteza.wms.transport.udp;

import java.util.concurrent.Executor;

/**
 * Sends the datagrams of outgoing connections on the executor's threads, each message copied
 * so that the caller may reuse its buffer.
 */
public class UDPSender
{
	private Executor executor = null;

	public UDPSender(Executor executor)
	{
		this.executor = executor;
	}

	public void handleMessage(final IUDPSender connection, byte[] data, int offset, final int length)
	{
		final byte[] copy = new byte[length];
		System.arraycopy(data, offset, copy, 0, length);
		executor.execute(new Runnable()
		{
			public void run()
			{
				connection.handleSendMessage(copy, 0, length);
			}
		});
	}
}
