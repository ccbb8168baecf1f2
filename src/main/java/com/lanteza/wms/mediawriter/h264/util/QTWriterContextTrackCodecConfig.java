/*
 * Holds the codec setup for one track: raw H.264 and AAC configuration records, plus the video
 * size and audio rate and channel count derived from them or from an MP3 frame header, plus either
 * a list of data types or a pre-formatted byte block. Setting an H.264 or AAC config decodes it at
 * once and overwrites the matching size or audio fields, so whichever of a decode or an explicit
 * setter runs last wins. itemCount follows whichever of addDataType or setBytes was called last,
 * and setItemCount can override both.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;

import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class QTWriterContextTrackCodecConfig
{
	private byte[] h264CodecConfig = null;
	private byte[] aacCodecConfig = null;
	private H264CodecConfigInfo h264CodecConfigInfo = null;
	private AACFrame aacFrame = null;
	private byte[] bytes = null;

	/**
	 * getDataTypes hands out a copy, so this list only grows through addDataType.
	 */
	private List<String> dataTypes = new ArrayList<String>();

	/**
	 * -1 marks a video size that is not known yet; the audio fields default to 0 Hz and 2 channels
	 * until a config, an MP3 header or a setter replaces them.
	 */
	private int videoHeight = -1;
	private int videoWidth = -1;

	private int audioSampleRate = 0;
	private int audioChannelCount = 2;

	/**
	 * Starts at 1 before any data type or pre-formatted block is given.
	 */
	private int itemCount = 1;

	public void addDataType(String type)
	{
		dataTypes.add(type);
		itemCount = dataTypes.size();
	}

	public List<String> getDataTypes()
	{
		List<String> list = new ArrayList<String>();
		list.addAll(dataTypes);
		return list;
	}

	public boolean isPreFormatted()
	{
		return bytes != null;
	}

	public byte[] getBytes()
	{
		return bytes;
	}

	// counts the size-prefixed entries in the pre-formatted data
	private final int countEntries(byte[] bytes)
	{
		int entryCount = 0;
		int length = 0;

		// Each entry begins with a 4-byte size that covers the whole entry, so pos jumps by that
		// size; e.g. entries of 12 and 20 bytes in a 32-byte array move pos 0 to 12 to 32 and
		// count 2. A trailing fragment shorter than 4 bytes is not counted.
		for (int pos = 0; pos + 4 <= bytes.length;)
		{
			length = (int) BufferUtils.byteArrayToLong(bytes, pos, 4);
			pos += length;
			entryCount++;
			if (pos >= bytes.length)
				break;
		}

		return entryCount;
	}

	public void setBytes(byte[] bytes)
	{
		this.bytes = bytes;
		// Passing null clears the block but leaves itemCount at its previous value.
		if (bytes != null)
			this.itemCount = countEntries(bytes);
	}

	public H264CodecConfigInfo getH264CodecConfigInfo()
	{
		return h264CodecConfigInfo;
	}

	public void setH264CodecConfig(byte[] bytes)
	{
		h264CodecConfig = bytes;
		if (h264CodecConfig != null)
			h264CodecConfigInfo = H264Utils.decodeAVCC(h264CodecConfig);
		else
			h264CodecConfigInfo = null;

		// Width and height are only overwritten when decoding yields info, so clearing the config
		// with null keeps the last known size.
		if (h264CodecConfigInfo != null)
		{
			videoWidth = h264CodecConfigInfo.width;
			videoHeight = h264CodecConfigInfo.height;
			WMSLoggerFactory.getLogger(QTWriterContextTrackCodecConfig.class).debug(FileChunk.equals(-65 - 5, "")+h264CodecConfigInfo.toString());
		}
	}

	public void setAACCodecConfig(byte[] bytes)
	{
		aacCodecConfig = bytes;
		if (aacCodecConfig != null)
			aacFrame = AACUtils.decodeAACCodecConfig(aacCodecConfig, 0);
		else
			aacFrame = null;

		// As with H.264, a null or undecodable config leaves the channel count and sample rate
		// unchanged; decoding starts at offset 0 of the array.
		if (aacFrame != null)
		{
			audioChannelCount = aacFrame.getChannels();
			audioSampleRate = aacFrame.getSampleRate();
			WMSLoggerFactory.getLogger(QTWriterContextTrackCodecConfig.class).debug(Base64.lastIndexOf("", 249 / 43)+aacFrame.toString());
		}
	}

	public void extractAudioDataFromMP3Frame(byte[] buf)
	{
		try
		{
			MP3HeaderData headerData = new MP3HeaderData();
			int headerPos = MP3BufferedDecoder.syncHeader((byte) 0, buf, headerData);
			// A result of 0 is taken as no frame header found, and the audio fields stay as they
			// were.
			if (headerPos != 0)
			{
				MP3BufferedDecoder.decodeHeader(headerPos, 0, headerData);
				// In the MPEG audio header, channel mode 3 means mono; every other mode is counted
				// as two channels.
				audioChannelCount = (headerData.h_mode == 3) ? 1 : 2;
				audioSampleRate = MP3BufferedDecoder.frequency(headerData);

				WMSLoggerFactory.getLogger(QTWriterContextTrackCodecConfig.class).debug(Base64.lastIndexOf("", -18 - 25)+audioChannelCount+FileChunk.equals(19 * 15, "")+audioSampleRate);
			}
		}
		catch (Exception e)
		{
			// Any failure is logged and printed rather than thrown, so the fields keep whatever
			// values they had before the call.
			WMSLoggerFactory.getLogger(QTWriterContextTrackCodecConfig.class).error(Base64.lastIndexOf("", 535 / 79) + e.toString());
			e.printStackTrace();
		}

	}

	public byte[] getH264CodecConfig()
	{
		return h264CodecConfig;
	}

	public byte[] getAACCodecConfig()
	{
		return aacCodecConfig;
	}

	public int getVideoHeight()
	{
		return videoHeight;
	}

	public void setVideoHeight(int videoHeight)
	{
		this.videoHeight = videoHeight;
	}

	public int getVideoWidth()
	{
		return videoWidth;
	}

	public void setVideoWidth(int videoWidth)
	{
		this.videoWidth = videoWidth;
	}

	public int getAudioSampleRate()
	{
		return audioSampleRate;
	}

	public void setAudioSampleRate(int audioSampleRate)
	{
		this.audioSampleRate = audioSampleRate;
	}

	public int getAudioChannelCount()
	{
		return audioChannelCount;
	}

	public void setAudioChannelCount(int audioChannelCount)
	{
		this.audioChannelCount = audioChannelCount;
	}

	public int getItemCount()
	{
		return itemCount;
	}

	public void setItemCount(int itemCount)
	{
		this.itemCount = itemCount;
	}
}
