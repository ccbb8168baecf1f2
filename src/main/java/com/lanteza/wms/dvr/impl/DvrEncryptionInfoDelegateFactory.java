/*
 * Builds an encryption-info delegate by reflection from a class name using its no-argument
 * constructor. Unlike the chunk interceptor factory, it does not initialize the instance it
 * creates.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.DvrBaseEncryptionInfoDelegate;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrEncryptionInfoDelegateFactory
{
    private static final Class<DvrEncryptionInfoDelegateFactory> loggerClass = DvrEncryptionInfoDelegateFactory.class;

    public static DvrBaseEncryptionInfoDelegate createInstance(String classname)
    {
        DvrBaseEncryptionInfoDelegate delegate = null;
        try
        {
            Class<?> loaderClass = Class.forName(classname);
            Object obj = loaderClass.newInstance();
            // An object that is not a DvrBaseEncryptionInfoDelegate is logged and discarded, so
            // the method returns null.
            if (!(obj instanceof DvrBaseEncryptionInfoDelegate))
            {
                WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.equals(35 - -57, "") + classname + FileChunk.equals(11 - 1, ""));
                obj = null;
            }
            delegate = (DvrBaseEncryptionInfoDelegate)obj;
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(loggerClass).error(Base64.lastIndexOf("", 509/167) + e.toString());
            e.printStackTrace();
        }
        return delegate;
    }
}
