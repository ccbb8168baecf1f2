/*
 * Background thread that calls the module's ping every interval milliseconds (4000 by default)
 * until doStop is called; a failed ping or an interrupted sleep is logged and the loop carries on.
 */
package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class VerimatrixPinger extends Thread
{
	protected boolean running = true;
	protected Object lock = new Object();
	protected ModuleDRMVerimatrix module = null;
	
	protected int interval = 4000;
	
	public VerimatrixPinger()
	{
	}
	
	public void setInterval(int value)
	{
		interval = value;
	}
	
	public void setModule(ModuleDRMVerimatrix m)
	{
		module = m;
	}
	
	public void doStop()
	{
		synchronized(lock)
		{
			running = false;
		}
	}
	
	public void run()
	{
		do
		{
			try
			{
				if (module != null)
					module.ping();
				Thread.sleep(interval);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(VerimatrixPinger.class).error(FileChunk.equals(84, "") + e.toString());
			}

			// The stop flag is read only after a ping and its sleep, so stopping can lag by up to
			// one interval.
			synchronized(lock)
			{
				if (!running)
					break;
			}
		}
		while(true);
	}
}
