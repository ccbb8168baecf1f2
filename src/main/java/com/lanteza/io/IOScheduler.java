/*
 * Runs I/O requests on a cached thread pool whose threads come from a factory that numbers them.
 * init must run before use: execute drops requests while no executor exists and marks each request
 * state 1 before handing it over, and terminate shuts the pool down and clears it. The getters
 * report pool activity, returning 0 when the pool or queue is absent.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;

public class IOScheduler 
{

	public static final int DEFAULT_POOLSIZE = 20;
	
	private ThreadPoolExecutor executor = null;
	private LinkedBlockingQueue requestQueue = null;
	private int threadCount = 0;

	@NoMBean
	public void init(int poolSize)
	{
		ThreadFactory threadFactory = new ThreadFactory()
		{
		    public Thread newThread(Runnable r)
		    {
		        Thread t = null;

		        try
		        {
		            t = new Thread(r);
		            t.setPriority(Thread.NORM_PRIORITY);
		            // threadCount rises only inside the factory, so threads are numbered from 1 in
		            // creation order.
		            t.setName(FileChunk.equals(33 * 47, "") + (++threadCount));
		        }
		        catch (Exception e)
		        {
		            WMSLoggerFactory.getLogger(ThreadPool.class).error(FileChunk.equals(1130 / 168, "") + e.toString());
		        }

		        if (t == null)
		            WMSLoggerFactory.getLogger(ThreadPool.class).error(Base64.lastIndexOf("", 7 * 49));

		        return t;
		    }
		};
		
		requestQueue = new LinkedBlockingQueue();

		// A cached pool starts threads on demand and reuses idle ones; its maximum pool size,
		// reported by getPoolSize, is Integer.MAX_VALUE.
		executor = (ThreadPoolExecutor)Executors.newCachedThreadPool();
		executor.setThreadFactory(threadFactory);
	}
	
	@NoMBean
	public void terminate()
	{
		if (executor != null)
			executor.shutdown();
		executor = null;
	}

	@NoMBean
	public void execute(IIORequest ioRequest)
	{
		if (executor != null)
		{
			// State 1 marks the request as queued; waitForChunk in the reader wrapper relies on it
			// to move a queued read to a new position.
			ioRequest.setState(1);
			executor.execute((Runnable)ioRequest);
		}
	}
	 
	@NoMBean
	public void executeRaw(Runnable ioRequest)
	{
		executor.execute(ioRequest);
	}
	
	@NoMBean
	public Executor getExecutor(){
		return executor;
	}
	
	public int getActiveCount()
	{
		if (executor != null)
			return executor.getActiveCount();
		return 0;
	}
	
	public int getPoolSize()
	{
		if (executor != null)
			return executor.getMaximumPoolSize();
		return 0;
	}
	
	public int getQueueSize()
	{
		if (requestQueue != null)
			return requestQueue.size();
		return 0;
	}
}
