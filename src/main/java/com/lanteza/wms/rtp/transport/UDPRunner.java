package com.lanteza.wms.rtp.transport;

import java.net.SocketAddress;
import java.util.concurrent.Executor;

/**
 * Hands each received datagram to its message handler on the executor's threads.
 */
public class UDPRunner
{
	private Executor executor = null;

	public void setExecutor(Executor executor)
	{
		this.executor = executor;
	}

	public void handleMessage(final SocketAddress address, final IUDPMessageHandler handler, final Object message)
	{
		Runnable task = new Runnable()
		{
			public void run()
			{
				handler.handleMessage(address, message);
			}
		};
		if (executor == null)
			task.run();
		else
			executor.execute(task);
	}
}
