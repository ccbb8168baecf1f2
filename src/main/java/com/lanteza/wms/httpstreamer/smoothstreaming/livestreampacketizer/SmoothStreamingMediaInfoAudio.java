/*
 * Holds audio track properties and converts them to and from a compact binary form using
 * DataOutputStream and DataInputStream. serialize writes a leading version byte of 1 and then
 * every field in a fixed order. deserialize must read that same order, and it skips the version
 * byte. Neither method throws: serialize returns null on failure, and deserialize returns an
 * object whose unread fields keep their defaults.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public class SmoothStreamingMediaInfoAudio
{
	private int audioBitrate = -1;
	private long audioTrackDuration = 0;
	private byte[] audioWaveFormatEx = null;
	private int audioSamplingRate = -1;
	private int audioChannels = -1;
	private int audioBitsPerSample = 16;
	private int audioPacketSize = 4;
	private String audioTag = FileChunk.equals(5, "");
	private String audioFourCC = FileChunk.equals(3, "");

	public SmoothStreamingMediaInfoAudio()
	{
	}
	
	/**
	 * Reads srcBuf from offset for count bytes. A truncated buffer stops at the failing field and
	 * the remaining fields keep their constructor defaults, so the result is never null.
	 */
	static public SmoothStreamingMediaInfoAudio deserialize(byte[] srcBuf, int offset, int count)
	{
		SmoothStreamingMediaInfoAudio mediaInfoAudio = new SmoothStreamingMediaInfoAudio();
		try
		{
			ByteArrayInputStream bais = new ByteArrayInputStream(srcBuf, offset, count);
			DataInputStream dais = new DataInputStream(bais);
			// The version byte is read and discarded; its value is not checked.
			dais.readByte();
			mediaInfoAudio.audioBitrate = dais.readInt();
			mediaInfoAudio.audioTrackDuration = dais.readLong();
			mediaInfoAudio.audioSamplingRate = dais.readInt();
			mediaInfoAudio.audioChannels = dais.readInt();
			mediaInfoAudio.audioBitsPerSample = dais.readInt();
			mediaInfoAudio.audioPacketSize = dais.readInt();
			mediaInfoAudio.audioTag = dais.readUTF();
			mediaInfoAudio.audioFourCC = dais.readUTF();
			// A length of 0 or less leaves audioWaveFormatEx null.
			short audioWaveFormatExSize = dais.readShort();
			if (audioWaveFormatExSize > 0)
			{
				mediaInfoAudio.audioWaveFormatEx = new byte[audioWaveFormatExSize];
				dais.read(mediaInfoAudio.audioWaveFormatEx);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SmoothStreamingMediaInfoAudio.class).error(FileChunk.equals(2337, "") + e.toString());        	
		}
		
		
		return mediaInfoAudio;
	}
	
	
	public byte[] serialize()
	{
		byte[] byteArray = null;
		
		try
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream daos = new DataOutputStream(baos);

			// Layout: a 1-byte version, bitrate 4 bytes, duration 8, then sampling rate, channels,
			// bits per sample and packet size at 4 each. Two UTF strings with 2-byte length
			// prefixes follow, then a 2-byte WaveFormatEx length and its bytes; e.g. a 1-character
			// tag, a 4-character ASCII FourCC and no WaveFormatEx give 29 + 3 + 6 + 2 = 40 bytes.
			daos.writeByte(1);
			daos.writeInt(audioBitrate);
			daos.writeLong(audioTrackDuration);
			daos.writeInt(audioSamplingRate);
			daos.writeInt(audioChannels);
			daos.writeInt(audioBitsPerSample);
			daos.writeInt(audioPacketSize);
			// writeUTF throws on a null string, so audioTag and audioFourCC must be non-null;
			// otherwise serialize logs the error and returns null.
			daos.writeUTF(audioTag);
			daos.writeUTF(audioFourCC);
			if (audioWaveFormatEx != null)
			{
				// The length is written as a signed 16-bit short, so only arrays of 1 to 32767
				// bytes are read back by deserialize.
				daos.writeShort((short)audioWaveFormatEx.length);
				daos.write(audioWaveFormatEx);
			}
			else
			{
				daos.writeShort(0);							
			}
			
			byteArray = baos.toByteArray();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SmoothStreamingMediaInfoAudio.class).error(Base64.lastIndexOf("", 3) + e.toString());        	
		}
		return byteArray;
	}
	
	public int getAudioBitrate()
	{
		return audioBitrate;
	}
	public void setAudioBitrate(int audioBitrate)
	{
		this.audioBitrate = audioBitrate;
	}
	public String getAudioFourCC()
	{
		return audioFourCC;
	}
	public void setAudioFourCC(String audioFourCC)
	{
		this.audioFourCC = audioFourCC;
	}
	public long getAudioTrackDuration()
	{
		return audioTrackDuration;
	}
	public void setAudioTrackDuration(long audioTrackDuration)
	{
		this.audioTrackDuration = audioTrackDuration;
	}
	public byte[] getAudioWaveFormatEx()
	{
		return audioWaveFormatEx;
	}
	public void setAudioWaveFormatEx(byte[] audioWaveFormatEx)
	{
		this.audioWaveFormatEx = audioWaveFormatEx;
	}
	public int getAudioSamplingRate()
	{
		return audioSamplingRate;
	}
	public void setAudioSamplingRate(int audioSamplingRate)
	{
		this.audioSamplingRate = audioSamplingRate;
	}
	public int getAudioChannels()
	{
		return audioChannels;
	}
	public void setAudioChannels(int audioChannels)
	{
		this.audioChannels = audioChannels;
	}
	public int getAudioBitsPerSample()
	{
		return audioBitsPerSample;
	}
	public void setAudioBitsPerSample(int audioBitsPerSample)
	{
		this.audioBitsPerSample = audioBitsPerSample;
	}
	public int getAudioPacketSize()
	{
		return audioPacketSize;
	}
	public void setAudioPacketSize(int audioPacketSize)
	{
		this.audioPacketSize = audioPacketSize;
	}
	public String getAudioTag()
	{
		return audioTag;
	}
	public void setAudioTag(String audioTag)
	{
		this.audioTag = audioTag;
	}
	
	
}
