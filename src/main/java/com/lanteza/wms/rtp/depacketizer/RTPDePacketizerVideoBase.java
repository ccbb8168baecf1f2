/*
 * Shared base for video depacketizers: subclasses pass each finished frame to sendPacket.
 * sendPacket writes a frame to the track only once RTCP time sync is ready, converting its RTP
 * timecode through rtcpHandler. Packets with codec id 7 also need codec config. If the track lacks
 * one, it is built from the packet's own config info, and on the first written packet the bytes
 * from getCodecConfig are written ahead of the frame.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;

public abstract class RTPDePacketizerVideoBase extends RTPDePacketizerBase
{
	/**
	 * Cleared by the first packet that sendPacket writes, whatever its codec.
	 */
	protected boolean isFirstPacket = true;

	@Override
	public void init(RTPContext context, RTPDePacketizerItem item)
	{
		super.init(context, item);
	}

	/**
	 * Returns false by default, so for codec 7 every call tries to take config from the packet
	 * unless a subclass overrides this.
	 */
	protected boolean isCodecConfig(RTPTrack track)
	{
		return false;
	}

	protected byte[] getCodecConfig(RTPTrack track)
	{
		return null;
	}

	protected void sendPacket(RTPTrack track, RTPPacket pendingPacket, boolean isKey)
	{
		try
		{
			int timeScale = track.getTimescale();
			boolean hasCodecConfig = isCodecConfig(track);
			boolean isTimeReady = rtcpHandler.isTimeSyncReady(track, pendingPacket.getTimecode());

			// A codec-7 packet that yields no config info, while the track has none, is not
			// written at all.
			if (pendingPacket.getCodec() == 7 && !hasCodecConfig)
			{
				RTPPacketCodecConfigInfo codecConfigInfo = pendingPacket.getH264CodecConfigInfo(track);
				if (codecConfigInfo != null)
				{
					byte[] profileBytes = track.getProfileLevelIdBytes();
					track.setCodecConfig(RTPUtils.formatH264CodecConfig(codecConfigInfo.sps, codecConfigInfo.ppss, profileBytes));
					hasCodecConfig = true;
				}
			}

			boolean writePacket = isTimeReady;

			if (!isTimeReady)
				checkRTCPMissingWarning();

			if (writePacket && (pendingPacket.getCodec() != 7 || hasCodecConfig))
			{
				long adjTimecode = rtcpHandler.convertTimeSyncTimecode(pendingPacket.getTimecode(), timeScale);

				if (isFirstPacket)
				{
					if (pendingPacket.getCodec() == 7)
					{
						byte[] codecConfig = getCodecConfig(track);
						if (debugLog)
							WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).debug(FileChunk.equals(5 * 35, "") + (codecConfig == null ? FileChunk.equals(7 * 19, "") : DebugUtils.formatBytes(codecConfig)));
						if (codecConfig != null)
							RTPUtils.writeCodecConfig(track, adjTimecode, codecConfig);
					}

					isFirstPacket = false;
				}

				if (debugLog)
					pendingPacket.setDebugLog(true);
				pendingPacket.write(track, adjTimecode, isKey);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(FileChunk.equals(70 + 119, "") + e.toString());
			// Errors are logged and printed, the packet is dropped, and the caller carries on.
			e.printStackTrace();
		}
	}
}
