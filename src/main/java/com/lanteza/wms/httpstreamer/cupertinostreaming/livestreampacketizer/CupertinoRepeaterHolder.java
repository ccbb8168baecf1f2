/*
 * Carries one repeater message and converts it to and from bytes. The constructors fix the type:
 * start (stream mode, codecs, a URL and bytes), end, a TS holder, reset, or a text message. The
 * codec-info types are set with setRepeaterType and the codec-info setters. serialize writes a
 * length-prefixed header: type, timecode, sequence and chunk id, then fields that depend on the
 * type. For TS types it hands the payload back separately, by reference. deserialize reads the
 * same layout and expects that payload to follow the header directly.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;

public class CupertinoRepeaterHolder
{
	/**
	 * Type codes go out as one byte, and all of them fit in a signed byte, so readByte gets them
	 * back unchanged. The audio start and TS codes share the layouts of 1 and 3. END, RESET and
	 * AUDIO_END carry only the common fields.
	 */
	public static final int REPEATER_START = 1;
	public static final int REPEATER_END = 2;
	public static final int REPEATER_TS = 3;
	public static final int REPEATER_RESET = 4;
	public static final int REPEATER_SETCODECINFOVIDEO = 5;
	public static final int REPEATER_SETCODECINFOAUDIO = 6;
	public static final int REPEATER_AUDIO_START = 11;
	public static final int REPEATER_AUDIO_END = 12;
	public static final int REPEATER_AUDIO_TS = 13;
	public static final int REPEATER_MSG = 100;

	private int chunkId = 0;
	private int streamMode = 0;
	private int videoCodec = 0;
	private int audioCodec = 0;
	private long timecode = 0;
	private CupertinoTSHolder holder = null;
	private long sequence = 0;
	private int repeaterType = 0;
	/**
	 * serialize writes an empty string for a null URL, so after a round trip a null URL comes back
	 * as "".
	 */
	private String encUrl = "";
	private byte[] encRepeaterBytes = null;
	private String repeaterMessage = null;
	private MediaCodecInfoVideo codecInfoVideo = null;
	private MediaCodecInfoAudio codecInfoAudio = null;

	public CupertinoRepeaterHolder()
	{
	}

	public CupertinoRepeaterHolder(long sequence, int chunkId, int streamMode, int videoCodec, int audioCodec, String encUrl, long timecode, byte[] encRepeaterBytes)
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
	 * Stream mode and codecs stay 0 for an end message.
	 */
	public CupertinoRepeaterHolder(long sequence, int chunkId, long timecode)
	{
		this.sequence = sequence;
		this.chunkId = chunkId;
		this.timecode = timecode;
		this.repeaterType = REPEATER_END;
	}

	/**
	 * The holder must not be null, because its timecode is read here and becomes the common
	 * timecode.
	 */
	public CupertinoRepeaterHolder(long sequence, int chunkId, CupertinoTSHolder holder)
	{
		this.sequence = sequence;
		this.chunkId = chunkId;
		this.holder = holder;
		this.timecode = holder.getTimecode();
		this.repeaterType = REPEATER_TS;
	}

	/**
	 * Only the sequence is set here; chunk id and timecode stay 0.
	 */
	public CupertinoRepeaterHolder(long sequence)
	{
		this.sequence = sequence;
		this.repeaterType = REPEATER_RESET;
	}

	/**
	 * Sequence, chunk id and timecode stay 0. A null message makes writeUTF throw in serialize,
	 * which then logs the error and returns null.
	 */
	public static CupertinoRepeaterHolder createRepeaterMessage(String message)
	{
		CupertinoRepeaterHolder ret = new CupertinoRepeaterHolder();
		ret.repeaterType = REPEATER_MSG;
		ret.repeaterMessage = message;
		return ret;
	}

	/**
	 * Expects, at offset, a two-byte header length read by BufferUtils, then the header, then any
	 * TS payload up to len. Any exception is logged and yields null, never a half-filled holder.
	 */
	public static CupertinoRepeaterHolder deserialize(byte[] data, int offset, int len)
	{
		CupertinoRepeaterHolder ret = new CupertinoRepeaterHolder();
		try
		{
			int headerLen = BufferUtils.byteArrayToInt(data, offset, 2);
			int dataStart = 2 + headerLen;
			// Example: len 30 with headerLen 40 gives dataStart 42, which is more than 30, so the
			// call returns null. Inputs shorter than 4 bytes are also rejected.
			if (len < 4 || dataStart > len)
				throw new EOFException();

			// The stream stops at the header's end, so a field that runs past it raises
			// EOFException.
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data, offset + 2, headerLen));
			ret.repeaterType = in.readByte();
			ret.timecode = in.readLong();
			ret.sequence = in.readLong();
			ret.chunkId = in.readInt();
			// An unknown type keeps only the common fields.
			switch (ret.repeaterType)
			{
				case REPEATER_START:
				case REPEATER_AUDIO_START:
					ret.streamMode = in.readInt();
					ret.videoCodec = in.readInt();
					ret.audioCodec = in.readInt();
					ret.encUrl = in.readUTF();
					ret.encRepeaterBytes = readBytes(in);
					break;
				case REPEATER_TS:
				case REPEATER_AUDIO_TS:
					int type = in.readByte();
					int codec = in.readByte();
					boolean key = in.readByte() != 0;
					long timecode90 = in.readLong();
					int dataLen = in.readInt();
					// The TS holder points into the caller's array, not a copy. Its payload runs
					// from just after the header to len, and its timecode is the common one.
					ret.holder = new CupertinoTSHolder(type, codec, data, offset + dataStart, len - dataStart, ret.timecode, timecode90);
					ret.holder.setKey(key);
					// dataLen is taken as sent and is not checked against the payload length, len
					// - dataStart.
					ret.holder.setDataLen(dataLen);
					break;
				case REPEATER_SETCODECINFOVIDEO:
					byte[] videoBytes = readBytes(in);
					ret.codecInfoVideo = new MediaCodecInfoVideo();
					// A zero length gives null bytes, which leaves a default codec info object
					// rather than null.
					if (videoBytes != null)
						ret.codecInfoVideo.deserialize(videoBytes, 0, videoBytes.length);
					break;
				case REPEATER_SETCODECINFOAUDIO:
					byte[] audioBytes = readBytes(in);
					ret.codecInfoAudio = new MediaCodecInfoAudio();
					if (audioBytes != null)
						ret.codecInfoAudio.deserialize(audioBytes, 0, audioBytes.length);
					break;
				case REPEATER_MSG:
					ret.repeaterMessage = in.readUTF();
					break;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CupertinoRepeaterHolder.class).error(e.toString());
			ret = null;
		}
		return ret;
	}

	private static byte[] readBytes(DataInputStream in) throws Exception
	{
		int len = in.readInt();
		// A length of zero or less means null. writeBytes writes 0 for both null and an empty
		// array, so an empty array comes back as null.
		if (len <= 0)
			return null;
		// A length larger than what remains of the header throws before anything is allocated.
		if (len > in.available())
			throw new EOFException();
		byte[] bytes = new byte[len];
		in.readFully(bytes);
		return bytes;
	}

	private static void writeBytes(DataOutputStream out, byte[] bytes) throws Exception
	{
		out.writeInt(bytes == null ? 0 : bytes.length);
		if (bytes != null)
			out.write(bytes);
	}

	public CupertinoRepeaterHolderSerialized serialize()
	{
		CupertinoRepeaterHolderSerialized ret = new CupertinoRepeaterHolderSerialized();
		ret.timecode = timecode;
		// the edge receives every repeater message as a video packet
		ret.type = 9;
		// On any exception the error is logged and the result is null.
		try
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(baos);
			// Placeholder for the header length, patched once the full size is known.
			out.writeShort(0);
			out.writeByte(repeaterType);
			out.writeLong(timecode);
			out.writeLong(sequence);
			out.writeInt(chunkId);
			switch (repeaterType)
			{
				case REPEATER_START:
				case REPEATER_AUDIO_START:
					out.writeInt(streamMode);
					out.writeInt(videoCodec);
					out.writeInt(audioCodec);
					out.writeUTF(encUrl == null ? "" : encUrl);
					writeBytes(out, encRepeaterBytes);
					break;
				case REPEATER_TS:
				case REPEATER_AUDIO_TS:
					// TS types need a non-null holder; without one the catch turns the result into
					// null.
					out.writeByte(holder.getType());
					out.writeByte(holder.getCodec());
					out.writeByte(holder.isKey() ? 1 : 0);
					out.writeLong(holder.getTimecode90());
					out.writeInt(holder.getDataLen());
					// The payload is not copied. The result points at the holder's block, offset
					// and length, and deserialize expects those bytes right after the header.
					ret.data = holder.getBlock();
					ret.doffset = holder.getOffset();
					ret.dlen = holder.getLen();
					break;
				case REPEATER_SETCODECINFOVIDEO:
					// A null codec info is written as length 0, which deserialize reads back as a
					// new, empty info object.
					writeBytes(out, codecInfoVideo == null ? null : codecInfoVideo.serialize());
					break;
				case REPEATER_SETCODECINFOAUDIO:
					writeBytes(out, codecInfoAudio == null ? null : codecInfoAudio.serialize());
					break;
				case REPEATER_MSG:
					out.writeUTF(repeaterMessage);
					break;
			}
			byte[] header = baos.toByteArray();
			// The prefix excludes its own two bytes. Example: a RESET message has 1 + 8 + 8 + 4 =
			// 21 bytes after the prefix, so the prefix is 21 and hlen is 23.
			BufferUtils.intToByteArray(header.length - 2, header, 0, 2);
			ret.header = header;
			ret.hoffset = 0;
			ret.hlen = header.length;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CupertinoRepeaterHolder.class).error(e.toString());
			ret = null;
		}
		return ret;
	}

	public int getChunkId()
	{
		return chunkId;
	}

	public int getStreamMode()
	{
		return streamMode;
	}

	public int getVideoCodec()
	{
		return videoCodec;
	}

	public int getAudioCodec()
	{
		return audioCodec;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public CupertinoTSHolder getHolder()
	{
		return holder;
	}

	public long getSequence()
	{
		return sequence;
	}

	public int getRepeaterType()
	{
		return repeaterType;
	}

	/**
	 * Changing the type after construction changes which fields serialize writes, for example to
	 * send codec info set through the setters below.
	 */
	public void setRepeaterType(int repeaterType)
	{
		this.repeaterType = repeaterType;
	}

	public String getEncUrl()
	{
		return encUrl;
	}

	public byte[] getEncRepeaterBytes()
	{
		return encRepeaterBytes;
	}

	public String getRepeaterMessage()
	{
		return repeaterMessage;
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
