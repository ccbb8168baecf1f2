package com.lanteza.wms.rtp.packetizer;

/**
 * MPEG-2 transport stream stuffing (ISO 13818-1 2.4.3.5): 0xFF bytes, enough for a whole 188 byte packet.
 */
public class RTPMPEGTSFill
{
	public static final byte[] FILL = new byte[188];

	static
	{
		java.util.Arrays.fill(FILL, (byte)0xff);
	}
}
