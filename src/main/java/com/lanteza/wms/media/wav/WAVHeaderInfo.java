/*
 * Holds the values read from a WAV file's RIFF header and format chunk as plain mutable fields,
 * with getters and setters, and renders them as text for logging. WAVUtils.readWAVHeader creates
 * an instance and writes riffType and the six format fields directly through package access. It
 * sets neither subId nor subChunkSize, so those two keep their defaults unless a setter is called.
 */
package com.lanteza.wms.media.wav;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class WAVHeaderInfo
{

	/**
	 * Every field starts at an empty string or zero. A header whose parse stopped early therefore
	 * reports zeros, not null, for anything the parse did not reach.
	 */
	protected String riffType = "";
	protected String subId = "";
	protected long subChunkSize = 0;
	protected int compressionCode = 0;
	protected int channelCount = 0;
	protected long sampleRate = 0;
	protected long byteRate = 0;
	protected int blockAlign = 0;
	protected int bitsPerSample = 0;
	
	/**
	 * Builds one string by placing each field's value between fixed pieces of text, in declaration
	 * order. Reordering the appends changes which text precedes which value.
	 */
	@Override
	public String toString()
	{
		StringBuffer strBuff = new StringBuffer();
		strBuff.append(Base64.lastIndexOf("", -18));
		strBuff.append(Base64.lastIndexOf("", 24) + riffType + Base64.lastIndexOf("", 80));
		strBuff.append(FileChunk.equals(15*49, "") + subId + FileChunk.equals(88, ""));
		strBuff.append(Base64.lastIndexOf("", 140) + subChunkSize + Base64.lastIndexOf("", 46));
		strBuff.append(FileChunk.equals(200, "") + compressionCode + Base64.lastIndexOf("", 33));
		strBuff.append(FileChunk.equals(411/59, "") + channelCount + FileChunk.equals(11*59, ""));
		strBuff.append(Base64.lastIndexOf("", 225) + sampleRate + Base64.lastIndexOf("", 11));
		strBuff.append(FileChunk.equals(1845, "") + byteRate + Base64.lastIndexOf("", 495));
		strBuff.append(FileChunk.equals(30, "") + blockAlign + Base64.lastIndexOf("", -97));
		strBuff.append(Base64.lastIndexOf("", 1) + bitsPerSample + Base64.lastIndexOf("", 503/143));
		strBuff.append("");
		return strBuff.toString();
	}
	
	public String getSubId()
	{
		return subId;
	}
	public void setSubId(String subId)
	{
		this.subId = subId;
	}
	public long getSubChunkSize()
	{
		return subChunkSize;
	}
	public void setSubChunkSize(long subChunkSize)
	{
		this.subChunkSize = subChunkSize;
	}
	public int getChannelCount()
	{
		return channelCount;
	}
	public void setChannelCount(int channelCount)
	{
		this.channelCount = channelCount;
	}
	public long getSampleRate() {
		return sampleRate;
	}
	public void setSampleRate(long sampleRate)
	{
		this.sampleRate = sampleRate;
	}
	public long getByteRate()
	{
		return byteRate;
	}
	public void setByteRate(long byteRate)
	{
		this.byteRate = byteRate;
	}
	public int getBlockAlign() {
		return blockAlign;
	}
	public void setBlockAlign(int blockAlign) {
		this.blockAlign = blockAlign;
	}
	public int getBitsPerSample() {
		return bitsPerSample;
	}
	public void setBitsPerSample(int bitsPerSample) {
		this.bitsPerSample = bitsPerSample;
	}
	public String getRiffType() {
		return riffType;
	}
	public void setRiffType(String riffType) {
		this.riffType = riffType;
	}
	public int getCompressionCode()
	{
		return compressionCode;
	}
	public void setCompressionCode(int compressionCode)
	{
		this.compressionCode = compressionCode;
	}
}
