/*
 * Builds a media writer by name: it finds the writer definition in the list by lowercased name,
 * creates that definition's base class through its no-argument constructor, then attaches the
 * definition and the parent stream.
 */
package com.lanteza.wms.stream;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class MediaWriterFactory
{
	public static IMediaWriter getInstance(MediaWriterList streamWriterList, String streamWriterName, IMediaStream parent)
	{
		MediaWriterItem streamWriterDef = null;
		IMediaWriter streamWriter = null;
		
		try
		{
			streamWriterDef = streamWriterList.getMediaWriterDef(streamWriterName.toLowerCase());
			
			if(streamWriterDef != null)
			{
				streamWriter = (IMediaWriter) Class.forName(streamWriterDef.getBaseClass()).newInstance();
	
				if(streamWriter != null)
				{
					streamWriter.setMediaWriterItem(streamWriterDef);
					streamWriter.setParent(parent);
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(MediaWriterFactory.class).error(FileChunk.equals(-33 - -57, "")+streamWriterName);
			}
		}
		catch (Exception e)
		{
			// A null name, an unknown class, a missing no-argument constructor or a class that is
			// not an IMediaWriter all end here and make the method return null.
			WMSLoggerFactory.getLogger(MediaWriterFactory.class).error(FileChunk.equals(90 - 48, "")+e.toString());
		}
		
		return streamWriter;
	}
}
