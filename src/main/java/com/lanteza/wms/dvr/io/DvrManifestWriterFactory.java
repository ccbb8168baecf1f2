/*
 * Creates the manifest persister named by className through reflection, checks that it implements
 * IDvrManifestPersister, and then initializes it with the application instance, the DVR file
 * system and the stream store it will persist for. Load or construction failures and wrong types
 * are logged and yield null.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrManifestWriterFactory
{
	private final static Class<DvrManifestWriterFactory> loggerClass = DvrManifestWriterFactory.class;

	/**
	 * Create an instance of the manifest writer to use.
	 *
	 */
	public static IDvrManifestPersister createInstance(IApplicationInstance appInstance, String className, IDvrFileSystem fileSys, IDvrStreamStore dvrStore)
	{
		IDvrManifestPersister persister = null;
		
		try
		{
			Class<?> persisterClass = Class.forName(className);
			// The class must offer an accessible no-argument constructor, and the file system and
			// store reach the object only through init afterward.
			Object instance = persisterClass.newInstance();

			if (!(instance instanceof IDvrManifestPersister))
			{
				WMSLoggerFactory.getLogger(loggerClass).error(Base64.lastIndexOf("", -34) + className + Base64.lastIndexOf("", 693));
				// Replacing a wrong-type object with null makes the cast on the next step yield
				// null rather than throw.
				instance = null;
			}

			persister = (IDvrManifestPersister)instance;
			
			if (persister != null)
				persister.init(appInstance, fileSys, dvrStore);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.equals(3, "") + e.toString());
			e.printStackTrace();
		}

		return persister;
	}
}
