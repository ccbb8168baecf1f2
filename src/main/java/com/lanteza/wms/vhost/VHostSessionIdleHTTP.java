/*
 * Checks an HTTP session for keep-alive expiry on each idle-worker tick and, once it has expired,
 * counts and fires a BOTH_IDLE event through the session's filter chain.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.IdleStatus;

public class VHostSessionIdleHTTP extends VHostSessionIdleBase implements IIdleNotify {
	public VHostSessionIdleHTTP(VHostSessionHolder sessionHolder) {
		super(sessionHolder);
	}

	public void onIdle(long currentTimeMillis) {
		try {
			long maxIdle = sessionHolder.vhost.getKeepAliveTimeout();
			// The later of last I/O and last idle time is the starting point, so the wait restarts
			// from either one; e.g. timeout 30000, lastIo 1000, now 31000 gives 30000 >= 30000 and
			// fires.
			long lastIo = Math.max(sessionHolder.session.getLastIoTime(), sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE));
			if (maxIdle > 0 && lastIo!=0 && (currentTimeMillis - lastIo)>=maxIdle) {
				sessionHolder.session.increaseIdleCount(IdleStatus.BOTH_IDLE);
				sessionHolder.session.getFilterChain().fireSessionIdle(sessionHolder.session, IdleStatus.BOTH_IDLE);
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(VHostSessionIdleHTTP.class).error(Base64.lastIndexOf("",738 / 124) + e.toString());
		}
	}

}
