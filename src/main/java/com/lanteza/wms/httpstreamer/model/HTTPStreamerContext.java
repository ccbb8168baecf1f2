/*
 * Holds per-virtual-host streaming state: the session table, a watchdog that destroys timed-out
 * sessions once a second, and a cache of encryption keys per stream. The watchdog runs only
 * between init and shutdown.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class HTTPStreamerContext
{
	private IVHost vhost = null;
	private HTTPStreamerSessions sessions = null;
	private Map<String, byte[]> encKeys = new HashMap<String, byte[]>();
	private SecureRandom random = new SecureRandom();
	private Timer timer = null;

	public HTTPStreamerContext(IVHost vhost)
	{
		this.vhost = vhost;
		this.sessions = new HTTPStreamerSessions(vhost);
	}

	public void init()
	{
		// A daemon timer, so it does not keep the JVM alive; it first runs after one second and
		// then every second.
		timer = new Timer(true);
		timer.schedule(new TimerTask()
		{
			public void run()
			{
				doWatchdog(System.currentTimeMillis());
			}
		}, 1000, 1000);
	}

	public void shutdown()
	{
		if (timer != null)
			timer.cancel();
		timer = null;
	}

	public void doWatchdog(long now)
	{
		// Loops over a copy of the session list, so removing sessions inside the loop does not
		// disturb the iteration.
		for (IHTTPStreamerSession session : sessions.getSessionList())
		{
			if (!session.isTimeout(now))
				continue;
			try
			{
				// The session is removed before the application is told and the session is shut
				// down. An exception is logged with the session id, and the loop goes on to the
				// next session.
				sessions.removeSession(session);
				IApplicationInstance appInstance = session.getAppInstance();
				if (appInstance != null)
					appInstance.getModFunctions().onHTTPSessionDestroy(session);
				session.shutdown();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerContext.class).error(session.getSessionId() + " " + e.toString());
			}
		}
	}

	public HTTPStreamerSessions getSessions()
	{
		return sessions;
	}

	public byte[] getEncKey(IApplicationInstance appInstance, String streamName)
	{
		// Keys are per application context and stream name. The first call makes a random 16 byte
		// key and later calls return that same array; the map lock keeps two callers from creating
		// different keys.
		String keyName = appInstance.getContextStr() + "/" + streamName;
		synchronized (encKeys)
		{
			byte[] key = encKeys.get(keyName);
			if (key == null)
			{
				key = new byte[16];
				random.nextBytes(key);
				encKeys.put(keyName, key);
			}
			return key;
		}
	}
}
