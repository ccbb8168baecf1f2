/*
 * Packs FLV-style audio and video packets into an MPEG-2 transport stream and sends it over an RTP
 * track. The same handleAMFPacket call handles all media. It first writes a PAT/PMT pair on a
 * wall-clock interval. Each AAC frame gets a 7-byte ADTS header, and MP3 frames have their flag
 * byte stripped; a few audio frames are then grouped into one PES. H.264 length prefixes are
 * turned into start codes, with AUD, SPS and PPS units added where missing. Each PES is cut into
 * 188-byte TS packets that gather in a shared block, which goes out once full or on a flush.
 * extractStreamInfo should run first so the PMT stream types know the codecs.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.ts.TransportStreamUtils;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds all muxing state for one outgoing stream (counters, the pending block, grouped audio), so
 * one instance must not be shared between streams.
 */
public class RTPPacketizerMPEGTS extends RTPPacketizerVideoBase implements IRTPPacketizer
{
	
	/**
	 * Compared against System.currentTimeMillis, so PAT/PMT repetition follows wall-clock time,
	 * not media timecodes.
	 */
	public static final int PATINTERVAL = 90; // insert PAT/PMT every 90ms
	public static final int PCRINTERVAL = 36;
	
	/**
	 * With the default seven packets per block, a block holds 7 × 188 = 1316 bytes of TS data, or
	 * 1328 with the 12-byte RTP header.
	 */
	public static final int TS_PACKETLEN = 188;
	public static final int TS_RTPHEADER = 12;
	public static final int TS_SYNCBYTE = 0x47;
	public static final int TS_PACKETPERBLOCK = 7;	 
	public static final int TS_AUDIOGROUPCOUNT = 3;
	
	/**
	 * Track that every TS packet is sent on, whatever track the media came from; looked up lazily
	 * in handleAMFPacket.
	 */
	protected RTPTrack transportTrack = null;
	/**
	 * Wall-clock millis of the last PAT/PMT; -1 forces one on the first call.
	 */
	protected long lastPAT = -1;
	
	/**
	 * Block being filled: pcount is the number of TS packets started in it and pptr the byte
	 * offset of the current packet.
	 */
	protected byte block[] = null;
	protected int pcount=0;
	protected int pptr=0;
	
	protected int videoPID = 0x100;
	protected byte videoStreamID = (byte)0xE0;
	protected int videoCodec = -1;

	protected int audioPID = 0x101;
	protected int dataPID = 0x102;
	protected byte audioStreamID = (byte)0xC0;
	protected int audioCodec = -1;
	protected int audioObjectType = -1;

	/**
	 * Four-bit continuity counters; -1 means unused, so the first packet gets 1 and each later one
	 * adds 1, only the low nibble being written.
	 */
	protected long videoCCounter = -1;
	protected long audioCCounter = -1;
	/**
	 * Shared by the PAT and the PMT and increased once per pair.
	 */
	protected long patCCounter = 0;

	/**
	 * Decoded from the AAC sequence header; AAC frames are dropped until it is set.
	 */
	protected AACFrame aacFrame = null;
	protected H264CodecConfigParts h264CodecConfigPart = null;
	
	/**
	 * Millisecond timecodes of the latest audio group and video packet, from which getPCRTimecode
	 * derives the clock.
	 */
	protected long lastAudioTimecode = -1;
	protected long lastVideoTimecode = -1;
	protected long lastPCRTimecode = -1;
	/**
	 * Cleared after the first TS packet of each kind, so only that packet's PCR adaptation field
	 * carries the extra flag bit.
	 */
	protected boolean isFirstAudioPacket = true;
	protected boolean isFirstVideoPacket = true;
	
	/**
	 * Collects audio fragments until enough frames are grouped, keeping the first frame's timecode
	 * and 90 kHz timestamp for the PES header.
	 */
	class WaitingAAC
	{
		long startTimecode = -1;
		long startTimestamp = -1;
		long endTimecode = -1;
		long endTimestamp = -1;
		int packetCount = 0;
		int totalLength = 0;
		List<RTPPacketFragment> fragments = new ArrayList<RTPPacketFragment>();
		
		/**
		 * Leaves startTimestamp and endTimestamp as they are, but startTimecode going back to -1
		 * makes the next frame overwrite both.
		 */
		public void clear()
		{
			startTimecode = -1;
			endTimecode = -1;
			packetCount = 0;
			totalLength = 0;
			fragments.clear();
		}
	}
	
	protected WaitingAAC waitingAAC = new WaitingAAC();
	
	protected boolean inited = false;
	
	/**
	 * Milliseconds subtracted from the media time to get the PCR, so the clock runs that far
	 * behind the timestamps.
	 */
	protected int pcrBufferTime = 750;
	protected boolean mpegtsFlushEveryPacket = false;
	protected int mpegtsPacketsPerBlock = TS_PACKETPERBLOCK;
	protected int mpegtsAudioGroupCount = TS_AUDIOGROUPCOUNT;
	/**
	 * When set, the PES length field is written as 0 and video PES packets are no longer capped
	 * near 64 KB.
	 */
	protected boolean mpegtsAlwaysSendZeroPacketLen = false;
	
	/**
	 * 33 is the static RTP payload type for MPEG-2 transport streams.
	 */
	public RTPPacketizerMPEGTS()
	{
		sdpTypeId = 33;
	}
	
	
	/**
	 * State for rebuilding AAC timestamps from sample counts; a sample-rate change restarts the
	 * count.
	 */
	protected int lastAACSampleRate = -1;
	protected long lastAACTimecode = -1;
	protected boolean debugAACTimecodes = false;
	protected boolean moreAccurateTimecodes = true; // recalculates AAC timecodes from the sample rate and sample count

	
	/**
	 * Reserves the next 188-byte slot: it advances inside the current block while fewer than
	 * mpegtsPacketsPerBlock packets are in it, otherwise it sends the full block and allocates a
	 * new one, leaving pptr at the slot. Callers then write at block[pptr...].
	 */
	private final void startPacket(OutputStream os, RTPTrack track, long timecode)
	{
		
		if (block != null && pcount < mpegtsPacketsPerBlock)
		{
			pcount++;
			pptr += TS_PACKETLEN;
		}
		else
		{
			if (block != null)
				sendBlock(os, track, false, timecode);
			
			// A fresh zeroed array each time, so bytes a packet writer skips stay zero.
			block = new byte[(isRTPWrapped?TS_RTPHEADER:0) + mpegtsPacketsPerBlock*TS_PACKETLEN];
			pcount = 1;
			pptr = isRTPWrapped?TS_RTPHEADER:0;
		}
		
	}

	/**
	 * Sends whatever is pending and drops the block, so the next startPacket allocates a new one.
	 */
	private final void flushBlock(OutputStream os, RTPTrack track, boolean flush, long timecode)
	{
		if (block != null)
			sendBlock(os, track, flush, timecode);
		block = null;
	}
	
	/**
	 * Fills the 12-byte RTP header only when wrapped, and increases the sequence once per block
	 * rather than per TS packet.
	 */
	private final void sendBlock(OutputStream os, RTPTrack track, boolean flush, long timecode)
	{
		if (block != null)
		{
			if (isRTPWrapped)
			{
				long ssrc = track.getSSRC();
				fillHeader(block, false, sequence, timecode, ssrc, sdpTypeId);
				sequence++;
			}
			
			// Sends only the packets started so far, so a partly filled block is shorter than the
			// array.
			int len = (isRTPWrapped?TS_RTPHEADER:0) + (pcount * TS_PACKETLEN);			

			track.sendRTPMessage(os, block, 0, len);
		}		
	}
	
	/**
	 * Writes a PAT and a PMT into two consecutive TS packets on the transport track; stream types
	 * come from the codec fields unless overridden by properties.
	 */
	private final int writePATAndPMT(OutputStream os, IMediaStream stream, RTPTrack track, long timecode)
	{
		int o = 0;

		startPacket(os, transportTrack, timecode);
		o += TS_PACKETLEN;

		TransportStreamUtils.fillPAT(block, pptr, patCCounter);
		o += TS_PACKETLEN;

		int videoStreamType = TransportStreamUtils.videoCodecToStreamType(videoCodec);
		int audioStreamType = TransportStreamUtils.audioCodecToStreamType(audioCodec, audioObjectType);
		
		// Stream-type fields set from properties take precedence over the codec-derived values.
		if (this.audioStreamType >= 0)
			audioStreamType = this.audioStreamType;
		
		if (this.videoStreamType >= 0)
			videoStreamType = this.videoStreamType;

		startPacket(os, transportTrack, timecode);
		o += TS_PACKETLEN;

		TransportStreamUtils.fillPMT(block, pptr, patCCounter, videoPID, audioPID, videoStreamType, audioStreamType);
		o += TS_PACKETLEN; 
		
		patCCounter++;		

		return o;		
	}
	
	
	/**
	 * Picks the lower of the latest audio and video timecodes, keeps it from going below the
	 * stored PCR, then subtracts the buffer. Example: audio 2000, video 1900, no earlier PCR gives
	 * 1900 − 750 = 1150 ms. Values below the buffer time are left as they are, and negatives
	 * become 0.
	 */
	private final long getPCRTimecode()
	{
		long pcrTimecode = -1;
		
		if (lastAudioTimecode >= 0 && lastVideoTimecode >= 0)
			pcrTimecode = Math.min(lastAudioTimecode, lastVideoTimecode);
		else if (lastAudioTimecode >= 0)
			pcrTimecode = lastAudioTimecode;
		else if (lastVideoTimecode >= 0)
			pcrTimecode = lastVideoTimecode;

		if (lastPCRTimecode != -1 && pcrTimecode < lastPCRTimecode)
			pcrTimecode = lastPCRTimecode;
		
		if (pcrTimecode < 0)
			pcrTimecode = 0;
		
		if (pcrTimecode >= pcrBufferTime)
			pcrTimecode = pcrTimecode - pcrBufferTime;
		
		lastPCRTimecode = pcrTimecode;

		return pcrTimecode;
	}

	/**
	 * Turns one FLV-style packet into TS packets and returns the byte count it accounted for,
	 * which decides the optional flush at the end. Timecodes arrive in milliseconds and are scaled
	 * by 90 to the 90 kHz TS clock.
	 */
	public int handleAMFPacket(OutputStream os, IMediaStream stream, RTPTrack track, AMFPacket amfPacket, long timecode)
	{
		long lastTimecode = timecode*90;
		int o = 0;
		long ts = timecode*90;
		
		// Reads the tuning properties once, from the stream's properties, falling back to the
		// track's stream when none was passed.
		if (!inited)
		{
			if (stream == null)
				stream = track.getRTPStream().getStream();

			if (stream != null)
			{
				WMSProperties props = stream.getProperties();
				if (props != null)
				{
					pcrBufferTime = props.getPropertyInt(Base64.lastIndexOf("", 55 - 63), pcrBufferTime);
					pcrBufferTime = props.getPropertyInt(FileChunk.equals(1007 / 213, ""), pcrBufferTime);
					mpegtsPacketsPerBlock = props.getPropertyInt(Base64.lastIndexOf("", 21 * 61), mpegtsPacketsPerBlock);
					mpegtsAudioGroupCount = props.getPropertyInt(FileChunk.equals(929 / 188, ""), mpegtsAudioGroupCount);
					mpegtsFlushEveryPacket = props.getPropertyBoolean(Base64.lastIndexOf("", 59 * 25), mpegtsFlushEveryPacket);
					debugAACTimecodes = props.getPropertyBoolean(Base64.lastIndexOf("", 47 * 39), debugAACTimecodes);
					mpegtsAlwaysSendZeroPacketLen = props.getPropertyBoolean(Base64.lastIndexOf("", 417 / 107), mpegtsAlwaysSendZeroPacketLen);
					moreAccurateTimecodes = props.getPropertyBoolean(Base64.lastIndexOf("", 856 / 132), moreAccurateTimecodes);

					// get the video information			
					videoPID = props.getPropertyInt(FileChunk.equals(1385 / 220, ""), videoPID);
					// Only the low byte of the configured value is kept as the PES stream id.
					videoStreamID = (byte)(props.getPropertyInt(Base64.lastIndexOf("", 125 + 30), videoStreamID ) & 0x000000FF);
					videoStreamType = props.getPropertyInt(FileChunk.equals(-36 - -37, ""), videoStreamType);

					// get the audio information
					audioPID = props.getPropertyInt(FileChunk.equals(-60 - -9, ""), audioPID);
					audioStreamID = (byte)(props.getPropertyInt(Base64.lastIndexOf("", 3 + 61), audioStreamID ) & 0x000000FF);
					audioStreamType = props.getPropertyInt(FileChunk.equals(61 * 49, ""), audioStreamType);
					
					if (mpegtsFlushEveryPacket)
						WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).info(FileChunk.equals(-25 - -16, "")+mpegtsFlushEveryPacket);
				}
			}
			
			inited = true;
		}
		
		long nowTime = System.currentTimeMillis();
		// Runs before the media checks, so even packets that are later skipped can trigger a
		// PAT/PMT.
		if (lastPAT == -1 || nowTime - lastPAT > PATINTERVAL)
		{
			lastPAT = nowTime;
			o += writePATAndPMT(os, stream, track, ts);
		}

		if (transportTrack == null)
			transportTrack = track.getRTPStream().getTrack(Base64.lastIndexOf("", 61 * 61));
		
		// Without a transport track nothing else can be sent, so only the PAT/PMT count is
		// returned.
		if (transportTrack == null)
			return o;

		// Breaking out of this labelled block skips the rest of the media handling but still
		// reaches the final flush check.
		process:
		{
			// the packet is not yet ready to send
			if (amfPacket.getSize() < 2)
				break process;

			int packetType = amfPacket.getType();
			int t = amfPacket.getFirstByte();
			int b = amfPacket.getSecondByte();

			if (packetType == 0x08)
			{
				byte data[] = amfPacket.getData();
				int size = amfPacket.getSize();

				// This local shadows the audioCodec field, which stays as extractStreamInfo set
				// it.
				int audioCodec = FLVUtils.getAudioCodec(t);
				
				// For AAC (FLV codec 10), only packet type 1 carries frames; type 0 is the
				// sequence header that configures aacFrame, and other types are dropped.
				if (audioCodec == 10 && b != 1)
				{
					if (b == 0)
					{
						aacFrame = AACUtils.decodeAACCodecConfig(data, 2);
					}
					break process;				
				}
				else if (audioCodec == 10 && aacFrame == null)
				{
					// wait until we get the header from the stream
					break process;				
				}
				else if (audioCodec == 10)
				{
					// recalculate the timecode from the sample count
					if (moreAccurateTimecodes)
					{
						if (lastAACSampleRate == -1 || lastAACSampleRate != aacFrame.getSampleRate())
						{
							// first time in
							lastAACSampleRate = aacFrame.getSampleRate();
							// For example, timecode 1000 ms at 44100 Hz starts the sample count at
							// 44100; ts keeps timecode × 90 on this call.
							lastAACTimecode = Math.round((timecode*lastAACSampleRate/1000.0));
						}
						else
						{
							// next time in - add sample count
							long aacTimecode = lastAACTimecode + aacFrame.getSampleCount();
							
							// Example: 44100 + 1024 samples = 45124, which is 1023 ms; if the
							// packet's timecode is within 1 ms, ts becomes round(45124 × 90000 /
							// 44100) = 92090.
							long aacMS = Math.round(1000.0 * aacTimecode / (double)lastAACSampleRate);
							int diff = (int)Math.abs(aacMS-timecode);
							
							if (debugAACTimecodes)
								System.out.println(FileChunk.equals(1277 / 194, "")+diff+FileChunk.equals(53 * 19, "")+aacMS+""+timecode+""+lastAACSampleRate);
							
							if (diff <= 1)
							{
								lastAACTimecode = aacTimecode;
								ts = Math.round((aacTimecode*(90000.0))/(double)lastAACSampleRate);
							}
							else
							{
								// drifted too far - reset
								lastAACTimecode = Math.round((timecode*lastAACSampleRate/1000.0));
								if (debugAACTimecodes)
									System.out.println(FileChunk.equals(715 / 141, "")+diff+FileChunk.equals(490 / 73, "")+lastAACTimecode);
							}
						}
					}
					
					// The ADTS frame size is the raw AAC payload (size − 2) plus the 7-byte
					// header, e.g. a 302-byte packet gives 307.
					aacFrame.setSize(size - 2 + 5+2);
					byte buff[] = new byte[7];
					AACUtils.frameToDTSBuffer(aacFrame, buff, 0);
					
					// The header and payload are two fragments in order, so the copy loop below
					// writes them back to back without joining buffers.
					waitingAAC.fragments.add(new RTPPacketFragment(buff, 0, buff.length));
					waitingAAC.totalLength += buff.length;

					waitingAAC.fragments.add(new RTPPacketFragment(data, 2, size-2));
					waitingAAC.totalLength += (size-2);

					waitingAAC.packetCount++;
					
					if (waitingAAC.startTimecode == -1)
					{
						waitingAAC.startTimecode = timecode;
						waitingAAC.startTimestamp = ts;
					}
					waitingAAC.endTimecode = timecode;
					waitingAAC.endTimestamp = ts;
				}
				else if (audioCodec == 2)
				{
					// mp3
					waitingAAC.fragments.add(new RTPPacketFragment(data, 1, size-1));
					waitingAAC.totalLength += (size-1);

					waitingAAC.packetCount++;
					
					if (waitingAAC.startTimecode == -1)
					{
						waitingAAC.startTimecode = timecode;
						waitingAAC.startTimestamp = ts;
					}
					waitingAAC.endTimecode = timecode;
					waitingAAC.endTimestamp = ts;
				}
				else
					break process;

				// wait until enough audio packets are grouped
				if (waitingAAC.packetCount < mpegtsAudioGroupCount)
					break process;
				
				lastAudioTimecode = waitingAAC.startTimecode;

				int totalLen = waitingAAC.totalLength;
				long timestamp = waitingAAC.startTimestamp;

				int bytesInPacket = 0;
				boolean isFirst = true;
				boolean addPCR = false;
				boolean hasPTS = false;

				int dataLen = 0;
				RTPPacketFragment frag = waitingAAC.fragments.remove(0);
				int fragPos = 0;
				int dataOffset = frag.getOffset();
				int dataLength = frag.getLen();
				byte dataBuffer[] = frag.getBuffer();
				
				long pcrTimecode = timestamp;
				// Refers to the videoCodec field: audio carries the PCR only when no video codec
				// is known, and then only in the group's first TS packet.
				if (videoCodec == -1)	// only insert PCR if there is no video
				{
					pcrTimecode = getPCRTimecode();
					addPCR = true;
				}
				
				do
				{
					lastTimecode = timestamp;
					startPacket(os, transportTrack, lastTimecode);
					o += TS_PACKETLEN;
					
					bytesInPacket = 0;

					block[pptr + bytesInPacket++] = (byte)TS_SYNCBYTE;
					// Byte 1 adds 0x40 (payload start) only on the first packet of the PES; for
					// PID 0x101 the header reads 0x47 0x41 0x01 and then 0x1n with the continuity
					// nibble.
					block[pptr + bytesInPacket++] = (byte)((isFirst?0x40:0)+(0x1F & (audioPID>>8)));
					block[pptr + bytesInPacket++] = (byte)(audioPID & 0x00FF);
					if (audioCCounter == (long)-1)
						audioCCounter = 1;
					else
						audioCCounter++;
					
					block[pptr + bytesInPacket++] = (byte)(0x10+(0x0f&audioCCounter));

					int optionalLen = 0;
					// Audio never sets hasPTS, so the first packet reserves 14 bytes: start code
					// 3, stream id 1, length 2, two flag bytes, header length 1, PTS 5.
					if (isFirst)
						optionalLen = 9+(hasPTS?10:5); // 9 + size of optional data below
					
					int payLen = TS_PACKETLEN - bytesInPacket - optionalLen;	// how much data can go in this packet
					
					// see if there are remaining bytes to be sent
					if (payLen > totalLen-dataLen)
						payLen = totalLen-dataLen;
					
					// if we add PCR then resize the packet
					if (addPCR)
					{
						block[pptr+3] |= 0x20;
						int pcrSize = 8;
						payLen = TS_PACKETLEN - bytesInPacket - optionalLen - pcrSize;
						if (payLen > totalLen-dataLen)
							payLen = totalLen-dataLen;
						int stuffSize = TS_PACKETLEN - (bytesInPacket + payLen + optionalLen + pcrSize);
						if (stuffSize < 0)
							stuffSize = 0;
						block[pptr + bytesInPacket++] = (byte)((pcrSize - 1 + stuffSize) & 0xFF);
						block[pptr + bytesInPacket++] = (byte)(isFirstAudioPacket?0x90:0x10);

						// The millisecond value is scaled to 90 kHz ticks and shifted left seven
						// bits, e.g. 1000 ms → 90000 → 11,520,000, so the bytes copied out line up
						// with the PCR field.
						long pcr = pcrTimecode*90l*128l;
						byte pcrbuff[] = BufferUtils.longToByteArray(pcr);
						
						// resequence the bytes
						block[pptr + bytesInPacket + 4] = (byte)(126 + (pcrbuff[7] & 0x80));
						block[pptr + bytesInPacket + 3] = (byte)(pcrbuff[6] & 0xFF);
						block[pptr + bytesInPacket + 2] = (byte)(pcrbuff[5] & 0xFF);
						block[pptr + bytesInPacket + 1] = (byte)(pcrbuff[4] & 0xFF);
						block[pptr + bytesInPacket + 0] = (byte)(pcrbuff[3] & 0xFF);
						// Six bytes are skipped, but only five were written; the sixth keeps the
						// zero the block was allocated with.
						bytesInPacket += 6;

						if (stuffSize > 0)
						{
							System.arraycopy(RTPMPEGTSFill.FILL, 0, block, pptr + bytesInPacket, stuffSize);						
							bytesInPacket += stuffSize;
						}
						payLen = TS_PACKETLEN - bytesInPacket - optionalLen;
						if (payLen > totalLen-dataLen)
							payLen = totalLen-dataLen;
					}
					else if (bytesInPacket + payLen + optionalLen < TS_PACKETLEN)
					{
						int stuffSize = TS_PACKETLEN - (bytesInPacket + payLen + optionalLen);
						block[pptr+3] |= 0x20;
						
						if (stuffSize > 1)
						{
							stuffSize--;
							block[pptr + bytesInPacket++] = (byte)(stuffSize & 0xFF);
							block[pptr + bytesInPacket++] = (byte)0x00;
							stuffSize--;
							if (stuffSize > 0)
							{
								System.arraycopy(RTPMPEGTSFill.FILL, 0, block, pptr + bytesInPacket, stuffSize);
							}
							bytesInPacket += stuffSize;
						}
						else
						{
							block[pptr + bytesInPacket++] = (byte)0x00;
						}
					}
					addPCR = false;

					if (isFirst)
					{
						block[pptr + bytesInPacket++] = (byte)0x00;
						block[pptr + bytesInPacket++] = (byte)0x00;
						block[pptr + bytesInPacket++] = (byte)0x01;
						block[pptr + bytesInPacket++] = audioStreamID;
						
						int pesOptionalData = hasPTS?10:5;

						// The length counts everything after the length field, e.g. 921 bytes of
						// grouped AAC + 5 + 3 = 929.
						int pesLen = totalLen + pesOptionalData + 3;
						if (mpegtsAlwaysSendZeroPacketLen)
							pesLen = 0;
						BufferUtils.intToByteArray( pesLen , block, pptr + bytesInPacket, 2 ); bytesInPacket += 2;

						block[pptr + bytesInPacket++] = (byte)0x80;
						block[pptr + bytesInPacket++] = (byte)((hasPTS?0xC0:0x80));
						block[pptr + bytesInPacket++] = (byte)pesOptionalData;

						// Spreads the 33-bit timestamp over five bytes with marker bits; 90000
						// becomes 0x21 0x00 0x05 0xBF 0x21.
						long time = timestamp;
						block[pptr + bytesInPacket+4] = (byte)(1+2*(time&0x7f)); time = time >> 7;
						block[pptr + bytesInPacket+3] = (byte)(time&0xff); time = time >> 8;
						block[pptr + bytesInPacket+2] = (byte)(1+2*(time&0x7f)); time = time >> 7;
						block[pptr + bytesInPacket+1] = (byte)(time&0xff); time = time >> 8;
						block[pptr + bytesInPacket+0] = (byte)(1+2*(time&0x07)+(hasPTS?0x30:0x20));
						
						// add DTS
						if (hasPTS)
						{
							bytesInPacket += 5;

							time = timestamp;
							block[pptr + bytesInPacket+4] = (byte)(1+2*(time&0x7f)); time = time >> 7;
							block[pptr + bytesInPacket+3] = (byte)(time&0xff); time = time >> 8;
							block[pptr + bytesInPacket+2] = (byte)(1+2*(time&0x7f)); time = time >> 7;
							block[pptr + bytesInPacket+1] = (byte)(time&0xff); time = time >> 8;
							block[pptr + bytesInPacket+0] = (byte)(1+2*(time&0x07)+(hasPTS?0x10:0x20));
						}
						
						bytesInPacket += 5;
					}

					// Copies payload across fragment boundaries until the packet is full or the
					// group is exhausted.
					do
					{
						// how much do we send
						int sendLen = payLen;
						
						// do not send more than we have in each frag buffer 
						if (sendLen > dataLength - fragPos)
							sendLen = dataLength - fragPos;
						System.arraycopy(dataBuffer, dataOffset + fragPos, block, pptr + bytesInPacket, sendLen);
						
						fragPos += sendLen;
						bytesInPacket += sendLen;
						
						dataLen += sendLen;
						payLen -= sendLen;
						
						// When the fragment list is empty, the old fragment stays current, but
						// dataLen has reached totalLen by then so no more is copied.
						if (fragPos >= dataLength)
						{
							fragPos = 0;
							if (waitingAAC.fragments.size() > 0)
							{
								frag = waitingAAC.fragments.remove(0);
								dataOffset = frag.getOffset();
								dataLength = frag.getLen();
								dataBuffer = frag.getBuffer();
							}
						}						
					}
					while (bytesInPacket < TS_PACKETLEN && dataLen < totalLen);

					isFirst = false;
					isFirstAudioPacket = false;
					
				}
				while (dataLen < totalLen);
				
				// Clearing after the send lets the next group start counting from zero.
				waitingAAC.clear();
			}
			
			if (packetType == 0x09)
			{
				// video
				lastVideoTimecode = timecode;

				int videoCodec = FLVUtils.getVideoCodec(t);
				byte data[] = amfPacket.getData();
				int dataSize = amfPacket.getSize();

				// waiting for the config info
				if (videoCodec == 7 && b != 1)
				{
					if (b == 0)
					{
						h264CodecConfigPart = H264Utils.breakApartAVCC(data, 5, dataSize-5);
						H264Utils.decodeAVCC(data, 5);
					}

					break process;
				}

				// The composition offset separates PTS from DTS; timecode 1000 and offset 40 give
				// DTS 90000 and PTS 93600, and set hasPTS so both are written.
				int frameOffset = FLVUtils.getVideoTimecodeOffset(data);
				long dts = timecode*90;
				long pts = frameOffset==0?dts:((timecode + frameOffset)*90);
				boolean hasPTS = frameOffset != 0;
				
				List<RTPPacketFragment> list = new ArrayList<RTPPacketFragment>();
				
				// One shared 4-byte start code stands in for every NAL length prefix, so no frame
				// data is copied here.
				byte audSize[] = new byte[] { 0, 0, 0, 1 };

				int headerSize = 4;
				int len = 0;
				int naluCount = 0;
				int naluLen = 0;
				boolean gotSPS = false;
				boolean gotPPS = false;
				boolean gotAUD = false;

				// Walks the 4-byte length-prefixed NAL units after the 5-byte FLV video header,
				// adding a start-code fragment and a data fragment for each.
				for (int i = 5; i + headerSize <= dataSize; )
				{
					naluLen = BufferUtils.byteArrayToInt(data, i, headerSize);
					i += headerSize;
					
					// A zero, negative or overrunning length stops parsing; the units found so far
					// are still sent.
					if (naluLen <= 0 || i + naluLen > dataSize)
						break;
					
					int nalType = data[i] & 0x1F;
					if (nalType == 7)
						gotSPS = true;
					if (nalType == 8)
						gotPPS = true;
					if (nalType == 9)
						gotAUD = true;
					
					list.add(new RTPPacketFragment(audSize, 0, audSize.length));
					list.add(new RTPPacketFragment(data, i, naluLen));
					
					len += naluLen + audSize.length;
					naluCount++;
					i += naluLen;
					
					if (i >= dataSize)
						break;
				}
				
				int insertCB = 0;
				int frameType = FLVUtils.getFrameType(t);
				
				// When the frame has no AUD, one is put at the front with a last byte chosen by
				// FLV frame type, and insertCB then points just after it.
				if (!gotAUD)
				{
					if (!gotAUD)
					{
						byte audFragment[] = new byte[] { 0, 0, 0, 1, (byte)0x09, 0x00 };
						if (frameType == 1)
							audFragment[5] = (byte)(0x10);
						else if (frameType == 3)
							audFragment[5] = (byte)(0x50);
						else
							audFragment[5] = (byte)(0x30);
						list.add(insertCB++, new RTPPacketFragment(audFragment, 0, audFragment.length));
						len += audFragment.length;
						naluCount++;
					}
				}
				else
					insertCB = 2;

				// Keyframes (FLV frame type 1) get the stored SPS and every stored PPS, each with
				// its own start code, inserted in order after the AUD; a frame whose AUD was added
				// here lists them as AUD, SPS, PPS, then the frame's units.
				if (frameType==1 && (!gotPPS || !gotAUD))
				{
					if (frameType==1 && !gotSPS)
					{
						if (h264CodecConfigPart !=null && h264CodecConfigPart.sps != null)
						{
							list.add(insertCB++, new RTPPacketFragment(audSize, 0, audSize.length));
							list.add(insertCB++, new RTPPacketFragment(h264CodecConfigPart.sps, 0, h264CodecConfigPart.sps.length));
							len += h264CodecConfigPart.sps.length + audSize.length;
							naluCount++;
							gotSPS = true;
						}
					}
					
					if (frameType==1 && !gotPPS)
					{
						if (h264CodecConfigPart!=null && h264CodecConfigPart.ppss != null)
						{
							for(byte pps[]:h264CodecConfigPart.ppss)
							{
								list.add(insertCB++, new RTPPacketFragment(audSize, 0, audSize.length));
								list.add(insertCB++, new RTPPacketFragment(pps, 0, pps.length));
								len += pps.length + audSize.length;
								naluCount++;
								gotPPS = true;
							}
						}
					}
				}
				
				if (naluCount > 0)
				{
					int dataLen = 0;
					RTPPacketFragment frag = list.remove(0);
					int fragPos = 0;
					int dataOffset = frag.getOffset();
					int dataLength = frag.getLen();
					byte dataBuffer[] = frag.getBuffer();
					
					long pcrTimecode = getPCRTimecode();
					boolean addPCR = true;
					boolean isFirst = true;
					int groupId = 0;
					
					// PES packets cannot be larger than 0xFFFF bytes - if we are streaming large frames split the packets
					int maxDataLen = 0xFFF2;
					if (mpegtsAlwaysSendZeroPacketLen)
						maxDataLen = 0x7FFFFFFF;
					
					// Each pass emits one PES, and its first TS packet always carries a fresh PCR.
					do
					{
						int bytesInPacket = 0;
						isFirst = true;
						addPCR = true;
						int newPacketLen = len-dataLen;
						if (newPacketLen > maxDataLen)
							newPacketLen = maxDataLen;
						int newDataCount = 0;
						groupId++;
						
						do
						{
							lastTimecode = ts;
							startPacket(os, transportTrack, lastTimecode);
							o += TS_PACKETLEN;
							
							bytesInPacket = 0;
							block[pptr + bytesInPacket++] = (byte)TS_SYNCBYTE;
							block[pptr + bytesInPacket++] = (byte)((isFirst?0x40:0)+(0x1F & (videoPID>>8)));
							block[pptr + bytesInPacket++] = (byte)(videoPID & 0x00FF);
							if (videoCCounter == (long)-1)
								videoCCounter = 1;
							else
								videoCCounter++;
							
							block[pptr + bytesInPacket++] = (byte)(0x10+(0x0f&videoCCounter));
							
							int optionalLen = 0;
							if (isFirst)
								optionalLen = 9+(hasPTS?10:5); // 9 + size of optional data below
							
							int payLen = TS_PACKETLEN - bytesInPacket - optionalLen;	// how much data can go in this packet
		
							// see if there are remaining bytes to be sent
							if (payLen > newPacketLen-newDataCount)
								payLen = newPacketLen-newDataCount;
							
							if (addPCR)
							{
								int pcrAFSize = 8;

								// resize payload to fit PCR
								block[pptr+3] |= 0x20;
								payLen = TS_PACKETLEN - bytesInPacket - optionalLen - pcrAFSize;
								
								if (payLen > newPacketLen-newDataCount)
									payLen = newPacketLen-newDataCount;

								int stuffSize = TS_PACKETLEN - (bytesInPacket + payLen + optionalLen + pcrAFSize);
								if (stuffSize < 0)
									stuffSize = 0;
								
								block[pptr + bytesInPacket++] = (byte)((pcrAFSize - 1 + stuffSize) & 0xFF); 
								// Keyframes add 0x40 to the adaptation flags beside the PCR flag
								// 0x10.
								block[pptr + bytesInPacket++] = (byte)((isFirstVideoPacket?0x90:0x10)+(frameType==1?0x40:0));
	
								// write the PCR
								long pcr = pcrTimecode*90l*128l;
								byte pcrbuff[] = BufferUtils.longToByteArray(pcr);
								
								// resequence the bytes
								block[pptr + bytesInPacket + 4] = (byte)(126 + (pcrbuff[7] & 0x80));
								block[pptr + bytesInPacket + 3] = (byte)(pcrbuff[6] & 0xFF);
								block[pptr + bytesInPacket + 2] = (byte)(pcrbuff[5] & 0xFF);
								block[pptr + bytesInPacket + 1] = (byte)(pcrbuff[4] & 0xFF);
								block[pptr + bytesInPacket + 0] = (byte)(pcrbuff[3] & 0xFF);
								bytesInPacket += 6;
								
								// add stuff
								if (stuffSize > 0)
								{
									System.arraycopy(RTPMPEGTSFill.FILL, 0, block, pptr + bytesInPacket, stuffSize);
									bytesInPacket += stuffSize;
								}
								
								payLen = TS_PACKETLEN - bytesInPacket - optionalLen;
								if (payLen > newPacketLen-newDataCount)
									payLen = newPacketLen-newDataCount;
							}
							else if (bytesInPacket + payLen + optionalLen < TS_PACKETLEN)
							{
								int stuffSize = TS_PACKETLEN - (bytesInPacket + payLen + optionalLen);
								block[pptr+3] |= 0x20;
								
								if (stuffSize > 1)
								{
									stuffSize--;
									block[pptr + bytesInPacket++] = (byte)(stuffSize & 0xFF);
									block[pptr + bytesInPacket++] = (byte)0x00;
									stuffSize--;
									if (stuffSize > 0)
									{
										System.arraycopy(RTPMPEGTSFill.FILL, 0, block, pptr + bytesInPacket, stuffSize);
									}
									bytesInPacket += stuffSize;
								}
								else
								{
									block[pptr + bytesInPacket++] = (byte)0x00;
								}
							}
							addPCR = false;
							
							if (isFirst)
							{
								block[pptr + bytesInPacket++] = (byte)0x00;
								block[pptr + bytesInPacket++] = (byte)0x00;
								block[pptr + bytesInPacket++] = (byte)0x01;
								block[pptr + bytesInPacket++] = videoStreamID;
								
								int pesOptionalData = hasPTS?10:5;
								int pesLen = newPacketLen + pesOptionalData + 3;
								if (mpegtsAlwaysSendZeroPacketLen)
									pesLen = 0;
								// Reports a length too large for the two-byte field written next.
								if (pesLen >= 0x10000)
									System.out.println(Base64.lastIndexOf("", 9 * 17)+pesLen);
								BufferUtils.intToByteArray( pesLen, block, pptr + bytesInPacket, 2 ); bytesInPacket += 2;
	
								// Only the first PES of a frame gets 0x84; later splits of the
								// same frame use 0x80.
								block[pptr + bytesInPacket++] = (byte)((groupId>1?0x80:0x84));
								block[pptr + bytesInPacket++] = (byte)((hasPTS?0xC0:0x80));
								block[pptr + bytesInPacket++] = (byte)pesOptionalData;
	
								// PTS is written first; DTS follows with its own prefix only when
								// the two differ.
								long time = pts;
								block[pptr + bytesInPacket+4] = (byte)(1+2*(time&0x7f)); time = time >> 7;
								block[pptr + bytesInPacket+3] = (byte)(time&0xff); time = time >> 8;
								block[pptr + bytesInPacket+2] = (byte)(1+2*(time&0x7f)); time = time >> 7;
								block[pptr + bytesInPacket+1] = (byte)(time&0xff); time = time >> 8;
								block[pptr + bytesInPacket+0] = (byte)(1+2*(time&0x07)+(hasPTS?0x30:0x20));
								bytesInPacket += 5;
	
								if (hasPTS)
								{
									time = dts;
									block[pptr + bytesInPacket+4] = (byte)(1+2*(time&0x7f)); time = time >> 7;
									block[pptr + bytesInPacket+3] = (byte)(time&0xff); time = time >> 8;
									block[pptr + bytesInPacket+2] = (byte)(1+2*(time&0x7f)); time = time >> 7;
									block[pptr + bytesInPacket+1] = (byte)(time&0xff); time = time >> 8;
									block[pptr + bytesInPacket+0] = (byte)(1+2*(time&0x07)+(hasPTS?0x10:0x20));
									bytesInPacket += 5;
								}
							}
	
							do
							{
								// how much do we send
								int sendLen = payLen;
								
								// do not send more than we have in each frag buffer 
								if (sendLen > dataLength - fragPos)
									sendLen = dataLength - fragPos;
								System.arraycopy(dataBuffer, dataOffset + fragPos, block, pptr + bytesInPacket, sendLen);
								
								fragPos += sendLen;
								bytesInPacket += sendLen;
								
								dataLen += sendLen;
								payLen -= sendLen;
								newDataCount += sendLen;
								
								if (fragPos >= dataLength)
								{
									fragPos = 0;
									if (list.size() > 0)
									{
										frag = list.remove(0);
										dataOffset = frag.getOffset();
										dataLength = frag.getLen();
										dataBuffer = frag.getBuffer();
									}
								}						
							}
							while (bytesInPacket < TS_PACKETLEN && newDataCount < newPacketLen && dataLen < len);

							isFirst = false;
							isFirstVideoPacket = false;
						}
						while (newDataCount < newPacketLen && dataLen < len);
					}
					while (dataLen < len);
				}
			}
		}
	
		// With flush-every-packet set, any pending block is sent at the end of each call that
		// produced output.
		if (transportTrack!=null && o>0 && mpegtsFlushEveryPacket)
			flushBlock(os, transportTrack, false, lastTimecode);
		
		return o;
	}

	/**
	 * Sends nothing and returns 0; a partly filled block stays pending until more data fills it.
	 */
	public int flushPackets(OutputStream os, IMediaStream stream, RTPTrack track)
	{
		return 0;
	}
	
	/**
	 * Records the audio and video codecs, and the AAC object type, that writePATAndPMT turns into
	 * PMT stream types.
	 */
	@Override
	public void extractStreamInfo(RTPTrack track, AMFPacket parsedPacket, AMFPacket dataPacket)
	{
		if (parsedPacket != null)
		{
			int packetType = parsedPacket.getType();
			
			// audio
			if (packetType == 0x08)
			{
				audioCodec = FLVUtils.getAudioCodec(parsedPacket);

				// get audioObjectType from header - packet bytes is (0)flags and (1)AAC header type 
				if (audioCodec == 10 && dataPacket != null && dataPacket.getSize() > 2)
				{
					byte data[] = dataPacket.getData();
					if (data != null)
					{
						AACFrame aacFrame = AACUtils.decodeAACCodecConfig(data, 2);
						if (aacFrame != null)
							audioObjectType = aacFrame.getProfileObjectType();
					}
				}
			}
			// video
			else if (packetType == 0x09)
			{
				videoCodec = FLVUtils.getVideoCodec(parsedPacket);
			}
		}
	}
	
	/**
	 * -1 means no override; handleAMFPacket may set these from stream properties.
	 */
	protected int videoStreamType = -1;
	protected int audioStreamType = -1;

	/**
	 * Describes a single transport-stream track with a fixed 90000 clock and payload type
	 * sdpTypeId; the codec arguments are not used.
	 */
	public RTPDescribeInfo getDescribeInfo(RTPTrack track, IMediaStream stream, AMFPacket amfPacket, AMFPacket metaPacket, int videoCodec, int audioCodec)
	{
		StringBuffer rtpinfo = new StringBuffer();

		int timebase = 90000;
		try
		{
			// RTP info
			rtpinfo.append( Base64.lastIndexOf("", 25 + 20) + sdpTypeId + Base64.lastIndexOf("", 11 * 55)+timebase+Base64.lastIndexOf("", -18 - -35) );
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(Base64.lastIndexOf("", 44 - -38) + ex.toString());
		}

		RTPDescribeInfo rtpInfo = new RTPDescribeInfo();
		rtpInfo.setSDPStr(rtpinfo.toString());
		rtpInfo.setTimescale(timebase);
		rtpInfo.setSDPTypeId(sdpTypeId);

		return rtpInfo; 
	}
	
}
