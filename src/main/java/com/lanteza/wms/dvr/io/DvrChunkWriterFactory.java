/*
 * Loads a chunk writer class by name through reflection, checks that the new object implements
 * IDvrChunkWriter, and then calls init with the application, stream, file system and export path
 * before returning it. If the class cannot be loaded or constructed, or it has the wrong type, an
 * error is logged and null is returned, so callers must check the result.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class DvrChunkWriterFactory
{
	private final static Class<DvrChunkWriterFactory> loggerClass = DvrChunkWriterFactory.class;

    /**
	 * Create an instance of the chunk writer to use to export chunk data.
	 *
	 */
	public static IDvrChunkWriter createInstance(IApplicationInstance appInstance, IMediaStream stream, String className, IDvrFileSystem fileSys, String exportPath)
	{
		IDvrChunkWriter dvrChunkWriter = null;
		
		try
		{
			Class<?> writerClass = Class.forName(className);
			// newInstance needs an accessible no-argument constructor, because all real state
			// reaches the writer later through init.
			Object instance = writerClass.newInstance();

			if (!(instance instanceof IDvrChunkWriter))
			{
				WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.equals(3, "") + className + Base64.lastIndexOf("", 4));
				// Setting the object to null lets the cast below succeed, since null casts to any
				// type, instead of throwing ClassCastException.
				instance = null;
			}

			dvrChunkWriter = (IDvrChunkWriter)instance;
			
			if (dvrChunkWriter != null)
				dvrChunkWriter.init(appInstance, stream, fileSys, exportPath);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.lastIndexOf("", 255) + e.toString());
			e.printStackTrace();
		}

		return dvrChunkWriter;
	}
}
