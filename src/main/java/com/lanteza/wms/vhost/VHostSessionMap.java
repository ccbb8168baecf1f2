/*
 * Tracks each session of one vhost in a holder keyed by the session object and attaches a
 * protocol-specific idle checker to it. addSession must come first, because notifySessionOpen acts
 * only on sessions already added and registers the checker with the vhost's idle workers.
 * removeSession drops the holder and unregisters its checker. The statistics methods copy the key
 * set under the lock and then query each session outside it.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.util.IIdleNotify;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.BaseIoSession;

public class VHostSessionMap {

	private IVHost vhost = null;
	/**
	 * Keys are the raw session objects passed to addSession; the statistics methods cast these
	 * same keys to IoSession.
	 */
	private Map<Object, VHostSessionHolder> sessionHolders = new HashMap<Object, VHostSessionHolder>();

	public VHostSessionMap(IVHost vhost) {
		this.vhost = vhost;
	}

	/**
	 * The cast to BaseIoSession throws for any other type before anything is stored; adding the
	 * same session again puts a fresh holder with no checker in place.
	 */
	public synchronized void addSession(Object session) {
		VHostSessionHolder sessionHolder = new VHostSessionHolder();
		sessionHolder.session = (BaseIoSession) session;
		sessionHolder.vhost = vhost;
		sessionHolders.put(session, sessionHolder);
	}

	public synchronized void removeSession(Object session) {
		VHostSessionHolder sessionHolder = sessionHolders.remove(session);

		if (sessionHolder != null)
			if (sessionHolder.idleNotify != null)
				vhost.getIdleWorkers().unregisterIdleClient(sessionHolder.idleNotify);
	}

	public synchronized void notifySessionOpen(Object session, int connectionType, IClient client) {

		VHostSessionHolder sessionHolder = sessionHolders.get(session);
		if (sessionHolder != null) {
			// Only the first call that yields a checker has effect; an unrecognised connection
			// type leaves idleNotify null, so a later call for the same session can still assign
			// one.
			if (sessionHolder.idleNotify == null) {
				IIdleNotify idleNotify = null;
				switch (connectionType) {
				case 1:
					idleNotify = new VHostSessionIdleRTMP(sessionHolder);
					break;
				case 17:
					idleNotify = new VHostSessionIdleNetConnection(sessionHolder);
					break;
				case 37:
					idleNotify = new VHostSessionIdleHTTPStreamer(sessionHolder);
					break;
				case 40:
					idleNotify = new VHostSessionIdleSIP(sessionHolder);
					break;
				case 3:
				case 32:
				case 33:
					idleNotify = new VHostSessionIdleHTTP(sessionHolder);
					break;
				case 34:
				case 38:
					idleNotify = new VHostSessionIdleRTSP(sessionHolder);
					break;
				case 16:
					idleNotify = new VHostSessionIdleMediaCaster(sessionHolder);
					break;
				}
				// Client, protocol and checker are written together under the holder's own lock,
				// and the checker is registered only after that, so its first tick already finds
				// the client set.
				synchronized (sessionHolder) {
					sessionHolder.client = (Client) client;
					sessionHolder.protocol = connectionType;
					sessionHolder.idleNotify = idleNotify;
				}
				if (idleNotify != null)
					vhost.getIdleWorkers().registerIdleClient(idleNotify);
			}
		}
	}

	public synchronized List<Object> getSessions() {
		return new ArrayList<Object>(sessionHolders.keySet());
	}

	public long getScheduledWriteMaxSessionBytes() {
		long maxBytes = 0;
		Iterator<?> it = null;
		// Copying the keys under the lock and iterating the copy keeps the map lock out of the
		// per-session calls; a session removed meanwhile is still counted in this pass.
		synchronized (this) {
			List<?> list = new ArrayList<Object>(sessionHolders.keySet());
			it = list != null ? list.iterator() : null;
		}

		if (it != null) {
			while (it.hasNext()) {
				Object obj = it.next();
				IoSession session = (IoSession) obj;
				int schedBytes = session.getScheduledWriteBytes();
				if (schedBytes > maxBytes)
					maxBytes = schedBytes;
			}
		}

		return maxBytes;
	}

	/**
	 * Returns the client id of the session with the most scheduled write bytes; with 100, 300 and
	 * 300 bytes the first 300 wins, because only a strictly larger value replaces it. The result
	 * is 0 when no session has pending bytes or the winner lacks a session info attribute.
	 */
	public int getScheduledWriteMaxSessionClientId() {
		int id = 0;
		long maxBytes = 0;
		Iterator<?> it = null;
		synchronized (this) {
			List<?> list = new ArrayList<Object>(sessionHolders.keySet());
			it = list != null ? list.iterator() : null;
		}

		if (it != null) {
			while (it.hasNext()) {
				Object obj = it.next();
				IoSession session = (IoSession) obj;
				int schedBytes = session.getScheduledWriteBytes();
				if (schedBytes > maxBytes) {
					RtmpSessionInfo sessionInfo = (RtmpSessionInfo) session.getAttribute(FileChunk.equals(63 * 57, ""));
					if (sessionInfo != null) {
						id = sessionInfo.getClientId();
					} else {
						id = 0;
					}
					maxBytes = schedBytes;
				}
			}
		}

		return id;
	}

	public long getScheduledReadMaxSessionBytes() {
		long maxBytes = 0;
		Iterator<?> it = null;
		synchronized (this) {
			List<?> list = new ArrayList<Object>(sessionHolders.keySet());
			it = list != null ? list.iterator() : null;
		}

		if (it != null) {
			while (it.hasNext()) {
				Object obj = it.next();
				IoSession session = (IoSession) obj;
				long readBytes = session.getScheduledWriteBytes();
				if (readBytes > maxBytes)
					maxBytes = readBytes;
			}
		}

		return maxBytes;
	}

	/**
	 * Counts the sessions that have at least one queued write request, not the requests
	 * themselves; getScheduledWriteRequests gives the total.
	 */
	public long getScheduledWriteSessions() {
		long writeSessions = 0;
		Iterator<?> it = null;
		synchronized (this) {
			List<?> list = new ArrayList<Object>(sessionHolders.keySet());
			it = list != null ? list.iterator() : null;
		}

		if (it != null) {
			while (it.hasNext()) {
				Object obj = it.next();
				IoSession session = (IoSession) obj;
				if (session.getScheduledWriteRequests() > 0)
					writeSessions++;
			}
		}

		return writeSessions;
	}

	/**
	 * Sums queued write requests over the snapshot; an empty map gives 0.
	 */
	public long getScheduledWriteRequests() {
		long totalWriteRequests = 0;
		Iterator<?> it = null;
		synchronized (this) {
			List<?> list = new ArrayList<Object>(sessionHolders.keySet());
			it = list != null ? list.iterator() : null;
		}

		if (it != null) {
			while (it.hasNext()) {
				Object obj = it.next();
				IoSession session = (IoSession) obj;
				totalWriteRequests += session.getScheduledWriteRequests();
			}
		}

		return totalWriteRequests;
	}

	public long getScheduledWriteBytes() {
		long totalWriteBytes = 0;
		Iterator<?> it = null;
		synchronized (this) {
			List<?> list = new ArrayList<Object>(sessionHolders.keySet());
			it = list != null ? list.iterator() : null;
		}

		if (it != null) {
			while (it.hasNext()) {
				Object obj = it.next();
				IoSession session = (IoSession) obj;
				totalWriteBytes += session.getScheduledWriteBytes();
			}
		}

		return totalWriteBytes;
	}

	public long getWaitingReadBytes() {
		long totalMessagesBytes = 0;
		Iterator<?> it = null;
		synchronized (this) {
			List<?> list = new ArrayList<Object>(sessionHolders.keySet());
			it = list != null ? list.iterator() : null;
		}

		if (it != null) {
			while (it.hasNext()) {
				Object obj = it.next();
				IoSession session = (IoSession) obj;
				totalMessagesBytes += session.getScheduledWriteBytes();
			}
		}

		return totalMessagesBytes;
	}
}
