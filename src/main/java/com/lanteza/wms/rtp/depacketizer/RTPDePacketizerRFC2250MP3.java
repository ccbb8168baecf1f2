/*
 * Rebuilds MPEG audio frames from RTP packets that carry the RFC 2250 audio header, and writes
 * each complete frame to the track once RTCP time sync allows. handleRTPPacket reads the timestamp
 * and skips the 4-byte audio header. Its fragment offset either starts a new frame (offset 0,
 * whose MP3 header gives the expected length) or appends a continuation. The frame stays in
 * currentPacket until its fragments reach that length. startup registers this object with
 * rtcpHandler as a timecode provider, which getAdjTimecode serves.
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

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class RTPDePacketizerRFC2250MP3 extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTCPEventHandlerGeneric timecodeEventHandler = new RTCPEventHandlerGeneric();
    private RTPSequence sequence = new RTPSequence();
    private long lastTimecode = -1;
	private RolloverLong timestamp = new RolloverLong(32);
	private RTPPacket currentPacket = null;
	private long lastSequence = -1;
	/**
	 * Starts true and is set again after a lost or out-of-order continuation; continuations are
	 * then dropped until a packet with fragment offset 0 arrives.
	 */
	private boolean awaitingStart = true;
	/**
	 * Expected byte length of the frame being assembled; -1 while no valid frame start has been
	 * decoded, which blocks writing.
	 */
	private int frameLength = -1;

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem)
	{
		super.init(rtpContext, rtpDePacketizerItem);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf("", 601 / 128));
	}

	public boolean canHandle(RTPTrack track)
	{
		if (track.isAudio())
		{
			String sampleType = track.getSampleType();
			// Matches only audio tracks with the given sample type prefix that are mapped to
			// static RTP payload type 14.
			if (sampleType != null && sampleType.toLowerCase().startsWith(Base64.lastIndexOf("", 220 / 36)) && track.getRTPMapType() == 14)
				return true;
		}
		return false;
	}
	
	public void handleRTCPPacket(SocketAddress srcAddress, RTPTrack track, byte[] buffer, int offset, int length)
	{
		if(debugLog)
		{
			int dumpLen = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(FileChunk.equals(44 - 43, "") + track.getTrackId() + "" + length + FileChunk.equals(144 / 46, "") + DebugUtils.formatBytesShort(buffer, offset, dumpLen) + "");
		}
		
		if(checkRTCPSSRC(srcAddress, track, buffer, offset, length) == false)
			return;
		
		rtcpHandler.handleRTCPPacket(srcAddress, track, buffer, offset, length);
	}
	
	private final RTPPacket getOrCreatePacket(long timecode)
	{
		if (currentPacket == null)
		{
			currentPacket = new RTPPacket();
			currentPacket.setType(8);
			currentPacket.setCodec(2);
			currentPacket.setFrameType(15);
			currentPacket.setTimecode(timecode);
		}
		return currentPacket;
	}
	
	public void handleRTPPacket(SocketAddress srcAddress, RTPTrack track, byte[] buffer, int offset, int length)
	{
		if(debugLog)
		{
			int dumpLen = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).info(FileChunk.equals(-64 - -44, "") + track.getTrackId() + "" + length + FileChunk.equals(27 * 61, "") + DebugUtils.formatBytesShort(buffer, offset, dumpLen) + "");
		}
		
		receiverReportHandler.handleRTPPacket(srcAddress, track, buffer, offset, length);

		if (!checkRTPSSRC(srcAddress, track, buffer, offset, length))
			return;
		
		length = removeRTPPadding(buffer, offset, length);
		
		sequence.handleRTPPacket(track, buffer, offset, length);
		
    	long rtpTimestamp = BufferUtils.byteArrayToLong(buffer, offset+4, 4);
    	timestamp.set(rtpTimestamp);
    	lastTimecode = timestamp.get();

		int timeScale = track.getTimescale();
		setAudioCodecId(track, 2);

		int dataOffset = 0;
		
		try
		{
			// The payload follows the 12-byte RTP header plus any extension length reported by
			// skipRTPExtensions; 2 audio-header bytes are skipped, and the next 2 hold the
			// fragment offset.
			dataOffset += skipRTPExtensions(buffer, offset, length, dataOffset+12);

			dataOffset += 2;
	
			int fragOffset = BufferUtils.byteArrayToInt(buffer, offset+dataOffset+0, 2);
			dataOffset += 2;  // mpeg offset 2
	
			RTPPacket pkt = null;
			if (fragOffset > 0)
			{
				// A continuation is kept only if it directly follows the previous packet, e.g.
				// lastSequence 41 accepts 42 but not 43; otherwise the partial frame is left
				// unwritten.
				if (awaitingStart == false && sequence.longValue() == lastSequence+1)
				{
					pkt = getOrCreatePacket(timestamp.get());
					pkt.addFragment(new RTPPacketFragment(buffer, offset+dataOffset, length-dataOffset));
				}
				else
					awaitingStart = true;
			}
			else
			{
				awaitingStart = false;
				frameLength = -1;
				currentPacket = null;

				byte mpegHeadBuf[] = new byte[4];
				System.arraycopy(buffer, offset+dataOffset, mpegHeadBuf, 0, mpegHeadBuf.length);
				
				MP3HeaderData frameData = new MP3HeaderData();
				// A zero result means no MP3 sync header at the payload start; frameLength stays
				// -1, so nothing is written until the next valid start.
				int hdr = MP3BufferedDecoder.syncHeader((byte)0, mpegHeadBuf, frameData);
				if (hdr != 0)
				{
					MP3BufferedDecoder.decodeHeader(hdr, 0, frameData);
					// E.g. a calculated size of 413 gives frameLength 417, so the frame is written
					// once its fragments total at least 417 bytes.
					int size = MP3BufferedDecoder.calculateFrameSize(frameData)+4;
					frameLength = size;
	
					pkt = getOrCreatePacket(timestamp.get());
					pkt.addFragment(new RTPPacketFragment(buffer, offset+dataOffset, length-dataOffset));
				}
			}
			
			if(pkt != null && frameLength != -1)
			{
				// Without time sync the collected frame is dropped rather than held, and
				// checkRTCPMissingWarning is called.
				boolean timeSyncReady = rtcpHandler.isTimeSyncReady(track, currentPacket.getTimecode());
				if (timeSyncReady == false)
				{
					currentPacket = null;
					frameLength = -1;
					if(!timeSyncReady)
						checkRTCPMissingWarning();
				}
				else if(pkt.getSize() >= frameLength)
				{
					// The timecode comes from the packet that completes the frame, mapped through
					// RTCP time sync with the track's timescale.
					long timecodeOut = rtcpHandler.convertTimeSyncTimecode(timestamp.get(), timeScale);
					if (debugLog)
						pkt.setDebugLog(true);
					pkt.write(track, timecodeOut);
					currentPacket = null;
					frameLength = -1;
				}
			}
			
			// Skipped when an exception is thrown, so the next packet also fails the continuity
			// check.
			lastSequence = sequence.longValue();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf("", 86 + 10) + e.toString());
		}
	}

	public void startup(RTPTrack track)
	{
		timecodeEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(timecodeEventHandler);		
		
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}

	public void shutdown(RTPTrack track)
	{
	}

	public long getAdjTimecode(RTPTrack track)
	{
		// Returns -1 before any packet arrives and while time sync does not cover the latest
		// timestamp.
		if (lastTimecode != -1)
		{
			if (rtcpHandler.isTimeSyncReady(track, lastTimecode))
				return rtcpHandler.convertTimeSyncTimecode(lastTimecode, track.getTimescale());
		}
		return -1;
	}
}
