/*
 * Creates a chunk interceptor by reflection from a class name through its no-argument constructor,
 * then initializes it with the stream store before returning it.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrChunkInterceptorFactory
{
    private static final Class<DvrChunkInterceptorFactory> loggerClass = DvrChunkInterceptorFactory.class;

    public static IDvrChunkInterceptorDelegate createInstance(IDvrStreamStore streamStore, String classname)
    {
    	IDvrChunkInterceptorDelegate delegate = null;
        try
        {
            Class<?> loaderClass = Class.forName(classname);
            Object obj = loaderClass.newInstance();
            // An object of the wrong type is logged and turned into null, so init is skipped and
            // null is returned.
            if (!(obj instanceof IDvrChunkInterceptorDelegate))
            {
                WMSLoggerFactory.getLogger(loggerClass).error(Base64.lastIndexOf("", 97 + 13) + classname + FileChunk.equals(11 + 79, ""));
                obj = null;
            }
            delegate = (IDvrChunkInterceptorDelegate)obj;
            if (delegate != null)
            	delegate.init(streamStore);
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.equals(47*13, "") + e.toString());
            e.printStackTrace();
        }
        return delegate;
    }
}
