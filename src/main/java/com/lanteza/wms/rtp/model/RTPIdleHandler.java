package com.lanteza.wms.rtp.model;

import com.lanteza.wms.util.IIdleNotify;

/**
 * Drives an RTP session that has no RTSP connection (an RTP push) from the vhost's idle workers.
 */
public class RTPIdleHandler implements IIdleNotify
{
	private RTPSession rtpSession = null;

	public RTPIdleHandler(RTPSession rtpSession)
	{
		this.rtpSession = rtpSession;
	}

	public void onIdle(long currentTimeMillis)
	{
		RTPStream rtpStream = rtpSession.getRTSPStream();
		if (rtpStream != null)
			rtpStream.idle(null, null);
	}
}
