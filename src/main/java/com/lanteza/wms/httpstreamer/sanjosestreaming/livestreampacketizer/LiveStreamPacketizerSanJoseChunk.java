/*
 * Gathers the byte blocks of one output chunk along with its timing, encryption settings, codec
 * info and per-media counters. Callers append blocks in output order with addBlock or the
 * addRTMPHeader and addRTMPFooter helpers, and size keeps a running byte total. addMDATHeader
 * reads that total to put an 8-byte length-and-type header at position 0. dataSize and the audio,
 * video and key-frame counters are separate from size and change only through their own inc and
 * set methods.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.ArrayList;
import java.util.List;

public class LiveStreamPacketizerSanJoseChunk
{
	private int chunkIndex = 0;
	private List<LiveStreamingSanJoseBlock> blockList = new ArrayList<LiveStreamingSanJoseBlock>();
	/**
	 * Running total of len over every block added or inserted. setSize and setBlockList each
	 * replace one side without recomputing the other.
	 */
	private int size = 0;
	/**
	 * Changes only through incDataSize or setDataSize, never through addBlock, so it can count
	 * fewer bytes than size.
	 */
	private int dataSize = 0;
	/**
	 * Stays -1 until setStartTimecode is called.
	 */
	private long startTimecode = -1;
	private long duration = 0;
	private boolean cacheable = false;
	private String encUrl = "";
	private byte[] encRepeaterBytes = null;
	private boolean writePAT = true;
	private int audioCount = 0;
	private int videoCount = 0;
	private int videoKeyCount = 0;
	private int streamMode = 1;
	private MediaCodecInfoAudio codecInfoAudio = null;
	private MediaCodecInfoVideo codecInfoVideo = null;
	private SanJoseTSHolder metaDataHolder = null;
	
	public LiveStreamPacketizerSanJoseChunk(int chunkIndex)
	{
		this.chunkIndex = chunkIndex;
	}

	public int getChunkIndex()
	{
		return chunkIndex;
	}

	public void addBlock(byte[] data, int offset, int len)
	{
		blockList.add(new LiveStreamingSanJoseBlock(data, offset, len));
		this.size += len;
	}

	/**
	 * Uses the same size accounting as addBlock but places the block at index pos, shifting later
	 * blocks down. If pos is outside 0 to the block count, List.add throws
	 * IndexOutOfBoundsException.
	 */
	public void insertBlock(int pos, byte[] data, int offset, int len)
	{
		blockList.add(pos,new LiveStreamingSanJoseBlock(data, offset, len));
		this.size += len;
	}

	public int getSize()
	{
		return size;
	}

	public void setSize(int size)
	{
		this.size = size;
	}

	public long getStartTimecode()
	{
		return startTimecode;
	}

	public void setStartTimecode(long startTimecode)
	{
		this.startTimecode = startTimecode;
	}

	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	public List<LiveStreamingSanJoseBlock> getBlockList()
	{
		return blockList;
	}

	public void setBlockList(List<LiveStreamingSanJoseBlock> blockList)
	{
		this.blockList = blockList;
	}

	public boolean isCacheable()
	{
		return cacheable;
	}

	public void setCacheable(boolean cacheable)
	{
		this.cacheable = cacheable;
	}

	public int getBlockCount()
	{
		return blockList.size();
	}

	public String getEncUrl()
	{
		return encUrl;
	}

	public void setEncUrl(String encUrl)
	{
		this.encUrl = encUrl;
	}

	public byte[] getEncRepeaterBytes()
	{
		return encRepeaterBytes;
	}

	public void setEncRepeaterBytes(byte[] encRepeaterBytes)
	{
		this.encRepeaterBytes = encRepeaterBytes;
	}

	public int getDataSize()
	{
		return dataSize;
	}

	public void setDataSize(int dataSize)
	{
		this.dataSize = dataSize;
	}

	public void incDataSize(int len)
	{
		this.dataSize += len;
	}

	public boolean isWritePAT()
	{
		return writePAT;
	}

	public void setWritePAT(boolean writePAT)
	{
		this.writePAT = writePAT;
	}

	public void incAudioCount()
	{
		audioCount++;
	}
	
	public void incVideoCount()
	{
		videoCount++;
	}

	public void incVideoKeyCount()
	{
		videoKeyCount++;
	}

	public int getAudioCount()
	{
		return audioCount;
	}

	public void setAudioCount(int audioCount)
	{
		this.audioCount = audioCount;
	}

	public int getVideoCount()
	{
		return videoCount;
	}

	public void setVideoCount(int videoCount)
	{
		this.videoCount = videoCount;
	}

	public int getVideoKeyCount()
	{
		return videoKeyCount;
	}

	public void setVideoKeyCount(int videoKeyCount)
	{
		this.videoKeyCount = videoKeyCount;
	}

	public int getStreamMode()
	{
		return streamMode;
	}

	public void setStreamMode(int streamMode)
	{
		this.streamMode = streamMode;
	}
	
	/**
	 * Builds an 11-byte block: one type byte, the low 24 bits of len big-endian, the low 24 bits
	 * of timecode big-endian followed by its bits 24–31, then three zero bytes. For len 300 and
	 * timecode 0x01020304, the bytes after the type are 00 01 2C, 02 03 04 01, 00 00 00.
	 */
	public void addRTMPHeader(int type, int len, long timecode)
	{
		byte[] data = new byte[11];
		int o = 0;
		data[o + 0] = (byte)type;
		o += 1;
		data[o + 0] = (byte)(0xff & (len >> 16));
		data[o + 1] = (byte)(0xff & (len >> 8));
		data[o + 2] = (byte)(0xff & len);
		o += 3;
		data[o + 0] = (byte)(0xff & (timecode >> 16));
		data[o + 1] = (byte)(0xff & (timecode >> 8));
		data[o + 2] = (byte)(0xff & timecode);
		data[o + 3] = (byte)(0xff & (timecode >> 24));
		o += 4;
		data[o + 0] = 0;
		data[o + 1] = 0;
		data[o + 2] = 0;
		o += 3;
		addBlock(data, 0, data.length);
	}

	/**
	 * Adds the 11 bytes written by addRTMPHeader to len, so passing the same len gives the full
	 * tagged length as 4 big-endian bytes. For example, 300 becomes 311, written as 00 00 01 37.
	 */
	public void addRTMPFooter(int len)
	{
		byte[] data = new byte[4];
		int o = 0;
		len += 11;
		data[o + 0] = (byte)(0xff & (len >> 24));
		data[o + 1] = (byte)(0xff & (len >> 16));
		data[o + 2] = (byte)(0xff & (len >> 8));
		data[o + 3] = (byte)(0xff & len);
		addBlock(data, 0, data.length);
	}

	/**
	 * Reads size only once, so call it after every payload block is in place. With 1000 bytes of
	 * blocks it writes 1008 into the first 4 bytes and takes 4 type bytes from FileChunk.equals.
	 * It then inserts the 8 bytes at index 0, and size becomes 1008, matching the written length.
	 */
	public void addMDATHeader()
	{

		byte[] data = new byte[8];

		// prepend mp4 header
		BufferUtils.intToByteArray(this.size + 8, data, 0, 4);
		System.arraycopy(FileChunk.equals(-27 - -6, "").getBytes(), 0, data, 4, 4);
		this.insertBlock(0,data, 0, data.length);
	}
	
	public MediaCodecInfoAudio getCodecInfoAudio()
	{
		return codecInfoAudio;
	}

	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio)
	{
		this.codecInfoAudio = codecInfoAudio;
	}

	public MediaCodecInfoVideo getCodecInfoVideo()
	{
		return codecInfoVideo;
	}

	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo)
	{
		this.codecInfoVideo = codecInfoVideo;
	}

	public SanJoseTSHolder getMetaDataHolder()
	{
		return metaDataHolder;
	}

	public void setMetaDataHolder(SanJoseTSHolder metaDataHolder)
	{
		this.metaDataHolder = metaDataHolder;
	}

}
