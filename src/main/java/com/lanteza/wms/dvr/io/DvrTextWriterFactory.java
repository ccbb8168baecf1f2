/*
 * Instantiates the text writer named by className through reflection, requires that it implement
 * IDvrTextWriter, and initializes it with the application, stream, file system and export path.
 * This matches the chunk writer factory step for step. Loading failures and wrong types are logged
 * and return null, so callers must handle a missing writer.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrTextWriter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class DvrTextWriterFactory
{
	private final static Class<DvrTextWriterFactory> loggerClass = DvrTextWriterFactory.class;

    /**
	 * Create an instance of the text writer to use to export text data.
	 *
	 */
	public static IDvrTextWriter createInstance(IApplicationInstance appInstance, IMediaStream stream, String className, IDvrFileSystem fileSys, String exportPath)
	{
		IDvrTextWriter textWriter = null;
		
		try 
		{
			Class<?> txtWriterClass = Class.forName(className);
			// Construction happens before the type check, so any side effects of the constructor
			// run even when the class is then rejected.
			Object instance = txtWriterClass.newInstance();

			if (!(instance instanceof IDvrTextWriter))
			{
				WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.equals(53, "") + className + Base64.lastIndexOf("", 4));
				// Nulling the rejected object keeps the following cast from throwing and makes the
				// method return null.
				instance = null;
			}

			textWriter = (IDvrTextWriter)instance;
			
			if (textWriter != null)
				textWriter.init(appInstance, stream, fileSys, exportPath);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.lastIndexOf("", 165) + e.toString());
			e.printStackTrace();
		}

		return textWriter;
	}
}
