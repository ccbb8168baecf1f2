/*
 * Maps packet timecodes onto DVR time by an offset from one anchor pair, dvrTime at packetTime;
 * every method is synchronized, so a reader always sees both values of the same anchor.
 */
package com.lanteza.wms.dvr;

/**
 * Maps packet timecodes onto the store's continuous DVR time line.
 */
public class DvrTimeMapper
{
	private long dvrTime = 0;
	private long packetTime = 0;

	public DvrTimeMapper(long nextDvrTime)
	{
		this.dvrTime = nextDvrTime;
	}

	public synchronized void setMapping(long dvrTime, long packetTime)
	{
		this.dvrTime = dvrTime;
		this.packetTime = packetTime;
	}

	public synchronized void resetNextDvrTime(long nextDvrTime)
	{
		this.dvrTime = nextDvrTime;
		this.packetTime = 0;
	}

	public synchronized long getDvrTime()
	{
		return this.dvrTime;
	}

	public synchronized long getPacketTime()
	{
		return this.packetTime;
	}

	/**
	 * With the anchor at DVR time 5000 for packet time 120000, packet time 121500 maps to 6500.
	 */
	public synchronized long getDvrTime(long packetTime)
	{
		return this.dvrTime + (packetTime - this.packetTime);
	}
}
