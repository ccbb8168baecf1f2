/*
 * Finds MPEG-2 start codes (00 00 01 followed by a code byte) in raw buffers and RTP payloads and
 * acts on what follows them. decodeConfigBytes turns a sequence header and the extension right
 * after it into an MPEG2CodecConfigInfo. extractCodecBytes cuts those header units out of a packet
 * as contiguous bytes that decodeConfigBytes can scan. The formatPacket overload taking a timecode
 * splits a payload into one packet per picture, setting each frame type from the picture coding
 * type and assigning decode and presentation times; the other overload classifies by the first
 * picture only, and debugPacket prints the start codes it finds.
 */
package com.lanteza.wms.media.mpeg2;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.rtp.depacketizer.RTPPacket;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MPEG2Utils
{
	/**
	 * Indexed by the 4-bit aspect code, with each row read as {numerator, denominator}. Codes past
	 * its end are left unmapped.
	 */
	public static final int[][] ff_mpeg2_aspect = {
	};

	public static final double[] ff_mpeg1_aspect = {
		0.0, /* forbidden */

		1.0,
		0.6735,
		0.7031,
		0.7615,
		0.8055,
		0.8437,
		0.8935,
		0.9157,
		0.9815,
		1.0255,
		1.0695,
		1.0950,
		1.1575,
		1.2015,
	};

	/**
	 * Indexed by the 4-bit frame-rate code, with each row read as {numerator, denominator}; the
	 * rate is numerator/denominator frames per second.
	 */
	public static final int[][]	ff_frame_rate_tab = {
	};
	
	static long lastTimecode = -1;

	/**
	 * Parses the MPEG-2 sequence header (and a following sequence extension) found in the given bytes.
	 * @param configBytes source buffer
	 * @param offset start of the data in the buffer
	 * @param len length of the data
	 * @return MPEG2CodecConfigInfo with the decoded values
	 */
	public static MPEG2CodecConfigInfo decodeConfigBytes(byte[] configBytes, int offset, int len)
	{
		MPEG2CodecConfigInfo configInfo = new MPEG2CodecConfigInfo();

		// Stops short of the end so the four start-code bytes lie inside len. Every 0xB3 code
		// found is parsed, so a later sequence header overwrites values taken from an earlier one.
		for(int i=0;i<len-5;i++)
		{
			if (configBytes[i+offset+0] != 0 || configBytes[i+offset+1] != 0 || configBytes[i+offset+2] != 1)
				continue;
			
			int codeByte = ((int)configBytes[i+offset+3] &0xff);
			if(codeByte == 0xb3)
			{
				// Counts the bytes from just past the start code up to offset+len. They are copied
				// out so the bit reader begins at the header's first field.
				int _len = len - (i+4);
				if(_len <= 0)
					break;

				byte[] codecBytes = new byte[_len];
				System.arraycopy(configBytes, i+offset+4, codecBytes, 0, codecBytes.length);

				BitReader br =  new BitReader(codecBytes);
				// Reads the fields in MPEG-2 sequence header order: 12-bit horizontal and vertical
				// size, then the 4-bit aspect and frame-rate codes.
				configInfo.frameWidth = br.getInt(12);
				configInfo.frameHeight = br.getInt(12);
				configInfo.aspect_ratio_info = br.getInt(4);
				if(configInfo.aspect_ratio_info < MPEG2Utils.ff_mpeg2_aspect.length)
				{
					configInfo.aspect_num = MPEG2Utils.ff_mpeg2_aspect[configInfo.aspect_ratio_info][0];
					configInfo.aspect_den = MPEG2Utils.ff_mpeg2_aspect[configInfo.aspect_ratio_info][1];
				}
				
				configInfo.frame_rate_index = br.getInt(4);
				if(configInfo.frame_rate_index < MPEG2Utils.ff_frame_rate_tab.length && MPEG2Utils.ff_frame_rate_tab[configInfo.frame_rate_index][1] > 0)
					configInfo.frameRate = (double)MPEG2Utils.ff_frame_rate_tab[configInfo.frame_rate_index][0]/(double)MPEG2Utils.ff_frame_rate_tab[configInfo.frame_rate_index][1];
				
				// Skips the 18-bit bit rate, a marker bit and the 10-bit VBV buffer size (29 bits
				// in all), then the constrained-parameters flag.
				br.skip(29);
				br.skip(1);

				// When a load-matrix flag is set, a 64-entry 8-bit quantiser matrix follows it.
				// That matrix must be skipped to reach the next flag and then the end of the
				// header.
				if(br.getInt(1) > 0)
				{
					br.skip(64*8);
				}

				if(br.getInt(1) > 0)
				{
					br.skip(64*8);
				}

				// With no bits left, no extension can follow. The break ends the whole scan, not
				// just this header.
				if(br.remaining() <= 0)
					break;
				
				// first half of the next start code
				br.getInt(16);
				// Only the low 16 bits of the 32-bit code are compared, and the extension is
				// expected to begin right after the header bits. 0x1B5 is the extension start
				// code.
				int start_code_ext = br.getInt(16);
				if(start_code_ext == 0x1b5)
				{
					// Skips the 4-bit extension identifier. The escape bit, 3-bit profile, 4-bit
					// level and progressive flag follow, then the 2-bit chroma format, which is
					// skipped.
					br.skip(4);
					configInfo.escx = br.getInt(1);
					configInfo.profile = br.getInt(3);
					configInfo.level = br.getInt(4);
					configInfo.progressive = br.getInt(1) > 0;
					br.skip(2);
					// The 2-bit size extensions become bits 12 and 13 of the size. For example, a
					// width of 720 (0x2D0) with extension 1 becomes 0x12D0, which is 4816.
					int horiz_size_ext = br.getInt(2);
					if(horiz_size_ext > 0)
						configInfo.frameWidth = horiz_size_ext<<12 | configInfo.frameWidth;					
					int vert_size_ext = br.getInt(2);
					if(vert_size_ext > 0)
						configInfo.frameHeight = vert_size_ext<<12 | configInfo.frameHeight;
				}
			}
		}

		configInfo.displayWidth = configInfo.frameWidth;
		configInfo.displayHeight = configInfo.frameHeight;

		// Without both aspect terms, the display size stays equal to the coded size. Otherwise
		// width is derived from height with truncating division: height 576 with 16/9 gives
		// 576*16/9 = 1024.
		if(configInfo.aspect_num > 0 && configInfo.aspect_den > 0)
		{
			configInfo.displayWidth = (configInfo.displayHeight * configInfo.aspect_num)/configInfo.aspect_den;
		}
		
		return configInfo;
	}

	/**
	 * Extracts the sequence header and the sequence extension that follows it from the RTPPacket payload.
	 * @param rtpPacket RTPPacket
	 * @return byte[] containing the header bytes, or null if no sequence header was found
	 */
	public static byte[] extractCodecBytes(RTPPacket rtpPacket)
	{
		int sz = rtpPacket.getSize();
		byte[] buf = rtpPacket.toArray();
		if (buf == null)
			return null;

		// Holds the offset of the last boundary start code seen; each unit runs from one boundary
		// to the next.
		int prevPos = -1;
		boolean foundFrameHeader = false;

		List<RTPPacketFragment> sourceFrags = new ArrayList<RTPPacketFragment>();
		int foundDataLen = 0;
		// True when the unit just handled was a sequence header, so that an extension unit
		// directly after it is also kept.
		boolean lastWasHeader = false;
		for(int i=0;i<sz-5;i++)
		{
			if (buf[i+0] != 0 || buf[i+1] != 0 || buf[i+2] != 1)
				continue;
			
			// Only these codes end a unit: 0xB0 to 0xBF (the mask ignores sign extension of the
			// byte), picture code 0x00 and slice codes 0x01 and 0xAF. Other start codes stay
			// inside the current unit.
			if(((int)buf[i+3] &0xf0) == 0xb0 || buf[i+3] == 0x00 || buf[i+3] == 0x01 || buf[i+3] == (byte)0xaf)
			{
				if (prevPos >= 0)
				{
					// Keeps the unit ending at i when it is a sequence header (0xB3), or an
					// extension (0xB5) directly after one. For example, units B3, B5, B8, 00 keep
					// the B3 and B5 bytes; a second B5 would be dropped because lastWasHeader is
					// false after the first.
					if(buf[prevPos+0] == 0 && buf[prevPos+1] == 0 && buf[prevPos+2] == 1 && (((int)buf[prevPos+3] &0xff) == 0xb3 || ((int)buf[prevPos+3] &0xff) == 0xb5))
					{
						if(((int)buf[prevPos+3] &0xff) == 0xb3)
						{
							foundFrameHeader = true;
						}
						
						if(((int)buf[prevPos+3] &0xff) == 0xb3 || lastWasHeader)
						{
							sourceFrags.add(new RTPPacketFragment(buf, prevPos, i-prevPos));
							foundDataLen += (i - prevPos);
						}
								
						lastWasHeader = ((int)buf[prevPos+3] &0xff) == 0xb3;
					}
					else
					{
						lastWasHeader = false;
					}
				}
				prevPos= i;
			}
		}

		// The last boundary has no successor, so its unit runs to the end of the payload.
		int endPos = sz;
		if (prevPos >= 0)
		{
			if(buf[prevPos+0] == 0 && buf[prevPos+1] == 0 && buf[prevPos+2] == 1 && (((int)buf[prevPos+3] &0xff) == 0xb3 || ((int)buf[prevPos+3] &0xff) == 0xb5))
			{
				if(((int)buf[prevPos+3] &0xff) == 0xb3)
					foundFrameHeader = true;

				if(((int)buf[prevPos+3] &0xff) == 0xb3 || lastWasHeader)
				{
					sourceFrags.add(new RTPPacketFragment(buf, prevPos, endPos-prevPos));
					foundDataLen += (endPos - prevPos);
				}
			}
		}

		byte[] codecBytes = null;

		// Copies the kept units back to back in payload order. Null is returned when no sequence
		// header was found.
		if(foundFrameHeader && sourceFrags.size() >= 1)
		{
			codecBytes = new byte[foundDataLen];
			int newPos = 0;
			for(RTPPacketFragment sourceFrag : sourceFrags)
			{
				System.arraycopy(sourceFrag.getBuffer(), sourceFrag.getOffset(), codecBytes, newPos, sourceFrag.getLen());
				newPos+=sourceFrag.getLen();
			}
		}
		
		return codecBytes;
	}

	public static void debugPacket(RTPPacket rtpPacket)
	{
		int sz = rtpPacket.getSize();
		byte[] buf = rtpPacket.toArray();
		if (buf == null)
			return;
		
		// Keys are the four start-code bytes 00 00 01 xx taken as one number, compared with
		// byteArrayToLong at each offset.
		Map<Long, String> codeMap = new HashMap<Long, String>();
		codeMap.put((long)0x1b7, FileChunk.equals(-38+49, ""));
		codeMap.put((long)0x1b3, Base64.lastIndexOf("", 11*27));
		codeMap.put((long)0x1b8, Base64.lastIndexOf("", 311/95));
		codeMap.put((long)0x100, Base64.lastIndexOf("", 738/204));
		codeMap.put((long)0x101, Base64.lastIndexOf("", 33*33));
		codeMap.put((long)0x1af, FileChunk.equals(9*3, ""));
		codeMap.put((long)0x1b5, FileChunk.equals(23*3, ""));
		codeMap.put((long)0x1b2, FileChunk.equals(283/86, ""));
		
		StringBuffer sb = new StringBuffer();
		
		sb.append(Base64.lastIndexOf("", 45*37)+rtpPacket.getTimecode()+Base64.lastIndexOf("", 47*39)+rtpPacket.getTimeoffset()+Base64.lastIndexOf("", -56- -32));
		// 1 = key frame, 2 = inter frame, 3 = disposable inter frame
		int frameType = 2;
		// Tries every offset, so each listed start code is printed with its byte offset.
		for(int i=0;i<sz-3;i++)
		{
			long key = BufferUtils.byteArrayToLong(buf, i, 4);
			String name = codeMap.get(key);
			if(name != null)
			{
				sb.append(name+FileChunk.equals(63*11, "")+i+"\n");
			}
			
			if(buf[i+0] == 0 && buf[i+1] == 0 && buf[i+2] == 1)
			{
				// Handles a picture start code. Skipping the 10-bit temporal reference leaves the
				// 3-bit picture coding type: 1 marks a key frame, and 3 or 4 a disposable frame.
				// The last such picture decides the printed type, and any other value leaves it
				// unchanged.
				if(buf[i+3] == 0)
				{
					BitReader br =  new BitReader(buf, i+4, buf.length-(i+4));
					br.skip(10);
					int ft = br.getInt(3);
					if(ft == 1)
						frameType = 1;					
					else if(ft == 3 || ft == 4)
						frameType = 3;					
				}
			}
		}
		
		sb.append(FileChunk.equals(-59- -26, ""));
		// Puts the frame type name in place of a marker in the built text, since the type is only
		// known after the scan.
		System.out.println(sb.toString().replace(Base64.lastIndexOf("", 62+101), FLVUtils.frameTypeToString(frameType)));
	}

	public static List<RTPPacket> formatPacket(RTPPacket rtpPacket, long timecodeMillis)
	{
		List<RTPPacket> outPackets = new ArrayList<RTPPacket>();

		int sz = rtpPacket.getSize();
		byte[] buf = rtpPacket.toArray();
		if (buf == null)
			return outPackets;		

		// 1 = key frame, 2 = inter frame, 3 = disposable inter frame
		int frameType = 2;
		int frameCnt = 0;
		int frameRate_n = 0;
		int frameRate_d = 0;
		int prevPos = 0;

		boolean foundHeader = false;
		int headerPos = -1;
		
		// Steps three bytes at a time. Any 00 00 01 code has one byte at a sampled index, and that
		// byte is 0 or 1, so looking back up to two bytes finds the code's first byte. For
		// example, a code at 7 to 9 is sampled at 9, j=2 moves i to 7, and the scan resumes at 10.
		for(int i=0;i<sz-3;i+=3)
		{
			if((buf[i]&0xff) <= 1)
			{
				// look back up to two bytes for the start of a 00 00 01 start code
				foundHeader = false;
				for(int j=0;j<=2;j++)
				{
					if(i-j < 0)
						break;
					
					if (buf[i-j+0] != 0 || buf[i-j+1] != 0 || buf[i-j+2] != 1)
						continue;
					foundHeader = true;
					i-=j;
					break;
				}
				if(!foundHeader)
					continue;

				// Byte i+7 carries the frame-rate code in its low nibble, after the two 12-bit
				// sizes in bytes i+4 to i+6 and the aspect code in its own high nibble.
				if(buf[i+0] == 0 && buf[i+1] == 0 && buf[i+2] == 1 && buf[i+3] == (byte)0xb3)
				{
					if(sz-i >= 8)
					{
						int frame_rate_index = buf[i+7] & 0x0f;
						if(frame_rate_index < ff_frame_rate_tab.length)
						{
							frameRate_n = ff_frame_rate_tab[frame_rate_index][0];
							frameRate_d = ff_frame_rate_tab[frame_rate_index][1];
						}
					}

					// Remembered so that the next emitted slice begins at this sequence header
					// instead of at the previous picture start.
					headerPos = i;
				}

				if(buf[i+0] == 0 && buf[i+1] == 0 && buf[i+2] == 1 && buf[i+3] == 0x00)
				{
					int nextFrameType = 2;
					if(sz-i >= 6)
					{
						// Byte i+5 holds the last two temporal-reference bits followed by the
						// 3-bit picture coding type. Shifting by 3 and masking with 7 gives that
						// type: 1 is a key frame, 3 or 4 disposable, anything else an inter frame.
						int temporal_reference = (int)(buf[i+5]);
						temporal_reference = (temporal_reference>>3) & 0x07;
						if(temporal_reference == 1)
							nextFrameType = 1;					
						else if(temporal_reference == 3 || temporal_reference == 4)
							nextFrameType = 3;
					}

					// Each picture start after the first closes the previous picture. Its bytes
					// from prevPos up to i go out as a cloned packet with the previous picture's
					// type, because frameType is updated only afterwards.
					frameCnt++;
					if(frameCnt > 1)
					{
						RTPPacket frameRTPPacket = rtpPacket.clone();

						if(headerPos >= 0)
							prevPos = headerPos;
						headerPos = -1;

						frameRTPPacket.setFrameType(frameType);
						frameRTPPacket.clearFragments();
						frameRTPPacket.addFragment(new RTPPacketFragment(buf, prevPos, i-prevPos));
						outPackets.add(frameRTPPacket);
					}

					frameType = nextFrameType;
					prevPos = i;				
				}
			}
		}

		// With one picture, the input packet is reused with its whole payload, including bytes
		// before the picture. With none, the returned list is empty.
		if(frameCnt == 1)
		{
			rtpPacket.setFrameType(frameType);

			rtpPacket.clearFragments();
			rtpPacket.addFragment(new RTPPacketFragment(buf, 0, sz));

			outPackets.add(rtpPacket);		
		}
		else if(frameCnt > 1)
		{
			// The last picture runs to the end of the payload.
			RTPPacket frameRTPPacket = rtpPacket.clone();
			
			frameRTPPacket.setFrameType(frameType);
			frameRTPPacket.clearFragments();
			frameRTPPacket.addFragment(new RTPPacketFragment(buf, prevPos, sz-prevPos));
	
			outPackets.add(frameRTPPacket);	
			
			// Falls back to 25 frames per second when no usable rate code was seen.
			if(frameRate_n <= 0 || frameRate_d <= 0)
			{
				frameRate_n = 25;
				frameRate_d = 1;
			}
			
			int inFrameCnt = 0;
			// Walks back from the last packet to index 1; index 0 keeps the clone's timecode.
			// Decode times step one frame per index. Disposable frames present at decode time,
			// while others present after the disposable run that follows them. For I,P,B,B at
			// 25/1, both B frames get offset 0 and a count of 2, then P gets pts =
			// timecode+(1+2+1)*40 = 160 against dts 40, an offset of 120.
			for(int i=outPackets.size()-1;i>=1; i--)
			{
				RTPPacket cp = outPackets.get(i);
				int ft = cp.getFrameType();
				long pts = 0;
				long dts = timecodeMillis + (frameRate_d * i * 1000) / frameRate_n;
				if(ft == 3)
				{
					pts = dts;
					inFrameCnt += 1;						
				}
				else
				{
					pts = timecodeMillis + (frameRate_d * (i + (inFrameCnt>0?inFrameCnt+1:0)) * 1000) / frameRate_n;
					inFrameCnt = 0;
				}
				
				cp.setTimecodeMillis(dts);
				cp.setTimeoffset(pts-dts);
			}
		}

		return outPackets;
	}	

	/**
	 * Sets the frame type from the first picture header and replaces the fragments with the whole payload.
	 * @param rtpPacket RTPPacket
	 * @return boolean true if successful
	 */
	public static boolean formatPacket(RTPPacket rtpPacket, byte[] prevLastNALUnit)
	{
		int sz = rtpPacket.getSize();
		byte[] buf = rtpPacket.toArray();
		if (buf == null)
			return false;

		// 1 = key frame, 2 = inter frame, 3 = disposable inter frame
		int frameType = 2;
		// Only the first picture start code is examined. If none is found, the packet is marked as
		// an inter frame (2).
		for(int i=0;i<sz-5;i++)
		{
			if(buf[i+0] != 0 || buf[i+1] != 0 || buf[i+2] != 1 || buf[i+3] != 0)
				continue;

			if(sz-i >= 6)
			{
				int temporal_reference = (int)(buf[i+5]);
				temporal_reference = (temporal_reference>>3) & 0x07;
				if(temporal_reference == 1)
					frameType = 1;					
				else if(temporal_reference == 3 || temporal_reference == 4)
					frameType = 3;	
			}

			break;
		}

		// Replaces the fragments with one covering the whole payload; true is returned whenever
		// the payload array exists.
		rtpPacket.setFrameType(frameType);
		rtpPacket.clearFragments();
		rtpPacket.addFragment(new RTPPacketFragment(buf, 0, sz));

		return true;
	}
	
}
