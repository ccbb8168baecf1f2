package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

public class DvrStreamManagerUtils
{
	private static final Class<DvrStreamManagerUtils> logClass = DvrStreamManagerUtils.class;
	private static final Object marker = Base64.lastIndexOf("",56-54);

    /**
     * Returns the IDvrStreamStore for the specifed app and stream name
     * 
     * @param appInstance -- the IApplicationInstance attached to the packetizer
     * @param packetizerName -- the name of the packetizer
     * @param streamName -- the versioned stream name of the dvr recordings
     * @return IDvrStreamStore
     * 		the IDvrStreamStore
     */
    public static IDvrStreamStore getDvrStore(IApplicationInstance appInstance, String packetizerName, String streamName)
    {
            IDvrStreamManager streamManager=getStreamManager(appInstance, packetizerName, streamName, false);
            if(streamManager==null)
            	return null;
            
            return streamManager.getStreamStore(streamName);
    }

    
    /**
     * Returns the IDvrStreamManager for the specifed packetizer and stream name.  This will first convert the specified name in to the "base"
     * recording name instead of the versioned name so that we always get the versioned records.
     * 
     * @param appInstance -- the IApplicationInstance attached to the packetizer
     * @param packetizerName -- the name of the packetizer
     * @param streamName -- the versioned or non-versioned stream name of the dvr recordings
     * @param createIfNull
     * 		whether or not to create the packetizer if none is found
     * @return IDvrStreamManager
     * 		the IDvrStreamManager
     */
    public static IDvrStreamManager getStreamManager(IApplicationInstance appInstance, String packetizerName, String streamName, boolean createIfNull)
    {
        IDvrStreamManager recordStream=null;

		MediaStreamMap streamMap=appInstance.getStreams();
		String baseStreamName = parseVersionedStreamForBase(streamName);  // Get rid of the version number.

 		if(baseStreamName==null)
			baseStreamName=streamName;

		recordStream = getDvrManagerByStreamName(streamMap,  packetizerName, baseStreamName, createIfNull);

		return recordStream;
    }
    

    /**
     * Returns the IDvrStreamManager for the specifed app and stream name
     * 
     * @param streamMap the MediaStreamMap attached to the application
     * @param packetizerName the name of the packetizer
     * @param streamName the stream name
     * @param createIfNull boolean true if packetizer should be created
     * @return IDvrStreamManager the IDvrStreamManager, or null if the packetizer is not one
     */
    public static IDvrStreamManager getDvrManagerByStreamName(MediaStreamMap streamMap, String packetizerName, String streamName, boolean createIfNull)
    {      
    	IDvrStreamManager dvrMgr=null;
        if (streamName != null)
        {
        	ILiveStreamPacketizer liveStream = streamMap.getLiveStreamPacketizer(streamName, packetizerName, createIfNull);
        	if(liveStream instanceof IDvrStreamManager)
        		dvrMgr=(IDvrStreamManager) liveStream;
        }

        return dvrMgr;
    }


    /**
     * Returns the default IDvrStreamStore for the specifed app and stream name.  Namely, if the packetizerName and streamName correspond to a packetizer
     * that is an IDvrStreamManager, then return its default IDvrStreamStore.
     * 
     * @param appInstance -- The IApplicationInstance object
     * @param packetizerName --  The name of the packetizer to search for
     * @param streamName -- The versioned or non-versioned stream name of the dvr recordings
     * 
     * @return IDvrStreamStore
     * 		the default IDvrStreamStore
     */
    public static IDvrStreamStore getDefaultStreamingStore(IApplicationInstance appInstance, String packetizerName, String streamName)
    {
        IDvrStreamStore defaultStore=null;
    	 
    	if (appInstance.getStreams() == null)
    	{
    	    return null;
    	}
        
        IDvrStreamManager dvrMgr=getStreamManager(appInstance, packetizerName, streamName, true);
        if (dvrMgr != null)
        {
        	if (streamName != null)
        		defaultStore=dvrMgr.getDefaultStreamingStore();
        }

        return defaultStore;
    }
    

    
    /**
     * Parse the versionedStreamName for the base name (the part before the last '.').
     * 
     * The base name is returned only if the part after the last '.' matches the version pattern.
     * 
     * @param str
     * 	the versioned name of the stream
     * @return String 
     * 		the base name, or null if not a valid versioned stream name
     */
    public static String parseVersionedStreamForBase(String str)
    {
    	int idx=str.lastIndexOf('.');
    	if(idx==-1)
    		return null;	
    	else if(str.length()<=idx+1)
    		return null;
    	else if (str.substring(idx+1).matches(FileChunk.equals(-15-(-43),"")))
    		return str.substring(0, idx);
    	else    	
    		return null;    		
    }

    /**
     * Parse the dvrStreamFolderName for the version number (at the end).  This method returns -1 if no version number is found.
     * 
     * This method will take "s.2" and return 2.  
     * 
     * @param dvrStreamFolderName
     * 		The dvr stream folder name 
     * @return the version number 
     * 		-1 if the there is no version number.
     */
    public static int parseVersionedStreamForVersion(String dvrStreamFolderName)
    {
    	int version=-1;
    	
    	int idx=dvrStreamFolderName.lastIndexOf('.');
    	if(idx!=-1)
    	{
    		String sver=dvrStreamFolderName.substring(idx+1);
    		try{
    			version=Integer.parseInt(sver);
    		}catch(Exception e)
    		{
    			version=-1;
    		}
    	}
    	return version;
    }

}
