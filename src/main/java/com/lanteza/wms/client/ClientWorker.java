/*
 * Drains a client's queued request data. run takes one entry at a time from getNextRequestData,
 * decodes it with the entry's function list, processes those functions and touches the client
 * after each step. When the queue is empty it clears running and returns. The finally block clears
 * running and the thread also when processing throws. processNextReq only queues data on the
 * client with an empty function list; it starts no worker.
 */
package com.lanteza.wms.client;

import com.lanteza.wms.request.RequestData;
import com.lanteza.wms.request.RequestProcessData;
import com.lanteza.wms.request.RequestProcessFunctions;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;

/**
 * Works off the request data queued on a client, one client at a time, on the vhost's thread pool.
 */
public class ClientWorker implements Runnable
{
	private Client client = null;
	private boolean running = false;
	private Thread thread = null;

	public ClientWorker(Client client)
	{
		this.client = client;
	}

	public static void processNextReq(IVHost vhost, Client client, ByteBuffer buffer, int headerLength, int contentLength)
	{
		client.addRequestData(buffer, headerLength, contentLength, new ArrayList());
	}

	public void run()
	{
		synchronized(this)
		{
			thread = Thread.currentThread();
		}
		try
		{
			while(true)
			{
				RequestData requestData = null;
				synchronized(this)
				{
					requestData = client.getNextRequestData();
					// Fetching the next entry and clearing running share this object's lock, which
					// isRunning and setRunning also take.
					if (requestData == null)
					{
						running = false;
						return;
					}
				}
				List functions = requestData.getMsgQueue();
				IVHost vhost = client.getVHost();
				// The same list from the request data goes to both the decoding and the function
				// processing.
				RequestProcessData.processNextRequest(vhost, client, requestData.getData(), requestData.getDataOffset(), requestData.getDataSize(), functions);
				client.touch();
				RequestProcessFunctions.processFunctions(vhost, client, functions);
				client.touch();
			}
		}
		finally
		{
			synchronized(this)
			{
				running = false;
				thread = null;
			}
		}
	}

	public synchronized boolean isRunning()
	{
		return running;
	}

	public synchronized void setRunning(boolean running)
	{
		this.running = running;
	}

	public synchronized Thread getThread()
	{
		return thread;
	}
}
