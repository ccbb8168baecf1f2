/*
 * On each tick, runs the net connection's idle handling when its idle frequency has elapsed since
 * the session's last idle time. The ping-timeout and idle-ping checks then run on every tick,
 * whether or not a handler is set.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.IdleStatus;

public class VHostSessionIdleNetConnection extends VHostSessionIdleBase implements IIdleNotify {
	public VHostSessionIdleNetConnection(VHostSessionHolder sessionHolder) {
		super(sessionHolder);
	}

	public void onIdle(long currentTimeMillis) {
		try {
			INetConnection netConnection = (INetConnection) sessionHolder.session.getAttribute(Base64.lastIndexOf("",-49 - 43));
			if (netConnection.getIdleHandler() != null) {
				long lastIdle = sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE);
				// There is no positive-frequency guard, so a frequency of 0 or less makes this
				// true whenever the last idle time is not later than now.
				if((currentTimeMillis - lastIdle)>=netConnection.getIdleFrequency())
					netConnection.doIdle();
			}
			netConnection.checkPingTimeout();
			netConnection.checkLastIdlePing();
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(VHostSessionIdleNetConnection.class).error(Base64.lastIndexOf("",3 - 31)  + e.toString());
		}
	}

}
