package com.lanteza.wms.server;

/**
 * Bytes of a session left over from one read, kept for the next.
 */
public class RtmpLeftover
{
	public byte[] buffer = null;
	public int offset = 0;
	public int len = 0;
}
