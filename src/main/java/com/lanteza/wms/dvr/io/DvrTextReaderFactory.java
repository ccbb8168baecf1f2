/*
 * Instantiates the text reader class named by className through reflection and initializes it with
 * the application, media stream, file system and a name. This follows the same load, type-check
 * and init sequence as the other DVR factories. A class that cannot be loaded or built, or that is
 * not an IDvrTextReader, is logged and gives null.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrTextReader;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class DvrTextReaderFactory
{
	private final static Class<DvrTextReaderFactory> loggerClass = DvrTextReaderFactory.class;

	/**
	 * Initialize text reader.
	 * 
	 * 
	 */
	public static IDvrTextReader createInstance(IApplicationInstance appInstance, String className, IDvrFileSystem fileSystem, String strName, IMediaStream stream)
	{
		IDvrTextReader textReader = null;		
		try
		{
			Class<?> dvrTextReaderClass = Class.forName(className);
			Object instance = dvrTextReaderClass.newInstance();
			if (!(instance instanceof IDvrTextReader))
			{
				WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.equals(-34, "") + className + Base64.lastIndexOf("", 4));
				instance = null;
			}

			textReader = (IDvrTextReader)instance;
			// init takes the stream before the file system and the name last, which differs from
			// the order of this method's own parameters.
			if (textReader != null)
				textReader.init(appInstance, stream, fileSystem, strName);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.lastIndexOf("", 4) + e.toString());
			e.printStackTrace();
		}

		return textReader;
	}
}
