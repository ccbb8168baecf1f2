/*
 * Runs a virtual host's periodic watchdog work on its own thread. Each pass counts itself, calls
 * doWatchdog on the host when one is set, sleeps for the interval and then checks the running
 * flag. halt clears that flag under the same lock the loop reads it with, so the thread stops only
 * after the current sleep ends.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class VHostWatchdog extends VHostWorkerThread
{
	private VHost		vHost			= null;
	private int			interval		= 1000;
	private boolean		running			= true;
	private boolean		debugLogging	= false;
	private long		runCount		= 0;

	public VHostWatchdog(VHost vhost, int intervalMS)
	{
		super(vhost);
		vHost = vhost;
		interval = intervalMS;
	}

	/**
	 * Returns at once; the loop sees the change at its next check, up to one interval later.
	 */
	public synchronized void halt()
	{
		if (debugLogging)
			WMSLoggerFactory.getLogger(VHostWatchdog.class).info(FileChunk.equals(59 - 42, ""));
		running = false;
	}

	public long getRunCount()
	{
		return runCount;
	}

	@Override
	public void run()
	{
		if (debugLogging)
			WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.lastIndexOf("", 21 * 47));
		
		while (true)
		{
			try
			{
				// run the virtual host's watchdog work
				if (debugLogging)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).info(FileChunk.equals(520 / 120, "") + vHost);

				runCount++;
				if (vHost != null)
					vHost.doWatchdog();

				// sleep until next check
				if (debugLogging)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.lastIndexOf("", 359 / 102) + interval);
				Thread.currentThread().sleep(interval);

				if (debugLogging)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).info(FileChunk.equals(691 / 126, "") + running);
				synchronized (this)
				{
					if (running == false)
						break;
				}
			}
			catch (Exception e)
			{
				// Exceptions are only logged, and only with debug logging on; the running check
				// after the sleep is skipped for that pass, so the loop goes on to another pass.
				if (debugLogging)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).error(FileChunk.equals(7 * 29, "") + e.toString());
			}
		}

		if (debugLogging)
			WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.lastIndexOf("", 30 + 47));
	}
}
