/*
 * Stand-in for the write-listener support of the changed mina build the program was made with
 * (the served mina-core 1.0.10 has no IoSession.addWriteListener). Own code: a filter that tells an
 * IWriteListener when a session queues a write request, and when that request's message has been sent.
 * The served mina reports a message once it is sent whole, so its size is handed on then.
 */
package org.apache.mina.common.support;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoFilterAdapter;
import org.apache.mina.common.IoSession;

public class WriteListenerFilter extends IoFilterAdapter
{
	private IWriteListener listener = null;

	public WriteListenerFilter(IWriteListener listener)
	{
		this.listener = listener;
	}

	public static void addWriteListener(IoSession session, IWriteListener listener)
	{
		session.getFilterChain().addLast(WriteListenerFilter.class.getName() + System.identityHashCode(listener), new WriteListenerFilter(listener));
	}

	public void filterWrite(NextFilter nextFilter, IoSession session, WriteRequest writeRequest) throws Exception
	{
		listener.onQueWriteRequest(writeRequest);
		nextFilter.filterWrite(session, writeRequest);
	}

	public void messageSent(NextFilter nextFilter, IoSession session, Object message) throws Exception
	{
		WriteRequest writeRequest = new WriteRequest(message);
		if (message instanceof ByteBuffer)
			listener.onWriteWriteRequest(writeRequest, ((ByteBuffer)message).limit());
		listener.onCompleteWriteRequest(writeRequest);
		nextFilter.messageSent(session, message);
	}
}
