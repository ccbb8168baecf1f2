/*
 * Carries one repeater step from an origin to its edges as a flat byte record. serialize writes
 * the fixed fields first, then length-prefixed optional blobs, then a presence flag and the media
 * packet. deserialize reads them back in exactly the same order, so a change to one side must be
 * mirrored in the other or every later field is misread. Both methods log any exception and return
 * null, so callers must check for null. The sequence is not set here:
 * SmoothStreamingRepeaterList.addRepeaterItem assigns it.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.dvr.DvrEncryptionInfoFactory;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * One step of a live stream's fragmenting (repeater type 1 start, 2 packet, 3 header, 4 end, 5 clear,
 * 6 key info, 100 message) for one track (type 8 audio, 9 video), as sent from an origin to its edges.
 */
public class SmoothStreamingRepeaterHolder
{
	/**
	 * Set by SmoothStreamingRepeaterList; getRepeaterItems hands out only items whose sequence is
	 * above the caller's last one, so edges fetch just what they lack.
	 */
	private long sequence = 0;
	private int type = 0;
	private int repeaterType = 0;
	private long fragmentId = 0;
	private long startTime = 0;
	private long endTime = 0;
	private SmoothStreamingMediaPacket mediaPacket = null;
	private SmoothStreamingFragmentHeader fragmentHeader = null;
	private SmoothStreamingMediaInfoAudio mediaInfoAudio = null;
	private SmoothStreamingMediaInfoVideo mediaInfoVideo = null;
	private PlayReadyKeyInfo playReadyKeyInfo = null;
	private String repeaterMessage = null;

	/**
	 * A length of -1 marks null so that readBytes can give null back. An empty array writes length
	 * 0 and reads back as an empty array, not as null.
	 */
	private static void writeBytes(DataOutputStream out, byte[] data) throws Exception
	{
		out.writeInt(data == null ? -1 : data.length);
		if (data != null)
			out.write(data);
	}

	/**
	 * A negative length means the blob was null. readFully throws EOFException if fewer bytes
	 * remain than the length states, and deserialize turns that into a null result.
	 */
	private static byte[] readBytes(DataInputStream in) throws Exception
	{
		int len = in.readInt();
		if (len < 0)
			return null;
		byte[] data = new byte[len];
		in.readFully(data);
		return data;
	}

	/**
	 * Field order here is the wire format: sequence, type, repeaterType, fragmentId, startTime,
	 * endTime, message, key info, header, audio info, video info, then the packet flag and packet.
	 */
	public byte[] serialize()
	{
		try
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeLong(sequence);
			out.writeInt(type);
			out.writeInt(repeaterType);
			out.writeLong(fragmentId);
			out.writeLong(startTime);
			out.writeLong(endTime);
			// Encoded as UTF-8 to match the decoding in deserialize; the platform charset would
			// not round-trip between hosts.
			writeBytes(out, repeaterMessage == null ? null : repeaterMessage.getBytes("UTF-8"));
			writeBytes(out, playReadyKeyInfo == null ? null : playReadyKeyInfo.serialize());
			// Copies only the header's range out of its backing buffer, so the receiver gets a
			// compact array that starts at 0.
			byte[] headerBytes = null;
			if (fragmentHeader != null)
			{
				RTPPacketFragment header = fragmentHeader.getHeaderData();
				headerBytes = new byte[header.getLen()];
				System.arraycopy(header.getBuffer(), header.getOffset(), headerBytes, 0, headerBytes.length);
			}
			writeBytes(out, headerBytes);
			writeBytes(out, mediaInfoAudio == null ? null : mediaInfoAudio.serialize());
			writeBytes(out, mediaInfoVideo == null ? null : mediaInfoVideo.serialize());
			// A boolean flag rather than a length, because the packet is a group of fields and not
			// a single blob.
			out.writeBoolean(mediaPacket != null);
			if (mediaPacket != null)
			{
				out.writeInt(mediaPacket.getType());
				out.writeLong(mediaPacket.getTimecode());
				out.writeInt(mediaPacket.getCTTS());
				out.writeInt(mediaPacket.getFrameType());
				// The whole fragment list is flattened into one array; deserialize rebuilds it as
				// a single fragment.
				writeBytes(out, mediaPacket.getFragmentList().toByteArray());
			}
			out.flush();
			return bytes.toByteArray();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SmoothStreamingRepeaterHolder.class).error("SmoothStreamingRepeaterHolder.serialize: " + e.toString());
		}
		return null;
	}

	/**
	 * Reads only the len bytes starting at offset. Truncated input or fields in a different order
	 * make a read throw, and the result is null.
	 */
	public static SmoothStreamingRepeaterHolder deserialize(byte[] buffer, int offset, int len)
	{
		try
		{
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(buffer, offset, len));
			SmoothStreamingRepeaterHolder holder = new SmoothStreamingRepeaterHolder();
			holder.sequence = in.readLong();
			holder.type = in.readInt();
			holder.repeaterType = in.readInt();
			holder.fragmentId = in.readLong();
			holder.startTime = in.readLong();
			holder.endTime = in.readLong();
			byte[] data = readBytes(in);
			if (data != null)
				holder.repeaterMessage = new String(data, "UTF-8");
			data = readBytes(in);
			// The factory's result is cast to PlayReadyKeyInfo; any other type throws, which is
			// caught and gives null.
			if (data != null)
				holder.playReadyKeyInfo = (PlayReadyKeyInfo)DvrEncryptionInfoFactory.deserialize(data);
			data = readBytes(in);
			if (data != null)
			{
				holder.fragmentHeader = new SmoothStreamingFragmentHeader();
				holder.fragmentHeader.setHeaderData(new RTPPacketFragment(data, 0, data.length));
			}
			data = readBytes(in);
			if (data != null)
				holder.mediaInfoAudio = SmoothStreamingMediaInfoAudio.deserialize(data, 0, data.length);
			data = readBytes(in);
			if (data != null)
				holder.mediaInfoVideo = SmoothStreamingMediaInfoVideo.deserialize(data, 0, data.length);
			if (in.readBoolean())
			{
				holder.mediaPacket = new SmoothStreamingMediaPacket();
				holder.mediaPacket.setType(in.readInt());
				holder.mediaPacket.setTimecode(in.readLong());
				holder.mediaPacket.setCTTS(in.readInt());
				holder.mediaPacket.setFrameType(in.readInt());
				data = readBytes(in);
				// The packet payload comes back as one fragment, however many fragments it was
				// written from.
				holder.mediaPacket.getFragmentList().addPacketFragment(new RTPPacketFragment(data, 0, data.length));
			}
			return holder;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SmoothStreamingRepeaterHolder.class).error("SmoothStreamingRepeaterHolder.deserialize: " + e.toString());
		}
		return null;
	}

	public long getSequence()
	{
		return sequence;
	}

	public void setSequence(long sequence)
	{
		this.sequence = sequence;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public int getRepeaterType()
	{
		return repeaterType;
	}

	public void setRepeaterType(int repeaterType)
	{
		this.repeaterType = repeaterType;
	}

	public void setFragmentId(long fragmentId)
	{
		this.fragmentId = fragmentId;
	}

	public long getStartTime()
	{
		return startTime;
	}

	public void setStartTime(long startTime)
	{
		this.startTime = startTime;
	}

	public long getEndTime()
	{
		return endTime;
	}

	public void setEndTime(long endTime)
	{
		this.endTime = endTime;
	}

	public SmoothStreamingMediaPacket getMediaPacket()
	{
		return mediaPacket;
	}

	public void setMediaPacket(SmoothStreamingMediaPacket mediaPacket)
	{
		this.mediaPacket = mediaPacket;
	}

	public SmoothStreamingFragmentHeader getFragmentHeader()
	{
		return fragmentHeader;
	}

	public void setFragmentHeader(SmoothStreamingFragmentHeader fragmentHeader)
	{
		this.fragmentHeader = fragmentHeader;
	}

	public SmoothStreamingMediaInfoAudio getMediaInfoAudio()
	{
		return mediaInfoAudio;
	}

	public void setMediaInfoAudio(SmoothStreamingMediaInfoAudio mediaInfoAudio)
	{
		this.mediaInfoAudio = mediaInfoAudio;
	}

	public SmoothStreamingMediaInfoVideo getMediaInfoVideo()
	{
		return mediaInfoVideo;
	}

	public void setMediaInfoVideo(SmoothStreamingMediaInfoVideo mediaInfoVideo)
	{
		this.mediaInfoVideo = mediaInfoVideo;
	}

	public PlayReadyKeyInfo getPlayReadyKeyInfo()
	{
		return playReadyKeyInfo;
	}

	public String getRepeaterMessage()
	{
		return repeaterMessage;
	}
}
