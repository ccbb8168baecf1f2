/*
 * Holds an encoded packet's type and timecode, the worker it is handed back to, and its bytes as a
 * list of fragments. AddFragment can be called several times to add pieces, each as a buffer,
 * offset and length.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragmentList;

/**
 * An audio or video packet of one destination, as fragments, waiting in the packet sorter.
 */
public class TranscoderPacketSorterHolder
{
	/**
	 * The sorter session passes the holder to this sender's addSorterPacket once the packet is
	 * released.
	 */
	public ITranscoderWorkerSorterSender sender = null;
	public int packetType = 0;
	public long packetTimecode = 0;
	public RTPPacketFragmentList fragmentList = new RTPPacketFragmentList();

	public TranscoderPacketSorterHolder(ITranscoderWorkerSorterSender sender, int packetType, long packetTimecode)
	{
		this.sender = sender;
		this.packetType = packetType;
		this.packetTimecode = packetTimecode;
	}

	public void addFragment(byte[] buffer, int offset, int len)
	{
		fragmentList.addPacketFragment(new RTPPacketFragment(buffer, offset, len));
	}
}
