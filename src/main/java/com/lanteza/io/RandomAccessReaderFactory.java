/*
 * Creates a reader by reflection from a class name, initialises it with the application, stream
 * and media location, and, when it supports performance tracking and a stream is given, links it
 * to the stream's and, if present, the client's I/O counters. Any failure is logged and yields
 * null, so callers must check the result.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class RandomAccessReaderFactory 
{

	public static IRandomAccessReader createInstance(IApplicationInstance appInstance, String readerClass, String basePath, String mediaName, String mediaExt, IMediaStream stream)
	{
		IRandomAccessReader randomAccessReader = null;
		try
		{
			// The class needs a public no-argument constructor and must implement
			// IRandomAccessReader, or the cast throws and null is returned.
			Class theClass = Class.forName(readerClass);
			randomAccessReader = (IRandomAccessReader) theClass.newInstance();
			if (randomAccessReader != null)
			{
				randomAccessReader.init(appInstance, stream, basePath, mediaName, mediaExt);
				if (randomAccessReader instanceof ITrackRandomAccessReaderPerformance && stream != null)
				{
					((ITrackRandomAccessReaderPerformance)randomAccessReader).setStreamIOTracker(stream.getMediaIOPerformance());
					IClient client = stream.getClient();
					if (client != null)
						((ITrackRandomAccessReaderPerformance)randomAccessReader).setClientIOTracker(client.getTotalIOPerformanceCounter());
				}
			}
		} 
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(RandomAccessReaderFactory.class).error(Base64.lastIndexOf("", 25 * 7)+e.toString());
			e.printStackTrace();
		}
		return randomAccessReader;
	}
}
