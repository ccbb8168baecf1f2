/*
 * Holds video track properties and converts them to and from a versioned binary form. serialize
 * always writes version 2, which adds display width and height after the codec private data.
 * deserialize also accepts version 1 data, where the display size falls back to the coded width
 * and height. Both methods catch all exceptions: serialize then returns null, and deserialize
 * returns the fields read so far.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public class SmoothStreamingMediaInfoVideo
{
	private int videoBitrate = -1;
	private int videoWidth = -1;
	private int videoHeight = -1;
	private int displayWidth = -1;
	private int displayHeight = -1;
	private long videoTrackDuration = 0L;
	private String videoFourCC = "";
	private byte[] videoCodecPrivateData = null;

	public SmoothStreamingMediaInfoVideo()
	{
	}
	
	static public SmoothStreamingMediaInfoVideo deserialize(byte[] srcBuf, int offset, int count)
	{
		SmoothStreamingMediaInfoVideo mediaInfoVideo = new SmoothStreamingMediaInfoVideo();
		try
		{
			ByteArrayInputStream bais = new ByteArrayInputStream(srcBuf, offset, count);
			DataInputStream dais = new DataInputStream(bais);
			// Unlike the audio reader, this keeps the version byte, because it decides whether
			// display dimensions follow.
			byte mediaInfoType = dais.readByte();
			mediaInfoVideo.videoBitrate = dais.readInt();
			mediaInfoVideo.videoWidth = dais.readInt();
			// The display size starts as the coded size and is replaced only when the data is
			// version 2 or later.
			mediaInfoVideo.displayWidth = mediaInfoVideo.videoWidth;
			mediaInfoVideo.videoHeight = dais.readInt();
			mediaInfoVideo.displayHeight = mediaInfoVideo.videoHeight;
			mediaInfoVideo.videoTrackDuration = dais.readLong();
			mediaInfoVideo.videoFourCC = dais.readUTF();
			short videoCodecPrivateDataSize = dais.readShort();
			// A length of 0 or less leaves videoCodecPrivateData null.
			if (videoCodecPrivateDataSize > 0)
			{
				mediaInfoVideo.videoCodecPrivateData = new byte[videoCodecPrivateDataSize];
				dais.read(mediaInfoVideo.videoCodecPrivateData);
			}
			// Newer versions carry explicit display dimensions
			if (mediaInfoType > 1)
			{
				mediaInfoVideo.displayWidth = dais.readInt();
				mediaInfoVideo.displayHeight = dais.readInt();
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SmoothStreamingMediaInfoVideo.class).error(Base64.lastIndexOf("", 6) + e.toString());        	
		}
		
		
		return mediaInfoVideo;
	}
	
	
	public byte[] serialize()
	{
		byte[] byteArray = null;
		
		try
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream daos = new DataOutputStream(baos);

			// Layout: version 2, then bitrate, width and height at 4 bytes each and duration at 8.
			// The FourCC follows as UTF with a 2-byte length, then a 2-byte codec data length and
			// its bytes, then display width and height. For example, a 4-character FourCC and 30
			// codec bytes give 21 + 6 + 2 + 30 + 8 = 67 bytes.
			daos.writeByte(2);
			daos.writeInt(videoBitrate);
			daos.writeInt(videoWidth);
			daos.writeInt(videoHeight);
			daos.writeLong(videoTrackDuration);
			daos.writeUTF(videoFourCC);
			if (videoCodecPrivateData != null)
			{
				// The length is written as a signed short, so only codec data of 1 to 32767 bytes
				// is read back by deserialize.
				daos.writeShort((short)videoCodecPrivateData.length);
				daos.write(videoCodecPrivateData);
			}
			else
			{
				daos.writeShort(0);							
			}
			// Display dimensions go last, so a version 1 reader, which stops after the codec data,
			// still parses the fields before them.
			daos.writeInt(displayWidth);
			daos.writeInt(displayHeight);

			byteArray = baos.toByteArray();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SmoothStreamingMediaInfoVideo.class).error(FileChunk.equals(2703, "") + e.toString());        	
		}
		return byteArray;
	}
		
	public int getVideoBitrate()
	{
		return videoBitrate;
	}
	public void setVideoBitrate(int videoBitrate)
	{
		this.videoBitrate = videoBitrate;
	}
	public String getVideoFourCC()
	{
		return videoFourCC;
	}
	public void setVideoFourCC(String videoFourCC)
	{
		this.videoFourCC = videoFourCC;
	}
	public int getVideoWidth()
	{
		return videoWidth;
	}
	public void setVideoWidth(int videoWidth)
	{
		this.videoWidth = videoWidth;
	}
	public int getVideoHeight()
	{
		return videoHeight;
	}
	public void setVideoHeight(int videoHeight)
	{
		this.videoHeight = videoHeight;
	}
	public long getVideoTrackDuration()
	{
		return videoTrackDuration;
	}
	public void setVideoTrackDuration(long videoTrackDuration)
	{
		this.videoTrackDuration = videoTrackDuration;
	}
	public byte[] getVideoCodecPrivateData()
	{
		return videoCodecPrivateData;
	}
	public void setVideoCodecPrivateData(byte[] videoCodecPrivateData)
	{
		this.videoCodecPrivateData = videoCodecPrivateData;
	}
	
	public int getDisplayWidth()
	{
		return displayWidth;
	}
	public void setDisplayWidth(int displayWidth)
	{
		this.displayWidth = displayWidth;
	}
	public int getDisplayHeight()
	{
		return displayHeight;
	}
	public void setDisplayHeight(int displayHeight)
	{
		this.displayHeight = displayHeight;
	}
	
	
}
