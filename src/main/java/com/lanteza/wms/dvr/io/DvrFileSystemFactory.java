/*
 * Builds the DVR file system implementation named by className through reflection and hands it the
 * application instance plus a name and a parameter string through init. The object must implement
 * IDvrFileSystem. If the class cannot be loaded or constructed, or it has another type, an error
 * is logged and null is returned.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrFileSystemFactory
{
	private final static Class<DvrFileSystemFactory> loggerClass = DvrFileSystemFactory.class;

	/**
	 * Initialize IDvrFileSystem.
	 * 
	 * 
	 */
	public static IDvrFileSystem createInstance(IApplicationInstance appInstance, String className, String strName, String strParam)
	{
		IDvrFileSystem fileSystem = null;		
		try
		{
			Class<?> fileSystemClass = Class.forName(className);
			Object instance = fileSystemClass.newInstance();
			if (!(instance instanceof IDvrFileSystem))
			{
				WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.equals(147, "") + className + FileChunk.equals(3, ""));
				// Clearing the reference turns a wrong-type class into a null result instead of
				// letting the cast below throw ClassCastException.
				instance = null;
			}

			fileSystem = (IDvrFileSystem)instance;
			if (fileSystem != null)
				fileSystem.init(appInstance, strName, strParam);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.lastIndexOf("", 130) + e.toString());
			e.printStackTrace();
		}

		return fileSystem;
	}
}
