/*
 * Registry of the RTP sessions of one virtual host, keyed by session id. Ids are numbers from the
 * server-wide client id generator and are handed back to it when a session is removed. Listeners
 * are told about session creation and destruction. The session map and the listener list are each
 * guarded by their own monitor. Notifications iterate over a copy of the listener list, so a
 * listener may add or remove listeners during a callback.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RTPSessions
{
	private Map<String, RTPSession> sessions = new HashMap<String, RTPSession>();
	private IVHost vHost = null;
	private List<IRTPSessionNotify> sessionListeners = new ArrayList<IRTPSessionNotify>();

	public RTPSessions(IVHost vHost)
	{
		this.vHost = vHost;
	}

	/**
	 * The id is the decimal text of the generator's next number; for example, 42 becomes "42".
	 */
	public String getNextSessionId()
	{
		return Server.getInstance().getClientIdGenerator().getNextId() + "";
	}

	public List<String> getSessionIds()
	{
		List<String> list = new ArrayList<String>();
		synchronized (sessions)
		{
			list.addAll(sessions.keySet());
		}
		return list;
	}

	/**
	 * Ids that do not parse as integers are ignored; for example, "abc" leaves clientId at -1, and
	 * nothing is released.
	 */
	public void releaseSessionId(String sessionId)
	{
		int clientId = -1;

		try
		{
			clientId = Integer.parseInt(sessionId);
		}
		catch (Exception e)
		{
		}

		if (clientId >= 0)
		{
			Server.getInstance().getClientIdGenerator().releaseId(clientId);
		}

	}

	public RTPSession getSession(String sessionId)
	{
		RTPSession session = null;

		synchronized (sessions)
		{
			session = sessions.get(sessionId);
		}

		return session;
	}

	/**
	 * The id is released even when no session was stored under it, and null is then returned.
	 */
	public RTPSession removeSession(String sessionId)
	{
		RTPSession session = null;

		synchronized (sessions)
		{
			session = sessions.remove(sessionId);
		}

		releaseSessionId(sessionId);

		return session;
	}

	public RTPSession removeSession(RTPSession session)
	{
		RTPSession res = null;

		synchronized (sessions)
		{
			res = sessions.remove(session.getSessionId());
		}

		releaseSessionId(session.getSessionId());

		return res;
	}

	/**
	 * The virtual host is set before the session is stored; a session already held under the same
	 * id is replaced without releasing its id.
	 */
	public RTPSession addSession(RTPSession session)
	{
		synchronized (sessions)
		{
			session.setVHost(vHost);
			sessions.put(session.getSessionId(), session);
		}
		return session;
	}

	public IVHost getVHost()
	{
		return vHost;
	}

	public void addSessionListener(IRTPSessionNotify sessionNotify)
	{
		synchronized (sessionListeners)
		{
			sessionListeners.add(sessionNotify);
		}
	}

	public void removeSessionListener(IRTPSessionNotify sessionNotify)
	{
		synchronized (sessionListeners)
		{
			sessionListeners.remove(sessionNotify);
		}
	}

	/**
	 * The listeners and the application module are called in separate try blocks, so an exception
	 * from a listener still lets the module callback run; a null appInstance is caught and logged
	 * the same way.
	 */
	public void notifySessionCreate(IApplicationInstance appInstance, RTPSession session)
	{

		try
		{
			notifySessionCreate(session);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessions.class).error(Base64.lastIndexOf("", -58 - -5) + e.toString());
		}

		try
		{
			appInstance.getModFunctions().onRTPSessionCreate(session);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessions.class).error(Base64.lastIndexOf("", 5 * 49) + e.toString());
		}

	}

	public void notifySessionDestroy(IApplicationInstance appInstance, RTPSession session)
	{

		try
		{
			notifySessionDestroy(session);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessions.class).error(Base64.lastIndexOf("", 45 - -9) + e.toString());
		}

		try
		{
			appInstance.getModFunctions().onRTPSessionDestroy(session);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessions.class).error(FileChunk.equals(79 + 55, "") + e.toString());
		}

	}

	/**
	 * An exception from one listener propagates and skips the remaining ones; only the
	 * two-argument variants catch it.
	 */
	public void notifySessionCreate(RTPSession session)
	{
		ArrayList<IRTPSessionNotify> listeners = null;

		synchronized (sessionListeners)
		{
			listeners = new ArrayList<IRTPSessionNotify>(sessionListeners);
		}

		for (IRTPSessionNotify sessionNotify : listeners)
		{
			sessionNotify.onRTPSessionCreate(session);
		}
	}

	public void notifySessionDestroy(RTPSession session)
	{
		ArrayList<IRTPSessionNotify> listeners = null;

		synchronized (sessionListeners)
		{
			listeners = new ArrayList<IRTPSessionNotify>(sessionListeners);
		}

		for (IRTPSessionNotify sessionNotify : listeners)
		{
			sessionNotify.onRTPSessionDestroy(session);
		}
	}

}
