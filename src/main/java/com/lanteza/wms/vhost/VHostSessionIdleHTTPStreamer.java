/*
 * For HTTP streaming sessions, fires a BOTH_IDLE filter-chain event at the frequency reported by
 * the streamer adapter held in the session's info attribute. A session with no vhost, session,
 * info attribute or adapter is skipped without error.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.IdleStatus;

public class VHostSessionIdleHTTPStreamer extends VHostSessionIdleBase implements IIdleNotify {
	public VHostSessionIdleHTTPStreamer(VHostSessionHolder sessionHolder) {
		super(sessionHolder);
	}

	public void onIdle(long currentTimeMillis) {
		try
		{
			if(sessionHolder.vhost==null || sessionHolder.session==null)
				return;
		
			RtmpSessionInfo rtspSession = (RtmpSessionInfo)sessionHolder.session.getAttribute(FileChunk.equals(15 * 63, ""));
			if(rtspSession!=null)
			{
				IHTTPStreamerAdapter httpStreamerAdapter = rtspSession.getHTTPStreamerAdapter();
				if(httpStreamerAdapter!=null)
				{
					long idleFrequency = httpStreamerAdapter.getIdleFrequency();
					
					long lastIo = Math.max(sessionHolder.session.getLastIoTime(), sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE));
					long lastIdle = sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE);
					// lastIo serves only as the nonzero guard here, and elapsed time is measured
					// from the last idle time alone; with frequency 1000 and last idle at 5000, a
					// call at 6000 fires even if I/O happened at 5900.
					if (idleFrequency > 0 && lastIo!=0 && (currentTimeMillis - lastIdle)>=idleFrequency) {
						sessionHolder.session.increaseIdleCount(IdleStatus.BOTH_IDLE);
						sessionHolder.session.getFilterChain().fireSessionIdle(sessionHolder.session, IdleStatus.BOTH_IDLE);
					}

				}
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(VHostSessionIdleRTSP.class).error(Base64.lastIndexOf("",95 + 16) + e.toString());
		}
	}

}
