/*
 * Rebuilds video frames from RTP packets whose payload starts with a payload header that may carry
 * a sample-description block and a second skipped block before the media bytes. Payload bytes from
 * consecutive packets are added as fragments to one RTPPacket, which goes to sendPacket when a
 * packet with the marker bit arrives. Codec config comes from the track or from a
 * sample-description block, which may span several packets; the pieces are joined, then parsed by
 * parsePayloadDescription, which stores one record through setCodecConfig. startup must run before
 * packets arrive so waitForFirstEnd follows the track and the RTCP listener is registered;
 * getAdjTimecode converts the last accepted timestamp through RTCP time sync.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.RolloverLong;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;

public class RTPDePacketizerQuicktimeH264 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{

	/**
	 * Frame being assembled from fragments; null between frames and after any drop or resync.
	 */
	private RTPPacket currentPacket = null;
	/**
	 * Sample-description bytes collected across packets until a block with the end flag arrives;
	 * pendingSequence is the sequence of the last packet appended, or -1 when nothing is pending.
	 */
	private byte[] pendingConfig = null;
	private long pendingSequence = -1;

	private Object codecLock = new Object();
	/**
	 * Timestamp and extended sequence of the last accepted packet, both -1 until the first marker
	 * packet; used for gap detection and by getAdjTimecode.
	 */
	private long keyTimecode = -1;
	private long keySequence = -1;
	/**
	 * While true, every packet is dropped until one with the marker bit, so output starts on a
	 * frame boundary; startup replaces this default with the track's setting.
	 */
	private boolean waitForFirstEnd = true;
	private int frameCount = 0;
	private RTPSequence sequence = new RTPSequence();
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	private RolloverLong timestampRollover = new RolloverLong(32);

	/**
	 * Latches true once config is known, so the track is not queried again.
	 */
	private boolean codecConfigFound = false;
	
	public RTPDePacketizerQuicktimeH264()
	{
		super();
	}
	
	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem deliveryProfile)
	{
		super.init(rtpContext, deliveryProfile);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf("", 412 / 86));
	}

	public boolean canHandle(RTPTrack rtpStream)
	{
		if (rtpStream.isVideo())
		{
			String payloadName = rtpStream.getSampleType();
			if (payloadName != null && payloadName.toLowerCase().startsWith(Base64.lastIndexOf("", 55 * 3)))
				return true;
		}
		return false;
	}

	public void handleRTCPPacket(SocketAddress address, RTPTrack rtpStream, byte[] data, int offset, int length)
	{
		if (debugLog)
		{
			int debugLen = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf("", 45 * 21) + rtpStream.getTrackId() + "" + length + FileChunk.equals(-64 - -13, "") + DebugUtils.formatBytesShort(data, offset, debugLen) + "");
		}
		if (!checkRTCPSSRC(address, rtpStream, data, offset, length))
			return;
		rtcpHandler.handleRTCPPacket(address, rtpStream, data, offset, length);
	}

	public void setCodecConfig(RTPTrack rtpStream, byte[] codecConfigData, int codecConfigDataOffset, int codecConfigDataLen)
	{
		synchronized (codecLock)
		{
			// The range is copied into a new array, so the track does not hold the caller's
			// buffer, which may be a reused packet buffer.
			byte[] codecConfig = new byte[codecConfigDataLen];
			System.arraycopy(codecConfigData, codecConfigDataOffset, codecConfig, 0, codecConfigDataLen);
			rtpStream.setCodecConfig(codecConfig);
			codecConfigFound = true;
		}
	}
	
	@Override
	protected boolean isCodecConfig(RTPTrack rtpStream)
	{
		if (!codecConfigFound)
			codecConfigFound = rtpStream.isCodecConfig();
		return codecConfigFound;
	}

	@Override
	protected byte[] getCodecConfig(RTPTrack rtpStream)
	{
		return rtpStream.getCodecConfig();
	}
	
	/**
	 * Builds a log prefix from the stream name, or fixed text when the track is null, plus the
	 * current time in the default time zone and locale.
	 */
	public static String logTimeContext(RTPTrack rtpStream)
	{
		String ctxtData = "";
		Date logDate = new Date();
		FastDateFormat dateFormat = FastDateFormat.getInstance(FileChunk.equals(-37 - -28, ""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
		String dateTime = dateFormat.format(logDate);
		
		ctxtData = (rtpStream == null ? FileChunk.equals(19 * 19, "") : rtpStream.getStream().getStreamName()) + FileChunk.equals(59 * 7, "") + dateTime + Base64.lastIndexOf("", 25 * 29);

		return ctxtData;		
	}
	
	public void parsePayloadDescription(RTPTrack rtpStream, byte[] data)
	{
		String name = "";
		if (data.length>=4)
			name = BufferUtils.byteArrayToString(data, 0, 4);
		// Only a buffer whose first four bytes match the expected name is parsed; all others are
		// ignored.
		if (!name.equals(Base64.lastIndexOf("", 21 * 21)))
			return;
		
		// Atoms start at byte 8. Each has a 2-byte size that excludes its 4-byte header and a
		// 2-byte name.
		int toffset = 8;
		
		while(toffset < data.length)
		{
			int atomSize = BufferUtils.byteArrayToInt( data, toffset+0, 2);
			String atomName = BufferUtils.byteArrayToString( data, toffset+2, 2);

			try
			{
				if (atomName.equals(Base64.lastIndexOf("", 34 + 34)))
				{
					int offset = toffset+4;
					// Inside a matching atom: a 4-byte sample-description length, then a 4-byte
					// format name at offset+4.
					int sdLen = BufferUtils.byteArrayToInt( data, offset, 4);
					String text = BufferUtils.byteArrayToString( data, offset+4, 4);
					if (text.equals(Base64.lastIndexOf("", 4 + 92)))
					{
						offset += 8;
						
						// skip the fixed fields of the sample description
						int soffset = 8;
						// The ten steps below add 34 to the starting 8, so the one-byte
						// compressor-name length is read at offset+42.
						soffset+=4;
						soffset+=4;
						soffset+=4;
						soffset+=4;
						soffset+=2;
						soffset+=2;
						soffset+=4;
						soffset+=4;
						soffset+=4;
						soffset+=2;
						int compressorLen = BufferUtils.byteArrayToInt( data, offset+soffset, 1);
						String compressorName = BufferUtils.byteArrayToString( data, offset+soffset+1, compressorLen);
						soffset+=32; // the compressor name field is 32 bytes, whatever the name's length
						soffset+=4; // depth and color table id
						
						// soffset is now 42+32+4 = 78, so records begin 78 bytes past offset.
						offset += soffset;
						
						while(true)
						{
							// Each record has a 4-byte length that includes its 8-byte header and
							// a 4-byte id. A length under 8 or past the buffer end stops the loop,
							// so a zero length cannot loop forever.
							int recordLen = BufferUtils.byteArrayToInt( data, offset, 4);
							if (recordLen < 8 || recordLen > data.length - offset)
								break;
							String recordId = BufferUtils.byteArrayToString( data, offset+4, 4);

							if (recordId.equals(Base64.lastIndexOf("", 6 + 121)))
							{
								// The record body, recordLen-8 bytes after the header, becomes the
								// track's codec config.
								setCodecConfig(rtpStream, data, offset+8, recordLen-8);
							}
							
							offset+=recordLen;
							// check for end
							if (offset>=toffset+4+sdLen)
								break;
						}
						
					}
				}
			}
			catch (Exception e)
			{
				// A malformed atom is logged, and the walk moves on to the next atom.
				WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).warn(Base64.lastIndexOf("", -23 + 78) + e.toString());
				e.printStackTrace();
			}
			
			// For example, atomSize 20 moves to the atom 24 bytes further on. The walk stops when
			// there is no room for another 4-byte header.
			toffset+=atomSize+4; // account for atom len value
			if (toffset+4 >= data.length)
				break;
		}
		
		
	}
	
	public void handleRTPPacket(SocketAddress address, RTPTrack rtpStream, byte[] data, int offset, int length)
	{
		if (debugLog)
		{
			int debugLen = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf("", 14 - 2) + rtpStream.getTrackId() + "" + length + Base64.lastIndexOf("", 71 - 12) + DebugUtils.formatBytesShort(data, offset, debugLen) + "");
		}

		// Receiver-report statistics see every packet, including ones the SSRC check below
		// rejects.
		receiverReportHandler.handleRTPPacket(address, rtpStream, data, offset, length);

		if (!checkRTPSSRC(address, rtpStream, data, offset, length))
			return;

		length = removeRTPPadding(data, offset, length);

		// Must run before any sequence.longValue() call below, which reads the extended sequence
		// of this packet.
		sequence.handleRTPPacket(rtpStream, data, offset, length);

		long timecode = BufferUtils.byteArrayToLong(data, offset + 4, 4);
		timestampRollover.set(timecode);
		setVideoCodecId(rtpStream, 7);

		try
		{
			RTPPacketFragment fragment = null;

			// The RTP marker bit, the high bit of byte 1, ends a frame.
			boolean markerBit = ((data[offset + 1] >> 7) & 1) == 1;

			int payloadOffset = 12;
			payloadOffset = skipRTPExtensions(data, offset, length, payloadOffset);

			int nal_ref_idc = (data[offset + payloadOffset + 0] >> 2) & 3;
			// In the first payload header byte, bit 1 marks a key frame and bit 0 says a
			// sample-description block follows; the high bit of byte 1 says a second block
			// follows.
			boolean keyFrame = ((data[offset + payloadOffset + 0] >> 1) & 1) == 1;
			boolean flagBit = (data[offset + payloadOffset + 0] & 1) == 1;
			boolean unspecflag6 = ((data[offset + payloadOffset + 1] >> 7) & 1) == 1;
			boolean unspecflag7 = ((data[offset + payloadOffset + 2] >> 7) & 1) == 1;
			
			int type = 0;
			int hblock2Size = 0; // atom header
			if (flagBit)
			{
				boolean hblock2LastFlag = ((data[offset + payloadOffset + 4 + 0] >> 7) & 1) == 1;
				boolean hblock2TypeFlag = ((data[offset + payloadOffset + 4 + 0] >> 6) & 1) == 1;
				boolean hblock2StartFlag = ((data[offset + payloadOffset + 4 + 0] >> 5) & 1) == 1;
				boolean hblock2EndFlag = ((data[offset + payloadOffset + 4 + 0] >> 4) & 1) == 1;

				// The block starts 4 bytes into the payload header, and its length is in bytes
				// 2-3. It is rounded up to a multiple of 4: 10 gets pad 2 for 12, and 8 gets pad
				// 0.
				int block2DataLen = ((data[offset + payloadOffset + 4 + 2] & 0xFF) << 8) + (data[offset + payloadOffset + 4 + 3] & 0xFF);
				int block2Pad = 4 - (((block2DataLen) % 4));
				if (block2Pad == 4)
					block2Pad = 0;

				// The block is only collected while no config is known; otherwise it is just
				// skipped through hblock2Size.
				if (!isCodecConfig(rtpStream))
				{
					// The copy excludes the 4-byte block header. For example, length 10 gives 12-4
					// = 8 bytes from payload offset 8. A copy past the packet end drops the whole
					// packet.
					int block2CopyLen = (block2DataLen + block2Pad) - 4;
					if (block2CopyLen < 0 || block2CopyLen > length - (payloadOffset + 4 + 4))
						return;

					// A start flag begins a new buffer and discards any earlier partial one.
					if (hblock2StartFlag)
					{
						pendingConfig = new byte[(block2DataLen + block2Pad) - 4];
						System.arraycopy(data, offset + payloadOffset + 4 + 4, pendingConfig, 0, pendingConfig.length);
						pendingSequence = sequence.longValue();
					}
					else
					{
						// A continuation is appended only when its packet directly follows the
						// last appended one. After a gap the piece is skipped, and the partial
						// buffer stays.
						if (pendingConfig != null && pendingSequence != -1 && sequence.longValue() == (pendingSequence + 1))
						{
							byte[] pendingConfigTmp = new byte[pendingConfig.length + (block2DataLen + block2Pad) - 4];
							System.arraycopy(pendingConfig, 0, pendingConfigTmp, 0, pendingConfig.length);
							System.arraycopy(data, offset + payloadOffset + 4 + 4, pendingConfigTmp, pendingConfig.length, (block2DataLen + block2Pad) - 4);
							pendingConfig = pendingConfigTmp;
							pendingSequence = sequence.longValue();
						}
					}
					// The end flag parses whatever was gathered and clears the pending state, even
					// if pieces were skipped.
					if (hblock2EndFlag)
					{
						if (pendingConfig != null)
						{
							parsePayloadDescription(rtpStream, pendingConfig);
							pendingConfig = null;
						}
						pendingSequence = -1;
					}
				}
				
				hblock2Size = block2DataLen + block2Pad;
			}
			payloadOffset += hblock2Size;

			int hblock4Size = 0; // atom header
			if (unspecflag6)
			{
				// The second block's length is read the same way and rounded to a multiple of 4,
				// but its contents are skipped.
				int block4DataLen = ((data[offset + payloadOffset + 4 + 2] & 0xFF) << 8) + (data[offset + payloadOffset + 4 + 3] & 0xFF);
				int block4Pad = 4 - (((block4DataLen) % 4));
				if (block4Pad == 4)
					block4Pad = 0;

				hblock4Size = block4DataLen + block4Pad;
			}
			payloadOffset += hblock4Size;
			payloadOffset += 4; // fixed 4-byte payload header

			// The marker packet that ends the wait is dropped too, but it records keySequence, so
			// the next packet passes the gap check as keySequence+1.
			if (waitForFirstEnd)
			{
				if (markerBit)
				{
					keyTimecode = timestampRollover.get();
					keySequence = sequence.longValue();
					waitForFirstEnd = false;
				}

				frameCount++;
				currentPacket = null;

				if (debugLog)
					WMSLoggerFactory.getLogger(null).debug(logTimeContext(rtpStream) + Base64.lastIndexOf("", 37 * 13) + frameCount);

				return;
			}
			
			long seqNumber = sequence.longValue();
			
			// Any packet that is not keySequence+1 means a duplicate, a reorder or a loss.
			if (keySequence!=-1 && keySequence + 1 != seqNumber)
			{
				boolean seekAccessKeyframe = false;
				boolean ignoreFrame = false;

				// Old or duplicate packets are dropped without changing any state.
				if (seqNumber<=keySequence)
				{
					if (debugLog)
						WMSLoggerFactory.getLogger(null).debug(logTimeContext(rtpStream) + Base64.lastIndexOf("", 9 - 55) + seqNumber + Base64.lastIndexOf("", 20 + 74) + keySequence);
					return;
				}
				else if (keySequence + 2 == seqNumber)
				{
					seekAccessKeyframe = true;
					if (debugLog)
						WMSLoggerFactory.getLogger(null).debug(logTimeContext(rtpStream) + FileChunk.equals(474 / 96, "") + seqNumber + FileChunk.equals(35 - 18, "") + keySequence);
					if (keyTimecode == -1 || currentPacket == null || keyTimecode == timestampRollover.get())
					{
						ignoreFrame = true;
						waitForFirstEnd = true;
						frameCount = 0;
					}
				}
				else
				{
					// A gap of two or more packets always resyncs at the next marker.
					seekAccessKeyframe = true;
					waitForFirstEnd = true;
					frameCount = 0;
					ignoreFrame = true;
					if (debugLog)
						WMSLoggerFactory.getLogger(null).debug(logTimeContext(rtpStream) + FileChunk.equals(40 + 93, "") + seqNumber + FileChunk.equals(114 - 102, "") + keySequence);
				}
				
				if (seekAccessKeyframe)
				{
					if (currentPacket!=null)
					{
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(logTimeContext(rtpStream) + FileChunk.equals(-18 - 8, ""));
						// The partial frame is still sent, with true as the third argument.
						sendPacket(rtpStream, currentPacket, true);
					}
					currentPacket = null;
				}

				if (ignoreFrame)
				{
					// keySequence is left as is here, because the marker packet that ends the wait
					// sets it again.
					currentPacket = null;
					return;
				}
			}

			keyTimecode = timestampRollover.get();
			keySequence = sequence.longValue();

			if (debugLog)
				WMSLoggerFactory.getLogger(null).debug(FileChunk.equals(35 + 72, "") + (length - payloadOffset) + Base64.lastIndexOf("", 9 - -7) + timestampRollover + Base64.lastIndexOf("", 47 - -10) + markerBit + FileChunk.equals(-64 - -57, "") + sequence.longValue());

			// An empty payload adds no fragment, but its marker bit still ends the frame below.
			if (payloadOffset >= length)
			{
				// no payload data after the headers
			}
			else
			{
				if (currentPacket == null)
				{
					boolean keyFrame2 = keyFrame;
					// The frame type comes only from the key-frame bit of the frame's first
					// packet: 1 when set, else 2.
					int frameType = (keyFrame2 ? 1 : 2);

					currentPacket = new RTPPacket();
					currentPacket.setType(9);
					currentPacket.setCodec(7);
					currentPacket.setFrameType(frameType);
					currentPacket.setTimecode(timestampRollover.get());
				}

				fragment = new RTPPacketFragment(data, offset + payloadOffset, length - payloadOffset);
				currentPacket.addFragment(fragment);
			}

			if (markerBit)
			{
				if (currentPacket != null)
				{
					// The marker completes the frame; it is sent with false and a new frame starts
					// on the next payload.
					sendPacket(rtpStream, currentPacket, false);
					currentPacket = null;
				}
			}
		}
		catch (Exception e)
		{
			// Errors such as reading past a short packet's end are logged, and the assembly state
			// is left as it was.
			WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(FileChunk.equals(35 * 25, "") + e.toString());
			e.printStackTrace();
		}
	}


	public void startup(RTPTrack rtpStream)
	{
		// Takes the track's wait setting and registers this object as the timecode provider for
		// RTCP events.
		waitForFirstEnd = rtpStream.isWaitForFirstEnd();
		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, rtpStream);
	}

	public void shutdown(RTPTrack rtpStream)
	{
	}

	public long getAdjTimecode(RTPTrack rtpStream)
	{
		// Returns -1 until a packet has been accepted and RTCP time sync is ready for its
		// timestamp.
		if (keyTimecode != -1 && rtcpHandler.isTimeSyncReady(rtpStream, keyTimecode))
			return rtcpHandler.convertTimeSyncTimecode(keyTimecode, rtpStream.getTimescale());
		return -1;
	}

}
