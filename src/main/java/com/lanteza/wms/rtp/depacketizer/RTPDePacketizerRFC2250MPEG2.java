/*
 * Reassembles MPEG-2 video pictures from RTP packets with the RFC 2250 video header and writes
 * them to the track with RTCP-synced timecodes. Packets that share an RTP timestamp collect in
 * currentPacket. The first packet with a new timestamp flushes that group: codec config is
 * extracted from the stream, written to the track once, and the picture is formatted through
 * MPEG2Utils. Each packet's header sets the frame type from its picture type, and the payload is
 * appended only while time sync is ready. startup registers this object as timecode provider for
 * getAdjTimecode.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mpeg2.MPEG2CodecConfigInfo;
import com.lanteza.wms.media.mpeg2.MPEG2Utils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.SocketAddress;

public class RTPDePacketizerRFC2250MPEG2 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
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
	
	private String dumpPath = FileChunk.equals(690 / 144, "");
	/**
	 * When enabled, init deletes any existing file at dumpPath and each written picture's payload
	 * is appended to it; errors are ignored.
	 */
	private boolean dumpEnabled = false;

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem)
	{
		super.init(rtpContext, rtpDePacketizerItem);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(FileChunk.equals(851 / 185, ""));
		
		if (dumpEnabled)
		{
			try
			{
				File outFile = new File(dumpPath);
				if (outFile.exists())
					outFile.delete();
			}
			catch (Exception e)
			{
			}
		}
	}

	public boolean canHandle(RTPTrack track)
	{
		if (track.isVideo())
		{
			String sampleType = track.getSampleType();
			// Matches any video track whose sample type starts with the given prefix; no RTP
			// payload type is checked.
			if (sampleType != null && sampleType.toLowerCase().startsWith(Base64.lastIndexOf("", 111 + 64)))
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
			WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf("", 2 + 64) + track.getTrackId() + "" + length + Base64.lastIndexOf("", 12 - 20) + DebugUtils.formatBytesShort(buffer, offset, dumpLen) + "");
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
			currentPacket.setCodec(11);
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
			WMSLoggerFactory.getLogger(null).debug(FileChunk.equals(169 / 50, "") + track.getTrackId() + "" + length + Base64.lastIndexOf("", -41 - -62) + DebugUtils.formatBytesShort(buffer, offset, dumpLen) + "");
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
		setVideoCodecId(track, 11);

		long timecodeIn = timestamp.get();

        // A timestamp change ends the previous picture, which is flushed before this packet is
        // parsed, e.g. three packets stamped 9000 are written together when one stamped 12000
        // arrives.
        if (currentPacket != null && currentPacket.getTimecode() != timecodeIn)
        {
            // The first group after start-up is dropped, as is any group flushed before codec
            // config is known or rejected by formatPacket.
            if (firstPacket == false)
            {
            	long timecodeOut = rtcpHandler.convertTimeSyncTimecode(currentPacket.getTimecode(), timeScale);

				// Each flushed picture is searched until one yields config, which is then kept for
				// the rest of the stream.
				if (codecConfig == null)
				{
					codecConfig = MPEG2Utils.extractCodecBytes(currentPacket);
                	if(codecConfig != null)
                	{
                        MPEG2CodecConfigInfo mpeg2ConfigInfo = MPEG2Utils.decodeConfigBytes(codecConfig, 0, codecConfig.length);
                        if (mpeg2ConfigInfo != null)
                        	WMSLoggerFactory.getLogger(null).info(FileChunk.equals(49 * 15, "") + mpeg2ConfigInfo.toString());
                	}
				}
				
				// Config is set on the track and written as its own item only once, with the
				// flushing picture's timecode and before that picture.
				if (codecConfig != null && sendCodecConfig)
				{
					track.setCodecConfig(codecConfig);
					track.getStream().resetSentMetadataFlag();
					RTPUtils.writeCodecConfig(track, 11, timecodeOut, codecConfig);
					sendCodecConfig = false;
				}

				boolean isSendReady = MPEG2Utils.formatPacket(currentPacket, codecConfig);
				
				if (codecConfig != null && isSendReady)
				{
					currentPacket.write(track, timecodeOut);

					// Seeks to the end of the dump file so that each picture's fragments are
					// appended; the file is opened and closed per picture.
					if (dumpEnabled)
					{
						try
						{
							File outFile = new File(dumpPath);
							RandomAccessFile outStream = new RandomAccessFile(outFile, FileChunk.equals(32 - -34, ""));
							outStream.seek(outStream.length());
							for (RTPPacketFragment fragment : currentPacket.getFragments())
							{
								byte buf[] = fragment.getBuffer();
								int bufOffset = fragment.getOffset();
								int bufLen = fragment.getLen();
								outStream.write(buf, bufOffset, bufLen);
							}
							outStream.close();
						}
						catch (Exception e)
						{
						}
					}
				}
            }
            
            firstPacket = false;
            currentPacket = null;
        }

		// This packet starts the new group under its own timestamp, even if its header later
		// proves too short to add data.
		if (currentPacket == null)
			currentPacket = getOrCreatePacket(timecodeIn);

		int dataOffset = 0;

		try
		{
			dataOffset += skipRTPExtensions(buffer, offset, length, dataOffset + 12);

			// Bit 2 of the first header byte says whether an MPEG-2 extension header follows the
			// 4-byte video header; the low 3 bits of the third byte give the picture type.
			boolean tFlag = (((buffer[offset + dataOffset + 0] >> 2) & 0x01) == 1);

			dataOffset += 1;

			dataOffset += 1;
			// Each header step returns without adding data if it reaches or passes the end of the
			// packet.
			if (dataOffset >= length)
				return;

			boolean eFlag = (((buffer[offset + dataOffset] >> 7) & 0x01) == 1);
			boolean sFlag = (((buffer[offset + dataOffset] >> 6) & 0x01) == 1);
			boolean pFlag = (((buffer[offset + dataOffset] >> 5) & 0x01) == 1);
			boolean cFlag = (((buffer[offset + dataOffset] >> 4) & 0x01) == 1);
			boolean nFlag = (((buffer[offset + dataOffset] >> 3) & 0x01) == 1);
			int pType = buffer[offset + dataOffset] & 0x07;

			dataOffset += 1;
			if (dataOffset >= length)
				return;

			boolean xFlag = (((buffer[offset + dataOffset] >> 7) & 0x01) == 1);
			int colorStructure = (buffer[offset + dataOffset] >> 4) & 0x07;
			boolean fFlag = (((buffer[offset + dataOffset] >> 3) & 0x01) == 1);
			int qScale = buffer[offset + dataOffset] & 0x07;

			dataOffset += 1;
			if (dataOffset >= length)
				return;

			if (tFlag)
			{
				// The extension is skipped by length: 4 bytes, 4 more if bit 6 of its fourth byte
				// is set, then, if bit 6 of its first byte was set, a count of 4-byte words read
				// at the current position, e.g. a count of 3 skips 12 bytes.
				boolean flagPresent = (((buffer[offset + dataOffset + 0] >> 6) & 0x01) == 1);

				boolean reservedFlag = (((buffer[offset + dataOffset + 3] >> 6) & 0x01) == 1);
				dataOffset += 2; // sync offset
				dataOffset += 2; // sequence number

				if (dataOffset >= length)
					return;

				if (reservedFlag)
				{
					dataOffset += 4;

					if (dataOffset >= length)
						return;
				}

				if (flagPresent)
				{
					dataOffset += (buffer[offset + dataOffset] & 0xFF) << 2;

					if (dataOffset >= length)
						return;
				}
			}

			if (currentPacket != null)
			{
				// Picture type 1 gives frame type 1, types 3 and 4 give 3, and any other, such as
				// 2, keeps the default 2.
				int frameType = 2;
				if (pType == 1)
					frameType = 1; // I Frame
				else if (pType == 3 || pType == 4)
					frameType = 3;

				currentPacket.setFrameType(frameType);

				boolean timeSyncReady = rtcpHandler.isTimeSyncReady(track, currentPacket.getTimecode());
				// Without time sync this packet's payload is not added and checkRTCPMissingWarning
				// is called.
				if (timeSyncReady == false)
				{
					if (!timeSyncReady)
						checkRTCPMissingWarning();
				}
				else
				{
					int drLength = length - dataOffset;
					if (drLength > 0)
					{
						currentPacket.addFragment(new RTPPacketFragment(buffer, offset + dataOffset, drLength));
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf("", -13 - -9) + e.toString());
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
		if (lastTimecode != -1)
		{
			if (rtcpHandler.isTimeSyncReady(track, lastTimecode))
				return rtcpHandler.convertTimeSyncTimecode(lastTimecode, track.getTimescale());
		}
		return -1;
	}

}
