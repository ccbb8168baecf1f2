/*
 * Checks that IdleWorkersUtil's worker threads call onIdle on a client registered before start,
 * and stop calling it once it is unregistered.
 */
package com.lanteza.wms.util;

import static org.junit.Assert.*;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class IdleWorkersUtilTest
{
	/**
	 * A client registered before the workers start is polled once they run; after it is
	 * unregistered it is polled no more.
	 */
	@Test
	public void testRegisterBeforeStartAndUnregister() throws Exception
	{
		IdleWorkersUtil idleWorkers = new IdleWorkersUtil();
		idleWorkers.setWorkerCount(2);
		idleWorkers.setPollFreq(5);
		idleWorkers.setMinimumWaitTime(1);

		// Waits for three onIdle calls, while the counter records every call.
		final CountDownLatch polled = new CountDownLatch(3);
		final AtomicInteger count = new AtomicInteger();
		IIdleNotify client = new IIdleNotify()
		{
			public void onIdle(long currentTime)
			{
				count.incrementAndGet();
				polled.countDown();
			}
		};
		idleWorkers.registerIdleClient(client);
		idleWorkers.start();
		try
		{
			assertTrue(polled.await(5, TimeUnit.SECONDS));
			idleWorkers.unregisterIdleClient(client);
			// The first sleep lets any poll already under way finish; the count must then stay
			// unchanged through the second.
			Thread.sleep(50);
			int after = count.get();
			Thread.sleep(50);
			assertEquals(after, count.get());
		}
		finally
		{
			// Halted in finally so the worker threads stop even when an assertion fails.
			idleWorkers.halt();
		}
	}
}
