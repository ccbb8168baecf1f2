/*
 * Reassembles MPEG-4 video frames from RTP packets and writes them to the track with RTCP-synced
 * timecodes. Packets that share an RTP timestamp collect in currentPacket. The first packet with a
 * new timestamp flushes that group, which settles codec config, writes it to the track once and
 * formats the frame through MPEG4Utils before writing it. No payload header is parsed: everything
 * after the RTP header is appended. startup registers this object as timecode provider so
 * getAdjTimecode can report the latest timestamp on the synced timeline.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mpeg4.MPEG4CodecConfigInfo;
import com.lanteza.wms.media.mpeg4.MPEG4Utils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;

import java.net.SocketAddress;

public class RTPDePacketizerRFC3106MPEG4 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTPSequence sequence = new RTPSequence();
	private RTPPacket currentPacket = null;
    private boolean waitForFirstEnd = false;
    private long lastTimecode = -1;
	private RTCPEventHandlerGeneric timecodeEventHandler = new RTCPEventHandlerGeneric();
	private RolloverLong timestamp = new RolloverLong(32);
	private boolean firstPacket = true;
	private byte[] codecConfig = null;
	private boolean sendCodecConfig = true;

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem)
	{
		super.init(rtpContext, rtpDePacketizerItem);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf("", 91 - 14));
	}

	public boolean canHandle(RTPTrack track)
	{
		if (track.isVideo())
		{
			String sampleType = track.getSampleType();
			// Accepts any video track whose sample type starts with the given prefix; the payload
			// type is not checked.
			if (sampleType != null && sampleType.toLowerCase().startsWith(FileChunk.equals(47 - -54, "")))
			{
				return true;
			}
		}
		return false;
	}

	public void handleRTCPPacket(SocketAddress srcAddress, RTPTrack track, byte[] buffer, int offset, int length)
	{
		if (debugLog)
		{
			int dumpLen = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(FileChunk.equals(13 - -1, "") + track.getTrackId() + "" + length + Base64.lastIndexOf("", 32 - 29) + DebugUtils.formatBytesShort(buffer, offset, dumpLen) + "");
		}

		if (checkRTCPSSRC(srcAddress, track, buffer, offset, length) == false)
			return;

		rtcpHandler.handleRTCPPacket(srcAddress, track, buffer, offset, length);
	}

	private final RTPPacket getOrCreatePacket(long timecode)
	{
		if (currentPacket == null)
		{
			currentPacket = new RTPPacket();
			currentPacket.setType(9);
			currentPacket.setCodec(10);
			currentPacket.setFrameType(2);
			currentPacket.setTimecode(timecode);
		}
		return currentPacket;
	}

	public void handleRTPPacket(SocketAddress srcAddress, RTPTrack track, byte[] buffer, int offset, int length)
	{
		if (debugLog)
		{
			int dumpLen = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(FileChunk.equals(2 + 83, "") + track.getTrackId() + "" + length + Base64.lastIndexOf("", 95 + 111) + DebugUtils.formatBytesShort(buffer, offset, dumpLen) + "");
		}

		receiverReportHandler.handleRTPPacket(srcAddress, track, buffer, offset, length);

		if (!checkRTPSSRC(srcAddress, track, buffer, offset, length))
			return;

		length = removeRTPPadding(buffer, offset, length);
		sequence.handleRTPPacket(track, buffer, offset, length);

		long rtpTimestamp = BufferUtils.byteArrayToLong(buffer, offset + 4, 4);
		timestamp.set(rtpTimestamp);
		lastTimecode = timestamp.get();

		int timeScale = track.getTimescale();
		setVideoCodecId(track, 10);

		long timecodeIn = timestamp.get();
		
        // A timestamp change closes the previous frame, e.g. packets stamped 3000, 3000, 6000
        // write the first two together when the 6000 one arrives, which starts the next frame; the
        // first group after start-up is dropped.
        if (currentPacket != null && currentPacket.getTimecode() != timecodeIn)
        {
            if (firstPacket == false)
            {
            	long timecodeOut = rtcpHandler.convertTimeSyncTimecode(currentPacket.getTimecode(), timeScale);

				if (codecConfig == null)
				{
					// Config already held by the track is used first; only without it is each
					// flushed frame searched, until config is found.
					if (codecConfig == null)
						codecConfig = track.getConfigBytes();
					if (codecConfig == null)
						codecConfig = MPEG4Utils.extractCodecBytes(currentPacket);

                	if(codecConfig != null)
                	{
                        MPEG4CodecConfigInfo mpeg4ConfigInfo = MPEG4Utils.decodeConfigBytes(codecConfig, 0, codecConfig.length);
                        if (mpeg4ConfigInfo != null)
                        	WMSLoggerFactory.getLogger(null).info(Base64.lastIndexOf("", 61 * 41) + mpeg4ConfigInfo.toString());
                	}
				}
				
				// Config is set on the track and written as its own item once, with the flushed
				// frame's timecode and before that frame.
				if (codecConfig != null && sendCodecConfig)
				{
					track.setCodecConfig(codecConfig);
					track.getStream().resetSentMetadataFlag();
					RTPUtils.writeCodecConfig(track, 10, timecodeOut, codecConfig);
					sendCodecConfig = false;
				}				

				boolean isSendReady = MPEG4Utils.formatPacket(currentPacket, codecConfig);

				// Frames are withheld until config is known and formatPacket accepts them;
				// withheld frames are lost, not queued.
				if (codecConfig != null && isSendReady)
				{
					currentPacket.write(track, timecodeOut);
				}
            }
            
            firstPacket = false;
            currentPacket = null;
        }
		
		if (currentPacket == null)
			currentPacket = getOrCreatePacket(timecodeIn);
		
		int dataOffset = 0;

		try
		{
			// The payload begins after the 12-byte RTP header and any extension reported by
			// skipRTPExtensions.
			dataOffset += skipRTPExtensions(buffer, offset, length, dataOffset + 12);

			if (currentPacket != null)
			{
				boolean timeSyncReady = rtcpHandler.isTimeSyncReady(track, currentPacket.getTimecode());
				// While time sync is not ready the payload is discarded, so the group gets no data
				// from this packet.
				if (timeSyncReady == false)
				{
					if (!timeSyncReady)
						checkRTCPMissingWarning();
				}
				else
				{
					int drLength = length - dataOffset;
					if (drLength > 0)
						currentPacket.addFragment(new RTPPacketFragment(buffer, offset + dataOffset, drLength));
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf("", 123 + 124) + e.toString());
		}
	}

	public void startup(RTPTrack track)
	{
		waitForFirstEnd = track.isWaitForFirstEnd();	
		timecodeEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(timecodeEventHandler);

		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}

	public void shutdown(RTPTrack track)
	{
	}

	public long getAdjTimecode(RTPTrack track)
	{
		// Returns -1 before the first packet and while time sync does not cover the latest
		// timestamp.
		if (lastTimecode != -1)
		{
			if (rtcpHandler.isTimeSyncReady(track, lastTimecode))
				return rtcpHandler.convertTimeSyncTimecode(lastTimecode, track.getTimescale());
		}
		return -1;
	}

}
