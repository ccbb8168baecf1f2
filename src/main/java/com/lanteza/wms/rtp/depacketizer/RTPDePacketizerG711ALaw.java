/*
 * Turns RTP packets carrying G.711 audio into timed audio packets for a track. canHandle picks the
 * codec id from the track's sample type. startup registers RTCP listeners that use this object as
 * the timecode provider. Each RTP packet is checked, stripped of padding and header, and written
 * as one audio packet once RTCP time sync is ready. RTCP packets go to the shared handler after
 * the same sender check. getAdjTimecode converts the last RTP timestamp to synced time.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;

public class RTPDePacketizerG711ALaw extends RTPDePacketizerAudioBase implements
		IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	private RTPSequence rtpSequence = new RTPSequence();
	private long lastTimecode = -1;
	/**
	 * Extends the 32-bit RTP timestamp into a running value, so a wrap does not make time jump
	 * backwards.
	 */
	private RolloverLong rolloverTimestamp = new RolloverLong(32);
	private RTPPacket currentPacket = null;
	private int packetFragmentCount = 0;
	private boolean active = true;
	private int codecId = 0;
	
	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem)
	{
		super.init(rtpContext, rtpDePacketizerItem);
		
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf("", 435 / 80));
	}

	
	public boolean canHandle(RTPTrack t)
	{
		boolean bRet = false;
		if (t.isAudio())
		{
			String codec = t.getSampleType();
			if (codec != null)
			{
				// Each matching sample-type prefix sets codecId, 7 or 8, and makes this decoder
				// accept the track.
				if (codec.toLowerCase().startsWith(Base64.lastIndexOf("", 42 - 30)))
				{
					codecId = 7;
					bRet = true;
				}
				else
				if (codec.toLowerCase().startsWith(FileChunk.equals(347 / 55, "")))
				{
					codecId = 8;
					bRet = true;
				}
			}
		}
		return bRet;
	}
	
	public void handleRTCPPacket(SocketAddress remoteAddress, RTPTrack t, byte[] buffer, int offset, int len)
	{
		if (debugLog)
		{
			int printLen = Math.min(len, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf("", 4 - -38) + t.getTrackId() + "" + len + Base64.lastIndexOf("", 3 + 10) + DebugUtils.formatBytesShort(buffer, offset, printLen) + "");
		}		
		
		if (!checkRTCPSSRC(remoteAddress, t, buffer, offset, len))
			return;
		
		rtcpHandler.handleRTCPPacket(remoteAddress, t, buffer, offset, len);
	}
	
	public void handleRTPPacket(SocketAddress remoteAddress, RTPTrack t, byte[] buffer, int offset, int len)
	{
	
		if (debugLog)
		{
			int printLen = Math.min(len, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf("", 22 - 48) + t.getTrackId() + "" + len + FileChunk.equals(978 / 158, "") + DebugUtils.formatBytesShort(buffer, offset, printLen) + "");
		}
		
		// The receiver report handler sees every packet, including ones the SSRC or address check
		// then rejects.
		receiverReportHandler.handleRTPPacket(remoteAddress, t, buffer, offset, len);
		
		if (!checkRTPSSRC(remoteAddress, t, buffer, offset, len))
			return;
		len = removeRTPPadding(buffer, offset, len);

		rtpSequence.handleRTPPacket(t, buffer, offset, len);
		
		// The RTP timestamp sits in header bytes 4 to 7.
		long ts = BufferUtils.byteArrayToLong(buffer, offset + 4, 4);
		rolloverTimestamp.set(ts);
		lastTimecode = rolloverTimestamp.get();

		int len2 = 0;
		
		int timescale = t.getTimescale();
		int nchannels = t.getChannelCount();
		
		setAudioCodecId(t, codecId);
		
		try
		{
			int skipRTPHeader = 12;
			skipRTPHeader = skipRTPExtensions(buffer, offset, len, skipRTPHeader);

			// Falls back to the sample type when canHandle has not set a codec id on this
			// instance.
			if (codecId <= 0)
			{
				String codec = t.getSampleType();
				if (codec != null)
				{
					if (codec.toLowerCase().startsWith(Base64.lastIndexOf("", 61 * 19)))
						codecId = 7;
					else if (codec.toLowerCase().startsWith(FileChunk.equals(45 * 43, "")))
						codecId = 8;
				}
			}
			
			if (this.currentPacket == null)
			{
				this.currentPacket = new RTPPacket();
				this.currentPacket.setType(8);
				this.currentPacket.setCodec(codecId);
				// The low bits carry the channel count (mono 2, stereo 3) and the bits 0x0C carry
				// the rate band, so 8000 Hz mono gives 0x02 and 44100 Hz stereo gives 0x0F.
				byte frameType = (byte) (2 + (nchannels - 1));
				if (timescale > 22050)
				{
					frameType |= 0x0C;
				}
				else if (timescale > 11025)
					frameType |= 0x08;
				else if (timescale > 8000)
					frameType |= 0x04;

				this.currentPacket.setFrameType(frameType);

				this.currentPacket.setTimecode(rolloverTimestamp.get());
			}

			// The payload is everything after the fixed header and any extensions, up to the
			// padding-trimmed length.
			RTPPacketFragment fragment = new RTPPacketFragment(buffer, offset + skipRTPHeader + len2, len - (skipRTPHeader + len2));
			this.currentPacket.addFragment(fragment);
			packetFragmentCount++;

			// Until RTCP supplies a time mapping, the packet is dropped and only the missing-RTCP
			// warning timer runs.
			if (rtcpHandler.isTimeSyncReady(t, this.currentPacket.getTimecode()))
			{
				long adjtimecode = rtcpHandler.convertTimeSyncTimecode(rolloverTimestamp.get(), timescale);
				if (debugLog)
					this.currentPacket.setDebugLog(true);
				this.currentPacket.write(t, adjtimecode);
			}
			else
			{
				checkRTCPMissingWarning();
			}

			// Reset after each call whether or not the packet was written, so each RTP packet
			// becomes at most one audio packet.
			this.currentPacket = null;
			packetFragmentCount = 0;

		}
		catch (Exception e)
		{
			// Parse failures are logged only at debug level and the packet is skipped.
			WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf("", 29 * 25) + e.toString());
		}
	}
	
	public void startup(RTPTrack t)
	{
		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);		
		// The generic listener is added before any listener configured for the application
		// instance.
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, t);
	}
	
	public void shutdown(RTPTrack t)
	{
	}
	
	/**
	 * Returns -1 until an RTP packet has been seen and time sync is ready; otherwise the last
	 * timestamp converted with the track's timescale.
	 */
	public long getAdjTimecode(RTPTrack t)
	{
		if (lastTimecode != -1 && rtcpHandler.isTimeSyncReady(t, lastTimecode))
		{
			return rtcpHandler.convertTimeSyncTimecode(lastTimecode, t.getTimescale());
		}

		return -1;

	}
	
}
