/*
 * Stand-in for the IWriteListener interface of the changed mina build the program was made with
 * (the served mina-core 1.0.10 lacks it). Own code, written from its one implementer,
 * RTPWriteListener: the calls a session makes as a write request is queued, written and completed.
 */
package org.apache.mina.common.support;

import org.apache.mina.common.IoFilter;

public interface IWriteListener
{
	public void onQueWriteRequest(IoFilter.WriteRequest writeRequest);

	public void onWriteWriteRequest(IoFilter.WriteRequest writeRequest, long writeSize);

	public void onCompleteWriteRequest(IoFilter.WriteRequest writeRequest);
}
