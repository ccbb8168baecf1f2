package com.lanteza.wms.stream.rtp;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.util.ArrayList;
import java.util.List;

/**
 * The RTP side of a stream's player: the next RTP sequence numbers of its tracks' packetizers,
 * the packets at the start of a VOD stream, and the start time that VOD sending is paced from.
 */
public class RTPPlayer
{
	private MediaStreamRTPPlay play = null;
	private Object lock = new Object();
	private long vodThrottleStartTime = -1;
	private long vodThrottleStartClock = -1;

	public RTPPlayer(MediaStreamRTPPlay play)
	{
		this.play = play;
	}

	public void setLock(Object lock)
	{
		this.lock = lock;
	}

	private int getNextSequence(RTPTrack track)
	{
		if (track == null || track.getRTPPacketizer() == null)
			return 1;
		return track.getRTPPacketizer().getNextSequence();
	}

	public int getNextVideoSequence()
	{
		RTPStream rtpStream = play.getParent() == null ? null : play.getParent().getRTPStream();
		return rtpStream == null ? 1 : getNextSequence(rtpStream.getVideoTrack());
	}

	public int getNextAudioSequence()
	{
		RTPStream rtpStream = play.getParent() == null ? null : play.getParent().getRTPStream();
		return rtpStream == null ? 1 : getNextSequence(rtpStream.getAudioTrack());
	}

	/**
	 * @return the stream's queued play packets within windowMillis of the first one, not consumed
	 */
	public List<AMFPacket> peekVODPackets(RTPStream rtpStream, int windowMillis)
	{
		List<AMFPacket> ret = new ArrayList<AMFPacket>();
		IMediaStream stream = rtpStream.getStream();
		List<AMFPacket> packets = stream == null ? null : stream.getPlayPackets();
		if (packets == null)
			return ret;
		synchronized (lock)
		{
			long first = -1;
			for (AMFPacket packet : packets)
			{
				if (first == -1)
					first = packet.getAbsTimecode();
				if (packet.getAbsTimecode() - first > windowMillis)
					break;
				ret.add(packet);
			}
		}
		return ret;
	}

	public void resetVODThrottling(long startTimeMillis)
	{
		synchronized (lock)
		{
			vodThrottleStartTime = startTimeMillis;
			vodThrottleStartClock = System.currentTimeMillis();
		}
	}
}
