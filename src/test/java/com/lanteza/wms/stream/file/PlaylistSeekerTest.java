/*
 * Checks that a seek asked for while the reader is still seeking is carried out afterwards. A
 * proxy reader blocks inside its first seek while a second location is requested; both locations
 * must then reach the reader in order, and the cursor must be left at the second.
 */
package com.lanteza.wms.stream.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.mediareader.MediaTestDoubles;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.PlaylistSeekResult;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * The seek worker: the reader's seek runs on its own thread and the place it lands goes to the cursor.
 */
public class PlaylistSeekerTest
{
	@Test
	public void seekAskedForWhileAnotherRunsEndsAtTheNewLocation() throws Exception
	{
		// Counted down once the reader is inside seek, so the second request is sure to arrive
		// mid-seek; release then lets that first seek return.
		CountDownLatch seeking = new CountDownLatch(1);
		CountDownLatch release = new CountDownLatch(1);
		List<Long> seeks = Collections.synchronizedList(new ArrayList<Long>());
		// Only seek gets an answer: it records the location, blocks until release and reports
		// landing exactly where it was asked, so a request for 9000 lands at 9000.
		IMediaReader reader = (IMediaReader)Proxy.newProxyInstance(IMediaReader.class.getClassLoader(), new Class<?>[]{IMediaReader.class}, (proxy, method, args) -> {
			if (!method.getName().equals("seek"))
				return null;
			seeks.add((Long)args[0]);
			seeking.countDown();
			release.await();
			PlaylistSeekResult result = new PlaylistSeekResult((Long)args[0]);
			result.setResultTimecode((Long)args[0]);
			return result;
		});
		PlaylistCursor cursor = new PlaylistCursor();
		PlaylistSeeker seeker = new PlaylistSeeker(MediaTestDoubles.of(IMediaStream.class, MediaTestDoubles.answers()), reader, cursor);
		seeker.seek(5000, 0);
		Thread worker = new Thread(seeker);
		worker.start();
		assertTrue(seeking.await(5, TimeUnit.SECONDS));

		// a second seek while the reader still seeks to the first location
		seeker.seek(9000, 0);
		release.countDown();
		worker.join(5000);
		assertEquals(Arrays.asList(5000L, 9000L), seeks);
		assertEquals(9000, cursor.getSeekReqLocation());
		assertEquals(9000, cursor.getSeekResLocation());
	}
}
