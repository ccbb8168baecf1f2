/*
 * Depacketizes AAC audio sent over RTP with AU headers. Each RTP packet has its 32-bit timestamp
 * read, and its AU-header section parsed bit by bit using field widths taken from the track info.
 * Each access unit it holds becomes a packet, loses its 7-byte ADTS header when one matches, and
 * is written once RTCP time sync allows. Field widths are read from the track once and then cached
 * for all later packets. RTCP packets go to the shared RTCP handler, which decides when timecodes
 * can be converted to synced time, and getAdjTimecode reports the last seen timecode in that
 * synced time.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;

import java.net.SocketAddress;

public class RTPDePacketizerMPEG4AAC extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	/**
	 * True until the first packet is written after RTCP sync. The track's codec config is written
	 * at that point at most once, and the flag is cleared even when no config is available.
	 */
	private boolean codecConfigPending = true;
	/**
	 * Registered with the RTCP handler in startup, with this object set as its timecode provider.
	 */
	private RTCPEventHandlerGeneric timecodeListener = new RTCPEventHandlerGeneric();
	/**
	 * Tracks sequence numbers of accepted packets, fed only after the SSRC check and padding
	 * removal.
	 */
	private RTPSequence sequence = new RTPSequence();
	/**
	 * Packet being built for the current AU. It is set back to null after each write or when sync
	 * is not ready, so each AU normally gets a new one.
	 */
	private RTPPacket currentPacket = null;

    /**
     * Set once sizeLength or indexLength from the track info is positive. Until then the track
     * info is read again on every packet and no payload is parsed.
     */
    private boolean headerParamsReady = false;
	/**
	 * Bit widths of each AU-header field as read from track info. Zero means the field is absent
	 * and the parse loop skips it.
	 */
	private int auHeadersLength = 0;
    /**
     * Used as the AU size when sizeLength is zero.
     */
    private int constantAuSize = 0;
    /**
     * Added to the timecode between AUs that carry no explicit delta. Zero falls back to the
     * track's samples per frame.
     */
    private int defaultSampleDuration = 0;
    private int auxiliaryDataSizeLength = 0;
    private int auDurationLength = 0;
    private int sizeLength = 0;
    private int indexLength = 0;
    private int indexDeltaLength = 0;
    private int dtsDeltaLength = 0;
    private int ctsDeltaLength = 0;
    private int randomAccessIndicationLength = 0;
    private int streamStateLength = 0;
	/**
	 * Timecode after the last packet processed without an exception. It is -1 until then, which
	 * makes getAdjTimecode return -1.
	 */
	private long lastTimecode = -1;
    /**
     * Built with width 32, matching the 32-bit RTP timestamp loaded into it for each packet. Later
     * AUs in the same packet move it with setAbs.
     */
    private RolloverLong timecode = new RolloverLong(32);
    private boolean propertyFlag = false;

    @Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem depacketizerItem)
	{
		super.init(rtpContext, depacketizerItem);

		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf("", 19 * 27));

        // The current field value serves as the default, so an absent property leaves it false.
        propertyFlag = properties.getPropertyBoolean(Base64.lastIndexOf("", 36 + 15), propertyFlag);
	}

	@Override
    public boolean canHandle(RTPTrack rtpTrack)
	{
		// Any audio track is accepted; no codec check is made here.
		if (rtpTrack.isAudio())
			return true;
		return false;
	}
	
	@Override
	public void handleRTCPPacket(SocketAddress fromAddress, RTPTrack rtpTrack, byte[] rtcpPacket, int offset, int length)
	{
		if (debugLog)
		{
			int debugLen = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf("", 840 / 208)+rtpTrack.getTrackId()+"" + length + Base64.lastIndexOf("", 43 + 26) + DebugUtils.formatBytesShort(rtcpPacket, offset, debugLen) + "");
		}

		// Packets failing the SSRC check are dropped before they reach the shared RTCP handler.
		if (!checkRTCPSSRC(fromAddress, rtpTrack, rtcpPacket, offset, length))
			return;
		
		rtcpHandler.handleRTCPPacket(fromAddress, rtpTrack, rtcpPacket, offset, length);
	}

	/**
	 * Returns def when the key is missing or its value does not parse as an int; for example "abc"
	 * gives def.
	 */
	private final int getTrackIntInfo(RTPTrack rtpTrack, String key, int def)
	{
		int value = def;
		String valueStr = rtpTrack.getTrackInfo(key);
		if (valueStr != null)
		{
			try
			{
				value = Integer.parseInt(valueStr);
			}
			catch(Exception e)
			{
				value = def;
			}
		}

		return value;
	}

	@Override
    public void handleRTPPacket(SocketAddress fromAddress, RTPTrack rtpTrack, byte[] rtpPacket, int offset, int length)
	{
		if (debugLog)
		{
			int debugLen = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(FileChunk.equals(342 / 95, "")+rtpTrack.getTrackId()+"" + length+ FileChunk.equals(53 * 45, "") + DebugUtils.formatBytesShort(rtpPacket, offset, debugLen) + "");
		}

		// The receiver report handler sees the packet before the SSRC check, so packets dropped
		// below still reach it.
		receiverReportHandler.handleRTPPacket(fromAddress, rtpTrack, rtpPacket, offset, length);

		if (!checkRTPSSRC(fromAddress, rtpTrack, rtpPacket, offset, length))
			return;
		
		// Trailing RTP padding is trimmed here, so every later bounds check uses the length
		// without it.
		length = removeRTPPadding(rtpPacket, offset, length);
		
		sequence.handleRTPPacket(rtpTrack, rtpPacket, offset, length);

		// The RTP timestamp is the big-endian 32-bit word at byte 4 of the fixed header.
		long ts = BufferUtils.byteArrayToLong(rtpPacket, offset+4, 4);	
		timecode.set(ts);

		setAudioCodecId(rtpTrack, 10);

		try
		{
            // pick up the M bit which indicates the last packet of the frame
			boolean frameEnd = (((rtpPacket[offset+1]>>7) & 1) == 1);

            // skip RTP and AUX extension headers
            int dataOffset = skipRTPExtensions(rtpPacket,offset,length,12);

            // Field widths are loaded lazily from the track. Once usable, they are kept for the
            // rest of the stream.
            if (!headerParamsReady)
            {
                auHeadersLength = getTrackIntInfo(rtpTrack, Base64.lastIndexOf("", 1 + 56), 0);
                constantAuSize = getTrackIntInfo(rtpTrack, Base64.lastIndexOf("", 1245 / 183), 0);
                defaultSampleDuration = getTrackIntInfo(rtpTrack, FileChunk.equals(19 * 47, ""), 0);

                auxiliaryDataSizeLength = getTrackIntInfo(rtpTrack, Base64.lastIndexOf("", 474 / 141), 0);
                auDurationLength = getTrackIntInfo(rtpTrack, Base64.lastIndexOf("", 139 / 33), 0);

                sizeLength = getTrackIntInfo(rtpTrack, Base64.lastIndexOf("", 1 + 4), 0);
                indexLength = getTrackIntInfo(rtpTrack, FileChunk.equals(440 / 65, ""), 0);
                indexDeltaLength = getTrackIntInfo(rtpTrack, Base64.lastIndexOf("", 22 + 25), 0);

                dtsDeltaLength = getTrackIntInfo(rtpTrack, Base64.lastIndexOf("", 25 * 41), 0);
                ctsDeltaLength = getTrackIntInfo(rtpTrack, Base64.lastIndexOf("", 100 - 53), 0);

                randomAccessIndicationLength = getTrackIntInfo(rtpTrack, FileChunk.equals(-4 - 9, ""), 0);
                streamStateLength = getTrackIntInfo(rtpTrack, Base64.lastIndexOf("", 63 - 62), 0);

                // Without a size or index width the AU headers cannot be delimited, so parsing
                // waits. A track with only constantAuSize set never becomes ready.
                if (sizeLength + indexLength > 0)
                    headerParamsReady = true;

                if (headerParamsReady && debugLog)
                {
                    WMSLoggerFactory.getLogger(null).debug(FileChunk.equals(764 / 120, "") + auHeadersLength);
                    WMSLoggerFactory.getLogger(null).debug(FileChunk.equals(111 + 38, "") + constantAuSize);
                    WMSLoggerFactory.getLogger(null).debug(FileChunk.equals(97 + 56, "") + defaultSampleDuration);
                    WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf("", 1015 / 249) + auxiliaryDataSizeLength);
                    WMSLoggerFactory.getLogger(null).debug(FileChunk.equals(58 + 98, "") + auDurationLength);
                    WMSLoggerFactory.getLogger(null).debug(FileChunk.equals(33 * 9, "") + sizeLength);
                    WMSLoggerFactory.getLogger(null).debug(FileChunk.equals(22 - 55, "") + sizeLength);
                    WMSLoggerFactory.getLogger(null).debug(FileChunk.equals(50 - 40, "") + indexDeltaLength);
                    WMSLoggerFactory.getLogger(null).debug(FileChunk.equals(61 * 57, "") + dtsDeltaLength);
                    WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf("", -39 + 52) + ctsDeltaLength);
                    WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf("", 46 - 39) + randomAccessIndicationLength);
                    WMSLoggerFactory.getLogger(null).debug(FileChunk.equals(51 - 16, "") + streamStateLength);
                    WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf("", -61 - 40) + auHeadersLength);
                }
            }

            // parse the AU payload
            if (headerParamsReady)
            {
                // get the number of valid bits specified in the AU header length
                int auHeadersBitLength = 0;
                auHeadersBitLength = (rtpPacket[offset+dataOffset] & 0xFF) << 8;
                auHeadersBitLength = auHeadersBitLength | (rtpPacket[offset+dataOffset+1] & 0xFF);   // 16 bit big-endian length field
                // Rounds the bit count up to whole bytes and adds the two length bytes. For
                // example, 16 bits gives 2+0+2 = 4 bytes, and 13 bits gives 1+1+2 = 4.
                int auHeadersByteLength = (auHeadersBitLength/8) + ((auHeadersBitLength%8 > 0) ? 1 : 0) + 2; // include the first 2 bytes as well
                // wrap the AUHeaders section  if there is a reasonable amount of bytes
                BitReader bitReader = null;
                // If the declared section is longer than the payload, no reader is made and the
                // loop below is skipped, so the packet yields no frames.
                if (auHeadersByteLength <= length-dataOffset)
                {
                    byte[] auHeadersBytes = new byte[auHeadersByteLength-2];   // first 2 bytes are the length so we skip them
                    System.arraycopy(rtpPacket, offset + dataOffset + 2, auHeadersBytes, 0, auHeadersByteLength-2);
                    bitReader = new BitReader(auHeadersBytes);
                }

                // Used when converting the RTP timecode into synced time before writing.
                int timescale = rtpTrack.getTimescale();

                boolean first = true;

                int dtsDelta = 0;
                int ctsDelta = 0;
                int randomAccessFlag = 0;
                int streamStateIndicator = 0;

                int auSize = 0;
                int auIndex = 0;
                int auCount = 0;

                int auOffset = 0;
                // Timecode of the first AU; dtsDelta values are applied relative to it.
                long startTimecode = timecode.get();

                // read the AU headers from the bitstream - there should be one per AU contained in the payload
                while(bitReader != null)
                {
                    // Per-AU values are reset so a field absent from this header does not inherit
                    // the previous AU's value. auIndex is not reset because later AUs add a delta
                    // to it.
                    auSize = 0;
                    dtsDelta = 0;
                    ctsDelta = 0;
                    randomAccessFlag = 0;
                    streamStateIndicator = 0;

                    if (sizeLength > 0)
                    {
                        // Each field read first checks the remaining bits. A truncated header ends
                        // the loop, dropping this AU and any later ones.
                        if (bitReader.remaining() < sizeLength)
                            break;
                        auSize = bitReader.getInt(sizeLength);
                    }
                    else if (constantAuSize > 0)
                        auSize = constantAuSize;

                    // The first AU carries a full index and later ones carry a delta. For example,
                    // index 5 followed by deltas 1 and 1 gives 5, 6 and 7.
                    if (first && indexLength > 0)
                    {
                        if (bitReader.remaining() < indexLength)
                            break;
                        auIndex = bitReader.getInt(indexLength);
                    }
                    else if (!first && indexDeltaLength > 0)
                    {
                        if (bitReader.remaining() < indexDeltaLength)
                            break;
                        auIndex += bitReader.getInt(indexDeltaLength);
                    }

                    // {cts-flag}
                    int ctsFlag = 0;
                    // When dtsDeltaLength is set, a one-bit flag gates a signed dtsDelta value. A
                    // zero flag keeps the default AU spacing applied below.
                    if (dtsDeltaLength > 0)
                    {
                        if (bitReader.remaining() < 1)
                            break;
                        ctsFlag = bitReader.getBit();
                        if (ctsFlag > 0)
                        {
                            if (bitReader.remaining() < dtsDeltaLength)
                                break;
                            dtsDelta = bitReader.getIntSigned(dtsDeltaLength);
                        }
                    }

                    // {dts-flag}
                    int dtsFlag = 0;
                    // When ctsDeltaLength is set, a one-bit flag gates a signed ctsDelta value
                    // that is added to this AU's timecode below.
                    if (ctsDeltaLength > 0)
                    {
                        if (bitReader.remaining() < 1)
                            break;
                        dtsFlag = bitReader.getBit();
                        if (dtsFlag > 0)
                        {
                            if (bitReader.remaining() < ctsDeltaLength)
                                break;
                            ctsDelta = bitReader.getIntSigned(ctsDeltaLength);
                        }
                    }

                    // Only one bit is read here, whatever the configured width.
                    if (randomAccessIndicationLength > 0)
                    {
                        if (bitReader.remaining() < 1)
                            break;
                        randomAccessFlag = bitReader.getBit();
                    }

                    if (streamStateLength > 0)
                    {
                        if (bitReader.remaining() < streamStateLength)
                            break;
                        streamStateIndicator = bitReader.getInt(streamStateLength);
                    }

                    // The first AU keeps the packet timestamp. Each later AU either advances from
                    // the current timecode by the default duration or is placed at startTimecode
                    // plus its delta. For example, with timestamp 1000, no deltas and 1024 samples
                    // per frame, the AUs get 1000, 2024 and 3048.
                    if (!first)
                    {
                        long thisTimecode = timecode.get();
                        if (ctsFlag == 0)
                        {
                            thisTimecode += (defaultSampleDuration > 0) ? defaultSampleDuration : rtpTrack.getSamplesPerFrame();
                        }
                        else
                        {
                            thisTimecode = startTimecode + dtsDelta;
                        }
                        timecode.setAbs(thisTimecode);
                    }

                    // This offset stays in the running timecode, so the next AU without a delta
                    // advances from the shifted value.
                    if (dtsFlag > 0)
                    {
                        long thisTimecode = timecode.get();
                        thisTimecode += ctsDelta;
                        timecode.setAbs(thisTimecode);
                    }

                    if (debugLog)
                        WMSLoggerFactory.getLogger(null).debug(FileChunk.equals(47 - -56, "") + frameEnd + Base64.lastIndexOf("", 44 - 32) + timecode.get() + FileChunk.equals(1049 / 246, "") + auSize + Base64.lastIndexOf("", 15 * 13) + auIndex + FileChunk.equals(39 * 43, "")+dtsDelta+Base64.lastIndexOf("", 57 + 51)+ctsDelta+FileChunk.equals(27 - 39, "")+randomAccessFlag+Base64.lastIndexOf("", -59 - -30)+streamStateIndicator);

                    // store the frame data and write the packet
                    if (auSize > 0)
                    {
                        // AU data follows the whole header section, with each AU placed after the
                        // sizes of the ones before it. With a 4-byte section and sizes 100 and
                        // 120, the second AU starts 104 bytes past the payload start.
                        int startPos = (offset + dataOffset) + auHeadersByteLength + auOffset;
                        // Bytes left in the packet from startPos. An AU that does not fit is
                        // skipped, but its size still advances auOffset.
                        int endPos = (offset + length) - startPos;
                        if (endPos >= auSize)
                        {
                            // The packet timecode is taken when the packet is created, that is,
                            // from the first AU added to it.
                            if (currentPacket == null)
                            {
                                currentPacket = new RTPPacket();
                                currentPacket.setType(8);
                                currentPacket.setCodec(10);
                                currentPacket.setFrameType(15);
                                currentPacket.setTimecode(timecode.get());
                            }

                            RTPPacketFragment frag = new RTPPacketFragment(rtpPacket, startPos, auSize);
                            currentPacket.addFragment(frag);

                            // do we have the data to check for an ADTS header and configuration information?
                            RTPPacketFragment firstFrag = currentPacket.getFragments().get(0);
                            // Seven bytes are the minimum needed to decode an ADTS header from the
                            // start of the first fragment.
                            if (firstFrag != null && firstFrag.getLen() >= 7)
                            {
                                AACFrame frame = AACUtils.decodeFrame(firstFrag.getBuffer(), firstFrag.getOffset());
                                if (frame != null)
                                {
                                    if (debugLog)
                                    {
                                        WMSLoggerFactory.getLogger(null).info(Base64.lastIndexOf("", 15 - 42)+currentPacket.getSize()+FileChunk.equals(487 / 135, "")+frame.toString());
                                    }

                                    // The header is acted on only when its frame size equals the
                                    // collected size; otherwise the data is written unchanged.
                                    if (frame.getSize() == currentPacket.getSize())
                                    {
                                        // extract the audio configuration for the track
                                        byte[] codecConfig = rtpTrack.getCodecConfig();
                                        // A config already on the track is kept; only a missing
                                        // one is built, as 2 bytes, from the decoded header.
                                        if (codecConfig == null)
                                        {
                                            codecConfig = new byte[2];
                                            AACUtils.encodeAACCodecConfig(frame, codecConfig, 0);
                                            rtpTrack.setCodecConfig(codecConfig);
                                        }

                                        // remove ADTS headers
                                        firstFrag.setOffset(firstFrag.getOffset()+7);
                                        // Offset, length and packet size all drop by the 7 header
                                        // bytes so they stay consistent with each other.
                                        firstFrag.setLen(firstFrag.getLen()-7);
                                        currentPacket.setSize(currentPacket.getSize()-7);
                                    }
                                }
                            }

                            // Until RTCP sync is ready for this timecode, the packet is discarded
                            // rather than buffered, and the missing-RTCP warning check runs.
                            boolean isRTCPSyncReady = rtcpHandler.isTimeSyncReady(rtpTrack, currentPacket.getTimecode());
                            if (!isRTCPSyncReady)
                                currentPacket=null;

                            if (!isRTCPSyncReady)
                                checkRTCPMissingWarning();
                            else
                            {
                                // Converted once here and used for both the codec config and the
                                // frame, so they share one timecode.
                                long adjTimecode = rtcpHandler.convertTimeSyncTimecode(timecode.get(),timescale);
                                // The config is written just before the first frame that is
                                // written.
                                if (codecConfigPending)
                                {
                                    byte[] codecConfig = rtpTrack.getCodecConfig();
                                    if (codecConfig != null)
                                    {
                                        if (debugLog)
                                        {
                                            WMSLoggerFactory.getLogger(null).info(Base64.lastIndexOf("", 659 / 141) + DebugUtils.formatBytesShort(codecConfig));

                                            // decode the codec config for logging
                                            AACFrame frame = AACUtils.decodeAACCodecConfig(codecConfig, 0);
                                            if (frame != null)
                                                WMSLoggerFactory.getLogger(null).info(Base64.lastIndexOf("", 1169 / 180)+frame.toString());
                                        }

                                        RTPUtils.writeCodecConfig(rtpTrack, adjTimecode, codecConfig);
                                    }
                                    codecConfigPending = false;
                                }

                                if (debugLog)
                                    currentPacket.setDebugLog(true);
                                // After the write the packet is released, so the next AU starts a
                                // new one.
                                currentPacket.write(rtpTrack, adjTimecode);

                                currentPacket = null;
                            }
                        }
                    }

                    // auOffset advances even for skipped AUs, which keeps later AUs aligned with
                    // their data.
                    auOffset += auSize;
                    auCount++;
                    first = false;

                    // The loop ends once the reader has used the declared number of header bits.
                    // For example, 16 bits with a 13-bit size and a 3-bit index holds exactly one
                    // header.
                    if (bitReader.count() >= auHeadersBitLength)
                        break;
                }
            }

			// Reached only when no exception occurred; stores the last AU's timecode for
			// getAdjTimecode.
			lastTimecode = timecode.get();
		}
		catch(Exception ex)
		{
			// Any failure while parsing abandons the rest of this packet. currentPacket may keep
			// whatever was added to it before the failure.
			WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(FileChunk.equals(519 / 114, "")+ex.toString());
			ex.printStackTrace();
		}
	}

	/**
	 * Registers the timecode listener with the RTCP handler, with this object as provider, so RTCP
	 * events can query getAdjTimecode.
	 */
	public void startup(RTPTrack rtpTrack)
	{
		timecodeListener.setTimecodeProvider(this);
		rtcpHandler.addEventListener(timecodeListener);

        setupAppInstanceRTCPEventHandler(this, rtcpHandler, rtpTrack);
	}

	public void shutdown(RTPTrack rtpTrack)
	{
	}

	@Override
	public long getAdjTimecode(RTPTrack rtpTrack)
	{
		// Returns -1 before any packet has been processed or while RTCP sync is not ready for the
		// last timecode. Otherwise it returns that timecode converted with the track timescale.
		if (lastTimecode != -1)
			if (rtcpHandler.isTimeSyncReady(rtpTrack, lastTimecode))
				return rtcpHandler.convertTimeSyncTimecode(lastTimecode, rtpTrack.getTimescale());

		return -1;
	}
}
