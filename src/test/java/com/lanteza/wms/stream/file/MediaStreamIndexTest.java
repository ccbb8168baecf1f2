package com.lanteza.wms.stream.file;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The per second index of file offsets: a time past its last entry finds the last entry.
 */
public class MediaStreamIndexTest
{
	@Test
	public void aCloneKeepsTheLengthOfItsEntries()
	{
		MediaStreamIndex index = new MediaStreamIndex();
		index.indexFileSet(0, 100);
		index.indexFileSet(1, 250);
		index.indexFileSet(2, 400);

		MediaStreamIndex copy = index.clone();
		assertEquals(400, copy.indexFileGet(60000));
		assertEquals(400, copy.indexFileLast());
	}
}
