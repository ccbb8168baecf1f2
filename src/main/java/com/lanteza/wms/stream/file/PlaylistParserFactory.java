/*
 * Creates a PlaylistParser by loading the named class and calling its no-argument constructor. If
 * loading, construction or the cast fails, it logs the class name with the exception and returns
 * null.
 */
package com.lanteza.wms.stream.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class PlaylistParserFactory
{
	public static PlaylistParser getInstance(String className)
	{
		PlaylistParser parser = null;
		
		try
		{
			Class<?> c = Class.forName(className);
			if (c == null)
			{
				WMSLoggerFactory.getLogger(PlaylistParserFactory.class).error(FileChunk.equals(428 / 67, "")+className);
			}
			else
			{
				// A class that is not a PlaylistParser throws ClassCastException here, which the
				// catch below handles.
				parser = (PlaylistParser)c.newInstance();
				if (parser == null)
				{
					WMSLoggerFactory.getLogger(PlaylistParserFactory.class).error(FileChunk.equals(1064 / 177, "")+className);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PlaylistParserFactory.class).error(Base64.lastIndexOf("", -7 - -32)+className+FileChunk.equals(-7 + 98, "")+e.toString());
			e.printStackTrace();
		}

		return parser;
	}
			
}
