/*
 * Creates a purge controller by reflection from a class name and binds it to the given stream
 * store through init before returning it. A class that is not an IDvrPurgeController is logged and
 * yields null, and so is any exception during loading, instantiation or init, so callers must
 * handle a missing controller.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.IDvrPurgeController;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrPurgeControllerFactory {
	private static final Class<DvrPurgeControllerFactory> loggerClass = DvrPurgeControllerFactory.class;
	
	public static IDvrPurgeController createInstance(IDvrStreamStore streamStore, String className)
    {
        IDvrPurgeController purgeController = null;
        
        try
        {
             Object obj = Class.forName(className).newInstance();
             if (!(obj instanceof IDvrPurgeController))
             {
            	 WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.equals(104 + 92, "") + className + Base64.lastIndexOf("", 7 + 61));
            	 obj = null;
             }
             purgeController = (IDvrPurgeController)obj;
             
             // init runs only on a successful instance; a rejected class leaves null to return.
             if (null != purgeController)
            	 purgeController.init(streamStore);
             
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.equals(446 / 83, "") + e.toString());
        	e.printStackTrace();
        }
                   
        return purgeController;    	
    }

}
