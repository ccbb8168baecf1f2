/*
 * Counts the bytes and write requests of a response. The counters are read and changed under the
 * object's lock, but the two timestamps are plain fields without it.
 */
package com.lanteza.wms.rtp.model;

/**
 * The bytes and write requests of one RTSP response still queued on its connection.
 */
public class RTPResponseTracker
{
	private long totalSize = 0;
	private long remaining = 0;
	private int packetCount = 0;
	private long sendTime = -1;
	private long completeTime = -1;

	/**
	 * Raises both the full size and the queued remainder, and returns the new full size.
	 */
	public synchronized long incTotalSize(int size)
	{
		totalSize += size;
		remaining += size;
		return totalSize;
	}

	/**
	 * Lowers only the remainder, so totalSize keeps the full size of the response.
	 */
	public synchronized void decRemaingSize(long size)
	{
		remaining -= size;
	}

	public synchronized long getRemaining()
	{
		return remaining;
	}

	public synchronized void incPacketCount()
	{
		packetCount++;
	}

	public synchronized void decPacketCount()
	{
		packetCount--;
	}

	public synchronized int getPacketCount()
	{
		return packetCount;
	}

	/**
	 * sendTime and completeTime start at -1, and nothing in this class reads them.
	 */
	public void setSendTime(long sendTime)
	{
		this.sendTime = sendTime;
	}

	public void setCompleteTime(long completeTime)
	{
		this.completeTime = completeTime;
	}
}
