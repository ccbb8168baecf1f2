/*
 * Carries exactly one of three things to an encode step: a decoded frame, a packet, or a sorter
 * holder. Each constructor sets one field and leaves the other two null, so a reader tells the
 * case apart by which field is non-null.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.amf.AMFPacket;

public class TranscoderEncodeFrameHolder
{
	public TranscoderDecodedFrame encoderNextFrame = null;
	public AMFPacket packet = null;
	public TranscoderPacketSorterHolder sorterHolder = null;

	public TranscoderEncodeFrameHolder(TranscoderDecodedFrame encoderNextFrame)
	{
		this.encoderNextFrame = encoderNextFrame;
	}

	public TranscoderEncodeFrameHolder(AMFPacket packet)
	{
		this.packet = packet;
	}

	public TranscoderEncodeFrameHolder(TranscoderPacketSorterHolder sorterHolder)
	{
		this.sorterHolder = sorterHolder;
	}
}
