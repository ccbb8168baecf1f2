/*
 * Writes a SMIL document to a temporary file, then has MediaListReaderSMIL read it through
 * DirectRandomAccessReader, with test doubles standing in for the stream and the application
 * instance. The test checks that the media list takes the name "sample" and holds no segment.
 */
package com.lanteza.wms.mediareader.smil;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import com.lanteza.io.DirectRandomAccessReader;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.mediareader.MediaTestDoubles;
import com.lanteza.wms.stream.IMediaStream;

/**
 * A SMIL file with a switch of two video renditions, read through MediaListReaderSMIL.
 */
public class MediaListReaderSMILTest
{
	/**
	 * One switch holding two video renditions that differ only in source, system bitrate and frame
	 * size.
	 */
	static final String SMIL = "<smil><head></head><body><switch>"
			+ "<video src=\"mp4:sample_500.mp4\" system-bitrate=\"500000\" width=\"640\" height=\"360\"/>"
			+ "<video src=\"mp4:sample_1000.mp4\" system-bitrate=\"1000000\" width=\"1280\" height=\"720\"/>"
			+ "</switch></body></smil>";

	@Test
	public void testReadSMIL() throws Exception
	{
		File file = File.createTempFile("formats", ".smil");
		file.deleteOnExit();
		Files.write(file.toPath(), SMIL.getBytes("UTF-8"));

		MediaListReaderSMIL reader = new MediaListReaderSMIL();
		reader.randomAccessReaderClass = DirectRandomAccessReader.class.getName();
		// The stream double answers getStreamFileForRead with the temporary file and getExt with
		// "smil".
		IMediaStream stream = MediaTestDoubles.of(IMediaStream.class, MediaTestDoubles.answers("getStreamFileForRead", file, "getExt", "smil"));
		IApplicationInstance appInstance = MediaTestDoubles.of(IApplicationInstance.class, MediaTestDoubles.answers("getContextStr", "app/instance"));
		reader.init(appInstance, stream, file.getParent(), file.getName(), "sample", null);
		// open gets "sample" as the media name rather than the file's name, as init did; the list
		// name asserted below matches it.
		reader.open(file.getParent(), "sample");

		assertEquals("sample", reader.getMediaList().getName());
		assertTrue(reader.getMediaList().getSegment().isEmpty());
	}
}
