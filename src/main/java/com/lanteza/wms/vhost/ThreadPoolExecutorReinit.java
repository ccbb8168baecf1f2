package com.lanteza.wms.vhost;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The vhost thread pools' executor: each worker thread is cleared after a task, so no context carries over to the next.
 */
public class ThreadPoolExecutorReinit extends ThreadPoolExecutor
{
	public ThreadPoolExecutorReinit(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit, BlockingQueue<Runnable> workQueue)
	{
		super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);
	}

	protected void afterExecute(Runnable r, Throwable t)
	{
		Thread thread = Thread.currentThread();
		if (thread instanceof IWorkerThreadClear)
			((IWorkerThreadClear)thread).clear();
		super.afterExecute(r, t);
	}
}
