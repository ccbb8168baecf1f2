/*
 * Holds one AMF packet with its timing, type, codec and flags, or acts as a group of child
 * holders. When children are added, the first child supplies the group's packet, timecodes and
 * metadata packet. Packet count, data length and duration accumulate across all the children. The
 * static helpers descend nested groups to the first or last leaf packet, and encryption info is
 * collected in a DvrEncryptionInfoHolder.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.model.IMediaCodecInfo;

import java.util.ArrayList;
import java.util.List;

public class DvrPacketHolder
{
	private AMFPacket packet = null;
	private AMFPacket metaPacket = null;

	private List<DvrPacketHolder> holders = null;

	//packetTimecodeIn 1000 timescale.
	private long packetTimecode = -1;
	//packetTimecodeIn 90000 timescale.
	private long packetTimecode90 = -1;
	/**
	 * Timecodes stay at -1 until set. utcTimecode is set only through its setter and is never
	 * copied from children.
	 */
	private long utcTimecode = -1;
	private int duration = 0;
	private int codec = 0;
	private int type = 0;
	private boolean codecConfig = false;
	private boolean key = false;
	private int packetCount = 0;
	private int dataLen = 0;

	private IMediaCodecInfo codecInfo = null;

	private DvrEncryptionInfoHolder encryptions = new DvrEncryptionInfoHolder();

	public DvrPacketHolder()
	{

	}

	public DvrPacketHolder(AMFPacket pkt, int pktType, int pktCodec, boolean codecConfig, long timecode, long packetTimecode90)
	{
		this.packet = pkt;
		this.type = pktType;
		this.codec = pktCodec;
		this.codecConfig = codecConfig;
		this.packetTimecode = timecode;
		this.packetTimecode90 = packetTimecode90;

		// Codec-config packets add nothing to dataLen or duration; otherwise duration starts as
		// the packet's own getTimecode value.
		if (pkt != null && !codecConfig)
		{
			dataLen += computePacketSize(pkt);
			duration = (int)pkt.getTimecode();
		}
	}

	private final int computePacketSize(AMFPacket pkt)
	{
		int length = pkt.getSize();
		//audio packets with FLV codec id 10 (AAC)
		if (pkt.getType() == 8 && FLVUtils.getAudioCodec(pkt) == 10)
		{
			// Five bytes are added for each AAC audio packet; for example, a packet of size 200
			// counts as 205.
			length += 5;
		}
		return length;
	}

	public AMFPacket getPacket()
	{
		return packet;
	}

	public void setPacketTimecode(long timecode)
	{
		this.packetTimecode = timecode;
	}
	public long getPacketTimecode()
	{
		return packetTimecode;
	}

	public void setPacketTimecode90(long timecode)
	{
		this.packetTimecode90 = timecode;
	}
	public long getPacketTimecode90()
	{
		return packetTimecode90;
	}

	public void setUtcTimecode(long timecode)
	{
		this.utcTimecode = timecode;
	}
	public long getUtcTimecode()
	{
		return utcTimecode;
	}


	public void addHolder(DvrPacketHolder holder)
	{
		if (holders == null)
		{
			holders = new ArrayList<DvrPacketHolder>();
		}
		// Non-config children must carry a packet, since computePacketSize dereferences it. For a
		// child that is itself a group, only its lead packet is measured, not its accumulated
		// dataLen.
		holders.add(holder);

		if (!holder.isCodecConfig())
		{
			// packetCount counts only non-config children, so a leaf built by the constructor
			// keeps a count of 0.
			packetCount++;
			dataLen += computePacketSize(holder.getPacket());
		}

		// The first child's duration is not copied, so a one-child group keeps its earlier
		// duration (0 from the no-argument constructor).
		if (holders.size() == 1)
		{
			packet = holder.packet;
			packetTimecode = holder.packetTimecode;
			packetTimecode90 = holder.packetTimecode90;
			metaPacket = holder.metaPacket;
		}
		else if (holders.size() > 1)
		{
			// Duration runs from the first child's timecode to the end of the newest child; for
			// example, a first child at 1000 and a newest child at 1080 with duration 40 give 120.
			duration = (int)(holder.packetTimecode - packetTimecode + holder.duration);
		}
	}

	public boolean isGroup()
	{
		// A holder becomes a group on its first addHolder call, so a non-null list always has at
		// least one entry.
		return holders != null;
	}
	public List<DvrPacketHolder> getHolders()
	{
		return holders;
	}

	public int getPacketCount()
	{
		return packetCount;
	}

	public int getCodec()
	{
		return codec;
	}

	public void setCodec(int codec)
	{
		this.codec = codec;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public boolean isCodecConfig()
	{
		return codecConfig;
	}

	public void setCodecConfig(boolean codecConfig)
	{
		this.codecConfig = codecConfig;
	}

	public boolean isKey()
	{
		return key;
	}

	public void setKey(boolean key)
	{
		this.key = key;
	}

	public int getDuration()
	{
		return duration;
	}

	public int getDataLen()
	{
		return dataLen;
	}

	public void setDataLen(int dataLen)
	{
		this.dataLen = dataLen;
	}
	public IMediaCodecInfo getCodecInfo()
	{
		return codecInfo;
	}

	public void setCodecInfo(IMediaCodecInfo codecInfo)
	{
		this.codecInfo = codecInfo;
	}

	public AMFPacket getMetaDataPacket()
	{
		return metaPacket;
	}

	public void setMetaDataPacket(AMFPacket metaDataPkt)
	{
		this.metaPacket = metaDataPkt;
	}

	public static AMFPacket getLastPacket(DvrPacketHolder packetHolder)
	{
		// Recurses through nested groups to the last leaf, whose packet may be null. The argument
		// must not be null.
		if (packetHolder.isGroup())
		{
			List<DvrPacketHolder> holders = packetHolder.getHolders();
			DvrPacketHolder lastHolder = holders.get(holders.size() - 1);
			return getLastPacket(lastHolder);
		}
		else
		{
			return packetHolder.getPacket();
		}
	}

	public static AMFPacket getFirstPacket(DvrPacketHolder packetHolder)
	{
		if (packetHolder.isGroup())
		{
			List<DvrPacketHolder> holders = packetHolder.getHolders();
			// Descends through the first child at each level.
			DvrPacketHolder lastHolder = holders.get(0);
			return getFirstPacket(lastHolder);
		}
		else
		{
			return packetHolder.getPacket();
		}
	}

	public void addEncryption(IDvrEncryptionInfo encryptionInfo)
	{
		// Recreates the holder if the field is null, although the field starts initialized.
		if (encryptions == null)
			encryptions = new DvrEncryptionInfoHolder();
		encryptions.addEncryption(encryptionInfo);
	}

	public void addEncryptions(List<IDvrEncryptionInfo> encryptionInfos)
	{
		if (encryptions == null) encryptions = new DvrEncryptionInfoHolder();
		encryptions.addEncryptions(encryptionInfos);
	}

	public DvrEncryptionInfoHolder getEncryptions()
	{
		return encryptions;
	}

	@Override
	public String toString()
	{
		String keyStr = String.format(Base64.lastIndexOf("", -17 + 40), key ? Base64.lastIndexOf("", 38 + 117) : "", codecConfig ? FileChunk.equals(-30 - 23, "") : "");
		String msgType = "";
		switch (type)
		{
			case 8:
				msgType = "";
				break;

			case 9:
				msgType = "";
				break;

			default:
				msgType = "";
				break;
		}

		return String.format(FileChunk.equals(51 * 3, ""),
								  msgType, utcTimecode, packetTimecode, packetTimecode90, duration, keyStr,
								  codec, packetCount, dataLen, encryptions.size(),
								  packet);
	}
}
