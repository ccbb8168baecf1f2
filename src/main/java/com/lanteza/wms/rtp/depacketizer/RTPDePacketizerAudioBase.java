/*
 * Writes a finished audio packet to its track's stream only once the RTCP handler reports time
 * sync for its timecode, after converting that timecode with the track's timescale. Until then the
 * packet is not written and only the missing RTCP warning check runs.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPTrack;

public abstract class RTPDePacketizerAudioBase extends RTPDePacketizerBase
{
	protected void sendPacket(RTPTrack track, RTPPacket pendingPacket, boolean isKey)
	{
		try
		{
			if (rtcpHandler.isTimeSyncReady(track, pendingPacket.getTimecode()))
			{
				long adjTimecode = rtcpHandler.convertTimeSyncTimecode(pendingPacket.getTimecode(), track.getTimescale());
				if (debugLog)
					pendingPacket.setDebugLog(true);
				pendingPacket.write(track, adjTimecode, isKey);
			}
			else
				checkRTCPMissingWarning();
		}
		catch (Exception e)
		{
			// Any failure in the conversion or the write is logged here and not rethrown, so the
			// caller goes on with the next packet.
			WMSLoggerFactory.getLogger(RTPDePacketizerAudioBase.class).error("RTPDePacketizerAudioBase.sendPacket: " + e.toString());
		}
	}
}
