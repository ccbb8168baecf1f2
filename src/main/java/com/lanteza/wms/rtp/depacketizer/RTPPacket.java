/*
 * Depacketizers add fragments, may then rewrite H.264 start codes as length prefixes or pull SPS
 * and PPS out, and finally call write. Each of those steps first flattens the fragments with
 * toArray, which copies size bytes. addFragment and clearFragments keep size equal to the fragment
 * total. clone gives a copy with its own fragment list but the same fragment objects.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.util.ArrayList;
import java.util.List;

/**
 * One media frame gathered from RTP payloads as a list of fragments, written to the track's
 * stream as an FLV style packet: type 8 audio, 9 video, other types as data.
 */
public class RTPPacket implements Cloneable
{
	private int type = 0;
	private int codec = 0;
	private int frameType = 0;
	private long timecode = 0;
	private long timecodeMillis = 0;
	/**
	 * Only write reads this, as the 3 byte offset field of the H.264 video header.
	 */
	private long timeoffset = 0;
	/**
	 * toArray copies exactly this many bytes. setSize and incSize can move it away from the
	 * fragment total: a smaller size cuts the data and a larger one leaves zero bytes at the end.
	 */
	private int size = 0;
	private boolean debugLog = false;
	/**
	 * When true, write passes type 9 codec 7 data through H264Utils.fixH264VideoNALLenStartcodeMix
	 * with 4 byte lengths before adding the header.
	 */
	private boolean fixH264WrappingProblems = true;
	private List<RTPPacketFragment> fragments = new ArrayList<RTPPacketFragment>();

	public void addFragment(RTPPacketFragment fragment)
	{
		fragments.add(fragment);
		size += fragment.getLen();
	}

	public void clearFragments()
	{
		fragments.clear();
		size = 0;
	}

	public List<RTPPacketFragment> getFragments()
	{
		return fragments;
	}

	public RTPPacketFragment getLastFragment()
	{
		// Returns null when no fragment has been added.
		return fragments.isEmpty() ? null : fragments.get(fragments.size() - 1);
	}

	public int getSize()
	{
		return size;
	}

	public void setSize(int size)
	{
		this.size = size;
	}

	public void incSize(int inc)
	{
		this.size += inc;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public int getCodec()
	{
		return codec;
	}

	public void setCodec(int codec)
	{
		this.codec = codec;
	}

	public int getFrameType()
	{
		return frameType;
	}

	public void setFrameType(int frameType)
	{
		this.frameType = frameType;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public long getTimecodeMillis()
	{
		return timecodeMillis;
	}

	public void setTimecodeMillis(long timecodeMillis)
	{
		this.timecodeMillis = timecodeMillis;
	}

	public long getTimeoffset()
	{
		return timeoffset;
	}

	public void setTimeoffset(long timeoffset)
	{
		this.timeoffset = timeoffset;
	}

	public void setDebugLog(boolean debugLog)
	{
		this.debugLog = debugLog;
	}

	public void setFixH264WrappingProblems(boolean fixH264WrappingProblems)
	{
		this.fixH264WrappingProblems = fixH264WrappingProblems;
	}

	public byte[] toArray()
	{
		byte[] ret = new byte[size];
		int pos = 0;
		for (RTPPacketFragment fragment : fragments)
		{
			// Stops at size bytes. With fragments of 10 and 8 bytes and size 15, it copies 10 and
			// then 5 bytes.
			int len = Math.min(fragment.getLen(), size - pos);
			if (len <= 0)
				break;
			System.arraycopy(fragment.getBuffer(), fragment.getOffset(), ret, pos, len);
			pos += len;
		}
		return ret;
	}

	@Override
	public RTPPacket clone()
	{
		try
		{
			RTPPacket ret = (RTPPacket)super.clone();
			// The new list holds the same fragment objects, so a change to a fragment's buffer or
			// bounds shows in both packets.
			ret.fragments = new ArrayList<RTPPacketFragment>(fragments);
			return ret;
		}
		catch (CloneNotSupportedException e)
		{
			// This class implements Cloneable, so this branch is not reached.
			return null;
		}
	}

	/**
	 * Returns 3 for 00 00 01 at pos, 4 for 00 00 00 01, and 0 otherwise. The end bound keeps the
	 * lookahead inside the array.
	 */
	private static int startCodeLength(byte[] data, int pos, int end)
	{
		if (pos + 3 <= end && data[pos] == 0 && data[pos + 1] == 0 && data[pos + 2] == 1)
			return 3;
		if (pos + 4 <= end && data[pos] == 0 && data[pos + 1] == 0 && data[pos + 2] == 0 && data[pos + 3] == 1)
			return 4;
		return 0;
	}

	/**
	 * Replaces Annex B start codes (00 00 01 / 00 00 00 01) with 4 byte NAL unit lengths.
	 */
	public void h264StartCodesToLengths()
	{
		byte[] data = toArray();
		// Data that does not open with a start code is taken as already length prefixed and left
		// as it is.
		if (startCodeLength(data, 0, data.length) == 0)
			return;

		List<int[]> units = new ArrayList<int[]>();
		int pos = 0;
		int unitStart = -1;
		// Each start code closes the unit before it and opens the next unit just past its own
		// bytes. Other bytes are stepped one at a time.
		while (pos < data.length)
		{
			int scLen = startCodeLength(data, pos, data.length);
			if (scLen > 0)
			{
				// unitStart stays -1 until the first start code, which closes no unit.
				if (unitStart >= 0)
					units.add(new int[]{unitStart, pos - unitStart});
				pos += scLen;
				unitStart = pos;
			}
			else
				pos++;
		}
		// The last unit runs to the end of the data. A start code at the very end adds no unit.
		if (unitStart >= 0 && unitStart < data.length)
			units.add(new int[]{unitStart, data.length - unitStart});

		// Example: 00 00 00 01 AA BB 00 00 01 CC DD gives units at 4 and 9, each 2 bytes long. The
		// 12 output bytes are 00 00 00 02 AA BB 00 00 00 02 CC DD.
		int total = 0;
		for (int[] unit : units)
			total += 4 + unit[1];
		byte[] out = new byte[total];
		int opos = 0;
		for (int[] unit : units)
		{
			// The length is written as 4 bytes, big endian.
			out[opos++] = (byte)((unit[1] >> 24) & 0xff);
			out[opos++] = (byte)((unit[1] >> 16) & 0xff);
			out[opos++] = (byte)((unit[1] >> 8) & 0xff);
			out[opos++] = (byte)(unit[1] & 0xff);
			System.arraycopy(data, unit[0], out, opos, unit[1]);
			opos += unit[1];
		}
		// The packet becomes one fragment over the new buffer, and size becomes its length.
		clearFragments();
		addFragment(new RTPPacketFragment(out, 0, out.length));
	}

	/**
	 * Finds the SPS and PPS NAL units in the packet's length prefixed H.264 data.
	 * @return null if there is no SPS or no PPS
	 */
	public RTPPacketCodecConfigInfo getH264CodecConfigInfo(RTPTrack track)
	{
		byte[] data = toArray();
		RTPPacketCodecConfigInfo info = new RTPPacketCodecConfigInfo();
		info.ppss = new ArrayList<byte[]>();
		int pos = 0;
		// Each step needs a 4 byte big endian length and at least one byte after it.
		while (pos + 4 < data.length)
		{
			int len = ((data[pos] & 0xff) << 24) | ((data[pos + 1] & 0xff) << 16) | ((data[pos + 2] & 0xff) << 8) | (data[pos + 3] & 0xff);
			pos += 4;
			// A zero or overrunning length ends the walk and keeps what was found so far.
			if (len <= 0 || pos + len > data.length)
				break;
			// The NAL unit type is the low 5 bits of its first byte: 7 is an SPS and 8 is a PPS in
			// H.264.
			int nalType = data[pos] & 0x1f;
			byte[] nal = new byte[len];
			System.arraycopy(data, pos, nal, 0, len);
			// Only the first SPS is kept. Every PPS is collected in order.
			if (nalType == 7 && info.sps == null)
				info.sps = nal;
			else if (nalType == 8)
				info.ppss.add(nal);
			pos += len;
		}
		if (info.sps == null || info.ppss.size() == 0)
			return null;
		return info;
	}

	public void write(RTPTrack track, long timecode)
	{
		write(track, timecode, false);
	}

	/**
	 * Writes the packet to the track's stream with its FLV tag header.
	 * @param isKey video: write it as a key frame
	 */
	public void write(RTPTrack track, long timecode, boolean isKey)
	{
		IMediaStream stream = track.getRTPStream().getStream();
		// A track whose RTP stream has no media stream gets nothing written.
		if (stream == null)
			return;

		byte[] data = toArray();
		if (type == 9 && codec == 7 && fixH264WrappingProblems)
			data = H264Utils.fixH264VideoNALLenStartcodeMix(data, 0, data.length, 4);

		byte[] header = null;
		if (type == 8)
		{
			// The first byte puts the codec in the high nibble and frameType's low 4 bits below
			// it. Codec 10, AAC in FLV, adds 0x01 to mark a raw frame rather than a configuration.
			if (codec == 10)
				header = new byte[]{(byte)((codec << 4) | (frameType & 0x0f)), 0x01};
			else
				header = new byte[]{(byte)((codec << 4) | (frameType & 0x0f))};
		}
		else if (type == 9)
		{
			// isKey forces FLV frame type 1, the key frame type, whatever frameType holds.
			int videoFrameType = isKey ? 1 : frameType;
			if (codec == 7)
			{
				// For H.264 the header is 0x01 (a NAL unit packet), then timeoffset as 24 bits big
				// endian. For example, 40 gives 00 00 28, and higher bits are dropped.
				int offset = (int)timeoffset;
				header = new byte[]{(byte)((videoFrameType << 4) | codec), 0x01, (byte)((offset >> 16) & 0xff), (byte)((offset >> 8) & 0xff), (byte)(offset & 0xff)};
			}
			else
				header = new byte[]{(byte)((videoFrameType << 4) | codec)};
		}
		else
			header = new byte[0];

		// The size given to the stream counts the header as well as the payload, matching the two
		// add calls below.
		int packetSize = header.length + data.length;
		if (debugLog)
			WMSLoggerFactory.getLogger(RTPPacket.class).debug("RTPPacket.write: type:" + type + " timecode:" + timecode + " size:" + packetSize);

		if (type == 8)
		{
			stream.setAudioTC(timecode, true);
			stream.setAudioSize(packetSize);
			stream.startAudioPacket();
			stream.addAudioData(header, 0, header.length);
			stream.addAudioData(data, 0, data.length);
		}
		else if (type == 9)
		{
			stream.setVideoTC(timecode, true);
			stream.setVideoSize(packetSize);
			stream.startVideoPacket();
			stream.addVideoData(header, 0, header.length);
			stream.addVideoData(data, 0, data.length);
		}
		else
		{
			// Data packets carry no header, so only the payload is added.
			stream.setDataTC(timecode, true);
			stream.setDataSize(packetSize);
			stream.startDataPacket();
			stream.addDataData(data, 0, data.length);
		}
	}
}
