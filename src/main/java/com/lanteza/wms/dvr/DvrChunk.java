/*
 * Holds one DVR media chunk: payload bytes, start times in several time bases, duration, bitrate,
 * optional audio and video codec info, and an encryption holder. serialize writes a version byte,
 * fixed-width times and then length-prefixed blocks, and deserialize reads them back in the same
 * order, so the two must change together. deepCopy duplicates another chunk with new codec,
 * encryption and byte-array objects. equals and hashCode use the same ten fields, which keeps them
 * consistent.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

public class DvrChunk 
{
	private static final Class<DvrChunk> logClass = DvrChunk.class;

	/**
	 * Start times default to -1, and duration and bitrate default to 0, until they are set.
	 */
	private byte[] data = null;
	private long dvrStart = -1;
	private long utcStart = -1;
	private long packetStart = -1;
	private long packetStart90 = -1;
	private int duration = 0;
	private int bitrate = 0;

	private MediaCodecInfoVideo mediaInfoVideo = null;
	private MediaCodecInfoAudio mediaInfoAudio = null;

	/**
	 * Created at construction, so getEncryptionHolder is non-null unless setEncrypts is given
	 * null.
	 */
	private DvrEncryptionInfoHolder encryptionHolder = new DvrEncryptionInfoHolder();

	
	public long getDvrStart()
	{
		return dvrStart;
	}
	public void setDvrStart(long dvrStart)
	{
		this.dvrStart = dvrStart;
	}
	public long getUtcStart() {
		return utcStart;
	}
	public void setUtcStart(long utcStart) {
		this.utcStart = utcStart;
	}
	public int getDuration()
	{
		return duration;
	}
	public void setDuration(int duration)
	{
		this.duration = duration;
	}

	public long getPacketStart() {
		return packetStart;
	}
	public void setPacketStart(long packetStart) {
		this.packetStart = packetStart;
	}
	public long getPacketStart90() {
		return packetStart90;
	}
	public void setPacketStart90(long packetStart90) {
		this.packetStart90 = packetStart90;
	}
	public byte[] getBytes()
	{
		return data;
	}
	public void setBytes(byte[] data)
	{
		this.data = data;
	}

	public MediaCodecInfoVideo getMediaInfoVideo()
	{
		return mediaInfoVideo;
	}
	public void setMediaInfoVideo(MediaCodecInfoVideo mediaInfoVideo)
	{
		this.mediaInfoVideo = mediaInfoVideo;
	}
	public MediaCodecInfoAudio getMediaInfoAudio()
	{
		return mediaInfoAudio;
	}
	public void setMediaInfoAudio(MediaCodecInfoAudio mediaInfoAudio)
	{
		this.mediaInfoAudio = mediaInfoAudio;
	}
	public void setBitrate(int bitrate) 
	{
		this.bitrate = bitrate;
	}
	public int getBitrate()
	{
		return bitrate;
	}
	
	public void setEncrypts(DvrEncryptionInfoHolder holder)
	{
		this.encryptionHolder = holder;
	}
	
	public DvrEncryptionInfoHolder getEncryptionHolder()
	{
		return encryptionHolder;
	}

	/**
	 * The layout is 1 version byte, dvrStart (8), duration (4), utcStart, packetStart and
	 * packetStart90 (8 each), then four blocks of an int length plus bytes: audio, video,
	 * encryption, data. With all blocks empty that is 37 + 16 = 53 bytes. Bitrate is not written.
	 * Exceptions are logged and swallowed, so the stream may then hold a partial chunk.
	 */
	public void serialize(DataOutputStream dos, boolean includeEncrypts)
	{
		byte[] v = null;
				
		try
		{
			// format version
			dos.writeByte(1);
			dos.writeLong(dvrStart);
			dos.writeInt(duration);
			
			dos.writeLong(utcStart);
			dos.writeLong(packetStart);
			dos.writeLong(packetStart90);
			
			// audio
			v = null;
			if (mediaInfoAudio != null)
				v = mediaInfoAudio.serialize();
			if (v != null)
			{
				dos.writeInt(v.length);
				dos.write(v);
			}
			else
				dos.writeInt(0);
			
			// video
			v = null;
			if (mediaInfoVideo != null)
				v = mediaInfoVideo.serialize();
			if (v != null)
			{
				dos.writeInt(v.length);
				dos.write(v);
			}
			else
				dos.writeInt(0);
			
			
			// Encryption bytes are written only when requested and non-empty; otherwise the length
			// 0 marks the block as absent, and deserialize skips it.
			v = null;
			if (includeEncrypts && encryptionHolder != null)
				v = encryptionHolder.serialize();
			if(v != null && v.length > 0)
			{
				dos.writeInt(v.length);
				dos.write(v);
			}
			else
			{
				dos.writeInt(0);
			}
			
			if (data != null)
			{
				dos.writeInt(data.length);
				dos.write(data);
			}
			else
			{
				dos.writeInt(0);
			}

		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.equals(-6 - 34, "") + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns whatever reached the in-memory stream, which is fewer bytes if writing failed
	 * partway.
	 */
	public byte[] serialize(boolean includeEncrypts)
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		serialize(dos, includeEncrypts);
		return baos.toByteArray();
	}
	
	public void deserialize(byte[] buffer)
	{
		deserialize(ByteBuffer.wrap(buffer));
	}
	
	/**
	 * The version byte is read but not checked. A zero length leaves the matching field as it was,
	 * and bitrate is not read. Too few remaining bytes make ByteBuffer throw a
	 * BufferUnderflowException, which is caught and logged, and fields read before it keep their
	 * new values.
	 */
	public void deserialize(ByteBuffer buffer)
	{
		int v = 0;
		try
		{
			// format version
			buffer.get();
			
			dvrStart = buffer.getLong();
			duration = buffer.getInt();
			utcStart = buffer.getLong();
			packetStart = buffer.getLong();
			packetStart90 = buffer.getLong();
			
			// audio
			v = buffer.getInt();
			if (v > 0) 
			{
				byte[] audioInfo = new byte[v];
				buffer.get(audioInfo, 0, v);
				mediaInfoAudio = new MediaCodecInfoAudio();
				mediaInfoAudio.deserialize(audioInfo, 0, audioInfo.length);
			}
			
			// video 
			v = buffer.getInt();
			if(v > 0)
			{
				byte[] videoInfo = new byte[v];
				buffer.get(videoInfo, 0, v);
				mediaInfoVideo = new MediaCodecInfoVideo();
				mediaInfoVideo.deserialize(videoInfo, 0, videoInfo.length);
			}
			
			// encrypts
			int encryptsLen = buffer.getInt();
			if(encryptsLen > 0)
			{
				byte[] encryptsData = new byte[encryptsLen];
				buffer.get(encryptsData, 0, encryptsData.length);
				
				encryptionHolder = new DvrEncryptionInfoHolder();
				encryptionHolder.deserialize(encryptsData);
			}
			
			// data
			v = buffer.getInt();
			if(v > 0)
			{
				byte[] bufData = new byte[v];
				buffer.get(bufData, 0, bufData.length);
				data = bufData;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.valueOf(Base64.lastIndexOf("", 189 / 45)) + buffer.capacity() + "" + buffer.position() + FileChunk.equals(670 / 109, "") + e.toString());
			
			e.printStackTrace();
		}
	}


	/**
	 *  Copies fields from specified chunk. Does deep copy of variable-length fields.
	 */
	public void deepCopy(DvrChunk other)
	{
		// Copies all scalar fields including bitrate; a null codec info on the source leaves this
		// chunk's own value unchanged.
		if (other == null)
			return;
		
		dvrStart = other.dvrStart;
		utcStart = other.utcStart;
		packetStart = other.packetStart;
		packetStart90 = other.packetStart90;
		duration = other.duration;
		bitrate = other.bitrate;
		
		if (other.mediaInfoVideo != null)
		{
			mediaInfoVideo = new MediaCodecInfoVideo();
			mediaInfoVideo.deepCopy(other.mediaInfoVideo);
		}
		if (other.mediaInfoAudio != null)
		{
			mediaInfoAudio = new MediaCodecInfoAudio();
			mediaInfoAudio.deepCopy(other.mediaInfoAudio);
		}
		// Each encryption entry is cloned into a new holder; an entry whose clone throws
		// CloneNotSupportedException is printed and left out.
		DvrEncryptionInfoHolder other_holder = other.getEncryptionHolder();
		if (other_holder != null)
		{
			encryptionHolder = new DvrEncryptionInfoHolder();
			List<IDvrEncryptionInfo> encrypts = other_holder.getEncrypts();
			if (!CollectionUtils.isEmpty(encrypts))
				for (IDvrEncryptionInfo encrypt : encrypts)
					try
					{
						encryptionHolder.addEncryption((IDvrEncryptionInfo) encrypt.clone());
					}
					catch (CloneNotSupportedException e)
					{
						e.printStackTrace();
					}
		}
		
		// copy binary data
		if (other.data != null)
		{
			data = new byte[other.data.length];
			System.arraycopy(other.data, 0, data, 0, data.length);
		}
	}
	

	@Override
	public boolean equals(Object obj)
	{
		boolean equ = false;		
		if(obj != null && obj instanceof DvrChunk)
		{
			DvrChunk other = (DvrChunk)obj;
			
			equ = ((dvrStart == other.dvrStart)
					&& (duration == other.duration)
					&& (packetStart == other.packetStart)
					&& (packetStart90 == other.packetStart90)
					&& (utcStart == other.utcStart)
					&& (bitrate == other.bitrate)
					&& ((mediaInfoAudio == null) ? (other.mediaInfoAudio == null) : mediaInfoAudio.equals(other.mediaInfoAudio))
					&& ((mediaInfoVideo == null) ? (other.mediaInfoVideo == null) : mediaInfoVideo.equals(other.mediaInfoVideo))
					&& ((encryptionHolder == null) ? (other.encryptionHolder == null) : encryptionHolder.equals(other.encryptionHolder))
					&& (Arrays.equals(data,  other.data))
					);
		}
		return equ;
	}
	

	@Override
	public int hashCode()
	{
		int hscode = 0;
		
		// The casts keep only the low 32 bits of each long, so times differing only above bit 31
		// hash the same, which equals still tells apart.
		hscode = 31*hscode + (int)dvrStart;
		hscode = 31*hscode + duration;
		hscode = 31*hscode + (int)packetStart;
		hscode = 31*hscode + (int)packetStart90;
		hscode = 31*hscode + (int)utcStart;
		hscode = 31*hscode + bitrate;
		
		hscode = 31*hscode + ((mediaInfoAudio == null) ? 0 : mediaInfoAudio.hashCode());
		hscode = 31*hscode + ((mediaInfoVideo == null) ? 0 : mediaInfoVideo.hashCode());
		hscode = 31*hscode + ((encryptionHolder == null) ? 0 : encryptionHolder.hashCode());
		hscode = 31*hscode + (Arrays.hashCode(data));
		return hscode;
	}
	
	
	@Override
	public String toString()
	{
		return String.format(Base64.lastIndexOf("", 936 / 147), dvrStart, duration, packetStart, packetStart90, utcStart, bitrate, (data == null ? 0 : data.length), mediaInfoAudio, mediaInfoVideo, encryptionHolder);
	}

}
