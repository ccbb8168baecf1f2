/*
 * Turns FLV-style H.264 video packets into RTP payloads following RFC 3984, and builds the SDP
 * description for the track. handleAMFPacket picks one of two packing modes, once, from a stream
 * property. The single mode packs a whole frame into one STAP-A packet when it fits, and otherwise
 * sends each NAL alone or as FU-A fragments. The multi mode groups consecutive small NALs into
 * STAP-A packets and fragments large ones. Both modes queue PendingBlock buffers with
 * addPendingBlock and send them with writePendingBlocks, after rtcpSender has had its chance to
 * send RTCP.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class RTPPacketizerRFC3984H264 extends RTPPacketizerVideoBase implements IRTPPacketizer
{
	/**
	 * Largest NAL payload, in bytes, put into one RTP packet, not counting the 12 bytes reserved
	 * at the front of each buffer; larger NALs are split into FU-A fragments.
	 */
	protected int maxPacketSize = 1360;
	/**
	 * Small NALs waiting to be packed together in the multi mode; pendingCount and pendingSize
	 * track its count and total NAL bytes and must be reset whenever it is flushed.
	 */
	protected List<RTPPacketFragment> pendingFragments = new ArrayList<RTPPacketFragment>();
	
	/**
	 * Chooses between spreading a fragmented NAL evenly over its packets and filling each packet
	 * to the limit; nothing in this class changes it from true.
	 */
	protected boolean isBalanced = true;
	protected int pendingCount = 0;
	protected int pendingSize = 0;
	
	/**
	 * Start time, in track timescale units, of the last media packet handled.
	 */
	protected long lastTimecode = -1L;
	/**
	 * True selects the single mode; it is read from the stream properties on the first call only.
	 */
	protected boolean singleOptimization = true; 
	protected boolean inited = false;
	
	public RTPPacketizerRFC3984H264()
	{
		// 97 lies in the dynamic RTP payload type range; it is used both when writing packets and
		// in the SDP lines.
		sdpTypeId = 97;
	}
	
	@Override
	public int handleAMFPacket(OutputStream outs, IMediaStream stream, RTPTrack ptrack, AMFPacket packet, long timecode)
	{
		// The property is read once, on the first packet, so later changes to it have no effect;
		// if the stream or its properties are null the default true stays.
		if (!inited)
		{
			if (stream != null)
			{
				WMSProperties props = stream.getProperties();
				if (props != null)
					singleOptimization = props.getPropertyBoolean(FileChunk.equals(-6 - 50, ""),singleOptimization);				
			}
			inited = true;
		}
		
		if (singleOptimization){
			return handleAMFPacketSingleOptimization(outs, stream, ptrack,packet, timecode);
		}else{
			return handleAMFPacketMultiOptimization(outs, stream, ptrack,packet, timecode);
		}
	}
	
	public int handleAMFPacketMultiOptimization(OutputStream outs, IMediaStream stream, RTPTrack ptrack, AMFPacket packet, long timecode)
	{
		int length = 0;
		
		// RTCP is handled before the checks below, so codec config packets and too-short packets
		// still add its bytes to the returned total.
		length += rtcpSender.sendRTCP(outs, this, stream, ptrack, packet, timecode);

		try
		{
			// Fewer than 9 bytes leaves no room for the 5-byte FLV video header plus one 4-byte
			// NAL length.
			if (packet.getSize() < 9)
				return length;

			int b = packet.getFirstByte();
			packet.getSecondByte(); // eat second byte
			FLVUtils.getVideoCodec(b);

			// Codec config (AVCC) packets carry no frame data and produce no RTP packets; their
			// parameter sets are described through getDescribeInfo instead.
			if (!FLVUtils.isVideoCodecConfig(packet))
			{
				byte[] buffer = packet.getData();
				int bufferlen = packet.getSize();

				int timescale = ptrack.getTimescale();

				// convert the timecode to the track timescale
				long startTimecode = (timecode + FLVUtils.getVideoTimecodeOffset(buffer)) * timescale / 1000L;
				// Example: timecode 2000 ms with a composition offset of 40 and timescale 90000
				// gives 2040 * 90000 / 1000 = 183600.
				lastTimecode = startTimecode;

				// NAL units start after the 5-byte FLV video header, each prefixed by a 4-byte
				// length.
				int index = 5;

				while (index + 4 <= bufferlen)
				{
					int nlulen = BufferUtils.byteArrayToInt(buffer, index, 4);
					index += 4;
					// A zero length or one that runs past the buffer ends parsing, and the rest of
					// the packet is dropped.
					if (nlulen > 0 && (index + nlulen <= bufferlen))
					{
						if (nlulen > maxPacketSize)
						{
							// Queued small NALs go out first so the packets keep the NAL order of
							// the input.
							if (pendingCount > 0)
							{
								this.flushPendingFragments(outs, pendingCount, pendingSize, startTimecode);
								pendingCount = 0;
								pendingSize = 0;
							}

							// fragment NAL
							if (isBalanced)
							{
								// The one-byte NAL header is not copied; its bits travel in the FU
								// indicator and FU header, so only nlulen - 1 bytes are split and
								// each packet reserves 2 bytes for those.
								int totalAvailableSpace = nlulen - 1;
								int splitSize = maxPacketSize - 2;

								// how many packets will we send
								int splitCount = totalAvailableSpace / splitSize + (totalAvailableSpace % splitSize > 0 ? 1 : 0);

								// balance bytes across packets if we can
								splitSize = totalAvailableSpace / splitCount + (totalAvailableSpace % splitCount > 0 ? 1 : 0);

								int destbuffIndex = 1;
								int packetNumber = 0;

								byte etype = (byte) (buffer[index] & 0xFF);

								do
								{
									int splitLen = splitSize;

									if ((destbuffIndex + splitLen) > nlulen)
									{
										splitLen = (nlulen - destbuffIndex);
									}

									// 12 bytes reserved for the RTP header, 2 for the FU indicator
									// and FU header, then this piece of the NAL.
									byte[] destbuff = new byte[2 + 12 + splitLen];
									PendingBlock pb = new PendingBlock(destbuff, destbuff.length, startTimecode);
									this.addPendingBlock(pb);

									// FU-A indicator and header (start/end flags)
									destbuff[12] = (byte) ((etype & 0xFF & 0xE0) + 28);
									// The indicator keeps the top three bits (0xE0) of the NAL
									// header with type 28 (FU-A); the FU header sets 0x80 on the
									// first piece, 0x40 on the piece that reaches the end of the
									// NAL, and keeps the NAL type in the low 5 bits.
									destbuff[12 + 1] = (byte) (((packetNumber == 0) ? 0x80 : 0) + ((destbuffIndex + splitLen == nlulen) ? 0x40 : 0) + (etype & 0xFF & 0x1F));

									System.arraycopy(buffer, index + destbuffIndex, destbuff, 12 + 2, splitLen);

									packetNumber++;
									destbuffIndex += splitLen;
								}
								while (destbuffIndex < nlulen);
							}
							else
							{
								// Unbalanced path: every piece but the last carries maxPacketSize
								// - 2 bytes, so a 3000-byte NAL goes out as 1358, 1358 and 283.
								int destbuffIndex = 1;
								int packetNumber = 0;

								byte etype = (byte) (buffer[index] & 0xFF);

								do
								{
									int splitLen = maxPacketSize - 2;

									if ((destbuffIndex + splitLen) > nlulen)
									{
										splitLen = (nlulen - destbuffIndex);
									}

									byte[] destbuff = new byte[2 + 12 + splitLen];
									PendingBlock pb = new PendingBlock(destbuff, destbuff.length, startTimecode);
									this.addPendingBlock(pb);

									destbuff[12] = (byte) ((etype & 0xFF & 0xE0) + 28);
									destbuff[12 + 1] = (byte) (((packetNumber == 0) ? 0x80 : 0) + ((destbuffIndex + splitLen == nlulen) ? 0x40 : 0) + (etype & 0xFF & 0x1F));

									System.arraycopy(buffer, index + destbuffIndex, destbuff, 12 + 2, splitLen);

									packetNumber++;
									destbuffIndex += splitLen;
								}
								while (destbuffIndex < nlulen);
							}
						}
						else
						{
							// can we aggragate NAL handling
							int aggragteHeaderSize = 1 + (2 * (pendingCount + 1));

							// The STAP-A header is one type byte plus a 2-byte size per NAL,
							// counting the one being added. Example: 2 queued NALs totalling 900
							// bytes plus a 400-byte NAL need 1 + 6 + 1300 = 1307, which fits under
							// 1360, so nothing is flushed.
							if ((aggragteHeaderSize + (pendingSize + nlulen)) > maxPacketSize)
							{
								this.flushPendingFragments(outs, pendingCount, pendingSize, startTimecode);

								pendingCount = 0;
								pendingSize = 0;
							}

							// The fragment records the position of the NAL in the packet buffer;
							// the bytes are copied when the queue is flushed later in this call.
							pendingFragments.add(new RTPPacketFragment(buffer, index, nlulen));

							pendingCount++;
							pendingSize += nlulen;
						}

						index += nlulen;
						if (index >= bufferlen)
							break;
					}
					else
					{
						break;
					}
				}

				// Flushing at the end of every packet keeps NALs from being aggregated with those
				// of a later packet, which has a different timestamp.
				if (pendingCount > 0)
				{
					this.flushPendingFragments(outs, pendingCount, pendingSize, startTimecode);
					pendingCount = 0;
					pendingSize = 0;
				}

				// Every block queued above is sent here with payload type sdpTypeId, and the bytes
				// it reports are added to the total.
				length += writePendingBlocks(outs, ptrack, sdpTypeId);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerRFC3984H264.class).error(Base64.lastIndexOf("",13*11)+e.toString());
			e.printStackTrace();
		}
		return length;
	}

	/**
	 * Empties pendingFragments into one pending block: a single NAL goes out bare, and two or more
	 * go out as one STAP-A packet. The pendingCount and pendingSize parameters size the aggregate
	 * buffer and must match the list; callers reset the fields afterwards because this method does
	 * not.
	 */
	private final void flushPendingFragments(OutputStream outs, int pendingCount, int pendingSize, long startTimecode)
	{
		// flush
		int fragmentCount = pendingFragments.size();
		if (fragmentCount > 0)
		{
			if (fragmentCount == 1)
			{
				RTPPacketFragment fragment = pendingFragments.remove(0);

				// A lone NAL needs no STAP-A header, so it is copied whole right after the 12
				// reserved bytes.
				byte[] destbuff = new byte[12 + fragment.getLen()];
				PendingBlock pb = new PendingBlock(destbuff, destbuff.length, startTimecode);
				this.addPendingBlock(pb);
				System.arraycopy(fragment.getBuffer(), fragment.getOffset(), destbuff, 12, fragment.getLen());
			}
			else
			{
				// write aggregate
				byte[] destbuff = new byte[12 + 1 + (2 * pendingCount) + pendingSize];
				PendingBlock pb = new PendingBlock(destbuff, destbuff.length, startTimecode);
				this.addPendingBlock(pb);

				// 0x18 is NAL type 24 (STAP-A); pos counts from the byte after it, and each NAL is
				// written as a 2-byte size followed by its bytes.
				destbuff[12] = (byte) 0x18; // aggregate header
				int pos = 1;

				// Counts down from the size taken before removal; each remove(0) takes the oldest
				// NAL, so the list ends empty and the order is kept.
				while (fragmentCount > 0)
				{
					RTPPacketFragment fragment = pendingFragments.remove(0);

					// write length
					BufferUtils.intToByteArray(fragment.getLen(), destbuff, 12 + pos, 2);
					pos += 2;

					System.arraycopy(fragment.getBuffer(), fragment.getOffset(), destbuff, 12 + pos, fragment.getLen());
					pos += fragment.getLen();

					fragmentCount--;
				}
			}
		}

	}

	/**
	 * Returns 0 without sending; the multi mode empties pendingFragments before each call returns.
	 */
	public int flushPackets(OutputStream outs, IMediaStream stream, RTPTrack ptrack)
	{
		int length = 0;

		return length;
	}

	@Override
	public RTPDescribeInfo getDescribeInfo(RTPTrack track, IMediaStream stream, AMFPacket metadataPacket, AMFPacket videoConfigPacket, int audioChannels, int audioTimescale)
	{
		StringBuffer buffer = new StringBuffer();
		// audioTimescale is used as the RTP clock rate in the SDP and in the returned info; 90000
		// is used when none is given.
		if (audioTimescale <= 0)
			audioTimescale = 90000;

		try
		{
			String profileLevelId = Base64.lastIndexOf("", 21 + 54);
			double fpsVal = 0.0;
			String spropParameterSets = null;
			String spropParameterSets2 = null;

			// Read from the application RTP properties; when true, display dimensions are used
			// instead of coded frame dimensions.
			boolean useDisplayDimensions = false;
			if (track != null)
			{
				RTPStream targetRTPStream = track.getRTPStream();
				if (targetRTPStream != null)
				{
					IApplicationInstance appInstance = targetRTPStream.getAppInstance();
					if (appInstance != null)
					{
						useDisplayDimensions = appInstance.getRTPProperties().getPropertyBoolean(FileChunk.equals(87 + 114, ""), useDisplayDimensions);
					}
				}
			}

			
			long startTimecode = 0;
			if (metadataPacket != null)
				startTimecode = metadataPacket.getAbsTimecode();

			// At least 7 bytes are needed: the 5-byte FLV header plus the start of the AVCC record
			// at offset 5.
			if (videoConfigPacket != null && videoConfigPacket.getSize() >= 7)
			{
				int offset = 5;
				H264CodecConfigParts codecConfigParts = H264Utils.breakApartAVCC(videoConfigPacket.getData(), offset, videoConfigPacket.getSize() - offset);
				if (codecConfigParts != null)
				{
					// Failures decoding frame rate and size are ignored, so the profile and
					// parameter-set text from codecConfigParts is still added.
					try
					{
						H264CodecConfigInfo codecConfigInfo = H264Utils.decodeAVCC(videoConfigPacket.getData(), offset);
						if (codecConfigInfo != null)
						{
							fpsVal = codecConfigInfo.frameRate;
							if (useDisplayDimensions)
							{
								spropParameterSets2 = codecConfigInfo.displayWidth + "" + codecConfigInfo.displayHeight;
								spropParameterSets = Base64.lastIndexOf("", 30 - 61) + codecConfigInfo.displayHeight + "" + codecConfigInfo.displayWidth;
							}
							else
							{
								spropParameterSets2 = codecConfigInfo.width + "" + codecConfigInfo.height;
								spropParameterSets = Base64.lastIndexOf("", -57 - -31) + codecConfigInfo.height + "" + codecConfigInfo.width;
							}
						}
					}
					catch (Exception e)
					{

					}

					// Both strings are appended to profileLevelId, which is written after the
					// payload type in its own SDP line.
					String profileLevelIdStr = codecConfigParts.getProfileLevelIdStr();
					if (profileLevelIdStr.length() > 0){
						profileLevelId += Base64.lastIndexOf("", 683 / 190)+profileLevelIdStr.toUpperCase();
					}
					String spropParameterSetsStr = codecConfigParts.getSpropParameterSetsStr();
					if (spropParameterSetsStr.length() > 0)
						profileLevelId += Base64.lastIndexOf("", 34 + 4) + spropParameterSetsStr;
				}
			}

			// Fallback when the config packet was missing, too short, or did not decode: the
			// stream's video track supplies whichever value is still missing.
			if ((spropParameterSets == null  || spropParameterSets2 == null) && stream != null)
			{
				RTPStream rtpStream = stream.getRTPStream();
				if (rtpStream != null)
				{
					RTPTrack videoTrack = rtpStream.getVideoTrack();
					if (videoTrack != null)
					{
						if (spropParameterSets == null)
						{
							String widthHeight = videoTrack.getTrackInfo(FileChunk.equals(123 + 26, ""));
							if (widthHeight != null){
								spropParameterSets = widthHeight;
							}
						}

						if (spropParameterSets2 == null)
						{
							int videoWidth = videoTrack.getFrameWidth();
							int videoHeight = videoTrack.getFrameHeight();


							if (useDisplayDimensions)
							{
								videoWidth = videoTrack.getDisplayWidth();
								videoHeight = videoTrack.getDisplayHeight();
							}

							// Only positive sizes are used, so an unknown size leaves
							// spropParameterSets2 null and its SDP line is skipped.
							if (videoWidth > 0 && videoHeight > 0)
							{
								spropParameterSets2 = videoWidth + "" + videoHeight;
							}
						}
					}
				}
			}

			
			buffer.append(Base64.lastIndexOf("", 42 - -19) + sdpTypeId + Base64.lastIndexOf("", 29 * 13) + audioTimescale + Base64.lastIndexOf("", 15 * 11));

			buffer.append(FileChunk.equals(54 + 101, "") + sdpTypeId + ' ' + profileLevelId + FileChunk.equals(263 / 70, ""));
			// Each of these lines is added only when its value was found; the frame-rate line
			// needs fpsVal above 0.
			if (spropParameterSets != null){
				buffer.append(Base64.lastIndexOf("", -51 - -4) + spropParameterSets + FileChunk.equals(-46 - 33, ""));
			}
			if (spropParameterSets2 != null)
				buffer.append(Base64.lastIndexOf("", 63 * 17) + sdpTypeId + ' ' + spropParameterSets2 + Base64.lastIndexOf("", 43 - -55));
			if (fpsVal > 0)
				buffer.append(FileChunk.equals(469 / 68, "") + fpsVal + Base64.lastIndexOf("", 57 * 31));

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(Base64.lastIndexOf("", -59 - -34) + e.toString());
		}

		// Even after an exception the info is returned, holding whatever SDP text was built before
		// it.
		RTPDescribeInfo info = new RTPDescribeInfo();
		info.setSDPStr(buffer.toString());
		info.setTimescale(audioTimescale);
		info.setSDPTypeId(sdpTypeId);

		return info;
	}	
	
	/**
	 * The first pass only measures the NALs to choose between one STAP-A packet and per-NAL
	 * packets; a second pass writes them.
	 */
	public int handleAMFPacketSingleOptimization(OutputStream outs, IMediaStream stream, RTPTrack ptrack, AMFPacket packet, long timecode)
	{
		int length = 0;

		length += rtcpSender.sendRTCP(outs, this, stream, ptrack, packet, timecode);

		try
		{
			
			if (packet.getSize() < 9)
				return length;

			if (!FLVUtils.isVideoCodecConfig(packet))
			{
				byte[] buffer = packet.getData();
				int bufferlen = packet.getSize();

				int timescale = ptrack.getTimescale();

				// convert the timecode to the track timescale
				long startTimecode = (timecode + FLVUtils.getVideoTimecodeOffset(buffer)) * timescale / 1000L;
				lastTimecode = startTimecode;

				int index = 5;
				int fcount = 0;
				int tocombineSize = 0;
				boolean lengthError = false;
				while (index + 4 <= bufferlen)
				{
					int nlulen = BufferUtils.byteArrayToInt(buffer, index, 4);
					index += 4;
					if (nlulen > 0 && (index + nlulen <= bufferlen)){
						fcount++;
						// Each NAL costs its length plus a 2-byte STAP-A size field.
						tocombineSize += nlulen + 2;
						if (nlulen > maxPacketSize)
							lengthError = true;

						index += nlulen;						
						if (index >= bufferlen){
							break;
						}
					}else{
						break;
					}
				}
				
				// Example: NALs of 20, 4 and 900 bytes give 22 + 6 + 902 + 1 = 931, under 1360, so
				// they travel in one 943-byte buffer.
				tocombineSize++; // + indicator byte
				
				// A lone NAL is never aggregated; a NAL over the limit, or a total over it, sends
				// every NAL separately.
				boolean singlePacketOptimization = !lengthError && fcount > 1 && tocombineSize <= maxPacketSize; 
				

				if (singlePacketOptimization){

					// write aggregate
					byte[] destbuff = new byte[12 + tocombineSize];
					PendingBlock pb = new PendingBlock(destbuff, destbuff.length, startTimecode);
					this.addPendingBlock(pb);		
					int destbuffIndex=0;
					destbuff[12+destbuffIndex] = (byte) 0x18; // aggregate header
					destbuffIndex++;
					
					// The second pass uses the same parsing and stop rules, so it writes exactly
					// the fcount NALs measured above and fills destbuff to its end.
					index = 5;					
					while (index + 4 <= bufferlen)
					{
						int nlulen = BufferUtils.byteArrayToInt(buffer, index, 4);
						index += 4;
						if (nlulen > 0 && (index + nlulen <= bufferlen)){
							// write length
							BufferUtils.intToByteArray(nlulen, destbuff, 12 + destbuffIndex, 2);
							destbuffIndex += 2;
							System.arraycopy(buffer, index, destbuff, 12 + destbuffIndex, nlulen);
							destbuffIndex += nlulen;
							index += nlulen;
							if (index >= bufferlen){
								break;
							}
						}else{
							break;
						}						
					}					
					
				}else{
					// Per-NAL path: NALs over the limit are split unbalanced as in the multi mode,
					// and the rest are sent whole, one per packet.
					int index2 = 5;
					while (index2 + 4 <= bufferlen)
					{
						int nlulen = BufferUtils.byteArrayToInt(buffer, index2, 4);
						index2 += 4;
						if (nlulen > 0 && (index2 + nlulen <= bufferlen))
						{
							if (nlulen > maxPacketSize)
							{
								// fragment NAL
								int destbuffIndex = 1;
								int packetNumber = 0;

								byte etype = (byte) (buffer[index2] & 0xFF);

								do
								{
									int splitLen = maxPacketSize - 2;

									if ((destbuffIndex + splitLen) > nlulen)
									{
										splitLen = (nlulen - destbuffIndex);
									}

									byte[] destbuff = new byte[2 + 12 + splitLen];
									PendingBlock pb = new PendingBlock(destbuff, destbuff.length, startTimecode);
									this.addPendingBlock(pb);

									// FU-A indicator and header (start/end flags)
									destbuff[12] = (byte) ((etype & 0xFF & 0xE0) + 28);
									destbuff[12 + 1] = (byte) (((packetNumber == 0) ? 0x80 : 0) + ((destbuffIndex + splitLen >= nlulen) ? 0x40 : 0) + (etype & 0xFF & 0x1F));

									System.arraycopy(buffer, index2 + destbuffIndex, destbuff, 12 + 2, splitLen);

									packetNumber++;
									destbuffIndex += splitLen;
								}
								while (destbuffIndex < nlulen);

							}
							else
							{
								// write original nal
								byte[] destbuff = new byte[12 + nlulen];
								PendingBlock pb = new PendingBlock(destbuff, destbuff.length, startTimecode);
								this.addPendingBlock(pb);								
								System.arraycopy(buffer, index2, destbuff, 12, nlulen);								
							}
							index2 += nlulen;
							if (index2 >= bufferlen)
								break;
						}
						else
						{
							break;
						}
					}
				}
								
				length += writePendingBlocks(outs, ptrack, sdpTypeId);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerRFC3984H264.class).error(Base64.lastIndexOf("", 53 + 124)+e.toString());
			e.printStackTrace();
		}

		return length;
	}	
	
}
