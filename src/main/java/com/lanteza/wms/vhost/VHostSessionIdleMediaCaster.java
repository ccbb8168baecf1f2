/*
 * Applies the media caster's own idle timeout to its session, firing a BOTH_IDLE event through the
 * filter chain once that long has passed since the later of last I/O and last idle time.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.IdleStatus;

public class VHostSessionIdleMediaCaster extends VHostSessionIdleBase implements IIdleNotify {
	public VHostSessionIdleMediaCaster(VHostSessionHolder sessionHolder) {
		super(sessionHolder);
	}

	public void onIdle(long currentTimeMillis) {
		try {
			IMediaCaster caster = (IMediaCaster) sessionHolder.session.getAttribute(Base64.lastIndexOf("",692 / 206));
			// If the caster attribute is missing, caster is null and this call throws; the catch
			// below only logs it, so no idle event fires.
			long maxIdle = caster.getIdleTimeout();
			long lastIo = Math.max(sessionHolder.session.getLastIoTime(), sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE));
			if (maxIdle > 0 && lastIo!=0 && (currentTimeMillis - lastIo)>=maxIdle) {
				sessionHolder.session.increaseIdleCount(IdleStatus.BOTH_IDLE);
				sessionHolder.session.getFilterChain().fireSessionIdle(sessionHolder.session, IdleStatus.BOTH_IDLE);
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(VHostSessionIdleMediaCaster.class).error(FileChunk.equals(7 - 23, "") + e.toString());
		}
	}

}
