/*
 * Builds a media reader by name: it looks up the definition in the list, instantiates the class
 * named there by reflection, passes it the definition and the merged properties, and reports the
 * new reader to the application instance. A missing definition or any exception is logged and
 * gives null, so callers must check for it.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * Creates the media reader that the vhost's reader list names for a file extension.
 */
public class MediaReaderFactory
{
	public static IMediaReader getInstance(IApplicationInstance appInstance, MediaReaderList mediaReaderList, String mediaReaderName)
	{
		IMediaReader mediaReader = null;
		try
		{
			// The name is lowercased before lookup, so only lowercase keys in the list can match;
			// a null name throws inside the try and also ends in null.
			MediaReaderItem mediaReaderItem = mediaReaderList.getMediaReaderDef(mediaReaderName.toLowerCase());
			if (mediaReaderItem == null)
			{
				WMSLoggerFactory.getLogger(MediaReaderFactory.class).error("MediaReaderFactory.getInstance: " + mediaReaderName);
				return null;
			}

			mediaReader = (IMediaReader)Class.forName(mediaReaderItem.getBaseClass()).newInstance();
			mediaReader.setMediaReaderItem(mediaReaderItem);

			WMSProperties props = new WMSProperties();
			WMSProperties.cloneProperties(mediaReaderItem.getProperties(), props);
			if (appInstance != null)
				WMSProperties.cloneProperties(appInstance.getMediaReaderProperties(), props);
			mediaReader.setProperties(props);

			if (appInstance != null)
				appInstance.notifyMediaReaderCreate(mediaReader);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderFactory.class).error("MediaReaderFactory.getInstance: " + e.toString());
			mediaReader = null;
		}
		return mediaReader;
	}
}
