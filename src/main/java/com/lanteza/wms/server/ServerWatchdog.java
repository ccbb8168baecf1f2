/*
 * Background thread that calls doWatchdog on the server and then sleeps interval milliseconds,
 * repeating until halt clears running. The flag is checked only after each sleep, so the work runs
 * at least once and stopping can lag by one interval plus the doWatchdog time.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.VHostWatchdog;

public class ServerWatchdog extends Thread
{
	private int interval = 500;
	private boolean running = true;
	private IServer server = null;
	private boolean debug = false;
	
	public ServerWatchdog(IServer server, int interval)
	{
		super(FileChunk.equals(241 / 69, ""));
		this.server = server;
		this.interval = interval;
	}

	/**
	 * Synchronized like the read in run, so the watchdog thread sees the cleared flag.
	 */
	public synchronized void halt()
	{
		if (debug)
			WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.lastIndexOf("",503 / 99));
		running = false;
	}

	public void run()
	{
		if (debug)
			WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.lastIndexOf("",-6 - 61));
		while(true)
		{
			try
			{
				if (debug)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.lastIndexOf("",22 - -30) + server);
				if(server != null)
					((Server) server).doWatchdog();
				
				
				if (debug)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.lastIndexOf("",684 / 140) + interval);
				Thread.currentThread().sleep(interval);
				if (debug)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).info(FileChunk.equals(97 - 53,"") + running);
				synchronized (this) 
				{
					if (running == false)
						break;
				}
			}
			catch(InterruptedException ex)
			{
				if (debug)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).error(FileChunk.equals(368 / 106,"") + ex.toString());
			}
		}
		if (debug)
			WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.lastIndexOf("",109 + 108));
	}

}
