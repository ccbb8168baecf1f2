package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.wms.rtp.model.RTPTrack;

import java.util.HashMap;
import java.util.Map;

/**
 * The RTCP event listener that every depacketizer registers: keeps the track's timecode
 * provider and the last SDES items received.
 */
public class RTCPEventHandlerGeneric implements IRTCPEventNotify
{
	private IRTPTimecodeProvider timecodeProvider = null;
	private Map<String, String> lastSDES = new HashMap<String, String>();

	public void setTimecodeProvider(IRTPTimecodeProvider timecodeProvider)
	{
		this.timecodeProvider = timecodeProvider;
	}

	public void onSDES(RTPTrack rtpTrack, long mediaTimecode, Map<String, String> sdesMap)
	{
		synchronized(lastSDES)
		{
			lastSDES.putAll(sdesMap);
		}
	}
}
