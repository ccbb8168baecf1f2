/*
 * Turns a list of packet holders into the byte blocks of one chunk. It writes a header block
 * first, then the header ID3 frames, then the audio, video and data packets in holder order, and
 * the footer ID3 frames last. Audio is buffered into groups and converted in batches, video is
 * converted packet by packet, and data packets go through the VOD listener to become ID3 frames. A
 * new TS packetizer is made on each call, so nothing it holds carries over to the next chunk.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndexItem;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;

import java.util.ArrayList;
import java.util.List;

/**
 * Writes the packets a media reader read for one VOD chunk into the chunk, in the chunk's stream mode.
 */
public class LiveStreamPacketizerCupertinoChunker
{
	private int audioGroupCount = LiveStreamPacketizerCupertino.AUDIOGROUPCOUNT;
	private boolean forceH264BaselineProfile = false;

	public void setAudioGroupCount(int audioGroupCount)
	{
		this.audioGroupCount = audioGroupCount;
	}

	public void setForceH264BaselineProfile(boolean forceH264BaselineProfile)
	{
		this.forceH264BaselineProfile = forceH264BaselineProfile;
	}

	public void fillChunk(HTTPStreamerApplicationContextCupertinoStreamer httpContext, IHTTPStreamerCupertinoIndex index, IHTTPStreamerCupertinoIndexItem indexItem, boolean audioOnly, LiveStreamPacketizerCupertinoChunk chunk, List<CupertinoPacketHolder> holders, int videoCodec, int audioCodec, ID3Frames id3FramesHeader, ID3Frames id3FramesFooter)
	{
		CupertinoTSPacketizer tsPacketizer = new CupertinoTSPacketizer();
		tsPacketizer.setForceH264BaselineProfile(forceH264BaselineProfile);
		int streamMode = chunk.getStreamMode();
		// Timecodes are in 90 kHz units: with no holders the chunk's start timecode is scaled by
		// 90, so 2000 becomes 180000, and otherwise the first holder's timecode is used.
		long timecode90 = holders.isEmpty() ? chunk.getStartTimecode() * 90L : holders.get(0).getTimecode90();

		// Only TS mode gets the stream header; every other mode starts with an audio ID3 tag
		// header carrying timecode90.
		if (streamMode == LiveStreamPacketizerCupertino.STREAMMODE_TS)
			addBlock(chunk, tsPacketizer.getTSHeader(videoCodec, audioCodec));
		else
			addBlock(chunk, tsPacketizer.getAudioID3TagHeader(timecode90));
		addID3Frames(chunk, tsPacketizer, streamMode, id3FramesHeader, timecode90);

		List<CupertinoPacketHolder> audioGroup = new ArrayList<CupertinoPacketHolder>();
		int audioGroupPackets = 0;
		for (CupertinoPacketHolder holder : holders)
		{
			AMFPacket packet = holder.getPacket();
			// Null or empty packets are skipped and leave timecode90 unchanged.
			if (packet == null || packet.getSize() < 1)
				continue;
			// timecode90 tracks the last usable packet, so the footer frames are stamped with its
			// time.
			timecode90 = holder.getTimecode90();
			switch (packet.getType())
			{
				// Type 8 is audio. Every such packet joins the group, but only those whose second
				// byte is nonzero count toward the group size and the chunk's audio and data
				// counters.
				case 8:
					audioGroup.add(holder);
					if (packet.getSize() > 1 && packet.getData()[1] != 0)
					{
						audioGroupPackets++;
						chunk.incAudioCount();
						chunk.incDataSize(packet.getSize());
					}
					// With audioGroupCount 3, the group is flushed on the third counted packet,
					// along with any uncounted packets queued before it.
					if (audioGroupPackets >= audioGroupCount)
					{
						addAudio(chunk, tsPacketizer, streamMode, audioGroup);
						audioGroup = new ArrayList<CupertinoPacketHolder>();
						audioGroupPackets = 0;
					}
					break;
				// Type 9 is video and is written only in TS mode. A second byte of zero marks
				// codec configuration, which is fed to the packetizer instead of being written.
				case 9:
					if (streamMode != LiveStreamPacketizerCupertino.STREAMMODE_TS || packet.getSize() < 2)
						break;
					if (packet.getData()[1] == 0)
					{
						tsPacketizer.videoCodecConfigIngest(packet);
						break;
					}
					// A null block adds nothing and leaves the counters unchanged.
					byte[] block = tsPacketizer.videoPacketToTS(holder);
					if (block != null)
					{
						addBlock(chunk, block);
						chunk.incVideoCount();
						// A high nibble of 1 in the first byte marks a key frame.
						if (((packet.getData()[0] >> 4) & 0x0f) == 1)
							chunk.incVideoKeyCount();
						chunk.incDataSize(packet.getSize());
					}
					break;
				// Types 15 and 18 are data. The listener fills a fresh ID3Frames from the packet,
				// and any frames it yields are written at the current timecode90.
				case 15:
				case 18:
					ID3Frames id3Frames = new ID3Frames();
					httpContext.notifyVODListenerOnFillChunkDataPacket(index, indexItem, chunk, audioOnly, packet, id3Frames);
					addID3Frames(chunk, tsPacketizer, streamMode, id3Frames, timecode90);
					break;
			}
		}
		// Flushes the last partial group, which may hold only uncounted packets.
		if (audioGroup.size() > 0)
			addAudio(chunk, tsPacketizer, streamMode, audioGroup);
		// Footer frames take the timecode of the last usable packet, or the starting value if
		// there was none.
		addID3Frames(chunk, tsPacketizer, streamMode, id3FramesFooter, timecode90);
	}

	private final void addAudio(LiveStreamPacketizerCupertinoChunk chunk, CupertinoTSPacketizer tsPacketizer, int streamMode, List<CupertinoPacketHolder> audioGroup)
	{
		// Picks the audio encoding by stream mode; any mode other than MP3 or AAC goes to TS.
		if (streamMode == LiveStreamPacketizerCupertino.STREAMMODE_MP3)
			addBlock(chunk, tsPacketizer.audioPacketsToMP3(audioGroup));
		else if (streamMode == LiveStreamPacketizerCupertino.STREAMMODE_AAC)
			addBlock(chunk, tsPacketizer.audioPacketsToAAC(audioGroup));
		else
			addBlock(chunk, tsPacketizer.audioPacketsToTS(audioGroup));
	}

	/**
	 * Null or empty frame sets add nothing. Non-TS modes write frames through the AAC data path,
	 * which takes no timecode.
	 */
	private final void addID3Frames(LiveStreamPacketizerCupertinoChunk chunk, CupertinoTSPacketizer tsPacketizer, int streamMode, ID3Frames id3Frames, long timecode90)
	{
		if (id3Frames == null || id3Frames.isEmpty())
			return;
		if (streamMode == LiveStreamPacketizerCupertino.STREAMMODE_TS)
			addBlock(chunk, tsPacketizer.dataPacketsToTS(id3Frames, timecode90));
		else
			addBlock(chunk, tsPacketizer.dataPacketsToAAC(id3Frames));
	}

	private final void addBlock(LiveStreamPacketizerCupertinoChunk chunk, byte[] block)
	{
		// Null results from the packetizer are dropped, so callers can pass them straight in.
		if (block != null)
			chunk.addBlock(block, 0, block.length);
	}
}
