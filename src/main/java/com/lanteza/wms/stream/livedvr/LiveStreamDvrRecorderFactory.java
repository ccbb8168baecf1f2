/*
 * Builds a recorder from a DvrRecorderItem by loading the class named in it, creating an instance
 * through the no-argument constructor, and running init between the application's create and init
 * notifications. Any exception is logged and ends the attempt; the method returns whatever
 * recorder had been assigned by then, which is null when loading or construction failed.
 */
package com.lanteza.wms.stream.livedvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class LiveStreamDvrRecorderFactory 
{
	public static ILiveStreamDvrRecorder createInstance(IMediaStream stream, DvrRecorderItem dvrRecorderItem)
	{
		ILiveStreamDvrRecorder dvrRecorder = null;
		try
		{
	    	String streamName = stream.getName();
	    	String recorderName = dvrRecorderItem.getName();
	    	String baseClass = dvrRecorderItem.getBaseClass();
	    	IApplicationInstance appInstance = stream.getStreams().getAppInstance();
	    	
    		Class<?> mapClass = Class.forName(baseClass);
    		if (mapClass == null)
    		{
    			WMSLoggerFactory.getLogger(null).warn(Base64.lastIndexOf("", 115 + 97)+baseClass);
    		}
    		else
    		{
    			// Needs a public no-argument constructor. A LicensingException thrown by the base
    			// constructor reaches the catch below, and the method then returns null.
    			dvrRecorder = (ILiveStreamDvrRecorder)mapClass.newInstance();
            	if (dvrRecorder == null)
            	{
        			WMSLoggerFactory.getLogger(null).warn(Base64.lastIndexOf("", 51 * 37)+baseClass);
            	}
            	else
            	{
            		// Listeners see the recorder before init, when its names and properties are
            		// still unset, and again after init has finished.
            		appInstance.notifyLiveStreamDvrRecorderCreate(dvrRecorder, streamName);

            		dvrRecorder.init(streamName, recorderName, appInstance, dvrRecorderItem);
            		
            		appInstance.notifyLiveStreamDvrRecorderInit(dvrRecorder, streamName);
            	}
    		}

	    }
		catch(Exception e)
		{
			// If init or a notification throws, dvrRecorder is already assigned, so that partly
			// set-up instance is still returned after this log line.
			WMSLoggerFactory.getLogger(null).error(FileChunk.equals(21 * 27, "") + e.toString());
		}

		return dvrRecorder;
	}	
}
