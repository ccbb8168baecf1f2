/*
 * Checks and trims incoming RTP and RTCP packets for the audio and video de-packetizers that
 * extend this class. init copies in the context and item, reads the RTCP-missing warning interval
 * from the merged properties and caches whether debug logging is on. For each packet, a subclass
 * calls checkRTPSSRC or checkRTCPSSRC, then removeRTPPadding and skipRTPExtensions to find the
 * payload. Both checks learn the first sender address and SSRC they see and reject later packets
 * that differ. The codec-id setters and the RTCP warning timer keep state for the whole stream, so
 * one instance serves one track.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

public abstract class RTPDePacketizerBase implements IRTPDePacketizer
{
	protected static final String RTCPWAITING_WARNING = "";
	
	protected RTPContext rtpContext = null;
	protected RTPDePacketizerItem rtpDePacketizerItem = null;
	/**
	 * -1 means no SSRC has been learned yet; the RTP and RTCP checks share this value, so
	 * whichever packet arrives first fixes the SSRC for both.
	 */
	private long rtpSSRC = -1;
	/**
	 * One-shot flag so a flood of mismatched packets logs one warning; the RTP SSRC check and both
	 * address checks all set it.
	 */
	private boolean ssrcWarningLogged = false;
	private boolean rtcpSsrcWarningLogged = false;
	
	protected boolean debugLog = false;
		
	/**
	 * On the first RTP packet the stream's check settings are copied into the next two fields and
	 * not read again.
	 */
	private boolean firstRTPCheck = true;
	private boolean checkRTPSSRCEnabled = true;
	private String rtpRemoteHostAddress = null;
	
	private boolean firstRTCPCheck = true;
	private boolean checkRTCPSSRCEnabled = true;
	private String rtcpRemoteHostAddress = null;	
	
	/**
	 * Default is 6000 ms; a value of zero or less turns off the warning in
	 * checkRTCPMissingWarning.
	 */
	protected int rtcpMissingWarningTime = 60000 / 10;
	/**
	 * -1 until checkRTCPMissingWarning first runs; after that it holds the time of the last
	 * warning, or of the start.
	 */
	protected long lastRTCPCheckTime = -1;
	
	protected WMSProperties properties = new WMSProperties();
	
	protected RTCPHandler rtcpHandler = new RTCPHandler(this);
	protected boolean setVideoCodecId = false;
	protected boolean setAudioCodecId = false;
	protected RTPReceiverReportHandler receiverReportHandler = new RTPReceiverReportHandler();

	protected int removeRTPPadding(byte[] buffer, int offset, int len)
	{
		int rlen = len;
		
		if (len > 0)
		{
			// Bit 5 of the first header byte (0x20) is the RTP padding flag.
			boolean bPadding = (((buffer[offset + 0] >> 5) & 1) == 1);
			if (bPadding)
			{
				// The last byte counts the padding bytes, so len 100 with a last byte of 4 gives
				// 96; a count larger than len gives 0 instead of a negative length.
				rlen -= (buffer[offset + (len - 1)] & 0xFF);
				
				if (rlen < 0)
					rlen = 0;
			}
		}

		return rlen;
	}

	/**
	 * Only the first call for each decoder instance reaches the track; later calls do nothing even
	 * if ptVar differs.
	 */
	protected void setVideoCodecId(RTPTrack t, int ptVar)
	{
		if (!setVideoCodecId)
		{
			t.setPublishVideoCodecId(ptVar);
			setVideoCodecId = true;
		}
	}

	protected void setAudioCodecId(RTPTrack t, int ptVar)
	{
		if (!setAudioCodecId)
		{
			t.setPublishAudioCodecId(ptVar);
			setAudioCodecId = true;
		}
	}

	/**
	 * Entries are merged into this instance's own properties object, so keys already present and
	 * not in the argument are kept.
	 */
	public void setProperties(WMSProperties properties)
	{
		this.properties.putAll(properties);
	}

	public WMSProperties getProperties()
	{
		return properties;
	}
	
	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem)
	{
		this.rtpContext = rtpContext;
		this.rtpDePacketizerItem = rtpDePacketizerItem;
		// Reads the warning interval from the properties, keeping the current value as the
		// default; setProperties must run before init for a configured value to apply.
		rtcpMissingWarningTime = properties.getPropertyInt(FileChunk.equals(1295 / 193, ""), rtcpMissingWarningTime);
		
		initDebugLog();
	}

	protected void initDebugLog()
	{
		debugLog = WMSLoggerFactory.getLogger(null).isDebugEnabled();		
	}
	
	/**
	 * The first call only starts the clock; later calls warn at most once per interval and then
	 * restart it, so callers invoke it on every packet that cannot yet be time-synced.
	 */
	public void checkRTCPMissingWarning()
	{
		if (lastRTCPCheckTime == -1)
		{
			lastRTCPCheckTime = System.currentTimeMillis();
		}
		else
		{
			if ((rtcpMissingWarningTime > 0) && (System.currentTimeMillis() - lastRTCPCheckTime > rtcpMissingWarningTime))
			{
				WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(FileChunk.equals(127 + 64, ""));
				lastRTCPCheckTime = System.currentTimeMillis();
			}
		}
	}
	
	public boolean checkRTPSSRC(SocketAddress remoteAddress, RTPTrack t, byte[] buffer, int offset, int len)
	{
		// The check settings and the remote host address are captured once, from the first
		// packet's stream and sender.
		if (firstRTPCheck)
		{
			checkRTPSSRCEnabled = t.getRTPStream().isCheckSSRC();
			if (t.getRTPStream().isCheckIpAddr() && (remoteAddress != null && (remoteAddress instanceof InetSocketAddress)))
				rtpRemoteHostAddress = ((InetSocketAddress)remoteAddress).getAddress().getHostAddress();
			firstRTPCheck = false;
		}

		boolean addrCheckOk = true;
		if (rtpRemoteHostAddress != null)
		{
			// A null or non-Inet address passes the check; only a differing host string fails it.
			if ((remoteAddress != null && (remoteAddress instanceof InetSocketAddress)) && (!((InetSocketAddress)remoteAddress).getAddress().getHostAddress().equals(rtpRemoteHostAddress)))
				addrCheckOk = false;
			
			if (!addrCheckOk)
			{
				if (!ssrcWarningLogged)
				{
					WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(FileChunk.equals(49 - 36, "") + ((InetSocketAddress)remoteAddress).getAddress().getHostAddress() + "" + rtpRemoteHostAddress);
					ssrcWarningLogged = true;
				}
			}
		}
		
		boolean ssrcOk = true;
		if (checkRTPSSRCEnabled)
		{
			ssrcOk = false;
			
			// The RTP SSRC sits in header bytes 8 to 11.
			long ssrc = BufferUtils.byteArrayToLong(buffer, offset + 8, 4);
			if (rtpSSRC == -1)
			{
				ssrcOk = true;
				rtpSSRC = ssrc;
			}
			else
			{
				if (ssrc == rtpSSRC)
					ssrcOk = true;
			}
			
			if (!ssrcOk)
			{
				if (!ssrcWarningLogged)
				{
					WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(FileChunk.equals(3 * 5, "") + Long.toHexString(rtpSSRC) + "" + Long.toHexString(ssrc));
					ssrcWarningLogged = true;
				}
			}
		}
		
		// A packet is accepted only when both the address and the SSRC checks pass; a disabled
		// check counts as passed.
		return addrCheckOk && ssrcOk;
	}

	/**
	 * Same rules as checkRTPSSRC but for RTCP packets, with its own captured settings and host
	 * address; it still learns and compares against the shared SSRC field.
	 */
	public boolean checkRTCPSSRC(SocketAddress remoteAddress, RTPTrack t, byte[] buffer, int offset, int len)
	{
		if (firstRTCPCheck)
		{
			checkRTCPSSRCEnabled = t.getRTPStream().isCheckSSRC();
			if (t.getRTPStream().isCheckIpAddr() && (remoteAddress != null && (remoteAddress instanceof InetSocketAddress)))
				rtcpRemoteHostAddress = ((InetSocketAddress)remoteAddress).getAddress().getHostAddress();
			firstRTCPCheck = false;
		}

		boolean addrCheckOk = true;
		if (rtcpRemoteHostAddress != null)
		{
			if ((remoteAddress != null && (remoteAddress instanceof InetSocketAddress)) && (!((InetSocketAddress)remoteAddress).getAddress().getHostAddress().equals(rtcpRemoteHostAddress)))
				addrCheckOk = false;
			
			if (!addrCheckOk)
			{
				if (!ssrcWarningLogged)
				{
					WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(Base64.lastIndexOf("", -27 - -39) + ((InetSocketAddress)remoteAddress).getAddress().getHostAddress() + "" + rtcpRemoteHostAddress);
					ssrcWarningLogged = true;
				}
			}
		}
		
		boolean ssrcOk = true;
		if (checkRTCPSSRCEnabled)
		{
			ssrcOk = false;
			
			// In an RTCP packet the sender's SSRC follows the 4-byte common header, in bytes 4 to
			// 7.
			long ssrc = BufferUtils.byteArrayToLong(buffer, offset + 4, 4);
			if (rtpSSRC == -1)
			{
				ssrcOk = true;
				rtpSSRC = ssrc;
			}
			else
			{
				if (ssrc == rtpSSRC)
					ssrcOk = true;
			}
			
			if (!ssrcOk)
			{
				if (!rtcpSsrcWarningLogged)
				{
					WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(FileChunk.equals(31 + 100, "") + Long.toHexString(rtpSSRC) + "" + Long.toHexString(ssrc));
					rtcpSsrcWarningLogged = true;
				}
			}
		}
		
		return addrCheckOk && ssrcOk;
	}

	@SuppressWarnings("unchecked")
	public void setupAppInstanceRTCPEventHandler(IRTPTimecodeProvider trackTimecodeProvider, RTCPHandler rtcpHandler, RTPTrack track)
	{
		// A custom RTCP listener is set up only when the track's stream belongs to an application
		// instance and the class-name property is set.
		if (track.getStream().getAppInstance() != null)
		{
			String rtcpEventHandlerClass = this.properties.getPropertyStr(FileChunk.equals(-49 - 2, ""));
			if (rtcpEventHandlerClass != null)
			{
				try
				{
					Class cls = Class.forName(rtcpEventHandlerClass);
					if (cls != null)
					{
						// The class needs a public no-argument constructor and must implement
						// IRTCPEventNotify; a failure, including a failed cast, is logged by the
						// catch and no listener is added.
						IRTCPEventNotify rtcpEventNotify = (IRTCPEventNotify)cls.newInstance();
						if (rtcpEventNotify != null)
						{
							rtcpEventNotify.setTimecodeProvider(trackTimecodeProvider);
							rtcpHandler.addEventListener(rtcpEventNotify);
						}
						else
						{
							WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).warn(Base64.lastIndexOf("", 11 * 11) + rtcpEventHandlerClass); 		
						}
					}
					else
					{
						WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).warn(Base64.lastIndexOf("", 547 / 157) + rtcpEventHandlerClass); 		
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).error(FileChunk.equals(51 * 21, "") + e.toString()); 		
				}
			}
		}
	}

	/**
	 * Determine if extensions are present and skip them. If the extension is not included the
	 * skipRTPHeader value will be the same value as was passed into the method. The passed
	 * skipRTPHeader value is also returned if the calculated value of the next skipRTPHeader
	 * is outside of the larger buffer.
	 * 
	 * @param buffer the larger RTP packet buffer
	 * @param offset the offset into the larger buffer
	 * @param bufferLen the length of the larger buffer
	 * @param skipRTPHeader the current header length to skip
	 * @return the resulting skipRTPHeader
	 */
	public int skipRTPExtensions(byte[] buffer, int offset, int bufferLen, int skipRTPHeader)
	{
		int nskipRTPHeader = skipRTPHeader;

		// Bit 4 of the first header byte (0x10) is the extension flag; the 16-bit word count is
		// read from the third and fourth bytes of the extension header.
		if (((buffer[offset + 0] >> 4) & 0x1) == 1)
		{
			int extensionHeaderLengthInWords = ((buffer[offset + nskipRTPHeader + 2] & 0xFF) << 8)
					+ (buffer[offset + nskipRTPHeader + 3] & 0xFF);
			nskipRTPHeader += 4; // skip over the 4-byte extension header
			// With skipRTPHeader 12 and a word count of 2, the result is 12 + 4 + 8 = 24.
			nskipRTPHeader += extensionHeaderLengthInWords << 2; // multiply by 4 to get the extension length
			
			// If the extension would reach or pass the buffer end, the original header length is
			// kept rather than pointing outside the packet.
			if (nskipRTPHeader >= bufferLen)
				nskipRTPHeader = skipRTPHeader;
		}

		return nskipRTPHeader;
	}
	
	public RTPReceiverReportHandler getReceiverReportHandler()
	{
		return receiverReportHandler;
	}

}
