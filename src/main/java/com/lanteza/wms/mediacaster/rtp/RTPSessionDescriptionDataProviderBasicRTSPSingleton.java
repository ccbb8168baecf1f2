/*
 * Keeps one process-wide registry from a session id string to the connections registered under it.
 * The static add and remove methods both lock the shared map, so concurrent callers see consistent
 * lists. Each list keeps insertion order and may hold the same connection more than once.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.IoSession;

public class RTPSessionDescriptionDataProviderBasicRTSPSingleton
{
	public static RTPSessionDescriptionDataProviderBasicRTSPSingleton instance = new RTPSessionDescriptionDataProviderBasicRTSPSingleton();
	/**
	 * Guarded by synchronizing on the map itself in both static methods.
	 */
	private Map<String, List<IoSession>> sessions = new HashMap<String, List<IoSession>>();

	public static void addSession(String sessionId, IoSession ioSession)
	{
		Map<String, List<IoSession>> sessions = instance.sessions;
		synchronized(sessions)
		{
			List<IoSession> session = sessions.get(sessionId);
			if (session == null)
			{
				session = new ArrayList<IoSession>();
				sessions.put(sessionId, session);
			}
			// No duplicate check, so adding the same connection twice makes two entries.
			session.add(ioSession);
			
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPSingleton.class).info(FileChunk.equals(66 - 63, "")+sessionId+FileChunk.equals(1306 / 223, "")+session.size());
		}
	}

	public static void removeSession(String sessionId, IoSession ioSession)
	{
		Map<String, List<IoSession>> sessions = instance.sessions;
		synchronized(sessions)
		{
			List<IoSession> session = sessions.get(sessionId);
			// An unknown id gets an empty list put into the map, so the id stays registered with a
			// size of 0.
			if (session == null)
			{
				session = new ArrayList<IoSession>();
				sessions.put(sessionId, session);
			}
			// List.remove(Object) drops only the first equal entry, and the result is logged with
			// the remaining size.
			boolean removed = session.remove(ioSession);
			
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPSingleton.class).info(Base64.lastIndexOf("", 9 * 41)+sessionId+FileChunk.equals(104 + 62, "")+session.size()+""+removed);
		}
	}
}
