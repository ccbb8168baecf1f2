/*
 * Creates a recordings loader by reflection from a class name and initialises it with the stream
 * manager before returning it. A class that is not an IDvrRecordingsLoader is logged and results
 * in null, and so is any exception thrown while loading, instantiating or initialising it.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.dvr.IDvrRecordingsLoader;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrRecordingsLoaderFactory {
	
	private static final Class<DvrRecordingsLoaderFactory> loggerClass = DvrRecordingsLoaderFactory.class;
	
	public static IDvrRecordingsLoader createInstance(IDvrStreamManager dvrStreamManager, String className)
    {
        IDvrRecordingsLoader recordingsLoader = null;
        
        try
        {
             Object obj = Class.forName(className).newInstance();
             if (!(obj instanceof IDvrRecordingsLoader))
             {
            	 WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.equals(594 / 158, "") + className + FileChunk.equals(19 * 5, ""));
            	 obj = null;
             }
             recordingsLoader = (IDvrRecordingsLoader)obj;
             
             // Only a successfully created loader is initialised; a rejected class leaves null to
             // return.
             if(null != recordingsLoader)
            	 recordingsLoader.init(dvrStreamManager);
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.equals(41 + 63, "") + e.toString());
        	e.printStackTrace();
        }
                   
        return recordingsLoader;    	
    }

}
