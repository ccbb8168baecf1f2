/*
 * Chooses the idle timeout for a SIP session the same way as the RTSP checker: an idle frequency
 * from the linked RTP session overrides the vhost's RTP idle frequency, and a BOTH_IDLE
 * filter-chain event fires once it has elapsed.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.IdleStatus;

public class VHostSessionIdleSIP extends VHostSessionIdleBase implements IIdleNotify {
	public long lastIdleTime = -1;
	public long sessionIdleTimeout = -1;
	
	public VHostSessionIdleSIP(VHostSessionHolder sessionHolder) {
		super(sessionHolder);
	}

	public void onIdle(long currentTimeMillis) {
		
		try {
			if(sessionHolder.vhost==null)
				return;
			
			//set idle max
			while(sessionIdleTimeout<0)
			{
				RtmpSessionInfo rtspSession = (RtmpSessionInfo)sessionHolder.session.getAttribute(Base64.lastIndexOf("",22 - -6));
				if(rtspSession==null)
					break;
				String rtspSessionId = rtspSession.getRTSPSessionId();
				if(rtspSessionId==null)
					break;
				RTPSession rtspSessionObj = sessionHolder.vhost.getRTPContext().getSessions().getSession(rtspSessionId);
				if(rtspSessionObj==null)
					break;
				int idleTimeout = rtspSessionObj.getIdleFrequency();
				if(idleTimeout<0)
					break;
				sessionIdleTimeout = idleTimeout;
				break;
			}
			
			long idleFrequency = sessionHolder.vhost.getRTPIdleFrequency();
			// Example: a vhost frequency of 60000 and an RTP session frequency of 20000 give
			// 20000; an RTP value of 0 is stored but falls back to 60000.
			if(sessionIdleTimeout>0)
				idleFrequency = sessionIdleTimeout;
			
			long lastIo = Math.max(sessionHolder.session.getLastIoTime(), sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE));
			if (idleFrequency > 0 && lastIo!=0 && (currentTimeMillis - lastIo)>=idleFrequency) {
				sessionHolder.session.increaseIdleCount(IdleStatus.BOTH_IDLE);
				sessionHolder.session.getFilterChain().fireSessionIdle(sessionHolder.session, IdleStatus.BOTH_IDLE);
			}
			
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(VHostSessionIdleRTSP.class).error(FileChunk.equals(-32 - -12, "") + e.toString());
		}
	}

}
