package com.lanteza.wms.transcoder.model;

/**
 * A worker that the packet sorter hands its packets back to, in timecode order.
 */
public interface ITranscoderWorkerSorterSender
{
	public void addSorterPacket(TranscoderPacketSorterHolder sorterHolder);
	public boolean sendSorterHolder(TranscoderPacketSorterHolder sorterHolder);
}
