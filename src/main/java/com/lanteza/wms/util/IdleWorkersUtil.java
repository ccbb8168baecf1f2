/*
 * Spreads idle clients round-robin over a pool of IdleWorkerUtil threads and remembers which
 * worker holds each client, so that it can be unregistered later. The count, poll frequency and
 * minimum wait must be set before start, which creates the daemon workers, tells the listeners,
 * and places the clients registered while no worker existed. halt stops the workers, tells the
 * listeners and forgets all assignments. Every method that touches the lists or the map is
 * synchronized on this instance.
 */
package com.lanteza.wms.util;

import com.lanteza.util.NoMBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// the vhost's pool of idle worker threads: each idle client is polled by one of them
public class IdleWorkersUtil
{
	private int workerCount = 1;
	private int pollFreq = 100;
	private int minimumWaitTime = 5;
	private List<IdleWorkerUtil> workers = new ArrayList<IdleWorkerUtil>();
	private Map<IIdleNotify, IdleWorkerUtil> clientWorkers = new HashMap<IIdleNotify, IdleWorkerUtil>();
	private List<IIdleNotify> pendingClients = new ArrayList<IIdleNotify>();
	private List<IIdleWorkerNotify> listeners = new ArrayList<IIdleWorkerNotify>();
	private int nextWorker = 0;

	public void setWorkerCount(int workerCount)
	{
		// Values below one become one, so start creates at least one worker.
		this.workerCount = Math.max(workerCount, 1);
	}

	public void setPollFreq(int pollFreq)
	{
		this.pollFreq = pollFreq;
	}

	public void setMinimumWaitTime(int minimumWaitTime)
	{
		this.minimumWaitTime = minimumWaitTime;
	}

	public synchronized void start()
	{
		for (int i = 0; i < workerCount; i++)
		{
			IdleWorkerUtil worker = new IdleWorkerUtil(i, pollFreq, minimumWaitTime);
			worker.setMinimumWaitTime(minimumWaitTime);
			worker.setDaemon(true);
			workers.add(worker);
			worker.start();
			for (IIdleWorkerNotify listener : listeners)
				listener.onIdleWorkerCreate(worker);
		}
		// Because at least one worker now exists, registerIdleClient places each waiting client
		// instead of adding it back to pendingClients, so this loop doesn't change the list it
		// iterates.
		for (IIdleNotify idleClient : pendingClients)
			registerIdleClient(idleClient);
		pendingClients.clear();
	}

	public synchronized void halt()
	{
		for (IdleWorkerUtil worker : workers)
		{
			worker.halt();
			for (IIdleWorkerNotify listener : listeners)
				listener.onIdleWorkerDestroy(worker);
		}
		workers.clear();
		// After halt the worker list is empty, so later registrations wait in pendingClients until
		// the next start. Clients that were assigned before halt are dropped rather than queued.
		clientWorkers.clear();
	}

	@NoMBean
	public synchronized void registerIdleClient(IIdleNotify idleClient)
	{
		if (workers.isEmpty())
		{
			pendingClients.add(idleClient);
			return;
		}
		// Round-robin: with three workers, nextWorker values 0, 1, 2, 3 pick workers 0, 1, 2, 0.
		IdleWorkerUtil worker = workers.get(nextWorker++ % workers.size());
		clientWorkers.put(idleClient, worker);
		worker.registerIdleClient(idleClient);
	}

	@NoMBean
	public synchronized void unregisterIdleClient(IIdleNotify idleClient)
	{
		// The client may still be waiting for start, so it is also removed from the pending list;
		// for a client never registered, both steps do nothing.
		pendingClients.remove(idleClient);
		IdleWorkerUtil worker = clientWorkers.remove(idleClient);
		if (worker != null)
			worker.unregisterIdleClient(idleClient);
	}

	public synchronized void addIdleWorkerListener(IIdleWorkerNotify listener)
	{
		listeners.add(listener);
	}

	public synchronized void removeIdleWorkerListener(IIdleWorkerNotify listener)
	{
		listeners.remove(listener);
	}
}
