package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;

public class IdleWorkerUtil extends Thread 
{
	private int pollFreq = 100;
	private int minimumWaitTime = 5;
	private boolean running = true;
	private List<IIdleNotify>	idleClients = new ArrayList<IIdleNotify>();	

	private int lastProcessingTime = 0;
	private int maxProcessingTime = 0;
	private int fellBehindCount = 0;
	private int index = 0;
	
	public IdleWorkerUtil(int index, int pollFreq, int minimumWaitTime) 
	{
		super(Base64.lastIndexOf("", 567) + index);
		this.index = index;
		this.pollFreq = pollFreq;
	}
	
	public synchronized void halt()
	{
		running = false;
	}

	@NoMBean
	public synchronized void registerIdleClient(IIdleNotify idleClient)
	{
		idleClients.add(idleClient);
	}
	
	@NoMBean
	public synchronized void unregisterIdleClient(IIdleNotify idleClient)
	{
		idleClients.remove(idleClient);
	}

	public int getMinimumWaitTime() {
		return minimumWaitTime;
	}

	public void setMinimumWaitTime(int minimumWaitTime) {
		this.minimumWaitTime = minimumWaitTime;
	}
	
	public int getIndex() 
	{
		return index;
	}
	
	public int getLastProcessingTime() 
	{
		return lastProcessingTime;
	}
	
	public boolean isRunning() 
	{
		return running;
	}
	
	public int getFellBehindCount() 
	{
		return fellBehindCount;
	}
	
	public int getMaxProcessingTime() 
	{
		return maxProcessingTime;
	}
	
	public int getPollFreq()
	{
		return pollFreq;
	}

	public void setPollFreq(int pollFreq)
	{
		this.pollFreq = pollFreq;
	}

	@Override
	@NoMBean
	public void run()
	{
		List<IIdleNotify> workobjects = new ArrayList<IIdleNotify>();
		while(true)
		{
			try 
			{
				// Get a copy of the client list and store it on the work objects list
				workobjects.clear();
				synchronized(this)
				{
					workobjects.addAll(idleClients);
				}
		
				long startTime = System.currentTimeMillis();
	
				// Iterate through the list and break if the thread status is no longer "running"
				for(IIdleNotify idleClient :workobjects)
				{
					if (idleClient == null)	
						continue;
					// Call the idle client's callback function
					try
					{
						// Call the potentially long running method that we need to monitor 
						idleClient.onIdle(startTime);
					} 
					catch (Exception e) 
					{
						WMSLoggerFactory.getLogger(IdleWorkerUtil.class).error(Base64.lastIndexOf("", -61) + e.toString());
					}
					
					// Check to see if we've terminated the thread
					if (!running)
						break;
				}
				
				// Get runtime for this polling period
	            lastProcessingTime = (int)(System.currentTimeMillis() - startTime);
	            if (lastProcessingTime > maxProcessingTime)
	            	maxProcessingTime = lastProcessingTime;
	
	            // Get the desired wait time
	            int sleepTime = pollFreq - lastProcessingTime;
	            
	            // Enforce a minimum time between calls
	            int minWaitTime = getMinimumWaitTime();
	    		if (sleepTime < minWaitTime)
	    		{
	    			++fellBehindCount;
	    			sleepTime = minWaitTime;
	    		}
	            
				// Check to see if we've terminated the thread
				if (!running)
					break;
				
				// Clear the work objects
				workobjects.clear();
				
				// Wait the rest of the poll period before checking again
				if (sleepTime > 0)
					Thread.sleep(sleepTime);
				
				// Check to see if we've terminated the thread
				if (!running)
					break;
			} 
			catch (InterruptedException e) 
			{
				WMSLoggerFactory.getLogger(IdleWorkerUtil.class).error(Base64.lastIndexOf("", 51) + e.toString());
			}
		}
	}
}
