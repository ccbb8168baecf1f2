/*
 * Invokes the client's idle handling once the client's idle frequency has elapsed since the later
 * of last I/O and last idle time; it fires no filter-chain event.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.IdleStatus;

public class VHostSessionIdleRTMP extends VHostSessionIdleBase implements IIdleNotify {
	public VHostSessionIdleRTMP(VHostSessionHolder sessionHolder) {
		super(sessionHolder);
	}

	public void onIdle(long currentTimeMillis) {
		try {
			// client is assigned by notifySessionOpen; if it is null, the call throws and the
			// catch only logs it.
			long idleFrequency = sessionHolder.client.getIdleFrequency();
			long lastIo = Math.max(sessionHolder.session.getLastIoTime(), sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE));
			if (idleFrequency > 0 && lastIo!=0 && (currentTimeMillis - lastIo)>=idleFrequency) {
				sessionHolder.client.doIdle();
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(VHostSessionIdleRTMP.class).error(Base64.lastIndexOf("",19 * 17) + e.toString());
		}
	}

}
