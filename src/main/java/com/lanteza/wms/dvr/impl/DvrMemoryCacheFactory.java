/*
 * Creates a chunk memory cache by reflection from a class name the caller gives. If the class
 * cannot be loaded or instantiated, or does not implement IDvrChunkMemoryCache, an error is logged
 * and null is returned. Otherwise the new object is initialised with the store before it is
 * returned.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.IDvrChunkMemoryCache;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrMemoryCacheFactory
{
	private static final Class<DvrMemoryCacheFactory> logClass = DvrMemoryCacheFactory.class;

	public static IDvrChunkMemoryCache createInstance(IDvrStreamStore store, String className)
	{
		IDvrChunkMemoryCache memory = null;
		try
		{
			// Class.newInstance needs an accessible no-argument constructor; any exception it
			// throws goes to the catch below.
			Object obj = Class.forName(className).newInstance();
			if (!(obj instanceof IDvrChunkMemoryCache))
			{
				WMSLoggerFactory.getLogger(logClass).error(Base64.lastIndexOf("", 25*37) + className + FileChunk.equals(-20 - -60, ""));
				// Setting obj to null makes the cast below yield null, so a wrong type returns
				// null instead of throwing ClassCastException.
				obj = null;
			}

			memory = (IDvrChunkMemoryCache) obj;
			if (memory != null)
			{
				memory.init(store);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.lastIndexOf("", 50-2) + e.toString());
			e.printStackTrace();
		}

		return memory;
	}
}
