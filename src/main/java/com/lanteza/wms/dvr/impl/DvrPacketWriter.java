/*
 * Gathers the packets of one chunk into one group holder per media type and hands the finished
 * chunk to the DVR stream manager. Callers call startChunk, then addToChunk for each holder, then
 * endChunk. startChunk records the chunk's packet and UTC start times, which finishGroup and
 * sendOnMetadata use to derive UTC times. endChunk computes each type's duration, stores the
 * groups and clears them for the next chunk.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.dvr.IDvrPacketWriter;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

/**
 * Collects the packets of each chunk that DvrPacketHandler cuts into one group holder for
 * video (9), audio (8) and data (18), and stores the chunk through the DVR stream manager.
 */
public class DvrPacketWriter implements IDvrPacketWriter
{
	protected IDvrStreamManager dvrManager = null;

	protected boolean canRecordAudio = true;
	protected boolean canRecordVideo = true;
	protected boolean canRecordData = true;

	protected MediaCodecInfoAudio codecInfoAudio = null;
	protected MediaCodecInfoVideo codecInfoVideo = null;

	/**
	 * Both are -1 until the first startChunk, and sendOnMetadata reports UTC time 0 while the
	 * packet start is still -1.
	 */
	protected long chunkStartTimecode = -1;
	protected long chunkStartUtcTimecode = -1;
	protected DvrPacketHolder videoHolder = null;
	protected DvrPacketHolder audioHolder = null;
	protected DvrPacketHolder dataHolder = null;

	public DvrPacketWriter(IDvrStreamManager dvrManager, boolean canRecordAudio, boolean canRecordVideo, boolean canRecordData)
	{
		this.dvrManager = dvrManager;
		this.canRecordAudio = canRecordAudio;
		this.canRecordVideo = canRecordVideo;
		this.canRecordData = canRecordData;
	}

	public boolean canRecordAudio()
	{
		return this.canRecordAudio;
	}

	public boolean canRecordVideo()
	{
		return this.canRecordVideo;
	}

	public boolean canRecordData()
	{
		return this.canRecordData;
	}

	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio)
	{
		this.codecInfoAudio = codecInfoAudio;
	}

	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo)
	{
		this.codecInfoVideo = codecInfoVideo;
	}

	public void startChunk(int chunkFormat, int videoCodecId, int audioCodecId, long timecode, long utcTimecode)
	{
		this.chunkStartTimecode = timecode;
		this.chunkStartUtcTimecode = utcTimecode;
		// Drops the groups of any chunk that is started again without endChunk, so those groups
		// are never stored.
		this.videoHolder = null;
		this.audioHolder = null;
		this.dataHolder = null;
	}

	public void addToChunk(DvrPacketHolder packetHolder)
	{
		// Group holders are flattened recursively, so the holders of nested groups end up one by
		// one in the type groups.
		if (packetHolder.isGroup())
		{
			for (DvrPacketHolder holder : packetHolder.getHolders())
				addToChunk(holder);
			return;
		}

		// A holder of any type other than 9, 8 or 18 is dropped without notice.
		switch (packetHolder.getType())
		{
			case 9:
				this.videoHolder = addToGroup(this.videoHolder, packetHolder);
				break;
			case 8:
				this.audioHolder = addToGroup(this.audioHolder, packetHolder);
				break;
			case 18:
				this.dataHolder = addToGroup(this.dataHolder, packetHolder);
				break;
		}
	}

	private final DvrPacketHolder addToGroup(DvrPacketHolder group, DvrPacketHolder holder)
	{
		// The group copies the type, codec, codec info and UTC timecode of the first holder added;
		// holders added later do not change them.
		if (group == null)
		{
			group = new DvrPacketHolder();
			group.setType(holder.getType());
			group.setCodec(holder.getCodec());
			group.setCodecInfo(holder.getCodecInfo());
			group.setUtcTimecode(holder.getUtcTimecode());
		}
		group.addHolder(holder);
		return group;
	}

	// the codec info the handler sent and a UTC time for groups whose packets carry none
	private final void finishGroup(DvrPacketHolder group)
	{
		// With the chunk starting at packet time 10000 and UTC 500000, a group at packet time
		// 10400 gets UTC 500400.
		if (group.getUtcTimecode() < 0)
			group.setUtcTimecode(this.chunkStartUtcTimecode + (group.getPacketTimecode() - this.chunkStartTimecode));
		if (group.getType() == 9 && this.codecInfoVideo != null)
			group.setCodecInfo(this.codecInfoVideo);
		else if (group.getType() == 8 && this.codecInfoAudio != null)
			group.setCodecInfo(this.codecInfoAudio);
	}

	public void endChunk(long timecode, long audioEndTimecode)
	{
		int videoDuration = 0;
		int audioDuration = 0;
		int dataDuration = 0;

		if (this.videoHolder != null)
		{
			finishGroup(this.videoHolder);
			// The duration runs from the group's packet timecode to the chunk end, so a group at
			// 10000 in a chunk ending at 12000 lasts 2000, cast to int.
			videoDuration = (int)(timecode - this.videoHolder.getPacketTimecode());
		}
		if (this.audioHolder != null)
		{
			finishGroup(this.audioHolder);
			// Audio may end at its own timecode; a value of 0 or less falls back to the chunk end.
			long audioEnd = (audioEndTimecode > 0) ? audioEndTimecode : timecode;
			audioDuration = (int)(audioEnd - this.audioHolder.getPacketTimecode());
		}
		if (this.dataHolder != null)
		{
			finishGroup(this.dataHolder);
			dataDuration = (int)(timecode - this.dataHolder.getPacketTimecode());
		}

		// An empty chunk stores nothing; for any missing type the manager receives a null holder
		// and a zero duration.
		if ((this.videoHolder != null || this.audioHolder != null || this.dataHolder != null) && this.dvrManager != null)
			this.dvrManager.storeChunks(videoDuration, this.videoHolder, audioDuration, this.audioHolder, dataDuration, this.dataHolder);

		// Clearing the groups here means a second endChunk with no new packets stores nothing.
		this.videoHolder = null;
		this.audioHolder = null;
		this.dataHolder = null;
	}

	public void sendOnMetadata(long timecode, AMFPacket onMetadata)
	{
		// The UTC time is offset from the chunk start the same way finishGroup does it, so a start
		// of 10000 at UTC 500000 and a timecode of 10250 give 500250.
		long utcTimecode = (this.chunkStartTimecode < 0) ? 0 : this.chunkStartUtcTimecode + (timecode - this.chunkStartTimecode);
		if (this.dvrManager != null)
			this.dvrManager.storeOnMetadata(timecode, utcTimecode, onMetadata);
	}
}
