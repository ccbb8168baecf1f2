/*
 * Measures how one response's bytes and packets pass through the Mina write queue. Before writing,
 * a caller obtains a tracker with getPendingTracker. Each write request queued while that tracker
 * is pending is charged to it and filed under the identity hash of its message. Progress callbacks
 * reduce the tracker's remaining size, and completion callbacks reduce its packet count; when the
 * count reaches zero, the completion time is recorded. onResponseWriteStop detaches the tracker,
 * so the next response gets a new one. All state changes happen under the listener's lock.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IResponseListener;
import com.lanteza.wms.server.RtmpResponseMessage;

import java.util.HashMap;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoFilter;
import org.apache.mina.common.support.IWriteListener;

public class RTPWriteListener implements IWriteListener, IResponseListener
{

	private RTPSession session = null;

	private RTPResponseTracker pendingTracker = null;
	private RTPResponseTracker lastTracker = null;
	private Map<Long, RTPResponseTracker> trackersByWriteId = new HashMap<Long, RTPResponseTracker>();

	private boolean enabled = false;

	public RTPWriteListener(RTPSession session)
	{
		this.session = session;
	}

	/**
	 * Drops every reference, so later callbacks find no pending tracker and no filed writes.
	 */
	synchronized public void unhook()
	{
		session = null;
		pendingTracker = null;
		lastTracker = null;
		trackersByWriteId.clear();
	}

	synchronized public void onQueWriteRequest(IoFilter.WriteRequest writeRequest)
	{
		// Writes queued while no tracker is pending are not recorded.
		if (pendingTracker != null)
		{
			boolean isByteBuffer = true;
			int writeSize = 0;
			Object message = writeRequest.getMessage();
			if (message instanceof ByteBuffer)
			{
				writeSize = ((ByteBuffer) message).limit();
			}
			else
			{
				WMSLoggerFactory.getLogger(null).warn(FileChunk.equals(-32 - 3, ""));
			}

			if (isByteBuffer)
			{
				long newTotalSize = pendingTracker.incTotalSize(writeSize);
				pendingTracker.incPacketCount();

				// Equality means this write was the first charged to the tracker; for example, 0 +
				// 1400 = 1400 sets the send time, and the next 1400-byte write gives 2800, which
				// does not.
				if (newTotalSize == writeSize)
				{
					// New request
					pendingTracker.setSendTime(System.currentTimeMillis());
				}

				// Keyed by the identity hash of the message object, so the write and completion
				// callbacks can find the tracker from the same object.
				Long writeId = new Long(System.identityHashCode(writeRequest.getMessage()));
				trackersByWriteId.put(writeId, pendingTracker);
			}
		}
	}

	synchronized public void onWriteWriteRequest(IoFilter.WriteRequest writeRequest, long writeSize)
	{
		long writeId = System.identityHashCode(writeRequest.getMessage());

		if (writeId < 0)
			return;

		Long nwriteId = new Long(writeId);
		RTPResponseTracker tracker = trackersByWriteId.get(nwriteId);
		if (tracker != null)
		{
			tracker.decRemaingSize(writeSize);
			lastTracker = tracker;
		}
	}

	synchronized public void onCompleteWriteRequest(IoFilter.WriteRequest writeRequest)
	{
		long writeId = System.identityHashCode(writeRequest.getMessage());

		if (writeId < 0)
			return;

		Long nwriteId = new Long(writeId);
		// Removed on completion, so the map holds only writes still in flight.
		RTPResponseTracker tracker = trackersByWriteId.remove(nwriteId);
		if (tracker != null)
		{
			tracker.decPacketCount();
			if (tracker.getPacketCount() == 0)
			{
				// Remove the remaining size (this compensates for
				// nodes that don't call us back for each block size)
				long leftOver = tracker.getRemaining();
				// Subtracting what is left brings the remaining size to zero even if fewer
				// progress callbacks arrived than bytes were queued.
				if (leftOver != 0)
					tracker.decRemaingSize(leftOver);

				tracker.setCompleteTime(System.currentTimeMillis());
			}
		}
	}

	synchronized public void onResponseWriteStart(RtmpResponseMessage responseMessage)
	{

	}

	synchronized public void onResponseWriteStop(RtmpResponseMessage responseMessage)
	{
		// Only detaches the tracker; writes already filed still update it until they complete.
		pendingTracker = null;
	}

	synchronized public RTPResponseTracker getLastTracker()
	{
		return lastTracker;
	}

	synchronized public RTPResponseTracker getPendingTracker()
	{
		// Created on first use; later calls return the same tracker until onResponseWriteStop
		// clears it.
		if (pendingTracker == null)
			pendingTracker = new RTPResponseTracker();

		return pendingTracker;
	}
}
