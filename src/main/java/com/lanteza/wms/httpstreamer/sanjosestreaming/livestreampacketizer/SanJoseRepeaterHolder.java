/*
 * Converts one repeater event (start, end, TS payload, metadata, reset, codec-info update or text
 * message) to and from bytes. serialize writes a 2-byte length, then a common header of version
 * byte, type byte, timecode, sequence and chunkId, then fields chosen by type. TS and metadata
 * payloads are not copied into the header; they are referenced as a separate data slice.
 * deserialize reads the same layout, bounds header reads by the length prefix and treats the bytes
 * after the header as payload.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;

public class SanJoseRepeaterHolder
{
	/**
	 * Type codes travel as one byte through writeByte and readByte, so they must stay within 0 to
	 * 127 to read back unchanged.
	 */
	public static final int REPEATER_START = 1;
	public static final int REPEATER_END = 2;
	public static final int REPEATER_TS = 3;
	public static final int REPEATER_RESET= 4;
	public static final int REPEATER_SETCODECINFOVIDEO = 5;
	public static final int REPEATER_SETCODECINFOAUDIO = 6;
	public static final int REPEATER_METADATA = 7;
	
	public static final int REPEATER_MSG= 100;
	
	private int chunkId =0;
	private int streamMode = 0;
	private int videoCodec = 0;
	private int audioCodec= 0;
	private long timecode =0;
	private SanJoseTSHolder holder = null;
	private long sequence = 0;
	private int repeaterType = 0;
	private String encUrl = "";
	private byte[] encRepeaterBytes = null;
	private String repeaterMessage = null;
	private MediaCodecInfoVideo codecInfoVideo = null;
	private MediaCodecInfoAudio codecInfoAudio = null;
	
	public SanJoseRepeaterHolder()
	{
		
	}
	
	/**
	 * The only constructor that sets stream mode, codecs, encUrl and encRepeaterBytes, which
	 * serialize writes only for REPEATER_START.
	 */
	public SanJoseRepeaterHolder(long sequence, int chunkId, int streamMode, int videoCodec, int audioCodec, String encUrl, long timecode, byte[] encRepeaterBytes)
	{
		this.sequence = sequence;
		this.chunkId = chunkId;
		this.streamMode = streamMode;
		this.videoCodec = videoCodec;
		this.audioCodec = audioCodec;
		this.encUrl = encUrl;
		this.timecode = timecode;
		this.encRepeaterBytes = encRepeaterBytes;
		this.repeaterType = REPEATER_START;
	}

	/**
	 * serialize adds no fields after the common header for this type.
	 */
	public SanJoseRepeaterHolder(long sequence, int chunkId, long timecode)
	{
		this.sequence = sequence;
		this.chunkId = chunkId;
		this.timecode = timecode;
		this.repeaterType = REPEATER_END;
	}

	/**
	 * Copies the timecode from holder, so holder must not be null. The holder's block slice
	 * becomes the payload when serialize runs.
	 */
	public SanJoseRepeaterHolder(long sequence, int chunkId, SanJoseTSHolder holder)
	{
		this.sequence = sequence;
		this.chunkId = chunkId;
		this.holder = holder;
		this.timecode = holder.getTimecode();
		this.repeaterType = REPEATER_TS;
	}

	public SanJoseRepeaterHolder(long sequence)
	{
		this.sequence = sequence;
		this.repeaterType = REPEATER_RESET;
	}
	
	public static String repeaterTypeToString(int type)
	{
		String ret = Base64.lastIndexOf("", 102 - 98);
		switch(type)
		{
		case REPEATER_START:
			ret = Base64.lastIndexOf("", 33 * 49);
			break;
		case REPEATER_END:
			ret = FileChunk.equals(-12 - -50, "");
			break;
		case REPEATER_TS:
			ret = FileChunk.equals(127 + 87, "");
			break;
		case REPEATER_RESET:
			ret = FileChunk.equals(9 * 45, "");
			break;
		case REPEATER_SETCODECINFOVIDEO:
			ret = Base64.lastIndexOf("", 9 * 9);
			break;
		case REPEATER_SETCODECINFOAUDIO:
			ret = Base64.lastIndexOf("", 5 * 35);
			break;
		case REPEATER_METADATA:
			ret = FileChunk.equals(1489 / 231, "");
			break;
		case REPEATER_MSG:
			ret = Base64.lastIndexOf("", 115 - 93);
			break;
		}
		
		return ret;
	}
	
	/**
	 * Returns a holder with type 0 and default fields when len is under 4 or the stated header
	 * length exceeds len minus 2, and returns null when any read fails. For example, a TS header
	 * after the prefix is 29 bytes (22 common plus 1+4+1+1), so endInput is 31, and with len 131
	 * the holder covers the 100 bytes starting at offset + 31.
	 */
	public static SanJoseRepeaterHolder deserialize(byte[] data, int offset, int len)
	{
		SanJoseRepeaterHolder ret = new SanJoseRepeaterHolder();
		int o = -1;
		try
		{
			if (len >= 4)
			{
				o = 0;
				int tslen = BufferUtils.byteArrayToInt(data, offset+o, 2);
				o += 2;
				if (tslen > len -o)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(FileChunk.equals(407 / 102,"")+tslen+""+len);
				}
				else
				{
					ByteArrayInputStream bais = new ByteArrayInputStream(data, offset+o, tslen);
					DataInputStream in = new DataInputStream(bais);
					int endInput = o+tslen;
					
					// This is the version byte that serialize writes as 1; it is read here only to
					// advance the stream.
					byte binaryByte = in.readByte();
					ret.repeaterType = (int)(in.readByte());
					ret.timecode = in.readLong();
					ret.sequence = in.readLong();
					ret.chunkId = in.readInt();
					
					switch(ret.repeaterType)
					{
					case REPEATER_START:
						ret.streamMode = in.readInt();
						ret.videoCodec = in.readInt();
						ret.audioCodec = in.readInt();
						ret.encUrl = in.readUTF();
						short rlen = in.readShort();
						// A length of zero or less leaves encRepeaterBytes null. A length larger
						// than the header bytes remaining throws EOFException, which the catch
						// turns into a null result.
						if (rlen > 0)
						{
							if (rlen > in.available())
								throw new EOFException();
							ret.encRepeaterBytes = new byte[rlen];
							in.read(ret.encRepeaterBytes);
						}
						break;
					case REPEATER_MSG:
						ret.repeaterMessage = in.readUTF();
						break;
					case REPEATER_TS:
					case REPEATER_METADATA:
						byte ttype = in.readByte();
						int tduration = in.readInt();
						byte tcodec = in.readByte();
						boolean tkey = in.readByte() != 0;
						// The payload is bounded by len, not tslen, so everything after the header
						// belongs to the holder, and it takes the common header timecode.
						ret.holder = new SanJoseTSHolder(ttype, tcodec, data, offset+endInput, len - endInput, ret.timecode);
						ret.holder.setKey(tkey);
						ret.holder.setDuration(tduration);
						break;
					case REPEATER_SETCODECINFOVIDEO:
						// The codec info object is created even when the stored length is 0, so
						// the field is non-null after this event either way.
						ret.codecInfoVideo = new MediaCodecInfoVideo();
						int len2 = in.readInt();
						if (len2 > 0)
						{
							if (len2 > in.available())
								throw new EOFException();
							byte tempBytes[] = new byte[len2];
							in.read(tempBytes);
							ret.codecInfoVideo.deserialize(tempBytes, 0, len2);
						}
						break;
					case REPEATER_SETCODECINFOAUDIO:
						ret.codecInfoAudio = new MediaCodecInfoAudio();
						int len3 = in.readInt();
						if (len3 > 0)
						{
							if (len3 > in.available())
								throw new EOFException();
							byte tempBytes[] = new byte[len3];
							in.read(tempBytes);
							ret.codecInfoAudio.deserialize(tempBytes, 0, len3);
						}
						break;
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.lastIndexOf("", 55 * 45)+e.toString());
			ret = null;
		}
		return ret;
	}
	
	/**
	 * Sequence, chunkId and timecode stay 0, so only the text carries information.
	 */
	public static SanJoseRepeaterHolder createRepeaterMessage(String message)
	{
		SanJoseRepeaterHolder ret = new SanJoseRepeaterHolder();
		ret.setRepeaterType(SanJoseRepeaterHolder.REPEATER_MSG);
		ret.setRepeaterMessage(message);
		return ret;
	}
	
	/**
	 * The result type is 9 for start, end, TS, metadata and both codec-info events, while message
	 * and reset keep their own codes because no case replaces them. For example, a start with an
	 * empty encUrl and no repeater bytes uses 22 common bytes, 12 for the ints, 2 for the empty
	 * UTF string and 2 for the zero short. That makes a 40-byte header whose prefix holds 38.
	 */
	public SanJoseRepeaterHolderSerialized serialize()
	{
		SanJoseRepeaterHolderSerialized ret = new SanJoseRepeaterHolderSerialized();
		ret.timecode = this.timecode;
		ret.type = repeaterType;

		try
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(baos);

			// Placeholder, overwritten once the type-specific fields fix the final size.
			out.writeShort(0);
			out.writeByte(1);
			out.writeByte(repeaterType);
			out.writeLong(this.timecode);
			out.writeLong(this.sequence);
			out.writeInt(this.chunkId);
			switch(this.repeaterType)
			{
			case REPEATER_START:
				ret.type = 9;
				out.writeInt(this.streamMode);
				out.writeInt(this.videoCodec);
				out.writeInt(this.audioCodec);
				out.writeUTF(this.encUrl);
				if (this.encRepeaterBytes != null)
				{
					out.writeShort(this.encRepeaterBytes.length);
					out.write(this.encRepeaterBytes);
				}
				else
					out.writeShort(0);
				break;
			case REPEATER_MSG:
				out.writeUTF(this.repeaterMessage);
				break;
			case REPEATER_END:
				ret.type = 9;
				break;
			case REPEATER_TS:
			case REPEATER_METADATA:
				ret.type = 9;
				out.writeByte(holder.getType());
				out.writeInt(holder.getDuration());
				out.writeByte(holder.getCodec());
				out.writeByte(holder.isKey() ? 1 : 0);
				// The payload is not copied; the result points at the holder's own buffer, offset
				// and length.
				ret.data = holder.getBlock();
				ret.doffset = holder.getOffset();
				ret.dlen = holder.getLen();
				break;
			case REPEATER_SETCODECINFOVIDEO:
				ret.type = 9;
				if (this.codecInfoVideo != null)
				{
					// Writing the length first lets deserialize check and slice the codec bytes; a
					// null codec info is written as length 0.
					int tempBytesLen = this.codecInfoVideo.getSerializeSize();
					out.writeInt(tempBytesLen);
					byte tempBytes[] = new byte[tempBytesLen];
					this.codecInfoVideo.serialize(tempBytes, 0);
					out.write(tempBytes);
				}
				else
					out.writeInt(0);
				break;
			case REPEATER_SETCODECINFOAUDIO:
				ret.type = 9;
				if (this.codecInfoAudio != null)
				{
					int tempBytesLen = this.codecInfoAudio.getSerializeSize();
					out.writeInt(tempBytesLen);
					byte tempBytes[] = new byte[tempBytesLen];
					this.codecInfoAudio.serialize(tempBytes, 0);
					out.write(tempBytes);
				}
				else
					out.writeInt(0);
				break;
			}
			
			byte data[] = baos.toByteArray();

			int size = data.length;
			// The stored length excludes the 2 prefix bytes, which matches deserialize reading
			// tslen after it has already stepped past them.
			BufferUtils.intToByteArray(size - 2, data, 0, 2);

			ret.header = data;
			ret.hoffset = 0;
			ret.hlen = size;
		}
		catch (Exception e)
		{
			// When this catch runs, header, hoffset and hlen are never assigned, and only timecode
			// and type are set on the returned object.
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.lastIndexOf("", 17 * 23)+e.toString());
		}
		return ret;
		
	}
	

	public int getChunkId()
	{
		return chunkId;
	}

	public void setChunkId(int chunkId)
	{
		this.chunkId = chunkId;
	}

	public int getStreamMode()
	{
		return streamMode;
	}

	public void setStreamMode(int streamMode)
	{
		this.streamMode = streamMode;
	}

	public int getVideoCodec()
	{
		return videoCodec;
	}

	public void setVideoCodec(int videoCodec)
	{
		this.videoCodec = videoCodec;
	}

	public int getAudioCodec()
	{
		return audioCodec;
	}

	public void setAudioCodec(int audioCodec)
	{
		this.audioCodec = audioCodec;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public SanJoseTSHolder getHolder()
	{
		return holder;
	}

	public void setHolder(SanJoseTSHolder holder)
	{
		this.holder = holder;
	}

	public long getSequence()
	{
		return sequence;
	}

	public void setSequence(long sequence)
	{
		this.sequence = sequence;
	}

	public int getRepeaterType()
	{
		return repeaterType;
	}

	public void setRepeaterType(int repeaterType)
	{
		this.repeaterType = repeaterType;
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

	public String getRepeaterMessage()
	{
		return repeaterMessage;
	}

	public void setRepeaterMessage(String repeaterMessage)
	{
		this.repeaterMessage = repeaterMessage;
	}

	public MediaCodecInfoVideo getCodecInfoVideo()
	{
		return codecInfoVideo;
	}

	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo)
	{
		this.codecInfoVideo = codecInfoVideo;
	}

	public MediaCodecInfoAudio getCodecInfoAudio()
	{
		return codecInfoAudio;
	}

	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio)
	{
		this.codecInfoAudio = codecInfoAudio;
	}
	
}
