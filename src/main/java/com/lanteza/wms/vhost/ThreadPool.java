/*
 * Wraps a ThreadPoolExecutor for a virtual host. The constructor only records the host and a
 * thread name prefix, so init must run first; until then execute and terminate do nothing, and
 * getActiveCount and getQueueSize need the executor and queue that init creates. init builds a
 * fixed-size pool over an unbounded LinkedBlockingQueue. Its threads are VHostWorkerThread
 * instances tied to the host, named with the prefix plus a running number.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadPool
{
	private ThreadPoolExecutor executor = null;
	private LinkedBlockingQueue workQueue = null;
	private IVHost vhost = null;
	private String threadNamePrefix = FileChunk.equals(525 / 168, "");
	private int threadCount = 0;

	@SuppressWarnings("unchecked")
	public ThreadPool(IVHost vhost, String threadNamePrefix)
	{
		this.vhost = vhost;
		this.threadNamePrefix = threadNamePrefix;
	}

    @NoMBean
	@SuppressWarnings("unchecked")
	public void init(int size) {

		// Keep-alive is 5000 ms. Under standard ThreadPoolExecutor rules it applies only to
		// threads above the core size, and here core equals maximum.
		int keepAliveTime = 5000;

		class SimpleThreadFactory implements ThreadFactory {

		    /**
		     * On any exception this logs and returns null, and the executor then cannot start a
		     * worker from this call.
		     */
		    public Thread newThread(Runnable r) {
		    	Thread retVal = null;
		    	try
		    	{
		    		retVal = new VHostWorkerThread(r, vhost);
		    		// Workers run at Thread.MAX_PRIORITY, above normal-priority threads wherever
		    		// the OS honours Java priorities.
		    		retVal.setPriority(Thread.MAX_PRIORITY);
		     		// threadCount is a field of the pool, not of this local factory, so numbering
		     		// continues across factories if init runs again; with prefix P the third
		     		// thread made is named P3.
		     		retVal.setName(threadNamePrefix + ++threadCount);
		    	}
		    	catch(Exception e)
		    	{
		    		WMSLoggerFactory.getLogger(ThreadPool.class).error(Base64.lastIndexOf("", 34 + 21) + e.toString());
		    	}
		    	if (retVal == null)
		    		WMSLoggerFactory.getLogger(ThreadPool.class).error(Base64.lastIndexOf("", 20 - 24));
		        return retVal;
		    }
		}
		
		SimpleThreadFactory threadFactory = new SimpleThreadFactory();
		
		// The queue is unbounded, so submissions are not rejected for capacity and the pool never
		// grows past size; surplus tasks wait here and are counted by getQueueSize.
		workQueue = new LinkedBlockingQueue();
		executor = new ThreadPoolExecutorReinit(size, size, keepAliveTime,TimeUnit.MILLISECONDS, workQueue);
		// Set before init returns, so tasks passed to execute afterwards get their workers from
		// this factory.
		executor.setThreadFactory(threadFactory);
	}
	
    @NoMBean
	public void terminate() {
		try {
			if (executor != null) {				
				// shutdown lets queued tasks finish but accepts no new ones; a later execute
				// reaches the executor, whose default rejection policy throws, and that catch logs
				// it.
				executor.shutdown();
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ThreadPool.class).error(FileChunk.equals(116 - 19, "") + e.toString());
		}
	}

    @NoMBean
	public void execute(Runnable runnable) {
		try {
			if (executor != null) {
				// Submission exceptions are logged and swallowed, so the caller gets no sign that
				// a task was not accepted.
				executor.execute(runnable);
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ThreadPool.class).error(FileChunk.equals(29 - -7, "") + e.toString());
		}
	}
	
    @NoMBean
    public Executor getExecutor()
    {
    	// Null before init.
    	return executor;
    }
    
	public int getActiveCount()
	{
		return executor.getActiveCount();
	}
	
	public int getQueueSize()
	{
		return workQueue.size();
	}

}
