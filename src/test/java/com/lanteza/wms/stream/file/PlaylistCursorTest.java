/*
 * Tests of PlaylistCursor. An interrupt counts only while a reader is inside, and seeking breaks
 * the loop on its own. Codec configs compare by content against the last one set. Each
 * getWriteResults call starts fresh results, and reset lifts the write control's video filter.
 */
package com.lanteza.wms.stream.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The play state that PlaylistPlayer and the media readers share.
 */
public class PlaylistCursorTest
{
	@Test
	public void interruptStopsOnlyTheReaderThatIsWriting()
	{
		PlaylistCursor cursor = new PlaylistCursor();
		// With no reader entered, the interrupt has no effect.
		cursor.setInterruptPlay();
		assertFalse(cursor.isBreakLoop());
		cursor.enterReader();
		cursor.setInterruptPlay();
		assertTrue(cursor.isBreakLoop());
		cursor.leaveReader();
		// Leaving the reader drops the interrupt.
		assertFalse(cursor.isBreakLoop());
		cursor.setSeeking(true);
		assertTrue(cursor.isBreakLoop());
	}

	@Test
	public void codecConfigsAreSentWhenTheyChange()
	{
		PlaylistCursor cursor = new PlaylistCursor();
		// The first config is stored and reported as changed (false). An equal copy then reports
		// unchanged (true), even though it is a new array.
		assertFalse(cursor.compareAndSetVideoCodecConfig(new byte[]{1, 2}));
		assertTrue(cursor.compareAndSetVideoCodecConfig(new byte[]{1, 2}));
		assertFalse(cursor.compareAndSetVideoCodecConfig(new byte[]{1, 3}));
		// Audio is tracked apart from video, so its first config still reports as changed.
		assertFalse(cursor.compareAndSetAudioCodecConfig(new byte[]{1, 3}));
		cursor.setLastAudioCodecConfig(null);
		assertFalse(cursor.compareAndSetAudioCodecConfig(new byte[]{1, 3}));
	}

	@Test
	public void writeResultsAndFiltersStartEachPassClean()
	{
		PlaylistCursor cursor = new PlaylistCursor();
		PlaylistReaderWriteResults results = cursor.getWriteResults();
		results.setLastTC(100);
		results.setLastTC(140);
		results.setHitEnd(true);
		assertEquals(100, results.getFirstTC());
		// A second call gives new results: hitEnd false and first timecode -1.
		results = cursor.getWriteResults();
		assertFalse(results.isHitEnd());
		assertEquals(-1, results.getFirstTC());

		PlaylistWriteControl control = cursor.getWriteControl();
		// frame types in the upper nibble: 1 key, 2 inter, 3 disposable
		control.setVideoFilter(1);
		assertTrue(control.testVideoFrame(0x17));
		assertFalse(control.testVideoFrame(0x27));
		// Filter 1 passes type 1 only, while filter 3 passes type 2 but not type 3.
		control.setVideoFilter(3);
		assertTrue(control.testVideoFrame(0x27));
		assertFalse(control.testVideoFrame(0x37));
		control.reset();
		assertTrue(control.testVideoFrame(0x37));
	}
}
