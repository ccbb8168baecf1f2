package com.lanteza.wms.stream.rtp;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtp.packetizer.IRTPPacketizer;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamPlay;

import java.io.OutputStream;
import java.util.List;

/**
 * The player of a stream that an RTSP client plays: it hands the stream's packets to the RTP
 * tracks' packetizers, and holds the RTPPlayer and the RTP sequence numbers that PLAY announced
 * in its RTP-Info header for the first audio and video packets.
 */
public class MediaStreamRTPPlay extends MediaStreamPlay
{
	private RTPPlayer internalPlayer = new RTPPlayer(this);
	private long rtpTargetAudioPacketSeq = -1;
	private long rtpTargetVideoPacketSeq = -1;
	private long lastPacketSeq = -1;

	public RTPPlayer getInternalPlayer()
	{
		return internalPlayer;
	}

	public void setRTPTargetAudioPacketSeq(long rtpTargetAudioPacketSeq)
	{
		this.rtpTargetAudioPacketSeq = rtpTargetAudioPacketSeq;
	}

	public void setRTPTargetVideoPacketSeq(long rtpTargetVideoPacketSeq)
	{
		this.rtpTargetVideoPacketSeq = rtpTargetVideoPacketSeq;
	}

	public void shutdown() {}
	public void reset(boolean isReset) {}
	public void resetNoLookup() {}
	/**
	 * Sends the stream's audio and video packets that are newer than the last one sent through the
	 * packetizers of its RTP audio and video tracks.
	 * @return the number of bytes sent
	 */
	public int play(OutputStream outStream, AMFObj pkt, AMFObj message, AMFObj seekVal, long[] status)
	{
		IMediaStream stream = getParent();
		RTPStream rtpStream = stream == null ? null : stream.getRTPStream();
		List<AMFPacket> packets = stream == null ? null : stream.getPlayPackets();
		if (rtpStream == null || packets == null)
			return 0;

		int bytesSent = 0;
		for (AMFPacket packet : packets)
		{
			if (packet.getSeq() <= lastPacketSeq)
				continue;
			lastPacketSeq = packet.getSeq();
			RTPTrack track = packet.getType() == 8 ? rtpStream.getAudioTrack() : packet.getType() == 9 ? rtpStream.getVideoTrack() : null;
			IRTPPacketizer packetizer = track == null ? null : track.getRTPPacketizer();
			if (packetizer != null)
				bytesSent += packetizer.handleAMFPacket(outStream, stream, track, packet, packet.getAbsTimecode());
		}
		return bytesSent;
	}
	public boolean play() { return false; }
	public void seek(int timetoSeek) {}
	public void pause(int mS, long clocktime) {}
	public void pauseRaw(int mS, long clocktime) {}
	public void setName(String streamName, String streamPrefix, String streamExt, String qStr, double tStart, double tEnd, int switchMode) {}
	public void switchName(String streamName, String streamPrefix, String streamExt, String qStr, double tStart, double tEnd, int switchMode) {}
	public void stopName(String streamName, String streamPrefix, String streamExt, String qStr, double tStart, double tEnd, int switchMode) {}
	public void close() {}
	public void interruptPlay() {}
	public void startPlay() {}
	public void switchPlay() {}
	public double length() { return 0; }
	public long size() { return 0; }
}
