/*
 * Tracks one virtual host's streaming sessions by id, guarding the map with its own lock. Ids come
 * from, and go back to, the server's client id generator.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HTTPStreamerSessions
{
	private Map<String, IHTTPStreamerSession> sessions = new HashMap<String, IHTTPStreamerSession>();
	private IVHost vhost = null;

	public HTTPStreamerSessions(IVHost vhost)
	{
		this.vhost = vhost;
	}

	public String getNextSessionId(String sessionId)
	{
		synchronized (sessions)
		{
			// A requested id is kept only if it is non-empty and not live already; otherwise the
			// generator's next id is returned as a string.
			if (sessionId != null && sessionId.length() > 0 && !sessions.containsKey(sessionId))
				return sessionId;
		}
		return Server.getInstance().getClientIdGenerator().getNextId() + "";
	}

	public void releaseSessionId(String sessionId)
	{
		int clientId = -1;
		try
		{
			// Ids that are not numeric, or are negative, are not released to the generator.
			clientId = Integer.parseInt(sessionId);
		}
		catch (Exception e)
		{
		}
		if (clientId >= 0)
			Server.getInstance().getClientIdGenerator().releaseId(clientId);
	}

	public IHTTPStreamerSession getSession(String sessionId)
	{
		synchronized (sessions)
		{
			return sessions.get(sessionId);
		}
	}

	public IHTTPStreamerSession addSession(IHTTPStreamerSession session)
	{
		synchronized (sessions)
		{
			session.setVHost(vhost);
			sessions.put(session.getSessionId(), session);
		}
		return session;
	}

	public IHTTPStreamerSession removeSession(IHTTPStreamerSession session)
	{
		IHTTPStreamerSession res = null;
		synchronized (sessions)
		{
			res = sessions.remove(session.getSessionId());
		}
		// The id is released only when the session was really in the map, so removing a session
		// twice releases its id once.
		if (res != null)
			releaseSessionId(session.getSessionId());
		return res;
	}

	public List<IHTTPStreamerSession> getSessionList()
	{
		synchronized (sessions)
		{
			// Returns a snapshot copy that callers can iterate while the map changes.
			return new ArrayList<IHTTPStreamerSession>(sessions.values());
		}
	}

	public void notifySessionCreate(IHTTPStreamerSession session)
	{
		// no session listeners are registered in this build
	}
}
