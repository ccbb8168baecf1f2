package com.lanteza.util;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

// helpers for FLV tag bodies: audio tags start with sound format(4 bits) rate(2) size(1) type(1),
// video tags with frame type(4 bits) codec id(4 bits); AAC and AVC bodies carry a packet type
// in their second byte (0 = codec config), AVC bodies a signed 24-bit composition time offset after it
public class FLVUtils
{
	public static int getAudioCodec(int firstByte)
	{
		return (firstByte >> 4) & 0x0F;
	}

	public static int getAudioCodec(byte firstByte)
	{
		return getAudioCodec(firstByte & 0xFF);
	}

	public static int getAudioCodec(AMFPacket packet)
	{
		return getAudioCodec(packet.getFirstByte());
	}

	public static int getVideoCodec(int firstByte)
	{
		return firstByte & 0x0F;
	}

	public static int getVideoCodec(byte firstByte)
	{
		return getVideoCodec(firstByte & 0xFF);
	}

	public static int getVideoCodec(AMFPacket packet)
	{
		return getVideoCodec(packet.getFirstByte());
	}

	public static int getFrameType(int firstByte)
	{
		return (firstByte >> 4) & 0x0F;
	}

	public static int getFrameType(byte firstByte)
	{
		return getFrameType(firstByte & 0xFF);
	}

	public static boolean isVideoKeyFrame(AMFPacket packet)
	{
		return packet.getType() == 9 && packet.getSize() > 0 && getFrameType(packet.getFirstByte()) == 1;
	}

	public static boolean isVideoCodecConfig(AMFPacket packet)
	{
		return packet.getType() == 9 && packet.getSize() > 1 && getVideoCodec(packet.getFirstByte()) == 7 && packet.getSecondByte() == 0;
	}

	public static boolean isAudioCodecConfig(AMFPacket packet)
	{
		return packet.getType() == 8 && packet.getSize() > 1 && getAudioCodec(packet.getFirstByte()) == 10 && packet.getSecondByte() == 0;
	}

	public static int getVideoTimecodeOffset(byte[] data)
	{
		if (data == null || data.length < 5)
			return 0;
		return ((data[2] << 16) | ((data[3] & 0xFF) << 8) | (data[4] & 0xFF));
	}

	public static int getVideoTimecodeOffset(AMFPacket packet)
	{
		if (packet.getSize() < 5)
			return 0;
		return getVideoTimecodeOffset(packet.getData());
	}

	// MPEG audio layer (1, 2 or 3) of the frame header that follows the first byte of an MP3 tag; 0 if none
	public static int getAudioMP3Layer(AMFPacket packet)
	{
		byte[] data = packet.getData();
		if (packet.getSize() < 3 || (data[1] & 0xFF) != 0xFF || (data[2] & 0xE0) != 0xE0)
			return 0;
		int layerBits = (data[2] >> 1) & 0x03;
		return layerBits == 0 ? 0 : 4 - layerBits;
	}

	public static String audioCodecToString(int codec)
	{
		switch (codec)
		{
		case 0: return "PCM-BE";
		case 1: return "ADPCM";
		case 2: return "MP3";
		case 3: return "PCM-LE";
		case 4: return "NellyMoser16";
		case 5: return "NellyMoser8";
		case 6: return "NellyMoser";
		case 7: return "G711a";
		case 8: return "G711u";
		case 10: return "AAC";
		case 11: return "Speex";
		case 14: return "MP3-8K";
		}
		return "Unknown" + codec;
	}

	public static String videoCodecToString(int codec)
	{
		switch (codec)
		{
		case 2: return "H263";
		case 3: return "Screen";
		case 4: return "VP6";
		case 5: return "VP6A";
		case 6: return "Screen2";
		case 7: return "H264";
		case 8: return "VP8";
		}
		return "Unknown" + codec;
	}

	public static String streamCodecToString(int codec)
	{
		return codec == 0 ? "MPEGTS" : "Unknown" + codec;
	}

	// the codec ids written in onMetaData: the MP4 sample entry names where the codec has one
	public static String audioCodecToMetaDataString(int codec)
	{
		switch (codec)
		{
		case 2: return ".mp3";
		case 10: return "mp4a";
		case 11: return ".spx";
		}
		return audioCodecToString(codec);
	}

	public static String videoCodecToMetaDataString(int codec)
	{
		switch (codec)
		{
		case 7: return "avc1";
		}
		return videoCodecToString(codec);
	}

	public static String frameTypeToString(int frameType)
	{
		switch (frameType)
		{
		case 1: return "K";
		case 2: return "P";
		case 3: return "B";
		case 4: return "G";
		case 5: return "I";
		}
		return "U" + frameType;
	}

	// a data message (type 18, or 15 with its leading AMF3 marker byte) whose first value is the onMetaData name
	public static boolean isOnMetadataPacket(AMFPacket packet)
	{
		return "onMetaData".equals(getDataPacketName(packet));
	}

	private static int getDataPacketStart(AMFPacket packet)
	{
		return (packet.getType() == 15 && packet.getFirstByte() == 0) ? 1 : 0;
	}

	private static String getDataPacketName(AMFPacket packet)
	{
		if (packet.getType() != 18 && packet.getType() != 15)
			return null;
		byte[] data = packet.getData();
		int pos = getDataPacketStart(packet);
		if (packet.getSize() < pos + 3 || data[pos] != 0x02)
			return null;
		int len = BufferUtils.byteArrayToInt(data, pos + 1, 2);
		if (packet.getSize() < pos + 3 + len)
			return null;
		return new String(data, pos + 3, len, java.nio.charset.StandardCharsets.UTF_8);
	}

	// an onCuePoint data message gets its time property set to the given timecode (in seconds);
	// returns the new packet, or null where the packet is no cue point
	public static AMFPacket updateOnCuePointTimecode(AMFPacket packet, long timecode)
	{
		if (!"onCuePoint".equals(getDataPacketName(packet)))
			return null;

		int start = getDataPacketStart(packet);
		AMFDataList dataList = new AMFDataList(packet.getData(), start, packet.getSize() - start);
		AMFDataObj cuePoint = dataList.size() > 1 ? dataList.getObject(1) : null;
		if (cuePoint == null)
			return null;
		cuePoint.put("time", timecode / 1000.0);

		byte[] body = dataList.serialize();
		AMFPacket newPacket = new AMFPacket(packet.getType(), packet.getSrc(), start + body.length);
		if (start > 0)
			newPacket.addData(packet.getData(), 0, start);
		newPacket.addData(body, 0, body.length);
		newPacket.setTimecodes(packet.getTimecode(), packet.getAbsTimecode());
		return newPacket;
	}

	// the timestamp lists hold an absolute time first and deltas after it: the smallest first time
	// of the non-empty lists becomes their common zero; returns that offset
	public static long adjustFirstPacketTCs(List audioTCs, List videoTCs, List dataTCs)
	{
		List[] lists = {audioTCs, videoTCs, dataTCs};
		long offset = Long.MAX_VALUE;
		for (List list : lists)
		{
			if (list != null && list.size() > 0)
				offset = Math.min(offset, ((Long)list.get(0)).longValue());
		}
		if (offset == Long.MAX_VALUE)
			return 0;
		for (List list : lists)
		{
			if (list != null && list.size() > 0)
				list.set(0, Long.valueOf(((Long)list.get(0)).longValue() - offset));
		}
		return offset;
	}

	// merges the audio, video and data bodies into one list of packets in time order; the timestamp
	// lists hold deltas, summed on from interleaveState (audio, video, data) which carries across calls;
	// dataTypes holds the message type of each data body
	public static List<AMFPacket> interleavePackets(List<ByteBuffer> audio, List<ByteBuffer> video, List<ByteBuffer> data, List<Long> audioTCs, List<Long> videoTCs, List<Long> dataTCs, List dataTypes, long[] interleaveState)
	{
		List<ByteBuffer>[] buffers = new List[]{data, video, audio};
		List<Long>[] timecodes = new List[]{dataTCs, videoTCs, audioTCs};
		int[] stateIndex = {2, 1, 0};
		int[] pos = new int[3];
		long[] nextTC = new long[3];
		for (int i = 0; i < 3; i++)
		{
			if (buffers[i] != null && buffers[i].size() > 0)
				nextTC[i] = interleaveState[stateIndex[i]] + timecodes[i].get(0).longValue();
		}

		List<AMFPacket> ret = new ArrayList<AMFPacket>();
		while (true)
		{
			int best = -1;
			for (int i = 0; i < 3; i++)
			{
				if (buffers[i] == null || pos[i] >= buffers[i].size())
					continue;
				if (best < 0 || nextTC[i] < nextTC[best])
					best = i;
			}
			if (best < 0)
				break;

			int type = best == 2 ? 8 : (best == 1 ? 9 : 18);
			if (best == 0 && dataTypes != null && pos[0] < dataTypes.size())
				type = ((Integer)dataTypes.get(pos[0])).intValue();

			AMFPacket packet = new AMFPacket();
			packet.setType(type);
			packet.setDataBuffer(buffers[best].get(pos[best]));
			packet.setAbsTimecode(nextTC[best]);
			ret.add(packet);

			interleaveState[stateIndex[best]] = nextTC[best];
			pos[best]++;
			if (pos[best] < buffers[best].size())
				nextTC[best] += timecodes[best].get(pos[best]).longValue();
		}
		return ret;
	}
}
