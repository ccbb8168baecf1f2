/*
 * Serialises one session's handler events onto an Executor. addEvent appends under lock and
 * submits this Runnable only when no run is pending. run drains the list until it is empty and
 * clears scheduled inside the same lock. So at most one drain per session is queued or running,
 * and events reach ServerHandler in arrival order.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.LinkedList;
import java.util.concurrent.Executor;

import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoSession;

public class ServerHandlerThreadedSession implements Runnable
{
	private IoSession session = null;
	private ServerHandler serverHandler = null;
	private Executor executor = null;
	private boolean scheduled = false;
	private Object lock = new Object();
	private int protocol = 0;
	private LinkedList<ServerHandlerEvent> events = new LinkedList<ServerHandlerEvent>();

	public boolean isThreaded()
	{
		// Only protocols 1, 16 and 17 use the queue; 0, the initial value, and any other value are
		// handled inline by the caller.
		return(protocol == 1 || protocol == 16 || protocol == 17);
	}

	public boolean isProtocolUnknown()
	{
		return(protocol == 0);
	}

	public void setProtocol(int protocol)
	{
		this.protocol = protocol;
	}
	
	public ServerHandlerThreadedSession(IoSession session, ServerHandler serverHandler, Executor executor)
	{
		this.session = session;
		this.serverHandler = serverHandler;
		this.executor = executor;
	}

	public void addEvent(int eventType, Object eventParam0, IdleStatus eventParam1, Throwable eventParam2)
	{
		synchronized(lock)
		{
			// consecutive idle events are collapsed into one
			boolean doIgnore = false;
			// An idle event is dropped only when the newest queued event is also idle. With [4,5]
			// queued, another 5 is ignored; after a 4 arrives, giving [4,5,4], the next 5 is
			// appended.
			if(eventType == 5 && events.size() > 0)
				if(events.getLast().getType() == 5)
					doIgnore = true;
			
			if(doIgnore == false)
			{
				ServerHandlerEvent event = new ServerHandlerEvent(eventType, eventParam0, eventParam1, eventParam2);
							
				events.add(event);
				if(scheduled == false)
				{
					scheduled = true;
					executor.execute(this);					
				}           	
			}
		}
	}

	@Override
	public void run()
	{
		ServerHandlerEvent event = null;
		while(true)
		{
			synchronized(lock)
			{
				// Because the empty check and clearing scheduled share the lock, a racing addEvent
				// either lands before the poll or sees scheduled false and submits a fresh run.
				if((event = events.poll()) == null)
				{
					scheduled = false;
					return;
				}
			}

			try
			{
				switch(event.getType())
				{
					case 1:
						serverHandler.sessionCreated(session);
						break;
					case 2:
						serverHandler.sessionOpened(session);
						break;
					case 3:
						serverHandler.sessionClosed(session);
						break;
					case 4:
						serverHandler.messageReceived(session, event.getMessage());
						break;
					case 5:
						serverHandler.sessionIdle(session, event.getStatus());
						break;
					case 6:
						serverHandler.exceptionCaught(session, event.getCause());
						break;
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(ServerHandlerThreadedSession.class).debug(FileChunk.equals(2 - -31,"") + e.toString());
			}
		}
	}
}
