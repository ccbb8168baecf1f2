package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamingSanJoseBlock;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJosePacketHolder;

public class SanJoseUtilities
{
	/**
	 * The bytes a null terminated string takes in the bootstrap info box.
	 */
	public static int getABSTStringLength(String str)
	{
		return (str == null ? 0 : str.getBytes().length) + 1;
	}

	/**
	 * The holder's packet as one FLV tag: the 11 byte tag header, the packet body and the 4 byte tag size
	 * that the chunk's own RTMP header and footer write.
	 */
	public static byte[] holderToRTMPBlock(SanJosePacketHolder holder)
	{
		AMFPacket packet = holder.getPacket();
		if (packet == null || packet.getData() == null)
			return null;

		int len = packet.getSize();
		LiveStreamPacketizerSanJoseChunk tag = new LiveStreamPacketizerSanJoseChunk(0);
		tag.addRTMPHeader(holder.getType(), len, holder.getTimecode());
		tag.addBlock(packet.getData(), 0, len);
		tag.addRTMPFooter(len);

		byte[] block = new byte[tag.getSize()];
		int offset = 0;
		for (LiveStreamingSanJoseBlock part : tag.getBlockList())
		{
			System.arraycopy(part.getBuffer(), part.getOffset(), block, offset, part.getLen());
			offset += part.getLen();
		}
		return block;
	}
}
