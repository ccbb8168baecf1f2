package com.lanteza.wms.request;

/**
 * An RTMPT request that came in ahead of its sequence, held until the ones
 * before it arrive.
 */
public class RequestRTMPTHolder
{
	public long sequence = 0;
	public int reqType = 0;
	public byte[] buffer = null;
}
