/*
 * Helpers for MPEG audio frames: mapping a layer to an object type, finding where a reliable run
 * of frames begins in a raw chunk, building an 18-byte wave-format header from a frame header, and
 * reading the layer bits. decodeFirstChunkMP3 does the heavy work in passes. It tries a header at
 * every byte position and groups the valid ones by their masked header word. It then links frames
 * in a group whose end meets another's start, and returns where the best-linked group starts. The
 * methods keep no state between calls.
 */
package com.lanteza.wms.media.mp3;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.shoutcast.ShoutCastDecoder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class MP3Utils
{
	/**
	 * Upper bound on accepted frame length in decodeFirstChunkMP3; a candidate whose computed size
	 * exceeds it is discarded as a false sync.
	 */
	public static final int LARGEST_FRAMESIZE = 2889;
	
	public static final int OBJECTTYPE_MPEG1_LAYER1 = 32;
	public static final int OBJECTTYPE_MPEG1_LAYER2 = 33;
	public static final int OBJECTTYPE_MPEG1_LAYER3 = 34;
	
	public static final String CODECSTR_MPEG1_LAYER1 = "";
	public static final String CODECSTR_MPEG1_LAYER2 = "";
	public static final String CODECSTR_MPEG1_LAYER3 = "";
	
	public static int layerToObjectType(int mp3layer)
	{
		// Any value other than 1, 2 or 3, including the -1 or 4 that getLayer can return, falls
		// back to the layer-3 type.
		int audioObjectType = OBJECTTYPE_MPEG1_LAYER3;
		switch(mp3layer)
		{
			case 1:
				audioObjectType = OBJECTTYPE_MPEG1_LAYER1;
				break;
			case 2:
				audioObjectType = OBJECTTYPE_MPEG1_LAYER2;
				break;
			case 3:
				audioObjectType = OBJECTTYPE_MPEG1_LAYER3;
				break;
		}
		return audioObjectType;		
	}

	/**
	 * Returns an offset relative to start, or -1 when no group has even one linked pair of frames;
	 * sourceId is used only in the debug log.
	 */
	public static int decodeFirstChunkMP3(byte data[], int start, long len, int sourceId)
	{
		int dataOffset = -1;
	
		byte header[] = new byte[4];		
		MP3HeaderData mp3Header = new MP3HeaderData();
		
		Map frameInfos = new HashMap();
		// One record per header group: offset is where the group was first seen, count and
		// offsetGood are filled by the linking pass, and offsets and framesizes are parallel lists
		// in scan order.
		class FrameInfo
		{
			public String info = null;
			public int count = 0;
			public int offset = 0;
			public int offsetGood = -1;
			public List offsets = new ArrayList();
			public Map offsetMap = new HashMap();
			public List framesizes = new ArrayList();
			
			public FrameInfo(int offset)
			{
				this.offset = offset;
			}
			
			public void addFrame(int frameOffset, int frameSize)
			{
				Integer frameOffsetObj = new Integer(frameOffset);
				offsets.add(frameOffsetObj);
				offsetMap.put(frameOffsetObj, frameOffsetObj);

				Integer frameSizeObj = new Integer(frameSize);
				framesizes.add(frameSizeObj);
			}
		}
		
		// optional preselected frame info; when not set, the one with the most chained frames is chosen
		FrameInfo frameInfoPreset = null;
		
		// Every byte position is tried, so a chunk that starts mid-frame still finds its first
		// header; i stops at len-5 so all four header bytes lie within len, and data must hold
		// start+len bytes.
		for(int i=0; i<(len-4); i++)
		{
			System.arraycopy(data, start+i, header, 0, 4);
			int mf=MP3BufferedDecoder.syncHeader((byte)0,header,mp3Header);
			if (mf != 0)
			{
				MP3BufferedDecoder.decodeHeader(mf, 0, mp3Header);
				int mp3frameLen = MP3BufferedDecoder.calculateFrameSize(mp3Header);
				int samplesPerFrame = MP3BufferedDecoder.samples_per_frame(mp3Header);
				int channelBitrate = mp3Header.bitrate_instant();
				
				// Headers with a non-positive size, bitrate or samples per frame, or a size above
				// LARGEST_FRAMESIZE, are dropped before grouping.
				if (mp3frameLen > 0 && mp3frameLen <= MP3Utils.LARGEST_FRAMESIZE && channelBitrate > 0 && samplesPerFrame > 0)
				{
					// Clearing the bits in 0x0007F3FF makes headers that differ only in those bits
					// share one key; the first header of a group sets its offset and info text.
					String key = Integer.toHexString(mf&~0x0007F3FF);
					
					FrameInfo frameInfo = null;					
					if (frameInfos.containsKey(key))
					{
						frameInfo = (FrameInfo)frameInfos.get(key);
					}
					else
					{
						frameInfo = new FrameInfo(i);	
						frameInfo.info =  FileChunk.equals(-33 - 42, "")+mp3frameLen+FileChunk.equals(43 - 37, "")+samplesPerFrame+Base64.lastIndexOf("", -65 - 14)+channelBitrate;
						frameInfos.put(key, frameInfo);						
					}
					
					if (frameInfo != null)
					{
						frameInfo.addFrame(i, mp3frameLen);
					}
				}
			}
		}
		
		for (String key : (Set<String>)frameInfos.keySet())
		{
			FrameInfo frameinfo = (FrameInfo)frameInfos.get(key);
			// The last frame of each group has no successor to test, hence size()-1.
			for(int x=0; x<(frameinfo.offsets.size()-1); x++)
			{
				Integer currentOffset = (Integer)frameinfo.offsets.get(x);
				Integer currentFrameSize = (Integer)frameinfo.framesizes.get(x);
				// The next frame is expected currentFrameSize+4 bytes later; for example, a frame
				// at 100 of size 414 links when the same group also holds a header at 518, and
				// offsetGood keeps the earliest such frame.
				Integer nextFrameOffset = new Integer(currentOffset+currentFrameSize+4);

				if (frameinfo.offsetMap.containsValue(nextFrameOffset))
				{
					frameinfo.count++;
					if (frameinfo.offsetGood == -1)
					{
						frameinfo.offsetGood = currentOffset;
					}
				}
			}
		}
		
		FrameInfo frameInfoMax = frameInfoPreset;
		if (frameInfoMax == null)
		{
			// Starting at 0 with a strict comparison means a group with no links is never chosen,
			// giving -1; among tied groups the one met first in HashMap order wins.
			int highestFrameNext = 0;
			for (String key : (Set<String>)frameInfos.keySet())
			{
				FrameInfo frameinfo = (FrameInfo)frameInfos.get(key);
				if (frameinfo.count > highestFrameNext)
				{
					frameInfoMax =  frameinfo;
					highestFrameNext = frameinfo.count;
				}
			}
		}
		
		if (frameInfoMax != null)
		{
			// A group picked by the loop always has a count above 0 and so a set offsetGood; the
			// first-seen offset only matters for a preset group without links.
			dataOffset = frameInfoMax.offsetGood == -1 ? frameInfoMax.offset : frameInfoMax.offsetGood;
			WMSLoggerFactory.getLogger(ShoutCastDecoder.class).debug(Base64.lastIndexOf("", 89 + 90)+frameInfoMax.info+Base64.lastIndexOf("", 59 * 17)+sourceId+FileChunk.equals(-48 - 42, "")+dataOffset+FileChunk.equals(919 / 227, "")+frameInfoMax.count+FileChunk.equals(61 * 13, "")+frameInfoPreset);
		}
		
		return dataOffset;
	}
	
	public static byte[] mp3FrameToWaveFormatEX(byte data[])
	{
		byte[] waveFormatExData = null;
		
		MP3HeaderData mp3Header = new MP3HeaderData();
		// Only the start of data is tested for sync; if it is not a valid header the method
		// returns null.
		int mf = MP3BufferedDecoder.syncHeader((byte)0,data,mp3Header);
		if (mf != 0)
		{
			// 18 bytes: format tag 2, channels 2, sample rate 4, average bytes per second 4, block
			// align 2, bits per sample 2, extra size 2.
			waveFormatExData = new byte[18];
			MP3BufferedDecoder.decodeHeader(mf, 0, mp3Header);
			
			int offset = 0;
			// Layers 1 and 2 get tag 0x50 and layer 3 gets 0x55, written low byte first.
			waveFormatExData[offset+0] = (byte) (mp3Header.h_layer < 3 ? 0x50 : 0x55);
			waveFormatExData[offset+1] = 0;
			offset+=2;
			
			int samplerate=MP3BufferedDecoder.frequency(mp3Header);
			
			MP3BufferedDecoder.samples_per_frame(mp3Header);
			
			int channels = 2;
			// Mode 3 is the only one that yields one channel; modes 0 to 2 and any other value
			// give two.
			switch (mp3Header.h_mode)
			{
			case 0:
			case 2:
			default:
				channels = 2;
				break;
			case 1:
				channels = 2;
				break;
			case 3:
				channels = 1;
				break;
			}
			BufferUtils.intToByteArray(channels, waveFormatExData, offset, 2, true); // nChannels
			offset+=2;
			BufferUtils.intToByteArray(samplerate, waveFormatExData, offset, 4, true); // samplerate
			offset+=4;
			// Average bytes per second and bits per sample stay 0 and block align is 1; none of
			// them are derived from the frame.
			BufferUtils.intToByteArray(0, waveFormatExData, offset, 4, true); // avgbytesPerSec
			offset+=4;
			waveFormatExData[offset+0] = 1;
			waveFormatExData[offset+1] = 0;
			offset+=2; // blockalign
			waveFormatExData[offset+0] = 0; // wBitsPerSample
			waveFormatExData[offset+1] = 0; // wBitsPerSample
			offset+=2;
			BufferUtils.intToByteArray(0, waveFormatExData, offset, 2, true); // cbSize
			offset+=2;
		}
		
		return waveFormatExData;
	}

	public static int getLayer(byte data[], int offset, int size)
	{
		int layer = -1;
		
		if (size >= 2)
		{
			// Bits 1 and 2 of the second header byte are subtracted from 4, so field values 1, 2
			// and 3 give layers 3, 2 and 1, and 0 gives 4; for example, 0xFB yields field 1 and
			// layer 3. Fewer than two bytes returns -1.
			int mpegVersion = 4 - ((data[offset+1] >> 1) & 3);
			layer = mpegVersion;
		}
		
		return layer;
	}
	
}
